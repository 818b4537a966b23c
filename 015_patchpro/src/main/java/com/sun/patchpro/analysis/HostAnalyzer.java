package com.sun.patchpro.analysis;

import com.sun.patchpro.host.ExtendedHost;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RealizationEnumerator;
import com.sun.patchpro.host.RealizationStatus;
import com.sun.patchpro.host.RestrictedHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.BaseDataDetectorEvent;
import com.sun.patchpro.model.BaseDataDetectorListener;
import com.sun.patchpro.model.DownloadDetectorsEvent;
import com.sun.patchpro.model.DownloadDetectorsListener;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.RealizationDetectorEvent;
import com.sun.patchpro.model.RealizationDetectorListener;
import com.sun.patchpro.model.RealizationSetEvent;
import com.sun.patchpro.model.RealizationSetListener;
import com.sun.patchpro.server.NotSupportedException;
import com.sun.patchpro.server.PatchServerProxy;
import com.sun.patchpro.server.PatchServerProxyException;
import com.sun.patchpro.util.CachingDownloader;
import com.sun.patchpro.util.DownloadEvent;
import com.sun.patchpro.util.DownloadListener;
import com.sun.patchpro.util.Downloader;
import com.sun.patchpro.util.FileFinder;
import com.sun.patchpro.util.InstallationParameters;
import com.sun.patchpro.util.Percentage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The HostAnalyzer class analyzes the host. The major parts of this process are : 1) setting up a
 * target host, 2) downloading the detectors, and 3) using
 * the detectors to identify the realizations needed.
 * @see com.sun.patchpro.host.Host
 * @see com.sun.patchpro.analysis.BaseDataDetector
 * @see com.sun.patchpro.analysis.RealizationDetector
 */
public class HostAnalyzer implements DetectorListener, DownloadDetectorsListener, RealizationSetListener {

    /**
     * Resource path inside the detector bundle. The first line holds the detector count, followed
     * by one detector class name per line.
     */
    public static final String DETECTORLIST = "/com/sun/patchpro/detectors/detector.list";
    
    /**
     * BEGIN Instance members
     */    
    private PatchProProperties properties;
    
    private PatchProLog log;
    private Host targetHost;
    private Vector realizationDetectorListeners = new Vector(); // of RealizationDetectorListeners
    private Vector realizationSetListeners = new Vector();
    private Vector detectorListeners = new Vector(); // of DetectorListeners
    private Vector baseDataDetectorListeners = new Vector(); // of BaseDataDetectorListeners

    // Download detector variables
    private CachingDownloader detectorDownloader;
    private Vector downloadDetectorsListeners = new Vector(); // of DownloadDetectorsListeners
    private Percentage[] progressList = new Percentage[2];
    private int baseDataProgress;
    private int realizationProgress;
    private Thread baseDataThread = null;
    // Set when a new target host is built.
    private boolean targetHostIsNew = false;
    private boolean baseDataDetectorsDone = false;
    // Set when realization detectors are downloaded.
    private boolean downloadDetectorsDone = false;
    private int currentDetector = -1;
    private boolean countEachDetector = false;
    private boolean realizationDetectorsStarted = false;
    private int totalDetectorCount;
    private int finishedDetectorCount;
    // The next percentage to report progress at.
    private int nextPercent = 0;
    private int runDetectorsPercent = 0;
    private int percentInterval = 0;
    private int accuPercentInterval = 0;
    private RealizationEnumerator realizationListEnum;

    private RealizationSet realizationSet;
    private InstallationParameters instParms = null;

   /**
     * END Instance members
     */    
    
    public HostAnalyzer() {
	properties = PatchProProperties.getInstance();
	log = PatchProLog.getInstance();
        instParms = InstallationParameters.getInstance();
	    
	// An unset or empty property selects automatic detection; any other value is read as the
	// realization list.
	String property = properties.getProperty("patchpro.realization.provided");
	if (property == null || property.equals("")) {
	    realizationSet = new RealizationSetAuto();
	} else {
	    realizationSet = new RealizationSetCmdLn();
	}
    }

    /**
     * Return the name of the cache file.
     */
    public File getDetectorCacheFile() throws PatchProException {
	// The command-line set returns null, since it uses no detector cache.
	return realizationSet.getDetectorCacheFile();
    }

    /**
     * Cancellation is not supported; only logs a message.
     */
    public void cancel() {
	log.println(this,2,"Cancel is not implemented in the HostAnalyzer.");
    }

    /** 
     * Find the platform specific analyzer and prepare the object for use.
     */
    private BaseDataDetector getAnalyzerFromName(String analyzerName) throws DetectorFailedException {
        log.println(this, 7, "analyzerName=" + analyzerName);
     
	try {
	    // Each analyzer class needs a public no-argument constructor. Every reflective failure
	    // becomes a DetectorFailedException.
	    BaseDataDetector result = (BaseDataDetector)Class.forName(analyzerName).newInstance();
	    return result;
	} catch (ClassNotFoundException e) {
	    log.println(this,4,"HostAnalyzer.getTargetBase(): "
				     + "Unable to open platform specific analyzer, "
					  + analyzerName + ".");
	    throw new DetectorFailedException("HostAnalyzer.getTargetBase(): "
					      + "Unable to open platform specific analyzer, "
					      + analyzerName + ".");
	} catch (InstantiationException e) {
	    log.println(this,4,"HostAnalyzer.getTargetBase(): "
					  + "Unable to instantiate " + analyzerName + ".");
	    throw new DetectorFailedException("HostAnalyzer.getTargetBase(): "
					      + "Unable to instantiate " + analyzerName + ".");
	} catch (IllegalAccessException e) {
	    log.println(this,4,"HostAnalyzer.getTargetBase(): "
					  + "Unable to access " + analyzerName + ".");
	    throw new DetectorFailedException("HostAnalyzer.getTargetBase(): "
					      + "Unable to access " + analyzerName + ".");
	}
    }

    /**
     * Construct the representation of the host being analyzed. This method initializes the targetHost member and
     * fills in the system configuration properties.
     *
     * @return a host object that contains basic information about the operating environment.  This is used by most of
     * the other methods.
     * @see com.sun.patchpro.host.Host
     * @exception DetectorFailedException if anything goes wrong with this process.
     */
    public synchronized Host getTargetBase() throws DetectorFailedException
    {
	// Construct a new target host representation.
	targetHost = new ExtendedHost();

	// The class name is built from the OS name; on Solaris this gives SunOSTargetInfo.
	BaseDataDetector analyzer = getAnalyzerFromName(new String("com.sun.patchpro.analysis."
								   + getOSName() + "TargetInfo"));

	analyzer.setHost(targetHost);
	analyzer.run();
	// Allows exactly one runBaseDataDetectors call for this host.
	targetHostIsNew = true;
    
	Enumeration analyzerNames = null;
	FileFinder finder = new FileFinder();
	String classesDir = instParms.getClassesDirectoryPath();
	String prefix = properties.getProperty("patchpro.basedatadetector.prefix");
	// An unset or empty prefix falls back to the OS name.
	if (prefix == null || prefix.equals("")) {
	    prefix = getOSName();
	}
	
	log.println(this, 7, "classesDir="+classesDir);
	String targetInfoExtensionPattern =
	    new String(prefix + "TargetInfoExtension.class");

	try {          
	    analyzerNames =	finder.findAllMatchingFiles(classesDir, targetInfoExtensionPattern,
							    FileFinder.FORMAT_CLASSNAME);
	} catch (Exception e) {		
	    log.println(this,4,"HostAnalyzer.getTargetBase(): "
			+ "Unable to search " + classesDir + " for analyzer extensions.");
	    // A failed search leaves the host with only the base TargetInfo data.
	    analyzerNames = new Vector().elements();
	}
		
	String className;
	// Extensions run in order on the calling thread, after the base TargetInfo. A failing one
	// throws out of this method.
	while (analyzerNames.hasMoreElements()) {
	    className = (String)analyzerNames.nextElement();
	    BaseDataDetector extensionDetector = getAnalyzerFromName(className);
	    extensionDetector.setHost(targetHost);
	    extensionDetector.run();
	}
	
	return targetHost;
    }

    /**
     * Asynchronously invoke the operating system-specific base data detectors in order to identify the base operating
     * data for this host. Progress of this operation is reported via the BaseDataDetectorListener interface.
     * @see com.sun.patchpro.analysis.DetectorListener
     * @exception DetectorFailedException if anything goes wrong with this process.
     */
    public synchronized void runBaseDataDetectors() throws DetectorFailedException
    {

	// Cleared before the checks, so an earlier done state does not survive a rejected call.
	baseDataDetectorsDone = false;

	if (targetHost == null) {
	    throw new DetectorFailedException("runBaseDataDetectors"
                                            + ": Target host emulation does not yet exist.");
	} else if (targetHostIsNew == false) {
	    throw new DetectorFailedException("runBaseDataDetectors"
                                            + ": Target host emulation is stale.");
	}

	BaseDataDetector analyzer = null;

	analyzer = 
	    getAnalyzerFromName
	    (new String
	     ("com.sun.patchpro.analysis." + getOSName() +
	      "BaseData"));
    
	analyzer.setHost(targetHost);
	analyzer.addListener(this);
	baseDataThread = new Thread(analyzer);
	// Cleared here, so a second run needs a fresh getTargetBase.
	targetHostIsNew = false;
    
	try {
	    // A non-daemon thread keeps the JVM alive until base data collection ends. Both calls must
	    // come before start.
	    baseDataThread.setDaemon(false);
	    baseDataThread.setPriority(Thread.MAX_PRIORITY);
	} catch (IllegalThreadStateException e) {
	    log.println(this,4,"HostAnalyzer.runBaseDataDetectors"
			                       + "(): Couldn't mark the base data object as a daemon.");
	} catch (IllegalArgumentException | SecurityException e) {
	    log.println(this,4,"HostAnalyzer.runBaseDataDetectors"
				     + "(): Couldn't set the base data object thread priority.");
	}
	baseDataThread.start();
    }

    /**
     * This method automatically downloads the set of Realization detectors that are needed to perform the operations
     * requested by the user and supported by the Patch Analyzer.  This is used by the other parts of the HostAnalyzer to
     * determine the set of realizations needed by the host.
     * 
     * @exception PatchProException if anything goes wrong with this process
     */
    public void downloadDetectors() throws PatchProException {
        // HostAnalyzer is attached only while prepare runs. The GET path blocks inside prepare
        // until each download ends, so its events arrive while attached.
        realizationSet.addListener((DownloadDetectorsListener)this);
	realizationSet.prepare(this);
        realizationSet.removeListener((DownloadDetectorsListener)this);
    }
    
    /**
     * Run the realization detectors to identify the realizations in which the host currently
     * operates.  Progress of this operation is reported via the RealizationDetectorListener interface.
     * @see com.sun.patchpro.model.RealizationDetectorListener
     * @exception PatchProException if anything goes wrong with this process.
     */
    public void runRealizationDetectors() throws PatchProException {
	realizationSet.addListener((RealizationSetListener)this);
	realizationSet.getRealizationSet(targetHost);
        realizationSet.removeListener((RealizationSetListener)this);
    }

    /**
     * Returns  a representation of the host being analyzed.
     * @return an emulation of the host being analyzed.
     * @see com.sun.patchpro.host.Host
     */
    public Host getHost()
    {
	return targetHost;
    }

    /**
     * Each element must be a Realization. Each is added with the flag false.
     */
    private void loadRealizations (Enumeration realizations, Host host) {
	Object e;

	while (realizations.hasMoreElements()) {
	    e = realizations.nextElement();
	    host.addRealization((Realization)e, false);
	}
    }

    /**
     * Returns the operating system name.
     */
    private String getOSName() {
	String returnVal;

	returnVal = System.getProperty("os.name");
	// Maps Solaris to SunOS, so Solaris hosts load the SunOS detector classes.
	if (returnVal.compareTo("Solaris") == 0) returnVal = "SunOS";
    
	return returnVal;
    }
    
    /**
     * Private methods for managing the flow of run real detectors stuff
     */
    private void initializeProgress() {
	// Below 100 detectors, every finished detector sends an event. Otherwise an event is sent only
	// while the percentage is ahead of nextPercent.
	if (totalDetectorCount < 100) {
	    countEachDetector = true;
	} 
    
	nextPercent = 1;
	finishedDetectorCount = 0;
	realizationProgress = 0;
    }
  
    private void incrementProgress() {
          finishedDetectorCount++;
          // For example, 3 of 8 detectors gives (int) 37.5 = 37.
          realizationProgress = (int) ((finishedDetectorCount / (float) 
                                         totalDetectorCount) * 100.00);
          if (countEachDetector) {
             dispatchProgressEvent(new RealizationDetectorEvent(this));
          }
          else if (realizationProgress > nextPercent) {
            // nextPercent rises by one point per event, so each detector sends at most one event.
            nextPercent++;
            dispatchProgressEvent(new RealizationDetectorEvent(this));
          }
    }
    /**
     * Returns the progress of the BaseDetectors running (percentage of completion).
     * @return the percentage of completion of the currently-running set of BaseDetectors.  A value of zero means the
     * run has just begun; a value of 100 means it has completed normally.
     */
    public Percentage getBaseDataProgress() {
        Percentage result;
	try {
	    result = new Percentage(baseDataProgress);
	} catch (Exception e) {
	    log.println(this,4,"HostAnalyzer.getBaseDataProgress"
				     + "(): Unable to create a Percentage from " + baseDataProgress + ".");
	    // If a Percentage cannot be built from the value, progress is clamped to 100 and the run
	    // is treated as done.
	    baseDataProgress = 100;
	    result = new Percentage(baseDataProgress);
	    baseDataDetectorsDone = true;
	}
	return(result);
    }

    /**
     * Returns the progress of the RealizationDetectors (percentage of completion).
     * @return the percentage of completion of the currently-running set of RealizationDetectors.  A value of zero means
     * the run has just begun; a value of 100 means it has completed normally.
     */
    public Percentage getRealizationProgress() {
        Percentage result;
	try {
	    result = new Percentage(realizationProgress);
	} catch (Exception e) {
	    log.println(this,4,"HostAnalyzer.getRealizationProgress"
				     + "(): Unable to create a Percentage from " + realizationProgress + ".");
	    result = new Percentage(100);
	}
	return(result);
    }

    /**
     * Returns the progress of the RealizationDetector fixed file download (percentage of completion).
     * @return the percentage of completion of the download. A value of zero means
     * the run has just begun; a value of 100 means it has completed normally.
     */
    public Percentage getDetectorDownloadProgress() {

	Percentage result;

	try {
	    result = realizationSet.getDownloadProgress();
	} catch (Exception e) {
	    log.println(this,4,"HostAnalyzer.getDetectorDownloadProgress"
				     + "(): Unable to create a Percentage from "
				     + "realizationSet.getDownloadProgress().");
	    result = new Percentage(100);
	}
	return(result);
    }

    /**
     * Register the given RealizationDetectorListener in the list of listeners.
     * @param listener the RealizationDetectorListener to be added.
     * @see com.sun.patchpro.model.RealizationDetectorListener
     */
    public void addListener(RealizationDetectorListener listener) {
        synchronized (realizationDetectorListeners) {
            realizationDetectorListeners.addElement(listener);
        }
    }

    /**
     * Add the given DetectorListener to the list of listeners.
     * @param listener the DetectorListener to be added.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    public void addListener(DetectorListener listener) {
        synchronized (detectorListeners) {
            detectorListeners.addElement(listener);
        }
    }

    /**
     * Add the given BaseDataDetectorListener to the list of listeners.
     * @param listener the BaseDataDetectorListener to be added.
     * @see com.sun.patchpro.model.BaseDataDetectorListener
     */
    public void addListener(BaseDataDetectorListener listener) {
        synchronized (baseDataDetectorListeners) {
            baseDataDetectorListeners.addElement(listener);
        }
    }

    /**
     * Add the given DownloadDetectorsListener to the list of listeners.
     * @param listener the DownloadDetectorsListener to be added.
     * @see com.sun.patchpro.model.DownloadDetectorsListener
     */
    public void addListener(DownloadDetectorsListener listener) {
        synchronized (downloadDetectorsListeners) {
            downloadDetectorsListeners.addElement(listener);
        }
    }

    /**
     * Remove the given RealizationDetectorListener from the list of listeners.
     * @param listener the RealizationDetectorListener to be removed.
     * @see com.sun.patchpro.model.RealizationDetectorListener
     */
    public void removeListener(RealizationDetectorListener listener) {
        synchronized (realizationDetectorListeners) {
            realizationDetectorListeners.removeElement(listener);
        }
    }

    /**
     * Remove the given DetectorListener from the list of listeners.
     * @param listener the DetectorListener to be removed.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    public void removeListener(DetectorListener listener) {
        synchronized (detectorListeners) {
            detectorListeners.removeElement(listener);
        }
    }

    /**
     * Remove the given BaseDataDetectorListener from the list of listeners.
     * @param listener the BaseDataDetectorListener to be removed.
     * @see com.sun.patchpro.model.BaseDataDetectorListener
     */
    public void removeListener(BaseDataDetectorListener listener) {
        synchronized (baseDataDetectorListeners) {
            baseDataDetectorListeners.removeElement(listener);
        }
    }

    /**
     * Remove the given DownloadDetectorsListener from the list of listeners.
     * @param listener the DownloadDetectorsListener to be removed.
     * @see com.sun.patchpro.model.DownloadDetectorsListener
     */
    public void removeListener(DownloadDetectorsListener listener) {
        synchronized (downloadDetectorsListeners) {
            downloadDetectorsListeners.removeElement(listener);
        }
    }
    
    /**
     * Report download detectors progress to listeners.
     */
    public synchronized void downloadDetectorsProgress(DownloadDetectorsEvent DDE) {
        // Each incoming event is replaced by one whose source is this HostAnalyzer before it is
        // passed on.
        DownloadDetectorsEvent thisEvent = new DownloadDetectorsEvent(this);
        dispatchProgressEvent(thisEvent);
    }

    /**
     * Report the completion of download detectors to listeners.
     */
    public synchronized void downloadDetectorsDone(DownloadDetectorsEvent DDE) {
        DownloadDetectorsEvent thisEvent = new DownloadDetectorsEvent(this);
        dispatchDoneEvent(thisEvent);
    }

    /**
     * Report the download detectors failure to listeners.
     */
    public synchronized void downloadDetectorsFailed(DownloadDetectorsEvent DDE) {
        DownloadDetectorsEvent thisEvent = new DownloadDetectorsEvent(this);
        dispatchErrorEvent(thisEvent);
    }

    /**
     * Report BaseDetectors progress to listeners.
     * @param DE the event to report.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    public synchronized void detectorProgress(DetectorEvent DE) {
        BaseDataDetector detector = (BaseDataDetector) DE.getSource();
        baseDataProgress = detector.percentComplete().getPercentage(); 

        // Report the supplied information.
        BaseDataDetectorEvent thisEvent = new BaseDataDetectorEvent(this);
        dispatchProgressEvent(thisEvent);

	// The flag sends the done event only once on the progress path. detectorDone always sends it.
	if ((baseDataProgress >= 100) && !baseDataDetectorsDone) {
	    baseDataDetectorsDone = true;
	    BaseDataDetectorEvent event = new BaseDataDetectorEvent(this);
	    dispatchDoneEvent(event);
	}

    }

    /**
     * Report the completion of BaseDetectors to listeners.
     * @param DE the event to report.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    public synchronized void detectorDone(DetectorEvent DE) {
	baseDataDetectorsDone = true;
	BaseDataDetectorEvent event = new BaseDataDetectorEvent(this);
	dispatchDoneEvent(event);
    }

    /**
     * Report the failure of BaseDetectors to listeners.
     * @param DE the event to report.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    public void detectorFailed(DetectorEvent DE) {
	// The original event is forwarded unchanged to the DetectorListeners.
	dispatchErrorEvent(DE);
    }

    /**
     * Report the failure of BaseDetectors to the DetectorListeners.
     * @param DE the event to report.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    private void dispatchErrorEvent(DetectorEvent DE) {
        DetectorListener listener;

        Enumeration listenerEnum = detectorListeners.elements();
        while (listenerEnum.hasMoreElements()) { 
            listener = (DetectorListener) listenerEnum.nextElement();
            listener.detectorFailed(DE);
        }
    }

    private void dispatchProgressEvent(RealizationDetectorEvent RDE) {
        RealizationDetectorListener listener;
        Enumeration listenerEnum = realizationDetectorListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            listener = (RealizationDetectorListener)
                (listenerEnum.nextElement());
            listener.realizationDetectorProgress(RDE);
         }
    }

    private void dispatchDoneEvent(RealizationDetectorEvent RDE) {
        RealizationDetectorListener listener;
        Enumeration listenerEnum = realizationDetectorListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            listener = (RealizationDetectorListener)
                (listenerEnum.nextElement());
            listener.realizationDetectorDone(RDE);
         }
    }

   /**
     * Report RealizationDetectors failure to listeners.
     * @param DE the event to report.
     * @see com.sun.patchpro.model.RealizationDetectorListener
     */
    protected void dispatchErrorEvent(RealizationDetectorEvent DE) {
        RealizationDetectorListener listener;


        Enumeration listenerEnum = realizationDetectorListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            listener = (RealizationDetectorListener)
              (listenerEnum.nextElement());
            listener.realizationDetectorFailed(DE);
        }
    }

    /**
     * The following methods implement the RealizationSetListener interface.
     */
    public void realizationSetProgress(RealizationSetEvent RSE) {
	// Realization-set events are passed on to RealizationDetectorListeners as
	// RealizationDetectorEvents whose source is this HostAnalyzer.
	RealizationDetectorListener listener;
	Enumeration listenerEnum = realizationDetectorListeners.elements();
	RealizationDetectorEvent RDE = new RealizationDetectorEvent(this);
        while (listenerEnum.hasMoreElements()) {
            listener = (RealizationDetectorListener)
                (listenerEnum.nextElement());
            listener.realizationDetectorProgress(RDE);
         }
    }

    public void realizationSetDone(RealizationSetEvent RSE) {
        RealizationDetectorListener listener;
        Enumeration listenerEnum = realizationDetectorListeners.elements();
	RealizationDetectorEvent RDE = new RealizationDetectorEvent(this);
        while (listenerEnum.hasMoreElements()) {
            listener = (RealizationDetectorListener)
                (listenerEnum.nextElement());
            listener.realizationDetectorDone(RDE);
         }
    }

    public void realizationSetFailed(RealizationSetEvent RSE) {
        RealizationDetectorListener listener;
        Enumeration listenerEnum = realizationDetectorListeners.elements();
	RealizationDetectorEvent RDE = new RealizationDetectorEvent(this);
        while (listenerEnum.hasMoreElements()) {
            listener = (RealizationDetectorListener)
                (listenerEnum.nextElement());
            listener.realizationDetectorFailed(RDE);
         }
    }

  /**
     * Report download detectors progress to listeners.
     */
    private void dispatchProgressEvent(DownloadDetectorsEvent DDE) {
        DownloadDetectorsListener listener;
        Enumeration listenerEnum = downloadDetectorsListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            listener = (DownloadDetectorsListener) (listenerEnum.nextElement());
            listener.downloadDetectorsProgress(DDE);
        }
    }

    /**
     * Report download detectors success to listeners.
     */
    private void dispatchDoneEvent(DownloadDetectorsEvent DDE) {
        DownloadDetectorsListener listener;
	Enumeration listenerEnum = downloadDetectorsListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            listener = (DownloadDetectorsListener) (listenerEnum.nextElement());
            listener.downloadDetectorsDone(DDE);
        }
	// Set on failure as well as success. getRealizationSet checks only that the download has
	// ended.
	downloadDetectorsDone = true;
        // Detaching here and again in downloadDetectors is harmless, because Vector.removeElement
        // ignores an absent element.
        realizationSet.removeListener((DownloadDetectorsListener)this);
    }

    /**
     * Report download detectors failure to listeners.
     */
    private void dispatchErrorEvent(DownloadDetectorsEvent DDE) {
        DownloadDetectorsListener listener;
        Enumeration listenerEnum = downloadDetectorsListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            listener = (DownloadDetectorsListener) (listenerEnum.nextElement());
            listener.downloadDetectorsFailed(DDE);
        }
	downloadDetectorsDone = true;
        realizationSet.removeListener((DownloadDetectorsListener)this);
    }

    /**
     * Report BaseDetectors progress to listeners.
     * @param BDDE the event to report.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    private void dispatchProgressEvent(BaseDataDetectorEvent BDDE) {
        BaseDataDetectorListener listener;
        Enumeration listenerEnum = baseDataDetectorListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            listener = (BaseDataDetectorListener) (listenerEnum.nextElement());
            listener.baseDataDetectorProgress(BDDE);
        }
    } 

    /**
     * Report the completion of BaseDetectors to listeners.
     * @param BDDE the event to report.
     * @see com.sun.patchpro.analysis.DetectorListener
     */
    private void dispatchDoneEvent(BaseDataDetectorEvent BDDE) {
        BaseDataDetectorListener listener;
        Enumeration listenerEnum = baseDataDetectorListeners.elements();
    
        while (listenerEnum.hasMoreElements()) {
            listener = (BaseDataDetectorListener)
              (listenerEnum.nextElement());
            listener.baseDataDetectorDone(BDDE);
        }
    }

    /**
     * Method to Check whether the Current RealizationDetectorCache is Valid or Not.
     */
    public static boolean isDetectorCacheValid(File zipFileName) {
	    
	// A missing file is invalid without opening it.
	if (!zipFileName.exists()) return false;

	ClassLoader parent;
	boolean allDetectorsFound = true;

	try {
	    parent = HostAnalyzer.class.getClassLoader();

	    DetectorClassLoader currentLoader;
	    // Falls back to the loader's own default parent when this class has no class loader.
	    if (parent != null) {
		currentLoader = new DetectorClassLoader(zipFileName, parent);
	    } else {
		currentLoader = new DetectorClassLoader(zipFileName);
	    }                      
		    
	    BufferedReader detectorListBufferedReader = new BufferedReader(
								   new InputStreamReader(
											 currentLoader.getResourceAsStream(DETECTORLIST)));
		    
	    String currentDetectorName;
	    // The first line holds the detector count.
	    currentDetectorName = detectorListBufferedReader.readLine().trim();
		
	    // Each listed class must load and instantiate from the bundle; the instance itself is
	    // discarded. Any exception, including a missing list or an empty first line, marks the
	    // cache invalid.
	    while ((currentDetectorName = detectorListBufferedReader.readLine()) != null) {
		RealizationDetector currentDetector = 
		    (RealizationDetector)currentLoader.loadClass(currentDetectorName).newInstance();
	    }

	} catch (Exception e) {
	    allDetectorsFound = false;
	    PatchProLog.getInstance().println(null, 7, "Cache file " + zipFileName.getPath() +
					      " is corrupt. " +
					      "The Cache file will be refreshed.");
	    System.out.println("Realization integrity checks failed");
	}

	return allDetectorsFound;
    }

    /**
     * Thread that fills the detector cache through the analyzer's detector downloader.
     */
    private static class InnerDownloadDetectorsThread extends Thread {
	private CachingDownloader downloader;
	private String cacheName;
	/**
	 * cacheName is used only in the failure log message.
	 */
	private final HostAnalyzer hostAnalyzer;
	

	public InnerDownloadDetectorsThread (HostAnalyzer hostAnalyzer, CachingDownloader downloader, String cacheName) {
	    super();
	    this.hostAnalyzer = hostAnalyzer;
	    this.downloader = downloader;
	    // Cache the name since the downloader might not exist
	    // later.
	    this.cacheName = cacheName;
	}

	public void run() {
	    try {
	       // This is the same downloader passed to the constructor. Only an IOException reports
	       // failure. The cast holds because only RealizationSetAuto starts this thread.
	       hostAnalyzer.detectorDownloader.getValidCache(); 
	    } catch (IOException e) {
		hostAnalyzer.log.println(this,3,"InnerDownloadDetectorsThread.run"
					 + "(): Unable to download to " + cacheName + ".");
		((RealizationSetAuto) hostAnalyzer.realizationSet).downloadFailed(null);
	    }
	}
    }

    private class RealizationSetAuto implements RealizationSet, DownloadListener {

        private ReadOnlyHost currentHost;
        private Enumeration associates;
        private PatchProProperties properties;
       
        // Instance members for the Automatic Realizations
        Vector realizationSetListeners = new Vector();
        Vector downloadDetectorsListeners = new Vector(); // of DownloadDetectorsListeners
        RealizationSetListener realizationSetListener = null;
        HostAnalyzer hostAnalyzer = null;
        /**
         * Both start at 1, so before prepare runs the download formula reduces to the current
         * download's own percentage.
         */
        int hostCount = 1;
        int hostsRemaining = 1;
        Percentage downloadProgress = new Percentage(0);
        /**
         * Written by the download thread and read by the waiting thread.
         */
        volatile boolean downloadDetectorDone;
        boolean debug = false;

        /**
         * The default constructor .
         */
        public RealizationSetAuto() {
            properties = PatchProProperties.getInstance();
        }
        
        /**
         * Prepare for the automatic detection of the Realization Detectors. 
         */
        public void prepare(HostAnalyzer hostAnalyzer) throws PatchProException {
            
            this.hostAnalyzer = hostAnalyzer;
            currentHost = hostAnalyzer.getHost();
            
            // hostCount counts the primary host plus its associates; for example, 2 associates
            // give 3. With no host, both counts stay 1 and only one download runs.
            if (currentHost != null) {
                properties = properties.getHostSpecificProperties(currentHost);
                associates = currentHost.getAssociates();
                int i = currentHost.getAssociateCount();   
                hostsRemaining = hostCount = i +1;
                
            }
            else {
                associates = new Vector().elements();
            }

            //Download detectors for primary host and all associate hosts
            boolean first = true;
            // Downloads once per host, using that host's specific properties, starting with the
            // primary host.
            do {
                if (!first) {
                    currentHost = (ReadOnlyHost)(associates.nextElement());
                    properties = properties.getHostSpecificProperties(currentHost);
                }
                first = false;

                downloadDetectors();
            }  
            while (associates.hasMoreElements());        
        }
        
        /**
         * Automatic method to set the Realization set for all hosts matching the fixed realization detector
         * 
         */
         public void getRealizationSet(Host host) throws PatchProException{
            
            String detectorSourceName = null;
            File detectorCacheFile;
            BufferedReader detectorListBufferedReader = null;
            String currentDetectorName = null;
            
            //Get the classloader to load the detectors
            ClassLoader parentLoader = HostAnalyzer.class.getClassLoader();

            /*
             * Re-initialize the number of hosts remaining, since the download
             * in prepare() counts it down to zero.
             */
            hostsRemaining = hostCount;           
            realizationDetectorsStarted = true;

            //Initialize the progress parameters
            initializeProgress();

            debug = (properties.getProperty("patchpro.realization.debug", "false")).equals("true");
            // Both early returns only log; no listener is notified. realizationDetectorsStarted
            // and the progress counters have already been set at this point.
            if (targetHost == null) {
                log.println(this,3,"RealizationSetAuto.getRealizationSet"
                            + "(): Target host emulation does not yet exist.");
                return;
            } else if (downloadDetectorsDone == false) {
                log.println(this,3,"RealizationSetAuto.getRealizationSet"
                            + "(): RealizationDetectors have not been downloaded.");
                return;
            }    
            
            // The associates enumeration is fetched again from the given host, since prepare used
            // up its own pass over it. hostCount is also recomputed from this host.
            this.currentHost = host;
            if (this.currentHost != null) {
                properties = properties.getHostSpecificProperties(this.currentHost);
                associates = host.getAssociates();
                int i = this.currentHost.getAssociateCount();   
                hostsRemaining = hostCount = i +1;

                // Integer division, so 3 hosts give 33 points each. incrementProgress makes up the
                // remainder on the last host.
                percentInterval = 100/hostCount;
            } else {
                associates = new Vector().elements();
                percentInterval = 100;
            }
            
            if (debug) System.out.println("Host Count which includes primary and associate Hosts is : " +hostCount);
             
             // The primary host is always processed first, even with no associates. Each later
             // pass takes the next associate.
             boolean first1 = true;
             do {
          
                 if (!first1) {
                     
                     this.currentHost = (ReadOnlyHost)(associates.nextElement());
                     properties = properties.getHostSpecificProperties(this.currentHost);
                     
                 if(debug){
                     System.out.println("Processing an AssociatedHost ....");
                     System.out.println("Current Host: "+this.currentHost.getHostName());
                     System.out.println("Current Host Type is " + this.currentHost.getType());
                     Enumeration hardwareComponents = this.currentHost.getHardwareComponents();
                     while(hardwareComponents.hasMoreElements()) {
                        System.out.println("\n---------------------------------------------------");
                        HardwareComponent hc = (HardwareComponent)hardwareComponents.nextElement();
                        System.out.println("... HardwareComponent Product " + hc.getProduct());
                        System.out.println("... HardwareComponent Revision "+hc.getRevision());
                        System.out.println("---------------");
                        System.out.println("Has exact hardware component ? : "+ this.currentHost.hasExactHardwareComponent(hc.getProduct(), hc.getRevision()));
                        System.out.println("---------------------------------------------------");
                      }
                 }
                 }

                 if(debug && first1) System.out.println("Current host: "+this.currentHost.getHostName());
                 
                 /**
                  * Get the fixed realization detector bundle name here
                  * The bundle should contain the detectors to be used by this realization set
                  */
                  detectorCacheFile = getDetectorCacheFile();
                  
                  // This uses this class's own dispatcher, so DownloadDetectorsListeners get the
                  // error. The method returns without sending a realization-set done event.
                  if(detectorCacheFile == null) {
                        dispatchErrorEvent(new DownloadDetectorsEvent(this));
                        return;
                  }
                  
                  detectorSourceName = detectorCacheFile.toString();
                  if(debug) System.out.println("Detector source name is : " + detectorSourceName);
                  
                  DetectorClassLoader cl;
                  //Obtain the detector class loader
                  if(parentLoader != null) {
                      cl = new DetectorClassLoader(detectorCacheFile, parentLoader);
                  } else {
                      cl = new DetectorClassLoader(detectorCacheFile);
                  }

                  
                  try {
                      // If the bundle has no detector list, the null stream makes the reader
                      // constructor throw. Every RealizationSetListener is then told of the
                      // failure.
                      detectorListBufferedReader = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(HostAnalyzer.DETECTORLIST)));
                  }catch (Exception e) {
                      log.println(this,4,e.getMessage());
                      for (int i=0;i<realizationSetListeners.size();i++) {
                          ((RealizationSetListener)realizationSetListeners.get(i)).realizationSetFailed(new RealizationSetEvent(this, e.getMessage()));
                      }
                      return;
                  }

                  //Process the detector from the list of detectors in a bundle
                try {
                 
                 // Get the Total Detector count for this Host.
                 // Note: Programmatic assumption here is that
                 // the total number of detectors will be the first line in the detector list
                 // If that changes, then this logic fails
    
                 String tdc = detectorListBufferedReader.readLine().trim();
                 // The first line of the list must be the detector count. A missing or non-numeric
                 // line is caught by the outer handlers below, and this host's detectors are
                 // skipped.
                 totalDetectorCount = (new Integer(tdc)).intValue();
                 // The count is per host, so incrementProgress and the last-host test measure only
                 // the current host's detectors.
                 finishedDetectorCount = 0;
    
                 if (debug) System.out.println ("TotalDetectorCount : " + totalDetectorCount);
    
                 while ((currentDetectorName = detectorListBufferedReader.readLine()) != null) {
                     try {
                      // Load detector Class, instantiate, and invoke.
                      RealizationDetector currentDetector = (RealizationDetector)
                      (cl.loadClass(currentDetectorName).newInstance());
                      if (debug) System.out.println(" ... CurrentDetectorName is "+ currentDetectorName);
                      // Each detector's realizations are added to the host with status false
                      // before that detector's analyze runs.
                      HostAnalyzer.this.loadRealizations(currentDetector.getRealizations(),
                      (Host)(this.currentHost));
                      currentDetector.analyze((RestrictedHost)(this.currentHost));
                     }
                     catch (ClassNotFoundException e) {
                         log.println(this, 4, "HostAnalyzer.runRealizationDetectors(): "
						     + "Unable to locate class " + currentDetectorName + ".");
                         log.printStackTrace(this,2,e);
                     }
                     catch (IllegalAccessException e) {
                         log.println(this, 4, "HostAnalyzer.runRealizationDetectors(): "
						     + "Forbidden to access class " + currentDetectorName + ".");
                         log.printStackTrace(this,2,e);
                     } 
                     catch (InstantiationException e) {
                         log.println(this, 4, "HostAnalyzer.runRealizationDetectors(): "
						     + "Unable to instantiate class " + currentDetectorName + ".");
                         log.printStackTrace(this,2,e);
                     }
                     catch (DetectorFailedException e) {
                         log.println(this, 4, "HostAnalyzer.runRealizationDetectors(): "
						     + currentDetectorName + " failed.");
                         log.printStackTrace(this,2,e);
                     }
                     catch (Exception e) {
                         log.println(this, 4,e.getMessage());
                     }
                       // Runs for every listed detector, whether it succeeded or failed, so
                       // finishedDetectorCount can reach totalDetectorCount.
                       incrementProgress();  
                 }

                 }
                 catch (IOException e) {
                    log.println(this, 0,
                    "HostAnalyzer.runRealizationDetectors(): IOException thrown with message : "
                      +e.getMessage());
                    log.printStackTrace(this,2,e);
                 }
                 catch (Exception e) {
                     log.println(this, 4,e.getMessage());
                 }
     
                 if(first1) first1 = false;
                 // incrementProgress uses hostsRemaining - 1 == 0 to recognise the last host, so
                 // the decrement must stay after that host's detectors.
                 hostsRemaining--;
             } while(associates.hasMoreElements());	

             // Sent once, after all hosts, whatever any single detector did. Listeners get a
             // progress event followed by a done event.
             for (int i=0;i<realizationSetListeners.size();i++) {
                 realizationSetListener = (RealizationSetListener)realizationSetListeners.get(i);
                 realizationSetListener.realizationSetProgress( new RealizationSetEvent(this) );
                 realizationSetListener.realizationSetDone( new RealizationSetEvent(this) );	
            }
         }
         
        /**
         * Download the detectors for this host. 
         */
        private void downloadDetectors() throws PatchProException {
            // Retrieve detector settings from the properties
            String  dldMethod = properties.getProperty("patchpro.detectors.download.method"),
                    clientID = properties.getProperty("patchpro.detectors.name");
    
            // patchpro.detectors.download.method must be set. Any value other than post, in any
            // case, selects GET.
            if (dldMethod.equalsIgnoreCase("post")) {
                downloadDetectorsWithPOST(clientID);
            }
            else {
                downloadDetectorsWithGET(clientID);
            }
        }
    
        /**
         * Download the detectors using the POST method. 
         */
        private void downloadDetectorsWithPOST(String clientID) throws PatchProException {

            PatchServerProxy psp = null;
            try {
                psp = new PatchServerProxy(properties);
            } //end try
            catch (PatchServerProxyException e) {
                log.printStackTrace(this, 3, e);
                
                // Report only the last colon-separated part of the message.
                String reason = "";
                // For example, a message "a: b: c" yields the reason " c". A message without
                // colons is used whole.
                StringTokenizer st = new StringTokenizer(e.getMessage(), ":");
		int len = st.countTokens();

		for (int j=0; j<len; j++)
		  reason = st.nextToken();
		
		throw new PatchProException(reason);
            } //end catch
            
            // fill the detectors cache
            try {
                psp.downloadRealizationDetectors(clientID);
            } //end try
            catch (NotSupportedException e) {
		// An unsupported download is only printed, and completion is still reported below.
		e.printStackTrace();
            } //end catch

            //This is to tell the Loading thread that download has finished.
            downloadProgress((DownloadEvent)null);
            downloadDone((DownloadEvent)null);
        }
        
        /**
         * Download the detectors using the GET method. 
         */
        private void downloadDetectorsWithGET(String detectorBundle) throws PatchProException {
            try {

                File detectorCacheFile = getDetectorCacheFile();
                URL detectorSourceURL = getDetectorSourceURL();

                
                log.println(this, 7, "RealizationSetAuto.prepare(): " +
                        "new CachingDownloader(" + detectorSourceURL + ")");
                
                // A cache that fails the integrity check is deleted before the downloader is built
                // on that file.
                if(!HostAnalyzer.isDetectorCacheValid(detectorCacheFile)) {
                    detectorCacheFile.delete();
                }

                // Both ages must be set to whole numbers. A NumberFormatException is unchecked, so
                // it passes the IOException handler below.
                int oldDays = Integer.parseInt(properties.getProperty("patchpro.cache.old.age.days.detectors")); 
                int deadDays = Integer.parseInt(properties.getProperty("patchpro.cache.dead.age.days.detectors"));
                
                // The bundle name passed in is the patchpro.detectors.name property.
                detectorDownloader =
                    new CachingDownloader(detectorBundle,detectorSourceURL, detectorCacheFile,
                                          CachingDownloader.days(oldDays), CachingDownloader.days(deadDays), false);
                                        
               // Cleared before the thread starts, so a completion flag left by the previous host
               // cannot end this host's wait early.
               downloadDetectorDone = false;
               HostAnalyzer.this.detectorDownloader.addListener(this);

               new InnerDownloadDetectorsThread(HostAnalyzer.this,HostAnalyzer.this.detectorDownloader, detectorCacheFile.getPath()).start();

               // Wait until downloadDone() reports completion.
               while(!downloadDetectorDone) {
                      try {
                        Thread.sleep(500);
                      } catch (InterruptedException e) {
                        // squash
                      }
               }

               HostAnalyzer.this.detectorDownloader.close();
            }
            catch(IOException e) {
                throw new PatchProException(e);
            }
        }
        
        /**
         * Return the detector Cache File. 
         */
        public File getDetectorCacheFile() throws PatchProException {

            // The method must be set, as in downloadDetectors.
            if (properties.getProperty("patchpro.detectors.download.method").equalsIgnoreCase("post")) {
                String	clientID = properties.getProperty("patchpro.detectors.name");
            
                return (new PatchServerProxy(properties)).getDetectorCacheFile(clientID);
            } 
            else {
                // The source URL is URL-encoded into a single file name inside the cache
                // directory, so each source URL gets its own cache file.
                return new File(properties.getProperty("patchpro.cache.directory"),
                            URLEncoder.encode(getDetectorSourceURL().toString()));
            }
        }
        
        /**
         * Return the URL of the detectors source. 
         */
        private URL getDetectorSourceURL() throws PatchProException {
            URL sourceURL;
            String	clientID = properties.getProperty("patchpro.detectors.name");
        
            try {
                // The URL is the head property, then the client name, then the tail property,
                // joined with no separator.
                sourceURL =
                    new URL(properties.getProperty("patchpro.detectors.url.head")
                            + clientID
                            + properties.getProperty("patchpro.detectors.url.tail"));
            }
            catch (MalformedURLException e) {
                throw new PatchProException(e);
            }
        
            return sourceURL;
        }
        
        /**
         * Add a download detectors listener.
         *
         */
        public void addListener(DownloadDetectorsListener listener) {
            synchronized (downloadDetectorsListeners) {
                downloadDetectorsListeners.addElement(listener);
            }
        }
    
        /**
         * Remove the download detectors listener. 
         *
         */
        public void removeListener(DownloadDetectorsListener listener) {
            synchronized (downloadDetectorsListeners) {
                downloadDetectorsListeners.removeElement(listener);
            }
        }
    
        public void addListener(RealizationSetListener listener) {
            synchronized (realizationSetListeners) {
            realizationSetListeners.addElement(listener);
            }
        }

        public void removeListener(RealizationSetListener listener) {
            synchronized (realizationSetListeners) {
            realizationSetListeners.removeElement(listener);
            }
        }

        /**
         * method that monitors the progress of the download detectors.
         */
        public synchronized void downloadProgress(DownloadEvent event) {
            int progress;
            // A null event means the download is complete, so it counts as 100 percent.
            if (event == null) {
                progress = 100;
            }
            else {
                progress = ((Downloader) (event.getSource())).getProgress().getPercentage();
            }
            synchronized(downloadProgress) {

                //Initially this.hostCount =1; so there is no change in the formula
                downloadProgress = new Percentage((int) (((hostCount - hostsRemaining) * 100.0 + progress) / (hostCount)));
            }
            DownloadDetectorsEvent thisEvent = new DownloadDetectorsEvent(this);
            dispatchProgressEvent(thisEvent);
        }
        
        /**
         * method that monitors the progress of the download detectors upon success.
         */
        public synchronized void downloadDone(DownloadEvent event) {
            // The flag is set before the count check, so the wait loop in downloadDetectorsWithGET
            // resumes after every host's download, not just the last one.
            downloadDetectorDone = true;
            //Dispatch the completion when hostsremaining becomes zero.
            if (--hostsRemaining == 0) {
                DownloadDetectorsEvent thisEvent = new DownloadDetectorsEvent(this);
                dispatchDoneEvent(thisEvent);
            }
        }

        /**
         * method that monitors the progress of the download detectors upon failure.
         */
        public synchronized void downloadFailed(DownloadEvent event) {
            // Unblocks the wait in downloadDetectorsWithGET and reports the error. hostsRemaining
            // is not counted down, so no done event follows.
            downloadDetectorDone = true;
            DownloadDetectorsEvent thisEvent = new DownloadDetectorsEvent(this);
            dispatchErrorEvent(thisEvent);
        }

        /**
         * Event dispatcher for the file download progress event.
         */
        private void dispatchProgressEvent(DownloadDetectorsEvent DDE) {
            DownloadDetectorsListener listener;
            Enumeration listenerEnum = downloadDetectorsListeners.elements();
            while (listenerEnum.hasMoreElements()) {
                listener = (DownloadDetectorsListener)
                (listenerEnum.nextElement());
                listener.downloadDetectorsProgress(DDE);
            }
        } 
    
        /**
         * Return the detector download progress.
         */
        public Percentage getDownloadProgress() {
            return downloadProgress;
        }
        
        /**
         * Event dispatcher for the file download done event.
         */
        private void dispatchDoneEvent(DownloadDetectorsEvent DDE) {
            DownloadDetectorsListener listener;
            Enumeration listenerEnum = downloadDetectorsListeners.elements();
            while (listenerEnum.hasMoreElements()) {
                listener = (DownloadDetectorsListener)
                (listenerEnum.nextElement());
                listener.downloadDetectorsDone(DDE);
            }
        }

        /**
         * Event dispatcher for the file download failure event.
         */
        private void dispatchErrorEvent(DownloadDetectorsEvent DDE) {
            DownloadDetectorsListener listener;
            Enumeration listenerEnum = downloadDetectorsListeners.elements();
            while (listenerEnum.hasMoreElements()) {
                listener = (DownloadDetectorsListener)
                (listenerEnum.nextElement());
                listener.downloadDetectorsFailed(DDE);
            }
        }
    
        /**
         * Private methods for managing the flow of run real detectors stuff
         */
        private void initializeProgress() {
            if (totalDetectorCount < 100) {
                countEachDetector = true;
            } 
        
            nextPercent = 1;
            finishedDetectorCount = 0;
            realizationProgress = 0;
        }
      
        private void incrementProgress() {
            finishedDetectorCount++;
            // This host's detectors fill a slice of percentInterval points. For example, with
            // percentInterval 50 and 10 detectors, after 4 detectors the slice holds 4 * 50 / 10 =
            // 20 points on top of accuPercentInterval.
            runDetectorsPercent = (int)((float) finishedDetectorCount * percentInterval / totalDetectorCount);
            // When the slice is full, it is added to the running total so the next host starts
            // from there.
            if (runDetectorsPercent == percentInterval) {
                accuPercentInterval = accuPercentInterval + percentInterval;
                realizationProgress = accuPercentInterval;
                
            }
            else {
                realizationProgress = accuPercentInterval + runDetectorsPercent;
            }
            //For last host set progress to 100
            if (((hostsRemaining -1) == 0) && 
                finishedDetectorCount == totalDetectorCount) {
                realizationProgress = 100;
            }
            if (debug) System.out.println("RealizationSetAuto: Progress is "+realizationProgress);
            
            // This resolves to HostAnalyzer.realizationSetProgress, because this class defines
            // none. It forwards a RealizationDetectorEvent to every RealizationDetectorListener
            // for each finished detector.
            realizationSetProgress(new RealizationSetEvent(this));

        }
    } // End of Class RealizationSetAuto

    /* Start of the Class RealizationSetCmdLn which implements RealizationSet Interface
    *
    *  This class is used when patchpro.realization.provided holds a list of comma separated Realizations
    */ 
    private class RealizationSetCmdLn implements RealizationSet {

        Vector realizationSetListeners = new Vector();
        Vector downloadDetectorsListeners = new Vector(); // of DownloadDetectorsListeners
        RealizationSetListener realizationSetListener = null;
        HostAnalyzer hostAnalyzer;

        public RealizationSetCmdLn () {

            hostAnalyzer = null;
        }

        public File getDetectorCacheFile( ) {
            //No detector cache is used for provided realizations
            return null;
        }
        public void prepare(HostAnalyzer hostAnalyzer) {

            Vector realizationSet = new Vector();
            //Initialize the progress parameters as there is no downloading of fixed realization detectors
            this.hostAnalyzer = hostAnalyzer;
            // No detectors are downloaded here, so progress is set to 100. Each download listener
            // at once gets a progress event and then a done event.
            realizationProgress = 100;
            DownloadDetectorsEvent DDE = new DownloadDetectorsEvent(this);
            DownloadDetectorsListener ddlistener;
            Enumeration listenerEnum1 = downloadDetectorsListeners.elements();
            while (listenerEnum1.hasMoreElements()) {
                ddlistener = (DownloadDetectorsListener) (listenerEnum1.nextElement());
                ddlistener.downloadDetectorsProgress(DDE);
                ddlistener.downloadDetectorsDone(DDE);
            }
        }

        public Percentage getDownloadProgress() {
	    return(new Percentage(100));	
        }

        public void getRealizationSet(Host targetHost) {
            
            String realizations = properties.getProperty("patchpro.realization.provided");
            // Tokens are split on commas and newlines; StringTokenizer skips empty tokens.
            StringTokenizer st = new StringTokenizer(realizations, ",\n");
            Vector realizationSet = new Vector();
            while (st.hasMoreTokens()) {
                String nextToken = st.nextToken();
                log.println(this,7,"The token is: " + nextToken);
                try {
                    Realization r = new Realization(nextToken);
                    realizationSet.addElement(new RealizationStatus(r, false));
                    // The enumerator covers every realization parsed so far, not only the newest
                    // one.
                    realizationListEnum = new RealizationEnumerator (realizationSet.elements());
                    if (realizationListEnum != null)
                        targetHost.addRealizations(realizationListEnum);
                }
                catch (NoSuchRealizationException e) {
                    // An invalid name is reported to each listener, and the remaining names are
                    // still processed.
                    log.println(this,4,"The realization is invalid: " +
                                e.getMessage());
                    log.printStackTrace(this,4,e);
                    for (int i = 0; i < realizationSetListeners.size(); i++) {
                        realizationSetListener =
                            (RealizationSetListener)
                            realizationSetListeners.elementAt(i);
                        realizationSetListener.realizationSetFailed(new
                                                                    RealizationSetEvent(this,
                                                                                        e.getMessage()));
                    }

               }
           }
       }
       public void addListener(DownloadDetectorsListener listener) {
	    synchronized (downloadDetectorsListeners) {
		downloadDetectorsListeners.addElement(listener);
	    }
       }

       public void removeListener(DownloadDetectorsListener listener) {
	    synchronized (downloadDetectorsListeners) {
		downloadDetectorsListeners.removeElement(listener);
	    }
       }

       public void addListener(RealizationSetListener listener) {
           synchronized (realizationSetListeners) {
           realizationSetListeners.addElement(listener);
           }
       }

       public void removeListener(RealizationSetListener listener) {
           synchronized (realizationSetListeners) {
           realizationSetListeners.removeElement(listener);
           }
       }
    }

    /**
     * There are two implementations, chosen in the HostAnalyzer constructor: detector-driven, or a
     * given list of realizations.
     */
    private interface RealizationSet {
        public void prepare(HostAnalyzer hostAnalyzer) throws PatchProException;
        public void getRealizationSet(Host targetHost) throws PatchProException;
        public File getDetectorCacheFile() throws PatchProException;
        public void addListener(DownloadDetectorsListener listener);
        public void removeListener(DownloadDetectorsListener listener);
        public void addListener(RealizationSetListener listener);
        public void removeListener(RealizationSetListener listener);
        public Percentage getDownloadProgress();
    }
}
