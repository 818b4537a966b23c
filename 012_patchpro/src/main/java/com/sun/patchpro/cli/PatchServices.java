package com.sun.patchpro.cli;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.NoUndoElementsException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.UndoNotPermittedException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  The patchpro services command
 */
public final class PatchServices implements PatchProListener {

  /**
   * The option specification handed to the GetOpt parser.
   */
  private static final String validArgs = "o:c:z:hR:s:p:t:r:FPlnuUd;i;";


  // local parent pointer to PatchPro model
  private PatchPro model;

  // local variable for properties
  private PatchProProperties properties;

  // local variable for localized messages
  private LocalizedMessages msgcat;

  // booleans to help determine doneness and failure
  boolean done = false, failed = false;
  // set once the host has been analyzed, so that it only needs to be performed once
  boolean hostIsAnalyzed = false; 

  // the current host's primary Host object
  private ReadOnlyHost primaryHost;

  // for -p option, list of hosts for which patches will be installed (comma-separated)
  String hostsToInstall = null;

  // global error message variable!
  String gerrorMessage = "";
  // last error messaged
  String lastErrorMsg = "";

  // internal date stamp holder
  private Calendar cl = null;

  // the places to store the result files
  private static final String LIST_UNDO_FILE = "undo_patches.xml";
  private static final String LIST_RESULT_FILE = "required_patches.xml";
  private static final String DOWNLOAD_RESULT_FILE = "results.xml";
  /**
   * Download and install share one file name, so in the same session directory a later run
   * overwrites an earlier result.
   */
  private static final String INSTALL_RESULT_FILE = "results.xml";

  // some short-cut flags -- to prevent PPProps access
  private static boolean option_p_Specified = false;
  /**
   * These flags are static and are never reset, so they keep their values across calls to main
   * within one JVM.
   */
  private static boolean option_o_Specified = false;
  private static boolean option_U_Specified = false;
  private static boolean option_u_Specified = false;

  // temporary holders while options are collected
  private static String targetHostStr = null;
  private static String patchIDStr = null;

  // local copy of log singleton
  private PatchProLog log = null;

  // some internal messages that multiple methods issue
  public static final String SIGNING_CERT_REVOKED = "The signing certificate has been revoked. All patch download activities have been disabled. ";
  public static final String INSTANTIATION_PROBLEM = "Problem detected during PatchPro initialization process. Please check the log file. Exiting";

  /**
   * Constructor
   */
  public PatchServices() {
    properties = PatchProProperties.getInstance();
    msgcat = new LocalizedMessages(properties.getLocale());
    log = getPatchProLog();
  }

  /**
   *  Main for the pprosvc command.
   */
  public static void main(String args[]) {

    // option arguments
    String configFile = null;
    String realizationsProvided = null, resultFile = null;
    String sessionDirectory = null;

    // the patchproServices object
    PatchServices psvc;

    // the spinner object
    Spinner spinner = Spinner.getInstance();

    // this main method is the driver for command line service both directly
    // and via JUnit
    boolean runningJUnit = false;

    // the boolean flags
    boolean      
        duplicateDetected = false,
        // various boolean flags for keeping track of what options were
        // seen -- for checking if any option was duplicated
        f_I1 = false, f_I2 = false, f_I3 = false, f_I4 = false, 
        f_I5 = false, f_I6 = false, f_I7 = false, f_I8 = false,
        f_I9 = false, f_I10 = false,f_I11 = false, f_I12 = false,
        f_I13 = false;

    // the properties object
    PatchProProperties ppp = PatchProProperties.getInstance();

    // the option parser
    GetOpt opts = new GetOpt(args,  validArgs);

    // the localized messages object
    LocalizedMessages msgcat = new LocalizedMessages(ppp.getLocale());

    psvc = new PatchServices();

    int option;		// the current option

    try {
      // f_I1 is c, f_I2 d, f_I3 F, f_I4 P, f_I5 h, f_I6 i, f_I7 l, f_I8 n, f_I9 r, f_I10 s, f_I11
      // t, f_I12 z, f_I13 R. A repeated option is only recorded here and is reported after parsing
      // ends.
      while ((option = opts.getNextOption()) != -1) {
        switch ((char)option) {
          case 'o': 
            if (option_o_Specified) {
              duplicateDetected = true;
            } else {
              targetHostStr = opts.getOptionArg();
              option_o_Specified = true;
            }
            break;
          case 'c':
            if (f_I1) {
              duplicateDetected = true;
            } else {
              configFile = opts.getOptionArg();
              f_I1 = true;
            }
            break;
          case 'R':
            if (f_I13) {
              duplicateDetected = true;
            } else {
              realizationsProvided = opts.getOptionArg();
              f_I13 = true;
            }
            break;
          case 's':
            if (f_I10) {
              duplicateDetected = true;
            } else {
              // The -s value becomes the suffix of the output directory name.
              sessionDirectory = opts.getOptionArg();
              f_I10 = true;
            }
            break;
          case 'z':
            if (f_I12) {
              duplicateDetected = true;
            } else {
              // ugly, but permit true if value is "true"
              runningJUnit = opts.getOptionArg().equals("true" ) ? true: false;
              f_I12 = true;
            }
            break;
          case 't':
            if (f_I11) {
              duplicateDetected = true;
            } else {
              // the argument is consumed but not used
              opts.getOptionArg();
              f_I11 = true;
            }
            break;
          case 'p':
            if (option_p_Specified) {
              duplicateDetected = true;
            } else {
              option_p_Specified = true;
              patchIDStr = opts.getOptionArg();
            }
            break;
          case 'P':
            if (f_I4) {
              duplicateDetected = true;
            } else {
              f_I4 = true;
            }
            break;
          case 'F':
            if (f_I3) {
              duplicateDetected = true;
            } else {
              f_I3 = true;
            }
            break;
          case 'r':
            if (f_I9) {
              duplicateDetected = true;
            } else {
              f_I9 = true;
              resultFile = opts.getOptionArg();
            }
            break;
          case 'h':
            if (f_I5) {
              duplicateDetected = true;
            } else {
              f_I5 = true;
            }
            break;
          case 'l':
            if (f_I7) {
              duplicateDetected = true;
            } else {
              f_I7 = true;
            }
            break;
          case 'u':
            if (option_u_Specified) {
              duplicateDetected = true;
            } else {
              option_u_Specified = true;
            }
            break;
          case 'U':
            if (option_U_Specified) {
              duplicateDetected = true;
            } else {
              option_U_Specified = true;
            }
            break;
          case 'n':
            if (f_I8) {
              duplicateDetected = true;
            } else {
              f_I8 = true;
            }
            break;
          case 'i':
            if (f_I6) {
              duplicateDetected = true;
            } else {
              f_I6 = true;
            }
            break;
          case 'd':
            if (f_I2) {
              duplicateDetected = true;
            } else {
              f_I2 = true;
            }
            break;
          default:
            // warn about the unknown option and keep going
            psvc.message("invalidOption", "Ignoring invalid option.");
            break;
          }	// end switch-case
        } // end while

      // Duplicates are checked before help, so "-h -h" exits with 1 instead of printing usage.
      if (duplicateDetected) {
        System.err.println(msgcat.getMessage("errDuplicateDetected", "Error: One or more duplicate options were detected."));
        System.exit(1);          
      }

      // if the -h flag is set, then don't do anything else
      if (f_I5 || args.length < 1) {
        // Running with no arguments also prints usage and exits with 0.
        usage(msgcat);
        System.exit(0);
      }

      // sanity check on options; exit immediately if options are screwy
      if  ((f_I7 && (f_I2 || f_I6)) || (f_I2 && (f_I7 || f_I6)) ||
           (f_I6 && (f_I7 || f_I2))) {
        // Reached when any two or more of -l, -d and -i are given together.
        System.err.println(msgcat.getMessage("pprosvcmutex", "Options l, d and i are mutually exclusive"));
        usage(msgcat);
        System.exit(1);
      } 

      if ((option_U_Specified || option_u_Specified) && 
          (f_I7 || f_I6 || f_I2 || f_I5 || option_p_Specified)) {
        // The same rule applies to -u, which is also refused with -h. -u and -U may still be given
        // together.
        System.err.println(msgcat.getMessage("pprosvcUmutex", "Option U may not appear with l, i, d or p"));
        usage(msgcat);
        System.exit(1);
      } 

      // set the realization as early as possible
      if (f_I13) {
        // Realizations are stored before the model is created, as are the override levels below.
        if (!psvc.setRealizationsProvided(realizationsProvided)) {
          System.exit(1);
        }
      }

      // -P overrides results if they've been specified; the override level
      // must be set before instantiating PatchPro
      if (f_I4) {
        psvc.setProperty("patchpro.override.level", "permissive");
      }

      if (f_I3) {
        // When both -P and -F are given, "force" wins because it is set second.
        psvc.setProperty("patchpro.override.level", "force");
      }

      // instantiate the singleton
      try {
        psvc.instantiateModel();
      } catch (PatchProException ppe) {
        System.err.println(ppe.getLocalizedMessage());
        System.exit(1);
      }

      // get alternate config file?
      if (configFile != null) {
        // A config file that is missing or unreadable throws IOException, which the outer handler
        // turns into exit status 1. The reason has already been printed.
        psvc.changeConfigFile(configFile);
      }

      // set non-interactive mode, if necessary
      // sanity check n vs i options
      if (f_I8) {
        if (f_I6) {
          // -n is accepted only together with -i; on its own it prints usage and exits with 1.
          psvc.setNoninteractive();
        } else {
          usage(msgcat);
          System.exit(1);
        }            
      }

      // start the spinner
      spinner.start();

      // default for -p with no other options is a messed up situation
      // anyway, set iff -i or -d were specified
      if (option_o_Specified) {
        if (!psvc.setInstallHost(targetHostStr)) { 
          System.exit(1);
        } else {
          if (option_p_Specified) {
            if (!f_I2 && !f_I6) {
              usage(msgcat);
              System.exit(1);
            } else {
              // The patch IDs are stored under the target host's entry. Without -o they go into
              // the general property.
              ppp.setProperty(targetHostStr, "patchpro.patches.provided", patchIDStr);
            }
          }
        }
        ppp.setProperty("patchpro.target.hosts", targetHostStr);

      } else {
        if (option_p_Specified) {
          if (!f_I2 && !f_I6) {
            usage(msgcat);
            System.exit(1);
          } else {
            ppp.setProperty("patchpro.patches.provided", patchIDStr);
            // With no -o, the primary host becomes the target and all of its associates are marked
            // ignored.
            psvc.setInstallHost(null);
          }
        }
      }

      // the big if-else block
      if (option_u_Specified) {
        // set up result file default
        if (resultFile == null) {
          resultFile = LIST_UNDO_FILE;
        }
        psvc.showUndoLastSession();
      } 

      if (option_U_Specified) {
        // set up result file default
        if (resultFile == null) {
          resultFile = LIST_UNDO_FILE;
        }
        psvc.undoLastSession();
      } 

      if (f_I7) {
        if (resultFile == null) {
          resultFile = LIST_RESULT_FILE;
        }
        psvc.displayPatchList();
      } 

      if (f_I2) {
        // hosts to patch are the local host + other hosts specified
        if (resultFile == null) {
          resultFile = DOWNLOAD_RESULT_FILE;
        }
        psvc.downloadAllPatches();
      }

      if (f_I6) {
        if (resultFile == null) {
          resultFile = INSTALL_RESULT_FILE;
        }
        psvc.installPatches(option_p_Specified);
      }

      // should we produce a very nice (or is that nasty) listing of results
      if (f_I10) {
        int cmdOpt = 1;
        // The tests below run in order, so when -u and -U are both set the code becomes 1.
        if (f_I7 || f_I2 || f_I6 || option_u_Specified || option_U_Specified) {
          try {
            // instantiating the local host
            psvc.initializeHost();
            if (f_I7) {
              cmdOpt = 1; // identify
            } else if (f_I2) {
              cmdOpt = 3; // download
            } else if (f_I6) {
              cmdOpt = 16; // install
            } else if (option_u_Specified) {
              cmdOpt = 1; // simulated identify
            } else if (option_U_Specified) {
              cmdOpt = 9; // undo
            }

            // For example, "-l -s 42" writes /var/tmp/pprosvc_42/required_patches.xml, and -r
            // replaces the file name.
            psvc.setSessionID(sessionDirectory, resultFile, cmdOpt, psvc.getErrorMessage());

          } catch (NoResultException nre) {
            // the value is only needed if there was something to download or
            // install, so just issue a nice message and quit
            System.err.println(nre.getLocalizedMessage());
          }
        }  
      }

    } catch (IllegalArgumentException iae) {
      // result in a nicely formatted error message
      System.out.println(iae.getMessage());
      // result in a misformatted usage statement -- then quit
      usage(msgcat);
      // With -z true, the exit status is printed and main returns instead of ending the JVM.
      if (runningJUnit) {
        System.out.println("System.exit(1)");
        return;
      } else {
        System.exit(1);
      }
    } catch (IOException ioe) {
      if (runningJUnit) {
        System.out.println("System.exit(1)");
        return;
      } else {
        System.exit(1);
      }
    } 

    // now, just make sure that the spinner is finished
    spinner.stop();
    if (runningJUnit) {
      System.out.println("System.exit(0)");
    } else {
      System.exit(0);
    }
  }

  /**
   * Prints a usage statement to stderr
   */
  private static void usage(LocalizedMessages msgcat) {

    // display usage statement
    System.err.println(msgcat.getMessage("pprosvcUsage", "usage:\tpprosvc [-d [-p patch-id[,patch-id,...]]] [-h]\n" + "\t[-i [-n] [-p patch-id[,patch-id,...]]] [-l]\n\n" + "\tWhere:\n"));
    System.err.println("\t-d\t" + msgcat.getMessage("usageDownloadAll", "Downloads the patches that are required by this hos\n\t\tsystem"));
    System.err.println("\t-h\t" + msgcat.getMessage("usageHelp", "Displays command usage statement"));
    System.err.println("\t-i\t" + msgcat.getMessage("usageInstallAll", "Installs the patches from the designated download\n\t\tdirectory"));
    System.err.println("\t-l\t" + msgcat.getMessage("usageListPatches", "Analyzes the host system to generate a list of required\n\t\tpatches"));
    System.err.println("\t-U\t" + msgcat.getMessage("usageUndoPatches", "Backs out the patches installed in the last install session."));
    System.err.println("\t-n\t" + msgcat.getMessage("usageNonInteractive", "Runs Patch Manager in non-interactive mode"));
    System.err.println("\t-p\t" + msgcat.getMessage("usagePatchID", "Specifies the particular patches on which to operate"));
  }  

  /**
   * private method for setting properties
   */
  private void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }

  /**
   * Returns the last error message reported by the model.
   */
  private String getErrorMessage() {
    return gerrorMessage;
  }

  /**
   * Instantiates the PatchPro singleton through the PatchProAccessor.
   */
  private void instantiateModel() throws PatchProException {
    // instantiate the model through the PatchProAccessor
    model = PatchProAccessor.getPatchProStatic();
  }

  /**
   * Retrieves the primary host from the model.
   */
  private void initializeHost() throws NoResultException {
    // instantiate the host
    primaryHost = model.getHost();
  }

  /**
   * Prints a patch list out to stdout
   */
  public PatchList displayPatchList() {
    PatchList patchList = null;
    try {
      // inform the user what's going on
      message("assessNeededPatches", "Assessing patches recommended for the host.");
      message(" ");

      // make this object a listener
      done = false;
      // done is cleared before the model starts. Otherwise a true value left over from an earlier
      // step would make waitUntilDone return at once, before the new result exists.
      model.addListener(this);

      // get required patches
      model.assessNeededPatches();

      // wait for the model to be finished
      waitUntilDone();

      // get the required patches
      patchList = model.getNeededPatches();

      // On failure the list is returned unprinted. patchproFailed has already printed the error.
      if (isFailed()) {
        return patchList;
      } else {
        message("reqPatches", "Recommended patches:");

        // print the patchList
        if (patchList.size() > 0) {
          printPatchList(patchList);
        } else {
          message("noPatches", "No patches required.");
        }
      }
    } catch (NoResultException nre) {
      log.info(this, nre.getMessage());
      log.printStackTrace(this, 7, nre);
    }
    catch (Exception e) {
      log.warning(this, e.getMessage());
      log.printStackTrace(this, 7, e);
    }
    return patchList;
  }

  /**
   * Method for printing out a patch list
   */
  public void printPatchList(PatchList patchList) {

    // if anything has "error", print it like this
    if (patchList.hasAnyErrors()) {
      message("errorsFound", "Errors were found.");
    }

    // loop
    for (int i = 0; i < patchList.size(); i++) {
      try {
        Patch p = patchList.getPatchAt(i);

        message(p.getPatchID().getPatchID() + " " + p.getPatchInfo().getSynopsis());
        if (patchList.hasErrorAt(i)) {
          error("    Error: " + patchList.getErrorAt(i));
        }
      } catch (NoSuchPatchException nspe) {
        error("Error: The patch list contains a non-existing patch.");
      }
    }  

    // The count includes entries that had errors or could not be read.
    String numberOfPatches = patchList.size() + "";
    String string = "Total " + numberOfPatches + " patches are identified.";
    String args[] = {numberOfPatches};
    // For 3 patches this prints "Total 3 patches are identified."
    message("totalPatchesIdenfied", args, string);
  }

  /**
   * Method that takes an abbreviated host tree and outputs the list of patches
   */
  public void printPatchList(ReadOnlyHost abbHost) {

    // This local shadows the field of the same name. Here it is only a first-pass toggle.
    boolean primaryHost = true;	// more in loop (toggle)

    int hostCount = 0;

    ReadOnlyHost current;

    current = abbHost;  // initialize as starting host

    // loop - a do-while is good here
    Enumeration danglingHosts = current.getAssociates();

    // This is a do-while, so the starting host is always visited first, and the loop runs once
    // even with no associates. Associates are taken from the enumeration only after that first
    // pass.
    do {

      if (!primaryHost) { 
        current = (ReadOnlyHost) danglingHosts.nextElement();
      }

      // at this point, we have a host to operate on.

      SessionData sessionData = current.getSessionData();

      if (sessionData.getIgnoreStatus()) {
        // if we're supposed to ignore this Host block, jump in at the top
        primaryHost = false;
        // Inside a do-while, continue jumps to the hasMoreElements test, so an ignored host is
        // skipped without printing anything.
        continue;
      }

      String hostName = current.getHostName();
      if (hostName == null) {
        hostName = "";
      }

      // host header
      message(msgcat.getMessage("displayHostTitle", "For the host") + " " + hostName
              + " (" + current.getAddress()  + ")");

      // insert a patch summary for the host
      try {
        hostCount++;  // hit for a patch list

        PatchList patchList = sessionData.getPatchesRequired();

        if (patchList.size() > 0) {
          printPatchList(patchList);
        } else {
          message("noPatchesIdentified", "No patches identified.");
        }
        hostCount++;

      } catch (NoResultException nre2) {
        
        // A host whose patch list has no result prints "None." instead of a list.
        message("email.description_none", "None.");
      }

      message("");

      primaryHost = false;

    } while (danglingHosts.hasMoreElements());

  }

  /**
   * Displays the last session information for the designated hosts.
   */
  public void showUndoLastSession() {
    try {
      // inform the user what's going on
      message("assessBackoutPatches", "Assessing patches applied at the last session.");
      message(" ");

      done = false;
      resetFailed();

      model.addListener(this);
      model.getUndoSessionInfo();

      // wait for the model to be finished
      waitUntilDone();

      ReadOnlyHost abbHost = model.getAbbreviatedHost();

      // if failed, bail
      if (isFailed()) {
        // The abbreviated host is fetched before this check but is not printed on failure.
        return;
      }

      // print the patch list
      message("backoutPatches", "Patches to backout:");
      message("");

      printPatchList(abbHost);

    } catch (Exception e) {
      log.warning(this, e.getMessage());
      log.printStackTrace(this, 7, e);
    }
  }

  /**
   * Backs out the previous Patch Manager session.
   */
  public void undoLastSession(){
    try {
      // inform the user what's going on
      message("assessBackoutPatches", "Assessing patches applied at the last session.");
      message(" ");

      done = false;
      resetFailed();

      model.addListener(this);
      
      model.getUndoSessionInfo();

      // wait for the model to be finished
      waitUntilDone();

      // if failed, bail
      if (isFailed()) {
        return;
      }
  
      ReadOnlyHost abbHost = model.getAbbreviatedHost();

      // print the patch list
      message("backoutPatches", "Patches to backout:");
      message("");

      printPatchList(abbHost);

      // Both flags are cleared again before the backout, because the session-info step above has
      // already set done to true.
      resetDone();
      resetFailed();

      // mayUndo throws UndoNotPermittedException when backout is refused. That skips
      // undoLastSession, and the refusal is reported in the first catch block.
      model.mayUndo();  // ask permission!

      model.undoLastSession();

      message("PatchServices.UNDOINGLASTSESSION", "Backing out the patches.");

      // wait for the model to be finished
      waitUntilDone();

    } catch (UndoNotPermittedException une) {
      String msgstr = msgcat.getMessage("PatchServices.UNDONOTPERMITTED", "Since some of the patches cannot be backed out safely, \npatch backout is not permitted.");
      error(msgstr);
      log.error(this, msgstr);
      log.printStackTrace(this, 7, une);

    } catch (NoUndoElementsException nuee) {
      // This case is only logged; nothing is printed to the console.
      String msgstr = msgcat.getMessage("PatchServices.NOUNDOPATCHES", "No patch session to backout.");
      log.message(this, msgstr);
      log.printStackTrace(this, 7, nuee);
    } catch (Exception e) {
      log.warning(this, e.getMessage());
      log.printStackTrace(this, 7, e);
    }
  }

  /**
   * Downloads all the patches for all the installable hosts.
   */
  public void downloadAllPatches() {
    try {
      // inform the user what's going on
      message("assessNeededPatches", "Assessing patches recommend for the host.");
      message(" ");

      // get the download directory
      String downloadDir = getDownloadDir();

      // reset the doneness
      done = false;
      resetFailed();

      model.addListener(this);
      model.assessNeededPatches();

      // wait for the model to be finished
      waitUntilDone();

      // get the required patches
      PatchList patchList = model.getNeededPatches();

      if (isFailed()) {
        return;
      } else {
        if (patchList.size() > 0) {
          String numPatchesStr = patchList.size() + "";
          String key = "totalPatchesIdenfied";
          String defaultValue = "Total " + numPatchesStr + " patches are identified.";
          String labels[] = {numPatchesStr};
          message(key, labels, defaultValue);
          message(" "); // for formatting's sake

          message(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + downloadDir + ".");
          // Both flags are cleared so that the download wait does not end because of the finished
          // assessment.
          done = false;
          resetFailed();

          model.downloadPatches();

          waitUntilDone();
        } else {
          message("noPatches", "No patches required.");
        }
      }
    } catch (NoResultException nre) {
      log.warning(this, nre.getMessage());
      log.printStackTrace(this, 7, nre);
      
    } catch (Exception e) {
      log.error(this, e.getMessage());
      log.printStackTrace(this, 7, e);
    }
  }

  /**
   * Analyzes a host and sets some flags that keep track of whether the passed
   * address (null if just the primary host) should be processed.  All hosts
   * other than the one matching the address are set to be ignored.
   */
  public boolean setInstallHost(String hostStr) {

    boolean validCmdLineIP = true;

    try {
      // message header
      if (hostStr == null) {
        message("analyzePrimaryHost", "Analyzing the primary host to update.");
      } else {
        // msg way is harder because of %s
        String key = "analyzeHost", defaultValue = "Analyzing the host (" + hostStr + ") to update.", labels[] = {hostStr};
        message(key, labels, defaultValue);
      }
      message(" ");

      done = false;

      // listen to model
      model.addListener(this);

      // Analysis runs at most once per instance, so a second call reuses the model's earlier
      // results and does not wait.
      if (!hostIsAnalyzed) {
        // analyze the host for patches
        model.analyzeHost();

        waitUntilDone();
        hostIsAnalyzed = true;
      }

      // get the primary host from the model
      primaryHost = model.getHost();

      // if no hosts (including the primary host) is specified, set up to handle the
      // error smoothly.  This just sets the stuff up so that the default iteration
      // block below will work.
      if (hostStr == null) {
        // reset the target host
        targetHostStr = primaryHost.getAddress();

        // reset the local input string, for consistent message content
        hostStr = targetHostStr;
      }

      // this vector will become what is evaluated by the iterator
      Vector hosts;

      // retrieve the dangling hosts
      Enumeration danglingHosts = primaryHost.getAssociates();

      // put into set
      int numHosts = primaryHost.getAssociateCount() + 1;
      // Capacity covers every associate plus the primary host.
      hosts = new Vector(numHosts);
      hosts.add(primaryHost);
      while (danglingHosts.hasMoreElements()) {
        ReadOnlyHost theHost = (ReadOnlyHost) danglingHosts.nextElement();
        hosts.add(theHost);
      }

      // check if the host is in a valid network address
      if (!validateIP(hostStr)) {
        // invalid -- don't consider any hosts
        hosts.clear();
        validCmdLineIP = false;
      } else {
        // valid -- remove this host ONLY if it's the primary host (this is the most
        // likely condition)
        if (primaryHost.isAddress(hostStr)) {
          // The vector holds the hosts to be ignored. Removing a host here keeps it active.
          hosts.remove(primaryHost);
        }

        // remove all hosts for which patches will not be installed
        for (danglingHosts = primaryHost.getAssociates(); danglingHosts.hasMoreElements();) {
          ReadOnlyHost theHost = (ReadOnlyHost) danglingHosts.nextElement();
          if (theHost.isAddress(hostStr)) {
            hosts.remove(theHost);
          }	
        }

        // now run through all the remaining hosts and make sure that all are
        // set to ignore their session data
        for (Enumeration hostEnumeration = hosts.elements(); hostEnumeration.hasMoreElements();) {
          ReadOnlyHost theHost = (ReadOnlyHost) hostEnumeration.nextElement();
          // set ignore to true
          SessionData sessionData = theHost.getSessionData();
          // This method only ever sets the flag to true, so each host left in the vector is
          // skipped by later listing, download and install steps.
          sessionData.setIgnoreStatus(true);
        }
      } // end if-then-else

    } catch (NoResultException nre) {

      error(nre.getMessage());
      log.error(this, nre.getMessage());
      log.printStackTrace(this, 7, nre);
    }
    return validCmdLineIP;
  }

  /**
   * Method tests the validity of an IP address.  Runs it through a String
   * tokenizer, looking for a set of four numbers between 0 and 255.
   */
  private boolean validateIP(String proposed) {

    boolean validIP = false;
    int i = 0;	// count for sets if successful

    // tokenize
    StringTokenizer tokens = new StringTokenizer(proposed, ".");

    // StringTokenizer skips empty tokens, so "10..0.1" gives three tokens and is rejected. Host
    // names are rejected the same way.
    if (tokens.countTokens() == 4) {
      while(tokens.hasMoreTokens()) {
        String token = tokens.nextToken();

        // A part that is not a number throws NumberFormatException. That is an
        // IllegalArgumentException, and it reaches the handler in main, which prints usage and
        // exits with 1.
        Integer fillByteI = new Integer(token);
        if (fillByteI.compareTo(new Integer("0")) < 0 || fillByteI.compareTo(new Integer("255")) > 0) {
          System.out.println(msgcat.getMessage("invalidIPAddress", "An invalid IP address is specified."));
          break;
        }
        i++;
      }

      if (i == 4) {
        validIP = true;
      }
    } else {
      System.out.println(msgcat.getMessage("invalidIPAddress", "An invalid IP address is specified."));
    }

    return validIP;
  }

  /**
   * Writes the XML patch list of the primary host into the result file
   * of the given session directory.
   */
  public void setSessionID (String sessionID, String outputFile,
                            int command, String errMsg) {

    // the prefix of the output directory.
    String outputDirStr = "/var/tmp/pprosvc_";
    properties.setProperty("patchpro.sessionid.directory.prefix", outputDirStr);

    // Fully-qualify the filename.
    if (outputFile == null || outputFile.length() == 0) {
      outputFile = DOWNLOAD_RESULT_FILE;
    }

    // A null session ID becomes the text "null" in the path.
    String outputDirs = outputDirStr + sessionID
        + "/" + outputFile;

    // Get the File object.
    File of = new File(outputDirs);
    File ofDir = of.getParentFile();

    // Ensure that the output directory exists.
    if (ofDir != null && !ofDir.exists()) {
      // Parent directories are created first, or the file could not be opened below.
      ofDir.mkdirs();
    }

    // Try to be friendly to the next guy by touching a zero byte file if it
    // doesn't already exist.
    if (!of.exists()) {
      try {
        of.createNewFile();
      } catch (IOException ioe) {
        error(ioe.getMessage());
        log.error(this, ioe.getMessage());
        log.printStackTrace(this, 7, ioe);
      }
    }

    // write the host's patch lists to the result file
    try {
      // open the file
      FileOutputStream fstream = new FileOutputStream(outputDirs);
      // The writer does not flush on its own; close pushes the XML out to the file.
      PrintWriter pw = new PrintWriter(fstream);
      // create XML chunks
      primaryHost.printXMLPatchListSet(command, 0, pw, errMsg);
      // Opening the stream truncates the file, so an older result is replaced, not appended to.
      pw.close();

    } catch (FileNotFoundException fnfe) {
      error(fnfe.getMessage());
      log.error(this, fnfe.getMessage());
      log.printStackTrace(this, 7, fnfe);
    }
  }

  /**
   * Tests if any patches are required by a ReadOnlyHost object
   */
  private boolean patchesAreRequired(ReadOnlyHost host) {
    boolean patchesRequired = false;
    SessionData sessionData = host.getSessionData();

    // if we're not supposed to ignore this host, then execute some actual logic
    if (!sessionData.getIgnoreStatus()) {
      try {
        // Any list returned counts as required, even an empty one. Only NoResultException means
        // this host needs nothing.
        PatchList patchList = sessionData.getPatchesRequired();
        patchesRequired = true;
      } catch (NoResultException nre) {
        
        patchesRequired = false;
      }
    }

    // loop through the host objects' associates until one requires patches
    Enumeration secondaryHosts = host.getAssociates();
    // Stops at the first associate that is not ignored and returned a list. Ignored associates
    // never change the result.
    while (!patchesRequired && secondaryHosts.hasMoreElements()) {
      sessionData = ((Host) secondaryHosts.nextElement()).getSessionData();

      // if we're not supposed to ignore this host, then execute some actual logic
      if (!sessionData.getIgnoreStatus()) {
        try {
          PatchList patchList = sessionData.getPatchesRequired();
          patchesRequired = true;
        } catch (NoResultException nre) {
          
          patchesRequired = false;
        }
      }
    }

    return patchesRequired;
  }

  /**
   * Returns a map of hosts and their patch lists for which patches are required.
   */
  private LinkedHashMap getAllPatchesRequired(ReadOnlyHost host) {
    LinkedHashMap returnValue = new LinkedHashMap();

    SessionData sessionData = host.getSessionData();

    // if we're not supposed to ignore this host, collect the data.
    if (!sessionData.getIgnoreStatus()) {
      try {
        PatchList patchList = sessionData.getPatchesRequired();
        returnValue.put(host, patchList);
      } catch (NoResultException nre) {
        
      }
    }

    // loop through the host objects' associates and fill the table
    Enumeration secondaryHosts = host.getAssociates();
    while (secondaryHosts.hasMoreElements()) {
      Host h = (Host) secondaryHosts.nextElement();

      sessionData = h.getSessionData();

      // if we're not supposed to ignore this host, collect the data.
      if (!sessionData.getIgnoreStatus()) {
        try {
          PatchList patchList = sessionData.getPatchesRequired();
          // add the patches required info
          returnValue.put(h, patchList);
        } catch (NoResultException nre) {
          
        }
      }
    }

    return returnValue;
  }

  /**
   * Installs all patches on dangling or primary hosts where patches are
   * allowed and required
   *
   * @param futureOnly true if specific patches were provided; only changes the opening message
   */
  public void installPatches(boolean futureOnly) {
    try {
      // inform the user what's going on
      if (futureOnly) {
        message("checkPatchesApplicable", "Checking if patches are applicable to the host.");
      } else {
        message("assessNeededPatches", "Assessing patches recommended for the host.");
      }
      message(" ");

      done = false;
      resetFailed();

      model.addListener(this);
      model.assessNeededPatches();

      // wait for the model to be finished
      waitUntilDone();
    
      // remove the streaming feed for second round of messages
      model.removeListener(this);

      // if failed, exit without setting the download directory, etc., then
      // send the user back
      if (isFailed()) {
        return;
      }

      // generate the patches and download them
      ReadOnlyHost theHost = model.getHost();

      // The patch list is printed, and download and install happen, only if at least one host that
      // is not ignored returned a patch list.
      if (patchesAreRequired(theHost)) {
        // print the patch list
        message("applyPatches", "Patches to apply: ");
        message(" ");

        printPatchList(theHost);

        // get the download directory
        String downloadDir = getDownloadDir();

        // download the patches
        message(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + downloadDir + ".");

        done = false;
        model.addListener(this);
        model.downloadPatches();

        waitUntilDone();

        // if failure -- quit out!
        if (isFailed()) {
          // A failed download skips the install step entirely.
          return;
        }
        String installDir = getInstallDir();

        // install the patches
        message(msgcat.getMessage("installingPatches", "Applying patches from") + " " + installDir + ".");
        // done is cleared again so that the wait covers the install, not the download that just
        // finished.
        done = false;
        model.installPatches();

        waitUntilDone();

      } else {
        // no patches required
        message("noPatches", "No patches required.");
      }

    } catch (NoResultException nre) {
      log.warning(this, nre.getMessage());
      log.printStackTrace(this, 7, nre);
    } catch (Exception e) {

      log.error(this, e.getMessage());
      log.printStackTrace(this, 7, e);
    }
  }

  /**
   * Specifies what realizations that are currently provided on this host, to modify the behavior of the patch
   * identification.
   */
  public boolean setRealizationsProvided(String realizations) {
    String key = "patchpro.realization.provided";
    boolean okValue = true;
    
    try {
      // null and "none" both clear the setting to an empty string.
      if (realizations == null || realizations.equals("none")) {
        realizations = "";
      }
  
      if (realizations != "") {
        // Entries are separated by commas or newlines, and empty entries are skipped.
        StringTokenizer realizationTokenizer = new StringTokenizer(realizations, ",\n");
        while (realizationTokenizer.hasMoreTokens()) {
          String r = realizationTokenizer.nextToken();
          try {
            Realization real = new Realization(r);
          } catch (NoSuchRealizationException nsre) {
            // The first malformed entry returns false without storing anything, and main then
            // exits with 1.
            System.out.println(msgcat.getMessage("noSuchRealization", "Poorly formed realization."));
            okValue = false;
            return okValue;
          }
        }
      }
      properties.setProperty(key, realizations);
    } catch (Exception e) {
      // Any other exception is only logged, and the method still returns true.
      log.info(this, e.getMessage());
      log.printStackTrace(this, 7, e);
    }
    return okValue;
  }

  /**
   * Display progress messages.
   */
  public void patchproProgress(PatchProEvent event) {
    // nothing to do
  }


  /**
   * Display done messages
   */
  public void patchproDone(PatchProEvent event) {

    done = true;
  }

  /**
   * Display failed messages
   */
  public void patchproFailed(PatchProEvent event) {

    // The model local below shadows the field.
    Object src = event.getSource();
    Throwable g_PPFailed = null;

    if (src instanceof PatchProModel) {
      PatchProModel model = (PatchProModel) src;

      // get the exception if it exists
      g_PPFailed = model.getPatchProFailure();

      // put the message of the exception into the global
      // message holder
      gerrorMessage = (g_PPFailed.getMessage() != null) ? g_PPFailed.getMessage() : g_PPFailed.toString();

      // only print a message that differs from the last one
      if (!gerrorMessage.equals(lastErrorMsg)) {
        System.err.println();

        // print the message
        error(gerrorMessage);
      }

      // remember the message for the next comparison
      lastErrorMsg = gerrorMessage;
    } else {
      error("Error: Event source not PatchProModel");
    }

    // set failed to be true
    failed = true;
  }

  /**
   * Sets the model to be noninteractive.
   */
  public void setNoninteractive() {
    model.setInteractive(false);        
  }

  /**
   * Method used to override the patchpro_config file.  The properties are
   * loaded from the given file, relative to the config directory if the
   * path is not absolute.
   */
  public void changeConfigFile(String configFileName) throws IOException {

    // the file
    File configurationFile = new File(configFileName);

    // load the configuration options
    try {
      // relative paths are resolved against the config directory
      if (!configurationFile.isAbsolute()) {
        // A relative name is resolved against the config directory, not the working directory.
        configurationFile = new File(properties.getConfigDirectory(), configFileName);
      }

      properties.load(new FileInputStream(configurationFile));
    } catch (java.io.FileNotFoundException fnfe) {
      // the message to the console
      message("config.file.not.found", "The specified configuration file could not be found.");
      // FileNotFoundException must be caught before IOException because it is a subclass. Here the
      // original exception is replaced by a generic one.
      throw new IOException("No Such Config File.");
    } catch (IOException ioe) {
      // error during loading
      message("config.file.not.readable", "The specified configuration file cannot be read.");
      throw ioe;
    }
  }

  /**
   * Retrieve the download directory
   */
  private String getDownloadDir() {
    return properties.getProperty("patchpro.patch.download.directory");
  }

  /**
   * Get the location of the place where patches will be installed from
   */
  private String getInstallDir() {
    return properties.getProperty("patchpro.patch.install.directory");
  }

  /**
   * Blocks the current thread until done is true
   */
  private void waitUntilDone() {
    // Polls every 2000 ms, so each finished model step can be noticed up to two seconds late.
    waitUntilDone(2000L);
  }

  /**
   * Blocks the current thread until done is true, for periods of millis length
   */
  private void waitUntilDone(long millis) {

    // The loop only ends once done is true, and only patchproDone sets it. A failure event sets
    // failed but not done, so every wait still depends on the model sending a done event. An
    // interrupt is swallowed and the loop keeps polling.
    while (!done) {
      try {
        Thread.sleep(millis);
      } catch (InterruptedException ie) {
        // keep waiting
      }
    }
  }

  /**
   * Indicates that the model failed somehow.  A test to see if the
   * model's failed
   */
  private boolean isFailed() {
    return failed;
  }

  /**
   * Resets the failed flag
   */
  private void resetFailed() {
    failed = false;
  }

  /**
   * Resets the done flag
   */
  private void resetDone() {
    done = false;
  }

  /**
   * Returns the patchpro logger, fetching it on first use.
   */
  private PatchProLog getPatchProLog() {

    // The log is fetched once and then reused.
    if (log != null) {
      return log;
    } else {
      // get the local reference to the log file.
      log = PatchProLog.getInstance();

      // look up the log file setting
      try {
        properties.getProperty("patchpro.log.file", "system");
      } catch (Exception e) {
        log.error(this, e.getMessage());
      }

      // return the log
      return log;
    }
  }

  /**
   * List of message methods to avoid having duplicated code :-)  The finer
   * the granularity, the more the separation of duty -- it should be easier
   * to add specific logging stuff to any individual method.
   */

  private void message(String string) {
    String str = "";

    cl = Calendar.getInstance();

    // A null or blank string is printed with no time stamp and is not logged. For example,
    // message(" ") prints only spaces, and null prints as "null".
    if (string == null) {
      // do nothing
    } else if ("".equals(string.trim())) {
      // do nothing
    } else {
      // log to... major log file
      PatchProLog logger = getPatchProLog();
      logger.info(this, string);

      // synthesize a date stamp
      str = " (" + cl.getTime().toString() + ") ";

    }

    cl = null;

    // write the string to the console
    System.out.println(string + " " + str);
  }

  /**
   * Unlike the one-argument form, the first argument is a catalog key, and the default is used
   * when the key has no entry. No time stamp is added.
   */
  private void message(String propertyName, String defaultValue) {
    String theValue = msgcat.getMessage(propertyName, defaultValue);

    // log to file
    PatchProLog logger = getPatchProLog();
    logger.info(this, theValue);

    // write the string to the console
    System.out.println(theValue);
  }

  /**
   * The labels fill the placeholders of the catalog text.
   */
  private void message(String propertyName, Object labels[], String defaultValue) {
    String theValue = msgcat.getMessage(propertyName, labels, defaultValue);

    // log to file
    PatchProLog logger = getPatchProLog();
    logger.info(this, theValue);

    // write the string to the console
    System.out.println(theValue);
  }

  /**
   * Same rules as message(String), but it writes to stderr and logs at error level.
   */
  private void error(String string) {
    String str = "";

    cl = Calendar.getInstance();

    if (string == null) {
      // do nothing
    } else if ("".equals(string.trim())) {
      // do nothing
    } else {
      // log to... major log file
      PatchProLog logger = getPatchProLog();
      logger.error(this, string);

      // synthesize a date stamp
      str = " (" +  cl.getTime().toString() + ") ";

    }

    // write the string to the console
    System.err.println(string + " " + str);
    cl = null;
  }


  private void error(String propertyName, String defaultValue) {
    String theValue = msgcat.getMessage(propertyName, defaultValue);

    // log to file
    PatchProLog logger = getPatchProLog();
    logger.error(this, theValue);

    // write the string to the console
    System.err.println(theValue);
  }
}
