/*
 * Runs the configured prtconf command and then its -V variant. Every output line of both goes
 * through interpretStream, which records on the target host the memory size, the driver names
 * worth keeping and the boot firmware version. Token-found flags are instance fields shared by
 * both passes, so a value seen in either output counts, and the memory size is taken only from the
 * first line that yields it. Listeners get a progress event at 100% and then always a done event,
 * with an error event first if a command failed.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <P>Read the output of prtconf and look for the memory size, the drivers and
 * the OBP version. Interpret the "Memory size: xx Megabytes" line, and take driver
 * lines that are a) SUNW or b) in the hardcoded list below (see comment on validDrivers array)
 *
 * @see LocalizedMessages
 * @see PatchProLog
 *
 */

public class SolarisPrtconfScanner implements BaseDataDetector {
   // Below is the list of drivers for non-SUNW devices that can be 
   // associated with a patch in the patchdiag.xref.
   final String[] validDrivers = new String[]{"ac","central","clock-board"
                                              ,"disk","ebus","ecpp","environment"
                                              ,"fdthree","fhc","isp","network"
                                              ,"options","pci","power","pseudo"
                                              ,"QLGC,isp","sbus","sc","scsi"
                                              ,"sd","se","ses","sf","simm-status"
                                              ,"sram","ssd","st","su","tape","zs"};

    /**
     * Label searched for on each line to find the memory size.
     */
    static final String MEMORYSIZEPREFIX = "Memory size: ";
	/**
	 * What getTokenPrefix returns for this marker is the candidate driver name checked by
	 * addDriverSelectively.
	 */
	static final String DRIVERSUFFIX  = ", instance #";
	final String OBPPREFIX = "OBP";
	
	private PatchProProperties properties;
    private PatchProLog log; 
    private Vector listeners = new Vector(); 
    private Locale locale;
    private LocalizedMessages catalog;
    private Host targetHost;
    private int progress;
    private int fivePercent;
    private int totalPkgCount;
    private int loadedPkgCount;
    private boolean bestGuessProgress = true;
    /**
     * Set on the first line that yields a memory size; after that memory is not looked for again,
     * across both commands and later runs of this object.
     */
    private boolean memoryTokenFound = false;
    private boolean instanceTokenFound = false;
    /**
     * Set by addDriverSelectively only when a driver is kept, unlike instanceTokenFound, which is
     * set for any line the driver marker parses from.
     */
    private boolean driverFound = false;
    private boolean obpTokenFound = false;
    
    /**
     * Construct a default instance that uses the English message catalog.
     */
    public SolarisPrtconfScanner(){
        log = PatchProLog.getInstance();	    
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
        initializeProgress();
    }
    
    /**
     * this() already runs initializeProgress, so it runs twice here; during construction no
     * listener is registered yet, so neither dummy event reaches anyone.
     */
    public SolarisPrtconfScanner(Host host, Locale locale){
        this(); // the no-arg constructor
        setHost(host);
        setLocale( locale );
        initializeProgress();
    }
    
    public void setHost(Host host ){
    	this.targetHost = host;
    }

    public void setLocale( Locale locale ) {
        if (locale != null){
            this.catalog = new LocalizedMessages(locale);
        }
    }


    public String getMessage(){
        return catalog.getMessage("SolarisPrtconfScannerMessage", "Looking for memory and driver data ...");
    }

    public void run() {
        Runtime runtime = Runtime.getRuntime();
        InputStream errorStream = null;
        BufferedReader messageStream = null;
        
        try {
            try {
	    	// Splits the property on whitespace into exec arguments, so no argument may contain a
	    	// space; the default gives {"/usr/sbin/prtconf"}.
	    	StringTokenizer st = 
	    		new StringTokenizer( properties.getProperty("SunOS.command.get.config.data", "/usr/sbin/prtconf"));
	    	int tokens = st.countTokens();
	    	String[] prtconfCommand = new String[tokens];
	    	for (int i = 0; i < tokens; i++ ) {
	    		prtconfCommand[i] = st.nextToken();
	    	}
            Process process = 
                runtime.exec(prtconfCommand);
            
            // Now gather interesting information from the InputStream
            messageStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorStream = process.getErrorStream();
            // Both outputs are parsed by the same interpretStream, so memory, driver and firmware
            // tokens are looked for in each.
            interpretStream(messageStream);
            messageStream.close();		
            if (errorStream != null){ errorStream.close(); }

	    	// Reached only if the first command and its parse finished without throwing; any
	    	// exception before this skips the second command.
	    	StringTokenizer st2 = 
	    		new StringTokenizer( properties.getProperty("SunOS.command.get.OBP.version", "/usr/sbin/prtconf -V"));
	    	int tokens2 = st2.countTokens();
	    	String[] ofwCommand = new String[tokens2];
	    	for (int i = 0; i < tokens2; i++ ) {
	    		ofwCommand[i] = st2.nextToken();
	    	}
            Process process2 = 
                runtime.exec(ofwCommand);
            
            // Now gather interesting information from the InputStream
            messageStream = new BufferedReader(new InputStreamReader(process2.getInputStream()));
            errorStream = process2.getErrorStream();
            interpretStream(messageStream);
            messageStream.close();		
            if (errorStream != null){ errorStream.close(); }       
            } 
            catch (Exception e) {
                e.printStackTrace();
                DetectorEvent event = 
			       new DetectorEvent(this, "SolarisPrtconfScanner: Could not find utility.");
			    dispatchErrorEvent(event);
            }
        }
        catch (Exception e) {
            log.println(this, 2, "SolarisPrtconfScanner: Threw " + e.getMessage()
                        + " while verifying privilege.");
            DetectorEvent event = 
                new DetectorEvent(this, "SolarisPrtconfScanner: Threw " + e.getMessage()
                                  + " while verifying privilege.");
            dispatchErrorEvent(event);
        }
        // Progress jumps to 100 whether or not the commands succeeded.
        finishProgress();
        DetectorEvent event = new DetectorEvent(this);
        dispatchDoneEvent(event);
    }

        public Percentage percentComplete() {
            return new Percentage(progress);
    }

    public void addListener(DetectorListener l) {
        synchronized(listeners){
            listeners.addElement(l);
        }
    }

    public void removeListener(DetectorListener l) {
        synchronized(listeners){
            listeners.removeElement(l);
        }
    }
    
    /**
     * No estimate is made; progress stays at 0 until finishProgress sets it to 100.
     */
    private void initializeProgress(){

			progress = 0;
           
			// Send out a dummy Detector event, just to let the GUI know that ...
			// something is happening.
			DetectorEvent event = new DetectorEvent(this);
			dispatchProgressEvent(event);
	
    }
    
    private void finishProgress() {

		progress = 100;
		DetectorEvent event = new DetectorEvent(this);
		dispatchProgressEvent(event);
    }
    
	
	/**
	 * Each line is tried against all three tokens independently, so one line can set memory, add a
	 * driver and set firmware. A StringIndexOutOfBoundsException from the parser is taken to mean
	 * the token is absent, and the line is passed over for that token.
	 */
	private void interpretStream(BufferedReader bis) { 
		// Process the lines from the prtconf command, here the stream is still
		// unparsed, and contains lines of text to decode on our own.
		
		try {
			LineParser lineParser = new LineParser();
			String s;
			
			// Now we go through the lines looking for the memory, instance and OBP tokens
			while ((s = bis.readLine()) != null){
				lineParser.setLine(s);
				if(memoryTokenFound == false){
					try {
						
						// A NumberFormatException is also ignored, leaving memoryTokenFound false
						// so a later line can still supply the size.
						targetHost.setMemorySize(lineParser.getTokenSuffix(MEMORYSIZEPREFIX));
						memoryTokenFound = true;
					} catch(StringIndexOutOfBoundsException  e) {
						; // do nothing
					} catch(NumberFormatException e) {
						; // do nothing
					}
				}
				
				try {
					addDriverSelectively(lineParser.getTokenPrefix(DRIVERSUFFIX), targetHost);
					instanceTokenFound = true;
				} catch(StringIndexOutOfBoundsException e) {;}
				
				try {
					// Runs for every line carrying the OBP token, so the last such line across
					// both outputs decides the firmware value.
					targetHost.setBootFirmware(lineParser.getTokenSuffix(OBPPREFIX));
					obpTokenFound = true;
				} catch(StringIndexOutOfBoundsException e) {;}
			}
		} catch (Exception e) {
			log.println(this, 4,"SolarisPrtconfScanner.interpretStream: " + e
						 + " thrown trying to interpret output.");
			
		} finally {
			// The flags are cumulative, so after the second pass these logs reflect both outputs
			// together.
			if(memoryTokenFound == false)
				log.println(this, 4,"SolarisPrtconfScanner.interpretStream: " 
								+"SunOS " + targetHost.getOSRelease() 
								+" No memory token was found.");
			if(instanceTokenFound == false)
				log.println(this, 4,"SolarisPrtconfScanner.interpretStream: " 
							+"SunOS " + targetHost.getOSRelease() 
							+" No instance token was found.");
			if(driverFound == false)
				log.println(this, 4,"SolarisPrtconfScanner.interpretStream: " 
							+"SunOS " + targetHost.getOSRelease() 
							+" No driver was found.");
		}
	}
	        
	/**
	 * Names starting with "SUNW," are always kept; others only on an exact, case-sensitive match
	 * in validDrivers. For example "SUNW,ffb" and "pci" are added, while "scsi_vhci" is dropped.
	 */
	private void addDriverSelectively(String tmpDriver, Host targetHost) {
	
	if(tmpDriver.indexOf("SUNW,") != 0){
		for(int i = 0; i < validDrivers.length; i++){
			if(validDrivers[i].compareTo(tmpDriver) == 0){
				driverFound = true;
				targetHost.addDriver(tmpDriver);
				return;
			}
		}
	} 
	else {
		driverFound = true;
		targetHost.addDriver(tmpDriver);
	}

}

    /**
     * Listeners are called in registration order on the thread that calls the dispatching method.
     */
    private void dispatchProgressEvent(DetectorEvent event){
        Enumeration en = listeners.elements();
        while(en.hasMoreElements()){
            DetectorListener listener = (DetectorListener)en.nextElement();
            listener.detectorProgress(event);
        }
    }
    
    private void dispatchDoneEvent(DetectorEvent event){
        Enumeration en = listeners.elements();
        while(en.hasMoreElements()){
            DetectorListener listener = (DetectorListener)en.nextElement();
            listener.detectorDone(event);
        }
    }
    
    /**
     * Error events go out before the done event that run always sends afterwards.
     */
    private void dispatchErrorEvent(DetectorEvent event){
        Enumeration en = listeners.elements();
        while(en.hasMoreElements()){
            DetectorListener listener = (DetectorListener)en.nextElement();
            listener.detectorFailed(event);
            
        }
    }    
	
}
