/*
 * Manipulator for remote DSP OS image patches. It supplies the installer and remover that do the
 * work and refuses to verify. It turns the active patch's properties, the policy properties and
 * the reboot settings into numeric strategies for installing or removing. getStrategy returns the
 * codes 1 to 4 listed in its comment. getRemoveStrategy returns 5 to 10 and may also set
 * problemMessage and remedyMessage for the caller. The private helpers read the reboot properties
 * and flag patches that must not go in noninteractively.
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
 * Manipulator for remote DSP OS image patches.
 */

public class SunOSRmtDSPOSImageManipulator extends Manipulator {

    /**
     * Constructor
     */
    public SunOSRmtDSPOSImageManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {}

    /**
     * Constructor taking the patch, the target host and the signature validator
     */
    public SunOSRmtDSPOSImageManipulator(Patch p, Host h, SignatureValidationUtil svu) throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {
      super(p, h, null, svu);
    }		
        
    /**
     * Returns the Installer for this manipulator.
     */
    public Installable getInstaller() throws InstallFailedException {
      // Each call creates a new installer bound to this manipulator and its properties.
      return new SunOSRmtDSPOSImageInstaller(this, properties);
    }
    
    /**
     * This manipulator can't verify; always throws.
     */
    public Verifiable getVerifier() throws VerifyFailedException {
        throw new VerifyFailedException("This Manipulator can't verify.");
    }
    
    /**
     * Returns the Remover for this manipulator.
     */
    public Removable getRemover() throws RemoveFailedException {
      // Each call creates a new remover, which later swaps the active patch for the one it
      // replaced.
      return new SunOSRmtDSPOSImageRemover(this, properties);
    } 

    
   
    String userActionMessage = "Wait 2 weeks for code to be tested!!";

    /**
     * This method returns an integer indicating how a patch should
     * be handled.  This overrides Manipulator's getStrategy method.
     * The basic rules to be enforced are:
     *	    - pointpatches, obsolete patches, and discontinued patches,
     *	      should fail in a noninteractive environment
     *      - check the policy for each of the flags
     *	    - check whether the reboot is immediate or at a particular
     *	      time
     *      - determine if the patch can be installed immediately ("install
     *	      now"), must be scheduled, or if it requires user action.
     *      - return the appropriate action
     *          - 1 = install now
     *          - 2 = schedule install
     *          - 3 = log problem
     *          - 4 = user action
     */
    public int getStrategy(boolean interactive) {

	PatchProperties pp = activePatch.getPatchInfo().getProperties();
	int strategy;

	// Default when policy does not allow installing: 4 (user action) when interactive, 3 (log
	// problem) otherwise.
	if (interactive) {
	    strategy = 4;
	} else {
	    strategy = 3;
	}

	// Once install is allowed, the strategy starts at 1 and the checks below can only change it to
	// 2, 3 or 4.
	if (properties.installIsAllowed(interactive)) {
	    strategy = 1;
	    // mustFail is true only in noninteractive mode, so a discontinued, point or obsolete patch
	    // there gets 4, not 3.
	    if (mustFail(interactive, pp)) {
		strategy = 4;
	    } else {
		// Interactive mode: a reboot flag leads to 4 only when policy forbids it, while
		// singleuser, reconfig, interactive or nonstandard leads to 4 unconditionally.
		if (interactive) {
		    if (pp.isRebootimmediate() && !properties.mayRebootimmediate(interactive)) {
			strategy = 4;
		    } else if (pp.isRebootafter() && !properties.mayRebootafter(interactive)) {
			strategy = 4;
		    } else if (pp.isSingleuser()) {
			strategy = 4;
		    } else if (pp.isReconfigimmediate()) {
			strategy = 4;
		    } else if (pp.isReconfigafter()) {
			strategy = 4;
		    } else if (pp.isInteractive()) {
			strategy = 4;
		    } else if (pp.isNonstandard()) {
			strategy = 4;
		    }
		} else {
		    // Noninteractive mode with reboots not allowed: any special flag leads to 3.
		    if (!rebootIsPossible()) {
			if (pp.isRebootafter()) {
			    strategy = 3;
			} else if (pp.isRebootimmediate()) {
			    strategy = 3;
			} else if (pp.isReconfigimmediate()) {
			    strategy = 3;
			} else if (pp.isReconfigafter()) {
			    strategy = 3;
			} else if (pp.isInteractive()) {
			    strategy = 3;
			} else if (pp.isSingleuser()) {
			    strategy = 3;
			} else if (pp.isNonstandard()) {
			    strategy = 3;
			}
		    } else {
			// The chain stops at the first flag that is set, so a patch that is both
			// rebootimmediate and singleuser is judged only on the reboot rule. Example:
			// rebootafter, policy allows it, reboot.at.time unset or "0:00-0:00" gives 2
			// (schedule); with any other time set it stays 1.
			if (pp.isRebootimmediate()) {
			    if (!properties.mayRebootimmediate(interactive)) {
				strategy = 3;
			    } else if (!permittedToRebootNow()) {
				strategy = 2;
			    }
			} else if (pp.isRebootafter()) {
			    if (!properties.mayRebootafter(interactive)) {
				strategy = 3;
			    } else if (!permittedToRebootNow()) {
				strategy = 2;
			    }
			} else if (pp.isReconfigimmediate()) {
			    strategy = 3;
			} else if (pp.isReconfigafter()) {
			    strategy = 3;
			} else if (pp.isInteractive()) {
			    strategy = 3;
			} else if (pp.isSingleuser()) {
			    strategy = 3;
			} else if (pp.isNonstandard()) {
			    strategy = 3;
			}
		    }
		}
	    }
	}

	if (debug) System.out.println("getStrategy() returns " + strategy);

	return strategy;
    }


    /**
     * Noninteractive calls always return 10. Interactive calls start at 5 and can become 6 (patch
     * not on primary host), 8 (no remover or old patch unavailable), 9 (policy forbids, with
     * problem and remedy messages set) or 10 (patch blocked).
     */
    public int getRemoveStrategy(boolean interactive) {

      PatchProperties pp = activePatch.getPatchInfo().getProperties();
      PatchID pid = activePatch.getPatchID();
      Removable elRemover = null;

      // A remover failure is only logged; elRemover stays null, which gives 8 in interactive mode.
      try {
	elRemover = getRemover();
      } catch (RemoveFailedException e) {
	log.println(this, 1,
		    "There is no appropriate Remover Object.");
	log.printStackTrace(this, 7, e);
      }

      int strategy = 10;

      if (interactive) {
	strategy = 5;
	String p0    = properties.getProperty("patchpro.patch.install.directory");

	File a0      = new File(p0);

	if (!targetHost.getPrimaryHost().hasExactPatchID(pid)) {
	  strategy = 6;
	} else if (elRemover == null) {
	  strategy = 8;
	  problemMessage = msgcat.getMessage("Removerfault.MESSAGE", "there is no procedure for removing this patch.");
	  System.out.println("There is NO Remover available to remove patch "+pid.getPatchID());
	} else if (!a0.exists()) {
	  if (pp.isRebootimmediate() && !properties.mayRebootimmediate(interactive)) {
	    strategy = 9;
	    problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE", "Policy forbids rebootimmediate patches to be removed in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY", "Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");
	  } else if (pp.isRebootafter() && !properties.mayRebootafter(interactive)) {
	    strategy = 9;
	    problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE", "Policy forbids rebootafter patches to be removed in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY", "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
	  } else if (pp.isSingleuser() && !properties.maySingleuser(interactive)) {
	    strategy = 9;
	    problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE", "Policy forbids singleuser patches to be removed in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY", "Update the patch policy to permit the removal of singleuser patches in interactive mode.");
	  } else if (pp.isReconfigimmediate() && !properties.mayReconfigimmediate(interactive)) {
	    strategy = 9;
	    problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE", "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY", "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
	  } else if (pp.isReconfigafter() && !properties.mayReconfigafter(interactive)) {
	    strategy = 9;
	    problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE", "Policy forbids reconfigafter patches to be removed in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY", "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");
	  } else if (pp.isInteractive() && !properties.mayInteractive(interactive)) {
	    strategy = 9;
	    problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE", "Policy forbids interactive patches to be removed in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY", "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");
	  } else if (pp.isNonstandard()) {
	    strategy = 9;
	    problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE", "Policy forbids nonstandard patches to be removed in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY", "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");
	  } else {
	    if (patchIsBlocked()) {
	      strategy = 10;
	    }
	  }
	} else {
	  try {
	    AuditRecord ar = null;

	    ar = AuditManager.getInstance().getInstalledPatchAuditRecord(pid);
	    // The jar path is the install directory, a separator and the old patch ID from the audit
	    // record plus ".jar", for example dir/OLDID.jar.
	    String p2 = a0 + System.getProperty("file.separator")+((FirmwareImageAuditRecord)ar).getOldPatchID().getPatchID() + ".jar";
	    File a2 = new File(p2);
	    if (debug) {
	      System.out.println("CHECK if old patch can be found ...");
	      System.out.println(" ... "+p2);
	    }
	    if (!a2.exists()) {
	      String[] args = new String[2];
	      args[0] = ((FirmwareImageAuditRecord)ar).getOldPatchID().getPatchID();
	      args[1] = pid.getPatchID();
	      System.out.println(msgcat.getMessage("undo_patchmissing", args, "Cannot find old patch ("+((FirmwareImageAuditRecord)ar).getOldPatchID().getPatchID()+") for the removal of patch "+pid.getPatchID()));
	      strategy = 8;
	    }
	  } catch (Exception e) {
	    System.out.println("The patch required to remove patch "+pid.getPatchID()+" is not available.");
	    strategy = 8;
	  }
	}
      }

      if (debug) System.out.println("getRemoveStrategy() returns " + strategy);
      
      return strategy;

    }

    private boolean rebootIsPossible () {
	// Only the exact string "true" allows a reboot; an unset property does not.
	return "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
    }

    /**
     * Permitted only when reboots are allowed and reboot.at.time is set to something other than
     * exactly "0:00-0:00"; mayNow is only ever 0 or 2.
     */
    private boolean permittedToRebootNow () {
	String rb;
	boolean permitted = false;
	boolean rebootIsPossible = rebootIsPossible();
	int mayNow = 0;

	rb = properties.getProperty("patchpro.control.reboot.at.time");
	if ((rb!=null) && (rb.compareTo("0:00-0:00")!=0)) mayNow = 2;

	if (rebootIsPossible && (mayNow>0)) permitted = true;
	return permitted;
    }

    /**
     * Never true in interactive mode; in noninteractive mode it is true for discontinued, point or
     * obsolete patches.
     */
    private boolean mustFail (boolean interactive, PatchProperties pp) {
	boolean result = false;
	if (!interactive){
	    if (pp.isDiscontinued() || pp.isPointpatch() || pp.isObsolete()){
		result = true;
	    }
	}
	return result;
    }

}
