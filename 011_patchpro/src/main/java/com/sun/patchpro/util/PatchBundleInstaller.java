/*
 * Installs a list of patches on a host, or on a zone under it, and reports the outcome through
 * numbered patch lists in the session data, an exception repository and InstallPatchListener
 * events. A caller runs initialize(host) to bind the session data, registers listeners, then calls
 * install. install checks the source, backout and sequester directories and walks the list in
 * order. For each patch it checks the patch's requirements against patches that already failed in
 * this run, then lets the patch's manipulator pick a strategy: install now, defer, sequester or
 * refuse. Immediate installs run on their own thread and report back through the
 * ManipulatorListener callbacks, which set flags that installPatch polls; every problem path ends
 * in handleProblem.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.database.FirmwareImageAuditRecord;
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
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Per-run state lives in instance fields (counters, flags, directories, uninstalledList), and the
 * install thread signals this object through the listener callbacks, so one install call is
 * expected to finish before another starts on the same instance.
 */
public final class PatchBundleInstaller implements ManipulatorListener {

  // Message Keys, Messages and Remedies
  static final String
    SEQUESTER_DIR_NOT_WRITABLE =
      "Sequester directory is not writable.",
    BACKOUT_DIR_NOT_WRITABLE =
      "Backout directory is not writable.",
    EMPTY_PATCH_LIST =
      "Empty patch list.",
    EMPTY_PATCH_BUNDLE =
      "Empty patch bundle was detected.";
  /**
   * These English strings serve as fallback text: most calls pass a catalog key to
   * msgcat.getMessage with one of these as the default. A few, such as
   * DEFERRED_INSTALLABLE_PATCH_TYPE and NON_INSTALLABLE_PATCH_TYPE, are themselves passed as the
   * catalog key.
   */
  public static final String
    FAIL_TO_INSTALL =
      "Failed to install a patch.",
    FAIL_TO_AUDIT =
      "Failed to record the patch installation in audit record.",
    FAILED_TO_VALIDATE_SIGNATURE = "Failed to validate the digital signature(s) for:";
  static final String
    INTERNAL_SYSTEM_DATA_NOT_VALID =
      "Internal system data is not valid.",
    INVALID_ARGUMENT_LIST =
      "Invalid argument list.",
    INVALID_HOST =
      "Invalid host.",
    INVALID_PATCH_BUNDLE_FILE_NAME =
      "Specified filename for the patch bundle is invalid.",
    INVALID_PATCH_TYPE =
      "Cannot determine patch type.",
    NO_INSTALL_ALLOWED =
      "Policy does not allow installation of patches.";
  /**
   * The first two constants hold the same text, but each is also used as its own catalog key in
   * the defer and sequester cases, so the localized wording can differ; the defer case supplies
   * its own fallback sentence.
   */
  public static final String
    NON_INSTALLABLE_PATCH_TYPE =
      "Patch type not installable in this case.",
    DEFERRED_INSTALLABLE_PATCH_TYPE =
      "Patch type not installable in this case.",
    PATCH_REQT_NOT_MET =
      "Patch requirement for this patch is not met. ";
  static final String
    PATCH_NOT_SELECTED =
      "The patch is not selected.",
    PATCH_SOURCE_DIR_NOT_VALID =
      "Invalid patch source directory.",
    REQUIRED_PATCH_REVOKED =
      "Required patch has been revoked. ",
    PROBLEM_EXTRACTING_PATCHES =
      "Problem extracting patches from patch bundles.",

    RISKY_PATCH =
      "Recognized a discontinued, obsolete or point patch.";
  public static final String
    PATCHADD_PATCH_ALREADY_APPLIED =
      "Patch is already present.",
    PATCHADD_NON_ROOT_UID =
      "Not allowed to apply patches as non-root user.",
    PATCHADD_PKGADD_NOT_FOUND =
      "Not able to access /usr/sbin/pkgadd.",
    PATCHADD_NOT_ENOUGH_SPACE =
      "Not enough file system space for patch installation.",
    PROBLEM_INSTALLING_PATCH =
      "Problem installing patch.";
  public static final String
    NO_SEQUESTER_SPECIFIED =
      "No sequester directory has been specified.";


  /**
   * thisPatchInstallDone and thisPatchInstallFailed link the install thread to installPatch:
   * installPatch clears both before starting a thread, the manipulatorDone and manipulatorFailed
   * callbacks set them, and installPatch polls the first and then reads the second.
   */
  boolean thisPatchInstallDone = false,
          thisPatchInstallFailed = false,
          debug = false,
          smpatch = false,
          installAuthenticate = true;
  /**
   * Both counters feed installProgress; a patch counts as processed once its dependency check
   * fails or its strategy has been handled.
   */
  int numberOfPatchesToInstall = 0,
      numberOfPatchesProcessed = 0;
  /**
   * Set to true by every call to handleProblem, whatever the severity; install does not reset it.
   */
  boolean bundleFailed = false;
  /**
   * sourceDirectory is stored only after install has checked that it exists. backoutDirectory may
   * stay null. sequesterDirectory keeps any earlier value and otherwise comes from a property.
   */
  File sourceDirectory,
       backoutDirectory,
       sequesterDirectory;

  /**
   * Catalog lookups take a key plus a fallback string, so missing keys still yield readable text.
   */
  LocalizedMessages msgcat;
  /**
   * Only uninstalledList is created here; the other lists stay null. uninstalledList collects
   * patches that failed to install or had no usable manipulator, and checkPatchDependencies
   * consults it. A failed patch therefore blocks later patches that require it, but only if it
   * comes earlier in the install list.
   */
  PatchListImpl installedList,
                sequesteredList,
        deferredList,
                failedInstallList,
                unexpectedPropertyList,
                uninstalledList = new PatchListImpl();
  PatchProLog log;
  PatchProProperties properties;
  /**
   * Stays null unless authentication is required and the utility was built without error; it is
   * handed to every manipulator and installer created for a patch.
   */
  SignatureValidationUtil validationUtility = null;
  /**
   * Guarded by synchronizing on the Vector itself, both when listeners are added or removed and
   * when events are sent.
   */
  Vector listeners;
    /**
     * Bound in initialize from the session data; updateExceptionRepository and
     * getPatchProExceptions rely on it being set first.
     */
    Vector exceptionRepository;
  SessionData sessionData;

  /**
   * Once the policy refusal has been reported, this flag makes handleProblem stop adding
   * exceptions, logging and sending failure events for the rest of the run.
   */
  private boolean warnedNoInstall = false;
  /**
   * Receives confirmations of successful installs and the list of deferred patches at the end of
   * install.
   */
  private AuditManager auditManager;
  /**
   * Stored by install; handleProblem and the strategy switch use its isInteractive answer to
   * decide how problems are filed.
   */
  private PatchPro model;
  /**
   * Constructor for the object.
   */
  public PatchBundleInstaller() throws Exception {

    // Initialize some common stuff before using it.
    properties = PatchProProperties.getInstance();
    // The locale comes from the shared properties, so every message this object produces follows
    // the configured locale.
    msgcat = new LocalizedMessages(properties.getLocale());
    // Only the exact lowercase string "true" enables debugging; "TRUE" or "yes" leave it false.
    debug = properties.getProperty("patchpro.debug", "false").equals("true");

    // Initialize logging.
    log = PatchProLog.getInstance();

    // A logger that cannot be set up only prints a stack trace; construction continues with
    // whatever logger PatchProLog already had.
    try {
      String loggername = properties.getProperty("patchpro.log.file", "system");
      log.setLogger(new ApplicationLog(loggername));
    } catch (Exception e) {
      // let log exceptions pass through
      e.printStackTrace();
    }
    
    installAuthenticate = properties.getProperty("patchpro.patch.install.authenticate", "true").equals("true");
    auditManager = AuditManager.getInstance();

    listeners = new Vector();

    // The signature utility is built only when the properties say authentication is required; both
    // failure cases leave validationUtility null and are logged rather than thrown.
    if (properties.installAuthenticationRequired()) {

      try {
        validationUtility = SignatureValidationUtil.getValidationUtility(properties,validationUtility);
      } catch (NoKeystorePresentException e) {
        // The exception's message is used as the catalog key, with the English sentence as
        // fallback. listeners was created above, so the dispatch has a list to walk.
        dispatchFailedEvent(PatchProLog.createMessage(3,
                              msgcat.getMessage(e.getMessage(),"patchpro.security.kslocation is not defined or file does not exist.")));
                      log.println(this,
                                  3,
                                  PatchProLog.createMessage(3, e.getMessage()));
             } catch (NoSigningCertException e) {
                      dispatchFailedEvent(PatchProLog.createMessage(3,
                              msgcat.getMessage(e.getMessage(),"Failed to create the signature validation utility")));
                      log.println(this,
                                  3,
                                  PatchProLog.createMessage(3, e.getMessage()+":"+ e.getSigningCertAlias()));
             }
    }

  }

  /**
   * Takes the session data and exception repository from the host.
   */
  protected void initialize(Host host) {
    // Set aside some session data to make results available to other classes.
    sessionData = host.getSessionData();
        // Must run before install: install reads the interpreter and patch lists from sessionData,
        // and handleProblem writes to exceptionRepository.
        exceptionRepository = (Vector)sessionData.getPatchProExceptions();


  }

       /**
   * Add a listener to listen for patch bundle installation events.
   *
   * @param l the listener
   */
  public void addListener(InstallPatchListener l) {
    // Uses the same lock as the dispatch methods, so a listener added during a dispatch is seen
    // only by later events.
    synchronized(listeners) {
      listeners.addElement(l);
    }
  }

  /**
   * Remove a listener from this class.
   *
   * @param l the listener
   */
  public void removeListener(InstallPatchListener l) {
    synchronized(listeners) {
      listeners.removeElement(l);
    }
  }


  /**
   * Method for installing a patch bundle to localhost
   */
  public PatchList install(Host host, PatchList patchList, File sourceDirectory, File backoutDirectory,PatchPro model) {

    // A null zone makes the physical host both the control host and the install target.
    return install(host, null, patchList, sourceDirectory, backoutDirectory, model);
  }


  /**
   * Method for installing a patch bundle, optionally into a zone.
   */
  public PatchList install(Host physicalctl, Host zone, PatchList patchList, File sourceDirectory, File backoutDirectory,PatchPro model) {

    // Kept in a field because handleProblem, called from many places, also needs the interactive
    // setting.
    this.model = model;

    // Use this flag to decide whether to show the patch installation progress.
    smpatch = properties.getProperty("smpatch.request", "false").equals("true");

    // An empty or null list is not treated as an error: listeners get a done event, no exception
    // is recorded, and the same list (possibly null) is returned.
    if(patchList==null || patchList.size()<=0){
      // Special case of no patches to install:
      // Do NOT push an exception event.
      // Do call- dispatchDoneEvent()
      dispatchDoneEvent();
      log.println(this, 4, EMPTY_PATCH_LIST);

      return patchList;
    }

    // Checked before the field is assigned, so a failed check leaves any earlier sourceDirectory
    // in place.
    if(sourceDirectory==null || !sourceDirectory.exists()){
      handleProblem(true,
                    new InvalidPatchSourceDirectoryException("InvalidPatchSourceDirectoryException",
                                                             "InvalidPatchSourceDirectoryException.MESSAGE",
                                                             "InvalidPatchSourceDirectoryException.REMEDY",
                                                             2),
                    "PatchBundleInstaller.PATCH_SOURCE_DIR_NOT_VALID",
                    PATCH_SOURCE_DIR_NOT_VALID);
      return patchList;
    }else{
      this.sourceDirectory = sourceDirectory;
    }

    // A missing host is reported directly as a failure event and log line; unlike the directory
    // checks, it adds nothing to the exception repository.
    if(physicalctl==null){
      dispatchFailedEvent(PatchProLog.createMessage(3,
                                                    msgcat.getMessage("PatchBundleInstaller.INVALID_HOST", INVALID_HOST)));
      log.println(this, 3, INVALID_HOST);
      return patchList;
    }

    // A missing backout directory is created; an existing path must be a writable directory or
    // install stops with a backout access problem.
    this.backoutDirectory = backoutDirectory;
    if(backoutDirectory!=null){
      if(!backoutDirectory.exists()){
        backoutDirectory.mkdirs();
      }else{
        if(!backoutDirectory.isDirectory() || !backoutDirectory.canWrite()){
          handleProblem(true,
                        new BackoutDirectoryAccessException("BackoutDirectoryAccessException",
                                                            "BackoutDirectoryAccessException.MESSAGE",
                                                            "BackoutDirectoryAccessException.REMEDY",
                                                            2),
                        "PatchBundleInstaller.BACKOUT_DIR_NOT_WRITABLE",
                        BACKOUT_DIR_NOT_WRITABLE);
          return patchList;
        }
      }
    }

    // The sequester directory defaults to the patchpro.patch.sequester.directory property. When
    // that property is missing, the directory stays null and is reported below.
    String sequesterPath = properties.getProperty("patchpro.patch.sequester.directory");
    // The field is tested, not a parameter: a directory set on an earlier run is reused. Otherwise
    // the property is used. For example, with no earlier value and no property set, the result is
    // null and install stops below.
    this.sequesterDirectory = (sequesterDirectory!=null)?sequesterDirectory:
      ((sequesterPath!=null)?new File(sequesterPath):null);

    if(sequesterDirectory==null){
      handleProblem(true,
                    new SequesterDirectoryAccessException("SequesterDirectoryAccessException",
                                                          "SequesterDirectoryAccessException.MESSAGE",
                                                          "SequesterDirectoryAccessException.REMEDY",
                                                          2),
                    "PatchBundleInstaller.NO_SEQUESTER_SPECIFIED",
                    NO_SEQUESTER_SPECIFIED);
      return patchList;
    }
    else{
      // Same rule as the backout directory: create a missing directory, reject an existing path
      // that is not a writable directory.
      if(!sequesterDirectory.exists()){
        sequesterDirectory.mkdirs();
      }else{
        if(!sequesterDirectory.isDirectory() || !sequesterDirectory.canWrite()){
          handleProblem(true,
                        new SequesterDirectoryAccessException("SequesterDirectoryAccessException",
                                                              "SequesterDirectoryAccessException.MESSAGE",
                                                              "SequesterDirectoryAccessException.REMEDY",
                                                              2),
                        "PatchBundleInstaller.SEQUESTER_DIR_NOT_WRITABLE",
                        SEQUESTER_DIR_NOT_WRITABLE);
          return patchList;
        }
      }
    }
    // Read from the session data bound in initialize; checkPatchDependencies uses it to parse
    // requirement expressions.
    HostSpecificInterpreter interpreter = sessionData.getInterpreter();

    // A policy refusal does not return. The loop still runs so that each patch's manipulator can
    // pick a strategy such as sequestering. warnedNoInstall then silences repeated reports.
    if(!(properties.installIsAllowed(model.isInteractive()))){
      // Only the interactive case gets a failure event.
      boolean dispatch = true;
      String remedy;
      // Only the interactive case sends a failure event; a non-interactive run records the
      // exception and log line without notifying listeners.
      if(model.isInteractive()){
        remedy = "InvalidPatchTypeException.INTERACTIVE_REMEDY";
      }else{
        remedy = "InvalidPatchTypeException.REMEDY";
        dispatch = false;
      }
      handleProblem(dispatch,
                    new InvalidPatchTypeException("InvalidPatchTypeException",
                                                  "InvalidPatchTypeException.MESSAGE",
                                                  remedy,
                                                  4),
                    "PatchBundleInstaller.NO_INSTALL_ALLOWED",
                    NO_INSTALL_ALLOWED);
      // Set after the call, so this one refusal is still recorded and logged while later
      // handleProblem calls are silenced.
      warnedNoInstall = true;
    }

       // Counts the same list that was checked for emptiness above, so this guard repeats that
       // test before the loop.
       numberOfPatchesToInstall = patchList.size();
       if(numberOfPatchesToInstall<=0){
         handleProblem(true,
                       new PatchBundlesExtractionException("PatchBundlesExtractionException",
                                                           "PatchBundlesExtractionException.MESSAGE",
                                                           "PatchBundlesExtractionException.REMEDY",
                                                           2),
             "none", "numberOfPatchesToInstall ("+numberOfPatchesToInstall+") <= 0");
         return patchList;
       }
       log.println(this,
                  7,
                  "Number of patches to install: "+numberOfPatchesToInstall);

         Enumeration physicalEnum = null;
         Enumeration realizations = null;
         Enumeration hwComponents = null;
         Host updateHost;

         // updateHost is the zone when one is given, else the physical host; it is passed to
         // installPatch for auditing. Manipulator creation still receives both hosts separately.
         if(zone==null){
            updateHost=physicalctl;
         }else{
            updateHost=zone;
        }

       // Patches are handled strictly in list order, which matters because requirement checks only
       // see failures of earlier patches.
       for(int i=0; i<numberOfPatchesToInstall; i++){

      Patch patch = null;
      try{
        Vector v = new Vector();
        patch = patchList.getPatchAt(i);
        // Gathers the hardware components of every realization of the patch into one Vector, so
        // the manipulator sees all of them as a single enumeration.
        realizations = patchList.getIPatchAt(i).getRealizations();
        HardwareComponent hwC;
        while(realizations.hasMoreElements()){
          hwComponents = ((Realization)realizations.nextElement()).getHardwareComponents();
          while(hwComponents.hasMoreElements()){
            hwC = (HardwareComponent)hwComponents.nextElement();
                       v.addElement(hwC);
          }
        }
        // No components gives a null enumeration rather than an empty one, so the manipulator can
        // tell that no hardware applies.
        if(v.size()==0){
          physicalEnum = null;
        }else{
          physicalEnum = v.elements();
        }
      }catch(NoSuchPatchException ex){
        //  Should not happen.  Specified by for() loop.
        log.printStackTrace(this,
                            2,
                            ex);
        // Skipping here also skips both the processed count and the progress event for this index,
        // so installProgress cannot reach 100 percent through this path.
        continue;
      }

      log.println(this,
                  7,
                  "Dealing with patch: "+patch.getPatchID().getPatchID());

      // Pre-manipulator checks
      if(!checkPatchDependencies(interpreter,patch)){
        Manipulator manipulator = null;
        try{
          // The manipulator is built only so handleProblem can read the patch from it. If
          // construction throws, it stays null and handleProblem files nothing on the patch lists.
          manipulator = new Manipulator(patch, physicalctl, (Enumeration)null, validationUtility);
        }catch(NoSuchImageException nsie){}
        catch (IOException ioe) {}
        // dispatch is false, so no failure event is sent for unmet requirements; the exception and
        // log line are still recorded unless warnedNoInstall is set.
        handleProblem(manipulator,
                      false,
                      10,
                      new PatchDependenciesException("PatchDependenciesException",
                                                     "PatchDependenciesException.MESSAGE",
                                                     "PatchDependenciesException.REMEDY",
                                                     5),
                      "PatchBundleInstaller.PATCH_REQT_NOT_MET",
                      PATCH_REQT_NOT_MET+" "+patch.getPatchID().getPatchID());
        // Counted here because this branch does not reach the shared increment at the end of the
        // else branch.
        numberOfPatchesProcessed++;
      }else{

    // This local PatchProperties hides the PatchProProperties field named properties for the rest
    // of the block; case 4 reads the patch's discontinued, nonstandard, point and obsolete flags
    // from it.
    PatchProperties properties = patch.getPatchInfo().getProperties();
    PatchContents patchContents = patch.getPatchContents();

              // Invoke a manipulator for the patch
           try{
                // Can throw NoManipulatorException or NoSuchImageException; both are caught at the
                // end of this try and put the patch on uninstalledList.
                Manipulable manip = patchContents.getManipulator(sourceDirectory, physicalctl, zone, physicalEnum, validationUtility);
              // The strategy depends on the interactive setting: 1 installs now, 2 defers, 3
              // sequesters, 4 handles patches flagged as risky, and any other value is reported as
              // a risky patch type.
              switch(manip.getStrategy(model.isInteractive())){
                case 1: {// Install the patch now.
                    try {
              // installPatch catches its own install failures and records them itself, so the
              // handler below is a second route for failures reported as InstallFailedException.
              installPatch(smpatch, manip, updateHost);
            } catch (InstallFailedException ife) {

              handleProblem(manip,
                            true,
                            8,
                            new PatchInstallException("PatchInstallException",
                                                      "PatchInstallException.MESSAGE",
                                                      "PatchInstallException.REMEDY",
                                                      4),
                            "PatchBundleInstaller.FAIL_TO_INSTALL",
                            patch.getPatchID().getPatchID()+": "+PROBLEM_INSTALLING_PATCH);
            }
                                        break;
                                                }
                case 2:    { // Handle the deferred option.
                try{
                  // If deferral fails, the break inside the catch leaves the switch, so the patch
                  // is not put on list 11 and is reported as a sequester directory problem
                  // instead.
                  manip.defer();
                }catch(CannotDeferException cde){
                          handleProblem(manip,
                                true,
                                10,
                                new SequesterDirectoryAccessException("SequesterDirectoryAccessException",
                                                                              "SequesterDirectoryAccessException.MESSAGE",
                                                                              "SequesterDirectoryAccessException.REMEDY",
                                                                              2),
                                        "PatchBundleInstaller.FAIL_TO_INSTALL",
                                SEQUESTER_DIR_NOT_WRITABLE);
                         break;
                }
                                 // List 11 holds deferred patches; the audit step after the loop
                                 // reads the session's deferred patches.
                                 sessionData.addToPatchList(11, patch,
                                                msgcat.getMessage(DEFERRED_INSTALLABLE_PATCH_TYPE,
                                                                  "Patch will be installed at the next scheduled reboot."));
                log.println(this,
                                 6,
                                 patch.getPatchID().getPatchID()+": "+
                                     DEFERRED_INSTALLABLE_PATCH_TYPE
                                    );
                                break;
                                                }
                case 3: {// Handle the sequestered option.
                                     try {
                       // A sequester I/O error leaves the switch through the catch's break, so the
                       // patch is then filed by handleProblem rather than on list 10 with the
                       // non-installable note.
                       manip.sequester();
                    } catch (IOException ioe) {
                                            handleProblem(manip,
                                    true,
                                    10,
                                                          new SequesterDirectoryAccessException("SequesterDirectoryAccessException",
                                                                                                "SequesterDirectoryAccessException.MESSAGE",
                                                                                                "SequesterDirectoryAccessException.REMEDY",
                                                                                                2),
                               "PatchBundleInstaller.FAIL_TO_INSTALL",
                                    SEQUESTER_DIR_NOT_WRITABLE);
                    break;
                     }
                                   // A sequestered patch goes on list 10 with the non-installable
                                   // note but is not reported as an exception.
                                   sessionData.addToPatchList(10, patch,
                                                msgcat.getMessage(NON_INSTALLABLE_PATCH_TYPE,
                             NON_INSTALLABLE_PATCH_TYPE));
                                  log.println(this,
                          6,
                          patch.getPatchID().getPatchID()+": "+
                                     NON_INSTALLABLE_PATCH_TYPE
                                     );
                                                                    break;
                                }
                // In a non-interactive run every case 4 patch is reported as risky and filed on
                // list 7; handleProblem then also puts it on list 10 and sequesters it.
                case 4: { if(!model.isInteractive()){
                                                 handleProblem(manip,
                                                               true,
                                                               7,
                                                               new PatchIsRiskyException("PatchIsRiskyException",
                                                                                         "PatchIsRiskyException.MESSAGE",
                                                                                         "PatchIsRiskyException.REMEDY",
                                                                                         2),
                                                               "PatchIsRiskyException.MESSAGE",
                                                               RISKY_PATCH+" "+patch.getPatchID().getPatchID()); // Dummy message- actual message is in remedy.
                                               break;
                                                }else{
                                                  // In an interactive run, a patch with none of the
                                                  // four flags set is reported as a policy refusal on
                                                  // list 0 rather than as risky.
                                                  if( !properties.isDiscontinued() &&
                                                     !properties.isNonstandard() &&
                                                     !properties.isPointpatch() &&
                                                     !properties.isObsolete()){
                                                                handleProblem(manip,
                                                                              true,
                                                                              0,
                                                                              new InvalidPatchTypeException("InvalidPatchTypeException",
                                                                                                            "InvalidPatchTypeException.INTERACTIVE_MESSAGE",
                                                                                                            "InvalidPatchTypeException.INTERACTIVE_REMEDY",
                                                                                                            5),
                                                                              "InvalidPatchTypeException.INTERACTIVE_MESSAGE",
                                                                              NO_INSTALL_ALLOWED+" "+patch.getPatchID().getPatchID()); // Dummy message- actual message is in remedy.
                                                                              break;
                                                        }else{
                                                                // A patch with at least one of the flags set is
                                                                // reported with the interactive risky-patch message
                                                                // on list 7.
                                                                handleProblem(manip,
                                                                    true,
                                                                    7,
                                                                    new PatchIsRiskyException("PatchIsRiskyException",
                                                                                              "PatchIsRiskyException.INTERACTIVE_MESSAGE",
                                                                                              "PatchIsRiskyException.INTERACTIVE_REMEDY",
                                                                                              2),
                                                                    "PatchIsRiskyException.INTERACTIVE_MESSAGE",
                                                                    NO_INSTALL_ALLOWED+" "+patch.getPatchID().getPatchID()); // Dummy message- actual message is in remedy.
                                                                    break;

                                                        }
                                                }
                                                }
                                        // Any strategy value other than 1 to 4 is reported as a
                                        // risky patch type on list 7.
                                        default:        {// Handle the failure case.
                                                handleProblem(manip,
                                                              true,
                                                              7,
                                                              new PatchIsRiskyException("PatchIsRiskyException",
                                                                                        "PatchIsRiskyException.MESSAGE",
                                                                                        "PatchIsRiskyException.REMEDY",
                                                                                        4),
                                                              "PatchBundleInstaller.RISKY_PATCH_TYPE",
                                                              RISKY_PATCH+" "+patch.getPatchID().getPatchID());
                                                break;
                                                }
                        }
            }catch(NoManipulatorException nme){
                            // Adding the patch to uninstalledList makes later patches that require
                            // it fail their requirement check.
                            uninstalledList.addIPatch((IPatch)patch);
                            // handleProblem gets a newly constructed Manipulator; patch lists are
                            // updated only if its getPatch returns a patch.
                            handleProblem(new Manipulator(),
                          true,
                          10,
                          new InvalidPatchTypeException("InvalidPatchTypeException",
                                                        "InvalidPatchTypeException.MESSAGE",
                                                        "InvalidPatchTypeException.REMEDY",
                                                        4),
                          "PatchBundleInstaller.INVALID_PATCH_TYPE",
                          NON_INSTALLABLE_PATCH_TYPE+" "+patch.getPatchID().getPatchID());
            } catch (NoSuchImageException e) {
          // A missing patch image is handled like a missing manipulator: the patch blocks its
          // dependants and is reported with severity 3 on list 0.
          uninstalledList.addIPatch((IPatch)patch);
          handleProblem(new Manipulator(),
        				true,
        				0,
        				new PatchNotFoundException("PatchNotFoundException",
        										   "PatchNotFoundException.MESSAGE",
        										   "PatchNotFoundException.REMEDY",
        										   3),
        				"Installer.NO_PATCH_IMAGE",
        				"The installer cannot find the patch. "+patch.getPatchID().getPatchID());
     }

      // Counts every patch that reached the strategy step, including those whose handling failed,
      // so installProgress reflects handled patches rather than successful ones.
      numberOfPatchesProcessed++;
      }

        // Post- install feedback to user.
        dispatchProgressEvent();
       }

       // The final progress event below fires after all lists are complete, so listeners reading
       // the session data then see the full outcome of the run.
       log.println(this,
                   7,
                   "PatchBundleInstaller: Done with all patches.");

       /*
        * Issue the progress event here so that we will have built
               * up lists of what got installed and what did not from the full list.
               */
        dispatchProgressEvent();

       // Record the deferred list of patches for the auditManager if
       // there are any.
       try{
            // NoResultException signals that the session had no deferred list; it is logged and
            // install continues.
            auditManager.setDeferredPatches(sessionData.getPatchesDeferred());
       }catch(NoResultException npe){
            log.println(this,
                        7,
            "PatchBundleInstaller: Deferred patch list was null.");
       }

       // Tidy up: move the download summary files to the sequester directory.
       FileInputStream in = null;
       FileOutputStream out = null;
       File source = null;
       File destination =  null;
       byte[] buffer = new byte[16384];
       int length = 0;
       int i =0;
       // listFiles returns null when the path is not a readable directory, which is logged rather
       // than treated as an error.
       File[] list = sourceDirectory.listFiles();
       String current, currentPath;
       if(list==null){
             log.println(this,
                          4,
                          "No download summary file to be sequestered.");
            }else
             for(i=0; i<list.length;i++){
               current = list[i].getName();
               currentPath = list[i].getPath();
               // Matches the marker anywhere in the file name, so a file whose name only contains
               // "patchpro_dnld_" in the middle is moved too.
               if((current.indexOf("patchpro_dnld_")!=-1)){
                 source = new File(currentPath);
                 if(source.exists()){
                     try{
                           in = null;
                           out = null;
                           // The copy keeps the file name and goes into the sequester directory
                           // resolved at the start of install.
                           destination = new File(sequesterDirectory.getPath()+File.separator+current);
                           // Creating the file first is not required for FileOutputStream, which
                           // also creates or truncates it; an existing file of the same name is
                           // overwritten.
                           if(!destination.exists()==true){
                              destination.createNewFile();
                           }
                           in = new FileInputStream(source.getPath());
                           out = new FileOutputStream(destination.getPath());
                           int numEntries=0;
                           // Copies in 16384-byte chunks; a 40000-byte file is written as 16384,
                           // 16384 and 7232 bytes before read returns -1.
                           while((length = in.read(buffer, 0, buffer.length)) != -1){
                              out.write(buffer, 0, length);
                           }
                        }
                     catch (IOException ioe) {
                     log.printStackTrace(this,
                                         2,
                                                       ioe);
                           }
                       catch (Exception e1){
                       log.printStackTrace(this,
                                           2,
                                                            e1);
                     }finally{
                       // Both streams are closed in the finally block even after a failed copy, so
                       // the source file is no longer open when it is deleted below.
                       if(in!=null) try {
                         in.close();
                       } catch (IOException ioe) {
                 // tolerable
               }
               if(out!=null) try {
                         out.close();
               } catch (IOException ioe) {
                 // tolerable
               }
                     }
                     // Deletion is tried after every copy attempt; the console message says moved
                     // when deletion succeeded and copied when the source is still there.
                     if(source.delete()==true){
                         System.out.println(source.getPath()+" "+
                                                   msgcat.getMessage("PatchBundleInstaller.moved","has been moved to")+" "+
                                                   destination.getPath());
                       }else{
                         System.out.println(source.getPath()+" "+
                                                   msgcat.getMessage("PatchBundleInstaller.copied","has been copied to")+" "+
                                                   destination.getPath());

                       }
                }
               }
             }
        // The done event is sent only after the summary files are handled, so listeners that react
        // to it see the sequester directory in its final state.
        dispatchDoneEvent();

          // Return the patch list of unsuccessful installations.
          PatchList unfinished;
          try{
                    // Any failure to fetch the not-installed list yields an empty list, so callers
                    // always get a non-null result from this path.
                    unfinished = sessionData.getPatchesNotInstalled();
                }catch(Exception e){
                    unfinished=new PatchListImpl();
          }
          return unfinished;
      }

  /**
   *  Return the Collection of PatchProExceptions thrown for the host.
   */
  public Collection getPatchProExceptions() {
    // Returns the session's exception Vector bound in initialize; it is null if initialize has not
    // run.
    return (Collection) exceptionRepository;
  }

  /**
   * Returns the share of processed patches as a percentage.
   */
  public Percentage installProgress() {

    // With nothing to install the result is 100 percent. For example, 3 processed out of 4 gives 3
    // / 4 * 100 = 75, and the int cast truncates 2 of 3 (66.67) to 66.
    float progress = 100;
    if (numberOfPatchesToInstall != 0) {
      progress = (((float) numberOfPatchesProcessed) / numberOfPatchesToInstall) * 100;
    }
    Percentage percentObj;
    try {
      percentObj = new Percentage((int) progress);
    } catch (Exception ex) {
      log.println(this,
                  4,
            "PatchBundleInstaller.getPatchInstallProgress(): Unable to create a Percentage from " + progress + ".");
      // If the Percentage constructor rejects the value, 100 is reported instead, so callers
      // always get an object.
      percentObj = new Percentage((int) 100);
    }
    return percentObj;
  }

  /**
   * Dispatches progress events.
   */
  private void dispatchProgressEvent() {
    InstallPatchEvent event = null;
    // Each listener gets its own new event with this installer as source; holding the lock means a
    // listener cannot be added or removed during the loop.
    synchronized(listeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ((InstallPatchListener) listeners.elementAt(i)).installPatchProgress(new InstallPatchEvent(this));
      }
    }
  }

  /**
   * Dispatches done events.
   */
  private void dispatchDoneEvent() {
    InstallPatchEvent event = null;
    synchronized(listeners) {
      // Same pattern as the progress dispatch, calling installPatchDone on each listener.
      for (int i = 0; i < listeners.size(); i++) {
        ((InstallPatchListener) listeners.elementAt(i)).installPatchDone(new InstallPatchEvent(this));
      }
    }
  }

  /**
   * Dispatches failed events.
   */
  private void dispatchFailedEvent(String message) {
    InstallPatchEvent event = null;

    synchronized(listeners) {
      // The message is carried in each event, so listeners can show it without reading the
      // exception repository.
      for (int i = 0; i < listeners.size(); i++) {
        ((InstallPatchListener)listeners.elementAt(i)).installPatchFailed(new InstallPatchEvent(this, message));
      }
    }
  }

  /**
   * A handy method to add things to patch lists in the session data.
   */
  private void addToPatchList(int patchlist, Patch patch, String comment) {
    // Forwards directly to the session data; kept so the two-list overload and callers read the
    // same way.
    sessionData.addToPatchList(patchlist, patch, comment);
  }
  private void addToPatchList(int patchlist2, int patchlist1, Patch patch, String comment) {
    // Files the patch on patchlist2 first and then on patchlist1 with the same comment;
    // handleProblem uses it to file a problem patch on its own list and on list 10.
    sessionData.addToPatchList(patchlist2, patch, comment);
    sessionData.addToPatchList(patchlist1, patch, comment);
  }

  /**
   * Extracts the patches tar file of the bundle.
   *
   * @param bundle      The bundle to be extracted
   */
  private void extractBundle(File bundle) {
    SunOSTarFileHandler tar = new SunOSTarFileHandler();
      try {
        // The bundle path is passed as both source and target, with patchesBundle.tar as the
        // archive name; a TarFileHandlerFailedException is swallowed, so callers get no sign of
        // failure.
        tar.extract(bundle.getPath(), bundle.getPath(), "patchesBundle.tar", false);
    } catch (TarFileHandlerFailedException tffe) {
    }
  }

  /**
   * Pre-install check to make sure all patch dependencies have been
   * met.  If any have been revoked, then return false.
   *
   * @param interpreter is an instance of the interpreter used to parse the
   * requirement expressions from the patch info instance.
   * @param patch is the patch who depencies are being checked.
   * @return boolean true if dependencies met, otherwise false.
   */
  private boolean checkPatchDependencies(HostSpecificInterpreter interpreter, Patch patch) {
    // Returns false for a patch with no PatchInfo, for a requirement expression that fails to
    // parse, and when any required patch is in uninstalledList; a patch with no requirements
    // passes.
    log.println(this,
                7,
                "Checking patch dependencies for: "+patch.getPatchID().getPatchID());
    PatchInfo patchInfo = patch.getPatchInfo();
    // Missing PatchInfo is treated as a failed requirement check, so install files the patch under
    // PatchDependenciesException.
    if (patchInfo == null) {
      log.println(this,
                  3,
          patch.getPatchID().getPatchID()+": "+INTERNAL_SYSTEM_DATA_NOT_VALID+": "+
          "patchInfo is null");
      return false;
    }

    String req = patchInfo.getRequires();
          String[] requiredPatches;

          // A requirement without "(" is a plain list split on whitespace: "A B" gives two IDs,
          // and an empty string gives none, so the check passes. A requirement with parentheses
          // goes to the host's interpreter.
          if (req.indexOf("(") == -1) {
            StringTokenizer st = new StringTokenizer(req);
            requiredPatches = new String[st.countTokens()];
              for (int i = 0; i < requiredPatches.length; i++)
                requiredPatches[i] = st.nextToken();
          } else {
              try {
                  // The interpreter turns the expression into a flat array of patch IDs; a
                  // ParseError is logged and counts as a failed requirement.
                  requiredPatches = interpreter.getPatchList(req);
              } catch (ParseError pe) {
                  log.printStackTrace(this,
                    3,
                    pe);
                  return false;
              }
          }

          // Only patches that failed earlier in this run are checked; a required patch that is
          // simply absent from the host does not fail this test.
          for (int i = 0; i < requiredPatches.length; i++){
              if (uninstalledList.getIPatchByIDString(requiredPatches[i]) != null){
                log.println(this,
                  4,
                  patch.getPatchID().getPatchID()+": "+
                  REQUIRED_PATCH_REVOKED+" "+requiredPatches[i]);
                return false;
              }
          }
          return true;
      }

 /**
   * Utility for checking for allowed patch types.  Checks entire recommended
   * bundle list.
   *
   * @param patchTypes is a vector of the patch types being checked.
   * @param allowedPatchTypes is the vector of the allowed patch types.  Any
   * patch type not in this vecotr fails the test.
   * @return true if all of the patch types in the required list are in the
   * allowed list.
   */
  private boolean allPatchTypesAreAllowed(Vector patchTypes, Vector allowedPatchTypes) {
    // Every element of patchTypes must appear in allowedPatchTypes, compared with equals; an empty
    // patchTypes list returns true.
    for (int i = 0; i < patchTypes.size(); i++) {
      if (!allowedPatchTypes.contains(patchTypes.elementAt(i))) {
        return false;
      }
    }
    return true;
  }

    /**
     * Runs one install on a separate thread and blocks until it finishes. It files success on list
     * 9 and confirms it to the audit manager. Failures are filed through
     * recordInstallFailedException and uninstalledList and are not rethrown.
     */
    private void installPatch(boolean smpatch, Manipulable manipulator, Host host) throws InstallFailedException {
        Installable installableP = null;
        Patch patch = manipulator.getPatch();
                Thread installThread;

        // Both flags are reset per patch so a result left over from the previous patch cannot end
        // this wait early or mark this install as failed.
        thisPatchInstallDone = false;
        thisPatchInstallFailed = false;

        try {
            // Get something to install.
             if(smpatch){
                System.out.println(msgcat.getMessage("install_patch","Installing patch")+" "+patch.getPatchID().getPatchID()+" ...");
             }
             installableP = manipulator.getInstaller();

             // Set up appropriate thread stuff and start the install.
             installThread = new Thread((Runnable)installableP);
             // The listener is registered before start, so a done or failed callback from a quick
             // install is not missed.
             installableP.addListener(this);
             installThread.start();
            long sleepInterval = 1000;
            // Polls once a second until a callback sets the done flag; the loop waits until a
            // callback arrives.
            while (!thisPatchInstallDone) {
                try {
                    // Buy some blocking on this thread.
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {
                }
            }
            // Now that we got out of the blocking when the event
            // says install finished, clean up by removing this listener
            // from the installable and waiting for the installation thread.
            installableP.removeListener(this);
            // Joining ensures the install thread has fully ended before the next patch starts,
            // even after the done callback has fired.
            if (installThread != null) {
                try {
                    installThread.join(); // make sure don't start next patch until install is done.
                } catch (InterruptedException ioe) {
                }
            }

            // But even if the thread is completed,
            // the install may not have been successful.

       if (thisPatchInstallFailed) {
                // PatchInstallFailedException is an InstallFailedException, as the casts below
                // require, so the catch in this method handles it and the patch is recorded as
                // failed.
                throw new PatchInstallFailedException(installableP.getFailure().getMessage());
            } else {
            // In smpatch mode the progress line was printed before the install; otherwise the
            // applied message is printed only after success.
            if(!smpatch){
             System.out.println(patch.getPatchID().getPatchID()+" "+msgcat.getMessage("PatchBundleInstaller.applied","has been applied."));
            }
            log.println(this,
                    7,
            "Just invoked installPatch for: "+patch.getPatchID().getPatchID());
            // Put the patch into the patches successfully installed list.
            sessionData.addToPatchList(9, patch, "");

            // Record in audit
            if(installableP.getAuditRecord() instanceof FirmwareImageAuditRecord){
              // Firmware installs carry their own audit record; other installs are audited by
              // patch and target host.
              auditManager.installConfirm(installableP.getAuditRecord());
            }else{
                          auditManager.installConfirm(patch,host);
            }
            }
        } catch (InstallFailedException ife) {
            // Files the patch on the list matching the reason code, then blocks its dependants
            // through uninstalledList.
            recordInstallFailedException(ife, patch);
            uninstalledList.addIPatch((IPatch)patch);

            // Make a good log message.
            if (ife instanceof PatchInstallFailedException) {
                 // Only a PatchInstallFailedException carries a reason code, so other failures get
                 // the shorter log line.
                 log.println(this,
                            1,
                            FAIL_TO_INSTALL+" "+ patch.getPatchID().getPatchID()+"\n\n"+
                            "patchadd utility failed. "+
                            "Reason code :" + ((PatchInstallFailedException) ife).getReasonCode()+"\n"+
                            ((PatchInstallFailedException) ife).getMessage());
              } else {
                log.println(this,
                            1,
                            FAIL_TO_INSTALL+" "+ patch.getPatchID().getPatchID());
            }
            // Set off the event here that will set off a failure
                // box for the managed GUI caller.
              dispatchFailedEvent(PatchProLog.createMessage(1,
                                                            msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL","Fail to install a patch.")+" "+patch.getPatchID().getPatchID()));
            log.printStackTrace(this,
                                7,
                ife);
        } catch (AuditTransactionException ate) {
            // An audit failure comes after the patch was put on list 9, so the patch stays listed
            // as installed while a failure event is sent.
            log.println(this,
                        1,
                        FAIL_TO_AUDIT+" "+patch.getPatchID().getPatchID());
            dispatchFailedEvent(PatchProLog.createMessage(1,
                                                          msgcat.getMessage("PatchBundleInstaller.FAIL_TO_AUDIT","Fail to audit installation of patch.")+" "+
                                                          patch.getPatchID().getPatchID()));
            log.printStackTrace(this,
                                7,
                                ate);
        } finally {
              // Removing the listener again here also covers exits through an exception.
              if (installableP != null )
                  installableP.removeListener(this);
        }
    }

    private void handleProblem(Manipulable manipulator) {
        // Reports a patch whose type cannot be handled: failure event, list 10, severity 4.
        handleProblem(manipulator,
                        true,
                        10,
                        new InvalidPatchTypeException("InvalidPatchTypeException",
                                                      "InvalidPatchTypeException.MESSAGE",
                                                      "InvalidPatchTypeException.REMEDY",
                                                      4),
                      "PatchBundleInstaller.INVALID_PATCH_TYPE",
                      INVALID_PATCH_TYPE);
    }


  private void handleProblem(boolean dispatch,
                             PatchProException thrownException,
                             String remedy,
                             String logMsg) {
    // Passes no manipulator and list -1, so only the exception repository, the log and the
    // optional event are affected.
    handleProblem((Manipulator) null,
                    dispatch,
                    -1,
                    thrownException,
                    remedy,
                    logMsg);
  }

  private void handleProblem(Manipulable manipulator,
                             boolean dispatch,
                             int patchList,
                             PatchProException thrownException,
                             String remedy,
                             String logMsg) {
        // Stays empty when no patch is known, so the dispatched message then has no patch ID
        // suffix.
        String patchid = "";
        // Set before any other check, so even silenced problems mark the run as failed.
        bundleFailed = true;
        if (manipulator != null) {
          Patch patch = manipulator.getPatch();
          if (patch != null) {
            // In a non-interactive run the patch always ends up on list 10 and is sequestered,
            // plus the given list when it differs; interactive runs only use the given list.
            if(!model.isInteractive()){
                    // Avoids filing the patch on list 10 twice when 10 was the requested list.
                    if(patchList==10){
                      sessionData.addToPatchList(patchList,
                                                 patch,
                                                 msgcat.getMessage(remedy, "Patch has failed for an unknown reason."));
                    }else{
                      // For example, a risky patch reported with list 7 lands on list 7 and then
                      // list 10, both with the localized remedy text.
                      addToPatchList(patchList, 10,
                            patch,
                            msgcat.getMessage(remedy, "Patch has failed for an unknown reason."));
                    }
                    try{
                      // A sequester error is ignored so reporting can continue.
                      manipulator.sequester();
                    }catch(IOException ioe){
                      // Ignore for now and keep going.
                }
                    }else{
                       // In an interactive run the patch is not sequestered here; the caller's
                       // list choice, such as 0 or 7, is used as is.
                       sessionData.addToPatchList(patchList,
                                                       patch,
                                                       msgcat.getMessage(remedy, "Patch has failed for an unknown reason."));
                    }
            // The suffix is appended to the dispatched failure message below.
            patchid = new String(": "+patch.getPatchID().getPatchID());
          }
        }
        // After the install policy refusal, later problems still update patch lists and
        // bundleFailed above but add no exception, log line or event.
        if(!warnedNoInstall){
        updateExceptionRepository(thrownException);

        log.println(this,
                    thrownException.getSeverity(),
                    logMsg);
        // The remedy key doubles as the catalog key for the event text, with a generic fallback
        // sentence.
        if (dispatch) {
                dispatchFailedEvent(PatchProLog.createMessage(thrownException.getSeverity(),
                                                    msgcat.getMessage(remedy,"Patch install has failed for an unknown reason.")+
                                                    patchid));
        }
          }
  }

  private void recordInstallFailedException(InstallFailedException ife, Patch patch) {
    // Only PatchInstallFailedException carries a reason code; any other InstallFailedException
    // leaves the lists and repository untouched here.
    if (ife instanceof PatchInstallFailedException) {

      // Codes 2, 3, 9 and 18 are paired with specific messages and exception types on list 8;
      // every other code goes to list 7 with a generic install exception.
      switch (((PatchInstallFailedException) ife).getReasonCode()) {
        // Code 2 is paired with the already-applied message and DuplicatePatchException.
        case 2:
          sessionData.addToPatchList(8,
                                     patch,PATCHADD_PATCH_ALREADY_APPLIED);
                    updateExceptionRepository(new DuplicatePatchException("DuplicatePatchException",
                                                     "DuplicatePatchException.MESSAGE",
                                                     "DuplicatePatchException.REMEDY",
                                                     3));
          break;
        // Code 3 is paired with the non-root message and NonRootUserException.
        case 3:
          sessionData.addToPatchList(8,
                                     patch,
                                     PATCHADD_NON_ROOT_UID);
                    updateExceptionRepository(new NonRootUserException("NonRootUserException",
                                                     "NonRootUserException.MESSAGE",
                                                     "NonRootUserException.REMEDY",
                                                     3));
          break;
        // Code 9 is paired with the pkgadd access message and SunOSPkgaddAccessException.
        case 9:
          sessionData.addToPatchList(8,
                                     patch,
                                     PATCHADD_PKGADD_NOT_FOUND);
                    updateExceptionRepository(new SunOSPkgaddAccessException("SunOSPkgaddAccessException",
                                     "SunOSPkgaddAccessException.MESSAGE",
                                     "SunOSPkgaddAccessException.REMEDY",
                                     3));
          break;
        case 18:
                  // Uses the private single-list helper, which has the same effect as the direct
                  // session calls in the other cases.
                  addToPatchList(8,
                                 patch,
                                 PATCHADD_NOT_ENOUGH_SPACE);
                  updateExceptionRepository(new InsufficientFileSystemSpaceException("InsufficientFileSystemSpaceException",
                                                   "InsufficientFileSystemSpaceException.MESSAGE",
                                                   "InsufficientFileSystemSpaceException.REMEDY",
                                                   3));
          break;
        // The smpatch flag from the current install run picks between the smpatch and the standard
        // message and remedy keys.
        default:
          sessionData.addToPatchList(7,
                                     patch,
                                     FAIL_TO_INSTALL);
          PatchInstallException pie;
          if(smpatch){
                    pie = new PatchInstallException("PatchInstallException",
                                  "PatchInstallException.SMPATCH_MESSAGE",
                                  "PatchInstallException.SMPATCH_REMEDY",
                                  3);
          }
          else{
                    pie = new PatchInstallException("PatchInstallException",
                                     "PatchInstallException.MESSAGE",
                                     "PatchInstallException.REMEDY",
                                     3);
          }

          updateExceptionRepository(pie);
          break;
      }
    }
  }


       private void updateExceptionRepository(PatchProException e)

      {

              // contains compares with equals, so whether two separately created exceptions of the
              // same kind count as duplicates depends on how PatchProException defines equals.
              if (exceptionRepository.contains(e) == false)
              {
                      exceptionRepository.add(e);
              }

      }

  /**
   * Progress from the running manipulator is passed on as a new event from this installer, so
   * listeners see a single source.
   */
  public void manipulatorProgress(ManipulatorEvent e) {

    // This is the standard call for all kinds of events.
        dispatchProgressEvent();
  }

  public void manipulatorDone(ManipulatorEvent e) {
    // Only the done flag is set, so installPatch ends its wait and treats the install as
    // successful.
    thisPatchInstallDone = true;
  }

  public void manipulatorFailed(InstallerEvent e) {

    // The failure is read from the installer that raised the event, and the same failure later
    // supplies the message of the exception thrown in installPatch.
    Exception failure = ((Installable) e.getSource()).getFailure();
    thisPatchInstallDone = true;
    thisPatchInstallFailed = true;

    dispatchFailedEvent(failure.getMessage());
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

  /**
   * Which manipulatorFailed overload runs depends on the event's static type at the caller; this
   * one covers plain ManipulatorEvent objects.
   */
  public void manipulatorFailed(ManipulatorEvent e) {

    thisPatchInstallDone = true;
    thisPatchInstallFailed = true;

    String str = e.getErrorMessage();

    // A null or empty error message is replaced so listeners never receive a blank failure text.
    if (str == null || "".equals(str))
      str = "Received a Manipulator event.";

    dispatchFailedEvent(str);
  }
}
