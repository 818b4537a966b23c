package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.FileFinder;
import com.sun.patchpro.util.InstallationParameters;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Extract the base data from the host that will tell the system what is
 * will need to fix a given problem.  Uses multiple threads to accomplish
 * this.
 */
public class SunOSBaseData implements BaseDataDetector {

    private Host targetHost;
    private PatchProLog log;
    private PatchProProperties properties;
    
    private Vector listeners = new Vector();
    private Locale locale;
    private LocalizedMessages catalog;
    private int progress;
    
    private InstallationParameters instParms = null;
	private volatile int detectorsDone = 0;
    private Vector detectors = new Vector();
    
    public SunOSBaseData() {
        
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        instParms = InstallationParameters.getInstance();
        
        // locale is never assigned before this point, so the catalog is always English.
        if (locale != null) {
            catalog = new LocalizedMessages(locale);
        } else {
            catalog = new LocalizedMessages(Locale.ENGLISH);
        }
    }

    public void setHost(Host h) {
        targetHost = h;
    }

    public String getMessage() {
        return catalog.getMessage("SunOSBaseDataMessage",
        "Looking for packages, patches, hosts & configuration ...");
    }
    
    /**
     * Starts a thread for each of the detector classes found and waits until
     * all of them report that they are done. It then logs the detectors that
     * did not complete and notifies all of the listeners that the detection
     * has completed.
     */
    public void run() {
        
        initializeProgress();
        Enumeration e = null;
        FileFinder ff = new FileFinder();
        
        String classesFolder = instParms.getClassesDirectoryPath();
        
        // The class search pattern is the configured prefix plus "BaseDataExtension.class", e.g.
        // "SunOSBaseDataExtension.class"; with no prefix set, the OS name is used.
        String filter = properties.getProperty("patchpro.basedatadetector.prefix");
        if ((filter == null) || (filter.equals(""))) {
            filter = getOSName();
        }
        
        String matchString = new String(filter + "BaseDataExtension.class");
        
        try {
            e = ff.findAllMatchingFiles(classesFolder, matchString,
            ff.FORMAT_CLASSNAME);
        } catch (Exception ex) {
            log.println(this, 4, "SunOSBaseData.analyze(): Unable to search "
            + classesFolder + " for detectors: " + ex);
        }
        
        BaseDataDetector detector = null;
        
        // Load all the detectors into memory before starting them so
        // that the detector loader is thread safe //
        
        while (e != null && e.hasMoreElements()) {
            
            String detectorName = (String)e.nextElement();
            try {
                detector = getDetectorFromName(detectorName);
            } catch (Exception ej) {
                log.println(this, 4, "SunOSBaseData.analyze(): Class "
                + detectorName + " not found.");
                // A detector that cannot be loaded is skipped, so the wait loop below never counts
                // it.
                continue;
            }
            detector.setHost(targetHost);
            // The wrapper registers itself as a listener on the detector, so its done and progress
            // events reach this class.
            DetectorThread dt = new DetectorThread(detector, detectorName);
            detectors.add(dt);
        }
        // The scanners of the packages, patches, configuration and hosts run beside the extensions.
        detectors.add(new DetectorThread(new SolarisPackageScanner(targetHost, locale), "pkgThread"));
        detectors.add(new DetectorThread(new SolarisPatchScanner(targetHost, locale), "patchThread"));
        detectors.add(new DetectorThread(new SolarisPrtconfScanner(targetHost, locale), "prtconfThread"));
        detectors.add(new DetectorThread(new SunOSHostScanner(targetHost, locale), "hostThread"));
        
        Thread thisThread = null;
        
        /* start threads */
        for (int i = 0 ; i < detectors.size(); i++) {
            ((DetectorThread)detectors.elementAt(i)).start();
        }
        
        try {
            // Each pass joins every live detector for at most one second and then sleeps two
            // seconds, so the loop ends once every detector has reported done, or once no
            // detector thread is alive.
            while(detectorsDone < detectors.size()) {
                boolean anyAlive = false;
                for (int i = 0; i < detectors.size(); i++) {
                    DetectorThread destimer = (DetectorThread)detectors.elementAt(i);
                    if (destimer.isAlive()) {
                        anyAlive = true;
                    	destimer.join(1000);
                        destimer.yield();
                    }
                    
                }
                if (!anyAlive) {
                    break;
                }
                
				Thread.sleep(2000);
            }
					                                    
            // Runs after every detector has counted itself done or all detector threads have ended,
            // so a timeout line here means a detector ended while reporting less than 100 percent.
            for (int i = 0; i < detectors.size(); i++) {
                    ((DetectorThread)detectors.elementAt(i)).logTimeout();
            }
		} catch (InterruptedException ex) {
				log.println(this, 4, "SunOSBaseData.analyze(): Operation was interrupted.");
		}              
        
        dispatchDoneEvent(new DetectorEvent(this));
    }
    
    public Percentage percentComplete() {
        return new Percentage(progress);
    }
    
    public void addListener(DetectorListener dl) {
        synchronized(listeners) { listeners.addElement(dl); }
    }
    
    public void removeListener(DetectorListener dl) {
        synchronized(listeners) { listeners.removeElement(dl); }
    }
    
    /**
     * Resets the counters before a run, so a second run starts from zero; the detectors list is
     * not cleared.
     */
    private void initializeProgress() {
        progress = 0;
        detectorsDone = 0;
    }
    
    private void evaluateProgress() {
        Percentage p = null;
        long temp = 0;
        
        for (int i = 0; i < detectors.size(); i++) {
            try {
                temp += (long)(((DetectorThread)detectors.elementAt(i)).percentComplete().getPercentage() );
            } catch (Exception e) {         // don't let probelm with one detector from disabling all
            } 
        }
        
        // Plain average of detector percentages, e.g. 100, 50 and 0 give 50. Callers run only from
        // detector callbacks, so the list is never empty here.
        progress = (int)(temp/detectors.size());
        
        dispatchProgressEvent(new DetectorEvent(this));
    }
    
    private void dispatchProgressEvent(DetectorEvent de) {
        Enumeration e = listeners.elements();
        
        while(e.hasMoreElements()) {
            DetectorListener det = (DetectorListener)e.nextElement();
            det.detectorProgress(de);
        }
    }
    
    private void dispatchDoneEvent(DetectorEvent de) {
        
        Enumeration e = listeners.elements();
        
        while(e.hasMoreElements()) {
            DetectorListener det = (DetectorListener)e.nextElement();
            det.detectorDone(de);
        }
    }
    
    private void dispatchFailedEvent(DetectorEvent de) {
        
        Enumeration e = listeners.elements();
        
        while(e.hasMoreElements()) {
            DetectorListener det = (DetectorListener)e.nextElement();
            log.println(this, 7, "SunOSBaseData: Error Event.");
            
            det.detectorFailed(de);
        }
    }
    
    /**
     * Private class that keeps track of the
     * detectors that are running and updates them
     * on how the detection is going.
     */
    private class DetectorThread implements DetectorListener {
        BaseDataDetector detector;
        Thread detectorThread;
        String name;
        
        /**
         * constructor that wraps the detector in a thread and listens to its events
         */
        public DetectorThread (BaseDataDetector detector, String name) {
            
            this.detector = detector;
            this.name = name;
            detector.addListener(this);
            detectorThread = new Thread (detector);
        }
        
        /**
         * sets priority
         */
        public void setPriority () throws IllegalThreadStateException, IllegalArgumentException,SecurityException {
            
            // Must be called before start, or Thread throws IllegalThreadStateException. This
            // method is not called within this class.
            detectorThread.setDaemon(true);
                
            detectorThread.setPriority(Thread.MIN_PRIORITY);
        }
        
        /**
         * starts the detector thread
         */
        public void start () {
            
            detectorThread.start();
        }
        
        /**
         * returns true if the detector thread is running
         */
        public boolean isAlive () {
            return detectorThread.isAlive();
        }

		/**
		 * joins the thread, causing the main detection thread to wait until this thread is unwedged
		 */
		public void join (int time) throws InterruptedException {
				detectorThread.join(time);
		}
		
		/**
		 * gives up the rest of this threads timeslice for other threads of higher major priority
		 */
		public void yield () {
				Thread.yield();
		}
		
		/**
		 * logs whether or not this thread was timed out or not.
		 */
		public void logTimeout () {
			// Anything short of exactly 100 is logged as timed out.
			if (detector.percentComplete().getPercentage() != 100) {
					log.println(this, 4, "SunOSBaseData.analyze(): " + name + " timed out.");
			}
		}
        
        /**
         * returns the percent complete that the analysis is done by asking the detector.
         */
        public Percentage percentComplete () {
            return detector.percentComplete();
        }
        
        /**
         * recomputes the overall progress of the detection
         */
        public void detectorProgress (DetectorEvent ev) {
            
            evaluateProgress();
        }
        
        /**
         * removes itself as a listener and notifies the main detection thread to signal that this thread is done.
         */
        public void detectorDone (DetectorEvent ev) {
            
            detector.removeListener(this);
            
            // Called on each detector's own thread, so the shared counter is updated under the
            // lock of the SunOSBaseData.
            synchronized (SunOSBaseData.this) { detectorsDone += 1; }
            
            evaluateProgress ();
        }
        
        /**
         * Passes the failure on to the listeners of the base data detector.
         */
        public void detectorFailed (DetectorEvent ev) {
            
            dispatchFailedEvent(ev);
        }
    }
    
    /**
     * Translate Solaris into SunOS so we can find the files
     * by name
     */
    private String getOSName() {
        
        String name = System.getProperty("os.name");
        // Only the exact, case-sensitive name "Solaris" is mapped; every other OS name is used as
        // given.
        if (name.compareTo("Solaris") == 0) {
            name = "SunOS";
        }
        
        return name;
    }
    
    /**
     * Get the platform specific detector for the host passed via the targetHost.
     * @param detectorName class name of a BaseDataDetector to instantiate
     */
    private BaseDataDetector getDetectorFromName(String detectorName) throws DetectorFailedException {
        
        BaseDataDetector bdd;
        log.println(this,7, "BaseDataDetector analyzerName=" + detectorName);
        
        try {
            // The class is loaded by name and built with its public no-argument constructor; any
            // loading failure is logged and rethrown as DetectorFailedException.
            Class analyzer = Class.forName(detectorName);
            bdd = (BaseDataDetector) analyzer.newInstance();
        } catch (ClassNotFoundException e) {
            
            log.println(this, 4, "HostAnalyzer.getTargetBase(): Unable to open platform specific analyzer, " + detectorName + ".");
            throw new DetectorFailedException("HostAnalyzer.getTargetBase(): Unable to open platform specific analyzer, " + detectorName + ".");
            
        } catch (InstantiationException e) {
            
            log.println(this, 4, "HostAnalyzer.getTargetBase(): Unable to instantiate " + detectorName+ ".");
            throw new DetectorFailedException("HostAnalyzer.getTargetBase(): Unable to instantiate " + detectorName + ".");
        } catch (IllegalAccessException e) {
            
            log.println(this, 4, "HostAnalyzer.getTargetBase(): Unable to access " + detectorName + ".");
            
            throw new DetectorFailedException("HostAnalyzer.getTargetBase(): Unable to access " + detectorName + ".");
        }
        
        return bdd;
    }
}
