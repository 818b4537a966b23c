/*
 * Runs a configured patch-listing command (showrev -p by default) and reads its output line by
 * line. Each line is parsed into a patch whose ID is added to the target host, and listeners are
 * told of progress, failure and completion. run drives everything: it execs the primary command,
 * falls back to an alternate command if that throws, and feeds the process output to
 * buildDatabase, which calls makePatch for each line. Progress is time-based: initializeProgress
 * estimates a millisecond step from a per-package time and the package directory size, and
 * incrementProgress adds 5% each time elapsed time passes the next step.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class SolarisPatchScanner implements BaseDataDetector {

    /**
     * Labels that separate the fields of one output line; the trailing space is part of each
     * label, so adding its length lands on the first character of the value.
     */
    static final String PATCHSTRING = "Patch: ";
    static final String OBSOLETESTRING = "Obsoletes: ";
    static final String REQUIRESSTRING = "Requires: ";
    static final String INCOMPATIBLESSTRING = "Incompatibles: ";
    static final String PACKAGESSTRING = "Packages: ";
    
    private PatchProProperties properties;  
    private PatchProLog log; 
    private Vector listeners = new Vector(); 
    private Locale locale;
    private LocalizedMessages catalog;
    /**
     * Last patch parsed by buildDatabase; it is only read back within the same loop iteration.
     */
    private PatchImpl currentPatch;
    private Host targetHost;
    // Progress is incrmented to report progress as we read the data about the system.
    private int progress;
    // fivePercent is an approximation of how often we increment our progress
    // counter, with an eye towards hitting 100% near the "end" of the 
    // reading phase.
    private long fivePercent;
    private long totalPatchCount;
    private long loadedPatchCount;
    /**
     * Stays true when initializeProgress could not make an estimate; run then starts from a fixed
     * 20% and buildDatabase does not step progress per line.
     */
    private boolean bestGuessProgress = true;
	
    /**
     * Set when the object is built, not when run starts, so elapsed time used for progress also
     * counts any delay between construction and run.
     */
    private long startTime = System.currentTimeMillis();
    private long currentDuration;
    /**
     * Elapsed-milliseconds threshold for the next 5% step; it grows by fivePercent each time a
     * step is taken.
     */
    private long currentProgressSector;
    
    /**
     * Construct a default instance that uses the English message catalog.
     */
    public SolarisPatchScanner(){
        log = PatchProLog.getInstance();	    
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
        initializeProgress();
    }
    
    public SolarisPatchScanner(Host host, Locale locale){
        log = PatchProLog.getInstance();	    
        properties = PatchProProperties.getInstance();
        setHost(host);
        setLocale( locale );
        initializeProgress();
    }
    
    public void setHost(Host host ){
    	this.targetHost = host;
    }

    /**
     * A null locale is ignored and the existing catalog is kept.
     */
    public void setLocale( Locale locale ) {
        if (locale != null){
            this.catalog = new LocalizedMessages(locale);
        }
    }


    public String getMessage(){
        return catalog.getMessage("SolarisPatchScannerMessage", "Looking for Sun Patches ...");
    }

    /**
     * Always ends with progress at 100 and a done event, even after an error event was sent, so
     * listeners cannot treat done as success.
     */
    public void run() {
        Runtime runtime = Runtime.getRuntime();
        InputStream errorStream = null;
        BufferedInputStream messageStream = null;

        try {
            try {
                Process process = 
                    runtime.exec(getCommandAsArray(properties.getProperty("SunOS.command.get.patch.data", "/usr/bin/showrev -p")));
                
                // Now gather information from the InputStream
                errorStream = process.getErrorStream();
                messageStream = new BufferedInputStream(process.getInputStream());
                // Only taken when no estimate was made; the command's own runtime is counted as
                // about 20% of the work, and incrementProgress adds 5% more when elapsed time
                // already exceeds the first threshold of 0 ms.
                if(bestGuessProgress == true){
                	progress = 20; // Approx time to get showrev -p data.
                	incrementProgress(false);
                }
                buildDatabase(messageStream);
                messageStream.close();
                if (errorStream != null){ errorStream.close(); }
            } catch (Exception e){
                log.println(this, 4,"SolarisPatchScanner.run: " + e
                            + " thrown trying to run primary patch query command.");
            	// Try the secondary method ...
                try {
                    // The alternate command defaults to the same text as the primary one, so
                    // unless that property is set this simply retries it; no starting progress is
                    // set on this path.
                    Process process = 
                        runtime.exec(getCommandAsArray(properties.getProperty("SunOS.command.get.patch.data.alt", "/usr/bin/showrev -p")));
                    errorStream = process.getErrorStream();
                    messageStream = new BufferedInputStream(process.getInputStream());
                    buildDatabase(messageStream);
                    messageStream.close();
                    if (errorStream != null){ errorStream.close(); }
                    
                } catch (Exception e2){
                    log.println(this, 3,"SolarisPatchScanner.run: "
                                 + e2 + " thrown trying to run secondary patch query command. Patch scanning failed.");

                    DetectorEvent event = 
                        new DetectorEvent(this, "SolarisPatchScanner: Could not find utility.");
                    dispatchErrorEvent(event);
                }
            }
        } catch (Exception e){
            log.println(this, 2, "SolarisPatchScanner: Threw " + e.getMessage()
                        + " while verifying privilege.");
            DetectorEvent event = 
                new DetectorEvent(this, "SolarisPatchScanner: Threw " + e.getMessage()
                                  + " while verifying privilege.");
            dispatchErrorEvent(event);
        }
        // done=true forces the final progress event regardless of elapsed time.
        incrementProgress(true); // Try to be done when we're done, even if estimated progress doesn't agree.
        progress = 100;
        DetectorEvent event = new DetectorEvent(this);
        dispatchDoneEvent(event);
    }

    // We need to pass the command to Runtime.exec as an array of Strings with 
    // one word per element. So tokenize the command line property to make it
    // easy to have it directly in our properties file.
    private String[] getCommandAsArray( String commandLine ) {
        // Splits on whitespace only, with no quoting, so an argument cannot itself contain a
        // space; for example "/usr/bin/showrev -p" becomes {"/usr/bin/showrev", "-p"}. A blank
        // property gives an empty array, which Runtime.exec rejects, sending run to its fallback
        // or error path.
        StringTokenizer st = new StringTokenizer( commandLine );
        int tokens = st.countTokens();
        String[] commandArray = new String[tokens];
        for (int i = 0; i < commandArray.length; i++ ) {
            commandArray[i] = st.nextToken();
        }
        return commandArray;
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
     * Estimates the milliseconds between 5% steps as the per-package time times the number of
     * entries in /var/sadm/pkg, divided by 20; e.g. 150 ms and 400 entries give 150*400/20 = 3000
     * ms. A missing or unlistable directory (list() returns null) or a non-numeric property lands
     * in the catch, which leaves bestGuessProgress true and uses a 1 ms step.
     */
    private void initializeProgress(){
        try {
			File pkgLocation = new File("/var/sadm/pkg");
            progress = 0;
			String patchTimeS = properties.getProperty("SunOS.patch.process.time", "150");
			long patchTime = (new Long(patchTimeS)).longValue();
			fivePercent = (patchTime * (pkgLocation.list().length) )/20; // 5%
			bestGuessProgress = false;
        } catch (Exception e) {
            progress = 20; // just a guess.
            fivePercent = 1;
        }
       	currentProgressSector = 0;	
		totalPatchCount = 0;
    }
    
    /**
     * Each call counts one loaded patch. When not done, progress rises by 5% only if elapsed time
     * passed the threshold, which then moves on by one step, and it is capped at 85% for the later
     * checking phase. With a 3000 ms step, a call at 1200 ms gives 5% and a threshold of 3000, one
     * at 2000 ms changes nothing, and one at 3100 ms gives 10%. At most one step is taken per
     * call. done=true jumps to 100, and an event is sent only on a step or done.
     */
    private void incrementProgress(boolean done) {
		loadedPatchCount++;
		currentDuration = System.currentTimeMillis() - startTime;
		if((currentDuration > currentProgressSector) || (done)){
			
			if(done == false){
				progress += 5;
				currentProgressSector += fivePercent;
				if (progress > 85 ){
					progress = 85;  // leave room for the checking phase
				}
			}
			else {
				progress = 100;
			}
            DetectorEvent event = new DetectorEvent(this);
            dispatchProgressEvent(event);				
		}
    }
    
    /**
     * Reads one byte at a time, casting each byte to a char, and keeps up to 200 characters per
     * line; the rest of a longer line is dropped before parsing. Only lines ending in '\n' are
     * parsed.
     */
    private void buildDatabase(BufferedInputStream bis) { 
        // Given an input stream from showrev -p, add each patch line
        // to the target host
        char[] buf = new char[200];
        int len = 0;
        int i;
        try {
            while ((i = bis.read()) != -1 ) {
                if ((char)i != '\n'){
                    if (len < 200) {
                        buf[len++] = (char) i;
                    }
                } else {// we have hit EOL
                    try {
                        currentPatch = makePatch(buf);
                        targetHost.addPatchID(currentPatch.getPatchID());
                        log.println(this, 7, "SolarisPatchScanner.buildDatabase(): added " + currentPatch.getPatchID().getPatchID());
                        if (bestGuessProgress == false) {
                            incrementProgress(false);
                        }

                    } catch (Exception e){
                        log.println(this, 4, "SolarisPatchScanner.buildDatabase: " + e
                                         + " thrown trying to add " + new String(buf)
                                         + " to the host.");
                    }
                    // A fresh zero-filled buffer keeps characters of a longer previous line from
                    // leaking into a shorter next one.
                    len = 0;
                    buf = new char[200];
                }
            }
        } catch (Exception e) {
            log.println(this, 4, "SolarisPatchScanner.buildDatabase: " + e
                         + " thrown trying to build database.");
            log.printStackTrace(this, 4, e);
        }
    }


    /**
     * Each field runs from the end of its label to one character before the next label, dropping
     * the separating space. For "Patch: 123456-01 Obsoletes: ..." the ID starts at 7 and ends at
     * 16, giving "123456-01". If the next label is missing, indexOf gives -1, so the end becomes
     * -2 and the field is skipped; a missing Obsoletes label rejects the line. The text after
     * "Packages: " is not used.
     */
    private PatchImpl makePatch(char[] chars) throws MalformedPatchException {
        String line = new String(chars);
        int patchIDStart = line.indexOf(PATCHSTRING) + PATCHSTRING.length();
        int patchIDEnd = line.indexOf(OBSOLETESTRING)-1;
        int obsoletesStart = line.indexOf(OBSOLETESTRING) + OBSOLETESTRING.length();
        int obsoletesEnd = line.indexOf(REQUIRESSTRING)-1;
        int requiresStart = line.indexOf(REQUIRESSTRING) + REQUIRESSTRING.length();
        int requiresEnd = line.indexOf(INCOMPATIBLESSTRING)-1;
        int incompatiblesStart = line.indexOf(INCOMPATIBLESSTRING) + INCOMPATIBLESSTRING.length();
        int incompatiblesEnd = line.indexOf(PACKAGESSTRING)-1;
        if((patchIDStart != -1) && (patchIDEnd > patchIDStart)){
            String patchIDString = line.substring(patchIDStart, patchIDEnd).trim();
            PatchID patchID = new PatchID(patchIDString);    	    
            PatchInfoImpl patchInfo = new PatchInfoImpl();
            // An empty field leaves end equal to start, so the setter is not called; commas in
            // lists become spaces, e.g. "111111-01, 222222-01" becomes "111111-01  222222-01".
            if ((obsoletesStart != -1)&&(obsoletesEnd > obsoletesStart )){
                patchInfo.setObsolesces(line.substring(obsoletesStart, obsoletesEnd).replace(',',' '));// TODO: does showrev replace commas? do we need PatchIDs here? 
            }
            if ((requiresStart != -1)&&(requiresEnd > requiresStart )){
                patchInfo.setRequires(line.substring(requiresStart, requiresEnd).replace(',',' '));// TODO: does showrev replace commas? do we need PatchIDs here? 
            }
            if ((incompatiblesStart != -1)&&(incompatiblesEnd > incompatiblesStart )){
                patchInfo.setIncompat(line.substring(incompatiblesStart, incompatiblesEnd).replace(',',' '));// TODO: does showrev replace commas? do we need PatchIDs here? 
            }
            // OS is presently unavailable in showrev output
            patchInfo.setOS("SunOS");
            // We don't know the patch properties. 
            patchInfo.setProperties(new PatchProperties(""));
            return new PatchImpl(patchInfo, patchID);
        } else 
            throw new MalformedPatchException("Could not decode patch entry");
    }
    
    /**
     * Listeners are called in registration order on the thread running run.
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
     * Failure events go out before the done event that run always sends afterwards.
     */
    private void dispatchErrorEvent(DetectorEvent event){
        Enumeration en = listeners.elements();
        while(en.hasMoreElements()){
            DetectorListener listener = (DetectorListener)en.nextElement();
            listener.detectorFailed(event);                
        }
    }
}
