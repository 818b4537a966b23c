/*
 * Runs a command-line front end that turns options into calls on a PatchPro model. main parses the
 * flags with GetOpt and rejects duplicates and conflicting actions, then loads an optional config
 * file and records realizations. It obtains the model before any host, list, download or install
 * work. Each long model step (host analysis, assessment, download, install) is started and then
 * polled every two seconds, and this object registers itself as listener so patchproDone and
 * patchproFailed set the shared done and failed flags the loops watch. Host selection marks every
 * host except the chosen one as ignored, and the optional session step writes the primary host's
 * patch list as XML under a per-session directory.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.NoResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * Controls the command line options and provides a translation into
 * a specific set of calls into the PatchPro Interface
 */

public final class PatchServices implements PatchProListener {

   
    /**
     * These are static because main sets them while parsing and setInstallHost later reads
     * targetHostStr or overwrites it. When setInstallHost is given no address, it stores the
     * primary host's address here.
     */
    private static boolean option_p_Specified = false;
    private static boolean option_o_Specified = false;
    private static String targetHostStr = null;
    private static String patchIDStr = null;
    /**
     * Option letters handed to GetOpt. main reads an argument with getOptionArg only for o, c, z,
     * R, s, p, t and r, and treats d, i, l, n and h as plain flags.
     */
    private static final String validArgs = "o:c:z:hR:s:p:t:r:lnd;i;";
    /**
     * Default result file names, used by main when -r is absent. Download and install share one
     * name, and setSessionID falls back to the download name when given null or an empty string.
     */
    private static final String LIST_RESULT_FILE = "required_patches.xml";
    private static final String DOWNLOAD_RESULT_FILE = "results.xml";
    private static final String INSTALL_RESULT_FILE = "results.xml";

    // messages
    public final static String INSTANTIATION_PROBLEM = "Problem detected during PatchPro initialization process. Please check the log file. Exiting";

    public static final String SIGNING_CERT_REVOKED = "The signing certificate has been revoked. All patch download activities have been disabled. ";
    
    /**
     * Message catalog for the locale in the shared properties. Every user message goes through
     * getMessage with an English fallback text.
     */
    private LocalizedMessages msgcat;
    private PatchProProperties properties;
    /**
     * Set only by instantiateModel, so every instance method that touches the model needs main's
     * instantiateModel call to have run first.
     */
    private PatchPro model;

    /**
     * Filled from model.getHost() by setInstallHost or initializeHost. setSessionID writes this
     * host's list, so one of those two must run before it.
     */
    private ReadOnlyHost primaryHost;

    /**
     * Written by the listener callbacks and read by the two-second polling loops. Each action
     * resets them to false before starting a model call, so a flag left from an earlier phase
     * doesn't end the new wait at once.
     */
    boolean done = false;
    boolean failed = false;
    boolean hostIsAnalyzed = false;

    String hostsToInstall = null;

    /**
     * Reads the locale from the shared properties; the model is not created here but later by
     * instantiateModel.
     */
    public PatchServices() {
        properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
    }

    /**
     * Parses all options in one pass, then acts in a fixed order: config file, realizations,
     * model, target host, non-interactive mode, then list, download or install, and last the
     * optional session dump. Each failure along the way ends the process with status 1 through
     * System.exit. The -z value changes only the final exit and the IllegalArgumentException path,
     * where the exit call is printed instead of made.
     */
    public static void main(String args[]) {
        int c;
        String sessionId = null;
        String resultFile = null;
        String configFile = null;
        PatchServices pprosvc;
        boolean exit_with_0 = false;

        LocalizedMessages usagemsgcat;
        PatchProProperties properties = PatchProProperties.getInstance();
        GetOpt opt = new GetOpt(args, validArgs);
        String realizationArg = null; // if realization is provided,
                                      // it's argument will be stored in this
                                      // string.
        usagemsgcat = new LocalizedMessages(properties.getLocale());
        pprosvc = new PatchServices();

        // Command options
        boolean optionD = false;
        boolean optionI = false;
        boolean optionL = false;
        boolean optionN = false;
        boolean optionR = false;
        boolean optionZ = false;
        boolean optionS = false;
        boolean optionR1 = false;
        boolean optionC = false;

        // Modifiers to options
        boolean optionH = false;
        boolean optionT = false;
        boolean list_type_chosen = true;

        boolean duplicate_detected = false;

        // Default to realizations supplied.
        boolean realization_setup_ok = true;

        try {

            // Each option may appear once. A repeat only sets duplicate_detected, and for o, s, p,
            // r and c the argument kept is the one from the first occurrence. Unknown letters
            // print a notice and parsing goes on.
            while ((c = opt.getNextOption()) != -1) {
                switch (c) {
                case 'd':
                    if (optionD) {
                        duplicate_detected = true;
                    } else {
                        optionD = true;
                    }
                    break;
                case 'i':
                    if (optionI) {
                        duplicate_detected = true;
                    } else {
                        optionI = true;
                    }
                    break;
                case 'l':
                    if (optionL) {
                        duplicate_detected = true;
                    } else {
                        optionL = true;
                    }
                    break;
                case 'n':
                    if (optionN) {
                        duplicate_detected = true;
                    } else {
                        optionN = true;
                    }
                    break;
                case 'o':
                    if (option_o_Specified) {
                        duplicate_detected = true;
                    } else {
                        targetHostStr = opt.getOptionArg();
                    }
                    // The flag is set even on a repeat, while d, i, l, n, h, R and z set theirs
                    // only the first time. The outcome is the same, since any repeat exits before
                    // the flags are used.
                    option_o_Specified = true;
                    break;
                case 'R':
                    if (optionR) {
                        duplicate_detected = true;
                    } else {
                        realizationArg = opt.getOptionArg();
                        optionR = true;
                    }
                    break;
                case 'z':
                    if (optionZ) {
                        duplicate_detected = true;
                    } else {
                        // If this is true, main returns instead of calling System.exit.
                        exit_with_0 = opt.getOptionArg().equals("true");
                        optionZ = true;
                    }
                    break;
                case 's':
                    if (optionS) {
                        duplicate_detected = true;
                    } else {
                        sessionId = opt.getOptionArg();
                    }
                    optionS = true;
                    break;
                case 'p':
                    if (option_p_Specified) {
                        duplicate_detected = true;
                    } else {
                        patchIDStr = opt.getOptionArg();
                    }
                    option_p_Specified = true;
                    break;
                case 't':
                    if (optionT) {
                        duplicate_detected = true;
                    } else {
                        // the timeout argument is read but not used
                        opt.getOptionArg();
                    }
                    optionT = true;
                    break;
                case 'r':
                    if (optionR1) {
                        duplicate_detected = true;
                    } else {
                        resultFile = opt.getOptionArg();
                    }
                    optionR1 = true;
                    break;
                case 'c':
                    if (optionC) {
                        duplicate_detected = true;
                    } else {
                        configFile = opt.getOptionArg();
                    }
                    optionC = true;
                    break;
                case 'h':
                    if (optionH) {
                        duplicate_detected = true;
                    } else {
                        optionH = true;
                    }
                    break;
                default:
                    System.out.println(pprosvc.msgcat.getMessage(
                            "invalidOption", "Ignoring invalid option."));
                    break;
                }
            }

            // Duplicates are checked only after every option has been read, so -h together with a
            // repeated flag exits with status 1 instead of printing usage.
            if (duplicate_detected) {
                System.err
                        .println(usagemsgcat
                                .getMessage("errDuplicateDetected",
                                        "Error: One or more duplicate options were detected."));
                System.exit(1);
            }

            // args.length < 1 catches a bare invocation. Help exits with 0 even when action flags
            // were given as well.
            if (optionH || args.length < 1) {
                usage(usagemsgcat);
                System.exit(0);
            }

            // Exclusivity among options.

            if ((optionL && optionD) || (optionD && optionI)
                    || (optionL && optionI)) {
                // Reached when any two of -l, -d and -i are set, for example -l -d; setting all
                // three matches the first pair.
                System.err.println(usagemsgcat.getMessage("pprosvcmutex",
                    "Options l, d and i are mutually exclusive"));
                usage(usagemsgcat);
                System.exit(1);
            }

            // Loaded before realizations, hosts and patch IDs are written to the same shared
            // properties, so those later setProperty calls win over keys of the same name in the
            // file.
            if (configFile != null) {
                pprosvc.changeConfigFile(configFile);
            }

            // Start service
            if (optionR) {
                // Without -R nothing is stored and realization_setup_ok stays true. With -R, a
                // malformed token makes this false and the process exits 1.
                realization_setup_ok = pprosvc
                        .setRealizationsProvided(realizationArg);
            }
            if (realization_setup_ok == false) {
                System.exit(1);
            }

            // Start execution
            try {
                // Every later pprosvc call uses the model, so this must come first. A
                // PatchProException prints its localized message and exits 1.
                pprosvc.instantiateModel();
            } catch (PatchProException e) {
                System.err.println(e.getLocalizedMessage());
                System.exit(1);
            }

            // With -o, the named address is validated and selected, which includes waiting for
            // host analysis. Patch IDs from -p go to the three-argument setProperty with the
            // address as first argument, and the address itself is stored as
            // patchpro.target.hosts.
            if (option_o_Specified) {
                if (pprosvc.setInstallHost(targetHostStr) == false) {
                    // Invalid Host
                    System.exit(1);
                }
                if (option_p_Specified) {
                    String propertyName = "patchpro.patches.provided";
                    properties.setProperty(targetHostStr, propertyName, patchIDStr);
                }
                // Set the target host in the properties.
                String propName = "patchpro.target.hosts";
                properties.setProperty(propName, targetHostStr);
            } else {
                // Without -o, -p stores the IDs under the plain key, and setInstallHost(null)
                // selects the primary host's own address as the target.
                if (option_p_Specified) {
                    properties.setProperty("patchpro.patches.provided",
                        patchIDStr);
                    pprosvc.setInstallHost(null);
                }
            }

           

            // Determine list type for session ID
            int listType = 1;

            if (optionN) {
                pprosvc.setNoninteractive();
            }


            // At most one of the three actions runs, since the mutual-exclusion check has already
            // exited otherwise. Each action fills in its default result file only when -r was
            // absent, and exits 1 if it set failed. The list returned by displayPatchList is not
            // used here.
            if (optionL) {
                if (resultFile == null) {
                    resultFile = LIST_RESULT_FILE;
                }
                pprosvc.displayPatchList();
                // failed comes from a patchproFailed event or from a NoResultException caught
                // inside the action.
                if (pprosvc.failed) {
                    System.exit(1);
                }
            }

            if (optionD) {
                if (resultFile == null) {
                    resultFile = DOWNLOAD_RESULT_FILE;
                }
                pprosvc.downloadAllPatches();
                if (pprosvc.failed) {
                    System.exit(1);
                }
            }

            if (optionI) {
                if (resultFile == null) {
                    resultFile = INSTALL_RESULT_FILE;
                }
                pprosvc.installPatches();
                if (pprosvc.failed) {
                    System.exit(1);
                }
            }

            // The session dump needs -s plus one action. The result file name chosen above becomes
            // the file under the session directory.
            if (optionS) {
                if (optionL || optionD || optionI) {
                    try {
                        // Refreshes primaryHost from the model, which also covers runs where
                        // setInstallHost never set it.
                        pprosvc.initializeHost();

                        // The list type passed to printXMLPatchListSet is picked from the action:
                        // 1 for -l, 3 for -d, 16 for -i.
                        listType = 1;
                        if (optionL) {
                            listType = 1;
                        } else if (optionD) {
                            listType = 3;
                        } else if (optionI) {
                            listType = 16;
                        }

                        // Dump the patch list.
                        pprosvc.setSessionID(sessionId, resultFile, listType);
                    } catch (NoResultException e) {
                        System.err.println(e.getLocalizedMessage());
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
            // NumberFormatException is a subclass of IllegalArgumentException. A non-numeric
            // address part such as in 10.0.x.1, raised inside validateIP, therefore ends here too
            // and prints usage.
            System.out.println(iae.getMessage());
            usage(usagemsgcat);

            // With -z true, report the exit code instead of exiting.
            if (exit_with_0) {
                System.out.println("System.exit(1)");
                return;
            } else {
                System.exit(1);
            }
        }

        // With -z true, report the exit code instead of exiting.
        if (exit_with_0) {
            System.out.println("System.exit(0)");
        } else {
            System.exit(0);
        }
    }

    /**
     * Prints the localized synopsis and one line per main option to standard error. Keys missing
     * from the catalog fall back to the English text given here.
     */
    private static void usage(LocalizedMessages errMsg) {
        System.err
            .println(
            errMsg
                .getMessage(
                    "pprosvcUsage",
                    "usage: pprosvc [ -i [-n] [-R realization_id] [-o target_ip] [-s session_id [ -r result_file ]] "
                        + " [-p patch_ID[,patch_ID...]]] | [-d [-R realization_id] [-s session_id [ -r result_file ]] | "
                        + " [ -l [-R realization_id] [-s session_id [ -r result_file ]]] [-p patch_ID[,patch_ID...]]] | [-h] "
                        + " where:"));
        System.err
            .println(
            "   d "
                + errMsg.getMessage("usageDownloadAll",
                "means download all patches."));
        System.err.println(
            "   i "
                + errMsg.getMessage("usageInstallAll",
                "means install required patches."));
        System.err.println(
            "   l "
                + errMsg.getMessage("usageListPatches",
                "means list required patches."));
        System.err.println(
            "   n "
                + errMsg.getMessage("usageNonInteractive",
                "means operate in non interactive mode."));
        System.err.println(
            "   o "
                + errMsg.getMessage("usageSetInstallHost",
                "means define the host for the current request."));
        System.err.println(
            "   s "
                + errMsg
                    .getMessage(
                        "usageSessionID",
                        "means <session_id> is used as an identifier to create a patchlist file for the current session."));
        System.err.println(
            "   h "
                + errMsg.getMessage("usageHelp", "display usage information."));
    }

    /**
     * Obtains the model through PatchProAccessor; main calls this once, before any action.
     */
    private void instantiateModel() throws PatchProException {
        model = PatchProAccessor.getPatchPro();
    }

    /**
     * A NoResultException from getHost propagates to the caller, which in main prints it and skips
     * the dump.
     */
    private void initializeHost() throws NoResultException {
        primaryHost = model.getHost();
    }

    /**
     * This is the control method for the list option, which produces the list
     */
    public PatchList displayPatchList() {
        // Stays null when assessment or retrieval throws before the list is read. Registering
        // before assessNeededPatches and resetting both flags lets the wait below end on this
        // assessment's own event.
        PatchList the_list = null;
        try {
            model.addListener(this);
            failed = false;
            done = false;
            model.assessNeededPatches();
            System.out.println(msgcat.getMessage("assessNeededPatches",
                "Assessing patches needed for your system..."));
            // Busy-wait in 2-second steps until patchproDone sets done or patchproFailed sets
            // failed.
            while (!done && !failed) {
                Thread.sleep(2000); // sleep for 2 seconds
                System.out.print(".");
            }
            System.out.println("");

            // getNeededPatches may throw NoResultException, which is handled below like a failure.
            the_list = model.getNeededPatches();
            System.out.println(msgcat.getMessage("getNeededPatches",
                "Retrieved patch list..."));

            // An empty list prints a single notice instead of the header from printPatchList.
            if (the_list.size() > 0) {
                printPatchList(the_list);
            } else {
                System.out.println(msgcat.getMessage("noPatches",
                    "No patches required."));
            }
        } catch (InterruptedException ie) {
        } catch (NoResultException e) {
            // NoResultException sets failed, so main exits 1. An interrupt is swallowed without
            // setting it, and other exceptions only print a stack trace, leaving failed as the
            // events left it.
            System.err.println(e.getLocalizedMessage());
            failed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return the_list;
    }

    /**
     * Prints a header, then a notice if the list reports any errors, then one line per index with
     * patch ID and synopsis. Any per-index error goes to standard error right after its patch
     * line.
     */
    public void printPatchList(PatchList the_list) {
        System.out.println(msgcat.getMessage("reqPatches",
            "Required patches."));
        if (the_list.hasAnyErrors()) {
            System.out.println(msgcat.getMessage("errorsFound",
                "Errors were found."));
        }
        // prints ids and synopses.
        for (int i = 0; i < the_list.size(); i++) {
            try {
                Patch a_customer_patch = the_list.getPatchAt(i);
                System.out.println(a_customer_patch.getPatchID().getPatchID()
                    + " "
                    + a_customer_patch.getPatchInfo().getSynopsis());
                // The error for an index is checked only after its patch line has printed, so an
                // index whose lookup throws gets no per-index error line.
                if (the_list.hasErrorAt(i)) {
                    System.err.println("    Error: "
                        + the_list.getErrorAt(i));
                }
            } catch (NoSuchPatchException nspe) {
                // Report patches that no longer exist and go on.
                System.err
                    .println("Error: The patch list contains a non-existing patch.");
            }
        }
    }

    /**
     * Download all needed patches
     */
    public void downloadAllPatches() {
        // Runs assessment, then download, as two waits under one listener registration. The
        // download directory property is read only for the progress message, and the variable
        // named sessionID holds that directory.
        try {
            String sessionID = properties
                .getProperty("patchpro.patch.download.directory");

            model.addListener(this);

            failed = false;
            done = false;
            model.assessNeededPatches();
            System.out.println(msgcat.getMessage("assessNeededPatches",
                "Assessing patches needed for your system..."));
            while (!done && !failed) {
                Thread.sleep(2000); // sleep for 2 seconds
                System.out.print(".");
            }
            System.out.println("");

            PatchList the_list = model.getNeededPatches();
            System.out.println(msgcat.getMessage("getNeededPatches",
                "Retrieved patch list..."));

            // Only a non-empty needed list starts the download. The flags are reset so the
            // assessment's done event doesn't end the download wait at once.
            if (the_list.size() > 0) {
                failed = false;
                done = false;
                model.downloadPatches();
                System.out.println(msgcat.getMessage("downloadingPatches",
                    "Downloading patches to")
                    + " "
                    + sessionID
                    + "...");
                // This wait ends only when patchproDone sets done.
                while (!done) {
                    // sleep for 2 seconds
                    Thread.sleep(2000);
                    System.out.print(".");
                }
                System.out.println("");
            } else {
                System.out.println(msgcat.getMessage("noPatches",
                    "No patches required."));
            }
        } catch (InterruptedException ie) {
        } catch (NoResultException e) {
            System.err.println(e.getLocalizedMessage());
            failed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the hosts we are expecting to install the patches
     * @param ipToInstall The IP address of the host desired for patch
     *         installation.
     */
    public boolean setInstallHost(String ipToInstall) {

        // Returns false only for a malformed address. An interrupt or NoResultException prints its
        // message, and the method still returns true.
        boolean valid_ip = true;
        String ipToUse = ipToInstall;

        try {
            model.addListener(this);
            done = false;

            // Analysis runs once per instance, and later calls reuse the model's host. This wait
            // checks only done.
            if (!hostIsAnalyzed) {
                model.analyzeHost();
                while (!done) {
                    // wait for analysis to complete
                    // sleep for 2 seconds
                    Thread.sleep(2000);
                    System.out.print(".");
                }
                hostIsAnalyzed = true;
                System.out.println("");
            }

            primaryHost = model.getHost();

            // With no address given, the primary host's address is used and also stored in the
            // static targetHostStr.
            if (ipToUse == null) {
                // Use primary host if ipToInstall not set.
                targetHostStr = primaryHost.getAddress();
                ipToUse = targetHostStr;
            }

            // Construct a list of possible host IPS.
            Enumeration associates = primaryHost.getAssociates();
            int numberOfAssociates = primaryHost.getAssociateCount();
            int numberOfHosts = numberOfAssociates + 1;
            Vector<ReadOnlyHost> hosts = new Vector<ReadOnlyHost>(
                numberOfHosts);
            hosts.add(primaryHost);
            while (associates.hasMoreElements()) {
                ReadOnlyHost a_customer_host = (ReadOnlyHost) associates
                    .nextElement();
                hosts.add(a_customer_host);
            }

            // now check that the IP is well formed.
            valid_ip = validateIP(ipToUse);
            // Validation runs after host analysis, so a malformed address still costs the analysis
            // wait before false is returned.
            if (valid_ip) {
                if (primaryHost.isAddress(ipToUse)) {
                    // keep the primary host selected since ipToInstall
                    // is its address
                    hosts.remove(primaryHost);
                }

                // the remaining hosts in the set correspond to the
                // deselected hosts.
                associates = primaryHost.getAssociates();
                // The associates enumeration is fetched again because the first one was used up
                // while filling the vector.
                while (associates.hasMoreElements()) {
                    ReadOnlyHost a_customer_host = (ReadOnlyHost) associates
                        .nextElement();

                    if (a_customer_host.isAddress(ipToUse)) {
                        hosts.remove(a_customer_host);
                    }
                }
                java.util.Enumeration a_customer_hostsenumeration = hosts.elements();
                while (a_customer_hostsenumeration.hasMoreElements()) {
                    // mark each deselected host as ignored
                    ReadOnlyHost a_customer_host = (ReadOnlyHost) a_customer_hostsenumeration
                        .nextElement();
                    // Ignore status is set through each host's SessionData; patchesAreRequired
                    // later skips hosts with this status.
                    SessionData lsession = a_customer_host.getSessionData();
                    lsession.setIgnoreStatus(true);
                }
            } else {
                // Memory housekeeping
                hosts.clear();
                return false;
            }
        } catch (InterruptedException ie) {
            System.err.println(ie.getMessage());
        } catch (NoResultException nre) {
            System.err.println(nre.getMessage());
        }

        return true;
    }

    private boolean validateIP(String ipadd) {
        boolean retval = false;
        int total = 0;
        int entry = 0;

        StringTokenizer st = new StringTokenizer(ipadd, ".");
        if (st.countTokens() == 4) {
            while (st.hasMoreTokens()) {
                String temp = st.nextToken();
                Integer val = new Integer(temp);
                if (val.compareTo(new Integer(0)) < 0
                    || val.compareTo(new Integer(255)) > 0) {
                    System.out.println(msgcat.getMessage("invalidIPAddress",
                        "An invalid IP address is specified."));
                    break;
                } else {
                    total++;
                }
            }

            if (total == 4) {
                retval = true;
            }
        } else {
            System.out.println(msgcat.getMessage("invalidIPAddress",
                "An invalid IP address is specified."));
        }

        return retval;
    }

    /*
       * Sets the session ID for this session and writes the host's patch
       * list of the given type to the result file in the session directory.
       */
    public void setSessionID(String sessID, String fileName, int listType) {
        // The prefix is joined straight to the ID, so sessID abc with a null fileName gives
        // /var/tmp/pprosvc_abc/results.xml. The prefix is also stored in the properties.
        String sessionDir = "/var/tmp/pprosvc_";

        properties
            .setProperty("patchpro.sessionid.directory.prefix", sessionDir);

        if (fileName == null || fileName.length() == 0) {
            fileName = DOWNLOAD_RESULT_FILE;
        }

        String totalPath = sessionDir + sessID + "/" + fileName;
        File resultFile = new File(totalPath);
        File directories = resultFile.getParentFile();
        FileOutputStream outFile = null;

        // Parent directories are made as needed. If they can't be made, opening the stream below
        // throws FileNotFoundException, which is printed, and the method returns.
        if (directories != null && !directories.exists()) {
            directories.mkdirs();
        }

        if (!resultFile.exists()) {
            try {
                resultFile.createNewFile();
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }

        try {
            outFile = new FileOutputStream(totalPath);
            PrintWriter writer = new PrintWriter(outFile);
            // Writes the primary host's patch list set for listType as XML. Closing the
            // PrintWriter also closes outFile.
            primaryHost.printXMLPatchListSet(listType, 0, writer);
            writer.close();
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Returns true as soon as one host without ignore status returns from getPatchesRequired
     * without a NoResultException. The primary host is tried first, then associates in order until
     * one succeeds. Hosts marked by setInstallHost are skipped, so when a target was chosen only
     * that host counts.
     */
    private boolean patchesAreRequired(ReadOnlyHost host) {

        boolean oneFound = false;
        Enumeration associates;
        Host a_customer_host;

        // try the primary host first

        SessionData session_data = host.getSessionData();
        if (!session_data.getIgnoreStatus()) {
            try {
                session_data.getPatchesRequired();
                oneFound = true;
            } catch (NoResultException e) {
                oneFound = false;
            }
        }

        // broken out so that we don't overwrite oneFound
        // and possibly loose a true flag

        // go through the list of associates looking for patches
        associates = host.getAssociates();
        while (!oneFound && associates.hasMoreElements()) {
            a_customer_host = (Host) associates.nextElement();

            session_data = a_customer_host.getSessionData();

            if (!session_data.getIgnoreStatus()) {
                try {
                    session_data.getPatchesRequired();
                    oneFound = true;
                } catch (NoResultException e) {
                    oneFound = false;
                }
            }
        }

        return oneFound;
    }

    /**
     * Download and install all patches
     */
    public void installPatches() {
        // get patch list
        try {
            // Runs assessment, download and install in sequence, each started after resetting done
            // and followed by a two-second poll. A failed assessment returns early with failed
            // set, which main turns into exit status 1.
            model.addListener(this);
            failed = false;
            done = false;
            model.assessNeededPatches();
            System.out.println(msgcat.getMessage("assessNeededPatches",
                "Assessing patches needed for your system..."));
            try {
                // This waits for the assessment's done or failed event. The listener is removed
                // afterwards and added again before the download, so one listener registration
                // covers each phase.
                while (!done && !failed) {
                    Thread.sleep(2000); // sleep for 2 secs
                    System.out.print(".");
                }
            } catch (InterruptedException ie) {
            }
            model.removeListener(this);
            System.out.println("");
            if (failed) {
                return;
            }

            System.out.println(msgcat.getMessage("getNeededPatches",
                "Retrieved patch list..."));

            // Decides from the session data of hosts without ignore status, not from the size of
            // the needed list. The target chosen by setInstallHost therefore decides whether
            // download and install run.
            if (patchesAreRequired(model.getHost())) {
                String sessionID = properties
                    .getProperty("patchpro.patch.download.directory");

                model.addListener(this);
                done = false;

                // downloadPatches() is async, must wait for it to
                // complete before installing.
                model.downloadPatches();
                System.out.println(msgcat.getMessage("downloadingPatches",
                    "Downloading patches to")
                    + " "
                    + sessionID
                    + "...");

                while (!done) {
                    // sleep for 2 seconds
                    Thread.sleep(2000);
                    System.out.print(".");
                }

                System.out.println("");

                // The install directory property is read only for the progress message.
                sessionID = properties.getProperty("patchpro.patch.install"
                    + ".directory");
                // done is reset before installPatches() is started, so an early done event from
                // the model is kept.
                done = false;
                model.installPatches();
                System.out.println(msgcat.getMessage("installingPatches",
                    "Applying patches from")
                    + " "
                    + sessionID
                    + "...");
                while (!done) {
                    // sleep for 2 seconds
                    Thread.sleep(2000);
                    System.out.print(".");
                }
                System.out.println("");
            } else {
                System.out.println(msgcat.getMessage("noPatches",
                    "No patches required."));
            }
        } catch (InterruptedException ie) {
        } catch (NoResultException e) {
            System.err.println(e.getLocalizedMessage());
            failed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This tells which realizations the user is able to supply to the server.
     * The client also stores these as a property.
     *
     * @param realizations A comma deliminated alphanumeric string,
     *         or null or the string "none".
     */
    public boolean setRealizationsProvided(String realizations) {
        String propName = "patchpro.realization.provided";
        // Returns false at the first malformed token, and nothing is stored in that case.
        // Otherwise the list is stored as given, with null or none stored as an empty string.
        // Tokens split on commas and newlines, so a,b checks a and then b.
        boolean success = true;
        try {
            if (realizations == null || realizations.equals("none")) {
                // The user did not supply realizations.
                realizations = "";
            }
            if (realizations != "") {
                StringTokenizer tokens = new StringTokenizer(realizations,
                    ",\n");
                while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken();
                    try {
                        // Create a realization to check validity
                        new Realization(token);
                    } catch (NoSuchRealizationException exc) {
                        // eg:"4 for 1" will throw NoSuchRealizationException.
                        System.out.println(this.msgcat.getMessage("noSuchRealization",
                            "Poorly formed realization."));
                        success = false;
                        return success;
                    }
                }
            }
            // Reached only when every token built a Realization.
            properties.setProperty(propName, realizations);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /* progress events are ignored */
    public void patchproProgress(PatchProEvent event) {
    }

    /*
       * DONE Event handler for event received from patchPro model
       *
       * @param event PatchPro event that was generated in the model
       */
    public void patchproDone(PatchProEvent event) {
        // Ends the current polling loop; the event itself is not read.
        done = true;
    }

    /*
       * FAILED Event handler for event received from patchPro model
       *
       * @param event PatchPro event that was generated in the model
       */
    public void patchproFailed(PatchProEvent event) {
        // The failure message is printed only when the source is a PatchProModel. Either way
        // failed is set, so the polling loop stops and main treats the phase as failed.
        Object source = event.getSource();
        Throwable th = null;
        if (source instanceof PatchProModel) {
            PatchProModel model = (PatchProModel) source;
            th = model.getPatchProFailure();

            System.err.println(th.getMessage());
        } else {
            System.err.println("Error: Event source not PatchProModel");
        }
        failed = true;
    }

    public void setNoninteractive() {
        // Needs the model from instantiateModel; main calls this after host selection and before
        // the action.
        model.setInteractive(false);
    }

    public void changeConfigFile(String fileName) {
        // A missing file prints its message and leaves the properties unchanged. main continues
        // the run in either error case.
        File configFile = new File(fileName);

        try {
            System.out.println(msgcat.getMessage("changeConfigFile",
                "Changing Configuration File."));
            // Loads the file into the shared properties instance, so the keys it contains replace
            // values already set. The input
            // stream is not closed here.
            properties.load(new FileInputStream(configFile));
            System.out.println(msgcat.getMessage("newConfigFile",
                "Using specified new config file")
                + fileName);
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

}
