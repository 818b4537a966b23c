/*
 * Drives a patch workflow for one target host: it builds a patch database, analyzes the host with
 * detectors, sequences the patches the host needs, downloads them and installs them, and for
 * non-interactive runs it mails a report. Each public command resets the progress values, sets the
 * lists and directories it needs, and starts a worker thread. That thread registers itself as a
 * listener on the builder, analyzer, downloader, proxy and installer, then calls start on the
 * state machine with a pair of bounds. Listener callbacks record per-stage percentages and done
 * flags on the shared model, recompute one overall percentage, and relay progress, failed and done
 * events to PatchPro listeners. Stage results pass from stage to stage through shared fields, in
 * the order patchList, patchesToDownload, patchesToInstall, and clients read them back from the
 * state machine by action index.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.HostAnalyzer;
import com.sun.patchpro.analysis.InteractiveAnalyzer;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.database.DBBuilderFailedException;
import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.database.PatchDBBuilder;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.mail.ErrorSendingEmailException;
import com.sun.patchpro.mail.MailerImpl;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchSequencer;
import com.sun.patchpro.server.DownloadPatchException;
import com.sun.patchpro.server.FileSystemPatchServiceProviderException;
import com.sun.patchpro.server.NotSupportedException;
import com.sun.patchpro.server.PatchServerProxy;
import com.sun.patchpro.server.PatchServerProxyException;
import com.sun.patchpro.server.ServerPatchServiceProviderException;
import com.sun.patchpro.util.BundleDownloader;
import com.sun.patchpro.util.FailedStateException;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.InvalidStartingStateException;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.MalformedStateException;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.NoSuchStateException;
import com.sun.patchpro.util.PatchBundleInstaller;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.ProxyServer;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Principal PatchPro model
*
* This class represents the PatchPro model. References to it are exposed beyond
* this module in order for code external to the model to invoke PatchPro actions
* and to get notified when the results of those actions are available.
*
*/


public class PatchProModel implements PatchPro, SequencerListener, RealizationDetectorListener, Messagable {

    /**
     * Built in the constructor with the properties and this model. The worker threads call start
     * on it, and the getters read results back by index: result 4 is cast to PatchDB, 8 is the
     * needed-patch list, 9 the unavailable list, 10 the uninstalled list, and 1 and 6 are hosts.
     */
    protected PatchProStateMachine stateMachine;
    protected PatchProLog          log;

    /**
     * Holds the result of the last runSequencer call. Every entry is marked selected before the
     * same object becomes patchesToDownload.
     */
    protected PatchListImpl        patchList;
    /**
     * Input of performPatchDownload. runSequencer sets it, and so does downloadPatches(PatchList,
     * File), which also forces the list into the state machine.
     */
    protected PatchList patchesToDownload;
    /**
     * Input of performPatchInstallation. performPatchDownload sets it from the download outcome,
     * and installPatches does the same when given an explicit list. assembleSendEmail also reads
     * it as the list of installation candidates.
     */
    protected PatchList patchesToInstall;

    /**
     * Carries out downloads only when download authentication is off. It still receives the
     * credentials in initializeModel, and the download and install workers always register on it.
     */
    protected BundleDownloader     patchDownloader;
    protected PatchBundleInstaller patchInstaller;

    protected ReadOnlyHost readOnlyHost;

    /**
     * Loaded by reflection from the class named in the patchpro.database.builder property.
     * Class.newInstance needs an accessible no-argument constructor, otherwise the constructor
     * fails with InstantiationException or IllegalAccessException.
     */
    protected PatchDBBuilder dbBuilder;
    /**
     * Set by downloadPatchDB and overwritten by getPatchAccumulator with action result 4. getPatch
     * refuses every lookup while this is null.
     */
    protected PatchDB db;

    protected PatchProProperties properties;
    private LocalizedMessages msgcat;

    /**
     * initializeModel creates a new analyzer each time it runs. The base-data and realization
     * listener overloads hand listeners straight to the analyzer, so listeners registered on an
     * earlier analyzer are not carried over to the new one.
     */
    protected HostAnalyzer hostAnalyzer;
    /**
     * Stays null until initializeInteractiveDetectors runs. Every interactive navigation method
     * dereferences it directly.
     */
    protected InteractiveAnalyzer interactiveAnalyzer = null;

    /**
     * Null until the first critical failure. Each later message is appended after a newline by
     * criticalFailure.
     */
    protected String criticalFailureMsg;

    protected String[] ccList = { "" };
    /**
     * Starts as a generic placeholder, so getPatchProFailure returns something before any failure
     * is recorded. Each setPatchProFailure call replaces it, so only the latest failure is kept.
     */
    private   Throwable thrownFailure = new Exception("Unknown Failure");

    /**
     * Chooses between the proxy and the bundle downloader in three places: downloads, the install
     * source directory and exception collection. When it is true, patchServerProxy must be
     * non-null, and every use of the proxy checks this flag first.
     */
    private boolean downloadAuthenticate = true;
    private PatchServerProxy     patchServerProxy;

    /**
     * Stays null if the mailer could not be built. notifyRecipient then fails inside its try
     * block, and that failure is only logged.
     */
    private MailerImpl mailerImpl;
    /**
     * Replaced at the end of each download or install run. It holds the exceptions gathered from
     * the proxy or the downloader and, for install runs, the installer's exceptions after them.
     */
    private Collection patchProExceptions;

    /**
     * These are property names, not addresses. notifyRecipient looks up the recipient under the
     * key it is given.
     */
    static final String EMAIL_ERROR_RECIPIENT       = "patchpro.error.email";
    static final String EMAIL_DOWNLOAD_RECIPIENT    = "patchpro.download.email";
    static final String EMAIL_INSTALL_RECIPIENT     = "patchpro.install.email";


    /**
     * Localized texts filled in once by the constructor. assembleSendEmail builds the report body
     * from them line by line.
     */
    String EMAIL_ERROR_SUBJECT;
    String EMAIL_DESCRIPTION_MSG01;
    String EMAIL_DESCRIPTION_MSG02;
    String EMAIL_DESCRIPTION_MSG03;
    String EMAIL_DESCRIPTION_MSG04;
    String EMAIL_DESCRIPTION_MSG05;
    String EMAIL_DESCRIPTION_MSG06;
    String EMAIL_DESCRIPTION_MSG07;
    String EMAIL_DESCRIPTION_MSG08;
    String EMAIL_DESCRIPTION_MSG09;
    String EMAIL_DESCRIPTION_MSG10;
    String EMAIL_DESCRIPTION_MSG11;
    String EMAIL_DESCRIPTION_MSG12;
    String EMAIL_DESCRIPTION_MSG13;

    String NONE;

    /**
     * The download target and the default install source. The download commands set it from the
     * argument or from a property, and installPatches(File) may replace it with the
     * install-directory property.
     */
    protected File patchDirectory;
    protected File backoutDirectory;
    /**
     * Where the installer moves patches it does not install. When the sequester property is absent
     * it falls back to the patch directory that applies at that moment.
     */
    protected File sequesterDirectory;

    /**
     * runSequencer creates a new sequencer on each call. cancelSequencer always acts on the most
     * recent one.
     */
    protected PatchSequencer sequencer;
    /**
     * Passed to PatchSequencer and PatchAccumulator. No method in this class assigns it.
     */
    protected Locale locale;

    /**
     * Cached for one host. runTargetInfo and initializeModel clear it, and createInterpreter
     * builds it lazily from readOnlyTargetHost.
     */
    protected HostSpecificInterpreter interpreter = null;
    /**
     * setHost sets this to true. While it is true, getHost and getAbbreviatedHost return the
     * forced host instead of reading the state machine. The abbreviated-host and analyze workers
     * clear it when they finish.
     */
    protected boolean hostIsExternal = false;

    /**
     * Set by runTargetInfo. runRealizationDetectors returns it, and initializeInteractiveDetectors
     * builds the interactive analyzer from it.
     */
    private Host targetHost;
    /**
     * The host that later stages read. The DB builder takes the operating system, release and
     * architecture from it, the sequencer takes its realizations and patch details, and the
     * accumulator takes its applied patches.
     */
    private ReadOnlyHost readOnlyTargetHost = null;

    private PatchListImpl sequencerResult;
    private PatchListImpl downloadResult;
    private PatchListImpl installResult;

    //progress properties
    private Percentage patchproProgress;
    /**
     * The unnumbered patchproProgress above is the overall value sent to PatchPro listeners. These
     * per-stage values are written by the callbacks, and initializeProgress sets all of them back
     * to zero whenever a command starts.
     */
    public Percentage baseDataDetectorProgress;
    public Percentage downloadPatchDBProgress;
    public Percentage downloadDetectorsProgress;
    public Percentage realizationDetectorProgress;
    public Percentage realizationSetProgress; //not used
    public Percentage sequencerProgress;
    public Percentage downloadPatchProgress;
    public Percentage installPatchProgress;

    /**
     * Refers to the worker most recently started by each command. Starting a new command replaces
     * the reference without stopping or joining the earlier thread.
     */
    InnerSequencerThread innerSequencerThread;
    InnerDownloadPatchThread innerDownloadPatchThread;
    InnerInstallPatchThread innerInstallPatchThread;

    //event listener vectors
    private Vector patchproListeners                = new Vector();
    /**
     * Listener lists owned by this model. Add and remove lock the vector, and the dispatch methods
     * walk it through an enumeration.
     */
    private Vector downloadDetectorsListeners       = new Vector();
    private Vector downloadPatchDBListeners         = new Vector();
    private Vector baseDataDetectorListeners        = new Vector();
    private Vector realizationDetectorListeners     = new Vector();
    private Vector sequencerListeners               = new Vector();
    private Vector downloadPatchListeners           = new Vector();
    private Vector installPatchListeners            = new Vector();

    //completion flags set by the listener callbacks
    protected boolean baseDataDetectorsDone      = false;
    /**
     * Flags set by the done callbacks. Each command clears the flags for the stages it runs, and
     * the later workers read them in setModel to decide whether earlier stages already finished.
     */
    protected boolean downloadDetectorsDone      = false;
    protected boolean downloadSetDone            = false;
    protected boolean downloadPatchDBDone        = false;
    protected boolean realizationDetectorsDone   = false;

    /**
     * Set by runSequencer, performPatchDownload and performPatchInstallation when they succeed,
     * not by the listener callbacks.
     */
    protected boolean sequencerDone              = false;
    protected boolean downloadPatchDone          = false;
    protected boolean installPatchDone           = false;

    //true while working on an abbreviated host
    protected boolean hostIsAbbreviated          = false;

    //true while only the database is being built
    protected boolean buildingDatabaseOnly = false;

    //false for non-interactive runs, which report by e-mail
    private static boolean modelIsInteractive = true;


    /**
    * This constructor initializes PatchPro.
    *
    * @param properties the properties PatchPro uses throughout its session
    */
    public PatchProModel(PatchProProperties properties)
    throws PatchProException {


        //initialize the properties
        this.properties = properties;

        //initialize the message catalog
        msgcat = new LocalizedMessages(this.properties.getLocale());
        // Each key is looked up in the catalog built for the configured locale. The second
        // argument is the English text supplied with the key.
        EMAIL_ERROR_SUBJECT        = msgcat.getMessage("email.error.subject",            "PatchPro Notice!");
        EMAIL_DESCRIPTION_MSG01    = msgcat.getMessage("email.description_msg01",        "System is up-to-date. No changes were required.");
        EMAIL_DESCRIPTION_MSG02    = msgcat.getMessage("email.description_msg02",        "PatchPro completed successfully.");
        EMAIL_DESCRIPTION_MSG03    = msgcat.getMessage("email.description_msg03",        "Number of patches that could not be downloaded:");
        EMAIL_DESCRIPTION_MSG04    = msgcat.getMessage("email.description_msg04",        "Number of patches installed:");
        EMAIL_DESCRIPTION_MSG05    = msgcat.getMessage("email.description_msg05",        "Number of patches sequestered:");
        EMAIL_DESCRIPTION_MSG06    = msgcat.getMessage("email.description_msg06",        "Number of patches failing authentication:");
        EMAIL_DESCRIPTION_MSG07    = msgcat.getMessage("email.description_msg07",        "Number of patches that failed to install due to errors:");
        EMAIL_DESCRIPTION_MSG08    = msgcat.getMessage("email.description_msg08",        "Install these patches from the sequester directory at your earliest convenience");
        EMAIL_DESCRIPTION_MSG09    = msgcat.getMessage("email.description_msg09",        "Thank you,");
        EMAIL_DESCRIPTION_MSG10    = msgcat.getMessage("email.description_msg10",        "PatchPro 2.0");
        EMAIL_DESCRIPTION_MSG11    = msgcat.getMessage("email.description_msg11",        "Errors:");
        EMAIL_DESCRIPTION_MSG12    = msgcat.getMessage("email.description_msg12",        "Problem: ");
        EMAIL_DESCRIPTION_MSG13    = msgcat.getMessage("email.description_msg13",        "Remedy: ");

        NONE                       = msgcat.getMessage("NONE",                           "None.");

        //initialize the logger
        log = PatchProLog.getInstance();
        // A failure to attach the application log is only printed with its stack trace, and
        // construction continues.
        try {
            String logFile = properties.getProperty("patchpro.log.file", "system");
            log.setLogger(new ApplicationLog(logFile));
        } catch (Exception e) {
            log.printStackTrace(this, 3, e);
        }
        //initialize the state machine
        stateMachine = new PatchProStateMachine(this.properties, this);

        //initialize the mailer
        try {
            // A mailer failure is not fatal either. mailerImpl then stays null and e-mail reports
            // cannot be sent.
            mailerImpl = new MailerImpl();
        } catch(Exception e){
            log.printStackTrace(this, 3, e);
        }

        //initialize the patch database builder
        try {
            // getProperty returns null when no builder class is configured, and
            // Class.forName(null) throws NullPointerException. The matching catch below reports
            // that case as an unset property.
            String dbBuilderClass = this.properties.getProperty("patchpro.database.builder");
            dbBuilder = (PatchDBBuilder) Class.forName(dbBuilderClass).newInstance();

            // Runs only after the builder has loaded. Any exception it throws falls through to the
            // catches below, where a PatchServerProxyException is unwrapped.
            initializeModel();
        } catch (InstantiationException e) {
            // The catches run from specific to general. Each branch logs the trace at level 2 and
            // throws a model exception, so construction either completes or fails as a whole.
            log.printStackTrace(this, 2, e);
            throw new PatchProException("Critical failure.  Unable to load DB Builder! " +
                                        e.getMessage());
        } catch (ClassNotFoundException e) {
            log.printStackTrace(this, 2, e);
            throw new PatchProException("Critical failure.  Unable to load DB Builder! " +
                                        e.getMessage());
        } catch (IllegalAccessException e) {
            log.printStackTrace(this, 2, e);
            throw new PatchProException("Critical failure.  Unable to load DB Builder! " +
                                        e.getMessage());
        } catch (NullPointerException e) {
            log.printStackTrace(this, 2, e);
            throw new PatchProException("Critical failure.  DB Builder property not set! " +
                                        e.getMessage());
        } catch (MalformedStateException e) {
            log.printStackTrace(this, 2, e);
            throw new PatchProException("Critical failure.  State machine has faulty state " +
                                        e.getMessage());
        } catch (Exception e) {
            log.printStackTrace(this, 2, e);
            Throwable target;
            // Only proxy exceptions are inspected for a target. Any other exception becomes a
            // plain PatchProException carrying its message.
            if (e instanceof PatchServerProxyException) {
                target = ((PatchServerProxyException) e).getTargetException();
                if (target != null) {
                    // A server-side target with the revoked-certificate code becomes the
                    // signing-certificate exception. Server targets with other codes, file-system
                    // targets and unknown targets all become the same instantiation exception,
                    // which carries the target.
                    if (target instanceof ServerPatchServiceProviderException) {
                        //reason code 6: the signing certificate was revoked
                        if (((ServerPatchServiceProviderException)target).getReasonCode() == 6) {
                            throw new PatchProSigningCertRevokedException(
                                                        "PatchProSigningCertRevokedException",
                                                        "PatchProSigningCertRevokedException.MESSAGE",
                                                        "PatchProSigningCertRevokedException.REMEDY",
                                                        2,
                                                        target);
                        } else {
                            throw new PatchProInstantiationException(
                                                        "PatchProInstantiationException",
                                                        "PatchProInstantiationException.MESSAGE",
                                                        "PatchProInstantiationException.REMEDY",
                                                        2,
                                                        target);
                        }
                    } else if (target instanceof FileSystemPatchServiceProviderException) {
                        throw new PatchProInstantiationException(
                                                    "PatchProInstantiationException",
                                                    "PatchProInstantiationException.MESSAGE",
                                                    "PatchProInstantiationException.REMEDY",
                                                    2,
                                                    target);
                    } else {
                        throw new PatchProInstantiationException(
                                                    "PatchProInstantiationException",
                                                    "PatchProInstantiationException.MESSAGE",
                                                    "PatchProInstantiationException.REMEDY",
                                                    2,
                                                    target);
                    }
                } else {
                    // A proxy exception that has no target falls back to the generic
                    // critical-failure message.
                    throw new PatchProException("Critical failure.  PatchProModel instantiation error " +
                                        e.getMessage());
                }
            } else {
                throw new PatchProException("Critical failure.  PatchProModel instantiation error " +
                                        e.getMessage());
            }
        }

    }

    /**
        * Initialization of the patch downloader an installer
        */
    public synchronized void initializeModel() throws Exception {
        //initialize detector interpreter and subsequent classes
        interpreter = null;

        //initialize proxy server
        ProxyServer.getInstance();

        //initialize the analyzer
        hostAnalyzer  = new HostAnalyzer();

        //initialize the downloader
        patchDownloader = new BundleDownloader();

        //download authentication is on by default
        String authenticate = this.properties.getProperty("patchpro.patch.download.authenticate", "true");
        // equals is case-sensitive, so any value other than the exact string true, including TRUE,
        // turns authentication off.
        downloadAuthenticate = authenticate.equals("true");

        // With authentication on, downloads, the install source directory and the exception lists
        // come from the proxy. With it off, the proxy field is null.
        if (downloadAuthenticate) {
            patchServerProxy = new PatchServerProxy(this.properties);
        } else {
            patchServerProxy = null;
        }

        //initialize the installer
        patchInstaller = new PatchBundleInstaller();

        // Both credentials are read from properties, and the check below treats a null value and
        // an empty value the same way.
        String userID = this.properties.getProperty("patchpro.sunsolve.identity" );
        String password = this.properties.getProperty("patchpro.sunsolve.passwd");

        // Exactly one non-empty credential counts as a partial pair. For example, an ID with an
        // empty password takes the warning branch, and no credentials reach the downloader.
        if (((userID != null && userID.compareTo("") != 0) &&
            (password == null || password.compareTo("") == 0)) ||
            ((userID == null || userID.compareTo("") == 0) &&
            (password != null && password.compareTo("") != 0))) {
            log.println(this, 4,
                        msgcat.getMessage("missinguserpasswd", "PatchPro requires both a SunSpectrum ID " +
                        "and a SunSpectrum password. One or the other was not provided. PatchPro will " +
                        "proceed without SunSpectrum authentication."));
        } else {
          // Runs when both credentials are given and also when neither is. In the second case the
          // null or empty values are still passed to the downloader.
          patchDownloader.setAuthentication(userID,password);
        }
    }


    /**************************
    * BEGIN PatchPro commands
    **************************/


    /**
    * This method creates a separate thread for starting the database builder action
    * on the state machine.  The effect of running this in a separate thread in order
    * to return immediately to the caller.
    */
    public void initializeDatabase() {
      // initializeProgress must run before the thread starts, because every progress callback
      // reads the Percentage objects it creates.
      initializeProgress();
      // isBuildingDBOnly reports this flag while the worker runs. The worker's finally block
      // clears it.
      buildingDatabaseOnly = true;

      // The constructor stores the outer model and setModel stores the model reference. Both point
      // at this instance, and setModel must run before start because run uses model in its catch
      // and finally blocks.
      InnerInitializeDatabaseThread innerChunkThread = new InnerInitializeDatabaseThread(this);
      innerChunkThread.setModel(this);
      innerChunkThread.start();
    }

    /**
     * Worker for initializeDatabase. It listens only to the DB builder and calls start on the
     * state machine with 0 and 4. It always finishes with a done event, which follows a failed
     * event whenever start throws one of the three state-machine exceptions.
     */
    private static class InnerInitializeDatabaseThread extends Thread
                                    implements DownloadPatchDBListener {

      PatchProModel model;
      private final PatchProModel outer;

      private InnerInitializeDatabaseThread(PatchProModel anOuterInstance) {
        outer = anOuterInstance;
        model = null;
      }

      public void setModel(PatchProModel aModel) {
        model = aModel;
        // Clears the flag that this run's builder done callback will set.
        model.downloadPatchDBDone = false;
      }

      public void run() {
        try {
            // Registered before start so that the builder's events reach this thread. The finally
            // block removes it on every path.
            outer.dbBuilder.addListener(this);
            // This call keeps the worker busy until start returns. Each of the three checked
            // state-machine exceptions is recorded as the failure and reported with a failed
            // event.
            outer.stateMachine.start(0, 4);
        } catch (MalformedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (InvalidStartingStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (FailedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } finally {
            // The done event is dispatched on every path, so listeners receive it even right after
            // a failed event.
            outer.buildingDatabaseOnly = false;
            outer.dbBuilder.removeListener(this);
            model.dispatchPatchProDoneEvent(new PatchProEvent(model));
        }
      }

      public void downloadPatchDBProgress(DownloadPatchDBEvent e) {
          // Stores the builder's percentage and notifies PatchPro listeners from the builder's
          // calling thread.
          model.downloadPatchDBProgress = ((PatchDBBuilder)e.getSource()).percentComplete();
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBDone(DownloadPatchDBEvent e) {
          model.downloadPatchDBDone = true;
      }

      public void downloadPatchDBFailed(DownloadPatchDBEvent e) {
          Throwable t = null;
          try {
              // The event's message is wrapped in a plain Throwable so that getPatchProFailure can
              // return it. Errors raised while reporting are only logged.
              t = new Throwable(e.getErrorMessage());
              model.setPatchProFailure(t);
              outer.log.println(this, 3, "Failure downloading patch database." + t.getMessage());
              model.dispatchPatchProFailedEvent(new PatchProEvent(model));
          } catch (Exception exself) {
              outer.log.printStackTrace(this, 3, exself);
          }
      }
    }

    /**
    * This method creates a separate thread for starting generation of the abbreviated host
    * object on the state machine.  The effect of running this in a separate thread in order
    * to return immediately to the caller.
    */
    public void generateAbbreviatedHost() {
        initializeProgress();
        // Lets clients know through isAbbreviatedHost that this command only builds the
        // abbreviated host. The analyze, assess, download and install commands clear the flag
        // again.
        hostIsAbbreviated = true;

        InnerAbbreviatedHostThread innerChunkThread = new InnerAbbreviatedHostThread(this);
        innerChunkThread.setModel(this);
        innerChunkThread.start();
    }


    /**
     * Worker for generateAbbreviatedHost. It listens only to base-data detector events and calls
     * start on the state machine with 0 and 5. It follows the same failure and done pattern as the
     * database worker.
     */
    private static class InnerAbbreviatedHostThread extends Thread
                                    implements BaseDataDetectorListener {

      PatchProModel model;
      private final PatchProModel outer;

      private InnerAbbreviatedHostThread(PatchProModel anOuterInstance) {
        outer = anOuterInstance;
        model = null;
      }

      public void setModel(PatchProModel aModel) {
        model = aModel;
        // Clears the base-data flag so that this run's done callback can set it again.
        model.baseDataDetectorsDone = false;
      }

      public void run() {
        try {
            outer.hostAnalyzer.addListener(this);
            outer.stateMachine.start(0, 5);
        } catch (MalformedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (InvalidStartingStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (FailedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } finally {
            // Clears the external-host mark so that later getHost calls read the state machine
            // again instead of the forced host.
            model.hostIsExternal = false;
            outer.hostAnalyzer.removeListener(this);
            model.dispatchPatchProDoneEvent(new PatchProEvent(model));
        }
      }

      public void baseDataDetectorProgress(BaseDataDetectorEvent e) {
      model.baseDataDetectorProgress = ((HostAnalyzer) e.getSource()).getBaseDataProgress();
      // In this command, overall progress is the base-data percentage and nothing else.
      model.updateAbbreviatedHostProgress();
      model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void baseDataDetectorDone(BaseDataDetectorEvent e) {
          model.baseDataDetectorsDone = true;
          model.updateAbbreviatedHostProgress();
      }

      public void baseDataDetectorFailed(BaseDataDetectorEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Base Data detectors failed." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }
    }

    /**
    * This method creates a separate thread for starting the target host analysis
    * action on the state machine.  The effect of running this in a separate thread
    * is to return immediately to the caller.
    */
    public void analyzeHost() {
        initializeProgress();
        hostIsAbbreviated = false;

        InnerAnalyzeHostThread innerChunkThread = new InnerAnalyzeHostThread(this);
        innerChunkThread.setModel(this);
        innerChunkThread.start();
    }


    /**
     * Worker for analyzeHost. A single object is registered for four event kinds, and its
     * callbacks feed the four-stage average in updateAnalyzeHostProgress. It calls start on the
     * state machine with 0 and 7.
     */
    private static class InnerAnalyzeHostThread extends Thread
                                    implements BaseDataDetectorListener,
                                    DownloadPatchDBListener,
                                    DownloadDetectorsListener,
                                    RealizationDetectorListener {

      PatchProModel model;
      private final PatchProModel outer;

      private InnerAnalyzeHostThread(PatchProModel anOuterInstance) {
        outer = anOuterInstance;
        model = null;
      }

      public void setModel(PatchProModel aModel) {
        model = aModel;
        // All four analysis flags are cleared, so later commands do not treat a previous analysis
        // as finished while this one runs.
        model.realizationDetectorsDone = false;
        model.baseDataDetectorsDone = false;
        model.downloadPatchDBDone = false;
        model.downloadDetectorsDone = false;
      }

      public void run() {
        try {
            outer.dbBuilder.addListener(this);
            // Because this object implements several listener interfaces, the casts select which
            // addListener overload of the analyzer is used.
            outer.hostAnalyzer.addListener((BaseDataDetectorListener) this);
            outer.hostAnalyzer.addListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.addListener((RealizationDetectorListener) this);

            outer.stateMachine.start(0, 7);
        } catch (MalformedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (InvalidStartingStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (FailedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } finally {
            model.hostIsExternal = false;
            // Every listener added in run is removed again in finally, in reverse order, whether
            // or not start threw.
            outer.hostAnalyzer.removeListener((RealizationDetectorListener) this);
            outer.hostAnalyzer.removeListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.removeListener((BaseDataDetectorListener) this);
            outer.dbBuilder.removeListener(this);
            model.dispatchPatchProDoneEvent(new PatchProEvent(model));
        }
      }

      public void baseDataDetectorProgress(BaseDataDetectorEvent e) {
        model.baseDataDetectorProgress = ((HostAnalyzer) e.getSource()).getBaseDataProgress();
        model.updateAnalyzeHostProgress();
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void baseDataDetectorDone(BaseDataDetectorEvent e) {
          model.baseDataDetectorsDone = true;
          model.updateAnalyzeHostProgress();
      }

      public void baseDataDetectorFailed(BaseDataDetectorEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Base Data detectors failed." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }

      public void realizationDetectorProgress(RealizationDetectorEvent e) {
        model.realizationDetectorProgress = ((HostAnalyzer) e.getSource()).getRealizationProgress();
        model.updateAnalyzeHostProgress();
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void realizationDetectorDone(RealizationDetectorEvent e) {
          // Uses outer rather than model; both refer to the same model instance.
          outer.realizationDetectorsDone = true;
          model.updateAnalyzeHostProgress();
      }

      public void realizationDetectorFailed(RealizationDetectorEvent e) {
            Throwable t = null;
            try {
                t = new Throwable(e.getErrorMessage());
                model.setPatchProFailure(t);
                outer.log.println(this, 3, "Realization detector failed." + t.getMessage());
                model.dispatchPatchProFailedEvent(new PatchProEvent(model));
            } catch (Exception exself) {
                outer.log.printStackTrace(this, 3, exself);
            }
      }

      public void downloadPatchDBProgress(DownloadPatchDBEvent e) {
          model.downloadPatchDBProgress = ((PatchDBBuilder)e.getSource()).percentComplete();
          model.updateAnalyzeHostProgress();
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBDone(DownloadPatchDBEvent e) {
          model.downloadPatchDBDone = true;
          model.updateAnalyzeHostProgress();
      }

      public void downloadPatchDBFailed(DownloadPatchDBEvent e) {
          Throwable t = null;
          try {
              t = new Throwable(e.getErrorMessage());
              model.setPatchProFailure(t);
              outer.log.println(this, 3, "Failure downloading patch database." + t.getMessage());
              model.dispatchPatchProFailedEvent(new PatchProEvent(model));
          } catch (Exception exself) {
              outer.log.printStackTrace(this, 3, exself);
          }
      }


      public void downloadDetectorsProgress(DownloadDetectorsEvent e) {
        model.downloadDetectorsProgress = ((HostAnalyzer) e.getSource()).getDetectorDownloadProgress();
        model.updateAnalyzeHostProgress();
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadDetectorsDone(DownloadDetectorsEvent e) {
          model.downloadDetectorsDone = true;
          model.updateAnalyzeHostProgress();
      }

      public void downloadDetectorsFailed(DownloadDetectorsEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Download detectors failed." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }
    }



    /**
    * This method creates a separate thread for starting the assessment
    * of needed patches on the state machine.  The effect of running this
    * in a separate thread is to return immediately to the caller.
    */
    public void assessNeededPatches() {
        initializeProgress();
        hostIsAbbreviated = false;

        // The field keeps the reference, so that the command and its worker can be told apart from
        // workers started by other commands.
        innerSequencerThread = new InnerSequencerThread(this);
        innerSequencerThread.setModel(this);
        innerSequencerThread.start();
    }

    /**
     * Worker for assessNeededPatches. It listens to every analysis stage and to the sequencer
     * events that the model relays, and calls start on the state machine with 8 and 8.
     */
    private static class InnerSequencerThread extends Thread
                                    implements DownloadPatchDBListener,
                                    RealizationDetectorListener,
                                    DownloadDetectorsListener,
                                    BaseDataDetectorListener,
                                    SequencerListener {

      PatchProModel model;
      private final PatchProModel outer;
      /**
       * True unless all four analysis flags were already set when setModel ran. It decides whether
       * progress is the five-stage average or the sequencer percentage alone.
       */
      boolean restarted;

      private InnerSequencerThread(PatchProModel anOuterInstance) {
        outer = anOuterInstance;
        model = null;
        restarted = true;
      }

      public void setModel(PatchProModel aModel) {
        model = aModel;
        model.sequencerDone = false;
        // For example, after a completed analyzeHost all four flags are true, so restarted becomes
        // false and overall progress then follows only the sequencer.
        if (model.baseDataDetectorsDone &&
              model.downloadPatchDBDone &&
            model.downloadDetectorsDone &&
            outer.realizationDetectorsDone
            ) {
            restarted = false;
          }
      }

      public void run() {
        try {
            outer.dbBuilder.addListener(this);
            outer.hostAnalyzer.addListener((BaseDataDetectorListener) this);
            outer.hostAnalyzer.addListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.addListener((RealizationDetectorListener) this);
            // runSequencer registers the model with the sequencer, and the model relays each event
            // to sequencerListeners. Joining that list is how this thread hears sequencer
            // progress.
            outer.addListener((SequencerListener)this);

            outer.stateMachine.start(8, 8);
        } catch (MalformedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (InvalidStartingStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (FailedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } finally {
            outer.removeListener((SequencerListener)this);
            outer.hostAnalyzer.removeListener((RealizationDetectorListener) this);
            outer.hostAnalyzer.removeListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.removeListener((BaseDataDetectorListener) this);
            outer.dbBuilder.removeListener(this);
            model.dispatchPatchProDoneEvent(new PatchProEvent(model));
        }
      }

      public void downloadDetectorsProgress(DownloadDetectorsEvent e) {
        model.downloadDetectorsProgress = ((HostAnalyzer) e.getSource()).getDetectorDownloadProgress();
        model.updateSequencerProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadDetectorsDone(DownloadDetectorsEvent e) {
          model.downloadDetectorsDone = true;
          outer.log.println(this, 7, " model.downloadDetectorsDone is set to true.");
          model.updateAnalyzeHostProgress();
      }

      public void downloadDetectorsFailed(DownloadDetectorsEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Download detectors failed." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }

      public void baseDataDetectorProgress(BaseDataDetectorEvent e) {
        model.baseDataDetectorProgress = ((HostAnalyzer) e.getSource()).getBaseDataProgress();
        model.updateSequencerProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void baseDataDetectorDone(BaseDataDetectorEvent e) {
          model.baseDataDetectorsDone = true;
          model.updateAnalyzeHostProgress();
      }

      public void baseDataDetectorFailed(BaseDataDetectorEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "No detectors to download." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }

      public void realizationDetectorProgress(RealizationDetectorEvent e) {
      model.realizationDetectorProgress = ((HostAnalyzer) e.getSource()).getRealizationProgress();
      model.updateSequencerProgress(restarted);
      model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void realizationDetectorDone(RealizationDetectorEvent e) {
        outer.realizationDetectorsDone = true;
        model.updateSequencerProgress(restarted);
      }

      public void realizationDetectorFailed(RealizationDetectorEvent e) {
          // Only dispatches a failed event. Nothing is recorded, so getPatchProFailure keeps
          // whatever failure was stored before.
          model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBProgress(DownloadPatchDBEvent e) {
          model.downloadPatchDBProgress = ((PatchDBBuilder)e.getSource()).percentComplete();
          model.updateSequencerProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBDone(DownloadPatchDBEvent e) {
          model.downloadPatchDBDone = true;
          model.updateSequencerProgress(restarted);
      }

      public void downloadPatchDBFailed(DownloadPatchDBEvent e) {
          model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }

      public void sequencerProgress(SequencerEvent e) {
          // Stores the sequencer's status and recomputes overall progress with the formula chosen
          // by restarted.
          model.sequencerProgress = ((PatchSequencer) e.getSource()).getStatus();
          model.updateSequencerProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      /**
       * Does not set sequencerDone; runSequencer sets that flag itself when it succeeds.
       */
      public void sequencerDone(SequencerEvent e) {
          model.updateSequencerProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));

      }

      public void sequencerFailed(SequencerEvent e) {
          Throwable t = null;
          try {
              t = new Throwable(e.getErrorMessage());
              model.setPatchProFailure(t);
              outer.log.println(this, 3, "Error with sequencer." + t.getMessage());
              model.dispatchPatchProFailedEvent(new PatchProEvent(model));
          } catch (Exception exself) {
              outer.log.printStackTrace(this, 3, exself);
          }
      }

    }



    /**
    * This method creates a separate thread for starting the patch download action
    * on the state machine.  The effect of running this in a separate thread is to
    * return immediately to the caller.
    * @param patches the list of Patches for PatchPro to download
    */
    public void downloadPatches(PatchList patches, File directory) {
        // The fields are set before the thread starts because performPatchDownload reads
        // patchesToDownload and patchDirectory.
        patchesToDownload = patches;
        patchDirectory = directory;
        hostIsAbbreviated = false;

        //make the state machine use the given patch list
        stateMachine.forcePatchList(patchesToDownload);
        // Progress is reset after the list has been forced and before the worker exists.
        initializeProgress();

        innerDownloadPatchThread = new InnerDownloadPatchThread(this);
        innerDownloadPatchThread.setModel(this);
        innerDownloadPatchThread.start();
    }


    /**
    * This method creates a separate thread for starting the patch download action
    * on the state machine.  The effect of running this in a separate thread is to
    * return immediately to the caller.
    */
    public void downloadPatches() {
        // The download-directory property must be set, because new File rejects a null path. The
        // patches are whatever patchesToDownload already holds, normally the output of
        // runSequencer.
        patchDirectory = new File(properties.getProperty("patchpro.patch.download.directory"));
        hostIsAbbreviated = false;
        initializeProgress();

        innerDownloadPatchThread = new InnerDownloadPatchThread(this);
        innerDownloadPatchThread.setModel(this);
        innerDownloadPatchThread.start();
    }


    /**
     * Worker for both download commands. It listens to every earlier stage, to the downloader and,
     * when authentication is on, to the proxy. It calls start on the state machine with 9 and 9
     * and then collects the download exceptions.
     */
    private static class InnerDownloadPatchThread extends Thread
                                    implements DownloadPatchDBListener,
                                    RealizationDetectorListener,
                                    DownloadDetectorsListener,
                                    BaseDataDetectorListener,
                                    SequencerListener,
                                    DownloadPatchListener {
      PatchProModel model;
      private final PatchProModel outer;
      /**
       * Cleared only when analysis and sequencing had all finished before this command started;
       * progress then follows the download alone.
       */
      boolean restarted;

      private InnerDownloadPatchThread(PatchProModel anOuterInstance) {
        outer = anOuterInstance;
        model = null;
        restarted = true;
      }

      public void setModel(PatchProModel aModel) {
        model = aModel;
        model.downloadPatchDone = false;

        if (model.baseDataDetectorsDone &&
              model.downloadPatchDBDone &&
            model.downloadDetectorsDone &&
            outer.realizationDetectorsDone &&
            outer.sequencerDone
            ) {
            restarted = false;
          }
      }

      public void run() {
        try {
            outer.dbBuilder.addListener(this);
            outer.hostAnalyzer.addListener((BaseDataDetectorListener) this);
            outer.hostAnalyzer.addListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.addListener((RealizationDetectorListener) this);
            outer.addListener((SequencerListener)this);
            outer.patchDownloader.addDownloadListener(this);

            // The proxy exists only when authentication is on, so the calls that add and remove
            // its listener are guarded by the same flag in run and in finally.
            if (outer.downloadAuthenticate) {
                outer.patchServerProxy.addDownloadPatchListener(this);
            }

            outer.stateMachine.start(9, 9);
        } catch (Exception e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } finally {
            outer.patchDownloader.removeDownloadListener(this);
            if (outer.downloadAuthenticate) {
                outer.patchServerProxy.removeDownloadPatchListener(this);
            }
            outer.removeListener((SequencerListener)this);
            outer.hostAnalyzer.removeListener((RealizationDetectorListener) this);
            outer.hostAnalyzer.removeListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.removeListener((BaseDataDetectorListener) this);
            outer.dbBuilder.removeListener(this);

            //collect all the exceptions and place in the model
            Vector exceptions = new Vector();
            // Exceptions are taken from the proxy or from the downloader, matching the path
            // performPatchDownload took. A null result means none, and the list stays empty.
            Object e = null;
            if (outer.downloadAuthenticate) {
                e = outer.patchServerProxy.getPatchProExceptions();
            } else {
                e = outer.patchDownloader.getPatchProExceptions();
            }
            if (e != null) {
                 exceptions.addAll((Collection) e);
            }
            // Stored before the done event so that listeners can call getPatchProExceptions from
            // their done handlers.
            model.setPatchProExceptions(exceptions);

            model.dispatchPatchProDoneEvent(new PatchProEvent(model));
        }
      }

      public void downloadDetectorsProgress(DownloadDetectorsEvent e) {
        model.downloadDetectorsProgress = ((HostAnalyzer) e.getSource()).getDetectorDownloadProgress();
        model.updateDownloadPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadDetectorsDone(DownloadDetectorsEvent e) {
          model.downloadDetectorsDone = true;
          model.updateDownloadPatchProgress(restarted);
      }



      public void downloadDetectorsFailed(DownloadDetectorsEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Download detectors failed." + t.getMessage());
            model.setPatchProFailure(t);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }

      public void baseDataDetectorProgress(BaseDataDetectorEvent e) {
      model.baseDataDetectorProgress = ((HostAnalyzer) e.getSource()).getBaseDataProgress();
      model.updateDownloadPatchProgress(restarted);
      model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void baseDataDetectorDone(BaseDataDetectorEvent e) {
          model.baseDataDetectorsDone = true;
          model.updateDownloadPatchProgress(restarted);
      }

      public void baseDataDetectorFailed(BaseDataDetectorEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "No detectors to download." + t.getMessage());
            model.setPatchProFailure(t);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }

    public void downloadPatchProgress(DownloadPatchEvent e) {
        model.downloadPatchProgress = ((BundleDownloader) e.getSource()).getStatus();
        model.updateDownloadPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
    }

    /**
     * Does not set downloadPatchDone; performPatchDownload sets that flag after a successful
     * download.
     */
    public void downloadPatchDone(DownloadPatchEvent e) {
        model.updateDownloadPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
    }

    public void downloadPatchFailed(DownloadPatchEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Error: downloading patches." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }

    }

      public void realizationDetectorProgress(RealizationDetectorEvent e) {
      model.realizationDetectorProgress = ((HostAnalyzer) e.getSource()).getRealizationProgress();
      model.updateDownloadPatchProgress(restarted);
      model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void realizationDetectorDone(RealizationDetectorEvent e) {
        outer.realizationDetectorsDone = true;
        model.updateDownloadPatchProgress(restarted);
      }

      public void realizationDetectorFailed(RealizationDetectorEvent e) {
          model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBProgress(DownloadPatchDBEvent e) {
      model.downloadPatchDBProgress = ((PatchDBBuilder)e.getSource()).percentComplete();
      model.updateDownloadPatchProgress(restarted);
      model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBDone(DownloadPatchDBEvent e) {
            model.downloadPatchDBDone = true;
            model.updateDownloadPatchProgress(restarted);
      }

      public void downloadPatchDBFailed(DownloadPatchDBEvent e) {
          model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }

      public void sequencerProgress(SequencerEvent e) {
          model.sequencerProgress = ((PatchSequencer) e.getSource()).getStatus();
          model.updateDownloadPatchProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void sequencerDone(SequencerEvent e) {
          model.updateDownloadPatchProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void sequencerFailed(SequencerEvent e) {
          model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }
    }


    /**
    * This method starts a separate thread for performing the patch
    * installation action on the state machine.  The effect of running
    * this in a separate thread is to return immediately to the caller.
    * The sequester and install directories are taken from the properties.
    */
    public void installPatches(File backoutDirectory) {

        //get new directory specifications
        String sequesterDirectoryName = properties.getProperty("patchpro.patch.sequester.directory");
        // Without the sequester property, patches are sequestered in the current patch directory.
        // That value is read before the install-directory property may replace it below.
        if (sequesterDirectoryName != null) {
            sequesterDirectory = new File(sequesterDirectoryName);
        } else {
            sequesterDirectory = patchDirectory;
        }

        String installDirectoryName = properties.getProperty("patchpro.patch.install.directory");
        // The install-directory property overrides the download directory. Without it, the
        // installer reads from the directory the downloads went to.
        if (installDirectoryName != null) {
            patchDirectory = new File(installDirectoryName);
        }

        this.backoutDirectory = backoutDirectory;
        initializeProgress();

        innerInstallPatchThread = new InnerInstallPatchThread(this);
        innerInstallPatchThread.setModel(this);
        hostIsAbbreviated = false;
        innerInstallPatchThread.start();
    }

    /**
    * Perform the patch install action on the State Machine using the
    * backout directory from the properties.
    */
    public void installPatches() {
        // A missing backout property gives a null backout directory, which is passed on to the
        // installer as it is.
        installPatches(getBackoutDirectory());
    }

    /**
    * This method starts a separate thread for performing the patch
    * installation action on the state machine.  The effect of running
    * this in a separate thread is to return immediately to the caller.
    * The backout directory is taken from the properties.
    */
    public void installPatches(PatchList patches, File directory) {
        // Uses the backout directory from the properties and the given list and directory.
        installPatches(patches, directory, getBackoutDirectory());
    }

    /**
    * This method starts a separate thread for performing the patch
    * installation action on the state machine.  The effect of running
    * this in a separate thread is to return immediately to the caller.
    * The given patch list is forced into the state machine.
    */
    public void installPatches(PatchList patches, File patchDirectory, File backoutDirectory) {
        // The explicit list and directories replace whatever an earlier download left behind. The
        // sequester fallback uses the directory passed in here.
        patchesToInstall = patches;
        this.patchDirectory = patchDirectory;
        this.backoutDirectory = backoutDirectory;

        String sequesterDirectoryName = properties.getProperty("patchpro.patch.sequester.directory");
        if (sequesterDirectoryName != null) {
            sequesterDirectory = new File(sequesterDirectoryName);
        } else {
            sequesterDirectory = this.patchDirectory;
        }

        initializeProgress();

        innerInstallPatchThread = new InnerInstallPatchThread(this);
        innerInstallPatchThread.setModel(this);
        hostIsAbbreviated = false;

        //make the state machine use the given patch list
        stateMachine.forcePatchList(patchesToInstall);
        // The list is forced into the state machine just before the thread starts, after setModel,
        // so the state machine already holds it when run begins.
        innerInstallPatchThread.start();
    }

    /**
    * Returns the backout directory from the properties, or null if it is not set.
    */
    private File getBackoutDirectory() {
        File backout = null;
        String backoutDirectoryName = properties.getProperty("patchpro.patch.backout.directory");
        if (backoutDirectoryName != null) {
            backout = new File(backoutDirectoryName);
        }
        return backout;
    }

    /**
     * Worker for the install commands. It listens to every stage from base data through
     * installation and calls start on the state machine with 10 and 10. It then gathers the
     * download and install exceptions and, for non-interactive models, sends the report e-mail.
     */
    private static class InnerInstallPatchThread extends Thread
                            implements DownloadPatchDBListener,
                            RealizationDetectorListener,
                            DownloadDetectorsListener,
                            BaseDataDetectorListener,
                            SequencerListener,
                            DownloadPatchListener,
                            InstallPatchListener {

      PatchProModel model;
      private final PatchProModel outer;
      /**
       * Cleared only when all six earlier stage flags were set; overall progress then follows the
       * installer alone.
       */
      boolean restarted;

      private InnerInstallPatchThread(PatchProModel anOuterInstance) {
        outer = anOuterInstance;
        model = null;
        restarted = true;
      }

      public void setModel(PatchProModel aModel) {
        model = aModel;
        model.installPatchDone = false;

        if (model.baseDataDetectorsDone &&
              model.downloadPatchDBDone &&
            model.downloadDetectorsDone &&
            outer.realizationDetectorsDone &&
            outer.sequencerDone &&
            outer.downloadPatchDone
            ) {
            restarted = false;
          }
      }

      public void run() {
        try {
            outer.dbBuilder.addListener(this);
            outer.hostAnalyzer.addListener((BaseDataDetectorListener) this);
            outer.hostAnalyzer.addListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.addListener((RealizationDetectorListener) this);
            outer.addListener((SequencerListener)this);
            outer.patchDownloader.addDownloadListener(this);

            if (outer.downloadAuthenticate) {
                outer.patchServerProxy.addDownloadPatchListener(this);
            }

            // The installer listener is added last and removed first in finally.
            outer.patchInstaller.addListener(this);

            outer.stateMachine.start(10, 10);

        } catch (MalformedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (InvalidStartingStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (FailedStateException e) {
            model.setPatchProFailure(e);
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } finally {
            outer.patchDownloader.removeDownloadListener(this);
            if (outer.downloadAuthenticate) {
                outer.patchServerProxy.removeDownloadPatchListener(this);
            }
            outer.patchInstaller.removeListener(this);
            outer.removeListener((SequencerListener)this);
            outer.hostAnalyzer.removeListener((RealizationDetectorListener) this);
            outer.hostAnalyzer.removeListener((DownloadDetectorsListener) this);
            outer.hostAnalyzer.removeListener((BaseDataDetectorListener) this);
            outer.dbBuilder.removeListener(this);

            //collect all the exceptions and place in the model
            Vector exceptions = new Vector();
            // Download exceptions come from the same source the download path used, either the
            // proxy or the downloader.
            Object e = null;
            if (outer.downloadAuthenticate) {
                e = outer.patchServerProxy.getPatchProExceptions();
            } else {
                e = outer.patchDownloader.getPatchProExceptions();
            }
            if (e != null) {
                 exceptions.addAll((Collection) e);
            }
            // Installer exceptions are added after the download exceptions in the combined list.
            Collection i = outer.patchInstaller.getPatchProExceptions();
            if (i != null) {
                 exceptions.addAll((Collection) i);
            }
            model.setPatchProExceptions(exceptions);

            //send email for non-interactive startups
            if (!modelIsInteractive) {
                // modelIsInteractive is static, so calling setInteractive on any model changes
                // this for all models. The e-mail is sent on the worker thread before the done
                // event goes out.
                outer.assembleSendEmail(exceptions);
            }

            model.dispatchPatchProDoneEvent(new PatchProEvent(model));
        }
      }

      public void downloadDetectorsProgress(DownloadDetectorsEvent e) {
        model.downloadDetectorsProgress = ((HostAnalyzer) e.getSource()).getDetectorDownloadProgress();
        model.updateInstallPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadDetectorsDone(DownloadDetectorsEvent e) {
          model.downloadDetectorsDone = true;
          model.updateInstallPatchProgress(restarted);
      }

      public void downloadDetectorsFailed(DownloadDetectorsEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Realization detector failed." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }

      public void baseDataDetectorProgress(BaseDataDetectorEvent e) {
      model.baseDataDetectorProgress = ((HostAnalyzer) e.getSource()).getBaseDataProgress();
      model.updateInstallPatchProgress(restarted);
      model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void baseDataDetectorDone(BaseDataDetectorEvent e) {
          model.baseDataDetectorsDone = true;
          model.updateInstallPatchProgress(restarted);
      }

      public void baseDataDetectorFailed(BaseDataDetectorEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, " Base Data detectors failed." + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }

    public void downloadPatchProgress(DownloadPatchEvent e) {
        model.downloadPatchProgress = ((BundleDownloader) e.getSource()).getStatus();
        model.updateInstallPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
    }

    public void downloadPatchDone(DownloadPatchEvent e) {
        model.updateInstallPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
    }

    public void downloadPatchFailed(DownloadPatchEvent e) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void realizationDetectorProgress(RealizationDetectorEvent e) {
        model.realizationDetectorProgress = ((HostAnalyzer) e.getSource()).getRealizationProgress();
        model.updateInstallPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void realizationDetectorDone(RealizationDetectorEvent e) {
        outer.realizationDetectorsDone = true;
        model.updateInstallPatchProgress(restarted);
        model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void realizationDetectorFailed(RealizationDetectorEvent e) {
          model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBProgress(DownloadPatchDBEvent e) {
      model.downloadPatchDBProgress = ((PatchDBBuilder)e.getSource()).percentComplete();
      model.updateInstallPatchProgress(restarted);
      model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void downloadPatchDBDone(DownloadPatchDBEvent e) {
            model.downloadPatchDBDone = true;
            model.updateDownloadPatchProgress(restarted);
      }

      public void downloadPatchDBFailed(DownloadPatchDBEvent e) {
          model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }

      public void sequencerProgress(SequencerEvent e) {
          model.sequencerProgress = ((PatchSequencer) e.getSource()).getStatus();
          model.updateInstallPatchProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }

      public void sequencerDone(SequencerEvent e) {
          model.updateInstallPatchProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));
      }
      public void sequencerFailed(SequencerEvent e) {
        model.dispatchPatchProFailedEvent(new PatchProEvent(model));
      }


      public void installPatchProgress(InstallPatchEvent e) {
          // Stores the installer's percentage and recomputes overall progress with the formula
          // chosen by restarted.
          model.installPatchProgress = ((PatchBundleInstaller) e.getSource()).installProgress();
          model.updateInstallPatchProgress(restarted);
          model.dispatchPatchProProgressEvent(new PatchProEvent(model));

      }

      /**
       * Does not set installPatchDone; performPatchInstallation sets that flag when install
       * returns.
       */
      public void installPatchDone(InstallPatchEvent e) {
          model.updateInstallPatchProgress(restarted);
      }

      public void installPatchFailed(InstallPatchEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            model.setPatchProFailure(t);
            outer.log.println(this, 3, "Problem installing patches: " + t.getMessage());
            model.dispatchPatchProFailedEvent(new PatchProEvent(model));
        } catch (Exception exself) {
            outer.log.printStackTrace(this, 3, exself);
        }
      }
    }

    /**
    * This begins a PatchPro installation pass to perform at least one
    * install action on a patch.  This method is used before the download
    * action is performed.
    */
    public void begin() {}

    /**
    * This finishes a PatchPro installation pass.  This method is called
    * after a patch is downloaded (after a patch from a list is downloaded)
    */
    public void done() {}


    /**
    * This method stores the failure returned by getPatchProFailure().
    */
    public void setPatchProFailure(Throwable throwable) {
      thrownFailure = throwable;
    }

    /**
    * This method is called by the model on critical failures and stores
    * messages describing those failures.  The messages can be retrieved
    * by clients of the model by calling getCriticalFailureMessage().
    */
    public void criticalFailure(String msg) {
      // A null message and an empty message both count as no message yet. For example, messages A
      // and then B give A, a newline, and B.
      if (criticalFailureMsg == null || criticalFailureMsg.compareTo("") == 0)
        criticalFailureMsg = msg;
      else {
        criticalFailureMsg = criticalFailureMsg + "\n" + msg;
      }
    }

    /**
    * This method performs the same actions as criticalFailure() above.  In
    * addition, it also notifies the client by dispatching a PatchProFailedEvent
    * to all registered listeners.
    */
    public void throwCriticalFailure(String msg) {
      // The message is logged at level 0, then stored, and then listeners receive a failed event
      // on the calling thread.
      log.println(this, 0, msg);
      criticalFailure(msg);
      dispatchPatchProFailedEvent(new PatchProEvent(this));
    }

    /**
    * This method returns critical failure messages if any have been generated.
    *
    * @returns critical failure messages or null if none have been generated
    */
    public String getCriticalFailureMessage() {
        return criticalFailureMsg;
    }

    /**
    * Gets the base target host from the analyzer and resets the interpreter.
    */
    public synchronized Host runTargetInfo() {
      // Any analyzer error becomes a critical failure. The method then returns the previous
      // targetHost unchanged.
      try {
        targetHost = hostAnalyzer.getTargetBase();
        // Clearing the interpreter makes createInterpreter build a new one for the new host.
        interpreter = null;
        readOnlyTargetHost = targetHost;
      } catch (Exception e) {
        log.printStackTrace(this, 2, e);
        throwCriticalFailure("Critical failure. " + e.getMessage());
      }
      return targetHost;
    }


    /**
    * This method gets the interpreter to interpret detector return values,
    * creating it for the current host if there is none yet.
    */
    public synchronized HostSpecificInterpreter createInterpreter() {
        try {
            // The interpreter is built at most once until something clears it. If building fails,
            // the field stays null, and that null is returned after the critical failure is
            // raised.
            if (interpreter == null) {
                interpreter = new HostSpecificInterpreter(readOnlyTargetHost);
            }
        } catch (Exception e) {
            log.printStackTrace(this, 2, e);
            throwCriticalFailure("Critical failure. " + e.getMessage());
        }
        return interpreter;
    }

    /**
    * This method downloads the detectors and waits until the download is done.
    */
    public synchronized void downloadDetectors() throws Exception {
        try {
            // Registers this model with the analyzer, starts the detector download, then checks
            // once a second until a callback sets downloadDetectorsDone. A thrown error is
            // recorded as the failure and rethrown.
            hostAnalyzer.addListener(this);
            hostAnalyzer.downloadDetectors();
            while (!downloadDetectorsDone) {
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            setPatchProFailure(e);
            throw e;
        }
        hostAnalyzer.removeListener(this);
    }

    /**
    * This is one of the event listener callback methods.
    */
    public void realizationDetectorProgress(RealizationDetectorEvent e) {
      // The model's own realization callbacks use the four-stage analysis average.
      realizationDetectorProgress = ((HostAnalyzer) e.getSource()).getRealizationProgress();
      updateAnalyzeHostProgress();
      dispatchPatchProProgressEvent(new PatchProEvent(this));
    }

    /**
    * This is one of the event listener callback methods.
    */
    public void realizationDetectorDone(RealizationDetectorEvent e) {
      downloadDetectorsDone = true;
      updateAnalyzeHostProgress();
    }

    /**
    * This is one of the event listener callback methods.
    */
    public void realizationDetectorFailed(RealizationDetectorEvent e) {
        Throwable t = null;
        try {
            t = new Throwable(e.getErrorMessage());
            setPatchProFailure(t);
            log.println(this, 3, "Realization set failed." + t.getMessage());
            dispatchPatchProFailedEvent(new PatchProEvent(this));
        } catch (Exception exself) {
        log.printStackTrace(this, 3, exself);
      }
    }

    /**
    * This method tells the patch database builder to download the latest
    * patch database.
    * @return the database PatchPro computed
    */
    public PatchDB downloadPatchDB() throws Exception {
        try {
            // readOnlyTargetHost must be set first, since the operating system, release and
            // architecture come from it. Both catches record the failure and rethrow the same
            // exception.
            db = dbBuilder.buildDB(properties.getProperty("patchpro.database.source.url"),
                                             readOnlyTargetHost.getOperatingSystem(),
                                             readOnlyTargetHost.getOSRelease(),
                                             readOnlyTargetHost.getArchitecture());
        } catch (DBBuilderFailedException e) {
            setPatchProFailure(e);
            throw e;
        } catch (Exception e) {
            setPatchProFailure(e);
            throw e;
        }
        return db;
    }


    //runs the base data detectors and waits until they are done
    public void runBaseDataDetectors() {
        // Clears the flag, starts the detectors, then checks every 100 ms until a base-data done
        // callback sets it again. Failures are logged and recorded but never thrown to the caller.
        baseDataDetectorsDone = false;
        try {
            hostAnalyzer.runBaseDataDetectors();
            while (!baseDataDetectorsDone) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            log.printStackTrace(this, 2, e);
            setPatchProFailure(e);
        }
    }


    /**
    * This method runs realization detectors that have been downloaded locally.
    * @return the target host
    */
    public Host runRealizationDetectors() throws DetectorFailedException {
        try {
            // runRealizationDetectors is treated as finished when it returns, so the flag is set
            // straight away instead of waiting for a callback.
            hostAnalyzer.addListener(this);
            hostAnalyzer.runRealizationDetectors();
            realizationDetectorsDone = true;
        } catch (Exception e) {
            setPatchProFailure(e);
            throw new DetectorFailedException(e.getMessage());
        }

        hostAnalyzer.removeListener(this);
        return targetHost;
    }


    /**
    * This method runs the patch sequencer based on target information returned from
    * detectors and the database downloaded by calling downloadPatchDB().
    * @return the list of sequenced patches
    */
    public PatchListImpl runSequencer() throws Exception {
        // Uses the interpreter and database from earlier stages. The model registers itself as a
        // listener so that sequencer events can be relayed to sequencerListeners.
        sequencer = new PatchSequencer(interpreter, db, locale);
        sequencer.addSequencerListener(this);
        try {
            patchList = sequencer.getPatchList(readOnlyTargetHost.getRealizations(), readOnlyTargetHost.getPatchesDtl());
            // Every sequenced patch is marked selected, and the whole list becomes the download
            // input.
            for (int i = 0; i < patchList.size(); i++) {
                patchList.setSelectionStatus(i, true);
            }
            patchesToDownload = patchList;
            sequencerDone = true;
        } catch (Error e) {
            log.println(this, 3,
                        "non-descript failure during sequencing. " + e.getMessage());
            log.printStackTrace(this, 3, e);
            throw new Exception("Sequencer failed.");
        } catch (Throwable e) {
             log.println(this, 3,
                        "non-descript failure during sequencing. " + e.getMessage());
             log.printStackTrace(this, 3, e);
             throw new Exception("Sequencer failed.");
        } finally {
            sequencer.removeSequencerListener(this);
        }

        return patchList;
    }

    /**
    * This method downloads patches returned by the patch sequencer or some
    * user-selected list of patches.  Patches are downloaded to the directory
    * specified in the properties.
    * @return the list of patches returned by the download
    */
     public PatchList performPatchDownload() throws Exception {
       PatchList downloadedPatchList = null;
       PatchListImpl downloadedPatches = new PatchListImpl();
       this.log.println(this, 7,"Entering performPatchDownload...");
       // Starts as the requested list, so the failure paths report every requested patch as not
       // downloaded.
       downloadedPatchList = patchesToDownload;
       if (downloadAuthenticate) {
            try {
                // For example, a request for A, B and C gets back a list holding only B. A and C
                // are then copied into downloadedPatches with cleared errors and become the
                // install list, and the list holding B is returned.
                downloadedPatchList = patchServerProxy.downloadPatches(patchesToDownload, patchDirectory.getPath());
                downloadPatchDone = true;

                //patches of patchesToDownload that are missing from the returned list were downloaded
                Patch patch = null;
                String patchID = "";
                IPatch tempPatch = null;
                for(int ii = 0; ii < patchesToDownload.size(); ii++){
                  try{
                    patch = patchesToDownload.getPatchAt(ii);
                  } catch(NoSuchPatchException nspe){
                    this.log.printStackTrace(this, 2, nspe);
                    continue;
                  }
                  patchID = patch.getPatchID().getPatchID();
                  this.log.println(this,
                                   7,
                                   "Checking if " + patchID + " is available...");
                  try{
                    // Only the patch's absence matters: NoSuchPatchException marks the patch as
                    // downloaded.
                    downloadedPatchList.getPatchByPatchID(new PatchID(patchID));
                  } catch(NoSuchPatchException nspe){
                    tempPatch = new IPatch(patch);
                    tempPatch.setError("");
                    downloadedPatches.addIPatch(tempPatch);
                    this.log.println(this,
                                     7,
                                     patchID + " is available and has been downloaded.");
                    this.log.println(this,
                                     7,
                                     "Adding " + patchID + " to the downloadedPatchList");
                    this.log.println(this,
                                     7,
                                     "downloadedPatchList.size = " + downloadedPatches.size());
                  }
                }
                patchesToInstall = downloadedPatches;
                return downloadedPatchList;
            } catch (DownloadPatchException e) {
                // If the proxy fails, nothing is queued for install, the whole request is
                // returned, and the exception is recorded as the model's failure.
                log.printStackTrace(this, 2, e);
                downloadedPatchList = patchesToDownload;
                patchesToInstall = new PatchListImpl();
                setPatchProFailure(e);
            } catch (NotSupportedException e) {
                log.printStackTrace(this, 2, e);
                downloadedPatchList = patchesToDownload;
                patchesToInstall = new PatchListImpl();
                setPatchProFailure(e);
            }
       } else {
            try {
                // Without authentication, every requested patch counts as downloaded once download
                // returns, and the whole list is queued for install.
                patchDownloader.download(patchesToDownload, patchDirectory.getPath());
                downloadPatchDone = true;
                patchesToInstall = patchesToDownload;
            } catch (Exception e) {
                log.printStackTrace(this, 3, e);
                downloadedPatchList = patchesToDownload;
                patchesToInstall = new PatchListImpl();
            }
       }
       return downloadedPatchList;
    }

    /**
    * This method installs patches returned by the patch download or
    * by a user allowed to bypass the patch download.
    * @return the list returned by the installer
    */
    public PatchList performPatchInstallation() {
        PatchList installedPatchList = null;
        File patchInstallDirectory = null;
        String destination;

        //get install directory
        this.log.println(this, 7, "Entering performPatchInstallation...");
        if (downloadAuthenticate) {
            // The proxy may report its own destination. A missing or empty one falls back to
            // patchDirectory.
            destination = (String) patchServerProxy.getDownloadDestination();
            if (destination == null || destination.length() == 0) {
                patchInstallDirectory = patchDirectory;
            } else {
                patchInstallDirectory = new File(destination);
            }
        } else {
            patchInstallDirectory = patchDirectory;
        }

        //install
        try {
            // getHost reads action result 6 unless a host was forced with setHost. Any error,
            // including a missing host, is only logged, and null is returned.
            installedPatchList = patchInstaller.install(getHost(),
                                                        patchesToInstall,
                                                        patchInstallDirectory,
                                                        backoutDirectory,
                                                        sequesterDirectory);
            installPatchDone = true;
        } catch (Exception e) {
            this.log.printStackTrace(this, 3, e);
        }

        return installedPatchList;
    }


    /*******************************
    * END state changing commands
    *******************************/


    /***********************************
    * BEGIN interactive API elements
    ***********************************/
    /**
    * Sets the global toggle indicating type of command line usage.
    *
    */
    public void setInteractive(boolean state) {
        // The field is static, so this setting is shared by every model instance.
        modelIsInteractive = state;
    }


    /**
     * Determine the model interaction type
    *
    * @returns state toggle indicating type of command line usage
    */
    public boolean isInteractive() {
      return modelIsInteractive;
    }


    /**
    * Determine whether PatchPro was running on an abbreviated host produced
    * by advanced execution analysis.
    *
    * @returns true if executing an abbreviated host
    */
    public boolean isAbbreviatedHost() {
      return hostIsAbbreviated;
    }

    /**
    * Determine whether PatchPro is running only a database build
    *
    * @returns true if doing only a database build
    */
    public boolean isBuildingDBOnly() {
      return buildingDatabaseOnly;
    }

    /**
    * Method to get specifications about environment variables and inputs needed
    * for PatchPro.
    *
    * @returns the properties description
    */
    public Properties getSessionProperties() {

        Properties sessionProperties = new SessionProperties();
        return sessionProperties;
    }

    /**
    * This method returns the PatchPro failure state.
    *
    * @returns Throwable object in thrownFailure
    */
    public Throwable getPatchProFailure() {
      return thrownFailure;
    }

    /**
    * This method returns a synchronized PatchAccumulator to controller clients
    * for advanced interaction.
    *
    * @return a patch accumulator
    */
    public synchronized PatchAccumulator getPatchAccumulator() throws NoResultException {

        // A host must have been analyzed or forced with setHost before an accumulator can be
        // created.
        if (readOnlyTargetHost == null) {
          throw new NoResultException("Couldn't find the host object");
        }

        if (interpreter == null) {
            try {
                interpreter = createInterpreter();
            } catch (Exception e) {
                throw new NoResultException("Couldn't find/create the interpreter");
            }
        }

        try {
          // The database comes from action result 4 and overwrites the db field, which getPatch
          // also uses.
          db = (PatchDB) stateMachine.getActionResult(4);
        } catch (NoSuchStateException e) {
            throw new NoResultException("Couldn't find the database");
        }

        //applied patches are marked with state 2002
        PatchListImpl appliedPatchList = new PatchListImpl();
        IPatch ip;
        PatchID pid;
        // Each applied patch ID becomes an IPatch carrying that state code in the applied list
        // handed to the accumulator.
        for (Enumeration e = readOnlyTargetHost.getAppliedPatches(); e.hasMoreElements(); ) {
            pid = (PatchID) e.nextElement();
            ip = new IPatch(new PatchImpl(pid), 2002);
            appliedPatchList.addIPatch(ip);
        }

        return new PatchAccumulator(interpreter, db, appliedPatchList, locale);
    }

    /**
    * This method returns the list of needed patches.
    *
    * Needed patches are patches the detectors and database indicate the host
    * requires.
    *
    * @return the list of needed patches
    */
    public PatchList getNeededPatches() throws NoResultException {
      try {
        // Reads the result stored for the sequencing action. A missing state is reported to the
        // caller as NoResultException.
        return (PatchListImpl) stateMachine.getActionResult(8);
      } catch(NoSuchStateException e) {
        throw new NoResultException("Couldn't find the state");
      }
    }

    /**
    * This method returns a list of Patches that weren't available for download.
    *
    * This method is meant to be called after performPatchDownload() is called.
    *
    * @return a list of unavailable patches
    */
    public PatchList getUnavailablePatches() throws NoResultException {
      try {
        // assembleSendEmail reads this as the patches that could not be downloaded.
        return (PatchList) stateMachine.getActionResult(9);
      } catch(NoSuchStateException e) {
        throw new NoResultException("Couldn't find the state");
      }
    }

    /**
    * This method returns a list of Patches that were not installed.
    *
    * This is the result of the performPatchInstallation() method call.
    *
    * @return a list of uninstalled patches
    */
    public PatchList getUninstalledPatches() throws NoResultException {
       try {
        // assembleSendEmail reads this as the patches that were not installed.
        return (PatchList) stateMachine.getActionResult(10);
      } catch(NoSuchStateException e) {
        throw new NoResultException("Couldn't find the state");
      }
    }

    /**
    * This method allows a client to set the target host directly.
    *
    * The host is forced into the state machine and the interpreter for the
    * host is created.  Set the host before getting a PatchAccumulator.
    */
    public void setHost(ReadOnlyHost host) {
        // After this, getHost and getAbbreviatedHost return this host directly. createInterpreter
        // keeps a cached interpreter, so one built for an earlier host stays in use unless
        // runTargetInfo or initializeModel cleared it.
        readOnlyTargetHost = host;
        hostIsExternal = true;

        //prepare the state machine
        stateMachine.forceHost(host);
        createInterpreter();
    }

    /**
    * This method retrieves a ReadOnlyHost object for the target host analyzed by
    * PatchPro.
    *
    * @returns the read-only host used in this session
    */
    public ReadOnlyHost getAbbreviatedHost() throws NoResultException {
        if (!hostIsExternal) {
            try {
              // Unless a host was forced, the result of action 1 is read and cached in
              // readOnlyTargetHost. A NoResultException from the state machine is rethrown
              // unchanged.
              readOnlyTargetHost = (ReadOnlyHost) stateMachine.getActionResult(1);
            } catch (NoSuchStateException e) {
                throw new NoResultException("Couldn't find the state");
            } catch (NoResultException nre) {
                throw nre;
            }
        }
        return readOnlyTargetHost;
    }

    /**
    * This method retrieves a ReadOnlyHost object for the target host analyzed by
    * PatchPro.
    *
    * @returns the read-only host used in this session
    */
    public ReadOnlyHost getHost() throws NoResultException {
        if (!hostIsExternal) {
            try {
              // Same as getAbbreviatedHost, but reads the result of action 6, the host that the
              // install step uses.
              readOnlyTargetHost = (ReadOnlyHost) stateMachine.getActionResult(6);
            } catch (NoSuchStateException e) {
                throw new NoResultException("Couldn't find the state");
            } catch (NoResultException nre) {
                throw nre;
            }
        }
        return readOnlyTargetHost;
    }

    /**
    * This method evaluates a given patch list expression.
    *
    * An expression without parentheses is treated as a list of patch IDs
    * separated by spaces; otherwise the interpreter evaluates it.
    *
    * @return Enumeration of PatchID objects representing the patches
    */
    public Enumeration evaluatePatchListExpression(String expression) throws NoResultException, ParseError {

        Vector patchIDList = new Vector();
        String[] patchList = {};

        // A null expression is a parse error. An empty one skips both branches and yields an empty
        // enumeration.
        if (expression == null) {
            throw new ParseError("Expression is null.");
        }
        if (expression.compareTo("") != 0) {
            // Without an opening parenthesis the text is split on spaces, and repeated spaces
            // produce no empty tokens. Otherwise the interpreter evaluates the expression, so an
            // interpreter must already exist.
            if (expression.indexOf("(") <= -1) {
                StringTokenizer stringTokens = new StringTokenizer(expression, " ");
                patchList = new String[stringTokens.countTokens()];
                int i = 0;
                while (stringTokens.hasMoreTokens()) {
                    patchList[i++] = stringTokens.nextToken();
                }
            } else {
                patchList = interpreter.getPatchList(expression);
            }
        }

        // For example, three tokens of which one is a malformed ID give an enumeration of two
        // PatchIDs; the bad token is only logged.
        for (int i = 0; i < patchList.length; i++) {
            try {
                PatchID p = new PatchID(patchList[i]);
                patchIDList.add(p);
            } catch (MalformedPatchException e) {
                 log.println(this, 4,
                             "PatchProModel.evaluatePatchListExpression(): " +
                             "Malformed patch ID on applied Patch. " + e.getMessage());
                 log.printStackTrace(this, 4, e);
            }
        }

        return patchIDList.elements();
    }

    /**
    * This method returns the integer exit code the interpreter associates
    * with a given expression.
    */
    public int getExitCode(String expression) throws NoResultException, ParseError {
        // Needs an interpreter, such as the one setHost or createInterpreter creates.
        return interpreter.getExitCode(expression);
    }


    /**
    * This method adds a PatchProListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(PatchProListener listener) {
      // Adding and removing lock the vector, so concurrent registrations do not interleave.
      synchronized(patchproListeners) {
          patchproListeners.addElement(listener);
      }
    }

    /**
    * This method adds a DownloadDetectorsListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(DownloadDetectorsListener listener) {
        synchronized(downloadDetectorsListeners) {
            downloadDetectorsListeners.addElement(listener);
        }
    }

    /**
    * This method adds a DownloadPatchDBListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(DownloadPatchDBListener listener) {
        // Delegates to the builder, so these listeners belong to the builder instance rather than
        // to this model.
        dbBuilder.addListener(listener);
    }

    /**
    * This method adds a BaseDataDetectorListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(BaseDataDetectorListener listener) {
        // The analyzer holds base-data and realization listeners. initializeModel replaces the
        // analyzer, after which such listeners must be added again.
        hostAnalyzer.addListener(listener);
    }

    /**
    * This method adds a RealizationDetectorListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(RealizationDetectorListener listener) {
        hostAnalyzer.addListener(listener);
    }

    /**
    * This method adds a SequencerListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(SequencerListener listener) {
        // The model's own sequencer callbacks relay events to every listener in this list.
        synchronized(sequencerListeners) {
            sequencerListeners.addElement(listener);
        }
    }

    /**
    * This method adds a DownloadPatchListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(DownloadPatchListener listener) {
      synchronized(downloadPatchListeners) {
          downloadPatchListeners.addElement(listener);
      }
    }

    /**
    * This method adds a InstallPatchListener to the set of listeners this object dispatches
    * events to.
    */
    public void addListener(InstallPatchListener listener) {
      synchronized(installPatchListeners) {
          installPatchListeners.addElement(listener);
      }
    }

    /**
    * This method removes a PatchProListener from the set of listeners this object dispatches
    * events to.
    */
    public void removeListener(PatchProListener listener) {
        synchronized(patchproListeners) {
            patchproListeners.removeElement(listener);
        }
    }

    /**
    * This method removes a DownloadDetectorsListener from the set of listeners this object
    * dispatches events to.
    */
    public void removeListener(DownloadDetectorsListener listener) {
        synchronized(downloadDetectorsListeners) {
            downloadDetectorsListeners.removeElement(listener);
        }
    }

    /**
    * This method removes a DownloadPatchDBListener from the set of listeners this object dispatches
    * events to.
    */
    public void removeListener(DownloadPatchDBListener listener) {
        dbBuilder.removeListener(listener);
    }

    /**
    * This method removes a BaseDataDetectorListener from the set of listeners this object dispatches
    * events to.
    */
    public void removeListener(BaseDataDetectorListener listener) {
        hostAnalyzer.removeListener(listener);
    }

    /**
    * This method removes a RealizationDetectorListener from the set of listeners this object
    * dispatches events to.
    */
    public void removeListener(RealizationDetectorListener listener) {
        hostAnalyzer.removeListener(listener);
    }

    /**
    * This method removes a SequencerListener from the set of listeners this object dispatches
    * events to.
    */
    public void removeListener(SequencerListener listener) {
        synchronized(sequencerListeners) {
            sequencerListeners.removeElement(listener);
        }
    }

    /**
    * This method removes a DownloadPatchListener from the set of listeners this object dispatches
    * events to.
    */
    public void removeListener(DownloadPatchListener listener) {
      synchronized(downloadPatchListeners) {
        downloadPatchListeners.removeElement(listener);
      }

    }

    /**
    * This method removes a InstallPatchListener from the set of listeners this object dispatches
    * events to.
    */
    public void removeListener(InstallPatchListener listener) {
        synchronized(installPatchListeners) {
            installPatchListeners.removeElement(listener);
        }
    }

    /***********************************
    * END interactive API elements
    ***********************************/


    /***********************************
    * BEGIN Advanced user interaction
    ***********************************/


    /**
    * Initialize the interactive analyzer that produces interaction sets.
    */
    public void initializeInteractiveDetectors() {
        // Uses targetHost from runTargetInfo. Until this runs, the interactive methods below have
        // no analyzer to call.
        interactiveAnalyzer = new InteractiveAnalyzer(targetHost);
    }


    /**
    * Return the next interaction set that needs input.
    */
    public synchronized InteractionSet nextInteractiveDetector() throws NoMoreDetectorsException, DetectorFailedException {
        // Of the interactive navigation methods, only this one is synchronized on the model.
        return interactiveAnalyzer.nextInteractiveDetector();
    }

    /**
    * Return the prior interaction set that needs input.
    */
    public InteractionSet priorInteractiveDetector() throws NoMoreDetectorsException, DetectorFailedException {
        return interactiveAnalyzer.priorInteractiveDetector();
    }

    /**
    * Set the values of an interaction set in the specified object.
    * @param is the set of interaction variables
    */
    public void setInteractionSet(InteractionSet is) throws DetectorFailedException {
        interactiveAnalyzer.setInteractionSet(is);
    }

    /**
    * Present whether advanced detectors are exhausted.
    * @return true if there are unevaluated host detector scripts
    */
    public boolean hasNextInteractiveDetector() {
        return interactiveAnalyzer.hasNextInteractiveDetector();
    }

    /**
    * Present whether advanced detectors exhausted in the backward direction.
    * @return true if there are unevaluated host detector scripts
    */
    public boolean hasPriorInteractiveDetector() {
        return interactiveAnalyzer.hasPriorInteractiveDetector();
    }

    /**
    * Close the list of interactive scripts for iteration
    */
    public void finishedInteractiveDetectors() {
      interactiveAnalyzer.finished();
    }


    /***********************************
    * END advanced user interaction
    ***********************************/


    /**
    * This method cancels the realization detectors if they are running (state 1).
    */
    public void cancelRealizationDetectors() {
      try {
          // Cancels only when the stored result for state 6 is 1. Any other value is just logged,
          // and a missing state logs its trace.
          if (stateMachine.getStateResult(6) == 1) {
              hostAnalyzer.cancel();
          } else {
            log.println(this, 7, "Cancel called for realizationDetection, but not running.");
          }
      } catch (NoSuchStateException e) {
        log.printStackTrace(this, 7, e);
      }
    }

    public void cancelSequencer() {
    try {
          // Applies the same check to state 8 before cancelling the latest sequencer. A missing
          // state is ignored without logging.
          if (stateMachine.getStateResult(8) == 1) {
              sequencer.cancel();
          } else {
              log.println(this, 7, "Cancel called for Sequencer, but not running.");
          }
      } catch (NoSuchStateException e) {
      }
    }

    public void shutdown() {
        try {
            // Cancels the analyzer without checking its state, then the sequencer if it is
            // running. Any exception is logged at level 4, so shutdown itself does not throw.
            if (hostAnalyzer != null) {
              hostAnalyzer.cancel();
            }

            cancelSequencer();
            if (stateMachine.getStateResult(8) == 2) {
            }
        } catch (Exception e) {
            log.println(this, 4, "Failed to shutdown." + e.getMessage());
        }
    }


    /**********************************************************************************
     *
     * Milestone Chunking section
     *
     **********************************************************************************/

    /**
    * Resets all progress values to zero.
    */
    private void initializeProgress() {
      // New Percentage objects replace the old ones, so a client still holding an earlier
      // getPatchProProgress result stops seeing updates.
      patchproProgress            = new Percentage(0);
      baseDataDetectorProgress    = new Percentage(0);
      downloadPatchDBProgress     = new Percentage(0);
      downloadDetectorsProgress   = new Percentage(0);
      realizationDetectorProgress = new Percentage(0);
      sequencerProgress           = new Percentage(0);
      downloadPatchProgress       = new Percentage(0);
      installPatchProgress        = new Percentage(0);
    }


    /**
     * updateInitializeDatabaseProgress
     *
     * Send the local downloadPatchDBProgress value to the percentage object.
     */
    private void updateInitializeDatabaseProgress() {

      int downloadPatchDBPercentage      = downloadPatchDBProgress.getPercentage();

      // Overall progress mirrors the database download percentage.
      patchproProgress.setPercentage(downloadPatchDBPercentage);

    }

    /** updateAbbreviatedHostProgress
     *
     * Send the local baseDataDetectorProgress value to the percentage object.
     */
    private void updateAbbreviatedHostProgress() {

      int baseDataDetectorPercentage     = baseDataDetectorProgress.getPercentage();

      // Overall progress mirrors the base-data percentage.
      patchproProgress.setPercentage(baseDataDetectorPercentage);
    }

      /**
       * updateAnalyzeHostProgress
       *
       * Send average of the 4 local detectors' progress values to the percentage object.
       */
    private void updateAnalyzeHostProgress() {

      int baseDataDetectorPercentage     = baseDataDetectorProgress.getPercentage();
      int downloadPatchDBPercentage      = downloadPatchDBProgress.getPercentage();
      int downloadDetectorsPercentage    = downloadDetectorsProgress.getPercentage();
      int realizationDetectorPercentage  = realizationDetectorProgress.getPercentage();

      // Integer division truncates. For example, 100, 100, 50 and 25 give 275 / 4 = 68.
      int percentage = (baseDataDetectorPercentage + downloadPatchDBPercentage +
                                 downloadDetectorsPercentage + realizationDetectorPercentage)/4;

      patchproProgress.setPercentage(percentage);
    }


    /**
     * updateSequencerProgress
     *
     * If the host analysis steps have already executed they need to be added to the progress, here.
     */
    public void updateSequencerProgress(boolean restarted) {

      // restarted comes from the worker's setModel. When it is true, five stages are averaged; for
      // example 100, 100, 100, 100 and 40 give 440 / 5 = 88. When it is false, only the sequencer
      // percentage counts.
      if (restarted) {
        int baseDataDetectorPercentage     = baseDataDetectorProgress.getPercentage();
        int downloadPatchDBPercentage      = downloadPatchDBProgress.getPercentage();
        int downloadDetectorsPercentage    = downloadDetectorsProgress.getPercentage();
        int realizationDetectorPercentage  = realizationDetectorProgress.getPercentage();
        int sequencerPercentage            = sequencerProgress.getPercentage();

        int percentage = (baseDataDetectorPercentage + downloadPatchDBPercentage +
                              downloadDetectorsPercentage + realizationDetectorPercentage +
                              sequencerPercentage)/5;

        patchproProgress.setPercentage(percentage);

      } else {
        patchproProgress.setPercentage(sequencerProgress.getPercentage());
      }
    }


     /**
      * updateDownloadPatchProgress
      *
      * If the host analysis steps have already executed they need to be added to the progress, here.
      */
    public void updateDownloadPatchProgress(boolean restarted) {

      // When restarted, six stages are averaged; for example five stages at 100 and downloads at
      // 10 give 510 / 6 = 85. Otherwise overall progress is the download percentage alone.
      if (restarted) {
        int baseDataDetectorPercentage     = baseDataDetectorProgress.getPercentage();
        int downloadPatchDBPercentage      = downloadPatchDBProgress.getPercentage();
        int downloadDetectorsPercentage    = downloadDetectorsProgress.getPercentage();
        int realizationDetectorPercentage  = realizationDetectorProgress.getPercentage();
        int sequencerPercentage            = sequencerProgress.getPercentage();
        int downloadPatchPercentage        = downloadPatchProgress.getPercentage();

        int percentage = (baseDataDetectorPercentage + downloadPatchDBPercentage +
                              downloadDetectorsPercentage + realizationDetectorPercentage +
                              sequencerPercentage + downloadPatchPercentage)/6;

        patchproProgress.setPercentage(percentage);

      } else {
        patchproProgress.setPercentage(downloadPatchProgress.getPercentage());
      }

    }

     /**
      * updateInstallPatchProgress
      *
      * If the host analysis steps have already executed they need to be added to the progress, here.
      */
    public void updateInstallPatchProgress(boolean restarted) {

       // When restarted, seven stages are averaged; for example six stages at 100 and installation
       // at 30 give 630 / 7 = 90. Otherwise overall progress is the install percentage alone.
       if (restarted) {
        int baseDataDetectorPercentage     = baseDataDetectorProgress.getPercentage();
        int downloadPatchDBPercentage      = downloadPatchDBProgress.getPercentage();
        int downloadDetectorsPercentage    = downloadDetectorsProgress.getPercentage();
        int realizationDetectorPercentage  = realizationDetectorProgress.getPercentage();
        int sequencerPercentage            = sequencerProgress.getPercentage();
        int downloadPatchPercentage        = downloadPatchProgress.getPercentage();
        int installPatchPercentage         = installPatchProgress.getPercentage();

        int percentage = (baseDataDetectorPercentage + downloadPatchDBPercentage +
                              downloadDetectorsPercentage + realizationDetectorPercentage +
                              sequencerPercentage + downloadPatchPercentage +
                              installPatchPercentage)/7;

        patchproProgress.setPercentage(percentage);
      } else {
        patchproProgress.setPercentage(installPatchProgress.getPercentage());
      }
    }

    public Percentage getPatchProProgress(){
      // Returns the current object, which initializeProgress replaces at the start of every
      // command.
      return patchproProgress;
    }

    //SequencerListener Methods & Private Dispatcher
    /**
    * Fires a sequencerProgress event to all registered listeners.
    */
    public void sequencerProgress(SequencerEvent ev) {
      // runSequencer registers the model with each new sequencer, so these relays run on the
      // sequencer's calling thread and reach the worker threads in registration order.
      Enumeration e = sequencerListeners.elements();
      while (e.hasMoreElements()) {
        ((SequencerListener) e.nextElement()).sequencerProgress(ev);
      }
    }

    /**
    * Fires a sequencerDone event to all registered listeners.
    */
    public void sequencerDone(SequencerEvent ev) {
      Enumeration e = sequencerListeners.elements();
      while (e.hasMoreElements()) {
        ((SequencerListener) e.nextElement()).sequencerDone(ev);
      }
    }

    /**
    * Fires a sequencerFailed event to all registered listeners.
    */
    public void sequencerFailed(SequencerEvent ev) {
      Enumeration e = sequencerListeners.elements();
      while (e.hasMoreElements()) {
        ((SequencerListener) e.nextElement()).sequencerFailed(ev);
      }
    }


    /**
    * Fires a patchproProgress event to all registered listeners.
    */
     public void dispatchPatchProProgressEvent(PatchProEvent ev) {
      // Listeners are called in registration order on the thread that produced the event, usually
      // a worker thread.
      Enumeration e = patchproListeners.elements();
      while (e.hasMoreElements()) {
        ((PatchProListener) e.nextElement()).patchproProgress(ev);
      }
    }

    /**
    * Fires a patchproDone event to all registered listeners.
    */
     public void dispatchPatchProDoneEvent(PatchProEvent ev) {
      Enumeration e = patchproListeners.elements();
      while (e.hasMoreElements()) {
        ((PatchProListener) e.nextElement()).patchproDone(ev);
      }
    }

    /**
    * Fires a patchproFailed event to all registered listeners.
    */
     public void dispatchPatchProFailedEvent(PatchProEvent ev) {
      Enumeration e = patchproListeners.elements();
      while (e.hasMoreElements()) {
        ((PatchProListener) e.nextElement()).patchproFailed(ev);
      }
    }

    public Collection getPatchProExceptions() {
        // Null until the first download or install worker finishes.
        return patchProExceptions;
    }

    private void setPatchProExceptions(Collection patchProExceptions) {
        this.patchProExceptions = patchProExceptions;
    }


    /**
    * Assemble the contents of the report e-mail and send it.
    * @param patchProExceptions Vector containing exceptions
    */
    public void assembleSendEmail(Vector patchProExceptions) {

        // Builds a plain-text report in fixed sections and mails it to the error recipient. The
        // sections cover the outcome or the exceptions, unavailable patches, authentication
        // failures, install failures, sequestered patches and installed patches.
        int neededPatchCount                    = 0;
        int authenticationFailureCount          = 0;
        int uninstalledPatchCount               = 0;
        PatchList neededPatchList               = null;
        PatchList uninstalledPatchList          = null;
        PatchList unavailablePatches            = null;
        PatchProException patchProException;

        //digital signature failures
        String msgAuthFail01              = "Failed to validate the digital signature(s).";

        //install failure messages
        String msgInstallFail01           = "Patch requirement for this patch is not met. ";
        String msgInstallFail02           = "Patch was already present.";
        String msgInstallFail03           = "Not allowed to apply patches as non-root user.";
        String msgInstallFail04           = "Not able to access /usr/sbin/pkgadd.";
        String msgInstallFail05           = "Not enough file system space for patch installation.";
        String unknownFailure             = "Fail to install a patch.";

        //Email settings
        StringBuffer buffer = new StringBuffer();
        StringBuffer authenticationFailure = new StringBuffer();
        StringBuffer installFailure = new StringBuffer();
        PatchListImpl patchesInstalled = new PatchListImpl();
        // Falls back to an empty list, so the installed-patch section still works when no install
        // list exists.
        PatchList installedPatchList = (patchesToInstall != null) ? patchesToInstall : new PatchListImpl();

        //patches needed according to detectors
        try{
          // A missing sequencing result counts as an up-to-date system. The up-to-date line is
          // written and every patch section is skipped.
          neededPatchList = getNeededPatches();
        } catch(NoResultException e){
          log.printStackTrace(this, 3, e);
          buffer.append(EMAIL_DESCRIPTION_MSG01).append("\n");
        }

        if (neededPatchList != null) {

            //get PatchProExceptions generated in the model
            patchProException = null;
            // Each element is cast to PatchProException, so the vector must hold only those. An
            // empty vector gives the success line; otherwise each problem and its remedy are
            // listed.
            Enumeration exceptions = patchProExceptions.elements();
            if (!exceptions.hasMoreElements()) {
                buffer.append(EMAIL_DESCRIPTION_MSG02).append("\n");
            } else {
                buffer.append(EMAIL_DESCRIPTION_MSG11).append("\n");
                while (exceptions.hasMoreElements()) {
                    patchProException = (PatchProException) exceptions.nextElement();
                    buffer.append("\n");
                    String message = patchProException.getLocalizedMessage();
                    buffer.append(EMAIL_DESCRIPTION_MSG12).append(message).append("\n");
                    String remedy = patchProException.getLocalizedRemedy();
                    buffer.append(EMAIL_DESCRIPTION_MSG13).append(remedy).append("\n");
                }
            }

            //patches unavailable
            try{
              unavailablePatches = getUnavailablePatches();
            } catch(NoResultException e){
              log.printStackTrace(this, 3, e);
            }
            if (unavailablePatches != null) {
                // The count line comes first, followed by the IDs of the unavailable patches
                // separated by spaces.
                neededPatchCount = unavailablePatches.size();
                if (neededPatchCount != 0) {
                    buffer.append("\n").append(EMAIL_DESCRIPTION_MSG03)
                       .append(" ").append(neededPatchCount).append("\n");

                    for (int i = 0; i < unavailablePatches.size(); i++) {
                        try {
                          Patch ipatch = (Patch) unavailablePatches.getPatchAt(i);
                          buffer.append(ipatch.getPatchID().getPatchID()).append(" ");
                        } catch(NoSuchPatchException e){
                          log.printStackTrace(this, 2, e);
                        }
                    }
                    buffer.append("\n");
                }
            }

            //patches failing authentication
            if (unavailablePatches != null) {
                // The same unavailable list is scanned again. Only IPatch entries whose error text
                // exactly equals the signature failure message are counted as authentication
                // failures.
                int unavailableCount = unavailablePatches.size();
                log.println(this, 7, "Entered numberof patches failing authentication:");

                if (unavailableCount != 0) {
                    for (int i = 0; i < unavailablePatches.size(); i++) {
                        Patch failedPatch = null;

                        try {
                            failedPatch = (Patch) unavailablePatches.getPatchAt(i);
                            log.println(this, 7, "The message for patch" +
                                        "failing authentication is: " +
                                        ((IPatch) failedPatch).getError());

                        } catch(NoSuchPatchException e){
                            log.printStackTrace(this, 2, e);
                            continue;
                        }

                        // Matching compares the exact text, so an error message with different
                        // wording is not counted.
                        if ((failedPatch instanceof IPatch) && msgAuthFail01.equals(((IPatch) failedPatch).getError())) {
                            authenticationFailure.append(failedPatch.getPatchID().getPatchID()).append(" ");
                            authenticationFailureCount++;
                        }
                    }
                    log.println(this, 7, "Number of patches that failed authentication = " +
                                authenticationFailureCount);

                    if (authenticationFailureCount != 0) {
                        buffer.append("\n").append(EMAIL_DESCRIPTION_MSG06)
                           .append(" ").append(authenticationFailureCount).append("\n");
                    buffer.append(authenticationFailure.toString()).append("\n");
                    }
                }
            }

            //get uninstalledPatchList
            try {
              uninstalledPatchList = getUninstalledPatches();
            } catch(NoResultException e){
              log.printStackTrace(this, 3, e);
            }

            //patches failing installation
            if (uninstalledPatchList != null && uninstalledPatchList.size() != 0) {
                // An uninstalled patch counts as an install failure only when its error text
                // equals one of the known install messages. For example, three uninstalled patches
                // of which two carry known texts give a count of two.
                for (int i = 0; i < uninstalledPatchList.size(); i++) {

                    try {
                        Patch ipatch = (Patch) uninstalledPatchList.getPatchAt(i);
                        log.println(this, 7, "The message for patch" +
                                    "failing installation is: " +
                                    ((IPatch) ipatch).getError());

                        if (ipatch instanceof IPatch) {
                            String patchMessage = ((IPatch) ipatch).getError();
                            if (msgInstallFail01.equals(patchMessage) || msgInstallFail02.equals(patchMessage) ||
                                msgInstallFail03.equals(patchMessage) || msgInstallFail04.equals(patchMessage) ||
                                msgInstallFail05.equals(patchMessage) ||
                                unknownFailure.equals(patchMessage)) {

                                installFailure.append(ipatch.getPatchID().getPatchID()).append(" ");
                                uninstalledPatchCount++;
                            }
                        }
                    } catch(NoSuchPatchException e){
                        log.printStackTrace(this, 2, e);
                    }
                }

                log.println(this, 7, "Number of patches that could not " +
                                                    "be installed = " + uninstalledPatchCount);

                if (uninstalledPatchCount != 0) {
                    buffer.append("\n").append(EMAIL_DESCRIPTION_MSG07)
                     .append(" ").append(uninstalledPatchCount).append("\n");
                    buffer.append(installFailure.toString()).append("\n");
                }
            }

            //sequester because of failed authentication or other install failure
            if (uninstalledPatchList != null) {
                // The sequester section lists every uninstalled patch whatever its error text. It
                // reuses the counter with the full list size and then adds the advice about the
                // sequester directory.
                uninstalledPatchCount = uninstalledPatchList.size();
                if (uninstalledPatchCount != 0) {
                    buffer.append("\n").append(EMAIL_DESCRIPTION_MSG05)
                           .append(" ").append(uninstalledPatchCount).append("\n");

                   for (int i = 0; i < uninstalledPatchList.size(); i++) {
                        try {
                            Patch ipatch = (Patch) uninstalledPatchList.getPatchAt(i);
                            buffer.append(ipatch.getPatchID().getPatchID()).append(" ");
                        } catch(NoSuchPatchException e){
                            log.printStackTrace(this, 2, e);
                        }
                      }
                      buffer.append("\n").append(EMAIL_DESCRIPTION_MSG08).append("\n");
                  }
            }

            //patches installed
            for (int i = 0; i < installedPatchList.size(); i++) {
                // A patch from the install list counts as installed when there is no uninstalled
                // list or that list does not contain its ID. For example, an install list of A, B
                // and C with B uninstalled gives A and C.
                Patch ipatch = null;
                try{
                  ipatch = (Patch) installedPatchList.getPatchAt(i);
                } catch(NoSuchPatchException e){
                  log.printStackTrace(this, 2, e);
                    continue;
                }

                String patchID = ipatch.getPatchID().getPatchID();

                if (uninstalledPatchList == null) {
                    IPatch newPatch = new IPatch(ipatch);
                    newPatch.setError("");
                    patchesInstalled.addIPatch(newPatch);
                } else {
                    try {
                        uninstalledPatchList.getPatchByPatchID(new PatchID(patchID));
                    } catch (NoSuchPatchException nspe) {
                        IPatch newPatch = new IPatch(ipatch);
                        newPatch.setError("");
                        patchesInstalled.addIPatch(newPatch);
                    } catch (MalformedPatchException me) {
                        // A malformed ID is logged, and that patch is left out of the installed
                        // section.
                        log.printStackTrace(this, 3, me);
                    }
                }
            }

            int patchesInstalledCount = patchesInstalled.size();
            if (patchesInstalledCount != 0) {
                buffer.append("\n").append(EMAIL_DESCRIPTION_MSG04)
                   .append(" ").append(patchesInstalledCount).append("\n");
                 for (int i = 0; i < patchesInstalled.size(); i++) {
                    Patch patch = null;
                    try {
                        patch = (Patch) patchesInstalled.getPatchAt(i);
                    } catch(NoSuchPatchException e){
                      log.printStackTrace(this, 2, e);
                      continue;
                    }
                    buffer.append(patch.getPatchID().getPatchID()).append(" ");
                 }
                 buffer.append("\n");
            }
        }

        buffer.append("\n");
        buffer.append(EMAIL_DESCRIPTION_MSG09).append("\n");
        buffer.append(EMAIL_DESCRIPTION_MSG10);

        String text = buffer.toString();
        // Lines are wrapped at spaces and newlines, keeping both as tokens, before the message is
        // sent to the error recipient with the shared cc list.
        String formattedBuffer = indentEmailMsgLines(text, " \n", true);
        notifyRecipient(EMAIL_ERROR_RECIPIENT, ccList, EMAIL_ERROR_SUBJECT, formattedBuffer);
    }

    /*
    * This method moves a token to a new line if it would make the line longer than 70 characters.
    */
    private String indentEmailMsgLines(String text, String delimiters, boolean returnTokens){
      String returned = "";
      int length = 0;
      String tempString = "";
      int maxLength = 70;

      // With returnTokens set to true the delimiters come back as tokens, so spaces and newlines
      // are kept and counted in the length.
      StringTokenizer st2 = new StringTokenizer(text, delimiters, returnTokens);
      while(st2.hasMoreTokens()){
        tempString = st2.nextToken();
        int tokenLength = tempString.length();
        length += tokenLength;
        // length counts the characters since the last newline. A newline that still fits within
        // the limit resets it to zero.
        if(length <= maxLength){
          returned += tempString;
          if(tempString.equals("\n")){
            length = 0;
          }
          continue;
        }
        // Past the limit, a word starts a new line and length restarts at the word's length. For
        // example, at 68 characters the word patch makes 73, so a newline goes before it and
        // length becomes 5. A space token that overflows also starts the new line.
        if(tempString.equals("\n")){
          returned += tempString;
        } else {
          returned += "\n" + tempString;
        }
        length = tokenLength;
      }
      return returned;
    }


    /**
    * Notify recipient of important messages via e-mail.
    * @param key the property naming the e-mail recipient
    * @param cc array of carbon copies for the e-mail transaction
    * @param title The topic of the e-mail
    * @param message The body of the email.
    */
    public void notifyRecipient(String key, String[] cc, String title, String message) {

        // key is a property name. A missing or empty recipient only logs a notice, and no mail is
        // sent.
        String recipient = properties.getProperty(key);

        try {
            if ((recipient==null)||(recipient.equals(""))) {
               log.println(this, 4, "e-mail recipient property was not defined.\n");
            } else {
                // Send errors, including the one raised when the mailer could not be built, are
                // logged and never reach the caller.
                mailerImpl.send(title, cc, recipient, message);
            }
        } catch (ErrorSendingEmailException e) {
            log.printStackTrace(this, 3, e);
        } catch (Exception e) {
            log.printStackTrace(this, 3, e);
        }
    }

    public Patch getPatch(PatchID id) throws NoSuchPatchException {
        // Without a database from downloadPatchDB or getPatchAccumulator, no lookup is attempted.
        if (db == null) {
            log.println(this, 4,
            "PatchProModel.getPatch(): Unable to retrieve Patch object" +
            "for patch " + id.getPatchID() +
            " since the Patch database does not exists");
            throw new NoSuchPatchException("Patch database does not exists");
        }

        PatchImpl patch = null;
        try {
            // A lookup error and a null result both become NoSuchPatchException, so callers handle
            // a single exception type.
            patch = db.getLatestPatch(id);
        } catch (Exception e) {
            log.println(this, 4,
            "PatchProModel.getPatch(): Unable to retrieve the latest patch for patch " +
             id.getPatchID() + "." + " Exception encountered: " + e.getMessage());
            log.printStackTrace(this, 7, e);
            throw new NoSuchPatchException("Unable to retrieve the latest" +
                                            "patch: " + e.getMessage());
        }

        if (patch == null) {
            log.println(this, 4,
            "PatchProModel.getPatch(): " + id + " could not be found in" +
            " the Patch database");
            throw new NoSuchPatchException("No such patch found in the Patch" +
                                            "database");
        }

        return patch;
    }

}
