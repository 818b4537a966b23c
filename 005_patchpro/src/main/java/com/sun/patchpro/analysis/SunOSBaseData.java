/*
 * Runs five scanners at once, for packages, patches, prtconf, iostat and hosts, each wrapped in a
 * DetectorThread that owns its thread and listens to its events. run then polls until they are
 * done before sending its own done event. Progress is the plain average of the five scanners'
 * percentages, recomputed on each progress or done event from any scanner. Failure events are
 * forwarded to this object's listeners. setHost should be called before run, because the same Host
 * instance is handed to every scanner.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class SunOSBaseData implements BaseDataDetector{

    private Host targetHost;
    private PatchProLog log;
    private PatchProProperties properties;
    private Vector listeners = new Vector();
    /**
     * Never assigned in this class, so the constructor picks the English catalog and every scanner
     * is built with a null locale.
     */
    private Locale locale;
    private LocalizedMessages catalog;
    private int progress;
    /**
     * Slots in detectorArray; detectorCount must match the number of slots filled in run.
     */
    private final int PKGSCANNER = 0;
    private final int PATCHSCANNER = 1;
    private final int PRTCONFSCANNER = 2;
    private final int IOSTATSCANNER = 3;
    private final int HOSTSCANNER = 4;
    private final int detectorCount = 5;
    /**
     * Volatile because scanner threads increment it and the polling loop in run reads it; each
     * increment happens under the outer instance's lock, since ++ on a volatile is not atomic.
     */
    private volatile int detectorsDone = 0;
    private DetectorThread [] detectorArray = new DetectorThread[detectorCount];

    public SunOSBaseData() {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        if (locale != null) {
          catalog = new LocalizedMessages(locale);
        }
        else {
          catalog = new LocalizedMessages(Locale.ENGLISH);
        }
    }
    public void setHost(Host host) {
        targetHost = host;
    }
    public String getMessage() {
        return catalog.getMessage(
                "SunOSBaseDataMessage",
                "Looking for packages, patches, hosts & configuration ...");
    }
    public void run() {
        // Resets the counters so a repeated run starts fresh; run also builds new threads each
        // time.
        initializeProgress();
        // Each DetectorThread registers itself as a listener before its thread starts, so no early
        // event is missed.
        detectorArray[PKGSCANNER]     = new DetectorThread(
                                            new SolarisPackageScanner(
                                                  targetHost, locale),
                                                  "pkgThread");
        detectorArray[PATCHSCANNER]   = new DetectorThread(
                                            new SolarisPatchScanner(
                                                  targetHost, locale),
                                                  "patchThread");
        detectorArray[PRTCONFSCANNER] = new DetectorThread(
                                            new SolarisPrtconfScanner(
                                                  targetHost, locale),
                                                  "prtconfThread");
        detectorArray[IOSTATSCANNER]  = new DetectorThread(
                                            new SolarisIostatScanner(
                                                  targetHost, locale),
                                                  "iostatThread");
        detectorArray[HOSTSCANNER]    = new DetectorThread(
                                            new SunOSHostScanner(
                                                  targetHost, locale),
                                                  "hostThread");

        int i;
        try {
            // Threads must be configured before start, because setDaemon throws on a started
            // thread. An exception stops the loop, so later scanners keep default settings.
            for (i=0; i<detectorCount; i++) {
                detectorArray[i].setPriority();
            }
        } catch (IllegalThreadStateException e) {
            log.println(this,4, 
                  "SunOSBaseData.run(): Couldn't mark the scanners as daemons.");
        } catch (IllegalArgumentException e) {
            log.println(this,4, 
                  "SunOSBaseData.run(): Couldn't set scanner thread priority.");
        } catch (SecurityException e) {
            log.println(this,4, 
                  "SunOSBaseData.run(): Security error setting scanner thread priority.");
        }
        for (i=0; i<detectorCount; i++) {
            detectorArray[i].start();
        }
        // Polls until every scanner has sent done or no scanner thread is alive, joining each live
        // thread for up to a second and then sleeping two seconds. detectorsDone counts done
        // events, not finished threads.
        try {
            while (detectorsDone < detectorCount) {
                boolean anyAlive = false;
                for (i=0; i<detectorCount; i++) {
                    if (detectorArray[i].isAlive()) {
                        anyAlive = true;
                        // Waits up to one second per live thread, so one pass can take about five
                        // seconds plus the two-second sleep.
                        detectorArray[i].join(1000);
                        detectorArray[i].yield();
                    }
                }
                // Ends the wait when no thread is alive, even if some scanner never sent a done
                // event.
                if (!anyAlive)
                    break;
                Thread.sleep(2000);
            }
            // Any scanner still below 100 percent once the loop ends is logged as timed out.
            for (i=0; i<detectorCount; i++) {
                detectorArray[i].logTimeout();
            }
        } catch (InterruptedException e) {
            // An interrupt skips the timeout logging but still sends the done event.
            log.println(this,4, 
                  "SunOSBaseData.analyze(): Operation was interrupted." );
        }
        dispatchDoneEvent(new DetectorEvent(this));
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
    private void initializeProgress() {
        progress = 0;
        detectorsDone = 0;
    }
    /**
     * Runs on whichever scanner thread raised the event, so this object's progress events arrive
     * on scanner threads. With percentages 40, 85, 100, 0 and 100, progress is 325 / 5 = 65. Each
     * read except the package scanner's falls back to 0 on exception.
     */
    private void evaluateProgress() {
        long iostatTemp, prtconfTemp, patchTemp, hostTemp;
        try {
          iostatTemp = detectorArray[IOSTATSCANNER].percentComplete().
                          getPercentage();
        } catch (Exception e) {iostatTemp = 0;};
        try {
          prtconfTemp= detectorArray[PRTCONFSCANNER].percentComplete().
                          getPercentage();
        } catch (Exception e) {prtconfTemp= 0;};
        try {
          patchTemp  = detectorArray[PATCHSCANNER].percentComplete().
                          getPercentage();
        } catch (Exception e) {patchTemp  = 0;};
        try {
          hostTemp   = detectorArray[HOSTSCANNER].percentComplete().
                          getPercentage();
        } catch (Exception e) {hostTemp   = 0;};
        progress   = (int) ( (float) ( detectorArray[PKGSCANNER].
                            percentComplete().getPercentage()
                          + patchTemp
                          + prtconfTemp
                          + iostatTemp
                          + hostTemp) /
                          (float) detectorCount);
        dispatchProgressEvent(new DetectorEvent(this));
    }
    private void dispatchProgressEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();) {
            ((DetectorListener)listenerEnum.nextElement()).detectorProgress(detector);
        }
    }
    private void dispatchDoneEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();) {
            ((DetectorListener)listenerEnum.nextElement()).detectorDone(detector);
        }
    }
    /**
     * Logs once per listener, not once per event.
     */
    private void dispatchFailedEvent(DetectorEvent detector) {
        for(Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();) {
            DetectorListener detectorlistener = ((DetectorListener)listenerEnum.nextElement());
            log.println(this,7, "SunOSBaseData: Error Event.");
            detectorlistener.detectorFailed(detector);
        }
    }
    /**
     * Adapter that ties one scanner to its thread and to this outer object's counters and events.
     */
    private class DetectorThread implements DetectorListener {

        BaseDataDetector detector;
        Thread detectorThread;
        String name;

        public DetectorThread(BaseDataDetector detector, String name) {
            this.detector = detector;
            this.name = name;
            detector.addListener(this);
            // The detector itself is the thread's Runnable; nothing runs until start is called.
            detectorThread = new Thread(detector);
        }
        public void setPriority() throws IllegalThreadStateException, IllegalArgumentException, SecurityException {
            detectorThread.setDaemon(true);
            detectorThread.setPriority(Thread.MIN_PRIORITY);
        }
        public void start() {
            detectorThread.start();
        }
        public boolean isAlive() {
            return detectorThread.isAlive();
        }
        public void join(int time) throws InterruptedException {
            detectorThread.join(time);
        }
        public void yield() {
            Thread.yield();
        }
        public void logTimeout() {
            // Only an exact 100 counts as finished.
            if (!(detector.percentComplete().getPercentage() == 100)) {
                log.println(this,4, 
                    "SunOSBaseData.analyze(): " + name + " timed out.");
            }
        }
        public Percentage percentComplete() {
            return detector.percentComplete();
        }
        public void detectorProgress(DetectorEvent event) {
            evaluateProgress();
        }
        public void detectorDone(DetectorEvent event) {
            // Deregisters first, so any later events from this scanner are ignored.
            detector.removeListener(this);
            log.println(this, 7, name + " is done...");
            synchronized (SunOSBaseData.this) {
                detectorsDone++;
            }
            evaluateProgress();
        }
        public void detectorFailed(DetectorEvent event) {
            // Forwards failures unchanged; they do not count toward detectorsDone.
            dispatchFailedEvent(event);
        }
    }
}
