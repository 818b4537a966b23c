/*
 * Manipulator for remote T3 OS image patches. getInstaller hands this installer's fully qualified
 * class name to the inherited getInstaller(String). getRemoveStrategy returns 10 for
 * non-interactive calls. In interactive mode it starts at 5 and runs ordered checks; the first
 * that fails sets the code and, for 8 and 9, problem and remedy messages.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/**
 *
 * SunOS Remote T3 OS Image Manipulator.
 *
 * @see Manipulator
 *
 */

public class SunOSRmtT3OSImageManipulator extends SunOSRmtFirmwareManipulator
{
	/**
	 * Fully qualified class name of the installer, passed to the inherited getInstaller(String).
	 */
	private final String INSTALLER="com.sun.patchpro.manipulators.SunOSRmtT3OSImageInstaller";

        public SunOSRmtT3OSImageManipulator() throws NoSuchImageException,
				NoKeystorePresentException, NoSigningCertException {
	    super();
	}

        public SunOSRmtT3OSImageManipulator(Patch patch, Host host, SignatureValidationUtil util)
        		throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException
        {
           	super(patch, host, util);
       	}

	public Installable getInstaller() throws InstallFailedException {
                return getInstaller(INSTALLER);

	}


    /**
     * In interactive mode the checks run in order: patch absent from the host gives 6, no remover
     * gives 8, and a patch flag the policy forbids gives 9. A nonstandard patch also gives 9, and
     * a blocked patch gives 10. If no check fails, 5 is returned.
     */
    public int getRemoveStrategy(boolean interactive) {
	int status = 10;
	// This local holds the patch's own properties and shadows the field, so the may* policy checks
	// below must use this.properties.
	PatchProperties properties = getPatchProperties();
        PatchID patchID=activePatch.getPatchID();
	Removable remover = null;
	try {
	    // A failure here is only logged; it leaves remover null, which yields 8 in interactive
	    // mode.
	    remover = getRemover();
	} catch (RemoveFailedException e) {
	    log.println(this,1,
				"There is no appropriate Remover Object.");
	    log.printStackTrace(this, 7,e);
	}
	if (interactive)
        {
	status = 5;

	if (!targetHost.hasExactPatchID(patchID))
        {
	    status = 6;
	}
	else if (remover==null)
        {
	    status = 8;
	    problemMessage = msgcat.getMessage("Removerfault.MESSAGE",
	    "there is no procedure for removing this patch.");
	}
	else if (properties.isRebootimmediate()
	&& !this.properties.mayRebootimmediate(interactive))
        {
	    status = 9;
	    problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE",
	    "Policy forbids rebootimmediate patches to be removed "
	    + "in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY",
	    "Update the patch policy to permit the removal of rebootimmediate "
	    + "patches in interactive mode");
	}
	else if (properties.isRebootafter()
	&& !this.properties.mayRebootafter(interactive))
        {
	    status = 9;
	    problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE",
	    "Policy forbids rebootafter patches to be removed "
	    + "in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY",
	    "Update the patch policy to permit the removal of rebootafter "
	    + "patches in interactive mode.");
	}
	else if (properties.isSingleuser()
	&& !this.properties.maySingleuser(interactive))
        {
	    status = 9;
	    problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE",
	    "Policy forbids singleuser patches to be removed "
	    + "in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY",
	    "Update the patch policy to permit the removal of singleuser "
	    + "patches in interactive mode.");
	}
	else if (properties.isReconfigimmediate()
	&& !this.properties.mayReconfigimmediate(interactive))
        {
	    status = 9;
	    problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE",
	    "Policy forbids reconfigimmediate patches to be removed "
	    + "in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",
	    "Update the patch policy to permit the removal of reconfigimmediate"
	    + " patches in interactive mode.");
	}
	else if (properties.isReconfigafter()
	&& !this.properties.mayReconfigafter(interactive))
        {
	    status = 9;
	    problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE",
	    "Policy forbids reconfigafter patches to be removed "
	    + "in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",
	    "Update the patch installation policy to permit the removal of "
	    + "reconfigafter patches in interactive mode.");
	}
	else if (properties.isInteractive()
	&& !this.properties.mayInteractive(interactive))
        {
	    status = 9;
	    problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE",
	    "Policy forbids interactive patches to be removed "
	    + "in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY",
	    "Update the patch installation policy to permit the removal of "
	    + "interactive patches in interactive mode.");
	}
	else if (properties.isNonstandard())
        {
	    status = 9;
	    problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE",
	    "Policy forbids nonstandard patches to be removed "
	    + "in interactive mode.");
	    remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY",
	    "Update the patch installation policy to permit the removal of "
	    + "nonstandard patches in interactive mode.");
	}
	else if (patchIsBlocked())
        {
	    // A blocked patch returns the same code as a non-interactive call.
	    status = 10;
	}
	}
	if(debug)
	    System.out.println("getRemoveStrategy() returns " + status);
	return status;
    }


}
