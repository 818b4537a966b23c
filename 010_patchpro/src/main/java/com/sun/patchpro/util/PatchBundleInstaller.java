/*
 * Installs a list of patches on a host one at a time and files each patch into session-data lists
 * according to its outcome. For each patch, install() first checks that no required patch is on
 * uninstalledList; it resolves each requirement through obsolescence chains in the patch database.
 * It then asks the patch contents for a Manipulable whose strategy number chooses between
 * installing, deferring, sequestering or refusing the patch. An actual install runs the installer
 * on its own thread and polls flags that this object's ManipulatorListener callbacks set. Problems
 * go through handleProblem, which records the patch, adds an exception to the shared repository
 * and notifies InstallPatchListeners. Afterwards, download summary files move into the sequester
 * directory and refused patch IDs are merged into a file in the source directory.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.database.PatchDB;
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
import com.sun.patchpro.model.CancelManager;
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
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.MissingPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchContents;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfo;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements ManipulatorListener so that installPatch can register this object with each installer
 * and learn through the callbacks at the bottom when that installer finishes or fails.
 */
public final class PatchBundleInstaller implements ManipulatorListener {
   static final String SEQUESTER_DIR_NOT_WRITABLE = "Sequester directory is not writable.";
   static final String BACKOUT_DIR_NOT_WRITABLE = "Backout directory is not writable.";
   static final String EMPTY_PATCH_LIST = "Empty patch list.";
   static final String EMPTY_PATCH_BUNDLE = "Empty patch bundle was detected.";
   public static final String FAIL_TO_INSTALL = "Failed to install a patch.";
   public static final String FAILED_TO_VALIDATE_SIGNATURE = "Failed to validate the digital signature(s) for:";
   static final String INTERNAL_SYSTEM_DATA_NOT_VALID = "Internal system data is not valid.";
   static final String INVALID_ARGUMENT_LIST = "Invalid argument list.";
   static final String INVALID_HOST = "Invalid host.";
   static final String INVALID_PATCH_BUNDLE_FILE_NAME = "Specified filename for the patch bundle is invalid.";
   static final String INVALID_PATCH_TYPE = "Cannot determine patch type.";
   static final String NO_INSTALL_ALLOWED = "Policy does not allow installation of patches.";
   public static final String NON_INSTALLABLE_PATCH_TYPE = "Patch type not installable in this case.";
   /**
    * Holds the same text as NON_INSTALLABLE_PATCH_TYPE; the deferred branch of install logs that
    * literal text rather than this constant.
    */
   public static final String DEFERRED_INSTALLABLE_PATCH_TYPE = "Patch type not installable in this case.";
   public static final String PATCH_REQT_NOT_MET = "Patch requirement for this patch is not met. ";
   static final String PATCH_NOT_SELECTED = "The patch is not selected.";
   static final String PATCH_SOURCE_DIR_NOT_VALID = "Invalid patch source directory.";
   static final String REQUIRED_PATCH_REVOKED = "Required patch has been revoked. ";
   static final String PROBLEM_EXTRACTING_PATCHES = "Problem extracting patches from patch bundles.";
   static final String RISKY_PATCH = "Recognized a discontinued, obsolete or point patch.";
   public static final String PATCHADD_PATCH_ALREADY_APPLIED = "Patch is already present.";
   public static final String PATCHADD_NON_ROOT_UID = "Not allowed to apply patches as non-root user.";
   public static final String PATCHADD_PKGADD_NOT_FOUND = "Not able to access /usr/sbin/pkgadd.";
   public static final String PATCHADD_NOT_ENOUGH_SPACE = "Not enough file system space for patch installation.";
   public static final String PROBLEM_INSTALLING_PATCH = "Problem installing patch.";
   public static final String NO_SEQUESTER_SPECIFIED = "No sequester directory has been specified.";
   /**
    * Base name of the file in the source directory that install rewrites with the IDs collected in
    * disallowedPatches; install spells the name as a literal rather than using this constant.
    */
   public static final String DISALLOWED_PATCHES_FILE = "disallowed_patch_list";
   /**
    * IDs of patches whose requirements were unmet or whose install is pending under policy. It is
    * recreated empty at the start of each install call and later merged with the IDs already in
    * the disallowed-list file.
    */
   private Vector disallowedPatches;
   /**
    * Obsolescing patches met while one requirement is resolved through its obsolescence chain. It
    * is null between requirements, because checkPatchDependencies clears it after each lookup so
    * that one chain's history never counts as a cycle in the next.
    */
   private Vector oblist;
   private PatchDB patchdb;
   private PatchPro model;
   /**
    * Set by manipulatorDone and every manipulatorFailed overload from the installer's side and
    * polled by installPatch; installPatch resets it to false before each install so an earlier
    * patch's result cannot end the wait.
    */
   boolean thisPatchInstallDone = false;
   /**
    * Set only by the manipulatorFailed overloads. installPatch reads it after the wait ends to
    * decide between the success path and the failure path.
    */
   boolean thisPatchInstallFailed = false;
   /**
    * When true, install prints machine-readable "STATUS INSTALL BEGIN/END" lines to standard
    * output for patches that are refused, pending or fail their dependency check.
    */
   boolean internalStatus = false;
   boolean debug = false;
   boolean installAuthenticate = true;
   /**
    * Count of the list passed to install. It is the denominator in installProgress and the end
    * bound in getCancelledPatches.
    */
   int numberOfPatchesToInstall = 0;
   /**
    * Raised once per patch that reaches a decision. Patches skipped because they cannot be read or
    * sequestered are not counted, so the value can stay below numberOfPatchesToInstall.
    */
   int numberOfPatchesProcessed = 0;
   /**
    * Set to true by every call of the six-argument handleProblem and never reset to false in this
    * class.
    */
   boolean bundleFailed = false;
   File sourceDirectory;
   File backoutDirectory;
   /**
    * Kept across install calls: install only fills it from the sequester property while it is
    * still null, so the first directory chosen stays in use.
    */
   File sequesterDirectory;
   LocalizedMessages msgcat;
   PatchListImpl installedList;
   PatchListImpl sequesteredList;
   PatchListImpl deferredList;
   PatchListImpl failedInstallList;
   PatchListImpl unexpectedPropertyList;
   /**
    * Created once per instance, so patches added here in one install call are still present in
    * later calls on the same object. checkPatchDependencies refuses any patch whose resolved
    * requirement appears here, which makes one failure cascade to the patches that need it.
    */
   PatchListImpl uninstalledList = new PatchListImpl();
   PatchProLog log;
   PatchProProperties properties;
   /**
    * Stays null when signatures need not be checked or when the constructor cannot build the
    * utility; in both cases null is passed on to every Manipulator.
    */
   SignatureValidationUtil validationUtility = null;
   /**
    * Registered InstallPatchListeners. add, remove and the three dispatch methods all synchronize
    * on this vector, so registration from another thread cannot interleave with a notification
    * loop.
    */
   Vector listeners;
   /**
    * The session's exception collection, obtained in initialize. updateExceptionRepository adds to
    * it and getPatchProExceptions hands it out directly.
    */
   Collection exceptionRepository;
   SessionData sessionData;
   /**
    * Becomes true once install finds that policy forbids installation and is never reset. From
    * then on handleProblem still files and sequesters patches but no longer logs, records
    * exceptions or sends failed events.
    */
   private boolean warnedNoInstall = false;

   /**
    * Reads the locale, the debug switch, the status-tag switch and the authentication switch from
    * the shared properties. It creates the listener vector before any failed event can be sent,
    * and sets up the logger and the signature validator. A logger failure is only printed, so
    * construction still succeeds.
    */
   public PatchBundleInstaller() throws Exception {
      this.properties = PatchProProperties.getInstance();
      this.msgcat = new LocalizedMessages(this.properties.getLocale());
      this.debug = this.properties.getProperty("patchpro.debug", "false").equals("true");
      this.log = PatchProLog.getInstance();

      try {
         this.log.setLogger(ApplicationLog.getInstance());
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.internalStatus = this.properties.getProperty("patchpro.internal.statustags", "false").compareTo("true") == 0;
      this.installAuthenticate = this.properties.getProperty("patchpro.patch.install.authenticate", "true").equals("true");
      this.listeners = new Vector();
      // The validator is built only when properties demand install authentication. A missing
      // keystore or signing certificate is reported and logged but not rethrown, leaving
      // validationUtility null.
      if (this.properties.installAuthenticationRequired()) {
         try {
            this.validationUtility = SignatureValidationUtil.getValidationUtility(this.properties, this.validationUtility);
         } catch (NoKeystorePresentException e) {
            this.dispatchFailedEvent(PatchProLog.createMessage(3, this.msgcat.getMessage(e.getMessage(), "patchpro.security.kslocation is not defined or file does not exist.")));
            this.log.println(this, 3, PatchProLog.createMessage(3, e.getMessage()));
         } catch (NoSigningCertException e) {
            this.dispatchFailedEvent(PatchProLog.createMessage(3, this.msgcat.getMessage(e.getMessage(), "Failed to create the signature validation utility")));
            this.log.println(this, 3, PatchProLog.createMessage(3, e.getMessage() + ":" + e.getSigningCertAlias()));
         }
      }

   }

   /**
    * Must run before install, because install reads sessionData for the interpreter, the patch
    * lists and the not-installed result, and because the dependency check uses patchdb from the
    * same session.
    */
   protected void initialize(Host host) {
      this.sessionData = host.getSessionData();
      this.exceptionRepository = this.sessionData.getPatchProExceptions();
      this.patchdb = this.sessionData.getPatchDB();
   }

   public void addListener(InstallPatchListener l) {
      synchronized(this.listeners) {
         this.listeners.addElement(l);
      }
   }

   public void removeListener(InstallPatchListener l) {
      synchronized(this.listeners) {
         this.listeners.removeElement(l);
      }
   }

   /**
    * Convenience form that passes a null second host to the full install, so the manipulators
    * receive only the unpatched host.
    */
   public PatchList install(Host unpatchedHost, PatchList patches, File sourceDirectory, File backoutDirectory, PatchPro model) {
      return this.install(unpatchedHost, (Host)null, patches, sourceDirectory, backoutDirectory, model);
   }

   /**
    * Returns the input list unchanged on every early exit: an empty list, a bad source directory,
    * a null unpatched host, an unusable backout or sequester directory, or an empty count. After a
    * full run it returns the session's not-installed patches, or an empty list if fetching them
    * throws.
    */
   public PatchList install(Host unpatchedHost, Host host, PatchList patches, File sourceDirectory, File backoutDirectory, PatchPro model) {
      this.model = model;
      Host origHost = null;
      // A null or empty list is not treated as an error: listeners get a done event and the list
      // comes back as is.
      if (patches != null && patches.size() > 0) {
         if (sourceDirectory != null && sourceDirectory.exists()) {
            this.sourceDirectory = sourceDirectory;
            if (unpatchedHost == null) {
               this.dispatchFailedEvent(PatchProLog.createMessage(3, this.msgcat.getMessage("PatchBundleInstaller.INVALID_HOST", "Invalid host.")));
               this.log.println(this, 3, "Invalid host.");
               return patches;
            }

            // A null backout directory skips the backout checks entirely. A missing one is created
            // with mkdirs, whose result is not checked, while an existing one must be a writable
            // directory.
            this.backoutDirectory = backoutDirectory;
            if (backoutDirectory != null) {
               if (!backoutDirectory.exists()) {
                  backoutDirectory.mkdirs();
               } else if (!backoutDirectory.isDirectory() || !backoutDirectory.canWrite()) {
                  this.handleProblem(true, new BackoutDirectoryAccessException("BackoutDirectoryAccessException", "BackoutDirectoryAccessException.MESSAGE", "BackoutDirectoryAccessException.REMEDY", 2), "PatchBundleInstaller.BACKOUT_DIR_NOT_WRITABLE", "Backout directory is not writable.");
                  return patches;
               }
            }

            String sequesterPath = this.properties.getProperty("patchpro.patch.sequester.directory");
            // The property is consulted only while the field is null. With no property and no
            // earlier value, installation stops with a sequester-directory problem before any
            // patch is touched.
            this.sequesterDirectory = this.sequesterDirectory == null && sequesterPath != null ? new File(sequesterPath) : this.sequesterDirectory;
            if (this.sequesterDirectory == null) {
               this.handleProblem(true, new SequesterDirectoryAccessException("SequesterDirectoryAccessException", "SequesterDirectoryAccessException.MESSAGE", "SequesterDirectoryAccessException.REMEDY", 2), "PatchBundleInstaller.NO_SEQUESTER_SPECIFIED", "No sequester directory has been specified.");
               return patches;
            }

            if (!this.sequesterDirectory.exists()) {
               this.sequesterDirectory.mkdirs();
            } else if (!this.sequesterDirectory.isDirectory() || !this.sequesterDirectory.canWrite()) {
               this.handleProblem(true, new SequesterDirectoryAccessException("SequesterDirectoryAccessException", "SequesterDirectoryAccessException.MESSAGE", "SequesterDirectoryAccessException.REMEDY", 2), "PatchBundleInstaller.SEQUESTER_DIR_NOT_WRITABLE", "Sequester directory is not writable.");
               return patches;
            }

            HostSpecificInterpreter interpreter = this.sessionData.getInterpreter();
            // A policy refusal does not stop the loop; patches still go through their strategies.
            // The flag set below silences further handleProblem reporting, and only interactive
            // mode sends a failed event for this refusal.
            if (!this.properties.installIsAllowed(model.isInteractive())) {
               String propName;
               String msgName;
               String remedyName;
               boolean exmode;
               if (model.isInteractive()) {
                  propName = "PatchBundleInstaller.NO_INSTALL_ALLOWED";
                  msgName = "InvalidPatchTypeException.MESSAGE";
                  remedyName = "InvalidPatchTypeException.INTERACTIVE_REMEDY";
                  exmode = true;
               } else {
                  propName = "PatchBundleInstaller.NO_INSTALL_ALLOWED";
                  msgName = "InvalidPatchTypeException.MESSAGE";
                  remedyName = "InvalidPatchTypeException.REMEDY";
                  exmode = false;
               }

               this.handleProblem(exmode, new InvalidPatchTypeException("InvalidPatchTypeException", msgName, remedyName, 4), propName, "Policy does not allow installation of patches.");
               this.warnedNoInstall = true;
            }

            PatchList patchesLom = patches;
            // Re-reads the size so that the loop bound, installProgress and getCancelledPatches
            // all use the same count.
            this.numberOfPatchesToInstall = patchesLom.size();
            if (this.numberOfPatchesToInstall <= 0) {
               this.handleProblem(true, new PatchBundlesExtractionException("PatchBundlesExtractionException", "PatchBundlesExtractionException.MESSAGE", "PatchBundlesExtractionException.REMEDY", 2), "PatchBundleInstaller.EMPTY_PATH_LIST", "numberOfPatchesToInstall (" + this.numberOfPatchesToInstall + ") <= 0");
               return patches;
            }

            this.log.println(this, 7, "Number of patches to install: " + this.numberOfPatchesToInstall);
            IPatch bulkPatch = null;
            IPatch dftPatch = null;
            IPatch SunCertPatch = null;
            IPatch SUNWebTieredPatch = null;
            IPatch patch = null;
            IPatch suitePatch = null;
            IPatch patch103582 = null;
            // Starts an empty list for this call; IDs from earlier calls survive only through the
            // disallowed-list file merged after the loop.
            this.disallowedPatches = new Vector();
            // Cancellation is checked once after each patch, never in the middle of one, so a
            // running install always finishes before a cancel is acted upon.
            CancelManager cm = CancelManager.getInstance();
            IPatch ipatch = null;

            for(int i = 0; i < this.numberOfPatchesToInstall; ++i) {
               Enumeration targets = null;

               Patch thisPatch;
               try {
                  // Gathers the hardware components of every realization of the patch into one
                  // vector. When there are none, targets stays null rather than being an empty
                  // enumeration, and the manipulator receives null.
                  Vector hardwareComponentsVector = new Vector();
                  thisPatch = patchesLom.getPatchAt(i);
                  ipatch = patchesLom.getIPatchAt(i);
                  Enumeration realizations = ipatch.getRealizations();

                  while(realizations.hasMoreElements()) {
                     Enumeration components = ((Realization)realizations.nextElement()).getHardwareComponents();

                     while(components.hasMoreElements()) {
                        hardwareComponentsVector.addElement((HardwareComponent)components.nextElement());
                     }
                  }

                  if (hardwareComponentsVector.size() == 0) {
                     targets = null;
                  } else {
                     targets = hardwareComponentsVector.elements();
                  }
               } catch (NoSuchPatchException e) {
                  this.log.printStackTrace(this, 2, e);
                  continue;
               }

               this.log.println(this, 7, "Dealing with patch: " + thisPatch.getPatchID().getPatchID());
               boolean patchRequirementsHaveBeenMet;
               if (this.debug) {
                  System.out.println("Check patch requirements for patch " + thisPatch.getPatchID().getPatchID());
               }

               // Any exception here, such as a missing obsolescing patch or a circular chain,
               // counts the patch as processed. The patch is not put on uninstalledList or
               // sequestered, and the problem is printed to standard error.
               try {
                  patchRequirementsHaveBeenMet = this.checkPatchDependencies(interpreter, thisPatch);
               } catch (Exception e) {
                  this.log.printStackTrace(this, 3, e);
                  if (this.internalStatus) {
                     System.out.println("STATUS INSTALL BEGIN " + thisPatch.getPatchID().getPatchID());
                     System.out.println("STATUS INSTALL END " + thisPatch.getPatchID().getPatchID() + " " + "INSTALL.255" + " \"" + this.msgcat.getMessage("tagstatusmsg.INSTALL_CODE_GENERIC_ERROR", "Utility used to install the update failed with exit code {0}. {1}") + "\" \"" + 999 + "\" \"" + this.msgcat.getMessage("PatchBundleInstaller.PATCH_CHECK_DEPENDENCY_ERROR", "Problems detected checking install requirements for update. Please refer to log file for additional information.") + "\"");
                  }

                  System.err.println("Problem detected checking dependencies for patch \"" + thisPatch.getPatchID().getPatchID() + "\". Refer to log file for additional information.");
                  System.err.println("Error: " + e.getMessage());
                  ++this.numberOfPatchesProcessed;
                  continue;
               }

               Manipulator manipulator;
               // Unmet requirements: the patch goes on uninstalledList first, so that patches
               // later in the list that require it are refused too. A Manipulator built with null
               // targets then sequesters it, and the session list 10 entry is made.
               if (!patchRequirementsHaveBeenMet) {
                  this.uninstalledList.addIPatch((IPatch)thisPatch);
                  manipulator = null;

                  try {
                     manipulator = new Manipulator(thisPatch, unpatchedHost, (Enumeration)null, this.validationUtility);
                     manipulator.sequester();
                     this.sessionData.addToPatchList(10, thisPatch, this.msgcat.getMessage("PatchBundleInstaller.PATCH_REQT_NOT_MET", new String[]{thisPatch.getPatchID().getPatchID()}, "The patch " + thisPatch.getPatchID().getPatchID() + " requires a patch that could not be installed" + " or was deferred for later installation."));
                  } catch (NoSuchImageException e) {
                     this.log.println(this, 3, "Image for patch " + thisPatch.getPatchID().getPatchID() + " could not be found.");
                     this.log.printStackTrace(this, 2, e);
                     continue;
                  } catch (IOException e) {
                     this.log.println(this, 3, "Error detected transferring patch " + thisPatch.getPatchID().getPatchID() + " to the sequestered directory.");
                     this.log.printStackTrace(this, 2, e);
                     continue;
                  }

                  // Recorded so the ID appears in the disallowed-list file, along with the
                  // shutdown instruction printed after the loop.
                  this.disallowedPatches.addElement(thisPatch.getPatchID().getPatchID());
                  if (this.internalStatus) {
                     System.out.println("STATUS INSTALL BEGIN " + thisPatch.getPatchID().getPatchID());
                     System.out.println("STATUS INSTALL END " + thisPatch.getPatchID().getPatchID() + " " + "INSTALL.254" + " \"" + this.msgcat.getMessage("tagstatusmsg.INSTALL_CODE_PENDING", "Update {0} will be installed at next system shutdown.") + "\" \"" + thisPatch.getPatchID().getPatchID() + "\"");
                  }

                  // sendEvent is false, so listeners get no failed event for an unmet requirement.
                  // handleProblem still records the patch under list 10 and, unless
                  // warnedNoInstall is set, logs it and stores the exception.
                  this.handleProblem(manipulator, false, 10, new PatchDependenciesException("PatchDependenciesException", "PatchDependenciesException.MESSAGE", "PatchDependenciesException.REMEDY", 5), "PatchBundleInstaller.PATCH_REQT_NOT_MET", "Patch requirement for this patch is not met.  " + thisPatch.getPatchID().getPatchID());
                  ++this.numberOfPatchesProcessed;
               } else {
                  PatchProperties patchProperties = thisPatch.getPatchInfo().getProperties();
                  PatchContents contents = thisPatch.getPatchContents();

                  try {
                     // Passes targets, possibly null, to the manipulator. The strategy depends on
                     // whether the session is interactive: 1 installs now, 2 defers, 3 sequesters,
                     // 4 refuses under policy, and any other value is treated as risky.
                     Manipulable manipulable = contents.getManipulator(this.sourceDirectory, unpatchedHost, host, targets, this.validationUtility);
                     int strategy = manipulable.getStrategy(model.isInteractive());
                     switch (strategy) {
                        case 1:
                           try {
                              // Reserving the patch guards the install. If lock returns false, the
                              // patch is refused with an install problem; the finally block below
                              // calls unlock whether or not the lock was obtained.
                              if (!thisPatch.lock()) {
                                 throw new CannotReservePatchException("Unable to reserve patch " + thisPatch.getPatchID().getPatchID() + "for the install process.");
                              }

                              // installPatch catches install failures itself, recording the patch
                              // and adding it to uninstalledList, so a failed install normally
                              // returns here without throwing.
                              this.installPatch(manipulable);
                           } catch (InstallFailedException e) {
                              this.uninstalledList.addIPatch((IPatch)thisPatch);
                              this.handleProblem(manipulable, true, 8, new PatchInstallException("PatchInstallException", "PatchInstallException.MESSAGE", "PatchInstallException.REMEDY", 4), "PatchBundleInstaller.FAIL_TO_INSTALL", thisPatch.getPatchID().getPatchID() + ": " + "Problem installing patch.");
                           } catch (CannotReservePatchException e) {
                              this.log.println(this, 3, "Unable to reserve patch " + thisPatch.getPatchID().getPatchID() + "for the install process.");
                              this.uninstalledList.addIPatch((IPatch)thisPatch);
                              this.handleProblem(manipulable, true, 8, new PatchInstallException("PatchInstallException", "PatchInstallException.MESSAGE", "PatchInstallException.REMEDY", 4), "PatchBundleInstaller.FAIL_TO_INSTALL", thisPatch.getPatchID().getPatchID() + ": " + "Problem installing patch.");
                           } finally {
                              thisPatch.unlock();
                           }
                           break;
                        case 2:
                           try {
                              // Deferred patches count as not installed for dependency purposes.
                              // defer must succeed before the list 11 entry is made, which says
                              // the patch installs at the next scheduled reboot.
                              this.uninstalledList.addIPatch((IPatch)thisPatch);
                              manipulable.defer();
                              this.sessionData.addToPatchList(11, thisPatch, this.msgcat.getMessage("Patch type not installable in this case.", "Patch will be installed at the next scheduled reboot."));
                              this.log.println(this, 6, thisPatch.getPatchID().getPatchID() + ": " + "Patch type not installable in this case.");
                           } catch (CannotDeferException e) {
                              // A failed deferral is reported with the sequester-directory
                              // exception under list 10. The patch is already on uninstalledList
                              // at this point.
                              this.handleProblem(manipulable, true, 10, new SequesterDirectoryAccessException("SequesterDirectoryAccessException", "SequesterDirectoryAccessException.MESSAGE", "SequesterDirectoryAccessException.REMEDY", 2), "PatchBundleInstaller.FAIL_TO_INSTALL", "Sequester directory is not writable.");
                           }
                           break;
                        case 3:
                           try {
                              // The patch is added to uninstalledList before sequestering, so even
                              // a failed sequester still blocks the patches that require it.
                              this.uninstalledList.addIPatch((IPatch)thisPatch);
                              manipulable.sequester();
                              this.sessionData.addToPatchList(10, thisPatch, this.msgcat.getMessage("Patch type not installable in this case.", "Patch type not installable in this case."));
                              this.log.println(this, 6, thisPatch.getPatchID().getPatchID() + ": " + "Patch type not installable in this case.");
                           } catch (IOException e) {
                              this.handleProblem(manipulable, true, 10, new SequesterDirectoryAccessException("SequesterDirectoryAccessException", "SequesterDirectoryAccessException.MESSAGE", "SequesterDirectoryAccessException.REMEDY", 2), "PatchBundleInstaller.FAIL_TO_INSTALL", "Sequester directory is not writable.");
                           }
                           break;
                        case 4:
                           // Policy refusal. In interactive mode, a patch that is not
                           // discontinued, nonstandard, a point patch or obsolete is split on its
                           // interactive property. Interactive-property patches need manual
                           // inspection, and the rest are pending and listed as disallowed. A
                           // patch with any of the four risk properties, or any refusal in
                           // non-interactive mode, is handled as risky under list 7.
                           this.uninstalledList.addIPatch((IPatch)thisPatch);
                           if (model.isInteractive()) {
                              if (!patchProperties.isDiscontinued() && !patchProperties.isNonstandard() && !patchProperties.isPointpatch() && !patchProperties.isObsolete()) {
                                 String propName;
                                 if (patchProperties.isInteractive()) {
                                    if (this.internalStatus) {
                                       System.out.println("STATUS INSTALL BEGIN " + thisPatch.getPatchID().getPatchID());
                                       System.out.println("STATUS INSTALL END " + thisPatch.getPatchID().getPatchID() + " " + "INSTALL.252" + " \"" + this.msgcat.getMessage("tagstatusmsg.INSTALL_CODE_MANUAL", "Update {0} must be manually inspected to determine suitability for installation.") + "\" \"" + thisPatch.getPatchID().getPatchID() + "\"");
                                    }

                                    propName = "PatchBundleInstaller.PATCH_INTERACTIVE";
                                 } else {
                                    if (this.internalStatus) {
                                       System.out.println("STATUS INSTALL BEGIN " + thisPatch.getPatchID().getPatchID());
                                       System.out.println("STATUS INSTALL END " + thisPatch.getPatchID().getPatchID() + " " + "INSTALL.254" + " \"" + this.msgcat.getMessage("tagstatusmsg.INSTALL_CODE_PENDING", "Update {0} will be installed at next system shutdown.") + "\" \"" + thisPatch.getPatchID().getPatchID() + "\"");
                                    }

                                    this.disallowedPatches.addElement(thisPatch.getPatchID().getPatchID());
                                    propName = "PatchBundleInstaller.PATCH_INSTALL_PENDING";
                                 }

                                 // Indicator 0 is used for both the manual and the pending case;
                                 // they differ only in the message key chosen above.
                                 this.handleProblem(manipulable, true, 0, new InvalidPatchTypeException("InvalidPatchTypeException", "InvalidPatchTypeException.INTERACTIVE_MESSAGE", "InvalidPatchTypeException.INTERACTIVE_REMEDY", 5), propName, "Policy does not allow installation of patches. " + thisPatch.getPatchID().getPatchID());
                              } else {
                                 this.handleProblem(manipulable, true, 7, new PatchIsRiskyException("PatchIsRiskyException", "PatchIsRiskyException.INTERACTIVE_MESSAGE", "PatchIsRiskyException.INTERACTIVE_REMEDY", 2), "PatchBundleInstaller.PATCH_RISKY_INTERACTIVE", "Policy does not allow installation of patches. " + thisPatch.getPatchID().getPatchID());
                              }
                           } else {
                              this.handleProblem(manipulable, true, 7, new PatchIsRiskyException("PatchIsRiskyException", "PatchIsRiskyException.MESSAGE", "PatchIsRiskyException.REMEDY", 2), "PatchBundleInstaller.PATCH_IS_RISKY", "Recognized a discontinued, obsolete or point patch. " + thisPatch.getPatchID().getPatchID());
                           }
                           break;
                        default:
                           this.uninstalledList.addIPatch((IPatch)thisPatch);
                           this.handleProblem(manipulable, true, 7, new PatchIsRiskyException("PatchIsRiskyException", "PatchIsRiskyException.MESSAGE", "PatchIsRiskyException.REMEDY", 4), "PatchBundleInstaller.RISKY_PATCH_TYPE", "Recognized a discontinued, obsolete or point patch. " + thisPatch.getPatchID().getPatchID());
                     }
                  } catch (NoManipulatorException e) {
                     this.uninstalledList.addIPatch((IPatch)thisPatch);
                     this.handleProblem(new Manipulator(), true, 10, new InvalidPatchTypeException("InvalidPatchTypeException", "InvalidPatchTypeException.MESSAGE", "InvalidPatchTypeException.REMEDY", 4), "PatchBundleInstaller.INVALID_PATCH_TYPE", "Patch type not installable in this case. " + thisPatch.getPatchID().getPatchID());
                  } catch (NoSuchImageException e) {
                     this.uninstalledList.addIPatch((IPatch)thisPatch);
                     this.handleProblem(new Manipulator(), true, 0, new PatchNotFoundException("PatchNotFoundException", "PatchNotFoundException.MESSAGE", "PatchNotFoundException.REMEDY", 4), "Installer.NO_PATCH_IMAGE", "The installer cannot find the patch. " + thisPatch.getPatchID().getPatchID());
                  }

                  // Reached after every strategy and both catches, so each patch that obtained a
                  // dependency result counts once here.
                  ++this.numberOfPatchesProcessed;
               }

               if (this.debug) {
                  System.out.println("Checking cancellation during patch installation.");
               }

               // On cancellation, the patches from index numberOfPatchesProcessed to the end are
               // reported as cancelled. With 5 patches and 2 processed, indices 2, 3 and 4 are
               // passed. A final progress event follows.
               if (cm.isCancelRequested()) {
                  String status2 = "\"" + this.msgcat.getMessage("tagstatusmsg.INSTALL_CODE_CANCELLED", "Installation of update {0} was cancelled.") + "\"";
                  cm.doExitIfCancelRequested("STATUS INSTALL END", this.getCancelledPatches(patchesLom, this.numberOfPatchesProcessed), "INSTALL.253", status2, (String)null);
                  this.dispatchProgressEvent();
               }
            }

            this.log.println(this, 7, "PatchBundleInstaller: Done with all patches.");
            this.dispatchProgressEvent();
            Patch sequesteredPatch = null;
            File sequestered = null;
            File dnldFile = null;
            // listFiles returns null when the source path is not a readable directory, in which
            // case no summary file is moved.
            File[] files = this.sourceDirectory.listFiles();
            FileInputStream dnldStream = null;
            FileOutputStream sequesteredStream = null;
            if (files == null) {
               this.log.println(this, 4, "No download summary file to be sequestered.");
            } else {
               // One 16 KiB buffer is reused for every file copied below.
               byte[] buffer = new byte[16384];

               // Move download summary files into the sequester directory.
               for(int i = 0; i < files.length; ++i) {
                  String filename = files[i].getName();
                  String filepath = files[i].getPath();
                  // Matches any file whose name contains "patchpro_dnld_", not only names that
                  // start with it.
                  if (filename.indexOf("patchpro_dnld_") != -1) {
                     dnldFile = new File(filepath);
                     if (dnldFile.exists()) {
                        try {
                           dnldStream = null;
                           sequesteredStream = null;
                           // The copy keeps the original name inside the sequester directory; an
                           // existing file there is truncated and overwritten by the output
                           // stream.
                           sequestered = new File(this.sequesterDirectory.getPath() + File.separator + filename);
                           if (!sequestered.exists()) {
                              sequestered.createNewFile();
                           }

                           dnldStream = new FileInputStream(dnldFile.getPath());
                           sequesteredStream = new FileOutputStream(sequestered.getPath());

                           int position;
                           // Reads up to a full buffer at a time and writes exactly the number of
                           // bytes read, until read returns -1 at end of file.
                           for(position = 0; (position = dnldStream.read(buffer, 0, buffer.length)) != -1; sequesteredStream.write(buffer, 0, position)) {
                           }
                        } catch (IOException e) {
                           this.log.printStackTrace(this, 2, e);
                        } catch (Exception e) {
                           this.log.printStackTrace(this, 2, e);
                        } finally {
                           // Each stream is closed in its own try, so a failure closing the input
                           // still lets the output be closed.
                           try {
                              if (dnldStream != null) {
                                 dnldStream.close();
                              }
                           } catch (IOException ignored) {
                           }

                           try {
                              if (sequesteredStream != null) {
                                 sequesteredStream.close();
                              }
                           } catch (IOException ignored) {
                           }

                        }

                        // The message says moved only when the source was deleted; if delete
                        // returns false, the file is reported as copied.
                        if (dnldFile.delete()) {
                           System.out.println(dnldFile.getPath() + " " + this.msgcat.getMessage("PatchBundleInstaller.moved", "has been moved to") + " " + sequestered.getPath());
                        } else {
                           System.out.println(dnldFile.getPath() + " " + this.msgcat.getMessage("PatchBundleInstaller.copied", "has been copied to") + " " + sequestered.getPath());
                        }
                     }
                  }
               }
            }

            int i;
            Object obj;
            // Runs only when this call refused or deferred at least one patch. When that happens,
            // the file is rewritten with this call's IDs first, followed by older IDs not already
            // present. Current [A, B] with file lines B and C yields A, B, C.
            if (this.disallowedPatches.size() > 0) {
               File f = new File(this.sourceDirectory, "disallowed_patch_list");
               Vector tmpList = new Vector();

               try {
                  if (f.exists()) {
                     Vector prevList = null;
                     Object fis = null;

                     // Merge the IDs already listed in the file into the current list.
                     BufferedReader inp3 = new BufferedReader(new FileReader(f.getPath()));
                     String line;
                     while((line = inp3.readLine()) != null) {
                        // Blank lines and IDs already in the list are skipped, so the rewritten
                        // file holds no duplicates.
                        if (line.length() != 0 && !this.disallowedPatches.contains(line)) {
                           this.disallowedPatches.addElement(line);
                        }
                     }

                     inp3.close();
                  }
               } catch (Exception e) {
                  System.err.println("Failed when reading from file " + f.getPath() + ":" + e.getMessage());
               }

               try {
                  // Opening a FileOutputStream truncates the file, which is why the old lines are
                  // read into disallowedPatches first.
                  FileOutputStream ff2 = new FileOutputStream(f);
                  PrintStream psf2 = new PrintStream(ff2);
                  if (tmpList.size() > 0) {
                     for(i = 0; i < tmpList.size(); ++i) {
                        obj = tmpList.elementAt(i);
                        psf2.println(obj);
                     }
                  }

                  for(i = 0; i < this.disallowedPatches.size(); ++i) {
                     obj = this.disallowedPatches.elementAt(i);
                     psf2.println(obj);
                  }

                  psf2.close();
                  ff2.close();
                  // Both notices are printed whenever the list was written, including the shutdown
                  // instructions.
                  System.out.println(" \n" + this.msgcat.getMessage("PatchBundleInstaller.disallowedFile", "ID's of the updates that are disallowed by the installation policy have been \nwritten to file") + "\n\t" + f.getPath());
                  System.out.println(" \n" + this.msgcat.getMessage("PatchBundleInstaller.systemshutdownInstruction", "One or more updates that you installed requires a system shutdown to activate it.  To initiate the system shutdown, you must use one of the following commands:\n\no Power down the system - init 0 or shutdown -i 0\no Drop to the firmware prompt - init 5 or shutdown -i 5\no Restart the system - init 6 or shutdown -i 6"));
               } catch (IOException e) {
                  System.err.println("Failed when writing to file " + f.getPath() + ":" + e.getMessage());
               }
            }

            // Listeners get the done event only after the summary files and the disallowed list
            // are handled.
            this.dispatchDoneEvent();

            try {
               return this.sessionData.getPatchesNotInstalled();
            } catch (Exception e) {
               return new PatchListImpl();
            }
         } else {
            this.handleProblem(true, new InvalidPatchSourceDirectoryException("InvalidPatchSourceDirectoryException", "InvalidPatchSourceDirectoryException.MESSAGE", "InvalidPatchSourceDirectoryException.REMEDY", 2), "PatchBundleInstaller.PATCH_SOURCE_DIR_NOT_VALID", "Invalid patch source directory.");
            return patches;
         }
      } else {
         this.dispatchDoneEvent();
         this.log.println(this, 4, "Empty patch list.");
         return patches;
      }
   }

   /**
    * Builds the list of patches from startIndex to the end. When startIndex equals the total, the
    * list is empty and a note says the cancel came after the installation.
    */
   private PatchList getCancelledPatches(PatchList patchList, int startIndex) {
      PatchListImpl cancelledPatches = new PatchListImpl();
      Patch patch = null;
      if (startIndex == this.numberOfPatchesToInstall) {
         System.out.println(this.msgcat.getMessage("cancel_after_install", "Cancel request received after installation of updates."));
      }

      for(int i = startIndex; i < this.numberOfPatchesToInstall; ++i) {
         try {
            patch = patchList.getPatchAt(i);
            cancelledPatches.addIPatch((IPatch)patch);
         } catch (NoSuchPatchException e) {
            this.log.printStackTrace(this, 2, e);
         }
      }

      return cancelledPatches;
   }

   public Collection getPatchProExceptions() {
      return this.exceptionRepository;
   }

   /**
    * Returns processed/total as a whole percentage, truncated: 3 of 8 gives 37.5, reported as 37.
    * With a total of zero it reports 100, and if Percentage rejects the computed value it falls
    * back to 100.
    */
   public Percentage installProgress() {
      float percentDone = 100.0F;
      if (this.numberOfPatchesToInstall != 0) {
         percentDone = (float)this.numberOfPatchesProcessed / (float)this.numberOfPatchesToInstall * 100.0F;
      }

      Percentage pct;
      try {
         pct = new Percentage((int)percentDone);
      } catch (Exception e) {
         this.log.println(this, 4, "PatchBundleInstaller.getPatchInstallProgress(): Unable to create a Percentage from " + percentDone + ".");
         pct = new Percentage((int)100.0F);
      }

      return pct;
   }

   /**
    * Builds a new event for each listener. The lock on the listener vector is held during every
    * callback.
    */
   private void dispatchProgressEvent() {
      InstallPatchListener l = null;
      synchronized(this.listeners) {
         for(int i = 0; i < this.listeners.size(); ++i) {
            l = (InstallPatchListener)this.listeners.elementAt(i);
            l.installPatchProgress(new InstallPatchEvent(this, this.msgcat.getMessage("progress.message.installing", "Installing updates")));
         }

      }
   }

   /**
    * Sent once at the end of a full run and also for an empty patch list; the early error exits do
    * not send it.
    */
   private void dispatchDoneEvent() {
      InstallPatchListener l = null;
      synchronized(this.listeners) {
         for(int i = 0; i < this.listeners.size(); ++i) {
            l = (InstallPatchListener)this.listeners.elementAt(i);
            l.installPatchDone(new InstallPatchEvent(this));
         }

      }
   }

   /**
    * Every listener receives the same message text. The message is already formatted by the
    * caller, usually through PatchProLog.createMessage.
    */
   private void dispatchFailedEvent(String message) {
      InstallPatchListener l = null;
      synchronized(this.listeners) {
         for(int i = 0; i < this.listeners.size(); ++i) {
            l = (InstallPatchListener)this.listeners.elementAt(i);
            l.installPatchFailed(new InstallPatchEvent(this, message));
         }

      }
   }

   /**
    * Three-argument form; it files the patch in a single session list.
    */
   private void addToPatchList(int newListIndicator, Patch thisPatch, String message) {
      this.sessionData.addToPatchList(newListIndicator, thisPatch, message);
   }

   /**
    * Files the patch under both indicators, the new one first. handleProblem uses this to put a
    * non-interactive problem in its own list and also in list 10.
    */
   private void addToPatchList(int newListIndicator, int oldListIndicator, Patch thisPatch, String message) {
      this.sessionData.addToPatchList(newListIndicator, thisPatch, message);
      this.sessionData.addToPatchList(oldListIndicator, thisPatch, message);
   }

   /**
    * Extracts the tar bundle with the bundle's own path as both source and destination. Handler
    * failures are swallowed, so the caller gets no signal.
    */
   private void extractBundle(File allPatchesBundle) {
      SunOSTarFileHandler fileHandler = new SunOSTarFileHandler();

      try {
         fileHandler.extract(allPatchesBundle.getPath(), allPatchesBundle.getPath(), "patchesBundle.tar", false);
      } catch (TarFileHandlerFailedException e) {
      }

   }

   /**
    * Returns false when the patch info is null, when a parenthesized requirement fails to parse,
    * or when any required patch, after obsolescence resolution, is on uninstalledList. An empty
    * requirement string yields no tokens and passes. Lookup errors while resolving propagate to
    * install.
    */
   private boolean checkPatchDependencies(HostSpecificInterpreter interpreter, Patch patch) throws MissingPatchException, NoSuchPatchException, MalformedPatchException {
      String[] requiredPatches = null;
      String satisfiedDependency = null;
      this.log.println(this, 7, "Checking patch dependencies for: " + patch.getPatchID().getPatchID());
      PatchInfo info = patch.getPatchInfo();
      if (info == null) {
         this.log.println(this, 3, patch.getPatchID().getPatchID() + ": " + "Internal system data is not valid." + ": patchInfo is null");
         return false;
      } else {
         String requires = info.getRequires();
         // Without parentheses, the requirement is a whitespace-separated list of IDs, so "A B"
         // gives two entries. Any parenthesis sends the whole string to the host-specific
         // interpreter to compute the list.
         if (requires.indexOf("(") == -1) {
            StringTokenizer st = new StringTokenizer(requires);
            requiredPatches = new String[st.countTokens()];

            for(int i = 0; i < requiredPatches.length; ++i) {
               requiredPatches[i] = st.nextToken();
            }
         } else {
            try {
               requiredPatches = interpreter.getPatchList(requires);
            } catch (ParseError e) {
               this.log.printStackTrace(this, 3, e);
               return false;
            }
         }

         for(int i = 0; i < requiredPatches.length; ++i) {
            if (this.debug) {
               System.out.println("... Calling getObsolescingPatch (GOP) to check required patch  " + requiredPatches[i]);
            }

            satisfiedDependency = this.getObsolescingPatch(requiredPatches[i]);
            if (this.debug) {
               System.out.println("... Returning from getObsolescingPatch (GOP). Patch " + satisfiedDependency + " is the actual required patch to check for dependencies.");
            }

            // Cleared after each requirement so that the cycle check in getObsolescingPatch starts
            // fresh for the next chain.
            this.clearCircularObsolescence();
            // Only the ID the chain resolves to is checked; the original required ID is used just
            // in the log message.
            if (this.uninstalledList.getIPatchByIDString(satisfiedDependency) != null) {
               this.log.println(this, 4, patch.getPatchID().getPatchID() + ": " + "Required patch has been revoked. " + " " + requiredPatches[i]);
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Follows the obsolescence chain from the latest database version of an ID to the first patch
    * that is not obsolete, and returns that ID. If A is obsoleted by B and B by C, and C is not
    * obsolete, it returns C. Throws when the chain breaks, when data is inconsistent, or when a
    * cycle is found.
    */
   private String getObsolescingPatch(String possiblyObsolete) throws MalformedPatchException, MissingPatchException, NoSuchPatchException {
      PatchID target = new PatchID(possiblyObsolete);
      PatchImpl patchImpl = this.patchdb.getLatestPatch(target);
      IPatch iPatch = new IPatch(patchImpl);
      if (this.debug) {
         System.out.println("PBI.GOP ... ... the latest patch is : " + iPatch.getPatchID().getPatchID());
      }

      // For a non-obsolete patch, getObsolescedBy throwing NoSuchPatchException is the normal case
      // that ends the chain. If it returns an ID instead, the data is inconsistent and a
      // NoSuchPatchException is thrown.
      if (!iPatch.getPatchInfo().getProperties().isObsolete()) {
         PatchID obsolescedBy;
         try {
            obsolescedBy = iPatch.getPatchInfo().getObsolescedBy();
         } catch (NoSuchPatchException e) {
            if (this.debug) {
               System.out.println("PBI.GOP ... ... Patch " + iPatch.getPatchID().getPatchID() + "\" is not obsolete. Returning : " + iPatch.getPatchID().getPatchID());
            }

            return iPatch.getPatchID().getPatchID();
         }

         if (this.debug) {
            System.out.println("Error: Patch \"" + iPatch.getPatchID().getPatchID() + "\" is not obsolete but it is defined to be " + "obsoleted by patch \"" + obsolescedBy.getPatchID() + "\"");
         }

         throw new NoSuchPatchException("Patch \"" + iPatch.getPatchID().getPatchID() + "\" is not obsolete but it is defined to be " + "obsoleted by patch \"" + obsolescedBy.getPatchID() + "\"");
      } else {
         this.log.println(this, 7, "PatchBundleInstaller.getObsolescingPatch(): The patch " + iPatch.getPatchID().getPatchID() + " is obsolete.");
         if (this.debug) {
            System.out.println("PBI.GOP ... ... Patch " + iPatch.getPatchID().getPatchID() + " is obsolete. Trying to find the obsolescing patch.");
         }

         PatchID obsoleteDependency = null;

         // An obsolete patch must name its successor; if none can be found the chain cannot
         // continue and the lookup fails.
         try {
            obsoleteDependency = iPatch.getPatchInfo().getObsolescedBy();
         } catch (NoSuchPatchException e) {
            if (this.debug) {
               System.out.println("PBI.GOP ... ... The patch that was suppose to obsolete" + iPatch.getPatchID().getPatchID() + " could not be found in the PatchDB.");
            }

            throw new NoSuchPatchException("Patch \"" + iPatch.getPatchID().getPatchID() + "\" is obsolete but the patch that obsoletes it " + "could not be found in the patch database.");
         }

         this.log.println(this, 7, "PatchBundleInstaller.getObsolescingPatch(): The patch " + iPatch.getPatchID().getPatchID() + " is obsolesced by " + obsoleteDependency.getPatchID());
         if (this.debug) {
            System.out.println("PBI.GOP ... ... The patch " + iPatch.getPatchID().getPatchID() + " is obsolesced by " + obsoleteDependency.getPatchID());
         }

         IPatch ipo = null;

         // A successor ID missing from the database is rethrown as MissingPatchException, carrying
         // the original message.
         try {
            ipo = this.getIPatchFromDB(obsoleteDependency);
         } catch (NoSuchPatchException e) {
            throw new MissingPatchException("The obsolescing patch \"" + obsoleteDependency.getPatchID() + "\"" + " could not be found in the patch database.\n" + "Exception message: " + e.getMessage());
         }

         // Each successor is recorded before recursing. For A to B to A, B is recorded, then A,
         // and meeting B again raises the circular-dependency exception instead of looping
         // forever.
         if (this.checkForCircularObsolescence(ipo)) {
            if (this.debug) {
               System.out.println("PBI.GOP ... ... Circular dependency issue detected for patch \"" + ipo.getPatchID().getPatchID() + "\".");
            }

            throw new NoSuchPatchException("Circular dependency issue detected for patch \"" + ipo.getPatchID().getPatchID() + "\".");
         } else {
            if (this.debug) {
               System.out.println("PBI.GOP ... ... Recursively call GOP for the patch that makes " + ipo.getPatchID().getPatchID() + " obsolete.");
            }

            // Recursion re-reads the successor through getLatestPatch, so a newer revision of the
            // successor is used if the database has one.
            return this.getObsolescingPatch(ipo.getPatchID().getPatchID());
         }
      }
   }

   private void clearCircularObsolescence() {
      this.oblist = null;
   }

   /**
    * Returns true only when an entry with the same ID string is already listed. Otherwise it
    * appends the patch and returns false; the first call creates the list with that patch.
    */
   private boolean checkForCircularObsolescence(IPatch ipo) {
      if (this.oblist == null) {
         this.oblist = new Vector();
         this.oblist.addElement(ipo);
         return false;
      } else {
         Enumeration e = this.oblist.elements();
         String patchid = ipo.getPatchID().getPatchID();

         IPatch td;
         do {
            if (!e.hasMoreElements()) {
               this.oblist.addElement(ipo);
               return false;
            }

            td = (IPatch)e.nextElement();
         } while(!patchid.equals(td.getPatchID().getPatchID()));

         return true;
      }
   }

   /**
    * A null ID gives null without a database lookup. A null database result becomes
    * NoSuchPatchException, which getObsolescingPatch turns into MissingPatchException.
    */
   private IPatch getIPatchFromDB(PatchID patchObsolescedBy) throws NoSuchPatchException {
      if (patchObsolescedBy == null) {
         return null;
      } else {
         PatchImpl patchImpl = this.patchdb.getLatestPatch(patchObsolescedBy);
         if (patchImpl == null) {
            this.log.println(this, 4, "PatchBundleInstaller: Database returned null patch and no exception");
            throw new NoSuchPatchException("got null patch from database");
         } else {
            return new IPatch(patchImpl);
         }
      }
   }

   /**
    * True when every entry of typeList is contained in allowableTypes, so an empty typeList always
    * passes.
    */
   private boolean allPatchTypesAreAllowed(Vector typeList, Vector allowableTypes) {
      for(int i = 0; i < typeList.size(); ++i) {
         if (!allowableTypes.contains(typeList.elementAt(i))) {
            return false;
         }
      }

      return true;
   }

   /**
    * Runs the patch's installer on a new thread. The listener is added before start so no callback
    * is missed, and the method then sleeps in one-second steps until a callback marks the install
    * done; there is no timeout. Success prints a message and files the patch under list 9. Every
    * install failure is handled here rather than passed to the caller.
    */
   private void installPatch(Manipulable installablePatch) throws InstallFailedException {
      Installable installer = null;
      Patch patch = installablePatch.getPatch();
      // Both flags are reset before the thread starts, so only callbacks for this install can end
      // the wait or mark it failed.
      this.thisPatchInstallDone = false;
      this.thisPatchInstallFailed = false;

      try {
         installer = installablePatch.getInstaller();
         Thread installerThread = new Thread(installer);
         installer.addListener(this);
         installerThread.start();

         // Poll until the installer reports completion through the listener callbacks.
         while(!this.thisPatchInstallDone) {
            try {
               Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
         }

         installer.removeListener(this);
         if (installerThread != null) {
            try {
               // join lets the installer thread finish any work left after its final callback
               // before results are read.
               installerThread.join();
            } catch (InterruptedException ignored) {
            }
         }

         if (this.thisPatchInstallFailed) {
            // This exception is thrown inside the try and is caught by the catch below. A failed
            // install is therefore recorded, logged and reported here, and the patch is put on
            // uninstalledList so that patches requiring it fail their dependency check.
            throw new PatchInstallFailedException(installer.getFailure().getMessage());
         }

         System.out.println(patch.getPatchID().getPatchID() + " " + this.msgcat.getMessage("PatchBundleInstaller.applied", "has been applied."));
         this.log.println(this, 7, "Just invoked installPatch for: " + patch.getPatchID().getPatchID());
         this.sessionData.addToPatchList(9, patch, "");
      } catch (InstallFailedException e) {
         this.recordInstallFailedException(e, patch);
         this.uninstalledList.addIPatch((IPatch)patch);
         if (e instanceof PatchInstallFailedException) {
            this.log.println(this, 1, this.msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL", new String[]{patch.getPatchID().getPatchID()}, "Failed to install patch {0}.") + "\n\npatchadd utility failed. " + "Reason code :" + ((PatchInstallFailedException)e).getReasonCode() + "\n" + ((PatchInstallFailedException)e).getMessage());
            System.err.println(this.msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL", new String[]{patch.getPatchID().getPatchID()}, "Failed to install patch {0}.") + "\n\npatchadd utility failed. " + "Reason code :" + ((PatchInstallFailedException)e).getReasonCode() + "\n" + ((PatchInstallFailedException)e).getMessage());
         } else {
            this.log.println(this, 1, "Failed to install a patch. " + patch.getPatchID().getPatchID());
            String msg = this.msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL", new String[]{patch.getPatchID().getPatchID()}, "Failed to install patch {0}.");
            System.err.println(msg);
         }

         this.dispatchFailedEvent(PatchProLog.createMessage(1, this.msgcat.getMessage("PatchBundleInstaller.FAIL_TO_INSTALL", new String[]{patch.getPatchID().getPatchID()}, "Fail to install patch {0}.")));
         this.log.printStackTrace(this, 7, e);
         return;
      } finally {
         // Removes the listener on every path, including a failure from getInstaller before the
         // thread was created.
         if (installer != null) {
            installer.removeListener(this);
         }

      }

   }

   /**
    * Default form for a patch whose type cannot be determined: sends an event and files the patch
    * under list 10.
    */
   private void handleProblem(Manipulable m) {
      this.handleProblem(m, true, 10, new InvalidPatchTypeException("InvalidPatchTypeException", "InvalidPatchTypeException.MESSAGE", "InvalidPatchTypeException.REMEDY", 4), "PatchBundleInstaller.INVALID_PATCH_TYPE", "Cannot determine patch type.");
   }

   /**
    * Form for problems not tied to one patch. It passes no manipulator and indicator -1, so only
    * logging, the exception record and the optional event happen.
    */
   private void handleProblem(boolean sendEvent, PatchProException exc, String userReadableExceptionTagKey, String logString) {
      this.handleProblem((Manipulator)null, sendEvent, -1, exc, userReadableExceptionTagKey, logString);
   }

   /**
    * Marks the bundle failed. For a manipulator with a patch, interactive sessions file the patch
    * under the given indicator only. Non-interactive sessions file it under the indicator and list
    * 10, or list 10 alone when the indicator is 10, and sequester it, ignoring I/O errors. A
    * non-interactive risky patch at indicator 7 thus lands in lists 7 and 10.
    */
   private void handleProblem(Manipulable m, boolean sendEvent, int patchListIndicator, PatchProException exc, String userReadableExceptionTagKey, String logString) {
      String msgString = "";
      this.bundleFailed = true;
      Object[] formatArgs = null;
      if (m != null) {
         Patch patch = m.getPatch();
         if (patch != null) {
            // The patch ID is the single format argument for the message key, both here and in the
            // failed event sent below.
            String patchIDString = new String("" + patch.getPatchID().getPatchID());
            Object[] args = new Object[]{patchIDString};
            formatArgs = args;
            if (this.model.isInteractive()) {
               this.sessionData.addToPatchList(patchListIndicator, patch, this.msgcat.getMessage(userReadableExceptionTagKey, args, "Patch has failed for an unknown reason."));
            } else {
               if (patchListIndicator == 10) {
                  this.sessionData.addToPatchList(patchListIndicator, patch, this.msgcat.getMessage(userReadableExceptionTagKey, args, "Patch has failed for an unknown reason."));
               } else {
                  this.addToPatchList(patchListIndicator, 10, patch, this.msgcat.getMessage(userReadableExceptionTagKey, args, "Patch has failed for an unknown reason."));
               }

               try {
                  m.sequester();
               } catch (IOException ignored) {
               }
            }
         }
      }

      // Once the policy refusal has been reported, later problems skip all of this, so the
      // repository, the log and the listeners hear about that refusal only.
      if (!this.warnedNoInstall) {
         this.updateExceptionRepository(exc);
         this.log.println(this, exc.getSeverity(), logString);
         if (sendEvent) {
            // The message uses the patch ID as its argument when one is known; otherwise the key
            // is formatted without arguments.
            if (formatArgs != null) {
               this.dispatchFailedEvent(PatchProLog.createMessage(exc.getSeverity(), this.msgcat.getMessage(userReadableExceptionTagKey, formatArgs, "Patch install has failed for an unknown reason.")));
            } else {
               this.dispatchFailedEvent(PatchProLog.createMessage(exc.getSeverity(), this.msgcat.getMessage(userReadableExceptionTagKey, "Patch install has failed for an unknown reason.")));
            }
         }
      }

   }

   /**
    * Translates a patchadd reason code into a session list entry and a stored exception. Codes 2,
    * 3, 9 and 18 go to list 8 with the message shown; any other code goes to list 7 as a general
    * install failure. Failures that are not PatchInstallFailedException record nothing here.
    */
   private void recordInstallFailedException(InstallFailedException e, Patch patch) {
      if (e instanceof PatchInstallFailedException) {
         switch(((PatchInstallFailedException)e).getReasonCode()) {
         case 2:
            this.sessionData.addToPatchList(8, patch, "Patch is already present.");
            this.updateExceptionRepository(new DuplicatePatchException("DuplicatePatchException", "DuplicatePatchException.MESSAGE", "DuplicatePatchException.REMEDY", 3));
            break;
         case 3:
            this.sessionData.addToPatchList(8, patch, "Not allowed to apply patches as non-root user.");
            this.updateExceptionRepository(new NonRootUserException("NonRootUserException", "NonRootUserException.MESSAGE", "NonRootUserException.REMEDY", 3));
            break;
         case 9:
            this.sessionData.addToPatchList(8, patch, "Not able to access /usr/sbin/pkgadd.");
            this.updateExceptionRepository(new SunOSPkgaddAccessException("SunOSPkgaddAccessException", "SunOSPkgaddAccessException.MESSAGE", "SunOSPkgaddAccessException.REMEDY", 3));
            break;
         case 18:
            this.addToPatchList(8, patch, "Not enough file system space for patch installation.");
            this.updateExceptionRepository(new InsufficientFileSystemSpaceException("InsufficientFileSystemSpaceException", "InsufficientFileSystemSpaceException.MESSAGE", "InsufficientFileSystemSpaceException.REMEDY", 3));
            break;
         default:
            this.sessionData.addToPatchList(7, patch, "Failed to install a patch.");
            this.updateExceptionRepository(new PatchInstallException("PatchInstallException", "PatchInstallException.MESSAGE", "PatchInstallException.REMEDY", 3));
         }
      }

   }

   /**
    * Adds the exception only when contains reports it absent, so the collection, shared through
    * the session, never gets the same object twice.
    */
   private void updateExceptionRepository(PatchProException exceptionObject) {
      if (!this.exceptionRepository.contains(exceptionObject)) {
         this.exceptionRepository.add(exceptionObject);
      }

   }

   /**
    * Each installer progress callback becomes a progress event for all InstallPatchListeners.
    */
   public void manipulatorProgress(ManipulatorEvent evt) {
      this.dispatchProgressEvent();
   }

   /**
    * Ends the polling loop in installPatch for a successful install.
    */
   public void manipulatorDone(ManipulatorEvent evt) {
      this.thisPatchInstallDone = true;
   }

   /**
    * Takes the failure from the installer that sent the event and forwards its message. Both flags
    * are set so that installPatch takes the failure path after the wait.
    */
   public void manipulatorFailed(InstallerEvent evt) {
      Installable pi = (Installable)evt.getSource();
      Exception e = pi.getFailure();
      this.thisPatchInstallDone = true;
      this.thisPatchInstallFailed = true;
      this.dispatchFailedEvent(e.getMessage());
   }

   /**
    * Any remover failure is also treated as an install failure, with a fixed message.
    */
   public void manipulatorFailed(RemoverEvent evt) {
      this.thisPatchInstallDone = true;
      this.thisPatchInstallFailed = true;
      this.dispatchFailedEvent("Received a Remover event.");
   }

   /**
    * Any verifier failure is also treated as an install failure, with a fixed message.
    */
   public void manipulatorFailed(VerifierEvent evt) {
      this.thisPatchInstallDone = true;
      this.thisPatchInstallFailed = true;
      this.dispatchFailedEvent("Received a Verifier event.");
   }

   /**
    * Catch-all failure callback; like the others, it marks the install done and failed and sends a
    * fixed message.
    */
   public void manipulatorFailed(ManipulatorEvent evt) {
      this.thisPatchInstallDone = true;
      this.thisPatchInstallFailed = true;
      this.dispatchFailedEvent("Received a Manipulable event.");
   }
}
