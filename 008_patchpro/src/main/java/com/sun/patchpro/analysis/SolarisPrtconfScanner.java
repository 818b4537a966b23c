package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class performs partial analysis based on the prtconf(1M)
 * command.
 */
public class SolarisPrtconfScanner implements BaseDataDetector
{
        // List of known drivers the prtconf command will show.
	final String[] validDrivers = new String[] {"ac","central","clock-board","disk","ebus","ecpp","environment","fdthree","fhc","isp","network","options","pci","power","pseudo","QLGC,isp","sbus","sc","scsi","sd","se","ses","sf","simm-status","sram","ssd","st","su","tape","zs"};

	// defines for parsing engine
	static final String MEMORYSIZEPREFIX = "Memory size: ";
	/**
	 * Text that must follow a driver name on a prtconf line; everything before it is passed to
	 * addDriverSelectively as the candidate name.
	 */
	static final String DRIVERSUFFIX = ", instance #";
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

    // Tracks what was found while analyzing the stream
    private boolean	memoryTokenFound = false;
    /**
     * The found flags are instance fields and are never reset, so a token seen in the first
     * prtconf run still counts as found while the second run's output is read.
     */
    private boolean	instanceTokenFound = false;
    private boolean	driverFound = false;
    // NOT having an OBP version is not fatal
    private boolean	obpTokenFound = false;


    //------------//
    // Constructors //
    //------------//

    /**
     * Constructor for the SolarisPrtconfScanner object.
     */
    public SolarisPrtconfScanner()
    {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
        // No listeners can be registered yet, so this progress event reaches nobody; its only
        // effect is progress = 0.
        initializeProgress();
    }


    /**
     * Constructor for the SolarisPrtconfScanner object.
     * @param		host	what host to analyze
     * @param		locale	locale to use for messages. Keeps English if null.
     */
    public SolarisPrtconfScanner(Host host, Locale locale)
    {
        this();
        setHost(host);
        setLocale(locale);
        // Repeats the reset already done by this(); it is again sent before any listener is
        // attached.
        initializeProgress();
    }

    //----------------//
    // Public methods //
    //----------------//

    /**
     * Set the host for this SolarisPrtconfScanner.
     *
     * @param		targetHost	a host to set
     */
    public void setHost(Host targetHost)
    {
        this.targetHost = targetHost;
    }


    /**
     * Set the locale for this SolarisPrtconfScanner. This is for setting
     * the language for localized messages.
     *
     * @param		locale	a locale to set
     */
    public void setLocale(Locale locale)
    {
        if (locale != null)
            catalog = new LocalizedMessages(locale);
    }


    public String getMessage()
    {
        // The English text is the fallback used when the catalog has no entry for the key.
        return catalog.getMessage("SolarisPrtconfScannerMessage", "Looking for memory and driver data ...");
    }

    /**
     * Run the analysis within this thread.
     */
    public void run()
    {
        // Get memory size and driver list from prtconf command.
        Runtime runtime = Runtime.getRuntime();

        try
        {
            try
            {
                // create tokenizer out of the command
                StringTokenizer tok = new StringTokenizer(properties.getProperty("SunOS.command.get.config.data", "/usr/sbin/prtconf"));
                // The command comes from a property and is split on whitespace, so any path or
                // argument that contains a space is broken apart.
                String [] cmdline = new String[tok.countTokens()];
                for(int i = 0; i < cmdline.length; i++)
                {
                    cmdline[i] = tok.nextToken();
                }

                // Only standard output is read; the process is not waited on and its exit status
                // is not checked.
                Process process = runtime.exec(cmdline);

                // The same parser runs on both command outputs, so memory, driver and OBP lines
                // are accepted from either one.
                interpretStream(new BufferedReader( new InputStreamReader( process.getInputStream() ) ));


                // get the OBP version from the prtconf -V command.

                tok = new StringTokenizer(properties.getProperty("SunOS.command.get.OBP.version", "/usr/sbin/prtconf -V"));
                cmdline = new String[tok.countTokens()];
                for(int i = 0; i < cmdline.length; i++)
                {
                    cmdline[i] = tok.nextToken();
                }

                // The second run reuses targetHost and the found flags, so memory is not set again
                // if the first output already supplied it.
                process = runtime.exec(cmdline);

                // read and interpret
                BufferedReader is = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

                interpretStream( is );

                is.close();
            }
            catch (Exception ex) 
            {
                // Any failure of either command, including a missing binary, lands here and
                // becomes a single error event.
                ex.printStackTrace();
                dispatchErrorEvent(new DetectorEvent(this, "SolarisPrtconfScanner: Could not find utility."));
            }
        }
        catch (Exception ex)
        {
            // Since the inner block catches Exception, this handler only sees what escapes it,
            // such as an exception thrown inside the inner handler.
            log.println(this, 2, "SolarisPrtconfScanner: Threw " + ex.getMessage() + " while verifying privilege.");
            dispatchErrorEvent(new DetectorEvent(this, "SolarisPrtconfScanner: Threw " + ex.getMessage() + " while verifying privilege."));
        }
        // Progress goes to 100 and a done event is sent on every path, so a waiting SunOSBaseData
        // counts this scanner as finished even after an error.
        finishProgress();
        dispatchDoneEvent(new DetectorEvent(this));
    }

    public Percentage percentComplete()
    {
        return new Percentage(progress);
    }

    public void addListener(DetectorListener listener)
    {
        synchronized (listeners)
        {
            listeners.addElement(listener);
        }
    }


    public void removeListener(DetectorListener listener)
    {
        synchronized (listeners)
        {
            listeners.removeElement(listener);
        }
    }


    //------------------//
    // Privates Methods //
    //------------------//

    /**
     * Initializes progress.
     */
    private void initializeProgress()
    {
        progress = 0;
        dispatchProgressEvent(new DetectorEvent(this));
    }


    /**
     * Finishes progress
     */
    private void finishProgress()
    {
        progress = 100;
        dispatchProgressEvent(new DetectorEvent(this));
    }

    /**
     * Interpret the output from a read stream into the host.
     *
     * @param	br	a buffered reader to parse from
     */
    private void interpretStream(BufferedReader br)
    {
            try
            {
                // One parser object is reused; setLine replaces its contents for each new line.
                String line;
                LineParser parser = new LineParser();

                while ((line = br.readLine()) != null)
                {
                    parser.setLine(line);

                    // if no memory size has been found as yet...try again...
                    if(memoryTokenFound == false)
                    {
                        try
                        {
                            // Each lookup signals "not on this line" with
                            // StringIndexOutOfBoundsException, so every line tries every token
                            // kind separately.
                            targetHost.setMemorySize(parser.getTokenSuffix(MEMORYSIZEPREFIX));
                            memoryTokenFound = true;
                        }
                        catch(StringIndexOutOfBoundsException e) { /* no memory token found...will try again */}
                        catch(java.lang.NumberFormatException e) { /* memory size not numeric...will try again */ }
                    }

                    // look for driver instance tokens on each line
                    try
                    {
                         // we want to check this driver and if it is valid...add it
                        addDriverSelectively(parser.getTokenPrefix(DRIVERSUFFIX), targetHost);
                        // Set when a line yields a driver-name prefix, even if
                        // addDriverSelectively later rejects that name.
                        instanceTokenFound = true;
                    }
                    catch(StringIndexOutOfBoundsException e) { /* no instance token found...will try again */}

                    // look for OBP version on each line
                    try
                    {
                        // Unlike the memory size, this is tried on every line, so the last
                        // matching line sets the boot firmware.
                        targetHost.setBootFirmware(parser.getTokenSuffix(OBPPREFIX));
                        obpTokenFound = true;
                    }
                    catch(StringIndexOutOfBoundsException e) { /* NO OBP found...will continue to try */}

                }
            }
            catch (Exception ex)
            {
                // A read error ends parsing of the current stream only; the finally block still
                // logs which tokens were missing.
                log.println(this, 4, "SolarisPrtconfScanner.interpretStream: " + ex + " thrown trying to interpret output." );
            }
            finally
            {
                // The flags cover everything read so far, so on the second stream a miss is logged
                // only if neither output held the token.
                if(memoryTokenFound == false)
                    log.println(this,4,"SolarisPrtconfScanner.interpretStream: SunOS " + targetHost.getOSRelease() + " No memory token was found.");
                if(instanceTokenFound == false)
                    log.println(this,4,"SolarisPrtconfScanner.interpretStream: SunOS " + targetHost.getOSRelease() + " No instance token was found.");
                if(driverFound == false)
                    log.println(this,4,"SolarisPrtconfScanner.interpretStream: SunOS " + targetHost.getOSRelease() + " No driver was found.");
            }
    }

    /**
     * We like having a list of the valid drivers. So let's use it.
     *
     * @param	newDriver	name of driver to check and possible set
     * @param	host		where driver can be found
     */
    private void addDriverSelectively( String newDriver, Host host)
    {
        // if it starts with SUNW then we probably want to use it...
        if(newDriver.indexOf("SUNW,") == 0)
        {
            // A name starting with "SUNW," is accepted without consulting validDrivers.
            driverFound = true;
            host.addDriver(newDriver);
        }
        else // otherwise it better be in our list...
        {
            for(int index = 0; index < validDrivers.length; index++)
            {
                // The match is exact and case-sensitive; a name not in the list is silently
                // dropped.
                if(validDrivers[index].compareTo(newDriver) == 0)
                {
                    driverFound = true;
                    host.addDriver(newDriver);
                    return;
                }
            }
        }
    }


    /**
     * The listener Vector is not locked while iterating, unlike addListener and removeListener.
     */
    private void dispatchProgressEvent(DetectorEvent detectorEvent)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements())
        {
            ((DetectorListener)elements.nextElement()).detectorProgress(detectorEvent);
        }
    }


    private void dispatchDoneEvent(DetectorEvent detectorEvent)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements())
        {
            ((DetectorListener)elements.nextElement()).detectorDone(detectorEvent);
        }
    }


    private void dispatchErrorEvent(DetectorEvent detectorEvent)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements())
        {
            ((DetectorListener)elements.nextElement()).detectorFailed(detectorEvent);
        }
    }
}
