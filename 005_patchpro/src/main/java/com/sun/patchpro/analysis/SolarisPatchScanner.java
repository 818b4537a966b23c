/*
 * Runs a patch-listing command, `/usr/bin/showrev -p` unless properties name another, reads its
 * output byte by byte, and turns each line into a patch whose ID is added to the target Host.
 * run() tries the primary command first and, if that throws, an alternate command; it dispatches a
 * failure event only when the alternate throws too. Either way it then sets progress to 100 and
 * sends a done event. Progress is time-based: initializeProgress sizes a five-percent step, and
 * incrementProgress adds five whenever elapsed time passes the next step, holding at 85 until the
 * end.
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
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class SolarisPatchScanner implements BaseDataDetector {
    
    /**
     * Labels that makePatch looks for in each output line; a field's text runs from the end of its
     * label to one character before the next label.
     */
    static final String PATCHSTRING = "Patch: ";
    static final String OBSOLETESTRING = "Obsoletes: ";
    static final String REQUIRESSTRING = "Requires: ";
    static final String INCOMPATIBLESSTRING = "Incompatibles: ";
    static final String PACKAGESSTRING = "Packages: ";
    
    private PatchProProperties properties;
    private PatchProLog log;
    /**
     * Listeners are added and removed under this Vector's lock; the dispatch methods enumerate it
     * on the run thread without taking the lock.
     */
    private Vector listeners = new Vector();
    private Locale locale;
    private LocalizedMessages catalog;
    private PatchImpl currentPatch;
    private Host targetHost;
    /**
     * Percentage from 0 to 100 reported by percentComplete; only run, initializeProgress and
     * incrementProgress change it.
     */
    private int progress;
    /**
     * Milliseconds of elapsed time per five-percent step, compared against currentProgressSector
     * in incrementProgress.
     */
    private long fivePercent;
    private long totalPatchCount;
    private long loadedPatchCount;
    /**
     * Stays true only if initializeProgress throws, for example when the package directory cannot
     * be listed; then run jumps to 20 percent up front and buildDatabase no longer advances
     * progress per patch.
     */
    private boolean bestGuessProgress = true;
    /**
     * Set at construction, so elapsed time counted by incrementProgress includes any wait before
     * run is called.
     */
    private long startTime = System.currentTimeMillis();
    private long currentDuration;
    private long currentProgressSector;
    
    public SolarisPatchScanner() {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
        // The catalog stays English because this constructor has no locale.
        initializeProgress();
    }
    public SolarisPatchScanner(Host host, Locale locale) {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        catalog = new LocalizedMessages(Locale.ENGLISH);
        setHost(host);
        // A null locale is ignored by setLocale, leaving the English catalog in place.
        setLocale(locale);
        initializeProgress();
    }
    public void setHost(Host host) {
        targetHost = host;
    }
    public void setLocale(Locale locale) {
        if (locale != null) catalog = new LocalizedMessages(locale);
    }
    public String getMessage() {
        return catalog.getMessage(
                "SolarisPatchScannerMessage",
                "Looking for Sun Patches ...");
    }
    public void run() {
        Runtime r = Runtime.getRuntime();
        try {
            try {
                // The command string is split on whitespace by getCommandAsArray, so a single
                // argument cannot contain spaces.
                Process p = r.exec(getCommandAsArray(properties.getProperty(
                                     "SunOS.command.get.patch.data",
                                     "/usr/bin/showrev -p")));
                BufferedInputStream buff = new BufferedInputStream(
                                                   p.getInputStream());
                // In fallback mode progress starts at 20, and the increment usually adds five
                // more, since currentProgressSector is still 0.
                if (bestGuessProgress) {
                   progress = 20;
                   incrementProgress(false);
                }
                buildDatabase(buff);
                buff.close();
            } catch (Exception er) {
                  // Exceptions from buildDatabase itself are caught there, so this path is reached
                  // only through exec, stream setup or close; note the alternate property has the
                  // same default command.
                  log.println(this,4,"SolarisPatchScanner.run: " + er + " thrown trying to run primary patch query command.");
                  try {
                      Process p = r.exec(getCommandAsArray(properties.getProperty(
                                          "SunOS.command.get.patch.data.alt",
                                          "/usr/bin/showrev -p")));
                      BufferedInputStream buff = new BufferedInputStream(
                                                         p.getInputStream());
                      buildDatabase(buff);
                      buff.close();
                  } catch (Exception err) {
                      log.println(this,3,"SolarisPatchScanner.run: " 
                                  + err + " thrown trying to run secondary "
                                  + "patch query command. Patch scanning "
                                  + "failed.");
                      dispatchErrorEvent(new DetectorEvent(this,
                         "SolarisPatchScanner: Could not find utility."));
                  }
            }
        } catch (Exception e) {
            log.println(this,2,"SolarisPatchScanner: Threw "+ e.getMessage() 
                        + " while verifying privilege.");
            dispatchErrorEvent(new DetectorEvent(this,
               "SolarisPatchScanner: Threw " + e.getMessage() 
                  + " while verifying privilege."));
        }
        // Passing true forces 100 percent and sends a final progress event before the done event.
        incrementProgress(true);
        progress = 100;
        dispatchDoneEvent(new DetectorEvent(this));
    }
    /**
     * Splits on whitespace, so "/usr/bin/showrev -p" becomes ["/usr/bin/showrev", "-p"]; an empty
     * command yields an empty array, which Runtime.exec rejects with an exception caught by run.
     */
    private String[] getCommandAsArray(String command) {
        StringTokenizer st=new StringTokenizer(command);
        String[] cmd=new String[st.countTokens()];
        for(int i=0;i<cmd.length;i++)cmd[i]=st.nextToken();
        return cmd;
    }
    public Percentage percentComplete() {
        return new Percentage(progress);
    }
    public void addListener(DetectorListener detectorlistener) {
        synchronized(listeners) {
            listeners.addElement(detectorlistener);
        }
    }
    public void removeListener(DetectorListener detectorlistener) {
        synchronized(listeners) {
            listeners.removeElement(detectorlistener);
        }
    }
    /**
     * Estimates the step from the number of entries in /var/sadm/pkg times a per-entry time, e.g.
     * 400 entries × 150 / 20 = 3000 ms per five percent, so twenty steps span the whole estimate.
     */
    private void initializeProgress() {
        try {
           File pkgDir = new File("/var/sadm/pkg");
           progress = 0;
           String patchProcTime =
              properties.getProperty("SunOS.patch.process.time", "150");
           // A non-numeric property throws NumberFormatException and lands in the fallback branch
           // below.
           long patchProcessTime = new Long(patchProcTime).longValue();
           fivePercent = (pkgDir.list().length * patchProcessTime) / 20;
           bestGuessProgress = false;
        } catch (Exception e) {
           progress = 20;
           fivePercent = 1;
        }
        currentProgressSector = 0;
        totalPatchCount = 0;
    }
    /**
     * Adds at most five per call, and only once elapsed time exceeds the current sector. With
     * fivePercent 3000, a call at 100 ms raises progress to 5 and the sector to 3000; later calls
     * do nothing until 3000 ms have passed.
     */
    private void incrementProgress(boolean tailEnd) {
        loadedPatchCount++;
        currentDuration = System.currentTimeMillis() - startTime;
        if (currentDuration > (currentProgressSector) || tailEnd) {
            if (!tailEnd) {
               progress += 5;
               currentProgressSector += fivePercent;
               if (progress > 85) progress = 85;
            } else {
               progress = 100;
            }
            dispatchProgressEvent(new DetectorEvent(this));
        }
    }
    private void buildDatabase(BufferedInputStream buf) {
        int i = 0, j = 0;
        char[] patch = new char[200];
        try {
          while ((i = buf.read()) != -1) {
            if (i == '\n') {
                try {
                   // A line that fails to parse, or to add to the host, is logged and skipped; the
                   // finally block resets the buffer either way.
                   currentPatch = makePatch(patch);
                   targetHost.addPatchID(currentPatch.getPatchID());
                   log.println(this, 7, 
                                     "SolarisPatchScanner.buildDatabase(): added "
                                     + currentPatch.getPatchID().getPatchID());
                   if (!bestGuessProgress) incrementProgress(false);
                } catch (Exception e) {
                   log.println(this, 4, 
                         "SolarisPatchScanner.buildDatabase: "+ e + 
                         " thrown trying to add " + new String(patch) + " to the host.");
                } finally {
                   j = 0;
                   patch = new char[200];
                }
            } else {
                 // Characters beyond 200 on one line are dropped silently.
                 if (j < 200)
                    patch[j++] = (char)i;
            }
          }
        } catch (Exception e) {
          log.println(this, 4, "SolarisPatchScanner.buildDatabase: " + e +
                " thrown trying to build database.");
          log.printStackTrace(this, 4, e);

        }
    }
    /**
     * For "Patch: 123456-01 Obsoletes: 111111-01, 222222-02 Requires:  Incompatibles:  Packages:
     * x", the ID becomes "123456-01" and obsoletes becomes "111111-01  222222-02" after commas
     * turn into spaces. Empty fields give an end not above their start, so their setters are
     * skipped.
     */
    private PatchImpl makePatch(char patch[]) throws MalformedPatchException {
        int i, j, k, l, m, n, start, end;
        PatchID patchID;
        PatchInfoImpl patchInfo;
        PatchProperties patchProp;
        PatchImpl addPatch = null;
        String patchline = new String(patch);
        start  = patchline.indexOf(PATCHSTRING)+PATCHSTRING.length();
        end    = patchline.indexOf(OBSOLETESTRING)-1;
        i      = patchline.indexOf(OBSOLETESTRING)+OBSOLETESTRING.length();
        j      = patchline.indexOf(REQUIRESSTRING)-1;
        k      = patchline.indexOf(REQUIRESSTRING)+REQUIRESSTRING.length();
        l      = patchline.indexOf(INCOMPATIBLESSTRING)-1;
        m      = patchline.indexOf(INCOMPATIBLESSTRING)
                                                +INCOMPATIBLESSTRING.length();
        n      = patchline.indexOf(PACKAGESSTRING)-1;
        // A missing "Obsoletes: " label makes end -2, below start, so the line is rejected as
        // malformed.
        if (end > start) {
           patchID   = new PatchID(
                            patchline.substring(start, end).trim()
                        );
           patchInfo = new PatchInfoImpl();
           if (j > i) patchInfo.setObsolesces(patchline.substring(i,j).replace(',',' '));
           if (l > k) patchInfo.setRequires(patchline.substring(k,l).replace(',',' '));
           if (n > m) patchInfo.setIncompat(patchline.substring(m,n).replace(',',' '));
           // The OS is always SunOS, and each patch gets empty properties.
           patchInfo.setOS("SunOS");
           patchProp = new PatchProperties((String)"");
           patchInfo.setProperties(patchProp);
           addPatch = new PatchImpl(patchInfo, patchID);
        } else throw new MalformedPatchException("Could not decode patch entry");
        return addPatch;
    }
    private void dispatchProgressEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();)
            ((DetectorListener)listenerEnum.nextElement()).detectorProgress(detector);
    }
    private void dispatchDoneEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();)
            ((DetectorListener)listenerEnum.nextElement()).detectorDone(detector);
    }
    private void dispatchErrorEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();)
            ((DetectorListener)listenerEnum.nextElement()).detectorFailed(detector);
    }
}
