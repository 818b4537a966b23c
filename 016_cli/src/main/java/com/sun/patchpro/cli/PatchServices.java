/*
 * Command-line front end that reads options, puts settings into the shared PatchProProperties
 * singleton, and drives the patch model through its analyze, list, download and install phases.
 * Each long-running model call sits between prepForThread and waitForThread. prepForThread
 * registers this object as a listener and resets done and problem. waitForThread polls until
 * patchproDone sets done, then rethrows any failure that patchproFailed recorded. Needed patches
 * are narrowed by a server entitlement list before they are printed, downloaded or installed. When
 * internal status tags are on, tagged STATUS lines and progress scaled to a per-phase range go to
 * stdout. Many failure paths end the process with System.exit instead of returning.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.CancelManager;
import com.sun.patchpro.model.NonFatalException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchProRuntimeException;
import com.sun.patchpro.model.PatchPropertyNotFoundException;
import com.sun.patchpro.model.PropertyInfo;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.server.DownloadEntitlementFileException;
import com.sun.patchpro.server.PatchServerProxy;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.GetOptException;
import com.sun.patchpro.util.InstallationParameters;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.ShutDownThread;
import com.sun.patchpro.util.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * As a PatchProListener, this object receives the model's progress, done and failed events while a
 * phase runs. main creates one instance, and it holds the model, host and progress state across
 * every phase of the run.
 */
public final class PatchServices
  implements PatchProListener
{
  /**
   * Option letters handed to GetOpt. Every letter handled in main's switch appears here. Any other
   * value GetOpt returns reaches the default branch, which only prints a notice.
   */
  private static final String validArgs = "D:o:c:C:z:hR:g:s:p:t:r:l@nd;i;";

  /**
   * Localized message catalog. Each lookup passes a key together with the English text used as its
   * fallback.
   */
  private LocalizedMessages msgcat;

  /**
   * Null until instantiateModel runs, so every method that touches the model needs main to have
   * called instantiateModel first.
   */
  private PatchPro model;

  /**
   * Set by setInstallHost or initializeHost; setSessionID writes its XML from this host, so one of
   * those must run before it.
   */
  private ReadOnlyHost primaryHost;

  private PatchProProperties properties;

  /**
   * Set by patchproDone from the model's event and polled by waitForThread; prepForThread resets
   * it to false before each model call.
   */
  boolean done = false;
  
  /**
   * Becomes true once setInstallHost has run analyzeHost over the 0–20 progress range. The later
   * phases then start their progress at 20 instead of 0.
   */
  boolean hostIsAnalyzed = false;
  String hostsToInstall = null;
  /**
   * Failure recorded by patchproFailed during the current phase; waitForThread rethrows it after
   * done becomes true.
   */
  Throwable problem = null;
  /**
   * Gates all tagged STATUS output: printTaggedMessage and patchproProgress print nothing while it
   * is false.
   */
  boolean internalStatus = false;
  /**
   * Percentage range the current phase maps the model's progress into, set by prepForThread; for
   * example, downloadAllPatches uses 50–100 for its download step.
   */
  private int progressMin = 0;
  private int progressMax = 100;
  
  /**
   * Default result file names, chosen in main by action when -r is not given; setSessionID falls
   * back to DOWNLOAD_RESULT_FILE when it gets none.
   */
  private static final String LIST_RESULT_FILE = "required_patches.xml";
  private static final String DOWNLOAD_RESULT_FILE = "results.xml";
  private static final String INSTALL_RESULT_FILE = "results.xml";
   
  /**
   * Directory prefix for the session results file written when the
   * optional sessionid is provided.
   */
  private static final String SESSIONID_DIRECTORY_PREFIX
    = "/var/tmp/pprosvc_";
 
  /**
   * These fields are static because main fills them while parsing options. getEntitledPatchList
   * also reads option_p_Specified to make any unentitled patch fatal.
   */
  private static boolean option_p_Specified = false;
  private static boolean option_o_Specified = false;
  private static String targetHostStr = null;
  private static String patchIDStr = null;
  
  /**
   * Set by -D; a non-null value also serves as the duplicate check for that option.
   */
  private static String downloadDirectory = null;
  
  /**
   * When set, maybeExit prints the exit status instead of exiting.
   */
  private static boolean noExit = false;

  /**
   * Supplies the configuration directory that changeConfigFile uses to resolve a relative -c path.
   */
  private InstallationParameters instParms = null;

  /**
   * Created lazily by readLine and then reused, so lines a BufferedReader has already pulled from
   * System.in are not lost between prompts.
   */
  private BufferedReader stdin = null;
  /**
   * Started in main only when patchpro.cancel.enable is exactly "true".
   */
  private StdInListener stdinListener = null;

  /***********************************************************
   *
   *                    Error Handling Messages
   *
   **********************************************************/

  public static final String SIGNING_CERT_REVOKED =
    "The signing certificate has been revoked. " +
    "All patch download activities have been disabled. ";
  
  /**
   * Error message for instantiation failure
   */
  public static final String INSTANTIATION_PROBLEM
      = "Problem detected during PatchPro initialization process. " +
        "Please check the log file. Exiting";

  /***********************************************************
   *
   *                      Instance Variables
   *
   **********************************************************/

  private boolean debug = false;
  
  /***********************************************************
   *
   *                        Constructor
   *
   **********************************************************/

  public PatchServices()
  {
    // The constructor takes the shared properties and installation singletons, so any property set
    // later through them is seen by this instance.
    properties = PatchProProperties.getInstance();
    instParms = InstallationParameters.getInstance();
    msgcat = new LocalizedMessages(properties.getLocale());
    // Debug output is on only when patchpro.debug is exactly "true"; any other value, or no value,
    // leaves it off.
    debug = properties.getProperty("patchpro.debug", "false").equals("true");
  }


  /***********************************************************
   *
   *                            API
   *
   **********************************************************/

  public static void main(String[] args)
  {
    // Taken from -r; when it stays null, the branch for -l, -d or -i later picks that action's
    // default name.
    String resultFile = null;
    PatchProProperties p = PatchProProperties.getInstance();

    GetOpt opt = new GetOpt(args, validArgs);
    LocalizedMessages msgcat = new LocalizedMessages(p.getLocale());
    String config = null;
    String realizations = null;
    String sessionid = null;
    String doc = null;

    // Created before options are parsed so the default branch can use its message catalog; the
    // model itself is not built until instantiateModel.
    PatchServices patchSvc = new PatchServices();

    /***********************************************************
     *
     *                      Options Flags
     *
     *************************************************************/
      
    boolean dup = false;      // Duplicate options check
    // Each flag records that its option was seen. A second occurrence of the same option sets dup
    // instead of overwriting the first value.
    boolean optionc = false;
    boolean dealWithPassedProperties = false;
    boolean optiond = false;
    boolean optiong = false;
    boolean optionh = false;
    boolean optioni = false;
    boolean optionl = false;
    boolean optionn = false;
    boolean optionr = false;
    boolean optionR = false;
    boolean options = false;
    boolean optiont = false;
    boolean optionz = false;
    boolean meta = false;
    boolean realOK = true;
    Vector propVect = null;

    try
    {
      // The shutdown hook is registered before anything else. If registration throws, the run ends
      // through maybeExit with status 1 before any option is read.
      ShutDownThread shutDownThread = new ShutDownThread();
      Runtime.getRuntime().addShutdownHook(shutDownThread);
    }
    catch (Throwable t)
    {
      PatchProLog.getInstance().printStackTrace(t, 3, t);
      System.err.println(t.getMessage());
      maybeExit(1);
      return;
    }

    try
    {
      int nextOption;
      // getNextOption returns -1 once no options remain; option-parsing problems surface as
      // GetOptException, caught below.
      while ((nextOption = opt.getNextOption()) != -1)
      {
        switch ((char) nextOption)
        {
        // -@ takes no argument and only switches -l from the plain patch list to the metadata
        // listing.
        case '@':
          if (meta == false)
            meta = true;
          else
            dup = true;
          break;

        // -C may repeat. Each argument is kept in order, and setProperties applies them later in
        // that same order.
        case 'C':
          if (propVect == null)
            propVect = new Vector();
          propVect.add(opt.getOptionArg());
          dealWithPassedProperties = true;
          break;

        case 'D':          // alternate download directory
          if (downloadDirectory == null)
            downloadDirectory = opt.getOptionArg();
          else
            dup = true;

          break;

        // -R keeps its comma-delimited value raw here; setRealizationsProvided checks it only
        // after all options are read.
        case 'R':
          if (optionR == false)
            realizations = opt.getOptionArg();
          else
            dup = true;
          optionR = true;
          break;

        case 'c':
          if (optionc == false)
            config = opt.getOptionArg();
          else
            dup = true;
          optionc = true;
          break;

        case 'd':
          if (optiond == false)
            optiond = true;
          else
            dup = true;
          break;

        case 'g':
          if (optiong == false)
            doc = opt.getOptionArg();
          else
            dup = true;
          optiong = true;
          break;

        case 'h':
          if (optionh == false)
            optionh = true;
          else
            dup = true;
          break;

        case 'i':
          if (optioni == false)
            optioni = true;
          else
            dup = true;
          break;

        case 'l':
          if (optionl == false)
            optionl = true;
          else
            dup = true;
          break;

        case 'n':
          if (optionn == false)
            optionn = true;
          else
            dup = true;
          break;

        case 'o':

          if (option_o_Specified)
            dup = true;
          else
            targetHostStr = opt.getOptionArg();

          option_o_Specified = true;
          break;

        case 'p':
          if (option_p_Specified)
            dup = true;
          else
            patchIDStr = opt.getOptionArg();

          option_p_Specified = true;
          break;

        case 'r':
          if (optionr == false)
            resultFile = opt.getOptionArg();
          else
            dup = true;
          optionr = true;
          break;

        case 's':
          if (options == false)
            sessionid = opt.getOptionArg();
          else
            dup = true;
          options = true;
          break;

        // The -t argument is read so parsing moves past it, but its value is not stored; only a
        // duplicate -t is checked.
        case 't':
          if (optiont == false)
            opt.getOptionArg();
          else
            dup = true;
          optiont = true;
          break;

        // noExit becomes true only for the exact value "true". It changes maybeExit alone, so the
        // direct System.exit calls elsewhere still end the process.
        case 'z':
          if (optionz == false)
            noExit = opt.getOptionArg().equals("true");
          else
            dup = true;
          optionz = true;
          break;
            
          default:
            System.out.println(patchSvc.msgcat.getMessage("invalidOption",
                                                          "Ignoring invalid option."));
          }
        }

        // The duplicate check runs after the whole loop, so every option is parsed first; any
        // repeated option then stops the run with status 1.
        if (dup)
        {
          System.err.println(msgcat.getMessage("errDuplicateDetected",
                                               "Error: One or more duplicate options were detected."));
          maybeExit(1);
          return;
        }

        // -h, or no arguments at all, prints usage and exits with status 0 before any work is
        // done.
        if ((optionh == true) || (args.length < 1))
        {
          usage(msgcat);
          System.exit(0);
        }
        // At most one of -l, -d and -i may be given, and -g may not be combined with any of them.
        // For example, -l -i fails the first clause and exits 1.
        if (((optionl && (optiond || optioni))) ||
            ((optiond && (optionl || optioni))) ||
            ((optioni && (optionl || optiond))) ||
            ((optiong && (optionl || optiond || optioni))))
        {
          System.err.println(msgcat.getMessage("pprosvcmutex",
                                               "Options l, d and i are mutually exclusive"));
          usage(msgcat);
          System.exit(1);
        }

        /**
         * Download the requested document (readme, category,
         * collection or database file) from the server.
         */
        if ((optiong == true))
        {
          // Prints the requested document to stdout. For a Database/ request or an error,
          // downloadDocument ends the process itself; otherwise main goes on with the remaining
          // steps.
          patchSvc.downloadDocument(doc);
        }
          
        /**
         * Set the --realizations using the comma-delimited string.
         */
        if (optionR == true)
          realOK = patchSvc.setRealizationsProvided(realizations);

        /**
         * Set the properties passed with -C.
         */
        if (dealWithPassedProperties == true)
          patchSvc.setProperties(propVect);

        // Start the thread to listen for stdin if property is true
        if (p.getProperty("patchpro.cancel.enable") != null &&
            p.getProperty("patchpro.cancel.enable").equals("true"))
        {
          patchSvc.stdinListener = new StdInListener();
          patchSvc.stdinListener.start();
        }
        
        // Check to see if internal status tags should be used. They
        // are off by default.
        patchSvc.internalStatus =
          p.getProperty("patchpro.internal.statustags", "false").compareTo("true") == 0;
        
        // A malformed -R list ends the run here, before the model is created.
        // setRealizationsProvided has already printed the reason.
        if (realOK == false)
        {
          System.exit(1);
        }
        
        // Must come before setInstallHost, setNoninteractive and the three action methods, which
        // all call into the model.
        patchSvc.instantiateModel();
        
        // if the user has specified an alternate download directory,
        // set two properties accordingly
        if (downloadDirectory != null)
        {
          // Both directories follow -D. For example, on a '/' file system, -D /tmp/dl sets the
          // download directory to /tmp/dl and the sequester directory to
          // /tmp/dl/patchproSequester.
          p.setProperty("patchpro.download.directory",
                        downloadDirectory);
          p.setProperty("patchpro.patch.sequester.directory",
                        downloadDirectory + File.separator + "patchproSequester");
        }
        
        if (config != null)
          patchSvc.changeConfigFile(config);
        
        /**
         * Set all properties related to the target host.
         */
        if (option_o_Specified == true)
        { 
          // With -o, the host is analyzed and every host except the one whose address matches is
          // marked ignored. An invalid address makes this return false and the run exits 1.
          if (patchSvc.setInstallHost(targetHostStr) == false)
            System.exit(1);

          if (option_p_Specified == true)
          {
            // With -o, a -p patch list is stored as a property of that host only, and only -d or
            // -i may go with it; anything else gets usage and status 1.
            if (optiond == true || optioni == true)
            {
              String key = "patchpro.patches.provided";
              p.setHostSpecificProperty(targetHostStr,
                                        key,
                                        patchIDStr);
              
            }
            else
            {
              usage(msgcat);
              System.exit(1);
            }
          }
          p.setProperty("patchpro.target.hosts", targetHostStr);
        }
        else
        {
          if (option_p_Specified == true)
          {
            // Without -o, -p goes with -l, -d or -i. The patch list becomes a global property, and
            // setInstallHost(null) targets the primary host's own address.
            if (optiond == true || optioni == true || optionl == true)
            {
              p.setProperty("patchpro.patches.provided",
                            patchIDStr);
              patchSvc.setInstallHost(null);
            }
            else
            {
              usage(msgcat);
              System.exit(1);
            }
          }
        }
        
        if (optionn == true)
        {
          // -n only makes sense with -i: it turns off interactive mode for installation, and any
          // other combination prints usage and exits 1.
          if (optioni == true)
            patchSvc.setNoninteractive();
          else
          {
            usage(msgcat);
            System.exit(1);
          }
        }
        
        if (optionl == true)
        {
          if (resultFile == null)
            resultFile = LIST_RESULT_FILE;
          
          // Discover and display what patches are available for apply
          // to this host.
          
          if (meta == true)
            patchSvc.displayPatchMetaData();
          
          else
            patchSvc.displayPatchList();
        }
        
        if (optiond == true)
        {
          if (resultFile == null)
            resultFile = DOWNLOAD_RESULT_FILE;
          
          // Discover and download patches that are available for apply
          // to this host.
          
          patchSvc.downloadAllPatches();
        }

        if (optioni == true)
        {
          if (resultFile == null)
            resultFile = INSTALL_RESULT_FILE;
          
          // Discover, download and install patches available for
          // this host.
          
          patchSvc.installPatches();
        }

        if (options == true)
        {
          // Session output is written only when -l, -d or -i was also given. A -s alone skips it
          // without any message.
          int phase = 1;
           
          // Prepare the results data
            
          if (optionl || optiond || optioni)
          {
            // Get the primary host whose results are written
            patchSvc.initializeHost();

            // -l, -d and -i map to phase values 1, 3 and 16, which are passed unchanged to
            // printXMLPatchListSet through setSessionID.
            if (optionl == true)
              phase = 1;
            else if (optiond == true)
              phase = 3;
            else if (optioni == true)
              phase = 16;
            
            patchSvc.setSessionID(sessionid, resultFile, phase);
          }
        }
      }

      catch (PatchProException ppe)
      {
        // A PatchProException that reaches main is logged with its stack trace, printed in
        // localized form, and ends the run with status 1.
        PatchProLog.getInstance().printStackTrace(ppe, 7, ppe);
        System.err.println(ppe.getLocalizedMessage());
        maybeExit(1);
        return;
      }
      catch (GetOptException goe)
      {
        // A parsing error prints GetOpt's message and the usage text before exiting with status 1.
        System.err.println(goe.getMessage());
        usage(msgcat);
        maybeExit(1);
        return;
      }
      catch (IOException ioe)
      {
        maybeExit(1);
        return;
      }
      catch (Throwable thr)
      {
        PatchProLog.getInstance().printStackTrace(thr, 3, thr);
        System.err.println(thr.getMessage());
        maybeExit(1);
        return;
      }
        // Reached only when every step returned normally; status 0 goes through maybeExit, so -z
        // true prints it instead of exiting.
        maybeExit(0);
    }

  private static void usage(final LocalizedMessages msgcat)
  {
    // Usage goes to stderr. Only -d, -h, -i, -l, -n and -p are described, each with a localized
    // text and an English fallback.
    System.err.println(msgcat.getMessage("pprosvcUsage",
                                         "usage:\tpprosvc [-d [-p patch-id[,patch-id,...]]] [-h]\n\t[-i [-n] [-p patch-id[,patch-id,...]]] [-l]\n\n\tWhere:\n"));
    System.err.println("\t-d\t" + msgcat.getMessage("usageDownloadAll",
                                                      "Downloads the patches that are required by this hos\n\t\tsystem"));
    System.err.println("\t-h\t" + msgcat.getMessage("usageHelp",
                                                      "Displays command usage statement"));
    System.err.println("\t-i\t" + msgcat.getMessage("usageInstallAll",
                                                      "Installs the patches from the designated download\n\t\tdirectory"));
    System.err.println("\t-l\t" + msgcat.getMessage("usageListPatches",
                                                      "Analyzes the host system to generate a list of required\n\t\tpatches"));
    System.err.println("\t-n\t" + msgcat.getMessage("usageNonInteractive",
                                                      "Runs Patch Manager in non-interactive mode"));
    System.err.println("\t-p\t" + msgcat.getMessage("usagePatchID",
                                                      "Specifies the particular patches on which to operate"));
  }

  private void instantiateModel() throws PatchProException
  {
    // The model comes from a PatchProAccessor. A failure there propagates as PatchProException to
    // main's handler.
    PatchProAccessor accessor = new PatchProAccessor();
    model = accessor.getPatchPro();
  }

  private void initializeHost() throws NoResultException
  {
    // Refreshes primaryHost from the model so setSessionID uses the host the phases worked on.
    primaryHost = model.getHost();
  }
   
  /**
   * Display set of available patches for this host.
   */
  public PatchList displayPatchList() throws PatchProException, NoResultException
  {
    // The phase runs in order: assessment over 0–100 progress, a cancellation check, the needed
    // list, the entitlement filter, recording the result in session data, then printing. The
    // returned list holds only entitled patches and the patches they require.
    PatchList patches = null;

    System.out.println(msgcat.getMessage("assessNeededPatches",
                                         "Assessing patches needed for your system..."));

    printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);
    
    // prepForThread must run before the model call. It registers the listener and resets done, so
    // a done flag left over from an earlier phase cannot end this wait at once.
    prepForThread(0, 100);
      
    try
    {
      // Analyze this host's progress wrt patches.
      model.assessNeededPatches();

      waitForThread();
    }
    catch (Exception ex)
    {
      // Any failure during assessment is printed with tag code ANALYZE.255 and ends the process
      // with status 1, so the steps below never run on a failed assessment.
      printExceptionMessage(ex);
      System.exit(1);
    }

    if (debug)
      System.out.println("Checking cancellation after patch assessment is done.");
    CancelManager manager = CancelManager.getInstance();

    // CancelManager gets the ANALYZE END tag, code ANALYZE.253 and the quoted cancel text, in the
    // same shape as printTaggedMessage's arguments.
    manager.doExitIfCancelRequested("STATUS ANALYZE END",
                                    "ANALYZE.253",
                                    "\"" +
                                    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED",
                                                      "Analyze phase cancelled after patch assessment.") +
                                    "\"", null);

    // Patches that the system needs to bring it up to date.
    patches = model.getNeededPatches();
    
    System.out.println(msgcat.getMessage("getNeededPatches",
						 "Retrieved patch list..."));

    // Fold in a check for entitlement information returned by the server
    PatchList patchesToDownload = getEntitledPatchList(patches);
    
    printTaggedMessage("STATUS ANALYZE END",
                       "ANALYZE.0",
                       "\"" +
                       msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS",
                                         "Request to analyze the system was successful.") +
                       "\"", null);
    
    // For debugging and testing purposes, retain the patches that the
    // client is entitled to download in the session data so
    // we can query it.
    model.getHost().getSessionData().setPatchesRequired(patchesToDownload);
    
    if (debug)
      System.out.println("Done determining the patches that the client is entitled to during displayPatchList().");
    
    // An empty entitled list prints the "No patches required." message instead of the header and
    // list.
    if (patchesToDownload.size() > 0)
      printPatchList(patchesToDownload);
    else
      System.out.println(msgcat.getMessage("noPatches", "No patches required."));
    return patchesToDownload;
  }
  
  public void printExceptionMessage(Exception ex)
  {
    // The prefix depends on the exception type. A PatchProException gives "Failure:". A
    // PatchProRuntimeException gives "Unexpected Failure:" with its target exception when it has
    // one. Anything else gives "Error:".
    String msg;

    if (ex instanceof PatchProException)
      msg = "Failure: " + ex.getMessage();
      
    else if (ex instanceof PatchProRuntimeException)
    {
      Throwable realEx = ((PatchProRuntimeException) ex)
        .getTargetException();
      if (realEx == null)
        msg = "Unexpected Failure: " + ex.toString();
      else
        msg = "Unexpected Failure: " + realEx.toString();
    }
    else
      msg = "Error: " + ex.getMessage();
      
    // The detector and patchset names are quoted into the tagged message as the extra arguments
    // {0} and {1}; the failure text fills {2}.
    String detsName = properties.getProperty("patchpro.detectors.name");
    String patchsetName = properties.getProperty("patchpro.patchset");

    if (debug)
      System.out.println("downloadAllPatches(): The detectors name: " +  detsName + " The database name: " + patchsetName);
      
    // Print a generic tagged failure message to stdout.
    printTaggedMessage("STATUS ANALYZE END",
                       "ANALYZE.255",
                       "\"" +
                       msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_GENERIC_ERROR",
                                         "Error occured while executing the command or while downloading the detectors {0} or database {1} or while analyzing the system to determine the updates. Verify that valid options and arguments are specified with the command and that the system is configured and registered properly. The detailed error message is: {2}") +
                       "\"",
                       " \"" + detsName + "\" \"" + patchsetName + "\" \"" + msg + "\"");
      
    System.err.println(msg);
    // The stack trace goes to the log after the short message is printed on stderr.
    PatchProLog.getInstance().printStackTrace(this, 2, ex);
  }

  public void printPatchList(PatchList patches)
  {
    // The method prints a header, an "Errors were found." line when any entry has an error, and
    // then one "ID synopsis" line per patch. Per-entry errors go to stderr under their patch.
    int i = 0, size = 0;

    System.out.println(msgcat.getMessage("reqPatches", "Required patches."));
      
    if (patches.hasAnyErrors())
      System.out.println(msgcat.getMessage("errorsFound", "Errors were found."));

    size = patches.size();

    for (i = 0; i < size; ++i)
    {
      try
      {
	Patch patch = patches.getPatchAt(i);
	System.out.println(patch.getPatchID().getPatchID() + " " +
                           patch.getPatchInfo().getSynopsis());

        if (patches.hasErrorAt(i))
          System.err.println("    Error: " + patches.getErrorAt(i));
      }
      catch (NoSuchPatchException nspe)
      {
        // A missing index is reported and the loop goes on, so one bad entry does not hide the
        // rest of the list.
        System.err.println("Error: The patch list contains a non-existing patch.");
      }
    }
  }
  
  /**
   * Display set of available patches with metadata.
   */
  public PatchList displayPatchMetaData()
    throws PatchProException, NoResultException, NoSuchPatchException
  {
    // The method follows the same assess, cancel-check, entitlement and session-data steps as
    // displayPatchList, but prints metadata entries instead of synopsis lines. The requires field
    // is resolved against the model's current host.
    PatchList patches = null;

    System.out.println(msgcat.getMessage("assessNeededPatches",
                                         "Assessing patches needed for your system..."));
    printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);
    
    prepForThread(0, 100);
      
    try
    {
      model.assessNeededPatches();

      waitForThread();
    }
    catch (Exception ex)
    {
      printExceptionMessage(ex);
      System.exit(1);
    }

    if (debug)
      System.out.println("Checking cancellation after patch assessment is done.");
    CancelManager manager = CancelManager.getInstance();

    manager.doExitIfCancelRequested("STATUS ANALYZE END",
                                    "ANALYZE.253",
                                    "\"" +
                                    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED",
                                                      "Analyze phase cancelled after patch assessment.") +
                                    "\"", null);

    // Unlike displayPatchList, no "Retrieved patch list" line is printed here, so stdout holds
    // only tagged lines and metadata entries.
    patches = model.getNeededPatches();
    
    // Fold in a check for entitlement information returned by the server
    PatchList patchesToDownload = getEntitledPatchList(patches);
    
    printTaggedMessage("STATUS ANALYZE END",
                       "ANALYZE.0",
                       "\"" +
                       msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS",
                                         "Request to analyze the system was successful.") +
                       "\"", null);

    // For debugging and testing purposes, retain the patches that the
    // client is entitled to download in the session data so we can
    // query it.
    model.getHost().getSessionData().setPatchesRequired(patchesToDownload);
    
    if (debug)
      System.out.println("Done determining the patches that the client is entitled to during displayPatchMetaData().");

    // Resolving against the host replaces each required patch with the latest one not yet
    // installed, so the req values can differ from the raw patch data.
    Vector vectPatchT = convertPatchListResolved(patchesToDownload,
                                                 model.getHost());
     
    // Entries are printed one per line, in the order convertPatchListResolved produced them: patch
    // by patch, with fields in a fixed order.
    for (Enumeration eVect = vectPatchT.elements(); eVect.hasMoreElements();)
      System.out.println(eVect.nextElement());
    return patchesToDownload;
  }
  
   /**
    * Convert a patch list to metadata entries without resolving
    * required patches against a host.
    */
  static public Vector convertPatchList(PatchList plist)
    throws PatchProException, NoSuchPatchException
  {
    // A null host makes the two-argument form copy the requires field exactly as the patch data
    // gives it.
    return convertPatchList(plist, null);
  }
   
   /**
    * The protocol for metadata is as follows:
    * 0. Each entry has the form "patchID.field=value".
    * 1. String values each get their own entry, e.g. "?.id=".
    * 2. Boolean properties are concatenated into a single
    *    entry tagged "?.props=".
    * 3. Realizations are concatenated into a single entry tagged
    *    "?.real=".
    * Required patches are resolved against the given host.
    *
    * @param patchList PatchList object
    * @param host Host used to resolve required patches
    * @return <code>Vector</code> object containing metadata
    */
    public Vector convertPatchListResolved(PatchList patchList,
                                                         ReadOnlyHost host)
      throws PatchProException, NoSuchPatchException
    {
      // Each patch adds up to eleven entries, from id through real, in a fixed order; addData
      // drops any field whose value is null. This method is an instance method because getPatches,
      // which resolves req, is one.
      Vector annotatedPatches = new Vector();
      for (int i = 0; i < patchList.size(); ++i)
      {
        Patch patchT = patchList.getPatchAt(i);
        String patchID = patchT.getPatchID().getPatchID();
        PatchInfo patchInfo = patchT.getPatchInfo();
        
        addData(annotatedPatches, patchID, "id", patchID);
        addData(annotatedPatches, patchID, "syn", patchInfo.getSynopsis());
        addData(annotatedPatches, patchID, "obs",
                patchInfo.getObsoletes());
        // getPatches returns a value that starts with a space when it is not empty. It returns an
        // empty string, not null, when every requirement is installed, so a "req=" entry with
        // nothing after it is still written.
        addData(annotatedPatches, patchID, "req",
                getPatches(patchInfo.getRequires(), host));
        addData(annotatedPatches, patchID, "inc", patchInfo.getIncompat());
        addData(annotatedPatches, patchID, "obsc",
                patchInfo.getObsolesces());
        addData(annotatedPatches, patchID, "prf", patchInfo.getPrefers());
        addData(annotatedPatches, patchID, "rel",
                patchInfo.getReleaseDate());
        addData(annotatedPatches, patchID, "size", patchInfo.getSize());
        addData(annotatedPatches, patchID, "props",
                translateProps(patchInfo));
        addData(annotatedPatches, patchID, "real",
                translateReal(patchInfo));
      }
      return annotatedPatches;
    }
    
   public static Vector convertPatchList(PatchList patchList,
                                                         ReadOnlyHost host)
      throws PatchProException, NoSuchPatchException
   {
      // This form writes the same fields in the same order as convertPatchListResolved, but copies
      // the requires field unresolved, so it needs no host.
      Vector annotatedPatches = new Vector();
      for (int i = 0; i < patchList.size(); ++i)
      {
        Patch patchT = patchList.getPatchAt(i);
        String patchID = patchT.getPatchID().getPatchID();
        PatchInfo patchInfo = patchT.getPatchInfo();
        
        addData(annotatedPatches, patchID, "id", patchID);
        addData(annotatedPatches, patchID, "syn", patchInfo.getSynopsis());
        addData(annotatedPatches, patchID, "obs",
                patchInfo.getObsoletes());
        addData(annotatedPatches, patchID, "req",
                patchInfo.getRequires());
        addData(annotatedPatches, patchID, "inc", patchInfo.getIncompat());
        addData(annotatedPatches, patchID, "obsc",
                patchInfo.getObsolesces());
        addData(annotatedPatches, patchID, "prf", patchInfo.getPrefers());
        addData(annotatedPatches, patchID, "rel",
                patchInfo.getReleaseDate());
        addData(annotatedPatches, patchID, "size", patchInfo.getSize());
        addData(annotatedPatches, patchID, "props",
                translateProps(patchInfo));
        addData(annotatedPatches, patchID, "real",
                translateReal(patchInfo));
      }
      return annotatedPatches;
   }
    
    private static void addData(Vector output, String patchID,
                                String field, String value)
    {
      // For example, ID X, field syn and value Fix give the entry "X.syn=Fix"; a null value adds
      // nothing.
      if (value != null)
        output.add(patchID + "." + field + "=" + value);
    }

    /**
     * Convert realization object to an encoded string.
     *
     * @param patchInfo PatchInfo object
     * @return String Concatenated set of realization strings
     * with leading whitespace stripped off.
     */
    private static String translateReal(PatchInfo patchInfo)
      throws PatchProException
    {
      // Each realization string is appended after a single space, and the first space is cut off
      // at the end. For example, realizations a and b give " a b", returned as "a b".
      Enumeration eReal = patchInfo.getRealizations();
      Realization rz = null;
      StringBuffer vector = new StringBuffer();
        
      while (eReal.hasMoreElements())
      {
        rz = (Realization) eReal.nextElement();
        vector.append(" ").append(rz.getRealizationString());
      }
	
      // With no realizations the buffer stays empty and null comes back, so addData writes no real
      // entry.
      if (vector.length() > 0)

        return vector.substring(1);

      return null;
    }
    
    /**
     * Convert PatchProperties object to an encoded string.
     *
     * @param patchInfo PatchInfo object
     * @return String Concatenated set of properties
     * with leading whitespace stripped off.
     */
    private static String translateProps(PatchInfo patchInfo)
      throws PatchProException
    {
      // Each true flag adds its word in the fixed order below. For example, singleuser and
      // rebootafter give " singleuser rebootafter", returned as "singleuser rebootafter"; no true
      // flags returns null.
      PatchProperties properties =
        patchInfo.getProperties();
      StringBuffer vectorProperties = new StringBuffer();
        
      if (properties.isDiscontinued())
        vectorProperties.append(" discontinued");
      if (properties.isClientroot())
        vectorProperties.append(" clientroot");
      if (properties.isClientusr())
        vectorProperties.append(" clientusr");
      if (properties.isInteractive())
        vectorProperties.append(" interactive");
      if (properties.isNonstandard())
        vectorProperties.append(" nonstandard");
      if (properties.isSingleuser())
	vectorProperties.append(" singleuser");
      
      if (properties.isObsolete())
	vectorProperties.append(" obsolete");
      if (properties.isNoncontract())
	vectorProperties.append(" noncontract");
      if (properties.isRebootimmediate())
	vectorProperties.append(" rebootimmediate");
      if (properties.isRebootafter())
	vectorProperties.append(" rebootafter");
      if (properties.isReconfigimmediate())
	vectorProperties.append(" reconfigimmediate");
      if (properties.isReconfigafter())
	vectorProperties.append(" reconfigafter");

      if (vectorProperties.length() > 0)
        return vectorProperties.substring(1);
      return null;
    }
    
    /**
     * Collect the values of all metadata entries whose key ends
     * with the given tag.
     *
     * @param patchVect Vector object containing metadata
     * @param extractTag String containing parsing field
     * @return Vector List of the values of all elements with field match.
     */
   public static Vector getAllPropsWithTag(Vector patchVect,
                                                  String extractTag)
   {
     // The key is the text before the first '=', and it must end with "." plus the tag. For
     // example, tag obs matches "X.obs=..." but not "X.obsc=...". Values keep any later '='
     // characters.
     String compTag = "." + extractTag;
     
     Vector tagsPatch = new Vector();
     for (Enumeration eVect = patchVect.elements(); eVect.hasMoreElements();)
     {
       String token = (String) eVect.nextElement();
       int indexVal = token.indexOf('=');
       if (token.substring(0, indexVal).endsWith(compTag))
         tagsPatch.add((token.substring(indexVal + 1)));
     }
     return tagsPatch;
   }
   
  /**
   * The list of available patches for this host is downloaded
   * to the directory set in the patchpro.download.directory property.
   */
  public void downloadAllPatches() throws PatchProException, NoResultException
  {
    // Analysis uses progress 0–50, or 20–50 when -o already used 0–20 for host analysis; the
    // download then takes 50–100. Only entitled patches and their required patches are recorded
    // for download.
    PatchList patches;

    System.out.println(msgcat.getMessage("assessNeededPatches",
                                         "Assessing patches needed for your system..."));
    printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);
    
    if (hostIsAnalyzed)
      prepForThread(20, 50);
    else
      prepForThread(0, 50);
      
    try
    {
      model.assessNeededPatches();

      waitForThread();
    }
    catch (Exception ex)
    {
      printExceptionMessage(ex);
      System.exit(1);
    }

    if (debug)
      System.out.println("Checking cancellation after patch assessment is done.");
    CancelManager manager = CancelManager.getInstance();

    manager.doExitIfCancelRequested("STATUS ANALYZE END",
                                    "ANALYZE.253",
                                    "\"" +
                                    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED",
                                                      "Analyze phase cancelled after patch assessment.") +
                                    "\"", null);

    // Patches that the system needs to bring it up to date.
    patches = model.getNeededPatches();
    
    System.out.println(msgcat.getMessage("getNeededPatches",
						 "Retrieved patch list..."));

    // Fold in a check for entitlement information returned by the server
    PatchList patchesToDownload = getEntitledPatchList(patches);
    
    printTaggedMessage("STATUS ANALYZE END",
                       "ANALYZE.0",
                       "\"" +
                       msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS",
                                         "Request to analyze the system was successful.") +
                       "\"", null);
    // For debugging and testing purposes, retain the patches that the
    // client is entitled to download in the session data so
    // we can query it.
    model.getHost().getSessionData().setPatchesRequired(patchesToDownload);
    
    if (debug)
      System.out.println("Done determining the patches that the client is entitled to during downloadAllPatches().");
    
    // The download step runs only when the entitled list is not empty; otherwise the "No patches
    // required." message ends the phase.
    if (patchesToDownload.size() > 0)
    {
      System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " +
                         properties.getProperty("patchpro.download.directory") + "...");
      
      // prepForThread is needed again because the previous waitForThread removed the listener and
      // left done set to true.
      prepForThread(50, 100);
      model.downloadPatches();
      
      // Block for download patches message
      try
      {
        waitForThread();
      }
      catch (Exception ex)
      {
        printExceptionMessage(ex);
        System.exit(1);
      }
      
      
      // Check missing patches
      PatchList unavailablePatches = model.getUnavailablePatches();
      
      if (unavailablePatches != null && unavailablePatches.size() != 0)
      {
	System.out.println(msgcat.getMessage("downloaded_not", "The following patches were not downloaded:"));
        for (int i = 0; i < unavailablePatches.size(); ++i)
        {      
          IPatch patch = null;
          try
          {
            patch = (IPatch) unavailablePatches.getPatchAt(i);
          }
          catch (NoSuchPatchException nspe)
          {
            throw new PatchProException(nspe);
          }
          if (patch != null)
          {
            System.out.println("\t" + patch.getPatchID().getPatchID() + ": " + patch.getError());
          }
        }
      }
    }
    else
      System.out.println(msgcat.getMessage("noPatches", "No patches required."));
  }
   
    public boolean setInstallHost(final String targetHostIP)
      throws PatchProException, NoResultException
    {
      // The method analyzes the host once, over the 0–20 range, and collects the primary host and
      // all its associates. It then removes the host matching the target address and marks every
      // host left as ignored, so only the target takes part. It returns false only for an address
      // that fails validateIP.
      boolean ok = true;

      // Retrieve the current host

      if (hostIsAnalyzed == false)
      {
            
        prepForThread(0, 20);
              
        model.analyzeHost();
        
        try
        {
          waitForThread();
        }
        catch (Exception ex)
        {
          printExceptionMessage(ex);
          System.exit(1);
        }
        hostIsAnalyzed = true;
      }
      primaryHost = model.getHost();
      
      String hostToAnalyze;
      
      // With no -o, the primary host's own address becomes the target. The static targetHostStr is
      // also updated, so the primary stays active and its associates are ignored unless one of
      // them shares that address.
      if (targetHostIP == null)
      {
        targetHostStr = primaryHost.getAddress();
        hostToAnalyze = targetHostStr;
      }
      else
        hostToAnalyze = targetHostIP;
      
      // Get the primary host's associates.

      Enumeration eVect = primaryHost.getAssociates();
      // The capacity is one more than the associate count, to hold the primary host as well.
      Vector targetHost = new Vector(primaryHost.getAssociateCount() + 1);
      
      // Add primary host to vector.
      
      targetHost.add(primaryHost);
      
      // Collect the associates.
      
      while (eVect.hasMoreElements())
      {
        ReadOnlyHost theAssociate = (ReadOnlyHost) eVect.nextElement();
        targetHost.add(theAssociate);
      }

      // Eliminate other hosts and take the address specified with -o.

      if (validateIP(hostToAnalyze) == false)
      {
        // For an invalid address the list is cleared, so no host gets the ignore flag; main then
        // exits with status 1.
        targetHost.clear();
        ok = false;
      }
      else
      {
        Enumeration eVectNew = null;
        
        // Removing the matching hosts before the loop below keeps the target's ignore flag
        // untouched. For example, -o matching an associate leaves the primary and every other
        // associate ignored.
        if (primaryHost.isAddress(hostToAnalyze))
          targetHost.remove(primaryHost);

        for (eVectNew = primaryHost.getAssociates();
            eVectNew.hasMoreElements(); )
        {
          ReadOnlyHost associate = (ReadOnlyHost) eVectNew.nextElement();
          
          if (associate.isAddress(hostToAnalyze))
            targetHost.remove(associate);
        }
        
        // Set the IGNORE flag on all remaining hosts.
        
        for (eVectNew = targetHost.elements(); eVectNew.hasMoreElements();)
        {
          ReadOnlyHost theHost1 = (ReadOnlyHost) eVectNew.nextElement();
          theHost1.getSessionData().setIgnoreStatus(true);
        }
      }
      return ok;
    }
    
    /**
     * Ensure that the IP address specified by the user has a set of four
     * integers from 0 to 255 separated by dots.
     *
     * @param IPValue IP address to check.
     * @return boolean Whether the IP address can be parsed.
     */
    private boolean validateIP(final String IPValue)
    {
      boolean okay = false;
      int validentries = 0;
      
      StringTokenizer st = null;
      String entry = null;
      int num = 0;
      
      st = new StringTokenizer(IPValue, ".");
       
      // Check both the count and that each value is between 0 and 255.
       
      if (st.countTokens() == 4)
      {
        while (st.hasMoreTokens())
        {
          entry = st.nextToken();
          num = new Integer(entry).intValue();
            
          if ((num >= 0) && (num <= 255))
            validentries++;
          else
          {
            System.out.println(msgcat.getMessage("invalidIPAddress",
                                                 "An invalid IP address is specified."));
            break;
          }
        }
        if (validentries == 4)
          okay = true;
      }
      else
        System.out.println(msgcat.getMessage("invalidIPAddress",
                                             "An invalid IP address is specified."));
      return okay;
    }

  public void setSessionID(String sessionid, String resultFile, int phase)
  {
    // The prefix is also stored as a property so other code can find the session directory.
    properties.setProperty("patchpro.sessionid.directory.prefix",
                           SESSIONID_DIRECTORY_PREFIX);
    
    // Set the default result file name if one was not provided.
    if (resultFile == null || resultFile.length() == 0)
    {
      resultFile = DOWNLOAD_RESULT_FILE;
    }

    // For example, session id abc with no result file gives /var/tmp/pprosvc_abc/results.xml.
    String resultsPath = SESSIONID_DIRECTORY_PREFIX + sessionid + "/" + resultFile;

    // Create the session directory to write the data to.
      
    File resultsFile = new File(resultsPath);
    // Missing parent directories are created first, so a new session id needs no directory
    // prepared in advance.
    File parentDirs = resultsFile.getParentFile();
    if (parentDirs != null && !parentDirs.exists())
      parentDirs.mkdirs();
    if (!resultsFile.exists())
    {
      try
      {
        resultsFile.createNewFile();
      }
      catch (IOException ioe)
      {
        System.err.println(ioe.getMessage());
      }
    }
    // Open the results file for writing.
    try
    {
      // FileOutputStream replaces any earlier contents, so each run writes the file from scratch.
      // Errors are printed to stderr and not passed back to main.
      FileOutputStream fOutStream = new FileOutputStream(resultsPath);
      PrintWriter printWriter = new PrintWriter(fOutStream);

      primaryHost.printXMLPatchListSet(phase, 0, printWriter);
      
      // Close writer once all data is collected.
      printWriter.close();
    }
    catch (java.io.FileNotFoundException e)
    {
      System.err.println(e.getMessage());
    }
    catch (java.io.IOException ioe)
    {
      System.err.println(ioe.getMessage());
    }
  }

  private boolean patchesAreRequired(final ReadOnlyHost host)
  {
    // The method returns true when the host itself is not ignored and has required patches, or
    // when any associate that is not ignored has some. Ignored hosts never count, whatever their
    // lists hold.
    SessionData sData = host.getSessionData();
    // Return that we need patches if some are required and the host
    // is not ignored.
    if (!sData.getIgnoreStatus() &&
        sData.getPatchesRequired().size() > 0)
      return true;
    else
    {
      // If any Associate needs patches, return that we do.
      Enumeration eEnum = host.getAssociates();
      while (eEnum.hasMoreElements())
      {
        Host assoc = (Host) eEnum.nextElement();
        SessionData assocSData = assoc.getSessionData();
        if (!assocSData.getIgnoreStatus() &&
            assocSData.getPatchesRequired().size() > 0)
          return true;
      }
    }
    return false;
  }

  /**
   * Assess, download and install the patches required by this host
   * and its associates.
   */
  public void installPatches() throws PatchProException, NoResultException
  {
    // Progress is split across three steps: analysis 0–30 (20–30 after -o host analysis), download
    // 30–60 and install 60–100. Download and install run only when patchesAreRequired finds work
    // on some host that is not ignored.
    PatchList patches;
      
    System.out.println(msgcat.getMessage("assessNeededPatches",
                                         "Assessing patches needed for your system..."));
    printTaggedMessage("STATUS ANALYZE BEGIN", null, null, null);
    
    if (hostIsAnalyzed)
      prepForThread(20, 30);
    else
      prepForThread(0, 30);
    
    try
    {
      model.assessNeededPatches();

      waitForThread();
    }
    catch (Exception ex)
    {
      printExceptionMessage(ex);
      System.exit(1);
    }

    if (debug)
      System.out.println("Checking cancellation after patch assessment is done.");
    CancelManager manager = CancelManager.getInstance();

    manager.doExitIfCancelRequested("STATUS ANALYZE END",
                                    "ANALYZE.253",
                                    "\"" +
                                    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CANCELLED",
                                                      "Analyze phase cancelled after patch assessment.") +
                                    "\"", null);
    
    // Patches that the system needs to bring it up to date.
    patches = model.getNeededPatches();
    
    
    System.out.println(msgcat.getMessage("getNeededPatches", "Retrieved patch list..."));

    // Fold in a check for entitlement information returned by the server
    PatchList patchesToDownload = getEntitledPatchList(patches);
    
    printTaggedMessage("STATUS ANALYZE END",
                       "ANALYZE.0",
                       "\"" +
                       msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_SUCCESS",
                                         "Request to analyze the system was successful.") +
                       "\"", null);
    
    // For debugging and testing purposes, retain the patches that the
    // client is entitled to download in the session data so
    // we can query it.
    model.getHost().getSessionData().setPatchesRequired(patchesToDownload);
    
    if (debug)
      System.out.println("Done determining the patches that the client is entitled to during installPatches().");
    
    if (patchesAreRequired(model.getHost()))
    {
      // Download the patches.
      String downloadPath = properties.getProperty("patchpro.download.directory");
      System.out.println(msgcat.getMessage("downloadingPatches",
                                           "Downloading patches to") + " " +
                         downloadPath + "...");
      
      prepForThread(30, 60);
      
      // The install step that follows reads from the same download directory property, so the two
      // steps must share that setting.
      model.downloadPatches();
      
      try
      {
        waitForThread();
      }
      catch (Exception ex)
      {
        printExceptionMessage(ex);
        System.exit(1);
      }
      
      // Install the patches.
      String installFrom =
        properties.getProperty("patchpro.download.directory");
      System.out.println(msgcat.getMessage("installingPatches",
                                           "Applying patches from") +
                         " " + installFrom + "...");
      
      prepForThread(60, 100);
      
      // The install step runs only after the download wait has completed without error; any
      // failure there has already ended the process.
      model.installPatches();
    
      try
      {
        waitForThread();
      }
      catch (Exception ex)
      {
        printExceptionMessage(ex);
        System.exit(1);
      }
    }
    else
      System.out.println(msgcat.getMessage("noPatches",
                                           "No patches required."));
  }
   
  public boolean setRealizationsProvided(final String realizations)
  {
    // The value "none" stands for an empty list. Each other token is checked by building a
    // Realization, and the first bad token prints a message and returns false without setting the
    // property.
    final String realProvProp = "patchpro.realization.provided";
    boolean realOK = true;
    
    String realizationsParsed = "";
    
    // Filter out the none option.
    if ((realizations != null) && !realizations.equals("none"))
      realizationsParsed = realizations;
    
    // Parse the realization list into Realizaton Object
    if (realizationsParsed != "")
    {
      // Tokens are split at commas and newlines. For example, "a,b" is checked as a and then b,
      // and the property gets the raw "a,b".
      StringTokenizer st = new StringTokenizer(realizationsParsed, ",\n");
      while (st.hasMoreTokens())
      {
        String rez = st.nextToken();
        try
        {
          new Realization(rez);
        }
        catch(NoSuchRealizationException nsre)
        {
          System.out.println(msgcat.getMessage("noSuchRealization",
                                               "Poorly formed realization."));
          realOK = false;
          return realOK;
        }
      }
    }
    
    // The property is written only after every token has passed. For example, -R none stores an
    // empty string.
    properties.setProperty(realProvProp, realizationsParsed);
    return realOK;
  }

  public void downloadDocument(final String doc)
  {
    // The prefix of the request picks ReadMe, category, collection or Database. Matching is
    // case-sensitive and only at the start of the string. The cached file that comes back is
    // copied line by line to stdout.
    BufferedReader br = null;
    FileReader fr = null;
    String line = "";
    File file = null;

    PatchServerProxy serverProxy = null;

    try
    {
      serverProxy = new PatchServerProxy(properties);

      String sunProxyName =
        properties.getProperty("patchpro.proxy.host");
      String sunProxyPort =
        properties.getProperty("patchpro.proxy.port");
      // The JVM's http and https proxy system properties are set only when both the proxy host and
      // the proxy port are non-empty.
      if ((sunProxyName != null) && (sunProxyPort != null)
          && (!sunProxyName.equals("")) && (!sunProxyPort.equals("")))
      {
        System.setProperty("https.proxyHost", sunProxyName);
        System.setProperty("https.proxyPort", sunProxyPort);
        System.setProperty("http.proxyHost", sunProxyName);
        System.setProperty("http.proxyPort", sunProxyPort);
      }

      if (doc.indexOf("ReadMe/") == 0)
      {
        String readmesString = StringUtilities.getFileName(doc);
        // The part "README." is 7 characters long, so for example "ReadMe/README.X" leaves X. That
        // value must parse as a PatchID, or the run exits 1.
        if (readmesString.startsWith("README."))
          readmesString = readmesString.substring(7);
        try
        {
          new PatchID(readmesString);
        }
        catch (MalformedPatchException mpe)
        {
          PatchProLog.getInstance().println(this, 2, mpe.getMessage());
          System.err.println("Error: Invalid patch ID \"" + readmesString +
              "\" detected while servicing " +
              "request to download a README file.");
          System.err.println("Unable to download document : \"" + doc + "\"");
          System.exit(1);
        }
        file = serverProxy
          .downloadReadMeFile("ReadMe" + File.separator
          + "README." + readmesString.trim());
      }
      else if (doc.indexOf("category/") == 0)
      {
        String categorysString = StringUtilities.getFileName(doc);
        // An empty or null name after the prefix asks for the "default" category; collection and
        // Database requests below fall back the same way.
        if (categorysString == null || categorysString.equals(""))
          categorysString = "default";
        file = serverProxy
          .downloadCategoryFile(("category" + File.separator
          + categorysString).trim());
      }
      else if (doc.indexOf("collection/") == 0)
      {
        String collString = StringUtilities.getFileName(doc);
        if (collString == null || collString.equals(""))
          collString = "default";
        file = serverProxy
          .downloadCollectionFile(("collection"
          + File.separator + collString).trim());
      }
      else if (doc.indexOf("Database/") == 0)
      {
        String dbString = StringUtilities.getFileName(doc);
        if (dbString == null || dbString.equals(""))
          dbString = "default";
        file = serverProxy
          .downloadDatabaseFile(("Database" + File.separator
          + dbString).trim());
        // A Database request ends the process with status 0 right after downloading, without
        // printing the file.
        System.exit(0);
      }
      else
      {
        System.err.println("Invalid get documentation request " +
            "detected : \"" + doc + "\"");
        // An unknown prefix ends the process with status 1 before any file is read.
        System.exit(1);
      }
      // get the cache file containing the Metadata file contents
      fr = new FileReader(file.getAbsolutePath());
      br = new BufferedReader(fr);
      // print out the file contents
      while ((line = br.readLine()) != null)
        System.out.println(line);
    }
    catch (PatchProException ppe)
    {
      System.err.println("Error: Unable to download document : \"" + doc + "\"");
      System.err.println(ppe.getMessage());
      System.exit(1);
    }
    catch (FileNotFoundException fne)
    {
      System.err.println("Error: Unable to locate the requested " +
          "document : \"" + doc + "\"");
      System.err.println(fne.getMessage());
      System.exit(1);
    }
    catch (IOException ioe)
    {
      System.err.println("Error: Unable to retrieve the cache file for : \"" + doc + "\"");
      System.err.println(ioe.getMessage());
      System.exit(1);
    }
    return;
  }

  private String getEntitlementList()
  {
    // The method downloads the entitlement file, trims each line and joins the lines with single
    // spaces. For example, the lines "a" and " b " give "a b". Each kind of failure prints its own
    // tag code, ANALYZE.1 to ANALYZE.4, and exits 1.
    String entitlementList = "";
    BufferedReader br = null;
    FileReader fr = null;
    String line = "";
    File file = null;

    PatchServerProxy serverProxy = null;

    try
    {
      serverProxy = new PatchServerProxy(properties);
      file = serverProxy.downloadEntitlementFile(null);

      // get the cache file containing the entitlement list
      fr = new FileReader(file.getAbsolutePath());
      // Every token in the returned string is later compared whole against patch entitlement
      // tokens, so joining with spaces keeps them apart.
      br = new BufferedReader(fr);

      // retrieve the file contents
      while ((line = br.readLine()) != null)
        entitlementList = entitlementList + line.trim() + " ";
    }
    catch (DownloadEntitlementFileException dfe)
    {
      printTaggedMessage("STATUS ANALYZE END",
                         "ANALYZE.1",
                         "\"" +
                         msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_ENTITLEMENT_SERVER_NOT_AVAILABLE",
                                           "The Entitlement Server is not available at this time to validate update download requests.") +
                         "\"",
                         null);
      System.err.println("Error: The Entitlement Server is not available " +
                         "at this time to validate update download requests.");
      System.err.println(dfe.getMessage());
      PatchProLog.getInstance().printStackTrace(this, 2, dfe);
      System.exit(1);
    }
    catch (PatchProException ppe)
    {
      String serverName = properties.getProperty("patchpro.patch.source");
      
      if (debug)
        System.out.println("getEntitlementList(): The update delivery server: " + serverName);
      
      printTaggedMessage("STATUS ANALYZE END",
                         "ANALYZE.2",
                         "\"" +
                         msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_PATCH_SERVER_PROXY_ERROR",
                                           "Unable to download entitlement information using the update delivery server {0}.") +
                         "\"",
                         "\"" + serverName + "\"");
      
      if (debug)
        System.out.println("getEntitlementList(): Done printing tagged message.");
      
      System.err.println("Error: Unable to download entitlement information " +
          "using the update server proxy.");
      System.err.println(ppe.getMessage());
      PatchProLog.getInstance().printStackTrace(this, 2, ppe);
      System.exit(1);
    }
    catch (FileNotFoundException fne)
    {
      // FileNotFoundException is a subclass of IOException, so it has to be caught before the
      // broader IOException handler below.
      printTaggedMessage("STATUS ANALYZE END",
                         "ANALYZE.3",
                         "\"" +
                         msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_ENTITLEMENT_RESOURCE_NOT_LOCATED",
                                           "Unable to locate the resource to retrieve entitlement information.") +
                         "\"",
                         null);
      System.err.println("Error: Unable to locate the resource to retrieve " +
                         "entitlement information");
      System.err.println(fne.getMessage());
      PatchProLog.getInstance().printStackTrace(this, 2, fne);
      System.exit(1);
    }
    catch (IOException ioe)
    {
      printTaggedMessage("STATUS ANALYZE END",
                         "ANALYZE.4",
                         "\"" +
                         msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_ENTITLEMENT_INFORMATION_INACCESSIBLE",
                                           "Unable to access entitlement information.") +
                         "\"",
                         null);
      System.err.println("Error: Unable to access entitlement information.");
      System.err.println(ioe.getMessage());
      PatchProLog.getInstance().printStackTrace(this, 2, ioe);
      System.exit(1);
    }
    return entitlementList.trim();
  }

  private void printTaggedMessage(String msgTag, String msgCode,
                                  String msgId, String extraInfo)
  {
    // The message is built from the arguments up to the first null. For example, ("STATUS ANALYZE
    // BEGIN", null, null, null) prints only the tag, and extraInfo is ignored whenever msgId is
    // null.
    String msg = "";

    if (debug)
      System.out.println("Entered printTaggedMessage()");
    
    if (internalStatus)
    {
      // Build up the message string
      if (msgCode == null)
        msg = msgTag;
      else if (msgId == null)
	msg = msgTag + " " + msgCode;
      else if (extraInfo == null)
        msg = msgTag + " " + msgCode + " " + msgId;
      else
      {
        msg = msgTag + " " + msgCode + " " + msgId + " " + extraInfo;
        if (debug)
          System.out.println("printTaggedMessage(): msg: " + msg);
      }
      // print out the message now
      System.out.println(msg.trim());
    }
  }

  /**
   * Fetches the server entitlement list and filters the needed patches by it; exits the process
   * when the list cannot be fetched.
   */
  private PatchList getEntitledPatchList(PatchList patchesNeeded)
  {
    // The list is fetched first, so any fetch failure has already ended the process before the
    // filter runs.
    return getEntitledPatchList(patchesNeeded, getEntitlementList());
  }

  /**
   * Filters the needed patches down to those the server entitlement list allows, plus the patches
   * they require; exits the process when the server list is empty.
   */
  private PatchList getEntitledPatchList(PatchList patchesNeeded, String srvrEntitlementList)
  {
    // A server token "*" returns the needed list unchanged. Otherwise the needed patches are
    // walked from last to first. A patch is kept when its entitlement list is empty or shares a
    // token with the server list, and keeping it also keeps the required patches found in the
    // needed list. A second pass then collects the kept patches in their original order.
    String patchEntitlementList = "";
    String requiredPatches = "";

    if (debug)
      System.out.println("srvrEntitlementList = " + srvrEntitlementList);
    if (srvrEntitlementList.equals("") || (srvrEntitlementList == null))
    {
      if (debug)
        System.out.println("ENTERED srvrEntitlementList is NULL");

      // An empty server list means no patch is entitled at all. The run prints tag code
      // ANALYZE.255 and exits 1.
      printTaggedMessage("STATUS ANALYZE END",
                         "ANALYZE.255",
                         "\"" +
                         msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_GENERIC_ERROR_ENTITLEMENT_PERM",
                                           "Entitlement permissions to all patches are denied.") +
                         "\"",
                         null);
      System.err.println("Error: Entitlement permissions to all patches are denied.");
      PatchProLog.getInstance().println(this, 2, "Entitlement permissions to all patches are denied.");
      System.exit(1);
    }

    patchEntitlementList = "";

    Vector srvrVector = new Vector();
    StringTokenizer srvrTokens = new StringTokenizer(srvrEntitlementList.trim(), " ");
    while (srvrTokens.hasMoreTokens())
    {
      String srvrEntitlementToken = srvrTokens.nextToken();
      // A single "*" anywhere in the server list grants everything, so tokens already collected
      // are discarded.
      if (srvrEntitlementToken.equals("*"))
      {
        // Entitled to all patches
        if (debug)
          System.out.println("The srvrEntitlementToken = " + srvrEntitlementToken + " entitled to all patches");

        return patchesNeeded;
      }
      else
      {
        if (debug)
          System.out.println("The srvrEntitlementToken = " + srvrEntitlementToken);
        srvrVector.addElement(srvrEntitlementToken);
      }
    }

    int patchListSize = patchesNeeded.size();

    // Entries stay " " unless the patch is entitled or required
    String[] patches = new String[patchListSize];
    
    // Get the list of patch names from the patch list as Vector (patchesNeeded)
    Vector patchListVector = createPatchListVector(patchesNeeded);
    // The marker " " is used because every real patch ID is a non-empty token, so " " can never
    // equal an ID.
    for (int i=0 ; i < patchListSize ; i=i+1)
      patches[i] = " ";
    
    if (debug)
    {
      System.out.println("The patchListVector is:");
      for (Enumeration ePat = patchListVector.elements();
           ePat.hasMoreElements();)
      {
        String patch = (String) ePat.nextElement();
        System.out.println(patch);
      }
    }

    String patchRequiredToken = "";
    Patch patch = null;
    String patchID = "";
    IPatch iPatch = null;
    int i;
    // The loop runs backward because required patches usually sit before the patches that need
    // them. For example, with needed [A, B], B requiring A, B entitled by x and the server holding
    // x: index 1 keeps B and marks A, and index 0 is skipped because A is already kept.
    for (i=(patchListSize-1); i>-1 ; i=i-1)
    {
      // An index already marked by a later patch's requirements is skipped, so that patch is kept
      // even if its own entitlement tokens match nothing.
      if (patches[i].equals(" "))
      {
        try
        {
          patch = patchesNeeded.getPatchAt(i);
          patchID = patch.getPatchID().getPatchID();
          if (debug)
          {
            System.out.println("\nThe patch whose entitlementList is retrieved.");
            System.out.println(patchID + " " + patch.getPatchInfo().getSynopsis());
          }
          if (patchesNeeded.hasErrorAt(i))
            System.err.println("    Error: " + patchesNeeded.getErrorAt(i));
        }
        catch (NoSuchPatchException nspe)
        {
          System.err.println("Error: The patch list contains a non-existing patch.");
          continue;
        }

        patchEntitlementList = patch.getPatchInfo().getEntitlementList();
        requiredPatches = patch.getPatchInfo().getRequires();
        if (debug)
        {
          System.out.println("requiredPatches = " + requiredPatches);
          System.out.println("patchEntitlementList = " + patchEntitlementList);
        }

        if (patchEntitlementList.equals("") || (patchEntitlementList == null))
        {
          if (debug)
            System.out.println("ENTERED patchEntitlementList is NULL");

          // A patch with no entitlement restriction is kept outright, and its required patches are
          // marked the same way as for an entitled patch.
          patches[i] = patchID;
          if (debug)
            System.out.println("NULL: Added patch.\n");

          StringTokenizer patchRequired1 = new StringTokenizer(requiredPatches.trim(), " ");
          while (patchRequired1.hasMoreTokens())
          {
            patchRequiredToken = patchRequired1.nextToken();
            if (debug)
              System.out.println("The patchRequiredToken = " + patchRequiredToken);
            if (patchListVector.contains(patchRequiredToken))
            {
              // Requirement tokens are matched literally against patch IDs, and indexOf returns
              // the first position of that ID in the needed list.
              patches[patchListVector.indexOf(patchRequiredToken)] = patchRequiredToken;
              if (debug)
                System.out.println("NULL: Added required patch. \n");
            }
          }
          if (debug)
            System.out.println("END of NULL");

          continue;
        }

        if (debug)
          System.out.println("ENTERED patchEntitlementList is NON-NULL");

        StringTokenizer patchEntLstTokens = new StringTokenizer(patchEntitlementList.trim(), " ");
        // if patchEntitlementList is NON-NULL, find out if it is in srvrEntitlementList
        // no patch entitlementlist => no entitlement restriction
        while (patchEntLstTokens.hasMoreTokens())
        {
          String patchEntitlementToken = patchEntLstTokens.nextToken();
          if (debug)
            System.out.println("patchEntitlementToken = " + patchEntitlementToken);
          // One matching token is enough, so the loop breaks after the first one and does not mark
          // the requirements a second time.
          if (srvrVector.contains(patchEntitlementToken))
          {
            patches[i] = patchID;
            if (debug)
              System.out.println("NON-NULL: Added patch.\n");

            StringTokenizer patchRequired2 = new StringTokenizer(requiredPatches.trim(), " ");
            while (patchRequired2.hasMoreTokens())
            {
              patchRequiredToken = patchRequired2.nextToken();
              if (debug)
                System.out.println("The patchRequiredToken = " + patchRequiredToken);
              if (patchListVector.contains(patchRequiredToken))
              {
                patches[patchListVector.indexOf(patchRequiredToken)] = patchRequiredToken;
                if (debug)
                  System.out.println("NON-NULL: Added required patch.\n");
              }
            }
            break;
          }
        }
        if (debug)
          System.out.println("END of NON-NULL");
      }
    }
    PatchListImpl entitledPatches = new PatchListImpl();
    // Iterate through the patches and find out which patches the client is entitled to
    for (i=0; i<patchListSize; i=i+1)
    {
      // An index still holding the marker was neither entitled nor required. With -p, where the
      // user named the patches, any such patch ends the run with tag code ANALYZE.5.
      if (patches[i].equals(" "))
      {
        if (option_p_Specified)
        {
          printTaggedMessage("STATUS ANALYZE END",
                             "ANALYZE.5",
                             "\"" +
                             msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_PATCH_ENTITLEMENT_DENIED",
                                               "One or more of the updates specified do not have entitlement permissions.") +
                             "\"",
                             null);
          System.err.println("Error: One or more of the updates specified do not have entitlement permissions.");
          PatchProLog.getInstance().println(this, 2, "One or more of the updates specified do not have entitlement permissions.");
          System.exit(1);
        }
        continue;
      }

      // Retrieve the IPatch object for the entitled patch
      try
      {
        // The same entry is read both as IPatch, to add to the result, and as Patch, for its ID
        // and debug output.
        iPatch = (IPatch) patchesNeeded.getPatchAt(i);
        patch = patchesNeeded.getPatchAt(i);
        patchID = patch.getPatchID().getPatchID();
        if (debug)
        {
          System.out.println("The patch whose entitlementList is retrieved.");
          System.out.println(patchID + " " + patch.getPatchInfo().getSynopsis());
        }
        if (patchesNeeded.hasErrorAt(i))
          System.err.println("    Error: " + patchesNeeded.getErrorAt(i));
      }
      catch (NoSuchPatchException nspe)
      {
        System.err.println("Error: The patch list contains a non-existing patch.");
        continue;
      }

      entitledPatches.addIPatch(iPatch);
    }
    
    // The list of patches which the client is entitled to download
    return entitledPatches;
  }

  public Vector createPatchListVector(PatchList patches)
  {
    // IDs are added in index order so that a position in this vector matches the same position in
    // the patch list; getEntitledPatchList relies on this when it marks required patches by index.
    Vector patchNames = new Vector(patches.size());
    
    if (patches.hasAnyErrors())
      System.out.println(msgcat.getMessage("errorsFound", "Errors were found."));
    
    for (int i = 0; i < patches.size(); ++i)
    {
      try
      {
	patchNames.addElement(patches.getPatchAt(i).getPatchID().getPatchID());

        if (patches.hasErrorAt(i))
          System.err.println("    Error: " + patches.getErrorAt(i));
      }
      catch (NoSuchPatchException nspe)
      {
        System.err.println("Error: The patch list contains a non-existing patch.");
      }
    }
    return patchNames;
  }

  public void patchproProgress(PatchProEvent ev)
  {
    // The model's percentage is scaled into the current phase's range. For example, with a range
    // of 50–100, a value of 40 gives 40 × 0.5 + 50 = 70, printed as STATUS PROGRESS 70 followed by
    // the quoted event message.
    Percentage p = 
      ((PatchProModel)ev.getSource()).getPatchProProgress();
    
    if (internalStatus)
      System.out.println("STATUS PROGRESS " +
        (int)(p.getPercentage() * (((progressMax - progressMin)/100.0)) +
                   progressMin) + " \"" + ev.getErrorMessage() + "\"");
  }

  public void patchproDone(PatchProEvent ev)
  {
    // Ending the wait depends only on this event, since patchproFailed records a failure but does
    // not set done.
    done = true;
  }

  public void patchproFailed(PatchProEvent ev)
  {
    Object src = ev.getSource();
    
    if (src instanceof PatchProModel)
    {
      // A NonFatalException is printed and the phase goes on, except for the one message compared
      // below, which is hidden. Any other failure is kept in problem for waitForThread to rethrow.
      Throwable th = ((PatchProModel) src).getPatchProFailure();
      if (th instanceof NonFatalException)
      {
        if (!th.getLocalizedMessage().equals("Received a Manipulable event."))
          System.err.println(th.getLocalizedMessage());
      }
      else
        problem = th;
    }
    else
      problem = new RuntimeException("Error: Event source is " + src.getClass().getName() + ", not PatchProModel");
  }

  public void setNoninteractive()
  {
    // Turning off interactive mode goes straight to the model, so main calls this only after
    // instantiateModel.
    model.setInteractive(false);
  }
     
  public void changeConfigFile(String configIn) throws IOException
  {
    // A relative path is resolved against the installation's configuration directory. The file is
    // loaded into the shared properties, after any -C and -D values were set.
    File configFile = new File(configIn);
    FileInputStream config;
     
    try
    {
      if (!configFile.isAbsolute())
        configFile = new File(instParms.getConfigDirectoryPath(), configIn);
      config = new FileInputStream(configFile);
      properties.load(config);
    }
    catch (FileNotFoundException fnfe)
    {
      System.out.println(msgcat.getMessage("config.file.not.found",
                                           "The specified configuration file could not be found."));
      throw new IOException("No Such Config File.");
    }
    catch (IOException ioe)
    {
      System.out.println(msgcat.getMessage("config.file.not.readable",
                                           "The specified configuration file cannot be read."));
      
      throw ioe;
    }
  }

  /***********************************************************
   *
   *                      Utility Methods
   *
   **********************************************************/

  private void prepForThread(int min, int max)
  {
    // The listener is added again each time because waitForThread removes it once a phase ends.
    model.addListener(this);
    
    progressMin = min;
    progressMax = max;

    // done and problem are reset so that events left over from an earlier phase cannot end this
    // wait or fail it.
    done = false;
    problem = null;
  }

  private void waitForThread() throws Exception
  {
    // The loop checks every two seconds, so a phase can appear to last up to two seconds longer
    // than it took. Interrupts are ignored and the wait goes on.
    while (done == false)
    {
      try
      {
	Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {
      }
    }

    model.removeListener(this);

    // A RuntimeException or PatchProException is rethrown as it is. An Error is turned into a
    // plain Exception that keeps only its message. Any other throwable is wrapped in
    // PatchProRuntimeException.
    if (problem != null)
    {
      if (problem instanceof RuntimeException)
	throw (RuntimeException)problem;
      if (problem instanceof Error)
      {
	Error error = (Error)problem;
	throw new Exception(error.getMessage());
      }
      if (problem instanceof PatchProException)
	throw (PatchProException)problem;
	
      throw new PatchProRuntimeException("Unexpected throwable",
					 problem);
    }
  }

  private static void maybeExit(int status)
  {
    // With -z true, the status is printed as "System.exit(n)" and control returns, so each caller
    // in main follows this with a return.
    if (noExit)
    {
      System.out.println("System.exit(" + status + ")");
    }
    else
    {
      System.exit(status);
    }
  }

  private void setProperties(Vector lines)
    throws PatchProException
  {
    try
    {
      for (Enumeration e = lines.elements(); e.hasMoreElements();)
      {
        String line = (String) e.nextElement();

        String key;
        String value;
        int pos = line.indexOf('=');

        if (pos >= 0)
        {
          key = line.substring(0, pos);
          value = line.substring(pos + 1);
        }
        else
        {
          key = line;

          PropertyInfo info = properties.getPropertyInfo(key);
          // On a terminal, the property description is printed as a prompt, and echo is turned off
          // for secret properties. Without a terminal the line is read without a prompt.
          if (TTY.isaTTY())
          {
            System.err.print(info.getDescription() + ": ");
            if (info.getSecretFlag())
              TTY.echoOff();
            value = readLine();
            if (info.getSecretFlag())
            {
              TTY.echoOn();
              System.err.println();
            }
          }
          else
            value = readLine();
        }

        properties.setProperty(key, value);
      }
    }
    catch (PatchPropertyNotFoundException ppnfe)
    {
      throw new PatchProException(ppnfe.getLocalizedMessage());
    }
  }

  private String readLine()
    throws PatchProException
  {
    // A single reader is shared by every call, so each prompt reads the next line from standard
    // input.
    if (stdin == null)
      stdin = new BufferedReader(new InputStreamReader(System.in));

    try
    {
      return(stdin.readLine());
    }
    catch (IOException e)
    {
      throw new PatchProException(e);
    }
  }

  // This method uses a host's interpreter to resolve dependencies
  // that are host-dependent (i.e. comparisons against installed
  // patches.)

  private String getPatches(String metadata, ReadOnlyHost host)
  {
    // Plain tokens are copied through as they are. Tokens from one starting with "(" to one ending
    // with ")" are collected and passed to the host's interpreter, which returns patch IDs. For
    // example, "A (B C) D" yields A, the interpreter's result for "(B C) ", and then D.
    String patchtokens = "";
    String condtokens = "";
    String patches = "";
    boolean lparenpresent = false;
    HostSpecificInterpreter fact = null;

    if (host == null)
      fact = null;
      
    else
      fact = host.getSessionData().getInterpreter();

    // Process Requires

    StringTokenizer st = new StringTokenizer(metadata.trim(), " ");
    while (st.hasMoreTokens())
    {
      patchtokens = st.nextToken();
	
      if ((patchtokens.equals("")))
	continue;

      // A lone token that both starts with "(" and ends with ")" forms a group of one. A token
      // ending in ")" with no group open is treated the same way.
      if ((patchtokens.startsWith("(") == true)
	  || (patchtokens.endsWith(")") == true)
	  || (lparenpresent == true))
      {
	if (patchtokens.startsWith("(") ==  true)
	  lparenpresent = true;

	if (patchtokens.endsWith(")") == true)
	  lparenpresent = false;

	// The tokens of the group are collected here, so a parenthesised expression that spans
	// several tokens reaches the interpreter whole.
	condtokens += patchtokens + " ";

	if (lparenpresent == false)
	{
	  try
          {
	    // With no interpreter, each group adds only a space, so the result holds just the plain
	    // tokens.
	    if (fact == null)
		patches += " ";
		
	    else
            {
              String[] b = fact.getPatchList(condtokens);

              for (int j = 0; j < b.length; j++)
              {
                patches += b[j] + " ";
              }
            }
          }
	  catch (ParseError pe)
          {
            // On a ParseError the IDs gathered so far are returned without going through
            // getUninstalledLatestPatches.
            System.err.println("WARNING: Invalid expression encountered in patch data\n\t" + condtokens);
            return patches;
	  }
	  condtokens = "";
	}
      }
      else
	patches += patchtokens + " ";
    }

    // The final list drops installed patches and replaces each remaining ID with the latest patch
    // the host's patch database holds for it.
    return getUninstalledLatestPatches(patches, host);
  }
   
  private String getUninstalledLatestPatches(String patches,
                                             ReadOnlyHost host)
  {
    // Each ID is parsed, skipped if the host already has it, and otherwise replaced by the key of
    // its latest patch. For example, "A B" with A installed gives " latestB", with a leading
    // space. A malformed or unknown ID is logged, printed and skipped.
    String latestPatches = "";
    Vector stringVector = new Vector();
    PatchDB patchdb = host.getSessionData().getPatchDB();
    PatchImpl latestPatch = null;
    PatchID patchid = null;

    StringTokenizer st = new StringTokenizer(patches.trim(), " ");
    while (st.hasMoreTokens())
    {
      String pkgEntry = st.nextToken();
        
      // Set the patch object from the PDB

      try
      {
	patchid = new PatchID(pkgEntry);
          
      }
      catch (MalformedPatchException mpe)
      {
        PatchProLog.getInstance().println(this, 2, mpe.getMessage());
	System.out.println("ERROR: " + mpe.getMessage());
        continue;
      }

      try
      {
	if (host.hasPatch(patchid) == true)
	  continue;

	latestPatch = patchdb.getLatestPatch(patchid);
      }
      catch(NoSuchPatchException nspe)
      {
        PatchProLog.getInstance().println(this, 2, nspe.getMessage());
	System.out.println("ERROR: " + nspe.getMessage());
        continue;
      }

      stringVector.addElement(latestPatch.getPatchIDKey());
    }

    // Each key is added after a space, so a result that is not empty starts with a space, and no
    // IDs give an empty string.
    for (int n = 0; n < stringVector.size(); n++)
      latestPatches = latestPatches + " " + stringVector.elementAt(n);

    return latestPatches;
  }
}
