/*
 * Ties a patch and target host to this package's installer and remover, and computes the integer
 * strategy codes for installing and removing it. getStrategy weighs the patch's own flags against
 * the policy in properties and the reboot window helpers. getRemoveStrategy also checks whether
 * the host has the exact patch installed, and whether the previous patch's jar named in the audit
 * record exists. Verification is not supported: getVerifier always throws VerifyFailedException.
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

public class SunOSRmtT4OSImageManipulator extends Manipulator {

  String userActionMessage = "Wait 2 weeks for code to be tested!!";

  public SunOSRmtT4OSImageManipulator()
    throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
  {
    super();
  }


  public SunOSRmtT4OSImageManipulator(Patch patch, Host targetHost, SignatureValidationUtil sig)
    throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException 
  {
    super(patch, targetHost, null, sig);
  }

  
  public Installable getInstaller() 
    throws InstallFailedException 
  { 
    return new SunOSRmtT4OSImageInstaller(this, properties);
  }

  /**
   * Always throws, so callers never get a verifier from this manipulator.
   */
  public Verifiable getVerifier() 
    throws VerifyFailedException 
  { throw new VerifyFailedException("This Manipulator can't verify."); }

  public Removable getRemover() 
    throws RemoveFailedException
  {  return new SunOSRmtT4OSImageRemover(this, properties);  }

  /**
   * Returns 4 (interactive) or 3 (unattended) when policy refuses installation. Otherwise it
   * starts from 1 and lets the patch flags lower the result. For example, take an unattended run
   * with reboots allowed, a rebootafter patch that policy permits, and a window of "2:00-4:00"
   * checked at 10:00. isNowWithin is false, so the result is 2.
   */
  public int getStrategy(boolean interactive) {
    PatchProperties props;
    int strategy;
    
    props = activePatch.getPatchInfo().getProperties();
    // This default survives only when installIsAllowed is false; every path inside that check
    // reassigns strategy.
    strategy = (interactive)?(4):(3);

    // Check for privileges and other failure conditions
    if (properties.installIsAllowed(interactive)) {
      // Looks good...
      strategy = 1;
      // Check for bad patch case
      if (mustFail(interactive, props)) {
	// Discontinued, point or obsolete patches fail only in unattended mode; in interactive mode
	// mustFail is always false.
	strategy = 4;      
      // Check for interactive case
      } else if (interactive) {
	// Check for reboot required by patch
	if (props.isRebootimmediate() && (!properties.mayRebootimmediate(interactive)))  { 
	  strategy = 4;
	// Check for reboot after install required by patch
	} else if (props.isRebootafter() && (!properties.mayRebootafter(interactive)))     { 
	  strategy = 4;
	// Check for single usermode required by patch
	} else if (props.isSingleuser()) { 
	  strategy = 4;
	// Check for reconfigure required by patch
	} else if (props.isReconfigimmediate())  {
	  strategy = 4;
	// Check for reconf --r required by patch
	} else if (props.isReconfigafter()) {
	  strategy = 4;
	// Check for interaction required by patch
	} else if (props.isInteractive()) {
	  strategy = 4;
	// Check for nonstandard required by patch
	} else if (props.isNonstandard()) {
	  strategy = 4;
	}
      } else {
	// Unattended mode...
	// If reboot is not allowed by policy, ...
	if (! rebootIsPossible()) {
	  // When reboots are not allowed at all, any special flag gives 3 and a plain patch keeps 1.
	  if (props.isRebootafter()) {
	    strategy = 3;
	  } else if (props.isRebootimmediate()) { 
	    strategy = 3;
	  } else if (props.isReconfigimmediate()) {
	    strategy = 3;
	  } else if (props.isReconfigafter()) {
	    strategy = 3;
	  } else if (props.isInteractive()) {
	    strategy = 3;
	  } else if (props.isSingleuser()) {
	    strategy = 3;
	  } else if (props.isNonstandard()) {
	    strategy = 3;
	  }
	} else {
	  // Reboot patches are delayed when a reboot is not permitted now.
	  if (props.isRebootimmediate()) {
	    // A reboot patch permitted by policy gives 1 inside the reboot window and 2 outside it;
	    // one that policy forbids gives 3.
	    if (properties.mayRebootimmediate(interactive)) {
	      if (permittedToRebootNow()) {
		// Proceed
	      } else {
		strategy = 2;
	      }
	    } else {
	      strategy = 3;
	    }

	  } else if (props.isRebootafter()) {
	    if (properties.mayRebootafter(interactive)) {
	      if (permittedToRebootNow()) {	
                // Proceed
	      } else {
		strategy = 2;
	      }
	    } else {        
              strategy = 3;
	    }
	  } else if (props.isReconfigimmediate()) {
	    strategy = 3;
	  } else if (props.isReconfigafter())      {
	    strategy = 3;
	  } else if (props.isInteractive())        {
	    strategy = 3;
	  } else if (props.isSingleuser())         {
	    strategy = 3;
	  } else if (props.isNonstandard())        {
	    strategy = 3;
	  }
	}
      }
    }
    if (debug) System.out.println("getStrategy() returns " + strategy);
    return strategy;
  }


 /**
  * Unattended mode always gives 10. In interactive mode the result starts at 5 and the first
  * failing check decides it. It becomes 6 when the host lacks this exact patch ID, and 8 when
  * there is no remover or the previous patch cannot be found. Then 9, with problem and remedy
  * messages, when policy forbids one of the patch's flags, and 10 when the patch is blocked.
  */
 public int getRemoveStrategy(boolean interactive) {

    PatchProperties props;
    int strategy;
    
    props = activePatch.getPatchInfo().getProperties();
    PatchID patchID = activePatch.getPatchID();
    
    Removable remover = null;
    try {
      remover = this.getRemover();
    } catch (RemoveFailedException ex) {
      log.println(this, 1, "There is no appropriate Remover Object.");
      log.printStackTrace(this, 7, ex);
    }

    strategy = 10; 

    if (interactive) {
      strategy = 5;
      // The old patch check below runs only when this directory exists; otherwise removal is not
      // blocked by a missing jar.
      File file = new File(properties.getProperty("patchpro.patch.install.directory"));
      if(!targetHost.getPrimaryHost().hasExactPatchID(patchID)){
        strategy = 6;
      }
      else if (remover == null){
	strategy = 8;
	problemMessage = msgcat.getMessage("Removerfault.MESSAGE", "there is no procedure for removing this patch.");
	System.out.println("There is NO Remover available to remove patch " + patchID.getPatchID());
      }
      else if (file.exists()) {
        AuditRecord record = null;
 	try {
          record = AuditManager.getInstance().getInstalledPatchAuditRecord(patchID);
	  // The path is the directory plus the old patch ID plus ".jar"; for example, directory
	  // "/opt/p" and old ID "123456-01" give "/opt/p/123456-01.jar".
	  String filepath = file + System.getProperty("file.separator") + ((FirmwareImageAuditRecord)record).getOldPatchID().getPatchID() + ".jar";
	  File filez = new File(filepath);
	  if (debug) {
	    System.out.println("CHECK if old patch can be found ...");
	    System.out.println(" ... " + filepath); 
	  }
	  if (! filez.exists()) {
 	    String[] args = new String[2];
 	    args[0] = ((FirmwareImageAuditRecord)record).getOldPatchID().getPatchID();
 	    args[1] = patchID.getPatchID();
	    System.out.println(msgcat.getMessage("undo_patchmissing", args, "Cannot find old patch (" + 
				((FirmwareImageAuditRecord)record).getOldPatchID().getPatchID() + ") for the removal of patch " + 
				patchID.getPatchID()));
	    strategy = 8;
	  }
	} catch (Exception e) {
	  System.out.println("The patch required to remove patch " + patchID.getPatchID() 
			+ " is not available.");
	  strategy = 8;
	}
      }
      // The policy checks run only while the result is still 5, so a 6 or 8 set above is never
      // replaced by 9 or 10.
      if (strategy != 5) {
        // Already decided above.
      } else if (props.isRebootimmediate() && (!properties.mayRebootimmediate(interactive)))  {
	strategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE", "Policy forbids rebootimmediate patches to be removed in interactive mode.");
        remedyMessage  = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY",   "Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");
      } else if (props.isRebootafter() && (!properties.mayRebootafter(interactive)))     {
	strategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE", "Policy forbids rebootafter patches to be removed in interactive mode.");
        remedyMessage  = msgcat.getMessage("Forbidden.rebootafter.REMEDY",   "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
      } else if (props.isSingleuser() && (!properties.maySingleuser(interactive)))      {
	strategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE", "Policy forbids singleuser patches to be removed in interactive mode.");
        remedyMessage  = msgcat.getMessage("Forbidden.singleuser.REMEDY",   "Update the patch policy to permit the removal of singleuser patches in interactive mode.");
      } else if (props.isReconfigimmediate()  && (!properties.mayReconfigimmediate(interactive)))  {
	strategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE", "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
        remedyMessage  = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",   "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
      } else if (props.isReconfigafter() && (!properties.mayReconfigafter(interactive)))      {
	strategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE", "Policy forbids reconfigafter patches to be removed in interactive mode.");
        remedyMessage  = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",   "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");
      } else if (props.isInteractive() && (!properties.mayInteractive(interactive)))        {
	strategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE", "Policy forbids interactive patches to be removed in interactive mode.");
        remedyMessage  = msgcat.getMessage("Forbidden.interactive.REMEDY",   "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");
      } else if (props.isNonstandard())         {
	strategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE", "Policy forbids nonstandard patches to be removed in interactive mode.");
        remedyMessage  = msgcat.getMessage("Forbidden.nonstandard.REMEDY",   "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");
      } else if (this.patchIsBlocked()) {
        strategy = 10;
      }
      
    } 

    if (debug) System.out.println("getRemoveStrategy() returns " + strategy);
    return strategy;
  }

  // Helper methods

  private boolean rebootIsPossible() 
  {
    // Only the exact string "true" enables reboots; a missing value, "TRUE" or "yes" all give
    // false.
    return "true".equals(properties.getProperty("patchpro.control.reboot.allowed"));
  }

  private boolean permittedToRebootNow() 
  {
    boolean ok = false;
    boolean reboot_is_possible = rebootIsPossible();
    int reboot_conditions = 0;
    String reboot_at_time = properties.getProperty("patchpro.control.reboot.at.time");
    // A missing value or "0:00-0:00" means no reboot window; a window is compared with the
    // current time of day below.
    if ((reboot_at_time == null) || (reboot_at_time.compareTo("0:00-0:00") == 0))  {
      // reboot time is not set
    } else {
      // reboot_conditions is only ever 0 or 2, so it serves as a flag that a window is configured.
      reboot_conditions += 2;
    }
    
    // True only when reboots are allowed and the current time lies in the configured window.
    if (reboot_is_possible && (reboot_conditions > 0)) {
      ok = isNowWithin(reboot_at_time);
    }
    
    return ok;
  }

  /**
   * Returns true only in unattended mode, for a patch flagged discontinued, point patch or
   * obsolete.
   */
  private boolean mustFail(boolean interactive,
                           PatchProperties props) {
    boolean flag = false;
    // In unattended mode, fail if patch has discontinued, pointpatch, or obsolete.
    if (! interactive) {
      if (props.isDiscontinued() ||
          props.isPointpatch() ||
          props.isObsolete()) {
        flag = true;
      }      
    }
    return flag;
  }

}
