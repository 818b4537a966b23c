package com.sun.patchpro.cli;

import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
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
import java.util.StringTokenizer;

/**
 * This class provides the main access point to PatchPro services.
 */
public final class PatchServices implements PatchProListener {

    /**
     * The patchpro model.
     */
    private PatchPro model;

    /**
     * List of valid command line arguments.
     */
    private static final String validArgs = "c:z:hR:lnd;i;";
    
    /**
     * Configuration properties.
     */
    private PatchProProperties properties;

    /**
     * Completion flag for an event.
     */
    boolean done = false;

    /**
     * Failure flag for an event.
     */
    boolean failed = false;

    /**
     * Localized messages catalogue.
     */
    private LocalizedMessages msgcat;

    // Error messages

    /**
     * Signing certificate was revoked.
     */
    public static final String SIGNING_CERT_REVOKED =  "The signing certificate has been revoked. All patch download activities have been disabled. ";

    /**
     * Inittialization error message.
     */
    public static final String INSTANTIATION_PROBLEM = "Problem detected during PatchPro initialization process. Please check the log file. Exiting";


    // constructors

    /**
     * Creates a <code>PatchServices</code> object.
     */
    public PatchServices() {
        properties = PatchProProperties.getInstance();
	msgcat = new LocalizedMessages(properties.getLocale());
    }

    /**
     * Main function for PatchServices.
     *
     * @param args command line arguments.
     */
    public static void main(String [] args) {

        PatchProProperties props = PatchProProperties.getInstance();
	GetOpt goi = new GetOpt(args, validArgs);
	LocalizedMessages msgcat = new LocalizedMessages(props.getLocale());

        // declare local variable for holding options and their arguments 
	int c;
        String configFile = null;
        String realizations = null;
	boolean zexit = false;

        // initialize currently set flags to false
        PatchServices svc = new PatchServices();
        int currentlySet_D = 0;
        int currentlySet_c = 0;
        int currentlySet_d = 0;
        int currentlySet_h = 0;
        int currentlySet_i = 0;
        int currentlySet_l = 0;
        int currentlySet_n = 0;
        int currentlySet_z = 0;
        int currentlySet_R = 0;
        boolean ok = true;
        
        try {
            // Note: flags and variables below must be cleared if multiple
            // invocations in a single JVM are allowed.

            // loop parsing command line as long as there are valid options
	    while ((c = goi.getNextOption()) != -1 ) {
                // Giving the same option twice only sets the duplicate flag, and the run stops
                // after all options are parsed; the first value given for c, z or R is the one
                // kept.
                switch((char) c) {
                case 'c': // switch to an alternate config file
                    if (currentlySet_c != 0) 
                        currentlySet_D = 1;
                    else { // get config file
                        configFile = goi.getOptionArg();
                        currentlySet_c = 1;
                    }
                    break;
                case 'd': // download all the needed patches
                    if (currentlySet_d != 0) 
                        currentlySet_D = 1;
                    else
                        currentlySet_d = 1;
                    break;
                case 'h': // help
                    if (currentlySet_h != 0) 
                        currentlySet_D = 1;
                    else
                        currentlySet_h = 1;
                    break;
                case 'i': // install all the needed patches
                    if (currentlySet_i != 0) 
                        currentlySet_D = 1;
                    else
                        currentlySet_i = 1;
                    break;
                case 'l': // list all the need patches
                    if (currentlySet_l != 0) 
                        currentlySet_D = 1;
                    else
                        currentlySet_l = 1;
                    break;
                case 'n': // switch to non interactive mode
                    if (currentlySet_n != 0) 
                        currentlySet_D = 1;
                    else
                        currentlySet_n = 1;
                    break;
                case 'z': // print the exit status instead of exiting
                    if (currentlySet_z != 0) 
                        currentlySet_D = 1;
                    else {
			// Only the exact string "true" turns on printing of the exit status; any other value,
			// including "TRUE", leaves normal exiting in place.
			zexit = goi.getOptionArg().equals("true");
			currentlySet_z = 1;
		    }
		    break;
                case 'R': // define realizations provided
                    if (currentlySet_R != 0)
                        currentlySet_D = 1;
                    else {
                        realizations = goi.getOptionArg ();
                        currentlySet_R = 1;
                    }
                    break;
		// Unknown options are reported on stdout and skipped, and parsing goes on; they never
		// change the exit status.
		default:
                    System.out.println(svc.msgcat.getMessage("invalidOption",
							  "Ignoring invalid option."));
		}
	    }
            if (currentlySet_D != 0) {
            System.err.println(msgcat.getMessage("errDuplicateDetected",
						  "Error: One or more duplicate options were detected."));
                System.exit(1);
            }

            // if they wanted help or didn't enter anything
            // then print usage and exit
            if(currentlySet_h != 0 || args.length < 1) {
                // Help is checked only after the duplicate check, so "-h -h" exits with status 1
                // rather than printing usage; with no arguments at all, usage is printed and the
                // exit status is 0.
                usage(msgcat);
                System.exit(0);
            }

            // Each of the three clauses alone already covers every pair of l, d and i, so any two
            // of them together end the run here with status 1.
            if ((currentlySet_l != 0 && (currentlySet_d != 0||currentlySet_i != 0)) || 
                (currentlySet_d != 0 && (currentlySet_l != 0||currentlySet_i != 0)) || 
                (currentlySet_i != 0 && (currentlySet_l != 0||currentlySet_d != 0))
	        ) { 
	        System.err.println(msgcat.getMessage("pprosvcmutex", "Options l, d and i are mutually exclusive"));
	        usage(msgcat);
	        System.exit(1);
	    }

	    // The alternate config file is loaded before the model is built and the operations run,
	    // so its settings apply to them.
	    if (configFile != null) {
		// load new properties file
		svc.changeConfigFile(configFile);
	    }

            // First, if they overrode the realization list set it.
            if (currentlySet_R != 0) {
                // This runs before the model is built, so the realization list is already in the
                // properties when the model reads them.
                ok = svc.setRealizationsProvided (realizations);
            }

            // If the realization list wasn't right then that's the end
            // of the line.
            if (ok == false) {
                System.exit(1);
            }
            
            // initialize model
            try {
                // Any PatchProException during start-up ends the run with status 1, after its
                // localized message is printed.
                svc.instantiateModel();
            }
            catch(PatchProException ioe) {
                System.err.println(ioe.getLocalizedMessage());
		System.exit(1);
            }

	    // Non-interactive mode has to be set before any operation starts, so that the model does
	    // not ask questions part way through a run.
	    if(currentlySet_n != 0)
		svc.setNoninteractive();

	    if(currentlySet_l != 0)
		svc.displayPatchList();
	    if(currentlySet_d != 0)
		svc.downloadAllPatches();
            if(currentlySet_i != 0) {
                svc.installAllPatches();
            }
            if (svc.failed) {
                if (zexit) {
                    System.out.println("System.exit(1)");
                    return;
                }
                System.exit(1);
            }

        } catch (IllegalArgumentException ex) {
            System.out.println(ex.getMessage());
            usage(msgcat);
	    // With -z true the intended status is printed and main returns instead of exiting; this
	    // only takes effect if z was parsed before the exception was thrown.
	    if (zexit) {
		System.out.println("System.exit(1)");
		return;
	    }
            System.exit(1);
        }
	if (zexit) {
	    System.out.println("System.exit(0)");
	    return;
	}
        System.exit(0);

    }
    
    /**
     * usage - print out usage information
     */
    private static void usage(LocalizedMessages msgcat) {
        System.err.println(msgcat.getMessage("pprosvcUsage", "usage: pprosvc [-d | -i [-n] | -l] [-h]  where:"));
        System.err.println("   d " + msgcat.getMessage("usageDownloadAll", "means download all patches.") );
        System.err.println("   i " + msgcat.getMessage("usageInstallAll", "means install required patches.") );
        System.err.println("   l " + msgcat.getMessage("usageListPatches", "means list required patches.") );
        System.err.println("   n " + msgcat.getMessage("usageNonInteractive", "means operate in non interactive mode.") );

        System.err.println("   h " + msgcat.getMessage("usageHelp", "display usage information.") );
    }

    /**
     * Creates the PatchPro model
     * @return void
     */
    private void instantiateModel() throws PatchProException {
       model = (new PatchProAccessor()).getPatchPro();
    }

    /** 
     * displayPatchList - gets the list of needed patches and prints the list
     *
     * @return the list of needed patches
     */
    public PatchList displayPatchList() {
    PatchList pl = null;
        try {
            // Get the patch list 
	    model.addListener (this);

	    // The flags must be cleared before assessment starts, because patchproDone or patchproFailed
	    // can be called on another thread; the wait below only ends when one of them sets its flag.
	    failed = false;
	    done = false;
            // Assess the needed patches
	    model.assessNeededPatches();
    	    System.out.println(msgcat.getMessage("assessNeededPatches", "Assessing patches needed for your system..."));
       
	    // This poll has no timeout. If the model calls neither patchproDone nor patchproFailed,
	    // the loop spins forever, printing a dot every 2 seconds.
	    while (!done && !failed) {
                Thread.sleep(2000);
                System.out.print(".");
	    }
	    System.out.println(""); 

            // Get the needed patches
	    pl = model.getNeededPatches();
	    System.out.println(msgcat.getMessage("getNeededPatches", "Retrieved patch list..."));
	    
	    // Only a non-empty list is printed. An empty list falls through to the "No patches
	    // required" message and is still returned to the caller.
	    if(pl.size() > 0) {
	        printPatchList(pl);
		return pl;
	    }
	  
            System.out.println(msgcat.getMessage("noPatches", "No patches required."));

        } catch (InterruptedException ie) {
            failed = true;
        } catch (NoResultException  nre) {
            failed = true;
	} catch (Exception e ) { e.printStackTrace(); failed = true; }
	
	// The result is null if the model could not give a result or an exception was caught. The
	// caller in main ignores the return value.
	return pl;
    }

    /* 
     * printout of PatchList
     *
     * @patchlist list to print out
     * @return void
     */
    public void printPatchList(PatchList patchlist) {

	int i;
	System.out.println(msgcat.getMessage("reqPatches", "Required patches."));
	if(patchlist.hasAnyErrors()) {
	    System.out.println(msgcat.getMessage("errorsFound", "Errors were found."));
	}
	for(i = 0; i < patchlist.size(); i++) {
	    
	    Patch p;
	    try {
                p = patchlist.getPatchAt(i);

                System.out.println(p.getPatchID().getPatchID() + " " +
                                   p.getPatchInfo().getSynopsis());
                
                if(patchlist.hasErrorAt(i)) {
                    System.err.println("    Error: " + patchlist.getErrorAt(i));
                }
            } catch (NoSuchPatchException e) {
                System.err.println("Error: The patch list contains a " +
                                   "non-existing patch.");
            }
	}
    }

    /**
     * downloadAllPatches - gets the patchlist form the server
     * figures out what we need and downloads them locally
     *
     * @return void
     */
    public void downloadAllPatches() {
        
        try {
	
	    String PATCH_DOWNLOAD_OPTION = "patchpro.patch.download.directory";

	    PatchList patchlist = null;

	    // get the patches downloaded to this directory
	    String downloadDirectory = properties.getProperty(PATCH_DOWNLOAD_OPTION);

	    // listen for events
	    model.addListener(this);
	
	    // Assess the patches
	    done = false;
	    model.assessNeededPatches();
	    System.out.println(msgcat.getMessage("assessNeededPatches", "Assessing patches needed for your system..."));

	    while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
	    }
	    System.out.println(""); 

	    // Get the needed patches
	    patchlist = model.getNeededPatches();
	    System.out.println(msgcat.getMessage("getNeededPatches", "Retrieved patch list..."));

	    // Download if there are any patches
	    if(patchlist.size() > 0) {
	        
	        // Both flags are reset before the download starts, so a done or failed state left over
	        // from the assessment cannot end this wait early.
	        failed = false;
	        done = false;
	        model.downloadPatches();
	        System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + downloadDirectory + "...");

		while (!done && !failed) {
                    Thread.sleep(2000);
		    System.out.print(".");
	        }
		System.out.println(""); 
	    }
	    else {
	        System.out.println(msgcat.getMessage("noPatches", "No patches required."));
	    }
        } catch (InterruptedException ie) {
            failed = true;
        } catch (NoResultException  nre) {
            failed = true;
	} catch (Exception e ) { e.printStackTrace(); failed = true; }
	
    }

    /** 
     * installAllPatches - gets the patchlist form the server
     * figures out what we need and downloads them locally, then 
     * start the installs
     *
     * @return void
     */
    public void installAllPatches() {
        
        try {
	    PatchList patchlist;
            File dir;

	    // listen for events
	    model.addListener(this);
	
	    // assess needed patches
	    // The flags are cleared before assessNeededPatches is called, so a completion that
	    // arrives right away is not lost.
	    failed = false;
	    done = false;
	    model.assessNeededPatches();
	    System.out.println(msgcat.getMessage("assessNeededPatches", "Assessing patches needed for your system..."));

	    while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
	    }
	    System.out.println(""); 

	    // get needed patches
	    patchlist = model.getNeededPatches();
	    System.out.println(msgcat.getMessage("getNeededPatches", "Retrieved patch list..."));

	    if(patchlist.size() > 0) {
	        // download the needed patches
	        String PATCH_DOWNLOAD_OPTION = "patchpro.patch.download.directory";
	        // get the patches downloaded to the download directory
	        String downloadDirectory = properties.getProperty(PATCH_DOWNLOAD_OPTION);
	        dir = new File(downloadDirectory);
	        // The flag is cleared before the download request is made, so a completion that
	        // arrives right away is not missed.
	        done = false;
	        model.downloadPatches(patchlist, dir);
		System.out.println(msgcat.getMessage("downloadingPatches", "Downloading patches to") + " " + downloadDirectory + "...");
	    }
	    else {
	        System.out.println(msgcat.getMessage("noPatches", "No patches required."));
	        return;
	    }

	    while (!done) {
                Thread.sleep(2000);
                System.out.print(".");
	    }
	    System.out.println(""); 
	 
            // Install patches
	    String PATCH_INSTALL_OPTION = "patchpro.patch.install.directory";
	    // get the directory the patches are installed from
	    String downloadDir = properties.getProperty(PATCH_INSTALL_OPTION);
            done = false;
            model.installPatches();
	    System.out.println(msgcat.getMessage("installingPatches", "Applying patches from") + " " + downloadDir + "...");

	    // This wait prints no progress dots, unlike the earlier ones.
	    while(!done) {
                Thread.sleep(2000);
	    }
	    System.out.println(""); 
	
        } catch (InterruptedException ie) {
            failed = true;
        } catch (NoResultException  nre) {
            failed = true;
	} catch (Exception e ) { e.printStackTrace(); failed = true; }
	
    }

    /**
     * Sets the realization list (comma separated)
     */
     public boolean setRealizationsProvided (String realizationList) {
        boolean isOK = false;
        String provided_key = "patchpro.realization.provided";
        isOK = true;
        try {
            // A null value and the word "none" both mean an empty list. An empty list is stored as
            // it is and skips the checks below.
            if ( realizationList == null || realizationList.equals("none") ) {
                realizationList = "";
            }
            // This compares references, not contents. It only holds because the empty value above
            // is the literal "", which is interned.
            if (realizationList != "") {
                // tokenize the comma seperated string
                StringTokenizer ht = new StringTokenizer(realizationList,",\n");
		while (ht.hasMoreTokens()) {
                    String realization = ht.nextToken();
                    try {
                        // The object is built only to check the name; a badly formed name throws,
                        // and the method returns false without storing anything. The list is split
                        // on commas and newlines, so "a,b" is checked as two names.
                        Realization rs = new Realization(realization);
                    } catch (NoSuchRealizationException realizationException) {
    			System.out.println (msgcat.getMessage ("noSuchRealization", "Poorly formed realization."));
		        return false;
                    }
                }
            }
            // The list is stored only if every entry has passed the check; the whole raw string is
            // stored, not the individual tokens.
            properties.setProperty(provided_key, realizationList);

        } catch (Exception egrep) { egrep.printStackTrace(); }
        return isOK;
    }

    /** 
     * patchproProgress of PatchProListener - called when something is progressing
     *
     * @return void
     */
    public void patchproProgress(PatchProEvent event) {
    }

    /**
     * Invoked by the model on completion of the operation identified
     * in the event.
     * 
     * @param   event  operation that has just completed
     */
    public void patchproDone(PatchProEvent event) {

        // This is the only place that ends the polling loops above; "done" is not volatile, so the
        // polling thread may not see this write.
        done = true;

    }

    /**
     * Invoked by the model on failure of the operation identified
     * in the event.
     *
     * @param   event operation that has failed
     */
    public void patchproFailed(PatchProEvent event) {
        Object src = event.getSource();
	Throwable ex = null;
	if (src instanceof PatchProModel) {
	    ex = ((PatchProModel)src).getPatchProFailure();
            // If the model reports no failure, ex is null and this line throws a
            // NullPointerException.
            System.err.println(ex.getMessage());
        }
	else {
	    System.err.println("Error: Event source not PatchProModel");
	}
        failed = true;

    }
    /** 
     * setNoninteractive - sets model into non interactive mode
     *
     * @return void
     */
    public void setNoninteractive() {
	model.setInteractive(false);
    }
    
    /** 
     * changeConfigFile - changes the config file to rea from
     *
     * @return void
     */
    public void changeConfigFile(String cfg) {
      
	// get file name
	
	File file = new File(cfg);
	try {
	    System.out.println(msgcat.getMessage("changeConfigFile", "Changing Configuration File."));
	    // The new properties are loaded on top of the current ones. A missing or unreadable file
	    // only prints a message and never changes the exit status.
	    properties.load(new java.io.FileInputStream(file));
            System.out.println(msgcat.getMessage("newConfigFile", "Using specified new config file") + cfg);
	} catch(java.io.FileNotFoundException e) {
	    System.err.println(e.getMessage());
	} catch(java.io.IOException i) {
	    System.err.println(i.getMessage());
	}

    }
        

} // end class
