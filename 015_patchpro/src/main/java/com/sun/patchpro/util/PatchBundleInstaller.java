package com.sun.patchpro.util;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.manipulators.CannotDeferException;
import com.sun.patchpro.manipulators.InstallFailedException;
import com.sun.patchpro.manipulators.Installable;
import com.sun.patchpro.manipulators.InstallerEvent;
import com.sun.patchpro.manipulators.Manipulable;
import com.sun.patchpro.manipulators.Manipulator;
import com.sun.patchpro.manipulators.ManipulatorEvent;
import com.sun.patchpro.manipulators.ManipulatorListener;
import com.sun.patchpro.manipulators.NoManipulatorException;
import com.sun.patchpro.manipulators.NoSuchImageException;
import com.sun.patchpro.manipulators.PatchInstallFailedException;
import com.sun.patchpro.manipulators.RemoverEvent;
import com.sun.patchpro.manipulators.VerifierEvent;
import com.sun.patchpro.model.BackoutDirectoryAccessException;
import com.sun.patchpro.model.DuplicatePatchException;
import com.sun.patchpro.model.InstallPatchEvent;
import com.sun.patchpro.model.InstallPatchListener;
import com.sun.patchpro.model.InsufficientFileSystemSpaceException;
import com.sun.patchpro.model.InvalidPatchSourceDirectoryException;
import com.sun.patchpro.model.InvalidPatchTypeException;
import com.sun.patchpro.model.NonRootUserException;
import com.sun.patchpro.model.PatchBundlesExtractionException;
import com.sun.patchpro.model.PatchDependenciesException;
import com.sun.patchpro.model.PatchInstallException;
import com.sun.patchpro.model.PatchIsRiskyException;
import com.sun.patchpro.model.PatchNotFoundException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.SequesterDirectoryAccessException;
import com.sun.patchpro.model.SunOSPkgaddAccessException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchContents;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Installs a list of patches from a source directory. For each patch the
 * appropriate manipulator decides whether the patch is installed now,
 * deferred, sequestered or rejected; progress and failures are reported
 * to the registered listeners.
 */
public final class PatchBundleInstaller implements ManipulatorListener {

    // for I18N
    static final String SEQUESTER_DIR_NOT_WRITABLE = 
	    "Sequester directory is not writable.";
    static final String BACKOUT_DIR_NOT_WRITABLE = 
	    "Backout directory is not writable.";
    static final String EMPTY_PATCH_LIST =
	    "Empty patch list.";
    static final String EMPTY_PATCH_BUNDLE =
	    "Empty patch bundle was detected.";
    public static final String FAIL_TO_INSTALL = 
	    "Failed to install a patch.";
    public static final String FAILED_TO_VALIDATE_SIGNATURE =
            "Failed to validate the digital signature(s) for:";
    // empty internal system data
    static final String INTERNAL_SYSTEM_DATA_NOT_VALID = 
	    "Internal system data is not valid.";
    // invalid argument list is specified
    static final String INVALID_ARGUMENT_LIST = 
	    "Invalid argument list.";
    // invalid host is specified
    static final String INVALID_HOST = 
	    "Invalid host.";
    // the specified filename for the patch bundle is not valid.
    static final String INVALID_PATCH_BUNDLE_FILE_NAME = 
	    "Specified filename for the patch bundle is invalid.";
    // invalid patch type
    static final String INVALID_PATCH_TYPE =
	    "Cannot determine patch type.";
    static final String NO_INSTALL_ALLOWED =
	    "Policy does not allow installation of patches.";
    // non installable patch type
    public static final String NON_INSTALLABLE_PATCH_TYPE =
	    "Patch type not installable in this case.";
    // deferred installable patch type
    public static final String DEFERRED_INSTALLABLE_PATCH_TYPE =
	    "Patch type not installable in this case.";
    // patch depencency requirements are not met
    public static final String PATCH_REQT_NOT_MET =
	    "Patch requirement for this patch is not met. ";
    // this patch has not been selected for install
    static final String PATCH_NOT_SELECTED =
	    "The patch is not selected.";
    // source or download directory is invalid
    static final String PATCH_SOURCE_DIR_NOT_VALID =
	    "Invalid patch source directory.";
    // required patch has been revoked
    static final String REQUIRED_PATCH_REVOKED =
	    "Required patch has been revoked. ";
    // not able to extract the patches from patch bundles
    static final String PROBLEM_EXTRACTING_PATCHES =
	    "Problem extracting patches from patch bundles.";
    // discontinued, obsolete or point patch is not installed
    static final String RISKY_PATCH =
	    "Recognized a discontinued, obsolete or point patch.";
    // patchadd error messages
    public static final String PATCHADD_PATCH_ALREADY_APPLIED =
	    "Patch is already present.";
    public static final String PATCHADD_NON_ROOT_UID =
	    "Not allowed to apply patches as non-root user.";
    public static final String PATCHADD_PKGADD_NOT_FOUND =
	    "Not able to access /usr/sbin/pkgadd.";
    public static final String PATCHADD_NOT_ENOUGH_SPACE =
	    "Not enough file system space for patch installation.";
    // problem with install
    public static final String PROBLEM_INSTALLING_PATCH =
	    "Problem installing patch.";
    // sequester space not specified
    public static final String NO_SEQUESTER_SPECIFIED =
	    "No sequester directory has been specified.";
    // name of text file listing patch IDs that are disallowed for any reason
    public static final String DISALLOWED_PATCHES_FILE = 
	    "disallowed_patch_list";
    // used for collecting patches that can't be installed for any reason
    private Vector disallowedPatches;
    // this is application data model
    private PatchPro model;
    // status flag for last patch installation operation
    boolean thisPatchInstallDone = false;
    boolean thisPatchInstallFailed = false;
    boolean debug = false;
    // installation and patch bundle verification flag
    boolean installAuthenticate = true;
    // number of patches to be installed
    int numberOfPatchesToInstall = 0;
    // number of patches processed so far
    int numberOfPatchesProcessed = 0;
    boolean bundleFailed = false;
    // directory to bundle files for installation
    File sourceDirectory;
    // backout directory
    File backoutDirectory;
    // sequester directory
    File sequesterDirectory;
    // for I18N messages
    LocalizedMessages msgcat;
    // patches installed or downloaded
    PatchListImpl installedList;
    // patches sequestered
    PatchListImpl sequesteredList;
    // patches deferred installation
    PatchListImpl deferredList;
    // patches whose installations failed
    PatchListImpl failedInstallList;
    PatchListImpl unexpectedPropertyList;
    // patches whose installations not performed
    PatchListImpl uninstalledList = new PatchListImpl();
    PatchProLog log;
    PatchProProperties properties;
    // patch bundle checksum and patch digital signature verifier
    SignatureValidationUtil validationUtility = null;
    // registered listeners
    Vector listeners;
    // accumulated Patch Pro Exceptions
    Collection exceptionRepository;
    // used for communicating with application framework
    SessionData sessionData;
    // flag indicating patch installation policy does not allow any patch to be
    // installed
    private boolean warnedNoInstall = false;

    public PatchBundleInstaller() throws Exception {
	properties = PatchProProperties.getInstance();
	msgcat = new LocalizedMessages(properties.getLocale());
	debug = properties.getProperty("patchpro.debug","false")
		.equals("true");
	log = PatchProLog.getInstance();
	try {
        String logFile = properties.getProperty("patchpro.log.file", 
                "system");
        log.setLogger(new ApplicationLog(logFile));
        }
	catch (Exception e) { e.printStackTrace(); }

	// Read from properties but not used in this class; whether signatures are checked depends on
	// installAuthenticationRequired() below.
	installAuthenticate = 
	    properties.getProperty("patchpro.patch.install.authenticate", "true")
		.equals("true");
	listeners = new Vector();
	// If no keystore or signing certificate is found, construction still succeeds with
	// validationUtility left null, and manipulators receive null. Listeners added after
	// construction never see this failure, since the list is empty at this point.
	if (properties.installAuthenticationRequired()) {
	    try {
		validationUtility = SignatureValidationUtil
		    .getValidationUtility(properties, validationUtility);
	    }
	    catch (NoKeystorePresentException nokse) {
		dispatchFailedEvent(PatchProLog.createMessage
				    (3,
				     msgcat.getMessage
				     (nokse.getMessage(),
				     "patchpro.security.kslocation is " +
				     "not defined or file does not exist.")));
		log.println(this, 3, 
			    PatchProLog.createMessage
			    (3, nokse.getMessage()));
	    }
	    catch (NoSigningCertException nssce) {
		dispatchFailedEvent(PatchProLog.createMessage
				    (3,
				     msgcat.getMessage
				     (nssce.getMessage(),
				      "Failed to create the signature " +
				      "validation utility")));
		log.println(this, 3, 
			    PatchProLog.createMessage
			    (3, nssce.getMessage() + ":" + 
				nssce.getSigningCertAlias()));
	    }
	}
    }

    /**
     * Must run before install, which uses sessionData directly and would fail on null otherwise.
     */
    protected void initialize(Host host) {
	sessionData = host.getSessionData();
	exceptionRepository = sessionData.getPatchProExceptions();
    }

    public void addListener(InstallPatchListener l) {
	synchronized (listeners) {
            listeners.addElement(l);
        }
    }

    public void removeListener(InstallPatchListener l) {
	synchronized (listeners) {
            listeners.removeElement(l);
        }
    }

    /**
     * Installs the given patches without a separate host for
     * prerequisite evaluation.
     * 
     * @param host the host to which the patch will be installed
     * @param patches patches to be installed
     * @param sourceDirectory directory where the bundle files are
     * @param backoutDirectory backout directory
     * @param model the application framework that invokes this method
     * @return the patches that were not installed, or the given list if
     * the installation could not be started
     */
    public PatchList install(Host host, PatchList patches,
			     File sourceDirectory, File backoutDirectory,
			     PatchPro model) {
	return install(host, null, patches, sourceDirectory, backoutDirectory, model);
    }

    /**
     * Installs the given patches.
     * 
     * @param host the host to which the patch will be installed
     * @param prereqEvalHost host passed to the manipulators for evaluating
     * prerequisites; may be null
     * @param patches patches to be installed
     * @param sourceDirectory directory where the bundle files are
     * @param backoutDirectory backout directory
     * @param model the application framework that invokes this method
     * @return the patches that were not installed, or the given list if
     * the installation could not be started
     */
    public PatchList install(Host host, Host prereqEvalHost, PatchList patches, 
        			     File sourceDirectory, File backoutDirectory,
        			     PatchPro model) {
	this.model = model;
	Patch patch = null;
	// check whether there is a non-null and non-empty patch list
	if (patches == null || patches.size() <= 0) {
	    // An empty or null list counts as finished: listeners get a done event and the same value
	    // is handed back.
	    dispatchDoneEvent();
	    log.println(this, 4, EMPTY_PATCH_LIST);
	    return patches;
	}
	// check whether the specified source directory is valid
	if (sourceDirectory == null || !sourceDirectory.exists()) {
	    handleProblem(true,
				  new InvalidPatchSourceDirectoryException
				  ("InvalidPatchSourceDirectoryException",
				   "InvalidPatchSourceDirectoryException.MESSAGE",
				   "InvalidPatchSourceDirectoryException.REMEDY",
				   2),
				  "PatchBundleInstaller.PATCH_SOURCE_DIR_NOT_VALID",
				  PATCH_SOURCE_DIR_NOT_VALID);
	    return patches;
	}
	this.sourceDirectory = sourceDirectory;
	// check the specified host
	if (host == null) {
	    dispatchFailedEvent(PatchProLog.createMessage
				(3,
				 msgcat.getMessage
				 ("PatchBundleInstaller.INVALID_HOST",
				  INVALID_HOST)));
	    log.println(this, 3, INVALID_HOST);
	    return patches;
	}
	// check the specified backout directory, and use it if valid or
	// create it if not existing.
	this.backoutDirectory = backoutDirectory;
	if (backoutDirectory != null) {
	    if (!backoutDirectory.exists()) {
		// The result of mkdirs is not checked, so a directory that cannot be created is only
		// noticed later when something is written into it.
		backoutDirectory.mkdirs();
	    }
	    else if (!backoutDirectory.isDirectory() ||
		     !backoutDirectory.canWrite()) {
		handleProblem(true,
			      new BackoutDirectoryAccessException
			      ("BackoutDirectoryAccessException",
			       "BackoutDirectoryAccessException.MESSAGE",
			       "BackoutDirectoryAccessException.REMEDY",
			       2),
			      "PatchBundleInstaller.BACKOUT_DIR_NOT_WRITABLE",
			      BACKOUT_DIR_NOT_WRITABLE);
		return patches;
	    }
	}
	// the sequester directory should normally exist; check it anyway
	sequesterDirectory = (sequesterDirectory == null &&
			      properties.getProperty("patchpro.patch.sequester.directory") != null ?
			      new File(properties.getProperty("patchpro.patch.sequester.directory")) :
			      sequesterDirectory);
	// Still null when none was set and the property is missing.
	if (sequesterDirectory == null) {
	    handleProblem(true,
			  new SequesterDirectoryAccessException
			  ("SequesterDirectoryAccessException",
			   "SequesterDirectoryAccessException.MESSAGE",
			   "SequesterDirectoryAccessException.REMEDY",
			   2),
			  "PatchBundleInstaller.NO_SEQUESTER_SPECIFIED",
                          NO_SEQUESTER_SPECIFIED);
	    return patches;
	}
	// check the specified sequester directory, and use it if valid
	// or create it if not existing.
	else if (!sequesterDirectory.exists()) {
	    sequesterDirectory.mkdirs();
	}
	else if (!sequesterDirectory.isDirectory() ||
		 !sequesterDirectory.canWrite()) {
	    handleProblem(true,
			  new SequesterDirectoryAccessException
			  ("SequesterDirectoryAccessException",
			   "SequesterDirectoryAccessException.MESSAGE",
			   "SequesterDirectoryAccessException.REMEDY",
			   2),
			  "PatchBundleInstaller.SEQUESTER_DIR_NOT_WRITABLE",
                          SEQUESTER_DIR_NOT_WRITABLE);
	    return patches;
	}

	// get interpreter so it can handle depedencies
	HostSpecificInterpreter interpreter = sessionData.getInterpreter();
	// check installation policy
	if (!this.properties.installIsAllowed(model.isInteractive())) {
	    String errorCode = "PatchBundleInstaller.NO_INSTALL_ALLOWED";
	    String messageCode = "InvalidPatchTypeException.MESSAGE";
	    String remedyCode;
	    boolean toLog = true;
	    if (model.isInteractive()) {
		remedyCode = "InvalidPatchTypeException.INTERACTIVE_REMEDY";
	    }
	    else {
		remedyCode = "InvalidPatchTypeException.REMEDY";
		// In a non-interactive session the refusal is logged and recorded but no failed event is
		// sent to the listeners.
		toLog = false;
	    }
	    handleProblem(toLog,
			  new InvalidPatchTypeException
			  ("InvalidPatchTypeException",
			   messageCode, remedyCode, 4),
			  errorCode, NO_INSTALL_ALLOWED);
	    // prevents this error message from being repeated
	    // for every patch in the patches list
	    warnedNoInstall = true;
	}
	Patch p;
	numberOfPatchesToInstall = patches.size();
	// check the number of patches to be installed
	if (numberOfPatchesToInstall <= 0) {
	    handleProblem(true,
			  new PatchBundlesExtractionException
			  ("PatchBundlesExtractionException",
			   "PatchBundlesExtractionException.MESSAGE",
			   "PatchBundlesExtractionException.REMEDY",
			   2),
			  "PatchBundleInstaller.EMPTY_PATH_LIST",
			  "numberOfPatchesToInstall (" +
			  numberOfPatchesToInstall + ") <= 0");
	    return patches;
	}
	log.println(this, 7,"Number of patches to install: " + 
		    numberOfPatchesToInstall);
	Vector allPatches = null;
	Vector patchesExtracted = null;
	Vector patchIDs = null;
	File[] downloadedDir = null;
	File[] expandedDir = null;

	disallowedPatches = new Vector();
	// install one patch at a time
	for (int i = 0; i < numberOfPatchesToInstall; i++) {
	    Manipulable manipulator = null;
	    try {
		Vector patchRealizationHardware =  new Vector();
		p = (Patch)patches.getPatchAt(i);
		Enumeration allhardReals;
		Enumeration allrels = 
			((IPatch)patches.getIPatchAt(i)).getRealizations();
		while (allrels.hasMoreElements()) {
		    Realization realization = null;
		    realization = (Realization)allrels.nextElement();
		    allhardReals = realization.getHardwareComponents();
		    while (allhardReals.hasMoreElements()) {
			patchRealizationHardware.addElement(
					(HardwareComponent)allhardReals.nextElement());
		    }
		}

		Enumeration patchTypesList = null;
		// With no hardware components the manipulator gets a null enumeration instead of an empty
		// one.
		if (patchRealizationHardware.size() == 0) {
		    patchTypesList = null;
		}
		else {
		    patchTypesList = patchRealizationHardware.elements();
		}

		log.println(this, 7, "Dealing with patch: " + 
			    p.getPatchID().getPatchID());
		// before install, check dependencies
		if (!checkPatchDependencies(interpreter, p)) {
		    // Adding the patch here makes every later patch that requires it fail its dependency
		    // check as well, so one failure carries down the whole chain.
		    uninstalledList.addIPatch((IPatch)p);
		    Manipulator temp = null;
	            try {
                        // This Manipulator exists only so handleProblem can obtain the patch ID;
                        // if it cannot be built, temp stays null and handleProblem puts the patch
                        // on no status list.
                        temp = new Manipulator(p, host,(Enumeration) null, validationUtility);
		    }
		    catch (NoSuchImageException niex) { }		    
		    disallowedPatches.addElement(p.getPatchID().getPatchID());
		    handleProblem(temp, false,
				  10,
				  new PatchDependenciesException
				  ("PatchDependenciesException",
				   "PatchDependenciesException.MESSAGE",
				   "PatchDependenciesException.REMEDY",
				   5),
				  "PatchBundleInstaller.PATCH_REQT_NOT_MET",
				  PATCH_REQT_NOT_MET + " " + p.getPatchID().getPatchID());
		    numberOfPatchesProcessed++;
		}
		else {
		    PatchProperties pp = p.getPatchInfo().getProperties();
                    PatchContents pc = p.getPatchContents();
        
		    try {
		        if (prereqEvalHost == null) {
	                    manipulator = pc.getManipulator(sourceDirectory, host, (Host) null, patchTypesList,validationUtility);
		        } else {
	                    manipulator = pc.getManipulator(sourceDirectory, host, prereqEvalHost, patchTypesList,validationUtility);
		        }
			// Strategy 1 installs now, 2 defers to the next reboot, 3 sequesters, 4 refuses a
			// risky or disallowed patch; any other value is treated as risky. Every branch except
			// a successful install puts the patch on uninstalledList, so patches that depend on it
			// are held back.
			switch (manipulator.getStrategy(model.isInteractive())) {
			case 1:
			    try {
				// run install program
				installPatch(manipulator);
			    }
			    catch (InstallFailedException ifex) {
				uninstalledList.addIPatch((IPatch)p);
				handleProblem(manipulator, true,
					      8,
					      new PatchInstallException
					      ("PatchInstallException",
					       "PatchInstallException.MESSAGE",
					       "PatchInstallException.REMEDY",
					       4),
					      "PatchBundleInstaller.FAIL_TO_INSTALL",
					      p.getPatchID().getPatchID() + ": " + 
					      PROBLEM_INSTALLING_PATCH);
			    }
			    break;
			case 2:
			    try {
				uninstalledList.addIPatch((IPatch)p);
				// defer installation after reboot
				manipulator.defer();
				// add to the list
				sessionData.addToPatchList(11, p,
							   msgcat.getMessage(DEFERRED_INSTALLABLE_PATCH_TYPE, 
									     "Patch will be installed at the next scheduled reboot."));
				// log the message
				log.println(this, 6,
					    p.getPatchID().getPatchID() + ": " + 
					    DEFERRED_INSTALLABLE_PATCH_TYPE);
			    }
			    catch (CannotDeferException cdfex) {
				handleProblem(manipulator, true, 
					      10,
					      new SequesterDirectoryAccessException
					      ("SequesterDirectoryAccessException",
					       "SequesterDirectoryAccessException.MESSAGE",
					       "SequesterDirectoryAccessException.REMEDY",
					       2),
					      "PatchBundleInstaller.FAIL_TO_INSTALL",
                                              SEQUESTER_DIR_NOT_WRITABLE);
			    }
			    break;
			    case 3:
				try {
				    uninstalledList.addIPatch((IPatch)p);
				    manipulator.sequester();	// copy to sequester directory
				    sessionData.addToPatchList(10, p,
								    msgcat.getMessage(NON_INSTALLABLE_PATCH_TYPE,
									    NON_INSTALLABLE_PATCH_TYPE));
				    log.println(this, 6, 
						    p.getPatchID().getPatchID() + ": " + 
						    NON_INSTALLABLE_PATCH_TYPE);
				}
				catch (IOException ioex) {
				    handleProblem(manipulator, true, 
						  10,
						  new SequesterDirectoryAccessException
						  ("SequesterDirectoryAccessException",
						   "SequesterDirectoryAccessException.MESSAGE",
						   "SequesterDirectoryAccessException.REMEDY",
						   2),
						  "PatchBundleInstaller.FAIL_TO_INSTALL",
                                              	  SEQUESTER_DIR_NOT_WRITABLE);
				}
				break;
			case 4:
			    uninstalledList.addIPatch((IPatch)p);
			    if (!model.isInteractive()) {
				handleProblem(manipulator, true,
					      7,
					      new PatchIsRiskyException
					      ("PatchIsRiskyException",
					       "PatchIsRiskyException.MESSAGE",
					       "PatchIsRiskyException.REMEDY",
					       2),
					      "PatchBundleInstaller.PATCH_IS_RISKY",
					      RISKY_PATCH + " " + p.getPatchID().getPatchID());
			    }
			    else {
				// interactive session: a patch that is not discontinued,
				// nonstandard, pointpatch or obsolete is disallowed
				if (!pp.isDiscontinued() &&
				    !pp.isNonstandard() &&
				    !pp.isPointpatch() &&
				    !pp.isObsolete()) {
				    String errorCode;
				    if (pp.isInteractive()) {
					errorCode =
					    "PatchBundleInstaller.PATCH_INTERACTIVE";
				    }
				    else {
					errorCode =
					    "PatchBundleInstaller.PATCH_INVALID";
				    }
				    disallowedPatches.addElement(p.getPatchID().getPatchID());
				    handleProblem(manipulator, true,
						  0,
						  new InvalidPatchTypeException
						  ("InvalidPatchTypeException",
						   "InvalidPatchTypeException.INTERACTIVE_MESSAGE",
						   "InvalidPatchTypeException.INTERACTIVE_REMEDY",
						   5),
						  errorCode,
						  NO_INSTALL_ALLOWED + " " + p.getPatchID().getPatchID());
				}
				else {
				    // risky patch in an interactive session
				    handleProblem(manipulator, true,
						  7,
						  new PatchIsRiskyException
						  ("PatchIsRiskyException",
						   "PatchIsRiskyException.INTERACTIVE_MESSAGE",
						   "PatchIsRiskyException.INTERACTIVE_REMEDY",
						   2),
						  "PatchBundleInstaller.PATCH_RISKY_INTERACTIVE",
						  NO_INSTALL_ALLOWED + " " + p.getPatchID().getPatchID());
				}
			    }
			    break;
			default:
			    // unknown strategy
			    uninstalledList.addIPatch((IPatch)p);
			    handleProblem(manipulator, true,
					  7,
					  new PatchIsRiskyException
					  ("PatchIsRiskyException",
					   "PatchIsRiskyException.MESSAGE",
					   "PatchIsRiskyException.REMEDY",
					   4),
					  "PatchBundleInstaller.RISKY_PATCH_TYPE",
					  RISKY_PATCH  + " " + p.getPatchID().getPatchID());
			}
		    }
		    catch(NoManipulatorException nmiex) {
			uninstalledList.addIPatch((IPatch)p);
			// handle the case where the correct manipulator
			// is not found
			handleProblem(new Manipulator(), true,
				      10,
				      new InvalidPatchTypeException
				      ("InvalidPatchTypeException",
				       "InvalidPatchTypeException.MESSAGE",
				       "InvalidPatchTypeException.REMEDY",
				       4),
				      "PatchBundleInstaller.INVALID_PATCH_TYPE",
				      NON_INSTALLABLE_PATCH_TYPE + " " + 
				      p.getPatchID().getPatchID());
		    }
		    catch(NoSuchImageException nseex) {
			uninstalledList.addIPatch((IPatch)p);
			// handle the case where the patch image is not found
			handleProblem(new Manipulator(), true,
				      0,
				      new PatchNotFoundException
				      ("PatchNotFoundException",
				       "PatchNotFoundException.MESSAGE",
				       "PatchNotFoundException.REMEDY",
				       4),
				      "Installer.NO_PATCH_IMAGE",
				      "The installer cannot find the patch. " +
				      p.getPatchID().getPatchID());
		    }
		    // Counted for every patch that reached its manipulator, whatever the outcome; a
		    // NoSuchPatchException skips both this count and the progress event.
		    numberOfPatchesProcessed++;
		}
		// dispatch progress events to interested listeners
		dispatchProgressEvent();
	    }
	    catch (NoSuchPatchException noPatchEx) {
	        log.printStackTrace(this, 2, noPatchEx);
	    }
	}
	log.println(this, 7, "PatchBundleInstaller: Done with all patches.");
	// dispatch progress events to interested listeners
	dispatchProgressEvent();

        //takes care of downloadSummaryFile
        File to = null;
	File source = null;
        File[] downloadedFiles = sourceDirectory.listFiles();
	FileInputStream downloadSummaryFileInputStream = null;
        FileOutputStream downloadSummarySequesterFileOutputStream = null;
	byte[] buf = null;
	if (downloadedFiles != null) {
		downloadSummaryFileInputStream = null;
        	downloadSummarySequesterFileOutputStream = null;
		buf = new byte[1024 * 16];
	} else {
	    log.println(this, 4,"No download summary file to be sequestered.");
	}
	// Files in the source directory whose names contain "patchpro_dnld_" are copied into the
	// sequester directory, then the source is deleted; if the delete fails the copy stays and the
	// message says copied rather than moved.
	for (int i = 0; (downloadedFiles != null) && i < downloadedFiles.length; i++) {
	    String downloadedFileName = downloadedFiles[i].getName();
	    String downloadedFilePath = downloadedFiles[i].getPath();
	    // put the download summary file in the sequester directory
            if (downloadedFileName.indexOf("patchpro_dnld_") != -1) {
                File downloadSummaryFileInSourceDir = new File(downloadedFilePath);
                if (downloadSummaryFileInSourceDir.exists()) {
                    boolean copied = false;
                    try {
                    	downloadSummaryFileInputStream = 
            		null;
			downloadSummarySequesterFileOutputStream = 
            		null;
            		to = new File(sequesterDirectory.getPath()+
			        File.separator+downloadedFileName);
            		if (!to.exists()) {
            			to.createNewFile();
			}
            		downloadSummaryFileInputStream =
            			new FileInputStream(downloadSummaryFileInSourceDir.getPath());
             		downloadSummarySequesterFileOutputStream = 
			    new FileOutputStream(to.getPath());
		    	while (true) {
			    	int bytesRead = downloadSummaryFileInputStream.read(buf, 0, buf.length);
			    	if (bytesRead == -1) break;
				downloadSummarySequesterFileOutputStream.write(buf, 0, bytesRead);
		    	}
			copied = true;
    		    } catch (IOException e) {
			log.printStackTrace(this, 2, e);
    		    } catch (Exception exception) {
			log.printStackTrace(this, 2, exception);
    		    } finally {
            		try {
                	    if (downloadSummaryFileInputStream != null) {
                    		downloadSummaryFileInputStream.close();
			    }
            		} catch (IOException e) {}
            			try {
                		if (downloadSummarySequesterFileOutputStream != null) {
                    		    downloadSummarySequesterFileOutputStream.close();
			        }
            	        } catch (IOException e) {}
    	            }
    	            // The source file is deleted only after the copy above completed, so a
    	            // failed copy leaves the summary file in place.
    	            if (copied && downloadSummaryFileInSourceDir.delete()) {
	    	        System.out.println(downloadSummaryFileInSourceDir.getPath() + " " + 
			    msgcat.getMessage("PatchBundleInstaller.moved","has been moved to") + " " + to.getPath());
		    } else if (copied) {
	    		System.out.println(downloadSummaryFileInSourceDir.getPath() + " " + 
			    msgcat.getMessage("PatchBundleInstaller.copied","has been copied to") + " " +
				to.getPath());
    		    }
		}
	    }
	}

        // The file is overwritten on every run that has at least one disallowed patch, one patch
        // ID per line; on runs with none, an older file is left in place.
        if (disallowedPatches.size() > 0) {
	    // write all disallowed patches to a file in the source dir
	    File disallowedPatchesFile = new File(this.sourceDirectory, 
						  DISALLOWED_PATCHES_FILE);
            try {
		FileOutputStream fos = new FileOutputStream(disallowedPatchesFile);
		PrintStream ps = new PrintStream(fos);
		Enumeration ids = disallowedPatches.elements();
		while(ids.hasMoreElements()) {
		    ps.println(ids.nextElement());
			}
		ps.close();
		fos.close();
                System.out.println(
                    " \n" +
                    msgcat.getMessage("PatchBundleInstaller.disallowedFile",
                    "ID's of the patches that are disallowed by the installation policy have been \n" +
                    "written to file") + "\n\t" + disallowedPatchesFile.getPath() + "\n" +
                    msgcat.getMessage("PatchBundleInstaller.disallowedInstruction", new String [] {disallowedPatchesFile.getPath()},
                    "Please use \n\tsmpatch add -x idlist=<patch_list_file> \nto install these patches."));
	    }
	    catch (IOException e) {
                System.err.println("Failed when writing to file " + disallowedPatchesFile.getPath() + ":" +
                                    e.getMessage());
		}
	    } 
	dispatchDoneEvent();
	// return the patches that were not installed
	PatchList rval = null;
	// If the session cannot supply the patches not installed, an empty list is returned, which
	// callers cannot tell apart from all patches being installed.
	try {
	    rval = (PatchList)sessionData.getPatchesNotInstalled();
	}
	catch (Exception e) {
	    rval = new PatchListImpl();
	}
	return rval;
    }

    /**
    * Returns a collection of PatchProExceptions encountered during the
    * patch installation process.
    *
    * @return the collection of PatchProExceptions kept in the session data
    */
    public Collection getPatchProExceptions() {
	return exceptionRepository;
    }

    /**
     * Returns a percentage of patch installation.
     * 
     * @return percentage of installation done
     */
    public Percentage installProgress() {
	float p = 100;
	// with no patches to install, report 100 percent
	if (numberOfPatchesToInstall != 0) {
	    // numberOfPatchesProcessed is never reset between calls to install, while the total is
	    // replaced, so reusing this installer can push the ratio past 100.
	    p = ((float)numberOfPatchesProcessed / 
                (float)numberOfPatchesToInstall) * 100;
	}
	Percentage progress;
	try {
	    progress = new Percentage((int) p);
	}
	catch (Exception ignored) {
	    log.println(this, 4,
			    "PatchBundleInstaller.getPatchInstallProgress(): " +
			    "Unable to create a Percentage from " + p + ".");
	    // Falls back to 100 if Percentage rejects the value, as it may once processed exceeds the
	    // total after several calls to install on one instance.
	    progress = new Percentage ((int) 100);
	}

	return progress;
    }

    // Dispatches install progress events to all the listeners that are
    // interested. Watch for the race condition of the listener list being
    // modified while we are dispatching events.
    private void dispatchProgressEvent() {
	InstallPatchEvent ee = null;
	InstallPatchListener l = null;
	// Dispatching while holding the listener lock keeps the list from changing mid-loop; a
	// listener that calls addListener or removeListener from another thread during the callback
	// waits until dispatch ends.
	synchronized (listeners) {
	    for (int i = 0; i < listeners.size(); i++) {
	    	l = (InstallPatchListener)(listeners.elementAt(i));
    	    	l.installPatchProgress(new InstallPatchEvent(this));
	    }
	}
    }

    // Dispatches execute done events to all the listeners that are
    // interested. Watch for the race condition of the listener list being
    // modified while we are dispatching events.
    private void dispatchDoneEvent() { 
	InstallPatchEvent ee = null;
	InstallPatchListener l = null;
	synchronized (listeners) {
	    for (int i = 0; i < listeners.size(); i++) {
	    	l = (InstallPatchListener)(listeners.elementAt(i));
    	   	l.installPatchDone(new InstallPatchEvent(this));
	    }
	}
    }
 
    // dispatches execute failed events to all the listeners that are
    // interested. Watch for the race condition of the listener list being
    // modified while we are dispatching events.
    private void dispatchFailedEvent(String message) { 
	InstallPatchEvent ee = null;
	InstallPatchListener l = null;
	synchronized (listeners) {
	    for (int i = 0; i < listeners.size(); i++) {
	    	l = (InstallPatchListener)(listeners.elementAt(i));
		l.installPatchFailed(new InstallPatchEvent(this, message));
	    }
	}
    }
 
    private void addToPatchList(int whichList, Patch p, String message) {
        sessionData.addToPatchList(whichList, p, message);
    }

    // puts patch p onto two individual patch lists.
    private void addToPatchList(int whichList1, int whichList2, Patch p,
				String message) {
        sessionData.addToPatchList(whichList1, p, message);
        sessionData.addToPatchList(whichList2, p, message);
    }

    // untar the bundle file
    private void extractBundle(File bundle) {
	SunOSTarFileHandler tarHandler = new SunOSTarFileHandler();
	try {
	    tarHandler.extract(bundle.getPath(), bundle.getPath(),
			       "patchesBundle.tar", false);
	}
	catch (TarFileHandlerFailedException tfhfex) {
	    // ignore this one
	}
    }

    // check dependency before installing the patches.
    private boolean checkPatchDependencies(HostSpecificInterpreter interpreter, Patch p) {
	log.println(this, 7,
        "Checking patch dependencies for: " + p.getPatchID().getPatchID());
	// get Patch Info of this patch
	PatchInfo patchInfo = p.getPatchInfo();
	if (patchInfo == null) {
	    log.println(this, 3,
                        p.getPatchID().getPatchID() + ": " + 
                        INTERNAL_SYSTEM_DATA_NOT_VALID +
                        ": patchInfo is null");
            return false;
	}
	// get dependency information
	String	dep = patchInfo.getRequires();
	String[] requiresList = null;
	// A requirement string without parentheses is taken as a plain whitespace-separated list of
	// patch IDs; one with parentheses is an expression handed to the interpreter, and a parse
	// error refuses the patch.
	if (dep.indexOf("(") == -1) {
	    StringTokenizer tk = new StringTokenizer(dep);
	    requiresList = new String[tk.countTokens()];
	    
	    for (int i=0; i<requiresList.length; i++){
		requiresList[i] = tk.nextToken();
	    }
	}
	else {
	    try {
		requiresList = interpreter.getPatchList(dep);
	    }
	    catch (ParseError e) {
		log.printStackTrace(this, 3, e);
		return false;
            }
	}
	// proceed to test each required patch ID
	// whether it is in the uninstalled list
	for (int i = 0; i < requiresList.length; i++) {
	    // A requirement is refused only if the required patch is already on the uninstalled list;
	    // a requirement that is simply missing from this run passes.
	    if (uninstalledList.getIPatchByIDString(requiresList[i]) != null) {
		log.println(this, 4,
			    p.getPatchID().getPatchID() + ": " + 
			    REQUIRED_PATCH_REVOKED + " " + requiresList[i]);
		return false;
	    }
	}

	return true;
    }

    private boolean allPatchTypesAreAllowed(Vector patchTypesList,
			                    Vector allowedPatchTypes)
    {
        for (int i = 0; i < patchTypesList.size(); i++) {
            if (!allowedPatchTypes.contains(patchTypesList.elementAt(i))) {
		return false;
            }
        }
	return true;
    }

    // do the install.
    private void installPatch(Manipulable manipulator) 
	throws InstallFailedException 
    {
	Installable installer = null;
	Patch p = manipulator.getPatch();
	Thread workerThread = null;
	// Both flags are reset for every patch; otherwise the result of the previous patch would end
	// the wait loop at once or mark this patch as failed.
	thisPatchInstallDone = false;
	thisPatchInstallFailed = false;
	try {
	    installer = manipulator.getInstaller();
	    // run it in the worker thread
	    workerThread = new Thread(installer);
	    // The listener is registered before start() so a done or failed callback from the worker
	    // cannot arrive unseen.
	    installer.addListener(this);
	    workerThread.start();
	    // wait for the installation to complete one way or the other
	    while (!thisPatchInstallDone) {
	        try { Thread.sleep(1000); }
		    catch (InterruptedException ie) {}
	    }
	    installer.removeListener(this);
	    if (workerThread != null) {
		try { workerThread.join(); }
		catch (InterruptedException ie) {}
	    }
	    // A failure reported through a callback becomes a PatchInstallFailedException built from
	    // the installer's own failure, and is handled by the catch below like one thrown directly.
	    if (thisPatchInstallFailed) {
		PatchInstallFailedException pifex =
			new PatchInstallFailedException
			(installer.getFailure().getMessage());
                throw pifex;
            }	
	    System.out.println(p.getPatchID().getPatchID() + 
		    " " + msgcat.getMessage("PatchBundleInstaller.applied", "has been applied."));

	    log.println(this, 7,
			"Just invoked installPatch for: " +
			p.getPatchID().getPatchID());
	    // record the patch as installed, and in the audit trail that undo reads
	    sessionData.addToPatchList(9, p, "");
	    AuditManager.getInstance().installConfirm(installer.getAuditRecord());
	}
	catch (InstallFailedException ifex) {
	    recordInstallFailedException(ifex, p);
	    uninstalledList.addIPatch((IPatch)p);
	    if (ifex instanceof PatchInstallFailedException) {
		log.println(this, 1,
			    FAIL_TO_INSTALL + " " +
			    p.getPatchID().getPatchID() + "\n\n" +
			    "patchadd utility" + " " + "failed. " +
			    "Reason code :" +
			    ((PatchInstallFailedException)ifex).getReasonCode()
			    + "\n" + ifex.getMessage());
	    }
	    else {
		log.println(this, 1,
			    FAIL_TO_INSTALL + " " + p.getPatchID().getPatchID());
            }
	    dispatchFailedEvent(PatchProLog.createMessage(1,
		    msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL", "Fail to install a patch.") + " " +
							  p.getPatchID().getPatchID()));
	    log.printStackTrace(this, 7, ifex);
	}
	catch (AuditTransactionException ate) {
	    log.println(this, 1, "Failed to record the patch installation in audit record. " +
			p.getPatchID().getPatchID());
	    dispatchFailedEvent(PatchProLog.createMessage(1,
		    msgcat.getMessage("PatchBundleInstaller.FAIL_TO_AUDIT", "Fail to audit installation of patch.") + " " +
							  p.getPatchID().getPatchID()));
	    log.printStackTrace(this, 7, ate);
	}
	finally {
            if (installer != null) {
                installer.removeListener(this);
	    }
        }
    }

    // handleProblem: this is handling the case where the correct
    // manipulator is not found
    private void handleProblem(Manipulable manipulator) {
	handleProblem(manipulator, true,
			      10,
			      new InvalidPatchTypeException
			      ("InvalidPatchTypeException",
			       "InvalidPatchTypeException.MESSAGE",
			       "InvalidPatchTypeException.REMEDY",
			       4),
			      "PatchBundleInstaller.INVALID_PATCH_TYPE",
			      INVALID_PATCH_TYPE);
    }

    // handleProblem: case without a patch
    private void handleProblem(boolean logException,
	    		   PatchProException ppexception, 
	    		   String code, 
			   String logMessage) {
	// No manipulator means no patch: nothing goes onto a status list and the -1 destination is
	// never used; the exception is only recorded, logged and, if asked, dispatched.
	handleProblem((Manipulator)null, logException, -1, ppexception, 
		      code, logMessage);
    }

    // handleProblem: general case
    private void handleProblem(Manipulable manipulator, 
	    		   boolean logException,
			   int patchStatusDestination,
			   PatchProException ppexception, 
			   String code, 
			   String logMessage) {
	String message = "";
	// Any reported problem marks the whole run as failed, including problems from the early
	// argument checks.
	bundleFailed = true;
	Object[] args = null;

	if (manipulator == null) {
		args = null;
	    }
	else {
	    // get the patch which causes trouble out
	    Patch p = manipulator.getPatch();
	    if (p != null) {
		// The ID is passed as the single argument for the localized message.
		String pid = new String("");
		pid += p.getPatchID().getPatchID();
		args = new Object[1];
		args[0] = pid;	
	    // in a non-interactive session the patch is also put on
	    // list 10 and sequestered
	    if (!model.isInteractive()) {
			if  (patchStatusDestination == 10){
			    sessionData.addToPatchList(patchStatusDestination, p, 
			    msgcat.getMessage(code,args,
				"Patch has failed for an unknown reason."));
			}
			else {
		        addToPatchList(patchStatusDestination, 
		               10, p, 
			       msgcat.getMessage(code, args, "Patch has failed for an unknown reason."));
			}
		    // A sequester failure here is dropped so the original problem can still be recorded
		    // and reported.
		    try {
			manipulator.sequester();
		    }
		    catch (IOException ioex) {
			// ignore
		    }
		}
		else {
		    sessionData.addToPatchList(patchStatusDestination, p, 
					       msgcat.getMessage(code, args, 
				 		 "Patch has failed for an unknown reason."));
		}   
	    }
	}
	// prevents multiple error messages from routines which
	// find all patches not installable
	if (warnedNoInstall)
	    return;
	// add the exception to exception repository
	updateExceptionRepository(ppexception);
	log.println(this, ppexception.getSeverity(), logMessage);
	if (logException) {
            if (args != null){
                dispatchFailedEvent(PatchProLog.createMessage
                                  (ppexception.getSeverity(),
                                   msgcat.getMessage(code, args, 
                                                      "Patch install has failed for an unknown reason.")));
            } else {
                 dispatchFailedEvent(PatchProLog.createMessage
                                  (ppexception.getSeverity(),
                                    msgcat.getMessage(code, 
                                                      "Patch install has failed for an unknown reason.")));
            }
	}
    }

    // records the reason why patchadd failed
    private void recordInstallFailedException(InstallFailedException ifex, 
					      Patch p) 
    {
	if (ifex instanceof PatchInstallFailedException) {
            PatchInstallFailedException pifex = 
		(PatchInstallFailedException)ifex;
            // obtain the number of the reason why the patch failed
	    // to install
            int reasonCode = pifex.getReasonCode();
            // Reason codes 2, 3, 9 and 18 put the patch on list 8 with a specific cause; any other
            // code goes to list 7 as a general failure.
            switch (reasonCode) {
            case 2: // patch duplicate detection
                addToPatchList(8, p, PATCHADD_PATCH_ALREADY_APPLIED);
                updateExceptionRepository(
		    new DuplicatePatchException
		    ("DuplicatePatchException",
		     "DuplicatePatchException.MESSAGE",
		     "DuplicatePatchException.REMEDY", 3));
		break;
            case 3: // patch installed as non-root
                addToPatchList(8, p, PATCHADD_NON_ROOT_UID);
                updateExceptionRepository(
		    new NonRootUserException
		    ("NonRootUserException",
		     "NonRootUserException.MESSAGE",
		     "NonRootUserException.REMEDY", 3));
		break;
            case 9: // problem with /usr/sbin/pkgadd
                addToPatchList(8, p, PATCHADD_PKGADD_NOT_FOUND);
                updateExceptionRepository(
		    new SunOSPkgaddAccessException
		    ("SunOSPkgaddAccessException",
		     "SunOSPkgaddAccessException.MESSAGE",
		     "SunOSPkgaddAccessException.REMEDY", 3));
		break;
            case 18: // file system space
                addToPatchList(8, p, PATCHADD_NOT_ENOUGH_SPACE);
                updateExceptionRepository(
		    new InsufficientFileSystemSpaceException
		    ("InsufficientFileSystemSpaceException",
		     "InsufficientFileSystemSpaceException.MESSAGE",
		     "InsufficientFileSystemSpaceException.REMEDY", 3));
		break;
	    default: // other error
                addToPatchList(7, p, FAIL_TO_INSTALL);
		updateExceptionRepository(
		    new PatchInstallException
		    ("PatchInstallException",
		     "PatchInstallException.MESSAGE",
		     "PatchInstallException.REMEDY", 3));
		break;
	    }
	}
    }

    private void updateExceptionRepository(PatchProException exception) {
	// Relies on the exception's equals, so whether repeats of the same kind collapse into one
	// entry depends on that class.
	if (!exceptionRepository.contains(exception)) {
	    exceptionRepository.add(exception);
	}
    }

    // Implementation of ManipulatorListener
    public void manipulatorProgress(ManipulatorEvent e) {
	dispatchProgressEvent();
    }

    public void manipulatorDone(ManipulatorEvent e) { 
	// Ends the wait loop in installPatch; failure handlers set the same flag together with
	// thisPatchInstallFailed.
	thisPatchInstallDone = true;
    }
 
    public void manipulatorFailed(InstallerEvent e)  { 
	// The event source is cast to Installable, so this overload expects events raised by an
	// installer; getFailure() is called on it.
	Exception ne = ((Installable)e.getSource()).getFailure();
	thisPatchInstallDone = true;
	thisPatchInstallFailed = true;
	dispatchFailedEvent(ne.getMessage());
    }

    public void manipulatorFailed(RemoverEvent e) { 
	thisPatchInstallDone = true;
	thisPatchInstallFailed = true;
	dispatchFailedEvent("Received a Remover event.");
    }

    public void manipulatorFailed(VerifierEvent e) { 
	thisPatchInstallDone = true;
	thisPatchInstallFailed = true;
	dispatchFailedEvent("Received a Verifier event.");
    }

    public void manipulatorFailed(ManipulatorEvent e) { 
	thisPatchInstallDone = true;
	thisPatchInstallFailed = true;
	dispatchFailedEvent("Received a Manipulable event.");
    }

}
