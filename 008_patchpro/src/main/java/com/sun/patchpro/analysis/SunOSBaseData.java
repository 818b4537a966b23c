/*
 * Gathers base system data by running four scanners (packages, patches, prtconf and iostat), each
 * on its own low-priority daemon thread, against one shared Host, then reports done to its own
 * listeners. Each scanner is wrapped in a DetectorThread that listens to it. Progress and done
 * events recompute the averaged percentage and forward it, and failure events are relayed upward.
 * run polls the threads until all have reported done or none is alive, logs any scanner that did
 * not reach 100 percent, and ends by dispatching a done event. setHost must be called before run,
 * because every scanner is built with the host held at that moment.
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

/**
 * Collect all the basic system data to perform analysis.  System
 * data is things like memory size, OS version, patch level, etc...,
 * all the data an automated patch analysis can use.
 */
public class SunOSBaseData implements BaseDataDetector
{
    private Host targetHost;

    private PatchProLog log;
    private PatchProProperties properties;

    private Vector listeners = new Vector();

    private Locale locale;
    private LocalizedMessages catalog;

    private int progress;

    /**
     * These are the indices into detectorArray. evaluateProgress and the run loop rely on each
     * scanner sitting in its fixed slot, and detectorCount must match the array length of 4.
     */
    private final int PKGSCANNER = 0;
    private final int PATCHSCANNER = 1;
    private final int PRTCONFSCANNER = 2;
    private final int IOSTATSCANNER = 3;
    private final int detectorCount = 4;

    /**
     * Incremented from scanner threads in DetectorThread.detectorDone and read by the run loop.
     */
    private volatile int detectorsDone = 0;
    private DetectorThread[] detectorArray = new DetectorThread[4];

    //------------//
    // Constructors //
    //------------//

    /**
     * Constructor for the SunOSBaseData object
     */
    public SunOSBaseData()
    {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();

        if (locale != null)
            catalog = new LocalizedMessages(locale);
        else
            catalog = new LocalizedMessages(Locale.ENGLISH);

    }


    //----------------//
    // Public methods //
    //----------------//

    /**
     * Set the host for this SunOSBaseData.
     *
     * @param		targetHost	a host to set
     */
    public void setHost(Host targetHost)
    {
        this.targetHost = targetHost;
    }


    public String getMessage()
    {
        return catalog.getMessage("SunOSBaseDataMessage", "Looking for packages, patches & configuration ...");
    }

    /**
     * Gather the basic information from the target host.
     *
     */
    public void run()
    {
        // Resetting the count before any thread exists keeps a count left over from an earlier run
        // from ending the polling loop early.
        initializeProgress();

        // Every scanner receives the same Host, so all four write into one object while running
        // concurrently.
        detectorArray[PKGSCANNER] = new DetectorThread(new SolarisPackageScanner(targetHost, locale), "pkgThread");
        detectorArray[PATCHSCANNER] = new DetectorThread(new SolarisPatchScanner(targetHost, locale), "patchThread");
        detectorArray[PRTCONFSCANNER] = new DetectorThread(new SolarisPrtconfScanner(targetHost, locale), "prtconfThread");
        detectorArray[IOSTATSCANNER] = new DetectorThread(new SolarisIostatScanner(targetHost, locale), "iostatThread");

        // Let's realize our threads as daemons.
        try
        {
            // Daemon status and priority must be set before start, since setDaemon on a started
            // thread throws IllegalThreadStateException. An exception ends this loop early and
            // leaves the later scanners with default thread settings.
            for (int ii = 0; ii < detectorCount; ++ii)
                detectorArray[ii].setPriority();
        }
        catch (IllegalThreadStateException ex)
        {
            log.println(this, 4, "SunOSBaseData.run(): Couldn't mark the scanners as daemons.");
        }
        catch (IllegalArgumentException ex)
        {
            log.println(this, 4, "SunOSBaseData.run(): Couldn't set scanner thread priority.");
        }
        catch (SecurityException ex)
        {
            log.println(this, 4, "SunOSBaseData.run(): Security error setting scanner thread priority.");
        }

        // Each wrapper registered itself as a listener when it was built, so events raised once
        // these threads run reach evaluateProgress.
        for (int ii = 0; ii < detectorCount; ++ii)
            detectorArray[ii].start();

        try
        {
            // Only detectorDone events raise detectorsDone; the loop also ends once no scanner
            // thread is alive.
            while (detectorsDone < detectorCount)
            {
                boolean anyAlive = false;
                // Test for dead detectors.
                for (int jj = 0; jj < detectorCount; ++jj)
                {
                    // Each live thread gets up to one second of join, so a single pass can block
                    // for up to four seconds before the two-second sleep. For example, two slow
                    // scanners make a pass of about 2 s of joins plus 2 s of sleep.
                    if (detectorArray[jj].isAlive())
                    {
                        anyAlive = true;
                        // If we wait longer than 1000 milli-seconds for a detector...
                        // force a yield and continue.

                        detectorArray[jj].join(1000);
                        // The wrapper's yield calls Thread.yield, so it yields this polling
                        // thread, not the scanner.
                        detectorArray[jj].yield();
                    }
                }

                // Without this exit, a scanner whose thread ended without sending a done event
                // would keep the loop polling forever.
                if (!anyAlive)
                    break;

                // Let's not poll ourselves to death.
                Thread.sleep(2000);
            };

            // Reached after all detectors have reported done or no scanner thread is alive; any
            // detector not at 100 percent is logged as timed out.
            for (int ii = 0; ii < detectorCount; ++ii)
                detectorArray[ii].logTimeout();
        }
        catch(InterruptedException ex)
        {
            // An interrupt skips the timeout logging but still falls through to the done event
            // below.
            log.println(this, 4, "SunOSBaseData.analyze(): Operation was interrupted.");
        }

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
     * Initializes Base Data variables.
     */
    private void initializeProgress()
    {
        progress = 0;
        detectorsDone = 0;
    }

    /**
     * Evaluates progress
     */
    private void evaluateProgress()
    {
        // Averages the four scanners' percentages with integer division: for example, 100 + 50 + 0
        // + 100 = 250 gives progress 62. A failing lookup for iostat, prtconf or patch counts as
        // 0, while the package scanner's value is read without that fallback. This method runs on
        // whichever scanner thread raised the event.
        long percent;

        long iostatPercent;
        try
        {
            iostatPercent = detectorArray[IOSTATSCANNER].percentComplete().getPercentage();
        }
        catch(Exception e)
        {
            iostatPercent = 0;
        }

        long prtconfPercent;
        try
        {
            prtconfPercent = detectorArray[PRTCONFSCANNER].percentComplete().getPercentage();
        }
        catch(Exception e)
        {
            prtconfPercent = 0;
        }

        long patchPercent;
        try
        {
            patchPercent = detectorArray[PATCHSCANNER].percentComplete().getPercentage();
        }
        catch(Exception e)
        {
            patchPercent = 0;
        }

        percent = (detectorArray[PKGSCANNER].percentComplete().getPercentage() +
                        patchPercent +
                        prtconfPercent +
                        iostatPercent);

        progress = (int)(percent/detectorCount);
        dispatchProgressEvent(new DetectorEvent(this));
    }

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


    private void dispatchFailedEvent(DetectorEvent detectorEvent)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements())
        {
            DetectorListener listener = (DetectorListener)elements.nextElement();
            // Logs once per listener at level 7 before handing the failure on. The event passed is
            // the scanner's own event, not one sourced from this object.
            log.println(this, 7, "SunOSBaseData: Error Event.");
            listener.detectorFailed(detectorEvent);
        }
    }


    /**
     * Wraps one scanner. It owns the scanner's thread and listens to its events, turning them into
     * progress recomputation, the done count and failure forwarding.
     */
    private class DetectorThread implements DetectorListener
    {
        BaseDataDetector detector;
        Thread detectorThread;
        String name;

        public DetectorThread(BaseDataDetector detector, String name)
        {
            this.detector = detector;
            this.name = name;

            // Listening starts here, before the thread exists. Events the scanner raised inside
            // its own constructor have already gone out with no listener attached.
            detector.addListener(this);
            detectorThread = new Thread(detector);
        }

        public void setPriority()
                throws IllegalThreadStateException, IllegalArgumentException, SecurityException
        {
            // A daemon thread does not keep the JVM alive, so a scanner still running after run
            // returns does not block exit.
            detectorThread.setDaemon(true);
            detectorThread.setPriority(Thread.MIN_PRIORITY);
        }

        public void start()
        {
            detectorThread.start();
        }

        public boolean isAlive()
        {
            return detectorThread.isAlive();
        }

        public void join(int millis) throws InterruptedException
        {
            detectorThread.join(millis);
        }

        public void yield()
        {
            Thread.yield();
        }

        public void logTimeout()
        {
            // The check compares against exactly 100, so a scanner that ended below 100 for any
            // reason is also logged as timed out.
            if (detector.percentComplete().getPercentage() != 100)
                log.println(this, 4, "SunOSBaseData.analyze(): " + name + " timed out.");
        }

        public Percentage percentComplete()
        {
            return detector.percentComplete();
        }

        public void detectorProgress(DetectorEvent ev)
        {
            evaluateProgress();
        }

        public void detectorDone(DetectorEvent ev)
        {
            // Removing itself first stops any later events from this scanner from reaching
            // evaluateProgress.
            detector.removeListener(this);

            // This runs on the detector thread while the run loop reads the count, so the field
            // is volatile and the increment is synchronized.
            synchronized (SunOSBaseData.this)
            {
                ++detectorsDone;
            }
            evaluateProgress();
        }

        public void detectorFailed(DetectorEvent ev)
        {
            // Failures are only relayed and do not raise detectorsDone. The run loop still waits
            // for the scanner's done event or for its thread to end.
            dispatchFailedEvent(ev);
        }
    }
}
