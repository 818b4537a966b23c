/*
 * Analyzes the local host in three stages. First, a platform class chosen by the OS name fills a
 * fresh Host. Second, another platform class gathers base data on its own thread. Third,
 * realization detectors, either named in a property or loaded from a downloaded detector cache,
 * record realizations on that Host. The analyzer listens to the base-data detector, the caching
 * downloader and the chosen realization set, and passes each callback on to the listeners
 * registered through addListener. Callers run getTargetBase before runBaseDataDetectors, and
 * downloadDetectors before runRealizationDetectors; progress can be polled through the three
 * progress getters.
 */
package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.RealizationEnumerator;
import com.sun.patchpro.host.RealizationStatus;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.BaseDataDetectorEvent;
import com.sun.patchpro.model.BaseDataDetectorListener;
import com.sun.patchpro.model.DownloadDetectorsEvent;
import com.sun.patchpro.model.DownloadDetectorsListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.RealizationDetectorEvent;
import com.sun.patchpro.model.RealizationDetectorListener;
import com.sun.patchpro.model.RealizationSetEvent;
import com.sun.patchpro.model.RealizationSetListener;
import com.sun.patchpro.util.CachingDownloader;
import com.sun.patchpro.util.DownloadEvent;
import com.sun.patchpro.util.DownloadListener;
import com.sun.patchpro.util.Percentage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class HostAnalyzer implements DetectorListener, RealizationSetListener,
				     DownloadListener {
    /**
     * Resource path of the detector list, looked up through a class loader over the detector cache
     * file: its first line holds the detector count and each later line one RealizationDetector
     * class name.
     */
    private final String DETECTORLIST =
	"/com/sun/patchpro/detectors/detector.list";

    private PatchProProperties properties;
    private PatchProLog log;
    private Host targetHost;

    private Vector realizationDetectorListeners;
    private Vector realizationSetListeners;
    private Vector detectorListeners;
    private Vector baseDataDetectorListeners;

    /**
     * Stays null until RealizationSetAuto.prepare handles an http or https source; the download
     * dispatch methods and getDetectorDownloadProgress all work on it.
     */
    private CachingDownloader detectorDownloader;
    private Vector  downloadDetectorsListeners;
    private Percentage[] progressList;
    /**
     * Last percentage reported by the base-data detector, 0 until its first progress callback.
     */
    private int baseDataProgress;
    /**
     * Percent of realization detectors finished, recomputed by incrementProgress;
     * RealizationSetCmdLn.prepare sets it straight to 100.
     */
    private int realizationProgress;

    private Thread baseDataThread = null;

    /**
     * True only between getTargetBase and the next runBaseDataDetectors, so each base-data run
     * needs a freshly built Host.
     */
    private boolean targetHostIsNew;
    /**
     * Lets detectorProgress announce base-data completion only once; getBaseDataProgress also sets
     * it when it falls back to 100.
     */
    private boolean baseDataDetectorsDone;
    /**
     * Set when detector download ends, either by the download done or error dispatch or directly
     * for a file source; RealizationSetAuto.prepare polls it and getRealizationSet skips detection
     * while it is false.
     */
    private boolean downloadDetectorsDone;
    private int currentDetector;

    /**
     * When true, every finished realization detector fires a progress event; when false, events
     * fire only as progress passes a further whole percent.
     */
    private boolean countEachDetector;
    private boolean realizationDetectorsStarted;
    /**
     * totalDetectorCount comes from the first line of the detector list; finishedDetectorCount and
     * nextPercent drive the percent-step throttling in incrementProgress.
     */
    private int totalDetectorCount;
    private int finishedDetectorCount;
    private int nextPercent;
    /**
     * Enumerator that RealizationSetCmdLn hands to Host.addRealizations.
     */
    private RealizationEnumerator realizationListEnum;
    /**
     * Strategy chosen once in the constructor, which both downloadDetectors and
     * runRealizationDetectors delegate to.
     */
    private RealizationSet realizationSet;


    public HostAnalyzer(){
	this.realizationDetectorListeners = new Vector();
	this.realizationSetListeners = new Vector();
	this.detectorListeners = new Vector();
	this.baseDataDetectorListeners = new Vector();
	this.downloadDetectorsListeners = new Vector();
	this.progressList = new Percentage[2];
	this.baseDataProgress = 0;
	this.realizationProgress = 0;

	this.targetHostIsNew = false;
	this.baseDataDetectorsDone = false;
	this.downloadDetectorsDone = false;
	this.currentDetector = -1;

        this.countEachDetector = false;
        this.realizationDetectorsStarted = false;
        this.nextPercent = 0;
        // The realization-set choice below reads the shared properties at construction time, so a
        // later change to patchpro.realization.provided does not switch strategies for this
        // analyzer.
        this.properties = PatchProProperties.getInstance();
        this.log = PatchProLog.getInstance();
        String property =
            this.properties.getProperty("patchpro.realization.provided");
        // An absent or empty property selects automatic detection from downloaded detectors; any
        // other value, for example "a,b", is parsed later as an explicit realization list.
        if (property == null || property.equals("")) {
            this.realizationSet = new RealizationSetAuto();
        } else {
            this.realizationSet = new RealizationSetCmdLn();
        }
    }

    /**
     * Only logs at level 2; a running base-data thread or detector download is left untouched.
     */
    public void cancel(){
	// Currently not implemented.
        this.log.println(this, 2,
            "Cancel is not implemented in the HostAnalyzer.");
    }
    
    /**
     * Instantiates the named class through its no-argument constructor and casts it to
     * BaseDataDetector. Each of the three reflective failures is logged at level 4 and rethrown as
     * DetectorFailedException; a class that is not a BaseDataDetector surfaces instead as an
     * unchecked ClassCastException.
     */
    private BaseDataDetector getAnalyzerFromName(String s) 
      throws DetectorFailedException{
	try{
	    return (BaseDataDetector)(Class.forName(s).newInstance());
	} catch (ClassNotFoundException  e){
            this.log.println(this, 4,
                "HostAnalyzer.getTargetBase(): Unable to open platform specific analyzer, "+s+".");
	    throw new DetectorFailedException("HostAnalyzer.getTargetBase(): Unable to open platform specific analyzer, "+s+".");
        } catch (InstantiationException e) {
            this.log.println(this, 4,
                "HostAnalyzer.getTargetBase(): Unable to instantiate "+s+".");
	    throw new DetectorFailedException("HostAnalyzer.getTargetBase(): Unable to instantiate "+s+".");
        } catch (IllegalAccessException e) {
            this.log.println(this, 4,
                "HostAnalyzer.getTargetBase(): Unable to access "+s+".");
	    throw new DetectorFailedException("HostAnalyzer.getTargetBase(): Unable to access "+s+".");
        }
    }

    /**
     * Builds a new Host and fills it by running the platform TargetInfo detector on the caller's
     * thread, e.g. com.sun.patchpro.analysis.SunOSTargetInfo when os.name is SunOS or Solaris.
     * Each call discards the previous Host and marks the new one fresh so runBaseDataDetectors
     * will accept it.
     */
    public synchronized Host getTargetBase() throws DetectorFailedException{
	this.targetHost = new Host();
	BaseDataDetector analyzer = getAnalyzerFromName(
		new String("com.sun.patchpro.analysis."+this.getOSName()+"TargetInfo"));
	analyzer.setHost(this.targetHost);
	analyzer.run();
	this.targetHostIsNew = true;
	return this.targetHost;
    }

    /**
     * Starts the platform BaseData detector, e.g. SunOSBaseData, on a new maximum-priority thread
     * and returns at once; results arrive through detectorProgress, detectorDone and
     * detectorFailed. A second run without a new getTargetBase throws DetectorFailedException
     * because the Host is no longer fresh.
     */
    public synchronized void runBaseDataDetectors() throws DetectorFailedException{
	// Reset before the checks, so even a call that throws leaves base data marked as not done.
	this.baseDataDetectorsDone = false;
	if (this.targetHost == null)
	    throw new DetectorFailedException("runBaseDataDetectors: Target host emulation does not yet exist.");
	if (this.targetHostIsNew == false)
	    throw new DetectorFailedException("runBaseDataDetectors: Target host emulation is stale.");

        BaseDataDetector analyzer = null;
	analyzer = getAnalyzerFromName(
                new String("com.sun.patchpro.analysis."+this.getOSName()+"BaseData"));
        analyzer.setHost(this.targetHost);
	// Registering this analyzer as the detector's listener is what routes base-data progress and
	// completion to the base-data listeners.
	analyzer.addListener(this);

	this.baseDataThread = new Thread(analyzer);
        // Cleared before the thread starts so the same Host cannot be handed to a second base-data
        // run.
        this.targetHostIsNew = false;
        // Failures while tuning the thread are only logged; the thread is started either way.
        try {
            this.baseDataThread.setDaemon(false);
            this.baseDataThread.setPriority(Thread.MAX_PRIORITY);
        } catch (IllegalThreadStateException e) {
            this.log.println(this, 4,
                "HostAnalyzer.runBaseDataDetectors(): Couldn't mark the base data object as a daemon.");
        } catch (IllegalArgumentException ex) {
            this.log.println(this, 4,
                "HostAnalyzer.runBaseDataDetectors(): Couldn't set the base data object thread priority.");
        }
        catch (SecurityException ex) {
            this.log.println(this, 4,
                "HostAnalyzer.runBaseDataDetectors(): Couldn't set the base data object thread priority.");
        }
	this.baseDataThread.start();
    }

    /**
     * Delegates to the realization set's prepare with this analyzer registered as its listener for
     * the duration, so set events raised during preparation reach the realization detector
     * listeners. For RealizationSetAuto with an http or https source this blocks until the
     * download ends; RealizationSetCmdLn reports done at once.
     */
    public void downloadDetectors() throws MalformedURLException, IOException
    {
        /* If using autodetectors, then these must be downloaded, in
           which case downloadDetectors must be called before
           running the detectors. */
        this.realizationSet.addListener(this);
        this.realizationSet.prepare(this);
        this.realizationSet.removeListener(this);
    }
   

    /**
     * Runs detection on the calling thread against the Host from getTargetBase, with this analyzer
     * listening meanwhile so set progress, done and failure events reach the realization detector
     * listeners; the analyzer is removed as listener afterwards.
     */
    public void runRealizationDetectors(){
        this.realizationSet.addListener(this);
        this.realizationSet.getRealizationSet(this.targetHost);
        this.realizationSet.removeListener(this);
    }
    
    /**
     * Every element must be a Realization or the cast throws ClassCastException; an empty
     * enumeration adds nothing.
     */
    private void loadRealizations(Enumeration e, Host target) {
        /* Add all of the Realizations discovered by the
           detector to the Host representation within real
           memory. There is no need to redundantly add the
           elements to the host emulation. */
        Realization realization = null;
        
        while (e.hasMoreElements()) {
            realization = (Realization) e.nextElement();
            target.addRealization(realization, false);
        }
    }

    /**
     * Returns os.name with the value Solaris rewritten to SunOS, so both names load the SunOS
     * classes; other values, such as Linux, go unchanged into the class name.
     */
    private String getOSName(){
	String theOSName = System.getProperty("os.name");
	if (theOSName.compareTo("Solaris")==0)
	    theOSName = "SunOS";
	return theOSName;
    }

    /**
     * Resets the counters for a new detection pass and switches to per-detector events when fewer
     * than 100 detectors are expected. Starting nextPercent at 1 means that in percent-step mode
     * the first event fires once progress reaches 2%.
     */
    private void initializeProgress()
    {
        /* If this number is small, (<100), we dispatch a progress event
           each time a detector finishes. */
        if (this.totalDetectorCount < 100) {
            this.countEachDetector = true;
        }

        this.nextPercent = 1;
	this.finishedDetectorCount = 0;
	this.realizationProgress = 0;
    }

    /**
     * Counts one finished detector and recomputes percent done as finished / total * 100,
     * truncated. With 256 detectors in percent-step mode, after 6 the value is 2, above
     * nextPercent 1, so one event fires and nextPercent becomes 2; after 8 it is 3 and another
     * fires. nextPercent rises by one per call, so a jump of several percent yields a single
     * event. A zero total makes the float division infinite, which the int cast turns into
     * Integer.MAX_VALUE.
     */
    private void incrementProgress()
    {
        this.finishedDetectorCount++;
        realizationProgress = (int)(((float)finishedDetectorCount)
				    / this.totalDetectorCount*100.0);
        /* Fire a progress event for every detector when there are few
           of them, otherwise only when another whole percent has
           passed. */
        if (this.countEachDetector == true)
        {
            dispatchProgressEvent(new RealizationDetectorEvent(this));
        }
	else if (realizationProgress > nextPercent ) {
	    nextPercent++;
	    dispatchProgressEvent(new RealizationDetectorEvent(this));
	}
    }

    /**
     * Wraps the last reported base-data percentage. If the Percentage constructor throws for the
     * stored value, the failure is logged, base data is treated as complete, the value is pinned
     * to 100 and that is returned instead.
     */
    public Percentage getBaseDataProgress(){
	try{
	    return new Percentage(this.baseDataProgress);
	} catch (Exception e){
            this.log.println(this, 4,
                "HostAnalyzer.getBaseDataProgress(): Unable to create a Percentage from "+this.baseDataProgress+".");
	    this.baseDataProgress = 100;
	    this.baseDataDetectorsDone = true;
	    return new Percentage(this.baseDataProgress);
	}
    }

    /**
     * Same fallback as getBaseDataProgress but without changing any state: a failing value is
     * reported as 100 while realizationProgress keeps what it held.
     */
    public Percentage getRealizationProgress(){
	try{
	    return new Percentage(this.realizationProgress);
	} catch (Exception e){
            this.log.println(this, 4,
                "HostAnalyzer.getRealizationProgress(): Unable to create a Percentage from "+this.realizationProgress+".");
	    return new Percentage(100);
	}
    }

    /**
     * When no downloader has been created yet, or only a file source was prepared,
     * detectorDownloader is null; the resulting NullPointerException is caught and 100 is
     * reported.
     */
    public Percentage getDetectorDownloadProgress(){
	try{
	    return this.detectorDownloader.getProgress();
	} catch (Exception e){
            this.log.println(this, 4,
                "HostAnalyzer.getDetectorDownloadProgress(): Unable to create a Percentage from detectorDownloader.getProgress().");
	    return new Percentage(100);
	}
    }

    /**
     * Each addListener overload appends to its own list under that list's lock. The overload is
     * chosen from the static type of the argument, so an object implementing several listener
     * interfaces needs a cast to pick the list. Adding the same listener twice makes it receive
     * each event twice.
     */
    public void addListener(RealizationDetectorListener listener){
        synchronized (this.realizationDetectorListeners) {
	    this.realizationDetectorListeners.addElement(listener);
        }
    }
    
    public void addListener(DetectorListener listener){
        synchronized (this.detectorListeners) {
	    this.detectorListeners.addElement(listener);
        }
    }
    
    public void addListener(BaseDataDetectorListener listener){
        synchronized (this.baseDataDetectorListeners) {
	    this.baseDataDetectorListeners.addElement(listener);
        }
    }
    
    public void addListener(DownloadDetectorsListener listener){
        synchronized (this.downloadDetectorsListeners) {
	    this.downloadDetectorsListeners.addElement(listener);
        }
    }
    
    /**
     * removeElement drops only the first matching entry and does nothing when the listener is
     * absent.
     */
    public void removeListener(RealizationDetectorListener listener){
        synchronized (this.realizationDetectorListeners) {
	    this.realizationDetectorListeners.removeElement(listener);
        }
    }
    
    public void removeListener(DetectorListener listener){
        synchronized (this.detectorListeners) {
	    this.detectorListeners.removeElement(listener);
        }
    }
    
    public void removeListener(BaseDataDetectorListener listener){
        synchronized (this.baseDataDetectorListeners) {
	    this.baseDataDetectorListeners.removeElement(listener);
        }
    }
    
    public void removeListener(DownloadDetectorsListener listener){
        synchronized (this.downloadDetectorsListeners) {
	    this.downloadDetectorsListeners.removeElement(listener);
        }
    }
    
 //   ///////////////////////////////////////////////////////////////
 //   //This section implements DownloadListener and 
 //   //DetectorListener.
 //   ///////////////////////////////////////////////////////////////

    public synchronized void downloadProgress(DownloadEvent e){
	    // Callbacks from the caching downloader are re-issued to the download-detectors listeners
	    // as DownloadDetectorsEvents whose source is this analyzer.
	    dispatchProgressEvent(new DownloadDetectorsEvent(HostAnalyzer.this));
    }
    
    /**
     * Besides notifying listeners, the done dispatch sets downloadDetectorsDone, detaches this
     * analyzer from the downloader and closes it.
     */
    public synchronized void downloadDone(DownloadEvent e){
	    dispatchDoneEvent(new DownloadDetectorsEvent(HostAnalyzer.this));
    }
    
    /**
     * Failure reaches listeners as downloadDetectorsFailed; the cleanup is the same as for
     * success.
     */
    public synchronized void downloadFailed(DownloadEvent e){
	    dispatchErrorEvent(new DownloadDetectorsEvent(HostAnalyzer.this));
    }
    
    /**
     * Reads the percentage straight from the event source, which must be a BaseDataDetector, and
     * forwards a progress event. Reaching 100% also fires the done event, but only the first time,
     * because baseDataDetectorsDone is checked and set here.
     */
    public synchronized void detectorProgress(DetectorEvent e){
        this.baseDataProgress = ((BaseDataDetector)(e.getSource())).percentComplete().getPercentage();
        dispatchProgressEvent(new BaseDataDetectorEvent(this));
	if (this.baseDataProgress >= 100)
	    if (this.baseDataDetectorsDone == false){
	      this.baseDataDetectorsDone = true;
	      dispatchDoneEvent(new BaseDataDetectorEvent(this));
	    }
    }

    /**
     * Marks base data complete and notifies the base-data listeners that detection finished,
     * independently of any progress report.
     */
    public synchronized void detectorDone(DetectorEvent e){
        this.baseDataDetectorsDone = true;
        dispatchDoneEvent(new BaseDataDetectorEvent(this));
    }

    /**
     * The same DetectorEvent object is handed on unchanged, so listeners see the failing detector
     * itself as the event source.
     */
    public void detectorFailed(DetectorEvent e){
	// Generally, we let the listeners of the detector deal with
	// failures. We just pass this along.
        dispatchErrorEvent(e);
    }

 //   ///////////////////////////////////////////////////////////////
 //   //This section handles dispatching events to the 
 //   // various classes of listeners.
 //   ///////////////////////////////////////////////////////////////


    private void dispatchErrorEvent(DetectorEvent e){
        // The dispatchErrorEvent, dispatchProgressEvent and dispatchDoneEvent overloads are
        // selected by the static event type; this one reaches the listeners registered via
        // addListener(DetectorListener).
        Enumeration list = this.detectorListeners.elements();
        while (list.hasMoreElements()){
            DetectorListener o = (DetectorListener)(list.nextElement());
            o.detectorFailed(e);
        }
    }
    
    private void dispatchProgressEvent(RealizationDetectorEvent e)
    {
        Enumeration f = this.realizationDetectorListeners.elements();
        while (f.hasMoreElements()){
            ((RealizationDetectorListener)(f.nextElement())).realizationDetectorProgress(e);
        }
    }

    private void dispatchDoneEvent(RealizationDetectorEvent e){
        Enumeration f = this.realizationDetectorListeners.elements();
        while (f.hasMoreElements()){
            RealizationDetectorListener realizationDetectorListener = (RealizationDetectorListener)(f.nextElement());
            realizationDetectorListener.realizationDetectorDone(e);
        }
    }

    protected void dispatchErrorEvent(RealizationDetectorEvent e){
        Enumeration f = this.realizationDetectorListeners.elements();
        while (f.hasMoreElements()){
            RealizationDetectorListener realizationDetectorListener = (RealizationDetectorListener)(f.nextElement());
            realizationDetectorListener.realizationDetectorFailed(e);
        }
    }

    /**
     * Bridges the realization set to the analyzer's own listeners: the set event is dropped and
     * each listener receives one new RealizationDetectorEvent whose source is this analyzer.
     */
    public void realizationSetProgress(RealizationSetEvent e)
    {
        Enumeration f = this.realizationDetectorListeners.elements();
        RealizationDetectorEvent re = new RealizationDetectorEvent(this);
        while (f.hasMoreElements()){
            ((RealizationDetectorListener)(f.nextElement())).realizationDetectorProgress(re);
        }
    }

    /**
     * Done is bridged the same way; for RealizationSetCmdLn it arrives during downloadDetectors,
     * for RealizationSetAuto at the end of runRealizationDetectors.
     */
    public void realizationSetDone(RealizationSetEvent e)
    {
        Enumeration f = this.realizationDetectorListeners.elements();
        RealizationDetectorEvent re = new RealizationDetectorEvent(this);
        while (f.hasMoreElements()){
            ((RealizationDetectorListener)(f.nextElement())).realizationDetectorDone(re);
        }
    }

    /**
     * Failure is bridged without the message the set event may carry, so listeners learn only that
     * the realization set failed, not which token caused it.
     */
    public void realizationSetFailed(RealizationSetEvent e)
    {
        Enumeration f = this.realizationDetectorListeners.elements();
        RealizationDetectorEvent re = new RealizationDetectorEvent(this);
        while (f.hasMoreElements()){
            ((RealizationDetectorListener)(f.nextElement())).realizationDetectorFailed(re);
        }
    }

    private void dispatchProgressEvent(DownloadDetectorsEvent e){
        Enumeration f = this.downloadDetectorsListeners.elements();
        while (f.hasMoreElements()){
            ((DownloadDetectorsListener)(f.nextElement())).downloadDetectorsProgress(e);
        }
    }

    /**
     * Notifies listeners, then marks the download finished, detaches the analyzer from the
     * downloader and closes it, ignoring any close failure; detectorDownloader must be set by
     * then.
     */
    private void dispatchDoneEvent(DownloadDetectorsEvent e){
        Enumeration f = this.downloadDetectorsListeners.elements();
        while (f.hasMoreElements()){
            DownloadDetectorsListener detectorDownloadListener = (DownloadDetectorsListener)(f.nextElement());
            detectorDownloadListener.downloadDetectorsDone(e);
        }
	// Set only after the listeners have run, so the thread waiting in prepare resumes only once
	// every downloadDetectorsDone callback has returned.
	this.downloadDetectorsDone = true;
        this.detectorDownloader.removeListener(this);
	try{
	    this.detectorDownloader.close();
	} catch (Exception ex){}
    }

    /**
     * Mirrors the done dispatch, including setting downloadDetectorsDone, so a failed download
     * still ends the wait in prepare, which then returns normally.
     */
    private void dispatchErrorEvent(DownloadDetectorsEvent e){
        Enumeration f = this.downloadDetectorsListeners.elements();
        while (f.hasMoreElements()){
            DownloadDetectorsListener detectorDownloadListener = (DownloadDetectorsListener)(f.nextElement());
            detectorDownloadListener.downloadDetectorsFailed(e);
        }
        this.downloadDetectorsDone = true;
        this.detectorDownloader.removeListener(this);
	try{
	    this.detectorDownloader.close();
	} catch (Exception ex){}
    }

    private void dispatchProgressEvent(BaseDataDetectorEvent e){
        Enumeration f = this.baseDataDetectorListeners.elements();
        while (f.hasMoreElements()){
            ((BaseDataDetectorListener)(f.nextElement())).baseDataDetectorProgress(e);
        }
    }

    /**
     * Done goes only to base-data listeners; baseDataDetectorsDone is maintained by the callers,
     * not here.
     */
    private void dispatchDoneEvent(BaseDataDetectorEvent e){
        Enumeration f = this.baseDataDetectorListeners.elements();
        while (f.hasMoreElements()){
            BaseDataDetectorListener baseDataDetectorListener = (BaseDataDetectorListener)(f.nextElement());
            baseDataDetectorListener.baseDataDetectorDone(e);
        }
    }

    /**
     * Background thread that fills or refreshes the detector cache by calling getValidCache on the
     * analyzer's shared downloader while prepare polls for completion.
     */
    private class InnerDownloadDetectorsThread extends Thread {

	private CachingDownloader downloader;
        private String cacheName;

	public InnerDownloadDetectorsThread (CachingDownloader downloader,
                                             String cacheName) {
	    this.downloader = downloader;
            this.cacheName = cacheName;
	}

	public void run() {
	    try{
		// An IOException is only logged with the cache path; prepare waits on
		// downloadDetectorsDone, which this thread does not set.
		HostAnalyzer.this.detectorDownloader.getValidCache();
	    } catch (IOException e) {
                HostAnalyzer.this.log.println(this, 3, "InnerDownloadDetectorsThread.run(): Unable to download to "+cacheName+".");
	    }
	}
    }

    /**
     * Strategy for obtaining realizations: prepare runs first, from downloadDetectors, then
     * getRealizationSet adds realizations to the Host; both report to whatever listeners are
     * registered at that moment.
     */
    private interface RealizationSet {
        public void prepare(HostAnalyzer hostAnalyzer)
            throws MalformedURLException, IOException;
        public void getRealizationSet(Host host);
        public void addListener(RealizationSetListener listener);
        public void removeListener(RealizationSetListener listener);
    }

    /**
     * Strategy for realizations named in the patchpro.realization.provided property rather than
     * discovered by detectors.
     */
    private class RealizationSetCmdLn implements RealizationSet
    {
        Vector realizationSetListeners = new Vector();        
        RealizationSetListener realizationSetListener = null;
        HostAnalyzer hostAnalyzer = null;

        /**
         * Needs no download: marks realization progress complete and immediately sends each
         * listener one progress and one done event.
         */
        public void prepare(HostAnalyzer hostAnalyzer)
        throws MalformedURLException, IOException
        {
            this.hostAnalyzer = hostAnalyzer;
	    HostAnalyzer.this.realizationProgress = 100;
            /* There is nothing more to do here, so we go straight
               to dispatching done events. */
            for (int i=0;i<this.realizationSetListeners.size();i++) {
                realizationSetListener =
                    (RealizationSetListener)this.realizationSetListeners.elementAt(i);
                realizationSetListener.realizationSetProgress(new RealizationSetEvent(this));
                realizationSetListener.realizationSetDone(new RealizationSetEvent(this));
            }
        }
        
        /**
         * Turns each token into a Realization recorded as a RealizationStatus with false.
         * Completion is not signalled here, since prepare already sent done.
         */
        public void getRealizationSet (Host host) {
            /* Construct the list of Realizations from the
               patchpro.realization.provided property. */
            String realizationsProvided = properties.getProperty("patchpro.realization.provided");
            // Splits on commas and newlines and skips empty tokens, so "a,,b" still yields the two
            // tokens a and b.
            StringTokenizer stringTokenizer = new StringTokenizer(realizationsProvided, ",\n");
            Vector vector = new Vector();
            String realization;
            Realization realizationObject;
            
            while (stringTokenizer.hasMoreTokens()) {
                realization = stringTokenizer.nextToken(); 
                log.println(this, 7,
                    "The token is: " + realization);
                
                try {
                    realizationObject = new Realization(realization);
                    vector.addElement(new RealizationStatus(realizationObject,false));
                    realizationListEnum = new RealizationEnumerator(vector.elements());
                    if (realizationListEnum != null) {
                        host.addRealizations (realizationListEnum);
		    }
                } catch (NoSuchRealizationException ex) {
                    // An unknown realization is logged and reported to every set listener as a
                    // failure carrying the exception message; the remaining tokens are still
                    // processed.
                    log.println(this, 4,
                        "The realization is invalid: " + ex.getMessage());
                    log.printStackTrace(this, 4, ex);
                    for (int i=0;i<this.realizationSetListeners.size();i++) {
                        realizationSetListener =
                            (RealizationSetListener)this.realizationSetListeners.elementAt(i);
                        realizationSetListener.realizationSetFailed(new RealizationSetEvent(this,ex.getMessage()));
                    }
                }
            }
            return;
        }

        /**
         * The listener list belongs to this set; HostAnalyzer adds itself only for the duration of
         * prepare and getRealizationSet.
         */
        public void addListener(RealizationSetListener listener){
            synchronized (this.realizationSetListeners) {
                this.realizationSetListeners.addElement(listener);
            }
        }
        
        public void removeListener(RealizationSetListener listener) {
            synchronized (this.realizationSetListeners) {
                this.realizationSetListeners.removeElement(listener);
            }
        }
    }

    /**
     * Strategy that fetches a cache of RealizationDetector classes from
     * patchpro.detectors.source.url and runs every class listed in it against the Host.
     */
    private class RealizationSetAuto implements RealizationSet
    {
        Vector realizationSetListeners = new Vector();
        RealizationSetListener realizationSetListener = null;
        HostAnalyzer hostAnalyzer = null;

        /**
         * Makes the detector cache available before detection. A missing, empty or none source
         * throws Error; a file URL needs no download and is marked done at once; http and https go
         * through a CachingDownloader and block until the download ends. Any other protocol does
         * nothing and leaves downloadDetectorsDone as it was.
         */
        public void prepare(HostAnalyzer hostAnalyzer)
        throws MalformedURLException, IOException
        {
            String realizationDetectorsDir =
                HostAnalyzer.this.properties.getProperty("patchpro.installdir.ppro","none");
            
            // Without patchpro.cache.file.detectors the File constructor receives null and throws
            // NullPointerException before the source is checked.
            File cacheFile =
                new File(HostAnalyzer.this.properties.getProperty("patchpro.cache.file.detectors"));
            String source =
                HostAnalyzer.this.properties.getProperty("patchpro.detectors.source.url","none");
            
            this.hostAnalyzer = hostAnalyzer;
            
            long cacheOldAgeDays;
            long cacheDeadAgeDays;
            
            if ((source == null) || (source.length() == 0) ||
                (source.compareTo("none")==0)) {
                throw new Error("RealizationSetAuto.prepare(): No source provided.");
            } else {
                // A malformed source string throws MalformedURLException out of prepare and
                // downloadDetectors.
                URL url = new URL(source);
		    
                String protocol = url.getProtocol();
                if (protocol.compareTo("file") == 0) {
                    // Nothing to download for a local source
                    File f = new File(url.getPath());
                    HostAnalyzer.this.downloadDetectorsDone = true;
                } else if (protocol.compareTo("http") == 0 ||
                    protocol.compareTo("https") == 0) {
                    
                    HostAnalyzer.this.log.println(this, 7,"RealizationSetAuto.prepare(): new CachingDownloader("+url+")");
                    // Use the caching downloader to obtain detectors via a URL
                    
                    File cacheFilePath;
                    // With an install directory, that directory must be absolute and a relative
                    // cache name is placed under it, e.g. /opt/pp with cache/detectors gives
                    // /opt/pp/cache/detectors; without one, the cache name itself must be
                    // absolute. Each violation throws Error.
                    if (realizationDetectorsDir != null &&
                        realizationDetectorsDir.length() != 0 &&
                        realizationDetectorsDir.compareTo("none") != 0) {
                        File f = new File(realizationDetectorsDir);
                        if (!f.isAbsolute()) {
                            throw new Error("RealizationSetAuto.prepare(): "+ 
                                realizationDetectorsDir+ " is not a valid install"+ 
                                " directory.");
                        }
                        cacheFilePath = cacheFile.isAbsolute() ? cacheFile :
                            new File(f.getPath() + 
                            File.separator +cacheFile .getPath());
                    } else if (!cacheFile.isAbsolute()) {
                        throw new Error("HostAnalyzer.downloadDetectors: "+ 
                            cacheFile.getName()+ " is not a valid cache.");
                    } else {
                        cacheFilePath = cacheFile;
                    }
                    
                    boolean removeOldCache = false;
                    
                    /* Check that the cache file is valid, if a previous run
                       failed, it may be corrupted, and needs replacing. */
                    ClassLoader classLoader = null;
                    // Validation loads the detector list through a class loader over the existing
                    // cache and instantiates every listed class; any exception, such as a missing
                    // list resource, an empty list or an unloadable class, marks the cache for
                    // replacement.
                    if (cacheFilePath.exists()) {
                        try {
                            //Attempt to read in the list of detectors.
                            classLoader = HostAnalyzer.class.getClassLoader();
                            // The cache class loader gets this class's loader as parent when there
                            // is one; otherwise the single-argument constructor is used.
                            if (classLoader != null) {
                                classLoader =
                                    new DetectorClassLoader(cacheFilePath, classLoader);
                            } else {
                                classLoader =
                                    new DetectorClassLoader(cacheFilePath);
                            }
                            BufferedReader bufferedReader =
                                new BufferedReader(new InputStreamReader(classLoader.getResourceAsStream(DETECTORLIST)));
                            // The first line is the detector count; it is read past here but not
                            // checked.
                            bufferedReader.readLine().trim();
                            
                            String detector;
                            
                            while ((detector = bufferedReader.readLine()) != null)
                            {
                                // Instances are created only to prove each class loads and has an
                                // accessible no-argument constructor; they are then discarded.
                                RealizationDetector detector_obj =
                                    (RealizationDetector) classLoader.loadClass(detector).newInstance();
                            }
                            classLoader = null;
                            bufferedReader = null;
                            detector = null;
                        }
                        catch (Exception ex) {
                            HostAnalyzer.this.log.println(this,
                                7,
                                "Cache file " + cacheFilePath.getPath() + " is corrupt. " +
                                "The Cache file will be refreshed.");
                            removeOldCache = true;
                        }
                        
                    }
                    
                    /* Now create the detector, explicitly re-creating
                       the cache, if necessary. */
                    cacheOldAgeDays =
                        new Long(HostAnalyzer.this.properties.getProperty("patchpro.cache.old.age.days.detectors","2")).longValue();
                    // Cache ages come from properties in days, defaulting to 2 for old and 5 for
                    // dead, and are converted with CachingDownloader.days; a non-numeric value
                    // throws NumberFormatException out of prepare.
                    cacheDeadAgeDays =
                        new Long(HostAnalyzer.this.properties.getProperty("patchpro.cache.dead.age.days.detectors","5")).longValue();
                    
                    if (removeOldCache) {
                        HostAnalyzer.this.detectorDownloader =
                            new CachingDownloader(url,
                            cacheFilePath, CachingDownloader.days(cacheOldAgeDays),
                            CachingDownloader.days(cacheDeadAgeDays), true);
                    } else {
                        HostAnalyzer.this.detectorDownloader =
                            new CachingDownloader(url,
                            cacheFilePath, CachingDownloader.days(cacheOldAgeDays),
                            CachingDownloader.days(cacheDeadAgeDays));
                    }
                    
                    // The listener is the hostAnalyzer argument, whose download callbacks must run
                    // the dispatch that ends the wait below; downloadDetectors passes the
                    // enclosing analyzer itself.
                    HostAnalyzer.this.detectorDownloader.addListener(hostAnalyzer);
                    
                    (new InnerDownloadDetectorsThread(HostAnalyzer.this.detectorDownloader,
                        cacheFilePath.getPath())).start();
                    
                    // Block until the download has finished or failed.
                    while (!HostAnalyzer.this.downloadDetectorsDone) {
                        try {
                            // Polls every half second; interrupts are swallowed, so the wait
                            // continues until the flag is set.
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
            return;
        }
        
        /**
         * Runs every detector named in the cached detector list against the target Host on the
         * calling thread. A failure in one detector is logged and still counted as finished, so
         * progress keeps advancing. Nothing runs without a Host or before the detector download
         * has finished; in those cases, and after an I/O error, listeners still receive progress
         * and done.
         */
        public void getRealizationSet (Host host) {
            
            BufferedReader detectorBufferedReader = null;
            
            ClassLoader classLoader = HostAnalyzer.class.getClassLoader();
            
            HostAnalyzer.this.realizationDetectorsStarted = true;
            initializeProgress();
            
            if (targetHost == null) {
                log.println(this, 3,
                    "RealizationSetAuto.getRealizationSet(): Target host emulation does not yet exist.");
            } else if (downloadDetectorsDone == false) {
                log.println(this, 3,
                    "RealizationSetAuto.getRealizationSet(): RealizationDetectors have not been downloaded.");
            } else {
                
                String cacheFile =
                    properties.getProperty("patchpro.cache.file.detectors");
                
                File cacheFilePath = null;
                // An unset cache property ends the pass through the download error dispatch and
                // returns before the set listeners hear done.
                if (cacheFile == null ||
                    cacheFile.length() == 0) {
                    // cacheFile didn't exist, so we really can't be here.
                    // But we should fail gracefully.
                    dispatchErrorEvent(new DownloadDetectorsEvent(this));
                    return;
                } else {
                    cacheFilePath = new File(cacheFile);
                    if (cacheFilePath.isAbsolute()) {
                        // cacheFilePath is already absolute, so we do nothing.
                    } else {
                        // Make path absolute
                        cacheFilePath = new File(
                            properties.getProperty("patchpro.installdir.ppro") +
                            File.separator + cacheFile);
                    }
                }
                
                if (classLoader != null) {
                    classLoader = new DetectorClassLoader(cacheFilePath, classLoader);
                } else {
                    classLoader = new DetectorClassLoader(cacheFilePath);
                }
                
                // If the list resource is missing, the reader is not built and stays null; the
                // readLine below then throws NullPointerException, caught by the outer handler, so
                // no detector runs.
                try {
                    detectorBufferedReader = new BufferedReader(
                        new InputStreamReader(classLoader.getResourceAsStream(DETECTORLIST)));
                } catch (Exception ex) {
                    log.println(this, 4, ex.getMessage());
                }
                
                try {
                    // The count only sizes progress; the loop below runs once per remaining line
                    // whatever the count says. A non-numeric count throws NumberFormatException
                    // into the outer catch and no detector runs.
                    String numberTotalDetectors = detectorBufferedReader.readLine().trim();
                    totalDetectorCount = new Integer(numberTotalDetectors).intValue();
                    
                    String realizationDetector;
                    while ((realizationDetector = detectorBufferedReader.readLine()) != null)
                    {
                        try {
                            RealizationDetector currentRealizationDetector =
                                (RealizationDetector) classLoader.loadClass(realizationDetector).newInstance();
                            // This detector's realizations are on the Host before analyze is
                            // called on it.
                            loadRealizations(currentRealizationDetector.getRealizations(), targetHost);
                            currentRealizationDetector.analyze(targetHost);
                        } catch (ClassNotFoundException ex) {
                            log.println(this, 4,
                                "HostAnalyzer.runRealizationDetectors(): Unable to locate class " +
                                realizationDetector + ".");
                            log.printStackTrace(this, 2, ex);
                        } catch (IllegalAccessException ex) {
                            log.println(this, 4,
                                "HostAnalyzer.runRealizationDetectors(): Forbidden to access class " +
                                realizationDetector + ".");
                            log.printStackTrace(this, 2, ex);
                        } catch (InstantiationException ex) {
                            log.println(this, 4,
                                "HostAnalyzer.runRealizationDetectors(): Unable to instantiate class " +
                                realizationDetector + ".");
                            log.printStackTrace(this, 2, ex);
                        } catch (DetectorFailedException ex) {
                            log.println(this, 4,
                                "HostAnalyzer.runRealizationDetectors(): " +
                                realizationDetector + " failed.");
                            log.printStackTrace(this, 2, ex);
                        } catch (Exception ex) {
                            // Any other exception, including a RuntimeException from the detector,
                            // is logged by message only and the loop moves on to the next class.
                            log.println(this, 4, ex.getMessage());
                        }
                        
                        /* Increment the progress of this set. */
                        incrementProgress();
                        
                    }
                } catch (IOException ex) {
                    log.println(this, 0,
                        "HostAnalyzer.runRealizationDetectors(): " +
                        "IOException thrown with message : " + ex.getMessage());
                    log.printStackTrace(this, 2, ex);
                } catch (Exception ex) {
                    log.println(this, 4,
                        ex.getMessage());
                }
            }
            
            /* Notify the set listeners that detection has finished. */
            for (int i=0;i<this.realizationSetListeners.size();i++) {
                // Runs for every outcome except the unset-cache return, sending each set listener
                // one progress and one done event.
                realizationSetListener =
                    (RealizationSetListener)this.realizationSetListeners.elementAt(i);
                realizationSetListener.realizationSetProgress(new RealizationSetEvent(this));
                realizationSetListener.realizationSetDone(new RealizationSetEvent(this));
            }
        }
        
        /**
         * Also remembers the most recent listener in realizationSetListener; removeListener clears
         * that field whichever listener is removed.
         */
        public void addListener(RealizationSetListener listener){
            synchronized (this.realizationSetListeners) {
                this.realizationSetListeners.addElement(listener);
            }
            this.realizationSetListener = listener;
        }
        
        public void removeListener(RealizationSetListener listener) {
            synchronized (this.realizationSetListeners) {
                this.realizationSetListeners.removeElement(listener);
            }
            this.realizationSetListener = null;
        }
        
        /**
         * Calls inside this class resolve to this copy instead of the analyzer's
         * initializeProgress; it updates the same enclosing fields.
         */
        private void initializeProgress()
        {
            /* If this number is small, (<100), we dispatch a progress event
               each time a detector finishes. */
            if (totalDetectorCount < 100) {
                countEachDetector = true;
            }
            
            nextPercent = 1;
            finishedDetectorCount = 0;
            realizationProgress = 0;
        }
        
        /**
         * Updates the shared counters like the analyzer's version, but reports through the
         * analyzer's realizationSetProgress, so listeners receive a RealizationDetectorEvent whose
         * source is the analyzer.
         */
        private void incrementProgress()
        {
            finishedDetectorCount++;
            realizationProgress = (int)(((float)finishedDetectorCount)
            / totalDetectorCount*100.0);
            /* Fire a progress event for every detector when there are few
               of them, otherwise only when another whole percent has
               passed. */
            if (countEachDetector == true)
            {
                realizationSetProgress(new RealizationSetEvent(this));
            }
            else if (realizationProgress > nextPercent ) {
                nextPercent++;
                realizationSetProgress(new RealizationSetEvent(this));
            }
        }
    }
}
