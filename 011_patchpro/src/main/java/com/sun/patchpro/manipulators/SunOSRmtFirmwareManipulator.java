/*
 * A manipulator for firmware patches that cannot install, verify or remove anything itself,
 * because each of the three getters throws, but that decides numeric strategy codes for installing
 * and removing a patch. getStrategy works from the patch's flags, the policy in properties and the
 * reboot settings read by rebootIsPossible and permittedToRebootNow. getRemoveStrategy works from
 * the target host, the remover, the download directory, the audit record of the installed patch
 * and the same policy. Both methods may print their result when debug is set, and
 * getRemoveStrategy also leaves problemMessage and remedyMessage set for some refusals.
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

/**
 * Basic SunOSRmtFirmwareManipulator to handle firmware patches
 *
 **/

public class SunOSRmtFirmwareManipulator extends Manipulator {

    public SunOSRmtFirmwareManipulator()
	throws NoSuchImageException, NoKeystorePresentException {
    }

    public SunOSRmtFirmwareManipulator(Patch p, Host h, SignatureValidationUtil sv)
	throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {
	// No third value is passed to the superclass here, so only the patch, the host and the
	// signature validator come from the caller.
	super(p,h,null, sv);
    }

    /**
     * Always throws, so callers that ask this class for an installer have to handle
     * InstallFailedException.
     */
    public Installable getInstaller() throws InstallFailedException {
	throw new InstallFailedException("Basic Firmware Manipulator can't install.");
    }

    public Verifiable getVerifier() throws VerifyFailedException {
	throw new VerifyFailedException("Basic Firmware Manipulator can't verify.");
    }

    public Removable getRemover() throws RemoveFailedException {
	throw new RemoveFailedException("Basic Firmware Manipulator can't remove.");
    }

    /**
     * The first rule that applies decides the code. If policy does not allow the install, the
     * result is 3 in automatic mode or 4 in interactive mode. Otherwise the code starts at 1 and
     * the patch flags can move it to 2, 3 or 4.
     */
    public int getStrategy(boolean interactive) {
	PatchProperties p = getPatchProperties();
	int strategy = 3;
	if (interactive)
	    strategy = 4;
	if (properties.installIsAllowed(interactive)) {
	    // 1 is the result for an allowed patch that carries none of the special flags, in either
	    // mode.
	    strategy = 1;
	    // mustFail is checked before the split by mode, so when it holds the result is 4 even in
	    // automatic mode.
	    if (mustFail(interactive, p))
		strategy = 4;
	    else {
		// In interactive mode a reboot flag gives 4 only when policy forbids it, but singleuser,
		// reconfigimmediate, reconfigafter, interactive and nonstandard give 4 whatever the policy
		// says. In automatic mode without reboots allowed, any one of the seven flags gives 3.
		if (interactive) {
		    // **** PATCH IS TO BE INSTALLED INTERACTIVELY ****

		    // Check for flag combinations we don't support
		    if (p.isRebootimmediate() && !properties.mayRebootimmediate(interactive)) {
			strategy = 4;
		    }
		    else if (p.isRebootafter() && !properties.mayRebootafter(interactive)) {
			strategy = 4;
		    }
		    else if (p.isSingleuser()) {
			strategy = 4;
		    }
		    else if (p.isReconfigimmediate()) {
			strategy = 4;
		    }
		    else if (p.isReconfigafter()) {
			strategy = 4;
		    }
		    else if (p.isInteractive()) {
			strategy = 4;
		    }
		    else if (p.isNonstandard()) {
			strategy = 4;
		    }
		}
		else {
		    // **** PATCH IS TO BE INSTALLED AUTOMATICALLY ****
		    if (!rebootIsPossible()) {
			// **** REBOOTS ARE NOT POSSIBLE ****
			if (p.isRebootafter())
			    strategy = 3;
			else if (p.isRebootimmediate())
			    strategy = 3;
			else if (p.isReconfigimmediate())
			    strategy = 3;
			else if (p.isReconfigafter())
			    strategy = 3;
			else if (p.isInteractive())
			    strategy = 3;
			else if (p.isSingleuser())
			    strategy = 3;
			else if (p.isNonstandard())
			    strategy = 3;
		    }
		    
		    else {
			// **** REBOOTS ARE POSSIBLE ****
			if (p.isRebootimmediate()) {
			    // With reboots possible and the rebootimmediate policy allowing it, the code stays
			    // 1 only if permittedToRebootNow is true. For example, a reboot window that does
			    // not cover the current time gives 2.
			    if (properties.mayRebootimmediate(interactive)) {
				if (!permittedToRebootNow())
				    strategy = 2;
			    }
			    else
				strategy = 3;
			}
			else if (p.isRebootafter()) {
			    // Works the same way as the rebootimmediate case, but is reached only when
			    // rebootimmediate is not set and uses the rebootafter policy.
			    if (properties.mayRebootafter(interactive)) {
				if (!permittedToRebootNow())
				    strategy = 2;
			    }
			    else
				strategy = 3;
			}
			else if (p.isReconfigimmediate())
			    strategy = 3;
			else if (p.isReconfigafter())
			    strategy = 3;
			else if (p.isInteractive())
			    strategy = 3;
			else if (p.isSingleuser())
			    strategy = 3;
			else if (p.isNonstandard())
			    strategy = 3;
		    }
		}
	    }
	}
	
	if (debug)
	    System.out.println("getStrategy() returns " + strategy);
	return strategy;
    }

    /**
     * In automatic mode none of the checks run and the result is 10. In interactive mode the
     * method starts from 5, sets 6 or 8 when the host, remover or old jar rules out removal, and
     * otherwise applies the policy chain.
     */
    public int getRemoveStrategy(boolean interactive) {
	PatchProperties p = getPatchProperties();
	PatchID root = getPatch().getPatchID();
	Removable r = null;
	// As written here, getRemover always throws, so r stays null unless a subclass overrides it,
	// and an interactive removal of a patch that is on the host ends with 8.
	try {
		r = getRemover();
	}
	catch (RemoveFailedException e) {
		log.println(this, 1, "There is no appropriate Remover Object.");
		log.printStackTrace(this, 7, e);
	}
	int strategy = 10;

	if (interactive) {
            strategy = 5;
            // The download directory property must be set; File rejects a null path with a
            // NullPointerException.
            File patchDir = new File(properties.getProperty("patchpro.download.directory"));
            // Only an exact patch ID match on the primary host counts as installed; without one
            // the result is 6 and no later check runs.
            if (!targetHost.getPrimaryHost().hasExactPatchID(root)) {
                strategy = 6;
            }
            else 
            if (r == null) {
                strategy = 8;
                // problemMessage is set for this case, but remedyMessage is not.
                problemMessage = msgcat.getMessage("Removerfault.MESSAGE", "there is no procedure for removing this patch.");
                log.error(this, "There is NO Remover available to remove patch " + root.getPatchID());
            }
            else if (patchDir.exists()) {
                // This branch comes before the policy checks. Whenever the install directory
                // exists, the old jar is checked first and the reboot, reconfig, single-user,
                // interactive, nonstandard and blocked checks below are reached only if it is
                // found.
                try {
		    // Check that the old patch needed for the removal has been downloaded
                    AuditRecord record = AuditManager.getInstance().getInstalledPatchAuditRecord(root);
                    // The old jar is looked up by name in the download directory. For example,
                    // directory /d and old ID 100-01 give /d/100-01.jar on a system whose
                    // separator is a slash.
                    String fname = patchDir + System.getProperty("file.separator") + ((FirmwareImageAuditRecord)record).getOldPatchID().getPatchID() +  ".jar";
                    File file = new File(fname);
                    if (debug) {
                        System.out.println("CHECK if old patch can be found ...");
                        System.out.println(" ... " + fname);
                    }
		    // A missing jar is logged with both IDs and gives 8, so the policy checks below are
		    // skipped.
		    if (!file.exists()) {
			String args[] = { ((FirmwareImageAuditRecord)record).getOldPatchID().getPatchID(), root.getPatchID() };
			log.error(this, msgcat.getMessage("undo_patchmissing", args, "Cannot find old patch (" + ((FirmwareImageAuditRecord)record).getOldPatchID().getPatchID() + ") for the removal of patch " + root.getPatchID()));
			strategy = 8;
                    }
                }
                catch (Exception e) {
		    // Any exception in the lookup gives 8, for example a null audit record, or a record
		    // that is not a FirmwareImageAuditRecord and fails the cast.
		    log.error(this, "The patch required to remove patch " + root.getPatchID() + " is not available.");
		    strategy = 8;
                }
            }
	    // Only the first matching flag sets 9, so problemMessage and remedyMessage always describe
	    // a single reason.
	    if (strategy != 5) {
		// Already decided above.
	    }
	    else if (p.isRebootimmediate() && !properties.mayRebootimmediate(interactive)) {
		strategy = 9;
		problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE",
						   "Policy forbids rebootimmediate patches to be removed in interactive mode.");
		remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY",
						  "Update the patch policy to permit the removal of " +
						  "rebootimmediate patches in interactive mode");
	    }
	    else if (p.isRebootafter() && !properties.mayRebootafter(interactive)) {
		strategy = 9;
		problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE",
						   "Policy forbids rebootafter patches to be removed in interactive mode.");
		remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY",
						  "Update the patch policy to permit the removal of rebootafter " +
						  "patches in interactive mode.");
	    }
	    else if (p.isSingleuser() && !properties.maySingleuser(interactive)) {
		strategy = 9;
		problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE",
						   "Policy forbids singleuser patches to be removed in interactive mode.");
		remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY",
						  "Update the patch policy to permit the removal of singleuser " +
						  "patches in interactive mode.");
	    }
	    else if (p.isReconfigimmediate() && !properties.mayReconfigimmediate(interactive)) {
		strategy = 9;
		problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE",
						   "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
		remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",
						  "Update the patch policy to permit the removal of reconfigimmediate " +
						  "patches in interactive mode.");
	    }
	    else if (p.isReconfigafter() && !properties.mayReconfigafter(interactive)) {
		strategy = 9;
		problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE",
						   "Policy forbids reconfigafter patches to be removed in interactive mode.");
		remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",
						  "Update the patch installation policy to permit the removal of reconfigafter " +
						  "patches in interactive mode.");
	    }
	    else if (p.isInteractive() && !properties.mayInteractive(interactive)) {
		strategy = 9;
		problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE",
						   "Policy forbids interactive patches to be removed in interactive mode.");
		remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY",
						  "Update the patch installation policy to permit the removal of interactive " +
						  "patches in interactive mode.");
	    }
	    else if (p.isNonstandard()) {
		strategy = 9;
		problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE",
						   "Policy forbids nonstandard patches to be removed in interactive mode.");
		remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY",
						  "Update the patch installation policy to permit the removal of nonstandard " +
						  "patches in interactive mode.");
	    }
	    else if (patchIsBlocked()) {
		strategy = 10;
	    }
	}

	if (debug)
	    System.out.println("getRemoveStrategy() returns " + strategy);
	return strategy;
    }

    /**
     * The purpose of this method is to ascertain whether this machine is
     * allowed to permit a reboot, either now or later.
     *
     * If rebooting is permitted, true is returned, otherwise false is
     * returned.
     */
    protected boolean rebootIsPossible() {
	// Only the exact lowercase string true enables reboots; an unset property or any other
	// spelling gives false.
	return "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
    }

    /**
     * Determines whether a reboot may occur now.
     */
    protected boolean permittedToRebootNow() {
	// Stays false unless reboots are possible and a reboot window is configured, so a window of
	// exactly 0:00-0:00 never permits a reboot now.
	boolean rval = false;
	boolean rebootIsPossible = rebootIsPossible();
	int whenCanReboot = 0;

	// Determine allowed reboot time of day
	String rebootAtTime = properties.getProperty("patchpro.control.reboot.at.time");
	// Any configured window other than exactly "0:00-0:00" is compared below with the current time
	// of day; an unset property means no permission.
	if (rebootAtTime != null && rebootAtTime.compareTo("0:00-0:00") != 0)
	    whenCanReboot = 2;

	// Can we reboot, and if so, when?
	if (rebootIsPossible) {
	    // whenCanReboot is only tested for being above zero, so the value 2 has no other effect
	    // here.
	    if (whenCanReboot > 0)
		rval = isNowWithin(rebootAtTime);
	}

	return rval;
    }

}
