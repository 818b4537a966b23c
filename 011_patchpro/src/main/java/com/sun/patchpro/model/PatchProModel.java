/*
 * Runs a patch-management session for a host. The constructor sets JVM-wide security and proxy
 * properties, picks a state machine and builds the analyzer, database builder, installer and
 * remover. Each public operation resets progress and starts a worker thread that registers itself
 * on those components, runs a range of state-machine states and always ends by sending a done
 * event to the PatchProListeners. The verb methods (runTargetInfo, downloadPatchDB, runSequencer,
 * performPatchDownload and the others) do single steps on the shared host fields. Shared done
 * flags tell later workers whether earlier stages already finished, which decides how overall
 * progress is weighted.
 */
package com.sun.patchpro.model;

import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.DetectorLoadFailedException;
import com.sun.patchpro.analysis.HostAnalyzer;
import com.sun.patchpro.analysis.InteractiveAnalyzer;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.database.DBBuilderFailedException;
import com.sun.patchpro.database.GroupPatchDBBuilder;
import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.database.PatchDBBuilder;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.mail.MailerImpl;
import com.sun.patchpro.patch.GroupPatchSequencer;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.server.FileSystemPatchServiceProviderException;
import com.sun.patchpro.server.GroupPatchDownloader;
import com.sun.patchpro.server.PatchServerProxyException;
import com.sun.patchpro.server.ServerPatchServiceProviderException;
import com.sun.patchpro.server.ServerProxyAuthenticator;
import com.sun.patchpro.util.FailedStateException;
import com.sun.patchpro.util.GroupPatchBundleInstaller;
import com.sun.patchpro.util.GroupPatchBundleRemover;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.InvalidStartingStateException;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.MalformedStateException;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.NoSuchStateException;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.ProxyServer;

import java.io.File;
import java.net.Authenticator;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class PatchProModel implements PatchPro, SequencerListener, RealizationDetectorListener, Messagable {

	/**
	 * Chosen in the constructor and given this model. start(from, to) runs a range of numbered
	 * states, getActionResult(n) returns a state's result object and getStateResult(n) its status
	 * code.
	 */
	protected PatchProStateMachine stateMachine;
	protected PatchProLog log;
	protected PatchListImpl patchList;
	protected GroupPatchBundleInstaller patchInstaller;
	protected GroupPatchBundleRemover patchRemover;
	private LocalizedMessages msgcat;
	/**
	 * Stays null until initializeInteractiveDetectors runs; every interactive navigation method
	 * below dereferences it.
	 */
	protected InteractiveAnalyzer interactiveAnalyzer = null;
	/**
	 * Holds every message passed to criticalFailure, joined by newlines; null until the first one.
	 */
	protected String criticalFailureMsg;
	protected String[] ccList = { "" };
	/**
	 * Only the most recent failure is kept, because each setPatchProFailure call overwrites it;
	 * getPatchProFailure substitutes a placeholder while it is null.
	 */
	private Throwable thrownFailure = null;
	protected PatchProProperties properties;
	protected HostAnalyzer hostAnalyzer;
	/**
	 * Set by initializeModel; it becomes false only when the property is present and not exactly
	 * "true".
	 */
	private boolean downloadAuthenticate = true;
	private MailerImpl mailerImpl;
	/**
	 * Filled by installPatches error paths and by the install worker's finally block; null before
	 * either has run.
	 */
	private Collection patchProExceptions;
	/**
	 * Set by setInstallHost from an associate lookup and cleared, together with the address, by
	 * resetInstallHost.
	 */
	private Host hostToInstall = null;
	private String hostToInstallAddress = null;
	/**
	 * Created and installed as the JVM default Authenticator only when both proxy user and
	 * password are non-empty.
	 */
	private ServerProxyAuthenticator serverProxyAuthenticator = null;
	protected File patchDirectory;
	/**
	 * The list that installPatches resolved, either given by the caller or taken from
	 * getNeededPatches, before it is copied into the host's session data.
	 */
	PatchList patchesToInstall;
	protected File backoutDirectory;
	protected GroupPatchSequencer sequencer;
	protected GroupPatchDBBuilder dbBuilder;
	protected GroupPatchDownloader patchDownloader;
	protected Locale locale;
	/**
	 * True when the host came from setHost or from downloadPatches creating an empty Host, false
	 * after local detection. Installation, host getters and the install worker branch on it.
	 */
	protected boolean hostIsExternal = false;
	/**
	 * targetHost is the mutable locally detected host and is null after setHost.
	 * readOnlyTargetHost is the host every lookup, download and install uses. After runTargetInfo
	 * both refer to the same object.
	 */
	protected Host targetHost;
	protected ReadOnlyHost readOnlyTargetHost = null;
	private PatchListImpl sequencerResult;
	private PatchListImpl downloadResult;
	private PatchListImpl installResult;
	/**
	 * Each Percentage below is recreated at 0 by initializeProgress at the start of every
	 * operation. Workers write the stage values from event sources, and the update methods combine
	 * them into patchproProgress.
	 */
	private Percentage patchproProgress; // overall progress
	public Percentage baseDataDetectorProgress; // abbreviated host detection
	// progress
	public Percentage downloadPatchDBProgress; // database download progress
	public Percentage downloadDetectorsProgress; // detector download progress
	public Percentage realizationDetectorProgress; // realization detection
	// progress
	public Percentage realizationSetProgress; // realization detection progress
	public Percentage sequencerProgress; // sequencer progress
	public Percentage downloadPatchProgress; // patch download progress
	public Percentage installPatchProgress; // patch installation progress
	public Percentage undoLastSessionProgress; // undo last session
	// progress
	InnerSequencerThread innerSequencerThread;
	InnerDownloadPatchThread innerDownloadPatchThread;
	InnerInstallPatchThread innerInstallPatchThread;
	InnerUndoLastSessionThread innerUndoLastSessionThread;
	/**
	 * Lists for the listener types this model dispatches itself. DownloadPatchDB, BaseDataDetector
	 * and RealizationDetector listeners are handed straight to dbBuilder or hostAnalyzer by
	 * addListener instead.
	 */
	private Vector patchproListeners = new Vector();
	private Vector downloadDetectorsListeners = new Vector();
	private Vector downloadPatchDBListeners = new Vector();
	private Vector baseDataDetectorListeners = new Vector();
	private Vector realizationDetectorListeners = new Vector();
	private Vector sequencerListeners = new Vector();
	private Vector downloadPatchListeners = new Vector();
	private Vector installPatchListeners = new Vector();
	private Vector undoLastSessionListeners = new Vector();
	/**
	 * Stage-completion flags shared by the model and its workers. Each worker's setModel clears
	 * its own stage's flag, and the sequencer, download and install workers read the earlier flags
	 * to decide their restarted mode.
	 */
	protected boolean baseDataDetectorsDone = false;
	protected boolean downloadDetectorsDone = false;
	protected boolean downloadSetDone = false;
	protected boolean downloadPatchDBDone = false;
	protected boolean realizationDetectorsDone = false;
	protected boolean sequencerDone = false;
	protected boolean downloadPatchDone = false;
	protected boolean installPatchDone = false;
	protected boolean undoLastSessionDone = false;
	/**
	 * Set true by the abbreviated-host and undo operations and false by the others; read through
	 * isAbbreviatedHost.
	 */
	protected boolean hostIsAbbreviated = false;
	private boolean sessionIsUndo = false;
	protected boolean buildingDatabaseOnly = false;
	/**
	 * Static, so setInteractive on one model changes every model in the JVM. When false, the
	 * install worker sends a status e-mail after installing.
	 */
	private static boolean modelIsInteractive = true;
	PatchListImpl downloadedPatchList = null;
	/**
	 * Becomes true only when populateHostForUndo gets through all three remover checks without an
	 * exception.
	 */
	private boolean sessionIsUndoable = false;

	/**
	 * Creates the model: sets up logging, SSL and proxy settings, the state
	 * machine and the mailer, then initializes the model.
	 */

	public PatchProModel(PatchProProperties properties) throws PatchProException {

		// Stored first because logging, the locale, the keystore check and the state machine below
		// all read it.
		this.properties = properties;
		log = PatchProLog.getInstance();

		// A logger setup failure is only logged through the existing log instance, and
		// construction continues.
		try {
			String logLevelProperty = properties.getProperty("patchpro.log.file", "system");
			log.setLogger(new ApplicationLog(logLevelProperty));
		} catch (Exception e) {
			log.printStackTrace(this, 3, e);
		}

		// Message catalog for the locale the properties report.
		msgcat = new LocalizedMessages(this.properties.getLocale());

		// A missing or empty keystore location aborts construction before any system property is
		// changed.
		String keystoreLoc = properties.getProperty("patchpro.security.kslocation");
		if (keystoreLoc == null || keystoreLoc.compareTo("") == 0) {
			throw new PatchProException("Critical failure. Unable to determine keystore location.");
		} else {
			// These are process-wide system properties, so they affect every URL connection in the
			// JVM, not just this model's.
			System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
			System.setProperty("javax.net.ssl.trustStore", keystoreLoc);


			String username = properties.getProperty("patchpro.proxy.user", "");
			String pass = properties.getProperty("patchpro.proxy.passwd", "");

			// Both values must be non-null and non-empty; with only one set, no Authenticator is
			// installed and the JVM default stays as it was.
			if (username != null && username.compareTo("") != 0 && pass != null
					&& pass.compareTo("") != 0) {
				serverProxyAuthenticator = new ServerProxyAuthenticator(username, pass);
				Authenticator.setDefault(serverProxyAuthenticator);
			}

			String proxyServerHost = properties.getProperty("patchpro.proxy.host");
			String proxyServerPort = properties.getProperty("patchpro.proxy.port");
			// Host and port are both required, and the same pair is applied to https and http so
			// both protocols use the proxy.
			if (proxyServerHost != null && proxyServerPort != null) {
				System.setProperty("https.proxyHost", proxyServerHost);
				System.setProperty("https.proxyPort", proxyServerPort);

				System.setProperty("http.proxyHost", proxyServerHost);
				System.setProperty("http.proxyPort", proxyServerPort);

			}

			// Only the exact value "true" selects the test-point subclass; both classes receive
			// the properties and this model.
			if (properties.getProperty("patchpro.debug").compareTo("true") == 0)
				stateMachine = new PatchProStateMachineTestPoint(properties, this);
			else
				stateMachine = new PatchProStateMachine(properties, this);

			//
			// We instantiate the mailer.
			//
			try {
				mailerImpl = new MailerImpl();
			} catch (Exception e) {
				log.printStackTrace(this, 3, e);
			}
			// Errors from initializeModel are mapped to specific exceptions. A
			// MalformedStateException becomes a PatchProException naming the faulty state. A
			// PatchServerProxyException with a target cause becomes a typed exception carrying
			// that cause. Every other case falls through to the generic PatchProException at the
			// end.
			try {
				initializeModel();
			} catch (MalformedStateException e) {
				log.printStackTrace(this, 2, e);
				throw new PatchProException("Critical failure.  State machine" + " has faulty state " + e.getMessage());
			} catch (Exception e) { // Check for PatchServerProxyException
				log.printStackTrace(this, 2, e);

				if (e instanceof PatchServerProxyException) {

					// The proxy exception wraps the provider failure; only its wrapped target
					// decides the exception type.
					Throwable targetException = ((PatchServerProxyException) e).getTargetException();

					if (targetException != null) {

						if (targetException instanceof ServerPatchServiceProviderException) {

							// A server provider reason code of 6 is reported as
							// PatchProSigningCertRevokedException. Any other code, a file-system
							// provider failure or an unknown target type all become
							// PatchProInstantiationException with the same message keys.
							if (((ServerPatchServiceProviderException) targetException).getReasonCode() == 6) {
								throw new PatchProSigningCertRevokedException(
										"PatchProSigningCertRevokedException",
										"PatchProSigningCertRevokedException.MESSAGE",
										"PatchProSigningCertRevokedException.REMEDY",
										2, targetException);
							} else {
								throw new PatchProInstantiationException(
										"PatchProInstantiationException",
										"PatchProInstantiationException.MESSAGE",
										"PatchProInstantiationException.REMEDY",
										2, targetException);
							}

						} else if (targetException instanceof FileSystemPatchServiceProviderException) {

							throw new PatchProInstantiationException(
									"PatchProInstantiationException",
									"PatchProInstantiationException.MESSAGE",
									"PatchProInstantiationException.REMEDY",
									2, targetException);

						} else {
							
							throw new PatchProInstantiationException(
									"PatchProInstantiationException",
									"PatchProInstantiationException.MESSAGE",
									"PatchProInstantiationException.REMEDY",
									2, targetException);
						}
					}

				}


				// Reached for non-proxy failures and for a proxy exception whose target is null.
				throw new PatchProException("Critical failure.  PatchProModel instantiation error " + e.getMessage());
			}
		}
	}

	/**
	 * This method intialize the model to start state
	 * 
	 */
	public synchronized void initializeModel() throws Exception {

		// The returned ProxyServer instance is not kept here.
		ProxyServer.getInstance();
		// Calling this again replaces hostAnalyzer and dbBuilder. Listeners added earlier through
		// addListener are forwarded to these objects, so they stay on the discarded ones.
		hostAnalyzer = new HostAnalyzer();
		// Built with no host; resetInstallHost later rebuilds it bound to targetHost.
		dbBuilder = new GroupPatchDBBuilder((ReadOnlyHost) null);

		downloadAuthenticate = (properties.getProperty("patchpro.patch.download.authenticate", "true").equals("true") ? true
				: false);
		// Installer and remover both receive this model and are reused by every install and undo
		// operation.
		patchInstaller = new GroupPatchBundleInstaller(this);
		patchRemover = new GroupPatchBundleRemover(this);
		properties.getProperty("patchpro.sun.user");
		properties.getProperty("patchpro.sun.passwd");
	}

	/**
	 * Initializes the patchpro database.
	 * 
	 */
	public void initializeDatabase() {

		// Progress objects are reset before the worker exists, so its callbacks write into the
		// fresh Percentage objects.
		initializeProgress();
		hostIsAbbreviated = false;
		// Stays true until the worker's finally block clears it, so isBuildingDBOnly reports true
		// for the whole run.
		buildingDatabaseOnly = true;

		// setModel must come between construction and start: it sets the model reference the
		// callbacks use and clears downloadPatchDBDone. This worker runs states 0 to 4.
		InnerInitializeDatabaseThread innerThread = new InnerInitializeDatabaseThread(
				this);

		innerThread.setModel(this);
		innerThread.start();

	}

	/**
	 * Generates an abbreviated host.
	 * 
	 */
	public void generateAbbreviatedHost() {

		// The worker runs states 0 to 5 and reports progress from the base-data detectors alone.
		initializeProgress();
		hostIsAbbreviated = true;

		InnerAbbreviatedHostThread innerThread = new InnerAbbreviatedHostThread(
				this);

		innerThread.setModel(this);
		innerThread.start();

	}

	/**
	 * Get the undo session info
	 * 
	 */
	public void getUndoSessionInfo() {

		// Uses the undo worker with end state 8, so it runs states 0 through 8 only.
		// undoLastSession leaves the end unset and calls start(0).
		initializeProgress();
		hostIsAbbreviated = true;
		sessionIsUndo = true;

		InnerUndoLastSessionThread innerThread = new InnerUndoLastSessionThread(
				this);

		innerThread.setModel(this);
		innerThread.setEndState(8);
		innerThread.start();

	}
	/**
	 * Whether the last session can be undone or not
	 * 
	 */
	public void mayUndo() throws UndoNotPermittedException, NoUndoElementsException {
		// Delegates to the remover with the current host; the two exceptions report why undo is
		// refused.
		patchRemover.mayUndo(readOnlyTargetHost);
	}
	/**
	 * Undo the last session
	 * 
	 */
	public void undoLastSession() {

		// Same flags as getUndoSessionInfo, but no end state is set, so the worker calls the
		// single-argument start from state 0.
		initializeProgress();
		hostIsAbbreviated = true;
		sessionIsUndo = true;

		InnerUndoLastSessionThread innerThread = new InnerUndoLastSessionThread(
				this);

		innerThread.setModel(this);
		innerThread.start();

	}

	/**
	 * Analyze the system for installed patches and available patches
	 * 
	 */
	public void analyzeHost() {

		// The worker's setModel clears four done flags, so a new analysis counts every stage from
		// zero, and it runs states 0 to 7.
		initializeProgress();
		hostIsAbbreviated = false;

		InnerAnalyzeHostThread innerThread = new InnerAnalyzeHostThread(this);

		innerThread.setModel(this);
		innerThread.start();

	}

	/**
	 * Assess the system for required patches
	 * 
	 */
	public void assessNeededPatches() {

		initializeProgress();
		hostIsAbbreviated = false;

		// Only state 10 is requested. setModel compares the four earlier done flags to choose
		// between progress from the sequencer alone and an average over five stages.
		innerSequencerThread = new InnerSequencerThread(this);

		innerSequencerThread.setModel(this);
		innerSequencerThread.start();
	}


	/**
	 * Download the explicitly specified patches to directory
	 */
	public void downloadPatches(PatchList patchList, File directory) {

		// The associates' downloads and the installer read the download directory property.
		this.patchDirectory = directory;
		properties.setProperty("patchpro.download.directory", directory.getPath());

		hostIsAbbreviated = false;

		// With no host yet, an empty Host is created, treated as external and given its own
		// downloader. When a host already exists, the existing downloader is reused.
		if (readOnlyTargetHost == null) {
			targetHost = new Host();
			readOnlyTargetHost = (ReadOnlyHost) targetHost;
			hostIsExternal = true;

			patchDownloader = new GroupPatchDownloader(this,
					readOnlyTargetHost);
		}

		// The destination and required list are written into the host's session data before the
		// patch list is forced, so the download step sees the caller's list, not the sequencer's.
		readOnlyTargetHost.getSessionData().setLatestDownloadDestination(
				this.patchDirectory);

		readOnlyTargetHost.getSessionData().setPatchesRequired(patchList);

		stateMachine.forcePatchList();

		// Progress is reset after the host setup but before the worker starts, which runs state 11
		// only.
		initializeProgress();

		innerDownloadPatchThread = new InnerDownloadPatchThread(this);

		innerDownloadPatchThread.setModel(this);
		innerDownloadPatchThread.start();
	}
	
	
	/**
	 * Download patches to the configured download directory
	 */
	public void downloadPatches(boolean downloadAll) {

		hostIsAbbreviated = false;

		// Only when downloadAll is set is the patch list forced before downloading.
		if (downloadAll) {

			stateMachine.forcePatchList();
		}

		// Always reread from the property, so a directory passed earlier to the two-argument
		// overload or to installPatches persists here, because those wrote it into the property.
		this.patchDirectory = new File(properties.getProperty("patchpro.download.directory"));

		initializeProgress();

		innerDownloadPatchThread = new InnerDownloadPatchThread(this);

		innerDownloadPatchThread.setModel(this);
		innerDownloadPatchThread.start();
	}


	/**
	 * Download patches to the configured download directory
	 */
	public void downloadPatches() {

		// Delegates with false, so the patch list is not forced.
		downloadPatches(false);

	}	

	/**
	 * Install the needed patches from the configured install directory
	 */
	public void installPatches() {

		// Null arguments mean: use getNeededPatches, the configured download directory and no
		// backout directory.
		installPatches(null, (File) null, (File) null);

	}

	/**
	 * Install the needed patches, keeping backout data in the given directory
	 */
	public void installPatches(File backoutDirectory) {

		// Keeps the needed list and configured directory but records a backout directory.
		installPatches(null, (File) null, backoutDirectory);

	}

	/**
	 * Install patches (Explicitly specifying patch list and download directory)
	 */
	public void installPatches(PatchList patchList, File patchDirectory) {

		// Uses the caller's list and directory with no backout directory.
		installPatches(patchList, patchDirectory, (File) null);

	}

	/**
	 * Install patches (Explicitly specifying patch list and download directory)
	 */
	public void installPatches(PatchList patchList, File patchDirectory,
			File backoutDirectory) {

		// A caller's list always wins; otherwise the needed list is read from the current host.
		if (patchList != null) {

			patchesToInstall = patchList;

		} else {

			try {

				// Any failure here is ignored, so patchesToInstall keeps whatever value it held
				// before this call, possibly null.
				patchesToInstall = getNeededPatches();

			} catch (Exception e) {

				// ignore

			}

		}

		if (patchDirectory == null) {

			// The same rule applies here: the download directory property must be set when no
			// directory is given.
			this.patchDirectory = new File(properties.getProperty("patchpro.download.directory"));

		} else {

			// The installer reads its source directory from the download directory property.
			this.patchDirectory = patchDirectory;
			properties.setProperty("patchpro.download.directory", patchDirectory.getPath());

		}

		// Stored even when null, replacing any earlier backout directory.
		this.backoutDirectory = backoutDirectory;

		initializeProgress();

		// The worker is created before the host checks so that each error path can report through
		// its installPatchFailed. That records the failure and sends a failed event without the
		// thread ever starting, so no done event follows on those paths.
		innerInstallPatchThread = new InnerInstallPatchThread(this);

		innerInstallPatchThread.setModel(this);
		hostIsAbbreviated = false;

		// force the statemachine to rebuild the appended patch list
		stateMachine.forcePatchList();

		// if we are installing to a target host, then
		// set up the host to install the patch list
		// else error out
		//
		if (hostIsExternal) {

			// Every error path below shares this remedy key and differs only in the message key.
			String errorRemedyID = "InternalErrorException.REMEDY";
			String errorMessageID = null;

			// An external install needs a host from setHost or downloadPatches; without one the
			// install is refused with NOHOST_MESSAGE.
			if (readOnlyTargetHost == null) {

				errorMessageID = "InternalErrorException.NOHOST_MESSAGE";

				InternalErrorException ie = new InternalErrorException(
						"InternalErrorException", errorMessageID,
						errorRemedyID, 3);

				InstallPatchEvent ipe = new InstallPatchEvent(this,
						errorMessageID);

				setPatchProFailure(ie);
				Vector exceptions = new Vector();
				exceptions.add(ie);
				setPatchProExceptions(exceptions);

				innerInstallPatchThread.installPatchFailed(ipe);
				return;

			} else {

				try {

					// Detects the base of the machine this code runs on and compares four fields
					// with the external host's. For example, a matching OS and release but a
					// different architecture string still refuses the install with
					// WRONGHOST_MESSAGE.
					Host host = hostAnalyzer.getTargetBase();
					if (host.getOperatingSystem().compareTo(
							readOnlyTargetHost.getOperatingSystem()) != 0
							|| host.getOSRelease().compareTo(
									readOnlyTargetHost.getOSRelease()) != 0
							|| host.getPlatform().compareTo(
									readOnlyTargetHost.getPlatform()) != 0
							|| host.getArchitecture().compareTo(
									readOnlyTargetHost.getArchitecture()) != 0) {

						errorMessageID = "InternalErrorException.WRONGHOST_MESSAGE";

						InternalErrorException ie = new InternalErrorException(
								"InternalErrorException", errorMessageID,
								errorRemedyID, 3);

						InstallPatchEvent ipe = new InstallPatchEvent(this,
								errorMessageID);

						setPatchProFailure(ie);
						Vector exceptions = new Vector();
						exceptions.add(ie);
						setPatchProExceptions(exceptions);

						innerInstallPatchThread.installPatchFailed(ipe);

						return;
					}

					// The chosen list reaches the external host's session data only after all four
					// fields match.
					readOnlyTargetHost.getSessionData().setPatchesRequired(patchesToInstall);

				} catch (DetectorFailedException e2) {

					// A detector failure while reading the local base refuses the install with its
					// own message key.
					errorMessageID = "InternalErrorException.DETECTOR_MESSAGE";

					InternalErrorException ie = new InternalErrorException(
							"InternalErrorException", errorMessageID,
							errorRemedyID, 3);

					InstallPatchEvent ipe = new InstallPatchEvent(this,
							errorMessageID);

					setPatchProFailure(ie);
					Vector exceptions = new Vector();
					exceptions.add(ie);
					setPatchProExceptions(exceptions);

					innerInstallPatchThread.installPatchFailed(ipe);

					return;

				}

			}

		} else {

			// This branch runs only while hostIsExternal is false; targetHost is set by local
			// analysis and stays null until then.
			if (targetHost == null) {

				InternalErrorException ie = new InternalErrorException(
						"InternalErrorException", "InternalErrorException.NOHOST_MESSAGE",
						"InternalErrorException.REMEDY", 3);

				InstallPatchEvent ipe = new InstallPatchEvent(this,
						"InternalErrorException.NOHOST_MESSAGE");

				setPatchProFailure(ie);
				Vector exceptions = new Vector();
				exceptions.add(ie);
				setPatchProExceptions(exceptions);

				innerInstallPatchThread.installPatchFailed(ipe);
				return;
			}

			// For a locally detected host, the chosen list goes straight into its session data.
			targetHost.getSessionData().setPatchesRequired(patchesToInstall);

		}

		// start a thread for installation
		innerInstallPatchThread.start();

	}

	public void setInteractive(boolean interactive) {

		// Writes the static field, so the change applies to every model instance.
		modelIsInteractive = interactive;

	}

	public boolean isInteractive() {

		return modelIsInteractive;

	}

	/**
	 * This returns if the host is abbreviated
	 * 
	 */
	public boolean isAbbreviatedHost() {

		return hostIsAbbreviated;

	}

	/**
	 * This returns if the session is an undo session
	 * 
	 */
	public boolean isUndoSession() {

		return sessionIsUndo;

	}

	/**
	 * This returns if the model is being used just for initializing the db
	 * 
	 */
	public boolean isBuildingDBOnly() {

		return buildingDatabaseOnly;

	}

	/**
	 * Get session properties
	 */
	public Properties getSessionProperties() {

		// Returns a new object on every call.
		return new SessionProperties();

	}

	/**
	 * This method returns the original PatchProFailure from PatchPro core, or
	 * an "Unknown Failure" exception if none was recorded.
	 * 
	 * @return thrownFailure
	 */
	public Throwable getPatchProFailure() {

		// Never returns null: with nothing recorded, a new "Unknown Failure" exception is made on
		// each call.
		if (thrownFailure == null)
			return (new Exception("Unknown Failure"));

		return thrownFailure;
	}

	/**
	 * The shared builder for both public overloads; it rejects a null host, which covers an
	 * associate lookup that returned null.
	 */
	private synchronized PatchAccumulator getPatchAccumulator(ReadOnlyHost host) throws NoResultException {

		if (host == null)
			throw new NoResultException("Couldn't find the host object");

		return new PatchAccumulator(host, locale);

	}
	/**
	 * whether the session is undoable or not
	 * 
	 */
	public boolean isSessionUndoable() {
		return (sessionIsUndoable);
	}

	/**
	 * Get patch accumulator
	 */
	public PatchAccumulator getPatchAccumulator(String hostname)
			throws NoResultException {

		// Checked first because the associate lookup below goes through the target host.
		if (readOnlyTargetHost == null)

			throw new NoResultException("Couldn't find the host object");

		ReadOnlyHost host;

		try {

			// A NoSuchFieldException keeps its own message, while a missing associate gets a
			// message naming the address; both become NoResultException.
			host = readOnlyTargetHost.getAssociateByAddress(hostname);

		} catch (NoSuchFieldException e1) {
			
			throw new NoResultException(e1.getMessage());
			
		} catch (NoSuchObjectException e2) {
			
			throw new NoResultException("No associate at " + hostname);

		}

		return getPatchAccumulator(host);

	}
	/**
	 * Get the patch accumulator from target host
	 * 
	 */
	public PatchAccumulator getPatchAccumulator() throws NoResultException {

		// Uses the target host itself rather than one of its associates.
		if (readOnlyTargetHost == null)

			throw new NoResultException("Couldn't find the host object");

		return getPatchAccumulator(readOnlyTargetHost);

	}
	/**
	 * Get the required patch list
	 * 
	 */
	public PatchList getNeededPatches() throws NoResultException {

		// Reads the list straight from session data and casts it to PatchListImpl. It does not
		// check whether a host exists.
		return (PatchListImpl) readOnlyTargetHost.getSessionData().getPatchesRequired();

	}

	public PatchList getNeededPatches(String hostname)
			throws NoResultException {

		// Every failure, whether no host, no associate at the address or a failed cast, is
		// reported as the same NoResultException.
		try {

			return (PatchListImpl) readOnlyTargetHost.getAssociateByAddress(hostname).getSessionData().getPatchesRequired();

		} catch (Exception e) {

			throw new NoResultException("No patch list for host at " + hostname);

		}

	}
	/**
	 * Get the unavailable patch list
	 * 
	 */
	public PatchList getUnavailablePatches() throws NoResultException {

		// Starts empty, so if both merges fail the caller gets an empty list rather than an
		// exception.
		PatchListImpl unavailablePatches = new PatchListImpl();
		SessionData sessionData;
		try {
			// State 11's action result is treated as a host, and its session data supplies the
			// lists.
			sessionData = ((ReadOnlyHost) stateMachine.getActionResult(11)).getSessionData();

		} catch (NoSuchStateException e) {
			throw new NoResultException("Couldn't find the state");
		}

		// Each merge is guarded separately, so a failure in one still keeps the other's patches.
		try {
			unavailablePatches.merge(sessionData.getPatchesUnavailable());
		} catch (Exception e) {
			/* ignored */
		}

		try {
			unavailablePatches.merge(sessionData
					.getPatchesCorruptOnDownload());
		} catch (Exception e1) {
			/* ignored */
		}

		return (unavailablePatches);

	}
	/**
	 * Get the uninstalled patches
	 * 
	 */
	public PatchList getUninstalledPatches() throws NoResultException {
		try {
			// State 12's action result is returned as the patch list.
			return ((PatchList) stateMachine.getActionResult(12));
		} catch (NoSuchStateException e) {
			throw new NoResultException("Couldn't find the state");
		}
	}
	/**
	 * Set a host at the root of the state machine
	 * 
	 */
	public void setHost(ReadOnlyHost host) {

		// Order matters: initializeHostData needs the host, and it also builds a new
		// patchDownloader from readOnlyTargetHost, so the field is assigned first. targetHost is
		// cleared because the host is not locally detected.
		readOnlyTargetHost = host;

		initializeHostData(readOnlyTargetHost);

		targetHost = null;

		hostIsExternal = true;

		// The state machine gets the same host after its session data has been initialized.
		stateMachine.forceHost(readOnlyTargetHost);

	}

	/**
	 * Get abbreviated host
	 * 
	 */
	public ReadOnlyHost getAbbreviatedHost() throws NoResultException {
		
		// For a locally detected host, the value is reread from state 1's action result and cached
		// in readOnlyTargetHost. An external host is returned as set.
		if (!hostIsExternal) {
			try {

				readOnlyTargetHost = (ReadOnlyHost) stateMachine.getActionResult(1);

			} catch (NoSuchStateException e) {
				throw new NoResultException("Couldn't find the state");
			} catch (NoResultException e1) {
				throw e1;
			}
		}
		return readOnlyTargetHost;
	}

	/**
	 * Get the host
	 * 
	 */
	public ReadOnlyHost getHost() throws NoResultException {
	
		// Same logic as getAbbreviatedHost: state 1's result when detected locally, the stored
		// host otherwise.
		if (!hostIsExternal) {
			try {

				readOnlyTargetHost = (ReadOnlyHost) stateMachine
						.getActionResult(1);

			} catch (NoSuchStateException e) {
				throw new NoResultException("Couldn't find the state");
			} catch (NoResultException e1) {
				throw e1;
			} 
		}
		return readOnlyTargetHost;
	}
	
	/**
	 * Evaluate patch list expression from target host
	 * 
	 */
	public Enumeration evaluatePatchListExpression(String patchListExpression)
			throws NoResultException, ParseError {

		// Evaluates against the target host itself, so a null expression or parse error reaches
		// the caller.
		return (evaluatePatchListExpression(patchListExpression,
				readOnlyTargetHost));

	}

	public Enumeration evaluatePatchListExpression(String patchListExpression,
			String hostname) throws NoResultException, ParseError {

		Enumeration enumeration;
		// Any Exception, including a missing associate or a parse error, yields an empty
		// enumeration, so a bad address looks the same as an expression that matched nothing.
		try {
			enumeration = (evaluatePatchListExpression(patchListExpression,
					readOnlyTargetHost.getAssociateByAddress(hostname)));

		} catch (Exception e) {
			enumeration = new Vector().elements();
		}

		return (enumeration);

	}
	/**
	 * Evaluates a patch list expression for the given host. An expression
	 * containing "(" is handed to the host's interpreter; otherwise it is
	 * read as a space-separated list of patch IDs. Malformed IDs are logged
	 * and skipped.
	 * 
	 */
	private Enumeration evaluatePatchListExpression(
			String patchListExpression, ReadOnlyHost host)
			throws NoResultException, ParseError {

		Vector result = new Vector();
		String[] patchListArray = new String[0];
		// The interpreter is fetched before the null-expression check, so the host's session data
		// must already hold an interpreter.
		HostSpecificInterpreter interpreter = host.getSessionData().getInterpreter();

		if (patchListExpression == null)

			throw new ParseError("Expression is null.");

		// An empty string skips both paths and returns an empty enumeration.
		if (patchListExpression.compareTo("") != 0) {

			// Any "(" anywhere sends the whole expression to the interpreter; there is no mixing
			// of the two forms.
			if (patchListExpression.indexOf("(") > -1)
				patchListArray = interpreter.getPatchList(patchListExpression);
			else {

				StringTokenizer st = new StringTokenizer(patchListExpression,
						" ");
				// countTokens sizes the array exactly. StringTokenizer skips runs of spaces, so "A
				// B" still gives two tokens and no empty entries.
				patchListArray = new String[st.countTokens()];

				int i = 0;
				while (st.hasMoreTokens()) {

					patchListArray[i++] = st.nextToken();

				}

			}

		}

		// Each token is turned into a PatchID. A token the constructor rejects is logged and
		// dropped, so "A bad B" returns two IDs if "bad" is malformed.
		for (int j = 0; j < patchListArray.length; j++) {

			PatchID id;
			try {

				id = new PatchID(patchListArray[j]);
				result.add(id);

			} catch (MalformedPatchException e) {

				log.println(this, 4, "PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + e.getMessage());
				log.printStackTrace(this, 4, e);

			}
		}

		return result.elements();

	}

	/**
	 * Evaluates an exit code expression with the target host's interpreter.
	 */
	public int getExitCode(String expression) throws NoResultException,
			ParseError {

		// Uses the target host itself, so interpreter errors propagate to the caller.
		return (getExitCode(expression, readOnlyTargetHost));

	}

	public int getExitCode(String expression, String hostname)
			throws NoResultException, ParseError {

		int result;
		try {

			// Any failure maps to -1, which callers cannot tell apart from an interpreter that
			// itself returned -1.
			result = getExitCode(expression, readOnlyTargetHost.getAssociateByAddress(hostname));

		} catch (Exception e) {

			result = -1;

		}

		return (result);

	}

	private int getExitCode(String expression, ReadOnlyHost host)
			throws NoResultException, ParseError {

		// The exit code comes entirely from the host's interpreter.
		HostSpecificInterpreter interpreter = host.getSessionData().getInterpreter();

		return (interpreter.getExitCode(expression));

	}

	/*
	 * Listeners
	 */

	public void addListener(PatchProListener listener) {
		// Each add or remove locks only the vector it changes.
		synchronized (patchproListeners) {
			patchproListeners.addElement(listener);
		}
	}

	public void addListener(DownloadDetectorsListener listener) {
		synchronized (downloadDetectorsListeners) {
			downloadDetectorsListeners.addElement(listener);
		}
	}

	public void addListener(DownloadPatchDBListener listener) {
		// Forwarded to the current dbBuilder, so these listeners follow whichever builder instance
		// exists at registration time.
		dbBuilder.addListener(listener);
	}

	public void addListener(BaseDataDetectorListener listener) {
		// Both detector listener types are forwarded to the current hostAnalyzer rather than kept
		// here.
		hostAnalyzer.addListener(listener);
	}

	public void addListener(RealizationDetectorListener listener) {
		hostAnalyzer.addListener(listener);
	}

	public void addListener(SequencerListener listener) {
		synchronized (sequencerListeners) {
			sequencerListeners.addElement(listener);
		}
	}

	public void addListener(DownloadPatchListener listener) {
		synchronized (downloadPatchListeners) {
			downloadPatchListeners.addElement(listener);
		}
	}

	public void addListener(InstallPatchListener listener) {
		synchronized (installPatchListeners) {
			installPatchListeners.addElement(listener);
		}
	}

	public void removeListener(PatchProListener listener) {
		synchronized (patchproListeners) {
			patchproListeners.removeElement(listener);
		}
	}

	public void removeListener(DownloadDetectorsListener listener) {
		synchronized (downloadDetectorsListeners) {
			downloadDetectorsListeners.removeElement(listener);
		}
	}

	public void removeListener(DownloadPatchDBListener listener) {
		dbBuilder.removeListener(listener);
	}

	public void removeListener(BaseDataDetectorListener listener) {
		hostAnalyzer.removeListener(listener);
	}

	public void removeListener(RealizationDetectorListener listener) {
		hostAnalyzer.removeListener(listener);
	}

	public void removeListener(SequencerListener listener) {
		synchronized (sequencerListeners) {
			sequencerListeners.removeElement(listener);
		}
	}

	public void removeListener(DownloadPatchListener listener) {
		synchronized (downloadPatchListeners) {
			downloadPatchListeners.removeElement(listener);
		}
	}

	public void removeListener(InstallPatchListener listener) {
		synchronized (installPatchListeners) {
			installPatchListeners.removeElement(listener);
		}
	}

	/*
	 * Interactive realization detectors
	 */
	public void initializeInteractiveDetectors() {
		// Built on targetHost, which is null after setHost. Each navigation method below delegates
		// to this analyzer, so this must be called first.
		interactiveAnalyzer = new InteractiveAnalyzer(targetHost);
	}

	public synchronized InteractionSet nextInteractiveDetector()
			throws NoMoreDetectorsException, DetectorFailedException {
		// Synchronized, unlike the other navigation methods that share the same analyzer.
		return interactiveAnalyzer.nextInteractiveDetector();
	}

	public InteractionSet priorInteractiveDetector()
			throws NoMoreDetectorsException, DetectorFailedException {
		return interactiveAnalyzer.priorInteractiveDetector();
	}

	public void setInteractionSet(InteractionSet details)
			throws DetectorFailedException {
		interactiveAnalyzer.setInteractionSet(details);
	}

	public boolean hasNextInteractiveDetector() {
		return interactiveAnalyzer.hasNextInteractiveDetector();
	}

	public boolean hasPriorInteractiveDetector() {
		return interactiveAnalyzer.hasPriorInteractiveDetector();
	}

	public void finishedInteractiveDetectors() {
		// Ends the interactive pass on the analyzer; the analyzer reference itself is kept.
		interactiveAnalyzer.finished();
	}

	/*
	 * Verb methods
	 */
	public void begin() {
	}

	public synchronized Host runTargetInfo() {
		try {
			// Both host fields are replaced by the freshly detected base, and the host is marked
			// as locally detected.
			targetHost = hostAnalyzer.getTargetBase();
			readOnlyTargetHost = targetHost;
			hostIsExternal = false;

			// Also rebuilds patchDownloader for this host.
			initializeHostData(readOnlyTargetHost);

		} catch (Exception e) {
			// On failure, the error is logged and recorded as a critical failure, and a failed
			// event goes out. The method still returns targetHost, which keeps its earlier value
			// if detection itself threw.
			log.printStackTrace(this, 2, e);
			throwCriticalFailure("Critical failure. " + e.getMessage());
		}

		return targetHost;
	}

	/*
	 * For both hosts and associates, data structures will be created in the
	 * SessionData object
	 */
	private void initializeHostData(ReadOnlyHost host) {

		// The host and each associate get properties, a patch DB builder and an interpreter, in
		// that order.
		SessionData sessionData = host.getSessionData();

		sessionData.createProperties();
		sessionData.createPatchDBBuilder();
		sessionData.createInterpreter();

		Host associate;

		Enumeration associates = host.getAssociates();

		while (associates.hasMoreElements()) {

			associate = (Host) associates.nextElement();
			// Every host returned by getAssociates is flagged as an associate before its own
			// session data is set up.
			associate.markAsAssociate(true);

			sessionData = associate.getSessionData();

			sessionData.createProperties();
			sessionData.createPatchDBBuilder();
			sessionData.createInterpreter();

		}

		// The downloader is built from the readOnlyTargetHost field, not the parameter, so both
		// callers assign the field before calling.
		patchDownloader = new GroupPatchDownloader(this, readOnlyTargetHost);

	}

	public synchronized void createInterpreter() {
		try {
			// Rebuilds only interpreters, for the target host and each associate. Failures become
			// a critical failure rather than an exception.
			readOnlyTargetHost.getSessionData().createInterpreter();

			Enumeration associates = readOnlyTargetHost.getAssociates();

			while (associates.hasMoreElements()) {

				ReadOnlyHost host = (ReadOnlyHost) associates.nextElement();

				host.getSessionData().createInterpreter();

			}

		} catch (Exception e) {
			log.printStackTrace(this, 2, e);
			throwCriticalFailure("Critical failure. " + e.getMessage());
		}
	}

	public synchronized void downloadDetectors()
			throws DetectorLoadFailedException {

		try {
			// The model registers itself, starts the download, then polls every second until
			// downloadDetectorsDone is true. That flag is set by this model's own
			// realizationDetectorDone callback.
			hostAnalyzer.addListener((RealizationDetectorListener) this);

			hostAnalyzer.downloadDetectors();

			while (downloadDetectorsDone == false) {
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, is wrapped, recorded as the current
			// failure and rethrown.
			DetectorLoadFailedException dfe = new DetectorLoadFailedException(e);
			setPatchProFailure(dfe);
			throw dfe;
		}

		hostAnalyzer.removeListener((RealizationDetectorListener) this);

	}

	public ReadOnlyHost downloadPatchDB() throws Exception {

		try {

			// Builds the database for the current host; both catch paths record the failure and
			// rethrow the same exception unchanged.
			dbBuilder.buildDB(readOnlyTargetHost);

		} catch (DBBuilderFailedException e) {

			setPatchProFailure(e);

			throw e;

		} catch (Exception e) {

			setPatchProFailure(e);

			throw e;

		}

		return readOnlyTargetHost;

	}

	public void runBaseDataDetectors() {

		// Cleared before starting so the poll below waits for this run. The model does not
		// implement BaseDataDetectorListener, so the flag is set by a worker thread registered on
		// hostAnalyzer.
		baseDataDetectorsDone = false;

		try {

			hostAnalyzer.runBaseDataDetectors();

			while (baseDataDetectorsDone == false) {
				Thread.sleep(100);
			}
		} catch (Exception e) {

			// Failures are logged and recorded but not rethrown, so the caller continues.
			log.printStackTrace(this, 2, e);
			setPatchProFailure(e);

		}
		
	}

	public Host runRealizationDetectors() throws DetectorFailedException {
		try {
			hostAnalyzer.addListener((RealizationDetectorListener) this);
			hostAnalyzer.runRealizationDetectors();
			// The flag is set as soon as the call returns, independent of any done callback, and
			// the host is marked as locally detected.
			realizationDetectorsDone = true;
			hostIsExternal = false;

		} catch (Exception e) {
			setPatchProFailure(e);
			throw new DetectorFailedException(e.getMessage());
		}

		hostAnalyzer.removeListener((RealizationDetectorListener) this);

		// Returns targetHost, not readOnlyTargetHost.
		return targetHost;
	}

	public void populateHostForUndo(Host undoHost) throws UndoNotPermittedException, NoUndoElementsException {

		// Cleared first so that an exception from any of the three remover calls leaves the
		// session marked not undoable.
		sessionIsUndoable = false;
		patchRemover.populateHostPatchLists(undoHost);
		patchRemover.testUndoLast(undoHost);
		patchRemover.mayUndo(undoHost);
		sessionIsUndoable = true;

	}

	public ReadOnlyHost populateHostForDeferral(ReadOnlyHost host)
			throws NoDeferredDataException {

		// deferral data is not processed; the host is returned unchanged
		return (host);

	}

	public ReadOnlyHost runSequencer() throws Exception {

		// A new sequencer is built per run. The model registers as its listener, and its sequencer
		// callbacks relay events to the workers in sequencerListeners.
		sequencer = new GroupPatchSequencer(readOnlyTargetHost, locale);
		sequencer.addSequencerListener(this);
		try {

			sequencer.getPatchLists();

			// Set only when getPatchLists returns normally.
			sequencerDone = true;

		} catch (Error e) {

			// An Error is logged and turned into the same generic Exception as any other
			// Throwable, with sequencerDone still false.
			log.println(this, 3, "non-descript failure during sequencing. "
					+ e.getMessage());
			log.printStackTrace(this, 3, e);

			throw new Exception("Sequencer failed.");

		} catch (Throwable t) {

			// Any other Throwable is logged and turned into a plain Exception, with sequencerDone
			// still false.
			log.println(this, 3, "non-descript failure during sequencing. " + t.getMessage());
			log.printStackTrace(this, 3, t);

			throw new Exception("Sequencer failed.");
		} finally {
			// Runs on success and failure, so a later run never receives events from this
			// sequencer.
			sequencer.removeSequencerListener(this);
		}
		return readOnlyTargetHost;

	}

	public ReadOnlyHost performPatchDownload() throws Exception {

		log.println(this, 7, "Entering performPatchDownload...");

		// Exceptions from the downloader propagate unchanged; the done flag is set only after a
		// normal return.
		patchDownloader.downloadPatches();
		downloadPatchDone = true;

		return readOnlyTargetHost;
		
	}

	public ReadOnlyHost performPatchInstallation() {

		log.println(this, 7, "Entering performPatchInstallation...");

		try {

			// The host is cast to Host. An installer exception is only logged: installPatchDone
			// stays false, but the host is still returned.
			patchInstaller.install((Host) readOnlyTargetHost);

			installPatchDone = true;

		} catch (Exception e) {

			log.printStackTrace(this, 3, e);

		}

	
		return readOnlyTargetHost;
		
	}

	public ReadOnlyHost performUndoLastSession() {
		log.println(this, 7, "Entering performUndoLastSession...");
		try {
			// Undo works on targetHost, the locally detected host, and returns it. Exceptions are
			// only logged, leaving undoLastSessionDone false.
			patchRemover.undoLast(targetHost);
			undoLastSessionDone = true;
		} catch (Exception e) {
			log.printStackTrace(this, 3, e);
		} 
		return targetHost;
	}
	public void done() {
	}

	/*
	 * Interface methods
	 */
	public void realizationDetectorProgress(RealizationDetectorEvent event) {

		// The event source is cast to HostAnalyzer to read its realization progress, which is then
		// folded into the four-stage analyze average.
		realizationDetectorProgress = ((HostAnalyzer) event.getSource()).getRealizationProgress();

		updateAnalyzeHostProgress();

		dispatchPatchProProgressEvent(new PatchProEvent(this));

	}

	public void realizationDetectorDone(RealizationDetectorEvent event) {
		// Sets downloadDetectorsDone, the flag that ends the polling loop in downloadDetectors.
		downloadDetectorsDone = true;
		updateAnalyzeHostProgress();
	}

	public void realizationDetectorFailed(RealizationDetectorEvent event) {
		try {
			// Only the event's message survives, wrapped in a new Throwable that becomes the
			// current failure.
			Throwable failure = new Throwable(event.getErrorMessage());
			setPatchProFailure(failure);
			log.println(this, 3, "Realization set failed." + failure.getMessage());
			dispatchPatchProFailedEvent(new PatchProEvent(this));
		} catch (Exception e) {
			log.printStackTrace(this, 3, e);
		}
	}

	/**
	 * sets patchpro failure
	 */
	public void setPatchProFailure(Throwable failure) {
		thrownFailure = failure;
	}

	/**
	 * Any critical failure in core will cause this to be set.
	 */
	public void criticalFailure(String msg) {
		// Messages accumulate: "A" then "B" gives "A\nB". A null or empty current value is simply
		// replaced.
		if (criticalFailureMsg != null && criticalFailureMsg.compareTo("") != 0) {
			criticalFailureMsg += "\n" + msg;
		} else {
			criticalFailureMsg = msg;
		}
	}

	/**
	 * returns critical failure message
	 */
	public String getCriticalFailureMessage() {
		return criticalFailureMsg;
	}

	/**
	 * Logs the message, records it as a critical failure and notifies the
	 * PatchPro listeners of the failure.
	 */
	public void throwCriticalFailure(String msg) {
		// Logged at level 0, then recorded and announced; the method returns normally without
		// throwing.
		log.println(this, 0, msg);
		criticalFailure(msg);
		dispatchPatchProFailedEvent(new PatchProEvent(this));
	}

	/**
	 * cancels realization detectors
	 */
	public void cancelRealizationDetectors() {

		try {

			// Only a status of 1 for state 6 cancels the analyzer; any other status is just
			// logged.
			if (stateMachine.getStateResult(6) == 1) {

				hostAnalyzer.cancel();

			} else {

				log.println(this, 7, "Cancel called for realizationDetection, but not running.");

			}

		} catch (NoSuchStateException e) {

			log.printStackTrace(this, 7, e);

		}

	}

	/**
	 * cancels the sequencer if it is running
	 */
	public void cancelSequencer() {

		try {

			// Only a status of 1 for state 10 cancels the sequencer; a missing state is ignored.
			if (stateMachine.getStateResult(10) == 1) {

				sequencer.cancel();

			} else {

				log.println(this, 7, "Cancel called for Sequencer, but not running.");

			}

		} catch (NoSuchStateException e) {
			// we shouldn't ever get here.
		}

	}

	/**
	 * PatchPro's cancellation method
	 */
	public void shutdown() {

		// stops realization detectors
		try {
			// The analyzer is cancelled whatever state it is in. Any exception from this point on
			// is logged at level 4 and skips the remaining steps.
			if (hostAnalyzer != null)

				hostAnalyzer.cancel();

			cancelSequencer(); // stops sequencer

			if (stateMachine.getStateResult(10) == 2) {

			}

		} catch (Exception e) {

			log.println(this, 4, "Failed to shutdown." + e.getMessage());

		}

	}

	/*
	 * Nested classes
	 */
	private static class InnerInitializeDatabaseThread extends Thread implements
			DownloadPatchDBListener {

		/**
		 * owner is set by the constructor and used for the components. model stays null until
		 * setModel and is used by every callback and by the catch and finally blocks. Both always
		 * hold the same instance as used here.
		 */
		PatchProModel model = null;
		private final PatchProModel owner;
		
		private InnerInitializeDatabaseThread(PatchProModel model) {
			owner = model;
			this.model = null;
		}

		public void setModel(PatchProModel model) {

			this.model = model;
			// Cleared so the database stage counts as not done while this run is in progress.
			model.downloadPatchDBDone = false;

		}

		public void run() {

			try {

				// Registered before the states start, so progress events from the build reach this
				// worker.
				owner.dbBuilder.addListener((DownloadPatchDBListener) this);

				// Runs states 0 through 4. Each checked failure is recorded and announced as
				// failed, and the catch's return still runs the finally block.
				owner.stateMachine.start(0, 4);

			} catch (MalformedStateException e2) {

				model.setPatchProFailure(e2);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (InvalidStartingStateException e1) {

				model.setPatchProFailure(e1);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (FailedStateException e) {

				model.setPatchProFailure(e);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			}

			finally {

				// Runs on every exit. A failed run therefore sends a failed event and then a done
				// event, and the building-only mode always ends here.
				owner.buildingDatabaseOnly = false;

				owner.dbBuilder.removeListener((DownloadPatchDBListener) this);

				model.dispatchPatchProDoneEvent(new PatchProEvent(model));

			}

		}

		/*
		 * Interface methods
		 */

		public void downloadPatchDBProgress(DownloadPatchDBEvent event) {

			// For this operation, overall progress equals the database download percentage
			// directly.
			model.downloadPatchDBProgress = ((PatchDBBuilder) event.getSource()).percentComplete();
			model.updateInitializeDatabaseProgress();
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void downloadPatchDBDone(DownloadPatchDBEvent event) {
			model.downloadPatchDBDone = true;
		}

		public void downloadPatchDBFailed(DownloadPatchDBEvent event) {

			try {

				// The event's message becomes the current failure before listeners hear of it.
				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Failure downloading patch database."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

	}

	private static class InnerAbbreviatedHostThread extends Thread implements
			BaseDataDetectorListener {

		/**
		 * Same two-reference scheme as the database worker: setModel must run before start.
		 */
		PatchProModel model = null;
		private final PatchProModel owner;
		
		private InnerAbbreviatedHostThread(PatchProModel model) {
			owner = model;
			this.model = null;
		}

		public void setModel(PatchProModel model) {

			this.model = model;
			model.baseDataDetectorsDone = false;

		}

		public void run() {

			try {
				// Registered before states 0 to 5 run, so base-data progress reaches this worker.
				owner.hostAnalyzer.addListener((BaseDataDetectorListener) this);

				owner.stateMachine.start(0, 5);

			} catch (MalformedStateException e2) {

				model.setPatchProFailure(e2);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (InvalidStartingStateException e1) {

				model.setPatchProFailure(e1);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (FailedStateException e) {

				model.setPatchProFailure(e);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			}

			finally {

				// Every exit marks the host as locally detected, then the listener is removed and
				// a done event sent, also after a failure.
				model.hostIsExternal = false;

				owner.hostAnalyzer.removeListener((BaseDataDetectorListener) this);

				model.dispatchPatchProDoneEvent(new PatchProEvent(model));

			}

		}

		/*
		 * Interface methods
		 */

		public void baseDataDetectorProgress(BaseDataDetectorEvent event) {
			// Overall progress here is the base-data percentage alone.
			model.baseDataDetectorProgress = ((HostAnalyzer) event.getSource()).getBaseDataProgress();
			model.updateAbbreviatedHostProgress();
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}
		public void baseDataDetectorDone(BaseDataDetectorEvent event) {
			// Records completion for runBaseDataDetectors' polling loop.
			model.baseDataDetectorsDone = true;
			model.updateAbbreviatedHostProgress();
		}

		public void baseDataDetectorFailed(BaseDataDetectorEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Base Data detectors failed." + failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

	}

	private static class InnerUndoLastSessionThread extends Thread implements
			BaseDataDetectorListener, UndoLastSessionListener {

		/**
		 * An endState of -1 means no end bound, so run calls the single-argument start; startState
		 * defaults to 0.
		 */
		PatchProModel model = null;
		int endState = -1;
		private final PatchProModel owner;
		int startState = 0;
		private InnerUndoLastSessionThread(PatchProModel model) {
			owner = model;
			this.model = null;
		}

		public void setModel(PatchProModel model) {

			this.model = model;
			model.undoLastSessionDone = false;

		}

		public void setEndState(int endState) {

			this.endState = endState;

		}

		public void setStartState(int startState) {

			this.startState = startState;

		}

		public void run() {

			try {

				owner.hostAnalyzer.addListener((BaseDataDetectorListener) this);

				owner.patchRemover.addListener((UndoLastSessionListener) this);

				// A set end state, such as 8 from getUndoSessionInfo, bounds the run to that
				// range.
				if (endState == -1)

					owner.stateMachine.start(startState);

				else

					owner.stateMachine.start(startState, endState);

			} catch (MalformedStateException e2) {

				model.setPatchProFailure(e2);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (InvalidStartingStateException e1) {

				model.setPatchProFailure(e1);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (FailedStateException e) {

				model.setPatchProFailure(e);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			}

			finally {

				// As in the other workers, cleanup and the done event follow a failed event on
				// every exit.
				model.hostIsExternal = false;

				owner.patchRemover.removeListener((UndoLastSessionListener) this);

				owner.hostAnalyzer.removeListener((BaseDataDetectorListener) this);

				model.dispatchPatchProDoneEvent(new PatchProEvent(model));

			}

		}

		/*
		 * Interface methods
		 */
		public void baseDataDetectorProgress(BaseDataDetectorEvent event) {
			model.baseDataDetectorProgress = ((HostAnalyzer) event.getSource()).getBaseDataProgress();
			model.updateAbbreviatedHostProgress();
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}
		public void baseDataDetectorDone(BaseDataDetectorEvent event) {
			model.baseDataDetectorsDone = true;
			model.updateAbbreviatedHostProgress();
		}

		public void baseDataDetectorFailed(BaseDataDetectorEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Base Data detectors failed." + failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void undoLastSessionProgress(UndoLastSessionEvent event) {
			// Overall progress averages base data and undo, for example 80 and 30 give (80+30)/2 =
			// 55.
			model.undoLastSessionProgress = ((GroupPatchBundleRemover) event.getSource()).percentComplete();
			model.updateUndoLastSessionProgress();
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		/**
		 * Only refreshes progress; undoLastSessionDone is set by performUndoLastSession.
		 */
		public void undoLastSessionDone(UndoLastSessionEvent event) {
			model.updateUndoLastSessionProgress();
		}

		public void undoLastSessionFailed(UndoLastSessionEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Problem undoing session: "
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

	}

	private static class InnerAnalyzeHostThread extends Thread implements
			BaseDataDetectorListener, DownloadPatchDBListener,
			DownloadDetectorsListener, RealizationDetectorListener {

		/**
		 * setModel must run before start, because it also clears the four analysis flags.
		 */
		PatchProModel model = null;
		private final PatchProModel owner;
		
		private InnerAnalyzeHostThread(PatchProModel model) {
			owner = model;
			this.model = null;
		}

		public void setModel(PatchProModel model) {

			this.model = model;
			model.realizationDetectorsDone = false;
			model.baseDataDetectorsDone = false;
			model.downloadPatchDBDone = false;
			model.downloadDetectorsDone = false;

		}

		public void run() {

			try {

				// Registered on all four sources before states 0 to 7 run, and removed in reverse
				// order in finally.
				owner.dbBuilder.addListener((DownloadPatchDBListener) this);

				owner.hostAnalyzer.addListener((BaseDataDetectorListener) this);

				owner.hostAnalyzer.addListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.addListener((RealizationDetectorListener) this);

				owner.stateMachine.start(0, 7);

			} catch (MalformedStateException e2) {

				model.setPatchProFailure(e2);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (InvalidStartingStateException e1) {

				model.setPatchProFailure(e1);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (FailedStateException e) {

				model.setPatchProFailure(e);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			}

			finally {

				model.hostIsExternal = false;

				owner.hostAnalyzer.removeListener((RealizationDetectorListener) this);

				owner.hostAnalyzer.removeListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.removeListener((BaseDataDetectorListener) this);

				owner.dbBuilder.removeListener((DownloadPatchDBListener) this);

				model.dispatchPatchProDoneEvent(new PatchProEvent(model));

			}

		}

		/*
		 * Interface methods
		 */

		public void baseDataDetectorProgress(BaseDataDetectorEvent event) {

			// Each progress callback recomputes the four-stage average and notifies PatchPro
			// listeners.
			model.baseDataDetectorProgress = ((HostAnalyzer) event.getSource()).getBaseDataProgress();

			model.updateAnalyzeHostProgress();

			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void baseDataDetectorDone(BaseDataDetectorEvent event) {

			model.baseDataDetectorsDone = true;
			model.updateAnalyzeHostProgress();

		}

		public void baseDataDetectorFailed(BaseDataDetectorEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Base Data detectors failed." + failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void realizationDetectorProgress(RealizationDetectorEvent event) {
			model.realizationDetectorProgress = ((HostAnalyzer) event.getSource()).getRealizationProgress();
			model.updateAnalyzeHostProgress();
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void realizationDetectorDone(RealizationDetectorEvent event) {
			// owner and model are the same object, so this sets the same flag the setModel call
			// cleared.
			owner.realizationDetectorsDone = true;
			model.updateAnalyzeHostProgress();
		}

		public void realizationDetectorFailed(RealizationDetectorEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Realization detector failed."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void downloadPatchDBProgress(DownloadPatchDBEvent event) {
			model.downloadPatchDBProgress = ((PatchDBBuilder) event.getSource()).percentComplete();
			model.updateAnalyzeHostProgress();
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void downloadPatchDBDone(DownloadPatchDBEvent event) {
			model.downloadPatchDBDone = true;
			model.updateAnalyzeHostProgress();
		}

		public void downloadPatchDBFailed(DownloadPatchDBEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Failure downloading patch database."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void downloadDetectorsProgress(DownloadDetectorsEvent event) {

			model.downloadDetectorsProgress = ((HostAnalyzer) event.getSource()).getDetectorDownloadProgress();

			model.updateAnalyzeHostProgress();
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void downloadDetectorsDone(DownloadDetectorsEvent event) {
			model.downloadDetectorsDone = true;
			model.updateAnalyzeHostProgress();
		}

		public void downloadDetectorsFailed(DownloadDetectorsEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Download detectors failed."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

	}

	private static class InnerSequencerThread extends Thread implements
			DownloadPatchDBListener, RealizationDetectorListener,
			DownloadDetectorsListener, BaseDataDetectorListener,
			SequencerListener {

		PatchProModel model = null;
		/**
		 * Defaults to true. setModel clears it only when all four earlier stage flags are true,
		 * and then overall progress tracks the sequencer alone.
		 */
		boolean restarted = true;
		private final PatchProModel owner;
		
		private InnerSequencerThread(PatchProModel model) {
			owner = model;
			this.model = null;
		}

		public void setModel(PatchProModel model) {

			this.model = model;
			model.sequencerDone = false;


			// Example: all four earlier stages done gives restarted false, and sequencer at 40
			// shows 40. If any one was not done, 100+100+100+100+40 gives 440/5 = 88.
			if (model.baseDataDetectorsDone == true
					&& model.downloadPatchDBDone == true
					&& model.downloadDetectorsDone == true
					&& owner.realizationDetectorsDone == true)

				restarted = false;

		}

		public void run() {

			try {

				owner.dbBuilder.addListener((DownloadPatchDBListener) this);

				owner.hostAnalyzer.addListener((BaseDataDetectorListener) this);

				owner.hostAnalyzer.addListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.addListener((RealizationDetectorListener) this);

				// Registered with the model's own list, because GroupPatchSequencer events reach
				// workers only through the model's relay methods.
				owner.addListener((SequencerListener) this);

				// Only state 10 is requested; the earlier-stage callbacks above still update
				// progress if those states run.
				owner.stateMachine.start(10, 10);

			} catch (MalformedStateException e2) {

				model.setPatchProFailure(e2);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (InvalidStartingStateException e1) {

				model.setPatchProFailure(e1);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (FailedStateException e) {

				model.setPatchProFailure(e);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			}

			finally {

				owner.removeListener((SequencerListener) this);

				owner.hostAnalyzer.removeListener((RealizationDetectorListener) this);

				owner.hostAnalyzer.removeListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.removeListener((BaseDataDetectorListener) this);

				owner.dbBuilder.removeListener((DownloadPatchDBListener) this);

				model.dispatchPatchProDoneEvent(new PatchProEvent(model));

			}

		}

		/*
		 * Interface methods
		 */
		public void downloadDetectorsProgress(DownloadDetectorsEvent event) {

			model.downloadDetectorsProgress = ((HostAnalyzer) event.getSource()).getDetectorDownloadProgress();
			model.updateSequencerProgress(restarted);

			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void downloadDetectorsDone(DownloadDetectorsEvent event) {

			model.downloadDetectorsDone = true;
			owner.log.println(this, 7, " model.downloadDetectorsDone is set to true.");
			model.updateSequencerProgress(restarted);

		}

		public void downloadDetectorsFailed(DownloadDetectorsEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Download detectors failed."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void baseDataDetectorProgress(BaseDataDetectorEvent event) {
			model.baseDataDetectorProgress = ((HostAnalyzer) event.getSource()).getBaseDataProgress();
			model.updateSequencerProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void baseDataDetectorDone(BaseDataDetectorEvent event) {
			model.baseDataDetectorsDone = true;
			model.updateSequencerProgress(restarted);
		}

		public void baseDataDetectorFailed(BaseDataDetectorEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "No detectors to download."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void realizationDetectorProgress(RealizationDetectorEvent event) {
			model.realizationDetectorProgress = ((HostAnalyzer) event.getSource()).getRealizationProgress();
			model.updateSequencerProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void realizationDetectorDone(RealizationDetectorEvent event) {
			owner.realizationDetectorsDone = true;
			model.updateSequencerProgress(restarted);
		}

		/**
		 * Unlike other failure callbacks, this only announces the failure, so getPatchProFailure
		 * still returns whatever was recorded earlier.
		 */
		public void realizationDetectorFailed(RealizationDetectorEvent event) {

			model.dispatchPatchProFailedEvent(new PatchProEvent(model));

		}

		public void downloadPatchDBProgress(DownloadPatchDBEvent event) {
			model.downloadPatchDBProgress = ((PatchDBBuilder) event.getSource()).percentComplete();
			model.updateSequencerProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void downloadPatchDBDone(DownloadPatchDBEvent event) {
			model.downloadPatchDBDone = true;
			model.updateSequencerProgress(restarted);
		}

		/**
		 * Also announces without recording a failure.
		 */
		public void downloadPatchDBFailed(DownloadPatchDBEvent event) {

			model.dispatchPatchProFailedEvent(new PatchProEvent(model));

		}

		public void sequencerProgress(SequencerEvent event) {

			// The sequencer's status is read from the event source.
			model.sequencerProgress = ((GroupPatchSequencer) event.getSource()).getStatus();
			model.updateSequencerProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void sequencerDone(SequencerEvent event) {

			model.updateSequencerProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void sequencerFailed(SequencerEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Error with sequencer." + failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

	}

	private static class InnerDownloadPatchThread extends Thread implements
			DownloadPatchDBListener, RealizationDetectorListener,
			DownloadDetectorsListener, BaseDataDetectorListener,
			SequencerListener, DownloadPatchListener {

		PatchProModel model = null;
		private final PatchProModel owner;
		/**
		 * Stays true unless all five earlier stages, sequencer included, are done, in which case
		 * progress tracks the download alone.
		 */
		boolean restarted = true;
		private InnerDownloadPatchThread(PatchProModel model) {
			owner = model;
			this.model = null;
		}

		public void setModel(PatchProModel model) {

			this.model = model;
			model.downloadPatchDone = false;


			// Example: with every flag true, a download at 60 shows 60. Otherwise six stages at
			// 100,100,100,100,100,60 show 560/6 = 93.
			if (model.baseDataDetectorsDone == true
					&& model.downloadPatchDBDone == true
					&& model.downloadDetectorsDone == true
					&& owner.realizationDetectorsDone == true
					&& owner.sequencerDone == true)

				restarted = false;

		}

		public void run() {

			try {

				owner.dbBuilder.addListener((DownloadPatchDBListener) this);

				owner.hostAnalyzer.addListener((BaseDataDetectorListener) this);

				owner.hostAnalyzer.addListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.addListener((RealizationDetectorListener) this);

				owner.addListener((SequencerListener) this);

				// patchDownloader must already exist, built by initializeHostData or by
				// downloadPatches with a new external host.
				owner.patchDownloader.addDownloadPatchListener((DownloadPatchListener) this);

				// Only state 11 is requested. Any Exception, not just the state-machine ones, is
				// recorded and announced before cleanup.
				owner.stateMachine.start(11, 11);

			} catch (Exception e) {

				model.setPatchProFailure(e);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			}

			finally {

				owner.patchDownloader.removeDownloadPatchListener((DownloadPatchListener) this);

				owner.removeListener((SequencerListener) this);

				owner.hostAnalyzer.removeListener((RealizationDetectorListener) this);

				owner.hostAnalyzer.removeListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.removeListener((BaseDataDetectorListener) this);

				owner.dbBuilder.removeListener((DownloadPatchDBListener) this);

				model.dispatchPatchProDoneEvent(new PatchProEvent(model));

			}

		}

		/*
		 * Interface methods
		 */
		public void downloadDetectorsProgress(DownloadDetectorsEvent event) {

			model.downloadDetectorsProgress = ((HostAnalyzer) event.getSource()).getDetectorDownloadProgress();
			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void downloadDetectorsDone(DownloadDetectorsEvent event) {

			model.downloadDetectorsDone = true;
			model.updateDownloadPatchProgress(restarted);

		}

		public void downloadDetectorsFailed(DownloadDetectorsEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Download detectors failed."
						+ failure.getMessage());
				model.setPatchProFailure(failure);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void baseDataDetectorProgress(BaseDataDetectorEvent event) {
			model.baseDataDetectorProgress = ((HostAnalyzer) event.getSource()).getBaseDataProgress();
			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void baseDataDetectorDone(BaseDataDetectorEvent event) {
			model.baseDataDetectorsDone = true;
			model.updateDownloadPatchProgress(restarted);
		}

		public void baseDataDetectorFailed(BaseDataDetectorEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "No detectors to download."
						+ failure.getMessage());
				model.setPatchProFailure(failure);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void downloadPatchProgress(DownloadPatchEvent event) {
			// The downloader's status is read from the event source.
			model.downloadPatchProgress = ((GroupPatchDownloader) event.getSource()).getStatus();
			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void downloadPatchDone(DownloadPatchEvent event) {
			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void downloadPatchFailed(DownloadPatchEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Error: downloading patches."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void realizationDetectorProgress(RealizationDetectorEvent event) {
			model.realizationDetectorProgress = ((HostAnalyzer) event.getSource()).getRealizationProgress();
			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void realizationDetectorDone(RealizationDetectorEvent event) {
			owner.realizationDetectorsDone = true;
			model.updateDownloadPatchProgress(restarted);
		}

		public void realizationDetectorFailed(RealizationDetectorEvent event) {

			model.dispatchPatchProFailedEvent(new PatchProEvent(model));

		}

		public void downloadPatchDBProgress(DownloadPatchDBEvent event) {
			model.downloadPatchDBProgress = ((PatchDBBuilder) event.getSource()).percentComplete();
			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void downloadPatchDBDone(DownloadPatchDBEvent event) {
			model.downloadPatchDBDone = true;
			model.updateDownloadPatchProgress(restarted);
		}

		public void downloadPatchDBFailed(DownloadPatchDBEvent event) {

			model.dispatchPatchProFailedEvent(new PatchProEvent(model));

		}

		public void sequencerProgress(SequencerEvent event) {

			model.sequencerProgress = ((GroupPatchSequencer) event.getSource()).getStatus();
			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void sequencerDone(SequencerEvent event) {

			model.updateDownloadPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void sequencerFailed(SequencerEvent event) {

			model.dispatchPatchProFailedEvent(new PatchProEvent(model));

		}

	}

	private static class InnerInstallPatchThread extends Thread implements
			DownloadPatchDBListener, RealizationDetectorListener,
			DownloadDetectorsListener, BaseDataDetectorListener,
			SequencerListener, DownloadPatchListener, InstallPatchListener {

		PatchProModel model = null;
		/**
		 * Stays true unless all six earlier stages, download included, are done; then progress
		 * tracks installation alone.
		 */
		boolean restarted = true;
		private final PatchProModel owner;
		private InnerInstallPatchThread(PatchProModel model) {
			owner = model;
			this.model = null;
		}

		public void setModel(PatchProModel model) {

			this.model = model;
			model.installPatchDone = false;


			// Example: all flags true and install at 25 shows 25. Otherwise seven stages summing
			// 625 show 625/7 = 89.
			if (model.baseDataDetectorsDone == true
					&& model.downloadPatchDBDone == true
					&& model.downloadDetectorsDone == true
					&& owner.realizationDetectorsDone == true
					&& owner.sequencerDone == true
					&& owner.downloadPatchDone == true)

				restarted = false;

		}

		public void run() {

			try {

				owner.dbBuilder.addListener((DownloadPatchDBListener) this);

				owner.hostAnalyzer.addListener((BaseDataDetectorListener) this);

				owner.hostAnalyzer.addListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.addListener((RealizationDetectorListener) this);

				owner.addListener((SequencerListener) this);

				owner.patchDownloader.addDownloadPatchListener((DownloadPatchListener) this);

				// The installer is the same GroupPatchBundleInstaller for every install run, so
				// this worker must be removed again in finally.
				owner.patchInstaller.addListener((InstallPatchListener) this);

				// Only state 12 is requested.
				owner.stateMachine.start(12, 12);

			} catch (MalformedStateException e2) {

				model.setPatchProFailure(e2);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (InvalidStartingStateException e1) {

				model.setPatchProFailure(e1);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			} catch (FailedStateException e) {

				model.setPatchProFailure(e);
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));
				return;

			}

			finally {

				owner.patchDownloader.removeDownloadPatchListener((DownloadPatchListener) this);

				owner.patchInstaller.removeListener((InstallPatchListener) this);

				owner.removeListener((SequencerListener) this);

				owner.hostAnalyzer.removeListener((RealizationDetectorListener) this);

				owner.hostAnalyzer.removeListener((DownloadDetectorsListener) this);

				owner.hostAnalyzer.removeListener((BaseDataDetectorListener) this);

				owner.dbBuilder.removeListener((DownloadPatchDBListener) this);

				// The collected exceptions come from whichever host the install used: the stored
				// read-only host when external, targetHost otherwise.
				if (model.hostIsExternal == true)

					model.setPatchProExceptions(owner.readOnlyTargetHost.getSessionData().getPatchProExceptions());

				else

					model.setPatchProExceptions(owner.targetHost.getSessionData().getPatchProExceptions());


				// Only in non-interactive mode; the mail is built from the host the install ran
				// against (targetHost is null for an external host).
				if (!modelIsInteractive) {
					
					StatusEMail em = new StatusEMail(owner.readOnlyTargetHost);
					em.sendInstallStatusEMail();
					
				}

				// Sent last, after the exception list is stored and any mail is sent.
				model.dispatchPatchProDoneEvent(new PatchProEvent(model));

			}

		}

		/*
		 * Interface methods
		 */
		public void downloadDetectorsProgress(DownloadDetectorsEvent event) {

			model.downloadDetectorsProgress = ((HostAnalyzer) event.getSource()).getDetectorDownloadProgress();
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void downloadDetectorsDone(DownloadDetectorsEvent event) {

			model.downloadDetectorsDone = true;
			model.updateInstallPatchProgress(restarted);

		}

		public void downloadDetectorsFailed(DownloadDetectorsEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Realization detector failed."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void baseDataDetectorProgress(BaseDataDetectorEvent event) {
			model.baseDataDetectorProgress = ((HostAnalyzer) event.getSource()).getBaseDataProgress();
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void baseDataDetectorDone(BaseDataDetectorEvent event) {
			model.baseDataDetectorsDone = true;
			model.updateInstallPatchProgress(restarted);
		}

		public void baseDataDetectorFailed(BaseDataDetectorEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, " Base Data detectors failed."
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void downloadPatchProgress(DownloadPatchEvent event) {

			model.downloadPatchProgress = ((GroupPatchDownloader) event.getSource()).getStatus();

			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void downloadPatchDone(DownloadPatchEvent event) {
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void downloadPatchFailed(DownloadPatchEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Problem downloading patches: " + failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

		public void realizationDetectorProgress(RealizationDetectorEvent event) {
			model.realizationDetectorProgress = ((HostAnalyzer) event.getSource()).getRealizationProgress();
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void realizationDetectorDone(RealizationDetectorEvent event) {
			owner.realizationDetectorsDone = true;
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void realizationDetectorFailed(RealizationDetectorEvent event) {

			model.dispatchPatchProFailedEvent(new PatchProEvent(model));

		}

		public void downloadPatchDBProgress(DownloadPatchDBEvent event) {
			model.downloadPatchDBProgress = ((PatchDBBuilder) event.getSource()).percentComplete();
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void downloadPatchDBDone(DownloadPatchDBEvent event) {
			model.downloadPatchDBDone = true;
			model.updateInstallPatchProgress(restarted);
		}

		public void downloadPatchDBFailed(DownloadPatchDBEvent event) {

			model.dispatchPatchProFailedEvent(new PatchProEvent(model));

		}

		public void sequencerProgress(SequencerEvent event) {

			model.sequencerProgress = ((GroupPatchSequencer) event.getSource()).getStatus();
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));

		}

		public void sequencerDone(SequencerEvent event) {
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void sequencerFailed(SequencerEvent event) {
			model.dispatchPatchProFailedEvent(new PatchProEvent(model));
		}

		public void installPatchProgress(InstallPatchEvent event) {
			// The installer's percentage is read from the event source.
			model.installPatchProgress = ((GroupPatchBundleInstaller) event.getSource()).percentComplete();
			model.updateInstallPatchProgress(restarted);
			model.dispatchPatchProProgressEvent(new PatchProEvent(model));
		}

		public void installPatchDone(InstallPatchEvent event) {
			// Only refreshes progress; installPatchDone is set by performPatchInstallation.
			model.updateInstallPatchProgress(restarted);
		}

		public void installPatchFailed(InstallPatchEvent event) {

			try {

				Throwable failure = new Throwable(event.getErrorMessage());
				// The message becomes the current failure. installPatches also calls this directly
				// for refused installs before the thread starts.
				model.setPatchProFailure(failure);
				owner.log.println(this, 3, "Problem installing patches: "
						+ failure.getMessage());
				model.dispatchPatchProFailedEvent(new PatchProEvent(model));

			} catch (Exception e) {
				owner.log.printStackTrace(this, 3, e);
			}

		}

	}

	/**
	 * New objects rather than reset values, so a worker still running from an earlier call keeps
	 * updating the objects it already read.
	 */
	private void initializeProgress() {
		patchproProgress = new Percentage(0);
		baseDataDetectorProgress = new Percentage(0);
		downloadPatchDBProgress = new Percentage(0);
		downloadDetectorsProgress = new Percentage(0);
		realizationDetectorProgress = new Percentage(0);
		sequencerProgress = new Percentage(0);
		downloadPatchProgress = new Percentage(0);
		installPatchProgress = new Percentage(0);
		undoLastSessionProgress = new Percentage(0);
	}

	private void updateInitializeDatabaseProgress() {

		int percentage = downloadPatchDBProgress.getPercentage();
		// Overall progress equals the database download value, for example 45 shows 45.
		patchproProgress.setPercentage(percentage);

	}

	private void updateAbbreviatedHostProgress() {

		int host = baseDataDetectorProgress.getPercentage();
		// Overall progress equals the base-data value.
		patchproProgress.setPercentage(host);

	}

	private void updateUndoLastSessionProgress() {

		int host = baseDataDetectorProgress.getPercentage();
		int undoProgress = undoLastSessionProgress.getPercentage();
		// Integer average of two values; 81 and 30 give 111/2 = 55.
		patchproProgress.setPercentage((host + undoProgress) / 2);

	}

	private void updateAnalyzeHostProgress() {

		int host = baseDataDetectorProgress.getPercentage();
		int patchDB = downloadPatchDBProgress.getPercentage();
		int detector = downloadDetectorsProgress.getPercentage();
		int realization = realizationDetectorProgress.getPercentage();

		// Integer division truncates: 100, 50, 25 and 0 give 175/4 = 43.
		patchproProgress.setPercentage((host + patchDB + detector + realization) / 4);

	}

	public void updateSequencerProgress(boolean restarted) {

		// Five-stage average when earlier stages may run again, otherwise the sequencer value
		// alone.
		if (restarted == true) {

			int host = baseDataDetectorProgress.getPercentage();
			int patchDB = downloadPatchDBProgress.getPercentage();
			int detector = downloadDetectorsProgress.getPercentage();
			int realization = realizationDetectorProgress.getPercentage();
			int sequencer = sequencerProgress.getPercentage();

			patchproProgress.setPercentage((host + patchDB + detector + realization + sequencer) / 5);

		} else {

			int sequencer = sequencerProgress.getPercentage();
			patchproProgress.setPercentage(sequencer);

		}

	}

	public void updateDownloadPatchProgress(boolean restarted) {

		// Six-stage average when restarted, otherwise the download value alone.
		if (restarted == true) {

			int host = baseDataDetectorProgress.getPercentage();
			int patchDB = downloadPatchDBProgress.getPercentage();
			int detector = downloadDetectorsProgress.getPercentage();
			int realization = realizationDetectorProgress.getPercentage();
			int sequencer = sequencerProgress.getPercentage();
			int download = downloadPatchProgress.getPercentage();

			patchproProgress.setPercentage((host + patchDB + detector + realization + sequencer + download) / 6);

		} else {

			int download = downloadPatchProgress.getPercentage();
			patchproProgress.setPercentage(download);

		}

	}

	public void updateInstallPatchProgress(boolean restarted) {

		// Seven-stage average when restarted, otherwise the install value alone.
		if (restarted == true) {

			int host = baseDataDetectorProgress.getPercentage();
			int patchDB = downloadPatchDBProgress.getPercentage();
			int detector = downloadDetectorsProgress.getPercentage();
			int realization = realizationDetectorProgress.getPercentage();
			int sequencer = sequencerProgress.getPercentage();
			int download = downloadPatchProgress.getPercentage();
			int install = installPatchProgress.getPercentage();

			patchproProgress.setPercentage((host + patchDB + detector + realization + sequencer + download + install) / 7);

		} else {

			int install = installPatchProgress.getPercentage();
			patchproProgress.setPercentage(install);

		}

	}

	public Percentage getPatchProProgress() {
		// Returns the live object that later updates modify, not a snapshot.
		return patchproProgress;
	}

	public void sequencerProgress(SequencerEvent event) {
		// Relays a sequencer event to every registered SequencerListener, which is how running
		// workers see GroupPatchSequencer progress.
		Enumeration el = sequencerListeners.elements();
		while (el.hasMoreElements()) {
			((SequencerListener) el.nextElement()).sequencerProgress(event);
		}
	}

	public void sequencerDone(SequencerEvent event) {
		Enumeration el = sequencerListeners.elements();
		while (el.hasMoreElements()) {
			((SequencerListener) el.nextElement()).sequencerDone(event);
		}
	}

	public void sequencerFailed(SequencerEvent event) {
		Enumeration el = sequencerListeners.elements();
		while (el.hasMoreElements()) {
			((SequencerListener) el.nextElement()).sequencerFailed(event);
		}
	}

	/*
	 * Core only dispatchers for the PatchPro listeners
	 */
	public void dispatchPatchProProgressEvent(PatchProEvent event) {
		// Notifies every PatchProListener, in registration order.
		Enumeration el = this.patchproListeners.elements();
		while (el.hasMoreElements()) {
			((PatchProListener) el.nextElement()).patchproProgress(event);
		}
	}

	public void dispatchPatchProDoneEvent(PatchProEvent event) {
		Enumeration el = this.patchproListeners.elements();
		while (el.hasMoreElements()) {
			((PatchProListener) el.nextElement()).patchproDone(event);
		}
	}

	public void dispatchPatchProFailedEvent(PatchProEvent event) {
		Enumeration el = this.patchproListeners.elements();
		while (el.hasMoreElements()) {
			((PatchProListener) el.nextElement()).patchproFailed(event);
		}
	}

	/**
	 * getPatchProExceptions
	 * 
	 * This method is provided to the user of PatchPro to support the retrieval
	 * of exceptions during install, download, and detection
	 * 
	 */

	public Collection getPatchProExceptions() {

		// Null until an install worker finishes or installPatches refuses an install.
		return patchProExceptions;

	}

	/**
	 * setPatchProExceptions
	 * 
	 * Stores the exceptions collected during install, download, and detection
	 * 
	 */
	private void setPatchProExceptions(Collection patchProExceptions) {

		this.patchProExceptions = patchProExceptions;

	}

	/**
	 * Return a patch object for a specified a patch id
	 * 
	 * For the given host
	 * 
	 */

	public Patch getPatch(PatchID patchID) throws NoSuchPatchException {

		// The lookup needs a host, its patch database and a match; each missing piece throws
		// NoSuchPatchException with its own message.
		if (readOnlyTargetHost == null) {

			// We cannot proceed any further without a host object
			log.println(this, 4, "PatchProModel.getPatch(): Unable to retrieve Patch object" + "for patch " + patchID.getPatchID()
							+ " since the host is undefined");

			throw new NoSuchPatchException("Host is undefined");

		}

		PatchImpl patch = null;

		PatchDB patchDB = readOnlyTargetHost.getSessionData().getPatchDB();

		if (patchDB == null) {

			log.println(this, 4, "PatchProModel.getPatch(): Unable to retrieve Patch object" + "for patch " + patchID.getPatchID()
							+ " since the Patch database does not exists");

			// We cannot proceed any further without a patch database
			throw new NoSuchPatchException("Patch database does not exists");

		}

		// Retrieve the most current patch object from the patch database
		try {

			// Asks the database for the latest patch matching the ID, so the caller gets the
			// newest revision rather than the exact one requested.
			patch = patchDB.getLatestPatch(patchID);

		} catch (Exception e) {

			log.println(this, 4, "PatchProModel.getPatch(): Unable to retrieve the latest patch for patch " + patchID.getPatchID()
							+ "." + " Exception encountered: " + e.getMessage());

			log.printStackTrace(this, 7, e);

			throw new NoSuchPatchException("Unable to retrieve the latest"
					+ "patch: " + e.getMessage());

		}

		// If no patch object was found; throw a NoSuchPatchException
		if (patch == null) {

			log.println(this, 4, "PatchProModel.getPatch(): " + patchID + " could not be found in the Patch database");

			// Throw an exception
			throw new NoSuchPatchException("No such patch found in the Patch" + "database");

		}

		return (Patch) patch;

	}

	public void setInstallHost(String hostToInstallAddress)
			throws NoSuchObjectException {

		// The address is stored before the lookup, so a failed lookup keeps the new address while
		// hostToInstall keeps its old value.
		this.hostToInstallAddress = hostToInstallAddress;
		try {
			hostToInstall = readOnlyTargetHost.getAssociateByAddress(this.hostToInstallAddress);
		} catch (NoSuchFieldException nsfe) {
			throw new NoSuchObjectException(nsfe.getMessage());
		}

	}

	public void resetInstallHost() {

		hostToInstallAddress = null;
		hostToInstall = null;
		// Also replaces dbBuilder with one bound to targetHost, which is null for an external
		// host. DownloadPatchDB listeners added earlier remain on the old builder.
		dbBuilder = new GroupPatchDBBuilder(targetHost);

	}

	public ReadOnlyHost getInstallHost() {

		// Null until setInstallHost succeeds and again after resetInstallHost.
		return hostToInstall;

	}

}
