/*
 * Drives firmware upgrades of storage-array loop cards over telnet and can cycle a master
 * controller off and back online. The constructor copies the target hardware into componentList.
 * getControllerFirmwareImages installs the firmware package and records image names from its
 * pkginfo. applyLoopCardFirmwareImages then combines the loop card image name with the target list
 * to download to and reboot each selected card in a fixed order. The expected prompt for each
 * command comes from prompt_index, which keeps counting across calls on the same instance.
 * failOverMaster does not use the image fields and needs only connection details.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public abstract class SunOSRmtT4ControllerInstallerPrtl extends SunOSRmtT4InstallerPrtl
{
    /**
     * Only locators listed in these two tables count as loop cards; getLoopCardsToProcess ignores
     * any other target component.
     */
    static final private String loop1Cards[] = { "u1l1", "u2l1", "u3l1", "u4l1", "u5l1", "u6l1" };
    static final private String loop2Cards[] = { "u1l2", "u2l2", "u3l2", "u4l2", "u5l2", "u6l2" };
    /**
     * Number of the next expected "<n>" prompt. Each lpc download or reboot waits for the current
     * value, then increments it, so the first download waits for "<5>", its reboot for "<6>" and
     * the next card's download for "<7>". Nothing in this class resets it.
     */
    private int prompt_index = 5;
    private String controllerImage = null;
    private String loopCardImage = null;
    private String level2Image = null;
    private String level1Image = null;
    /**
     * Filled once by the constructor. The two sorted vectors are appended to by
     * getLoopCardsToProcess and hold the order in which cards are processed.
     */
    private Vector componentList = new Vector();
    private Vector sortedLoop1Cards = new Vector();
    private Vector sortedLoop2Cards = new Vector();

    protected PatchProProperties properties = null;

    public SunOSRmtT4ControllerInstallerPrtl(Manipulator manipulator, PatchProProperties properties)
	throws InstallFailedException
    {
	super(manipulator, properties);
	this.properties = properties;
	initializeHardwareList();
    }

    /**
     * Get components that are to be upgraded.
     */
    protected void initializeHardwareList()
    {
	// Runs from the constructor; a null enumeration of targets leaves componentList empty.
	HardwareComponent hc = null;
	Enumeration targets = null;	
	targets = manipulator.getTargetHardware();

	while(targets != null && targets.hasMoreElements())
        {
            hc = (HardwareComponent)targets.nextElement();
            componentList.addElement(hc);
        }
    }

    /**
     * Get component list.
     */
    protected Enumeration getHardwareComponentsToUpdate()
    {
	// Vector.elements returns a new enumeration on each call, so callers can iterate
	// independently.
	return(componentList.elements());
    }

    /**
     * Install the firmware package and read the image names from its pkginfo.
     */
    protected void getControllerFirmwareImages() throws InteractiveSessionException
    {
	// The package is registered on the host before its image names are stored. A name missing from
	// pkginfo is stored as null, and a null loop card name makes applyLoopCardFirmwareImages do
	// nothing.
	SoftwarePackage sp = null;
	Properties p = null;

	sp = installFirmwarePackage();
	p = sp.getPkginfo();
	manipulator.getHost().addSoftwarePackage(sp);

	setControllerImage(p.getProperty("SUNW_CONTROLLER_NAME", null));
	setLoopCardImage(p.getProperty("SUNW_LOOPCARD_NAME", null));
	setLevel2Image(p.getProperty("SUNW_LEVEL2_NAME", null));
	setLevel1Image(p.getProperty("SUNW_LEVEL1_NAME", null));
    }

    protected void applyLoopCardFirmwareImages(String hostname) throws InteractiveSessionException
    {
	// Without a loop card image name the method returns at once, without connecting.
	if(getLoopCardImage() != null)
	{
	    int i;
	    int prompt_limit = 2400;
	    int loopcard_reboot_limit = 1200;
	    String username = null;
	    String password = null;
	    String loop_card;
	    TelnetSession session = null;



	    try
	    {
		// The property values, run through convertToMilliseconds, replace the initial values
		// above; a missing property falls back to the same default strings.
		prompt_limit = convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.downloadfw.loopcard.limit", "2400")));
		loopcard_reboot_limit = convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.reboot.loopcard.limit", "1200")));		
		username = properties.getProperty("patchpro.userid", "root");
		password = getPassword(hostname);
		session  = new TelnetSession();
		session.connect(hostname, username, password);	

		// change to / directory
		session.send("cd /\r", 1000);
			
		/*Check what version of loop cards are present*/
		if(!session.expectedResponse("lpc version\r", "<3>", 5000))
		{
		    // Reached when "lpc version" does not bring back the "<3>" prompt within 5000 ms, so
		    // no card is touched.
		    log.println(this, 2,
				"Cannot issue the \"lpc version\" command to view the versions of all loop cards.");    
		    throw (new Exception("Unable to apply loop card image \""+ getLoopCardImage()+"\". The lpc command is not usable." + 
					 "\n\nSession output:\n" +
					 session.getAllSessionMessages()));
		}	
			
		// The uploaded image must appear in an ls listing of the root directory that the session
		// moved to above.
		if(!session.expectedResponse("ls\r", getLoopCardImage(), 5000))
		{
		    log.println(this, 2,
				"The loop card image that was uploaded is not present on the storage array.");    
		    throw (new Exception(getLoopCardImage() + " image was not found"));
		}

		// Fills the two ordered card lists from the target components; every loop 1 card is
		// handled before any loop 2 card.
		getLoopCardsToProcess(sortedLoop1Cards, sortedLoop2Cards);

		/*Apply Loopcard Firmware image*/
		for(i=0; i<sortedLoop1Cards.size(); i++)
		{
		    loop_card = (String) sortedLoop1Cards.elementAt(i);
		    // A download succeeds only if the next numbered prompt arrives within prompt_limit and
		    // no "<card> failed" text appears anywhere in the accumulated session output.
		    if(!session.expectedResponse("lpc download " + loop_card + " " + getLoopCardImage() + "\r" ,
						 "<" + prompt_index++ + ">", prompt_limit))
		    {
			log.println(this, 2,
				    "The amount of time reserved to download loop card image to " + loop_card + " has expired." +
				    "\n\nSession output:\n" +
				    session.getAllSessionMessages());    
			// prompt_index was already incremented while building the expected prompt, so the
			// value that was awaited is prompt_index-1.
			throw (new Exception("Expected : \"<" + (prompt_index-1) + ">" + "\" prompt not detected after \""+
					     "lpc download " + loop_card + " " + getLoopCardImage()+ "\" issued." +
					     "\n\nSession output:\n" +
					     session.getAllSessionMessages()));
		    }   
		    else
		    {		
			if((session.getAllSessionMessages()).indexOf(loop_card+" failed") != -1)
			{
			    log.println(this, 2,
					"Unable to download the " + getLoopCardImage() + " image to " + loop_card + 
					"\n\nSession output:\n" +
					session.getAllSessionMessages());    
			    throw (new Exception("Unable to download the " + getLoopCardImage() + " image to " + loop_card + 
						 "\n\nSession output:\n" +
						 session.getAllSessionMessages()));
			}
        
		    }
		    // Pauses 10 seconds between the download and the reboot, and again after each reboot
		    // before the next card.
		    Thread.sleep(10000);   
		    //Now once the firmware has been applied reboot these loop cards so that new firmware is applied
		    if(!session.expectedResponse("lpc reboot " + loop_card + "\r","<" + prompt_index++ + ">", loopcard_reboot_limit))
		    {		
			log.println(this, 2,
				    "The amount of time reserved to reboot loop card image " + loop_card +" has expired."+
				    "\n\nSession output:\n" +
				    session.getAllSessionMessages());    
			throw (new Exception("Expected : \"<" + (prompt_index-1) + ">" + "\" prompt not detected after \""+
					     "lpc reboot " + loop_card + " issued." +
					     "\n\nSession output:\n" +
					     session.getAllSessionMessages()));
		    }
		    else
		    {
			
			// The reboot is checked the same way as the download, but against the reboot time
			// limit.
			if((session.getAllSessionMessages()).indexOf(loop_card+" failed") != -1)
			{
			    log.println(this, 2,
					"Unable to reboot " + loop_card + " after " + getLoopCardImage() + " was downloaded." +
					"\n\nSession output:\n" +
					session.getAllSessionMessages());    
			    throw (new Exception("Unable to reboot " + loop_card + " after " + getLoopCardImage() + " was downloaded." +
						 "\n\nSession output:\n" +
						 session.getAllSessionMessages()));
			}        
		    }
		    Thread.sleep(10000);  
		}

		// Loop 2 cards go through the same download, check, reboot and check sequence as loop 1
		// cards.
		for(i=0; i<sortedLoop2Cards.size(); i++)
		{
		    loop_card = (String) sortedLoop2Cards.elementAt(i);
		    if(!session.expectedResponse("lpc download " + loop_card + " " + getLoopCardImage() + "\r" ,
						 "<" + prompt_index++ + ">", prompt_limit))
		    {
			log.println(this, 2,
				    "The amount of time reserved to download loop card image to " + loop_card +" has expired."+
				    "\n\nSession output:\n" +
				    session.getAllSessionMessages());    
			throw (new Exception("Expected : \"<" + (prompt_index-1) + ">" + "\" prompt not detected after \""+
					     "lpc download " + loop_card + " " + getLoopCardImage()+ "\" issued." +
					     "\n\nSession output:\n" +
					     session.getAllSessionMessages()));
		    }   
		    else
		    {
			
			if((session.getAllSessionMessages()).indexOf(loop_card + " failed") != -1)
			{
			    log.println(this, 2,
					"Unable to download the " + getLoopCardImage() + " image to " + loop_card +
					"\n\nSession output:\n" +
					session.getAllSessionMessages());    
			    throw (new Exception("Unable to download the " + getLoopCardImage() + " image to " + loop_card +
						 "\n\nSession output:\n" +
						 session.getAllSessionMessages()));
			}       
		    }
		    Thread.sleep(10000);
        
		    /*
		     *Now once the firmware has been applied reboot these loop cards 
		     *so that new firmware is applied*/
		    if(!session.expectedResponse("lpc reboot " + loop_card+"\r","<" + prompt_index++ + ">", loopcard_reboot_limit))
		    {		   
			log.println(this, 2,
				    "The amount of time reserved to reboot loop card image " + loop_card+" has expired."+
				    "\n\nSession output:\n" +
				    session.getAllSessionMessages());    
			throw (new Exception("Expected : \"<" + (prompt_index-1) + ">" + "\" prompt not detected after \""+
					     "lpc reboot " + loop_card + " issued." +
					     "\n\nSession output:\n" +
					     session.getAllSessionMessages()));
		    }
		    else
		    {
			
			if((session.getAllSessionMessages()).indexOf(loop_card+" failed") != -1)
			{
			    log.println(this, 2,
					"Unable to reboot " + loop_card + " after " + getLoopCardImage() + " was downloaded." +
					"\n\nSession output:\n" +
					session.getAllSessionMessages());    
			    throw (new Exception("Unable to reboot " + loop_card + " after " + getLoopCardImage() + " was downloaded." +
						 "\n\nSession output:\n" +
						 session.getAllSessionMessages()));
			}        
		    }
		    Thread.sleep(10000);                
		}		
	    }

	    catch(Exception e)
	    {
		log.printStackTrace(this, 2, e);
		// Any failure reaches the caller as an InteractiveSessionException carrying only the
		// message, including a timeout, a "failed" message or an interrupted sleep. The stack
		// trace goes to the log.
		throw new InteractiveSessionException(e.getMessage());
	    }
	    finally
	    {
		// The session is disconnected on success and on failure. It is still null if reading the
		// properties or getPassword failed before it was created.
		if(session != null)
		{
		    session.disconnect();
		}
	    }		
	}  
    }

    /**
     * Appends to v1 and v2 without clearing them. It collects components whose locator is in the
     * loop 1 or loop 2 table, then copies them out in table order, so duplicates collapse and
     * input order is lost. For example, locators u3l1, u1l1, u2l2 and an unknown one give v1 =
     * [u1l1, u3l1] and v2 = [u2l2].
     */
    protected void getLoopCardsToProcess(Vector v1, Vector v2)
    {
	int i;
	HardwareComponent component = null;
	Vector valid_loop1 = new Vector();
	Vector valid_loop2 = new Vector();  
	Vector command_loop1 = new Vector();
	Vector command_loop2 = new Vector();
	Enumeration e = null;

	for(i=0; i<loop1Cards.length; i++)
	{
	    valid_loop1.addElement(loop1Cards[i]);
	}

	for(i=0; i<loop2Cards.length; i++)
	{
	    valid_loop2.addElement(loop2Cards[i]);
	}
 
	e = getHardwareComponentsToUpdate();	    

	// With no component enumeration, neither vector gets any element.
	if(e == null)
	{
	    return;
	}

	while(e.hasMoreElements())
	{
	    component = (HardwareComponent)e.nextElement();
	    if(valid_loop1.contains(component.getLocator()))
	    {
		command_loop1.addElement(component.getLocator());
	    }
	    else if(valid_loop2.contains(component.getLocator()))
	    {
		command_loop2.addElement(component.getLocator());
	    }
	}

	// Checking u1 through u6 in sequence fixes the processing order, whatever order the targets
	// came in.
	if(command_loop1.size() > 0)
	{
	    if(command_loop1.contains("u1l1"))
	    {
		v1.addElement("u1l1");
	    }
	    if(command_loop1.contains("u2l1"))
	    {
		v1.addElement("u2l1");
	    }
	    if(command_loop1.contains("u3l1"))
	    {
		v1.addElement("u3l1");
	    }
	    if(command_loop1.contains("u4l1"))
	    {
		v1.addElement("u4l1");
	    }
	    if(command_loop1.contains("u5l1"))
	    {
		v1.addElement("u5l1");
	    }
	    if(command_loop1.contains("u6l1"))
	    {
		v1.addElement("u6l1");
	    }
	}

	if(command_loop2.size() > 0)
	{
	    if(command_loop2.contains("u1l2"))
	    {
		v2.addElement("u1l2");
	    }
	    if(command_loop2.contains("u2l2"))
	    {
		v2.addElement("u2l2");
	    }
	    if(command_loop2.contains("u3l2"))
	    {
		v2.addElement("u3l2");
	    }
	    if(command_loop2.contains("u4l2"))
	    {
		v2.addElement("u4l2");
	    }
	    if(command_loop2.contains("u5l2"))
	    {
		v2.addElement("u5l2");
	    }
	    if(command_loop2.contains("u6l2"))
	    {
		v2.addElement("u6l2");
	    }
	}

	return;
    }

    /**
     * Disables controller u<master> over one telnet session, then reconnects, enables it and polls
     * sys stat until the master reports the ONLINE AlterM line. A failure of the first connect
     * propagates directly, because it happens outside the retry loop.
     */
    protected void failOverMaster(String master, String hostname, String username, String password)
	throws InteractiveSessionException
    {
	int i;
	int maxattempts = 100;
	int failover_sleep = 10000;
	int failed = 0;
	int success = 0;
	int attempts = 0;
	TelnetSession session = null;

	// The attempt limit is a plain count and is used as read, without the timeout conversion.
	maxattempts = convertStringToInteger(properties.getProperty("patchpro.reconnect.controller.maxattempts", "100"));
	session = new TelnetSession();
	session.connect(hostname, username, password);

	log.println(this, 7, "Issue Command: disable u" + master);			    
	// The disable command gets a 30000 ms wait and the session is closed right after. In the loop
	// below, any exception from reconnecting or enabling leads to a retry.
	session.send("disable u" + master + "\r", 30000);
	session.disconnect();

	while(true)
	{
	    try
	    {
		session = new TelnetSession();
		session.connect(hostname, username, password);

		log.println(this, 7, "Issue Command: enable u" + master);			    
		session.send("enable u" + master + "\r");

		for(i=0; i<maxattempts; i++)
		{
		    // Polls up to maxattempts times, failover_sleep apart; with the default of 100, that
		    // is about 1000 seconds of sleeping before the poll gives up.
		    if(session.expectedResponse("sys stat\r", master +"    ONLINE     AlterM", 5000))
		    {
			success = 1;
			break;
		    }
		    Thread.sleep(failover_sleep);
		}

		// Setting failed before throwing tells the catch block below to give up instead of
		// retrying the connection.
		if(success == 0)
		{
		    failed = 1;
		    log.println(this, 2,
				"The amount of time reserved to complete the failover cycle for master u" +
				master + " has expired.");
		    System.out.println("\nError: Unable to fail over master u" + master +
				       "\nenable u" + master + " failed");
		    throw (new Exception("Error: Unable to fail over master u" + master));
		}
		else
		{
		    log.println(this, 7,
				"Successfully failed over master u" + master);
		}		
		// On success the loop ends with the session still connected; it is closed after the loop.
		break;
	    }

	    catch(Exception e)
	    {
		// With failed set, the session output is appended to the message and the session is closed
		// before the error reaches the caller.
		if(failed != 0)
		{
		    if(session != null)
		    {
			Exception session_exception = null;
			session_exception = new Exception(e.getMessage() + 
							  "\n\nSession output:\n" +
							  session.getAllSessionMessages());
			session.disconnect();
			session = null;
			throw new InteractiveSessionException(session_exception.getMessage());
		    }
		    throw new InteractiveSessionException(e.getMessage());		
		}
		// Any other exception, such as a refused connection, is counted and retried after
		// failover_sleep, with a new session each time.
		session = null;
		attempts++;
		System.gc();
		log.println(this, 7,
			    "Expected : login prompt to access host was not detected.\n" +
			    "Number of attempts to connect to master controller is " +
			    attempts);
		try
		{
		    // An interrupted wait is ignored, so the next attempt simply starts early.
		    Thread.sleep(failover_sleep);
		}
		catch (InterruptedException ie)
		{
		}
		// After maxattempts connection failures the method reports to the caller that the
		// master never came back.
		if(attempts >= maxattempts)
		{
		    throw new InteractiveSessionException("Error: Unable to fail over master u" + master);
		}
	    }
	}
	
	if(session != null)
	{
	    session.disconnect();
	}
    }    

    /**
     * Plain holders for the image names read by getControllerFirmwareImages; null means the
     * pkginfo had no such entry.
     */
    protected void setControllerImage(String controllerImage)
    {
	this.controllerImage = controllerImage;
    }
	
    protected String getControllerImage()
    {
	return(controllerImage);
    }

    protected void setLoopCardImage(String loopCardImage)
    {
	this.loopCardImage = loopCardImage;
    }
	
    protected String getLoopCardImage()
    {
	return(loopCardImage);
    }

    protected void setLevel2Image(String level2Image)
    {
	this.level2Image = level2Image;
    }
	
    protected String getLevel2Image()
    {
	return(level2Image);
    }

    protected void setLevel1Image(String level1Image)
    {
	this.level1Image = level1Image;
    }
	
    protected String getLevel1Image()
    {
	return(level1Image);
    }

}
