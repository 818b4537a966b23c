/*
 * Command-line front end that parses options, writes them into the shared properties, obtains the
 * patch model and runs the requested actions on it: listing required patches, downloading them,
 * downloading and installing them, or showing and undoing the last install session. Each action
 * registers this object as a model listener, starts an asynchronous model operation and polls the
 * done flag every two seconds until patchproDone sets it, while patchproFailed records failures in
 * failed and gerrorMessage. When -o or -p is given, setInstallHost marks every non-target host as
 * ignored before any action runs, and the install path and the host-wide printing skip those
 * hosts. With -s, initializeHost must run before setSessionID writes the XML results file through
 * the primary host. Some option state lives in static fields that main fills and the instance
 * printing methods read.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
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
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each action method registers this object on the model, so the model's done and failed events
 * reach the flags below that those methods poll.
 */
public final class PatchServices
  implements PatchProListener
{
    /**
     * Option letters accepted by GetOpt; the letters followed by a colon (o, c, z, R, s, p, t, r)
     * are the ones whose value main reads with getOptionArg, while F, P, l, n, u, U, h, d and i
     * are handled in main as plain switches.
     */
    private static final String validArgs = "o:c:z:hR:s:p:t:r:FPlnuUd;i;";

    private LocalizedMessages msgcat;
    private PatchPro model;
    private ReadOnlyHost primaryHost;
    private PatchProProperties properties;

    /**
     * done is set by patchproDone and failed by patchproFailed; each action clears done before
     * starting a model operation and then polls it, so the flag reflects only the latest
     * operation.
     */
    boolean done = false;
    boolean failed = false;    
    /**
     * Set after the first completed analyzeHost in setInstallHost, so a repeated call reuses that
     * analysis instead of starting and waiting for another one.
     */
    boolean hostIsAnalyzed = false;
    String hostsToInstall = null;

    /**
     * Holds the message of the latest model failure recorded by patchproFailed; main passes it to
     * setSessionID so the XML results file carries it, and it stays empty when no failure was
     * reported.
     */
    String gerrorMessage = "";
    private static final String LIST_UNDO_FILE = "undo_patches.xml";
    private static final String LIST_RESULT_FILE = "required_patches.xml";
    private static final String DOWNLOAD_RESULT_FILE = "results.xml";
    private static final String INSTALL_RESULT_FILE = "results.xml";
    /**
     * These option flags and values are static because the static main fills them while parsing
     * and the instance methods printPatchList and setInstallHost read or update them.
     */
    private static boolean option_p_Specified = false;
    private static boolean option_o_Specified = false;
    private static boolean option_U_Specified = false;
    private static boolean option_u_Specified = false;
    /**
     * Address of the host to act on: the -o value, or the primary host's own address when
     * setInstallHost is called with null.
     */
    private static String targetHostStr = null;

    private static String patchIDStr = null;
    public static final String SIGNING_CERT_REVOKED =
                                "The signing certificate has been " +
                                "revoked. All patch download activities " +
                                "have been disabled. ";

    public static final String INSTANTIATION_PROBLEM =
        "Problem detected during PatchPro initialization process. " +
        "Please check the log file. Exiting";


    /**
     * Uses the same shared PatchProProperties instance that main writes to directly, and builds
     * the message catalog from that instance's locale.
     */
    public PatchServices() {
        properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
    }

    /**
     * Parses options, rejects duplicates and invalid combinations, applies property overrides,
     * obtains the model, narrows the target hosts, then runs the requested actions in the fixed
     * order u, U, l, d, i and finally writes the results file when -s is given. Most rule
     * violations exit with status 1, -h or no arguments exit with status 0, and -z true replaces
     * only the exits in the exception handlers and at the end with a printed System.exit line.
     */
    public static void main(String[] params) {


        String sessionID = null;
        String resultsFile = null;
        String pprossvcVer = "";
        String strMsg = null;


        PatchProProperties properties = PatchProProperties.getInstance();
        GetOpt getopt = new GetOpt(params, validArgs);
        LocalizedMessages msgcat = new LocalizedMessages(properties.getLocale());

        String configFile = null;
        String rProp = null;
        String sessionDir = null;
        String target = null;

        PatchServices pprosvc = new PatchServices();
        Spinner spinner = Spinner.getInstance();
        // Start a clock for when started
        System.out.println(msgcat.getLTime());
        System.out.println(msgcat.getMessage("dummyMessage","\nStarting Revision Maintenance..."));

        int choice;
        boolean echoExitCode = false;
        // Any option seen a second time only sets this flag; parsing continues and the run stops
        // with status 1 right after the loop, so neither value of a repeated option is used.
        boolean duplicatedFlag = false; 

        boolean fFlag = false;        // 'F' option
        boolean PFlag = false;        // 'P' option
        boolean lFlag = false;        // 'l' option
        boolean iFlag = false;        // 'i' option
        boolean dFlag = false;        // 'd' option
        boolean cFlag = false;        // 'c' option
        boolean hFlag = false;        // 'h' option
        boolean nFlag = false;        // 'n' option
        boolean rFlag = false;        // 'r' option
        boolean sFlag = false;        // 's' option
        boolean tFlag = false;        // 't' option
        boolean zFlag = false;        // 'z' option
        boolean RFlag = false;        // 'R' option
        boolean realProvided = true;

        try {
                // getNextOption returns -1 at the end of the options; each case records its flag
                // and, for options with a value, the argument, with -U, -u, -o and -p stored in
                // the static fields.
                while((choice = getopt.getNextOption()) != -1) {
                        switch((char)choice) {
                        case 'F':
                         if (fFlag)
                            duplicatedFlag = true;
                         else
                            fFlag = true;
                         break;
                        case 'P':
                          if (PFlag)
                             duplicatedFlag = true;
                          else
                             PFlag = true;
                          break;
                        case 'R':
                          if (RFlag)
                             duplicatedFlag = true;
                          else {
                             rProp = getopt.getOptionArg();
                             RFlag = true;
                          }
                          break;
                        case 'U':
                          if (option_U_Specified)
                             duplicatedFlag = true;
                          else
                             option_U_Specified = true;
                          break;
                        case 'c':
                          if (cFlag)
                             duplicatedFlag = true;
                          else {
                             configFile = getopt.getOptionArg();
                             cFlag = true;
                          }
                          break;
                        case 'd':
                          if (dFlag)
                             duplicatedFlag = true;
                          else
                             dFlag = true;
                          break;
                        case 'h':
                          if (hFlag)
                             duplicatedFlag = true;
                          else
                             hFlag = true;
                          break;
                        case 'i':
                          if (iFlag)
                             duplicatedFlag = true;
                          else
                             iFlag = true;
                          break;
                        case 'l':
                          if (lFlag)
                             duplicatedFlag = true;
                          else
                             lFlag = true;
                          break;
                        case 'n':
                          if (nFlag)
                             duplicatedFlag = true;
                          else
                             nFlag = true;
                          break;
                        case 'o':
			  if (option_o_Specified)
                             duplicatedFlag = true;
                          else {
                             targetHostStr = getopt.getOptionArg();
                             option_o_Specified = true;
                          }
                          break;
                        case 'p':
                          if (option_p_Specified)
                             duplicatedFlag = true;
                          else {
                             patchIDStr = getopt.getOptionArg();
                             option_p_Specified = true;
                          }
                          break;
                        case 'r':
                          if (rFlag)
                             duplicatedFlag = true;
                          else {
                             resultsFile = getopt.getOptionArg();
                             rFlag = true;
                          }
                          break;
                        case 's':
                          if (sFlag)
                             duplicatedFlag = true;
                          else {
                             sessionDir = getopt.getOptionArg();
                             sFlag = true;
                          }
                          break;
                        case 't':
                          if (tFlag)
                             duplicatedFlag = true;
                          else {
                             target = getopt.getOptionArg();
                             tFlag = true;
                          }
                          break;
                        case 'u':
                          if (option_u_Specified)
                             duplicatedFlag = true;
                          else
                             option_u_Specified = true;
                          break;
                        case 'z':
                          if (zFlag)
                             duplicatedFlag = true;
                          else {
                             // Only the exact value true enables exit-code echoing; any other
                             // value, such as TRUE or yes, leaves it off.
                             echoExitCode = getopt.getOptionArg().equals("true") ? true : false;
                             zFlag = true;
                          }
                          break;
                        default:
			  // Unrecognized letters are reported and skipped rather than stopping the run.
			  System.out.println(pprosvc.msgcat.getMessage("invalidOption","Ignoring invalid option."));
                          break;
                       }
                }

                // If duplicated Flag is set, exit.
                if (duplicatedFlag) {
                   System.err.println(msgcat.getMessage("errDuplicateDetected",
                                                      "Error: One or more duplicate options were detected."));
                   System.exit(1);
                }

                // Print out usage statement if no pprosvc options were specified on the command-line
                if (hFlag || params.length < 1) {
                        usage(msgcat);
                        System.exit(0);
                }

                // lFlag, dFlag and iFlag are mutually exclusive...
                if ((lFlag && (dFlag || iFlag)) ||
                    (dFlag && (lFlag || iFlag)) ||
                    (iFlag && (lFlag || dFlag))) {
                       System.err.println(msgcat.getMessage("pprosvcmutex",
                                                  "Options l, d and i are mutually exclusive"));
                       usage(msgcat);
                       System.exit(1);
                }

                // The h in this check has no effect because -h has already exited above; when the
                // check passes, a -R value is validated here and a bad realization leaves
                // realProvided false for the exit below.
                if ((option_U_Specified || option_u_Specified) && (lFlag || iFlag || dFlag || hFlag || option_p_Specified)) {
                  System.err.println(msgcat.getMessage("pprosvcUmutex",
                                                "Option U may not appear with l, i, d or p"));
                   usage(msgcat);
                   System.exit(1);
                } else if (RFlag) {
                   realProvided = pprosvc.setRealizationsProvided(rProp);
                }

                if (PFlag) {
                   pprosvc.setProperty("patchpro.override.level", "permissive");
                }

                // Applied after -P, so when both -P and -F are given the override level ends as
                // force.
                if (fFlag) {
                   pprosvc.setProperty("patchpro.override.level", "force");
                }

                // A rejected -R value stops the run before the model is obtained; otherwise the
                // model must exist before the config file, host selection and any action below use
                // it.
                if (!realProvided) {
                   System.exit (1);
                } else {
                   try {
                     pprosvc.instantiateModel();
                   } catch (PatchProException ppre) {
                     System.err.println (ppre.getLocalizedMessage());
                     System.exit (1);
                   }
                }

                // Change config file if specified
                if (configFile != null)
                  pprosvc.changeConfigFile(configFile);

                // With -o, the named host is analyzed and every other host is marked ignored, and
                // an address that fails validateIP exits with status 1. A -p list is then stored
                // under that host's key and is accepted only with -d or -i.
                if (option_o_Specified) {
                   if (!pprosvc.setInstallHost(targetHostStr)) {
                      System.exit (1);
                   }
                   // Only apply -p if -d or -i was specified
                   if (option_p_Specified) {
                     if (dFlag || iFlag)
                        properties.setProperty(targetHostStr, "patchpro.patches.provided",
                                               patchIDStr);
                     else { // -p & -o are not accompanied by -d or -i
                        usage(msgcat);
                        System.exit(1);
                     }
                  }
                  // Recorded in the shared properties whether or not -p was given.
                  properties.setProperty("patchpro.target.hosts", targetHostStr);
                } else if (option_p_Specified) {
                   // Only apply -p if -d or -i was specified
                   if (dFlag || iFlag) {
                      properties.setProperty("patchpro.patches.provided", patchIDStr);
                      // Without -o, setInstallHost(null) takes the primary host's own address as
                      // target, so only the primary host stays active for the install.
                      pprosvc.setInstallHost(null);
                   } else { // -p was used without -d or -i
                      usage(msgcat);
                      System.exit(1);
                   }
                }

                // -n only used with -i
                if (nFlag) {
                   if (iFlag) {
                      // Switches the model to non-interactive before installPatches runs further
                      // down.
                      pprosvc.setNoninteractive();
                   } else { // -n was used without -i
                      usage(msgcat);
                      System.exit(1);
                   }
                }

                // The spinner runs while the actions below block in their polling loops; it is
                // stopped only on the normal path after the try block.
                spinner.start();

                // -u and -U may both be given; -u then lists the undo session first and -U lists
                // it again before undoing. Both default the results file name to the undo list
                // name when -r is absent.
                if (option_u_Specified) {
                   if (resultsFile == null) {
                      resultsFile = LIST_UNDO_FILE;
                   }
                   pprosvc.showUndoLastSession();
                }

                if (option_U_Specified) {
                   if (resultsFile == null) {
                      resultsFile = LIST_UNDO_FILE;
                   }
                   pprosvc.undoLastSession();
                }

                // If no command flags are set, then no action will be taken
                if (lFlag) {
                        // set a default results filename if one was not specified above.
                        if (resultsFile == null) {
                           resultsFile = LIST_RESULT_FILE;
                        }
                        pprosvc.displayPatchList();
                }

                if (dFlag) {
                        // set a default results.xml for the download_all patches
                        if (resultsFile == null) {
                           resultsFile = DOWNLOAD_RESULT_FILE;
                        }
                        pprosvc.downloadAllPatches();
                }

                if (iFlag) {
                        // set a default results.xml for the install patches command.
                        if (resultsFile == null) {
                           resultsFile = INSTALL_RESULT_FILE;
                        }
                        pprosvc.installPatches();
                }

                // -s only writes a results file when used together with
                // -l, -d, -i, -u or -U.
                if (sFlag) {
                        if (lFlag || dFlag || iFlag || option_u_Specified || option_U_Specified) {
                          try {
                             // primaryHost is set here because setInstallHost, which also sets it,
                             // runs only with -o or -p; a NoResultException skips writing the
                             // results file.
                             pprosvc.initializeHost();
                             // Result type passed on to printXMLPatchListSet
                             int type = 1; 
                             // The checks run in this order and the first match wins; since l, d
                             // and i exclude each other and exclude u and U, the only overlap is
                             // -u with -U, which yields 1.
                             if (lFlag)
                                 type = 1;
                              else if (dFlag)
                                 type = 3;
                              else if (iFlag)
                                 type = 16;
                              else if (option_u_Specified)
                                 type = 1;
                              else if (option_U_Specified)
                                 type = 9;

                             // The -s value becomes the session ID in the output path, and the
                             // last recorded model failure message goes into the file.
                             pprosvc.setSessionID(sessionDir, resultsFile, type, pprosvc.getErrorMessage());
                          } catch (NoResultException nre) {
                            System.err.println(nre.getLocalizedMessage());
                          }
                        }
                }

               System.out.println(msgcat.getMessage("dummyMessage", "\nRevision Maintenance Completed..."));
                // End the session
                System.out.println(msgcat.getLTime());
            } catch (java.lang.IllegalArgumentException ise) {
                // If an invalid arg is supplied, invoke usage()
                System.out.println(ise.getMessage());
                // NumberFormatException is an IllegalArgumentException, so a non-numeric part in a
                // target address passed to validateIP also ends up here.
                usage(msgcat);
                // Only this handler, the IOException handler and the final exit honor -z; every
                // earlier System.exit call ends the process directly.
                if (echoExitCode) {
                   System.out.println("System.exit(1)");
                   return;
                }
                System.exit(1);
            } catch (IOException ioe) {
                // Reached when changeConfigFile cannot find or read the -c file; it has already
                // printed its own message.
                if (echoExitCode) {
                   System.out.println("System.exit(1)");
                   return;
                }
                System.exit(1);
            }

        spinner.stop();
        if (echoExitCode)
           System.out.println("System.exit(0)");
        else
           System.exit(0);
    }

    /**
     * Prints the usage text to standard error, each line taken from the message catalog with the
     * English text as fallback; each caller then ends the run.
     */
    private static void usage(LocalizedMessages msgcat) {

                String msgUsage = "usage:	pprosvc [-d [-p patch-id[,patch-id,...]]] [-h]\n" +
                                  "	[-i [-n] [-p patch-id[,patch-id,...]]] [-l]\n\n" +
                                  "	Where:\n";

		System.err.println(msgcat.getMessage("pprosvcUsage", msgUsage));


                String msgDgetAll = "Downloads the patches that are required by this hos\n\t\t"+
                                    "system";
                System.err.println("	-d	"+msgcat.getMessage("usageDownloadAll",msgDgetAll));

		System.err.println("	-h	"+msgcat.getMessage("usageHelp","Displays command usage statement"));

                String msgIgetAll = "Installs the patches from the designated download\n\t\t"+
                                    "directory";
                System.err.println("	-i	"+msgcat.getMessage("usageInstallAll",msgIgetAll));

                String msgListPatches = "Analyzes the host system to generate a list of required\n\t\t"+
                                        "patches";
                System.err.println("	-l	"+msgcat.getMessage("usageListPatches",msgListPatches));

                String msgUndoPatches = "Backs out the patches installed in the last install " +
                                        "session.";
		System.err.println("	-U	"+msgcat.getMessage("usageUndoPatches",msgUndoPatches));

		System.err.println("	-n	"+msgcat.getMessage("usageNonInteractive","Runs Patch Manager in non-interactive mode"));
                System.err.println("	-p	"+msgcat.getMessage("usagePatchID","Specifies the particular patches on which to operate"));
     }


    private void setProperty(String propertyname, String value) {
        properties.setProperty(propertyname, value);
    }

    private String getErrorMessage() {
        return gerrorMessage;
    }

    /**
     * Obtains the model through PatchProAccessor; every action method dereferences model, so this
     * must run before any of them.
     */
    private void instantiateModel() throws PatchProException {
       model = PatchProAccessor.getPatchProStatic();
    }

    /**
     * Fetches the primary host from the model for setSessionID, which writes the XML through it.
     */
    private void initializeHost() throws NoResultException {
	primaryHost = model.getHost();
    }

    /**
     * Starts the needed-patch assessment, polls done every two seconds while printing a dot, then
     * fetches and prints the resulting list. Returns null when any caught exception, including
     * NoResultException or an interrupt, occurs before the list is fetched.
     */
    public PatchList displayPatchList() {
       PatchList patches = null;
       try {
          model.addListener(this);
          done = false;
          model.assessNeededPatches();
          System.out.println(msgcat.getMessage("assessNeededPatches",
                                                   "Assessing patches needed for your system..."));
          // patchproFailed sets only failed, so this loop ends only when a done event arrives,
          // even after a failure.
          while (!done) {
             Thread.sleep(2000);
             System.out.print(".");
          }

          System.out.println("");

          patches = model.getNeededPatches();
          System.out.println(msgcat.getMessage("getNeededPatches",
                                                   "Retrieved patch list..."));
          // An empty list prints the no-patches message instead of an empty header.
          if (patches.size() > 0) {
             printPatchList(patches);
          } else
             System.out.println(msgcat.getMessage("noPatches",
                                                      "No patches required."));

       } catch (InterruptedException ie) {
       } catch (NoResultException nre) {
       } catch (Exception e) {
          e.printStackTrace();
       }

       return patches;
    }


    /**
     * Prints a header, a general notice when the list carries any errors, then one line of patch
     * ID and synopsis per entry, with that entry's error, if any, on standard error.
     */
    public void printPatchList(PatchList patches) {

       // The static -u/-U flags choose whether the list is labelled as required patches or as
       // patches to back out.
       if ((!option_U_Specified) && (!option_u_Specified))
          System.out.println(msgcat.getMessage("reqPatches", "Required patches."));
       else
          System.out.println(msgcat.getMessage("backoutPatches", "Patches to backout."));

       if (patches.hasAnyErrors()) {
          System.out.println(msgcat.getMessage("errorsFound", "Errors were found."));
       }

       // Entries are read by index; a NoSuchPatchException for one index prints a message and the
       // loop goes on to the next.
       for (int i = 0; i < patches.size(); i++) {
          try {
             Patch p = patches.getPatchAt(i);

             System.out.println(p.getPatchID().getPatchID() + " "
                                + p.getPatchInfo().getSynopsis());

             if (patches.hasErrorAt(i)) {
                System.err.println("    Error: "+patches.getErrorAt(i));
             }
          } catch (NoSuchPatchException nspe) {
             System.err.println("Error: The patch list contains a non-existing patch.");
          }
       }
    }

    /**
     * Prints the required-patch list of the given host and then of each associate, skipping hosts
     * whose session data is marked ignored, such as those excluded by setInstallHost.
     */
    public void printPatchList(ReadOnlyHost host) {
       boolean printPatchesIfNoHost = true;
       int count = 0;

       ReadOnlyHost currentHost = host;
       Enumeration e = currentHost.getAssociates();
       // The given host is handled first, then each of its associates.
       do {
          // printPatchesIfNoHost is true only on the first pass, so the given host is processed
          // before the enumeration is advanced; with no associates the body runs once.
          if (!printPatchesIfNoHost) {
             currentHost = (ReadOnlyHost) e.nextElement();
          }

          SessionData sessionData = currentHost.getSessionData();
          if (!sessionData.getIgnoreStatus()) {
             String hostName = currentHost.getHostName();
             // Hosts without a name are titled by address alone.
             if (hostName != null) {
                System.out.println(msgcat.getMessage("displayHostTitle",
                                                     "\n\nFor system") +
                                   "  " +
                                   hostName +
                                   " (" +
                                   currentHost.getAddress() +
                                   ")\n\n");
             } else {
                System.out.println(msgcat.getMessage("displayHostTitle",
                                                     "\n\nFor system") +
                                   "  " +
                                   " (" +
                                   currentHost.getAddress() +
                                   ")\n\n");
             }

             try {
               // count rises by two for each host whose list was printed and by one when
               // getPatchesRequired throws, so it stays 0 only when every host was ignored.
               // Example: with two hosts both ignored count is 0 and the no-patches message
               // follows; with one host throwing NoResultException count is 1 and only None is
               // shown.
               count++;
               printPatchList(sessionData.getPatchesRequired());
               count++;
             } catch (NoResultException nre) {
               System.out.println(msgcat.getMessage("email.description_none",
                                                    "None."));
             }
          }

          printPatchesIfNoHost = false;
       } while (e.hasMoreElements());

       if (count == 0 ) {
          // Only -U selects the backout wording here, while the list header above uses either -u
          // or -U.
          if (option_U_Specified)
             System.out.println(msgcat.getMessage("noPatchesToBackout",
                              "No patches to backout."));
          else
             System.out.println(msgcat.getMessage("noPatches",
                              "No patches required."));
       }
    }

    /**
     * Asks the model for the last session's undo information, waits for done, then prints the
     * patches to back out for the abbreviated host and its associates.
     */
    public void showUndoLastSession() {
          try {
             model.addListener(this);

             failed = false;
             done = false;

             System.out.println("");
             model.getUndoSessionInfo();

             while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
             }

             printPatchList(model.getAbbreviatedHost());

             System.out.println("");

          } catch (InterruptedException ie) {
          } catch (Exception e) {
             e.printStackTrace();
          }
    }

    /**
     * Shows the undo list as showUndoLastSession does, then asks mayUndo whether the session can
     * be backed out; only when it does not throw is the undo started and waited for.
     */
    public void undoLastSession () {
          try {
             model.addListener(this);

             failed = false;
             done = false;

             System.out.println("");
             model.getUndoSessionInfo();

             while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
             }

             printPatchList(model.getAbbreviatedHost());

             try {
                // mayUndo throws UndoNotPermittedException or NoUndoElementsException to stop
                // before undoLastSession; each prints its own message and the method returns
                // normally.
                model.mayUndo();
                // The flags are cleared again because the undo-info request above already left
                // done true; without this the wait below would end at once.
                failed = false;
                done = false;
                model.undoLastSession();

                System.out.println(msgcat.getMessage("PatchServices.UNDOINGLASTSESSION", "Undoing last session..."));

                while (!done) {
                   Thread.sleep(2000);
                   System.out.print(".");
                }

                System.out.println("");

             } catch(UndoNotPermittedException unpe) {
               System.out.println(msgcat.getMessage("PatchServices.UNDONOTPERMITTED",
                                                    "Since some of the patches cannot be backed out safely, undo of the\nsession is not permitted."));
             } catch(NoUndoElementsException nuee) {
               System.out.println(msgcat.getMessage("PatchServices.NOUNDOPATCHES",
               "No patch session to undo."));
             }
          } catch (InterruptedException ie) {
          } catch (Exception e) {
            e.printStackTrace();
          }
    }

    /**
     * Assesses needed patches like displayPatchList, then, if the list is non-empty, starts the
     * download into the configured download directory and waits for done; the list itself is not
     * printed.
     */
    public void downloadAllPatches() {
       try {
          String downloadDir = properties.getProperty("patchpro.patch.download.directory");

          model.addListener(this);

          done = false;
          model.assessNeededPatches();

          System.out.println(msgcat.getMessage("assessNeededPatches",
                                                         "Assessing patches needed for your system..."));
          while (!done) {
             Thread.sleep(2000);
             System.out.print(".");
          }

          System.out.println("");

          PatchList patches = model.getNeededPatches();
          System.out.println(msgcat.getMessage("getNeededPatches",
                                                         "Retrieved patch list..."));


          // Counts every needed patch returned by getNeededPatches, without the ignore-status
          // check that installPatches applies through patchesAreRequired.
          if (patches.size() > 0) {
             // Enable DOWNLOAD
             failed = false;
             // done must be cleared again because the assessment left it true; otherwise the
             // download wait would end immediately.
             done = false;

             model.downloadPatches();
             System.out.println(msgcat.getMessage("downloadingPatches",
                                                                "Downloading patches to")+" "+downloadDir+"...");

             while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
             }

             System.out.println("");

          } else
             System.out.println(msgcat.getMessage("noPatches",
                                                    "No patches required."));

       } catch (InterruptedException ie) {
       } catch (NoResultException nre) {
       } catch (Exception e) {
          e.printStackTrace();
       }
    }


    /**
     * Analyzes the host once, then marks every host other than the one matching target as ignored,
     * so later actions and printing skip them. Example: with primary A, associates B and C, and
     * target B's address, A and C get ignore status set and B stays active. A null target means
     * the primary host's own address. Returns false only when the target fails validateIP; an
     * interrupt or NoResultException is printed and true is still returned.
     */
    public boolean setInstallHost(String target) {
       try {

          System.out.println(msgcat.getMessage("dummyMessage","\nAnalyzing Install Host..."));
          model.addListener(this);

          done = false;

          if (!hostIsAnalyzed) {
             model.analyzeHost();

             while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
             }

             hostIsAnalyzed = true;
             System.out.println("");           
          }

          primaryHost = model.getHost();

          if (target == null) {
             targetHostStr = primaryHost.getAddress();
             target = targetHostStr;
          }

          Enumeration eAll = primaryHost.getAssociates();
          // The capacity covers the primary host plus its associates.
          int total = primaryHost.getAssociateCount() + 1;
          Vector elements = new Vector(total);

          // We initialize our vector and then remove all non-targeted hosts.
          elements.add(primaryHost);

          while (eAll.hasMoreElements()) {
             elements.add((ReadOnlyHost) eAll.nextElement());
          }

          // Validate IP address
          if (!validateIP(target)) {
              // Validation happens after the host list is built but before any ignore status is
              // set, so a rejected target leaves every host's status as it was.
              elements.clear();
              return false;
          }

          // Check to see if primaryHost is included in the target list
          if (primaryHost.isAddress(target)) {
             // Removing a host from elements keeps it active; every host matching target is
             // removed, so more than one can stay active.
             elements.remove(primaryHost);
          }

          // Find target within the set of associate hosts.
          Enumeration e = primaryHost.getAssociates();
          while (e.hasMoreElements()) {
             ReadOnlyHost current = (ReadOnlyHost) e.nextElement();
             if (current.isAddress(target)) { 
                elements.remove(current);
             }
          }

          // Set the ignore status for each elements to be ignored
          Enumeration e2 = elements.elements();
          while (e2.hasMoreElements()) {
             SessionData sd = 
               ((ReadOnlyHost) e2.nextElement()).getSessionData();
             // This method sets ignore status only to true and does not clear it, so a host
             // ignored by an earlier call is not re-enabled here.
             sd.setIgnoreStatus(true); 
          } 

        } catch (InterruptedException ie) { 
           System.err.println(ie.getMessage());
        } catch (NoResultException nre) { 
           System.err.println(nre.getMessage());
        }

        return true;
    }

    /**
     * Accepts only a dotted string of exactly four numeric parts, each from 0 to 255, printing a
     * message otherwise. StringTokenizer drops empty parts, so a string with a doubled dot yields
     * three tokens and is rejected. A non-numeric part makes the Integer constructor throw
     * NumberFormatException, which is not caught here.
     */
    private boolean validateIP(String addrStr) {
        StringTokenizer st = new StringTokenizer(addrStr, ".");
        boolean retval = false;
        int count = 0;
        int numSegs = st.countTokens();

        if (numSegs == 4) {
           while(st.hasMoreTokens()) {
              String octet = st.nextToken();
              Integer segment = new Integer(octet);
              // Check IP range
              if ((segment.compareTo((new Integer(0)))) < 0 ||
                  segment.compareTo(new Integer(255)) > 0) {
                 System.out.println(msgcat.getMessage("invalidIPAddress",
                                                  "An invalid IP address is specified."));
                  // break leaves count below 4, so the result is false. Example: a four-part
                  // string whose last part is 300 stops with count 3.
                  break;
              }
              count++;
           }
        } else {
           System.out.println(msgcat.getMessage("invalidIPAddress",
                                                  "An invalid IP address is specified."));
           return retval;
        }

        if (count == 4)
           retval = true;

        return retval;
    }

    /**
     * Writes the host's patch data as XML into a results file under the session directory,
     * creating the directory and the file first, and records the directory prefix in the
     * properties. Example: -s 42 with -l and no -r gives required_patches.xml inside the directory
     * named by the prefix followed by 42. dataType and errmsg go unchanged to
     * printXMLPatchListSet.
     */
    public void setSessionID(String sessionID, String resultsFile, int dataType, String errmsg) {
        // Set up /var/tmp/pprosvc_<sessionID> structure.
        properties.setProperty("patchpro.sessionid.directory.prefix", "/var/tmp/pprosvc_");

        // A null or empty name falls back to results.xml.
        if (resultsFile == null || resultsFile.length() == 0) {
           resultsFile = "results.xml";
        }
                      
        // Create the session directory or else no file will be
        // written if it is not created.
        String fOut = "/var/tmp/pprosvc_" + sessionID + "/" + resultsFile;
        File f = new File(fOut);
        File pDir = f.getParentFile();
        // The result of mkdirs is not checked, so a directory that cannot be created shows up as a
        // FileNotFoundException when the stream is opened below.
        if (pDir != null && pDir.exists() == false) {
           pDir.mkdirs();
        }

        if (f.exists() == false) {
           try {
              f.createNewFile();
           } catch (IOException ioe) {
             System.err.println(ioe.getMessage());
           }
        }

        try {
           FileOutputStream out = new FileOutputStream(fOut);
           PrintWriter pw = new PrintWriter(out);

           // Requires primaryHost from initializeHost or setInstallHost; the PrintWriter buffers
           // output until pw.close flushes it to the file.
           primaryHost.printXMLPatchListSet(dataType, 0, pw, errmsg);

           pw.close();
        } catch (FileNotFoundException fnfe) {
          System.err.println(fnfe.getMessage());
        } catch (IOException ioe) {
          System.err.println(ioe.getMessage());
        }
    }

    /**
     * Returns true as soon as the host or one of its associates that is not ignored has a
     * required-patch list, meaning getPatchesRequired returns without NoResultException; ignored
     * hosts are not asked.
     */
    private boolean patchesAreRequired(ReadOnlyHost host) {
       boolean patchesRequired = false;

       SessionData sd = host.getSessionData();
       if (!sd.getIgnoreStatus()) {
          try {
             sd.getPatchesRequired();
             patchesRequired = true;
          } catch (NoResultException nre) {
             patchesRequired = false;
          }
       }

       Enumeration e = host.getAssociates();
       // The loop stops at the first associate with a result, so a later associate's
       // NoResultException cannot reset the answer to false.
       while (!patchesRequired && e.hasMoreElements()) {
          Host currHost = (Host)e.nextElement();
          sd = currHost.getSessionData();

          if (!sd.getIgnoreStatus()) {
             try {
                sd.getPatchesRequired();
                patchesRequired = true;
             } catch (NoResultException nre) {
               patchesRequired = false;
             }
          }
         
       }

       return patchesRequired;
    }


    /**
     * Assesses needed patches and, when a non-ignored host needs any, downloads them, returns if
     * the download failed, and otherwise installs them, waiting for done after each of the three
     * model operations while printing a dot every two seconds.
     */
    public void installPatches() {
       try {

          // The patches required for the host must be known before
          // they can be applied.
          model.addListener(this);

          // done is reset before assessNeededPatches is started, so an early done event is kept.
          failed = false;
          done = false;
          model.assessNeededPatches();

          System.out.println(msgcat.getMessage("assessNeededPatches",
                                               "Assessing patches needed for your system..."));


          // An interrupt during the assessment wait only ends the wait; the method then continues
          // with whatever the model holds.
          try {
             while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
             }
          } catch (InterruptedException ie) {}

          // Events arriving between here and the addListener call below are not received by this
          // object.
          model.removeListener(this);

          System.out.println("");

          System.out.println(msgcat.getMessage("getNeededPatches",
                                               "Retrieved patch list..."));


          // Uses the host-aware check rather than the list size, so hosts marked ignored by
          // setInstallHost do not trigger a download.
          if (patchesAreRequired(model.getHost())) {

           String downloadDir = properties.getProperty("patchpro.patch.download.directory");

             model.addListener(this);

            // Enable DOWNLOAD
            failed = false;
            done = false;

            model.downloadPatches();
            System.out.println(msgcat.getMessage("downloadingPatches",
                                                     "Downloading patches to")+" "+downloadDir+"...");

            while (!done) {
               Thread.sleep(2000);
               System.out.print(".");
            }

            System.out.println("");

            // A failed download skips the install step.
            if (failed)
               return;

            // Read only for the progress message printed below.
            String installDir = properties.getProperty("patchpro.patch.install.directory");

            // done is reset before installPatches is started, so an early done event is kept, as
            // with the assessment above.
            done = false;
            model.installPatches();
            System.out.println(msgcat.getMessage("installingPatches",
                                                     "Applying patches from")+" "+installDir+"...");

            while (!done) {
               Thread.sleep(2000);
               System.out.print(".");

            }

            System.out.println("");
         } else
            System.out.println(msgcat.getMessage("noPatches",
                                                     "No patches required."));
       } catch (InterruptedException ie) {
       } catch (NoResultException nre) {
       } catch (Exception e) {
          e.printStackTrace();
       }
    }


    /**
     * Validates a comma- or newline-separated list of realization names by constructing a
     * Realization from each, then stores the list in the patchpro.realization.provided property.
     * The first name that throws NoSuchRealizationException prints a message and returns false
     * without storing anything, and main then exits with status 1.
     */
    public boolean setRealizationsProvided(String realizationString) {
       String propName = "patchpro.realization.provided";
       boolean realProvided = true;

       try {
                // null and none both become an empty value, which skips validation and stores an
                // empty property.
                if (realizationString == null || realizationString.equals("none")) {
                   realizationString = "";
                }

                if (realizationString != "") {
                   StringTokenizer st = new StringTokenizer(realizationString, ",\n"); // comma separated

                   while(st.hasMoreTokens()) {
                      String realizationName = st.nextToken();
                      try {
                         new Realization(realizationName);
                      } catch(NoSuchRealizationException nsre) {
                            System.out.println(msgcat.getMessage("noSuchRealization", 
                                                  "Poorly formed realization."));
                          realProvided = false;
                            return realProvided;
                      }
                   }
                }

          // Stored only after every name has passed; other exceptions are printed and the method
          // still returns true.
          properties.setProperty(propName, realizationString);
       } catch (Exception e) {
          e.printStackTrace();
       }

       return realProvided;
    }


    /**
     * Progress events are ignored; the action methods print their own dots while polling.
     */
    public void patchproProgress(PatchProEvent e) {

    }

    /**
     * Ends the polling loop of whichever action method is waiting.
     */
    public void patchproDone(PatchProEvent e) {
       done = true;
    }

    /**
     * Records a failure for the action methods and the results file; only events whose source is a
     * PatchProModel provide a message, but failed is set in every case. failed does not end the
     * polling loops, which still wait for done.
     */
    public void patchproFailed(PatchProEvent e) {

       Object source = e.getSource();
       String errmsg = null;
       if (source instanceof PatchProModel) {
              PatchProModel model = ((PatchProModel) source);
              Throwable t = model.getPatchProFailure();

              // Kept so setSessionID can write it into the results file; each failure replaces the
              // previous message.
              gerrorMessage = t.getMessage();

              System.err.println(t.getMessage());
       } else {
              System.err.println("Error: Event source not PatchProModel");
       }
       failed = true;
    }

	/**
	 * Must run after instantiateModel, as main does for -n together with -i.
	 */
	public void setNoninteractive()
	{
		model.setInteractive(false);
	}

	/**
	 * Loads additional settings from the given file into the shared properties; a relative name is
	 * resolved against the configuration directory and an absolute one is used as is.
	 */
	public void changeConfigFile(String configFile) throws IOException
	{
		File propFile = new File(configFile);

		try
		{
			if (!propFile.isAbsolute())
			{
				propFile = new File(properties.getConfigDirectory(), configFile);
			}
			properties.load(new FileInputStream(propFile));
		}
                catch (FileNotFoundException fnfe)
                {
                        // FileNotFoundException is caught before the general IOException because
                        // it is a subclass; it is reported and turned into a plain IOException
                        // that main handles by exiting with status 1.
                        System.out.println(msgcat.getMessage("config.file.not.found",
                                                             "The specified configuration file could not be found."));

                        throw new IOException("No Such Config File.");
                }
		catch (IOException ioe)
		{
			// Any other read error is reported and rethrown unchanged to main.
			System.out.println(msgcat.getMessage("config.file.not.readable",
							     "The specified configuration file cannot be read."));
			throw(ioe);
		}
	}
}
