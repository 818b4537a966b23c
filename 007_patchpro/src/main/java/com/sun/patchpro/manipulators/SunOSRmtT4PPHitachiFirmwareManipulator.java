/*
 * Chooses strategy codes for installing and removing a firmware patch, and supplies the matching
 * installer and remover objects. getStrategy and getRemoveStrategy compare the patch's own
 * attributes, taken from the active patch, with policy answers from the inherited properties
 * field. That same field also gives the reboot permission and reboot time window that the helper
 * methods at the end read. Removal also checks the host's installed patch IDs and an audit record
 * naming an older patch, whose jar must be present in the download directory. Verification is not
 * offered, because getVerifier always throws.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.database.FirmwareImageAuditRecord;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.AuditManager;

import java.io.File;

public class SunOSRmtT4PPHitachiFirmwareManipulator extends Manipulator {
    String userActionMessage = "Wait 2 weeks for code to be tested!!";

    /**
     * Runs only the superclass no-argument constructor, so no patch, host or signature validator
     * is passed on. The strategy methods read activePatch and so depend on the other constructor.
     */
    public SunOSRmtT4PPHitachiFirmwareManipulator()
                    throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {

    }

    public SunOSRmtT4PPHitachiFirmwareManipulator(Patch patch, Host host, SignatureValidationUtil sigValidate)
          throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {

        // Passes null in the third superclass position and forwards only the patch, host and
        // validator.
        super(patch, host, null, sigValidate);


    }

    public Installable getInstaller()
        throws InstallFailedException {

        // Builds a new installer on each call, sharing this manipulator and its properties.
        return new SunOSRmtT4PPHitachiFirmwareInstaller (this, properties);

    }

    public Verifiable getVerifier()
        throws VerifyFailedException {

            // there is no Verifyiable for this Hitachi firmware - for now anyway
            throw new VerifyFailedException("This Manipulator can't verify.");
    }

    public Removable getRemover()
        throws RemoveFailedException {

        // A RemoveFailedException from the remover's constructor propagates to the caller;
        // getRemoveStrategy catches it and treats the remover as absent.
        Removable remover = new SunOSRmtT4PPHitachiFirmwareRemover(this, properties);
        return remover;

    }



    public int getStrategy(boolean interactiveMode) {
        // This local holds the patch's own attributes and shadows the policy field, which is why
        // policy checks below are written as this.properties.
        PatchProperties properties = activePatch.getPatchInfo().getProperties();
        // If policy does not allow installation, this default is returned unchanged: 4 in
        // interactive mode and 3 otherwise.
        int strategy = interactiveMode ? 4 : 3;

        /* the first task is to check to see if installation is allowed.
         */

        if( this.properties.installIsAllowed( interactiveMode ) == true ) {
            /* installation is allowed, so start from 1 and then see
             * whether the patch must fail or is restricted by policy.
             */
            strategy = 1;
            // mustFail can be true only in non-interactive mode, yet that case still returns 4
            // rather than 3.
            if( mustFail(interactiveMode, properties) == false ) {

                if( interactiveMode == true ) {
                   // In interactive mode the first matching test sets 4. Reboot flags give 4 only
                   // when policy forbids them, but singleuser, reconfig, interactive and
                   // nonstandard patches always give 4; otherwise the result stays 1.
                   if (properties.isRebootimmediate() &&
                       !this.properties.mayRebootimmediate(interactiveMode)) {
                       strategy = 4;
                   } else if (properties.isRebootafter() &&
                                this.properties.mayRebootafter(interactiveMode) == false) {
                       strategy = 4;
                   } else if (properties.isSingleuser()) {  // don't allow
                       strategy = 4;
                   } else if (properties.isReconfigimmediate()) { // don't allow
                       strategy = 4;
                   } else if (properties.isReconfigafter()) { // don't allow
                       strategy = 4;
                   } else if (properties.isInteractive()) { // don't allow
                       strategy = 4;
                   } else if (properties.isNonstandard()) {
                       strategy = 4;
                   }
                } else { /* not interactive mode, need to check to see if
                        * reboot is possible.
                        */
                   if( rebootIsPossible() == false ) {
                       // Reboot is not allowed on this system, so any reboot, reconfig,
                       // interactive, singleuser or nonstandard flag gives 3.
                       if( properties.isRebootafter() == true ) {
                           strategy = 3;
                       } else if( properties.isRebootimmediate() == true ) {
                           strategy = 3;
                       } else if( properties.isReconfigimmediate() ) { // don't allow
                           strategy = 3;
                       } else if( properties.isReconfigafter() ) { // don't allow
                           strategy = 3;
                       } else if( properties.isInteractive() ) {
                           strategy = 3;
                       } else if( properties.isSingleuser() ) {
                           strategy = 3;
                       } else if( properties.isNonstandard() ) {
                           strategy = 3;
                       }
                   } else {
                       /* we know that they have allowed a reboot, and it is
                        * possible. see if it's now or later.
                        */
                       if( properties.isRebootimmediate() == true ) {
                           // Example: a rebootimmediate patch that policy allows, with the current
                           // time outside the reboot window, gives 2; inside the window it stays
                           // 1.
                           if( this.properties.mayRebootimmediate(interactiveMode) == false ) {
                               strategy = 3;
                           } else if( permittedToRebootNow() == false ) {
                               strategy = 2;
                           }
                       } else if( properties.isRebootafter() == true ) {
                           if( this.properties.mayRebootafter(interactiveMode) == false ) {
                               strategy = 3;
                           } else if( permittedToRebootNow() == false ) {
                               strategy = 2;
                           }
                       } else if( properties.isReconfigimmediate() ) { // don't allow
                           // Even when reboot is possible, reconfig, interactive, singleuser and
                           // nonstandard patches get 3 in non-interactive mode.
                           strategy = 3;
                       } else if( properties.isReconfigafter() ) { // don't allow
                           strategy = 3;
                       } else if( properties.isInteractive() ) {
                           strategy = 3;
                       } else if( properties.isSingleuser() ) {
                           strategy = 3;
                       } else if( properties.isNonstandard() ) {
                           strategy = 3;
                       }
                   }
                }
            } else {
                strategy = 4;
            }
        }

        if (debug) {
            System.out.println("getStrategy() returns " + strategy);
        }
        return strategy;
    }

  /**
   * This method will determine if the patch will be/can be removed based on
   * what mode PatchPro is running in.
   * @param interactiveMode The current mode in which patchpro is running.
   * @return an int that indicates if the patch should be removed, or if
   * some other action should be taken before (or instead of) removing the
   * patch.
   */
  public int getRemoveStrategy(boolean interactiveMode) {
        // The local is shadowed here as in getStrategy: the patch's attributes are local and the
        // policy is this.properties.
        PatchProperties properties = activePatch.getPatchInfo().getProperties();
        PatchID pid = activePatch.getPatchID();
        // Only the interactive branch changes this, so in non-interactive mode 10 is always
        // returned.
        int strategy = 10;
        Removable remover = null;

        // locate the appropriate remover
        try{
            // If this fails the remover stays null, which leads to strategy 8 below unless the
            // host check sets 6 first.
            remover = getRemover();
        }catch(RemoveFailedException e){
            log.println(this, 1, "There is no appropriate Remover Object.");
            log.printStackTrace(this, 7, e);
        }

        if (interactiveMode) {
            strategy = 5;
            // Once this directory exists, the old patch jar is checked first and the policy checks
            // below are reached only if that check leaves removal permitted.
            File oldPatchDirectory = new File(this.properties.getProperty("patchpro.download.directory"));

            // A host that lacks this exact patch ID gives 6, and this test takes precedence over
            // the remover and old-patch checks.
            if( !targetHost.getPrimaryHost().hasExactPatchID(pid) ) {
                strategy = 6;
            } else if (remover == null) {
                strategy = 8;
                problemMessage = msgcat.getMessage("Removerfault.MESSAGE",
                                                   "there is no procedure for removing this patch.");
                System.out.println("There is NO Remover available to remove patch " + pid.getPatchID());
            } else if (oldPatchDirectory.exists()) {

                try {
                    AuditRecord ar = AuditManager.getInstance().getInstalledPatchAuditRecord(pid);
                    // The backout jar path is the download directory, the platform separator, then
                    // the old patch ID from the firmware audit record plus ".jar", for example
                    // <dir>/<oldID>.jar on Unix.
                    String oldPatch = oldPatchDirectory + System.getProperty("file.separator") + ((FirmwareImageAuditRecord)ar).getOldPatchID().getPatchID() + ".jar";
                    File backoutFile = new File(oldPatch);

                    if (debug) {
                        System.out.println("CHECK if old patch can be found ...");
                        System.out.println(" ... " + oldPatch);
                    }

                    if (! backoutFile.exists()) {
                        String[] args = new String[2];
                        args[0] = ((FirmwareImageAuditRecord)ar).getOldPatchID().getPatchID();
                        args[1] = pid.getPatchID();
                        String msg = "Cannot find old patch (" +
                                       ((FirmwareImageAuditRecord)ar).getOldPatchID().getPatchID() +
                                       ") for the removal of patch " + pid.getPatchID();

                        // The localized message receives the old patch ID and the current patch ID
                        // as its two arguments, with the English text as fallback.
                        msg = msgcat.getMessage("undo_patchmissing",
                                                args,
                                                msg);
                        System.out.println(msg);
                        strategy = 8;
                    }
                } catch ( Exception e ) {
                    // Any exception in the audit lookup, cast or path building also gives 8, but
                    // no problemMessage is set.
                    System.out.println("The patch required to remove patch " + pid.getPatchID() + " is not available.");
                    strategy = 8;
                }
            }
            // The policy checks run only while the strategy is still 5, in a fixed order, and the
            // first match sets 9 together with problem and remedy text. A nonstandard patch always
            // gets 9 here regardless of policy.
            if( strategy != 5 ) {
                // removal has already been decided above
            } else if( properties.isRebootimmediate() && !this.properties.mayRebootimmediate(interactiveMode)) {
                strategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE","Policy forbids rebootimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY","Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");
            } else if( properties.isRebootafter() && !this.properties.mayRebootafter(interactiveMode)) {
                strategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE",
                                                   "Policy forbids rebootafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY",
                                                  "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
            } else if( properties.isSingleuser() && !this.properties.maySingleuser(interactiveMode)) {
                strategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE",
                                                   "Policy forbids singleuser patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY",
                                                  "Update the patch policy to permit the removal of singleuser patches in interactive mode.");
            } else if( properties.isReconfigimmediate() && !this.properties.mayReconfigimmediate(interactiveMode)) {
                strategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE",
                                                   "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",
                                                  "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
            } else if( properties.isReconfigafter() && !this.properties.mayReconfigafter(interactiveMode)) {
                strategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE",
                                                   "Policy forbids reconfigafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",
                                                  "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");
            } else if( properties.isInteractive() && !this.properties.mayInteractive(interactiveMode)) {
                strategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE",
                                                   "Policy forbids interactive patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY",
                                                  "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");
            } else if( properties.isNonstandard()) {
                strategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE",
                                                   "Policy forbids nonstandard patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY",
                                                  "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");
            } else if( patchIsBlocked() ) {
                // A blocked patch that passed every policy check gives 10; otherwise 5 is
                // returned.
                strategy = 10;
            }
        }

        if (debug) {
            System.out.println("getRemoveStrategy() returns " + strategy);
        }
        return strategy;
    }

  /**
   * <code>rebootIsPossible</code> says whether we have permission from the
   * user to reboot on *this system*.
   *
   * @return a <code>boolean</code> value
   */
  private boolean rebootIsPossible() {
    // Only the exact string "true" counts, so a missing value or "TRUE" gives false.
    return "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
  } // end of rebootIsPossible()

  /**
   * True only when reboot is allowed, a reboot time range other than "0:00-0:00" is set and the
   * current time falls within that range.
   */
  private boolean permittedToRebootNow() {
    boolean permitted = false;
    boolean allowedToReboot = rebootIsPossible();
    // Only whether this is above zero matters; the value 2 acts as a flag that a usable time range
    // was given.
    int timesAllowedToReboot = 0;

    String rebootAtTimesString =
      properties.getProperty("patchpro.control.reboot.at.time");
    // A missing range, or exactly "0:00-0:00", leaves the flag at 0, so the result is false
    // without checking the clock.
    if( rebootAtTimesString != null &&
        rebootAtTimesString.compareTo("0:00-0:00") != 0) {
      timesAllowedToReboot = 2;
    }

    if( allowedToReboot && timesAllowedToReboot > 0 ) {
      // The time test runs only when reboot is allowed and a range was given; otherwise permitted
      // stays false.
      permitted = isNowWithin(rebootAtTimesString);
    }

    return permitted;
  } // end of permittedToRebootNow()

  /**
   * <code>mustFail</code> says whether the patch must fail automatically
   * when not running in interactive mode.
   *
   * @return a <code>boolean</code> value
   */
  protected boolean mustFail(boolean interactiveMode, PatchProperties ppro) {
      boolean bResult = false;

      // In interactive mode the result is always false, whatever the patch attributes are.
      if( !interactiveMode ) {
          /* Remember, this is *in the background* so if it's
           * discontinued, a point patch or obsolete, it must fail.
           */
        if (ppro.isDiscontinued() ||
            ppro.isPointpatch() || ppro.isObsolete()) {
          bResult = true;
        }
      }

      return bResult;
  } // end of mustFail()


}
