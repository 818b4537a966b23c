/*
 * Selects and vets the installer and remover for Lantronix SCS400 firmware patches. getInstaller
 * and getRemover pass fully qualified class names to the inherited name-based lookups.
 * getRemoveStrategy combines host state, remover availability and patch policy into an integer
 * code. It also sets the inherited problemMessage and remedyMessage fields when interactive
 * removal is refused.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

/*
    This class manipulates Lantronix SCS400 firmware patches.
*/

public class SunOSLantronixSCS400FirmwareManipulator extends SunOSRmtFirmwareManipulator {
    /**
     * Class names handed to the inherited getInstaller(String) and getRemover(String), so renaming
     * either class requires changing these strings.
     */
    private final String INSTALLER =
        "com.sun.patchpro.manipulators.SunOSLantronixSCS400FirmwareInstaller";
    private final String REMOVER =
        "com.sun.patchpro.manipulators.SunOSLantronixSCS400FirmwareRemover";


    /**
     * The no-argument constructor has an empty body; it sets no patch or host here.
     */
    public SunOSLantronixSCS400FirmwareManipulator() throws
        NoSuchImageException, NoKeystorePresentException,
        NoSigningCertException
    { }

    /*
        Construct the manipulator for the patch on the given host.
    */
    public SunOSLantronixSCS400FirmwareManipulator(Patch p, Host h,
                    SignatureValidationUtil svu)
                throws NoSuchImageException, NoKeystorePresentException,
                NoSigningCertException
    {
        super(p,h,svu);
    }

    /**
     * Any failure of the name-based lookup reaches the caller as InstallFailedException.
     */
    public Installable getInstaller() throws InstallFailedException
    {
        return (getInstaller(INSTALLER));
    }

    public Removable getRemover() throws RemoveFailedException
    {
        return (getRemover(REMOVER));
    }

    /**
     * Non-interactive calls always return 10, since none of the checks run. Interactive calls
     * start at 5, and the first matching check wins. The checks are: patch not exactly on the host
     * gives 6, no remover gives 8, and a patch property forbidden by policy gives 9 with problem
     * and remedy text. A blocked patch gives 10. For example, an installed patch with a remover,
     * marked rebootafter under a policy that forbids rebootafter, returns 9 with the rebootafter
     * messages, even if it is also blocked.
     */
    public int getRemoveStrategy( boolean interactive )
    {
        PatchProperties stuff       = getPatchProperties();
        PatchID         id          = getPatch().getPatchID();
        Removable       removal     = null;

        // get the remove object
        try
        {
            // The remover is looked up in both modes, but its result only affects interactive
            // calls. A lookup failure is logged and leaves removal null.
            removal = getRemover();
        }
        catch ( RemoveFailedException rfe )
        {
            log.println(this, 1, "There is no appropriate Remover Object.");
            log.printStackTrace(this, 7, rfe);
        }

        int defaultReturn = 10;
        
        if (interactive)
        {
            defaultReturn = 5;
            // The host check comes first, so a patch not installed on the host returns 6 before
            // remover or policy checks are reached.
            if (!targetHost.hasExactPatchID(id))
            {
                defaultReturn = 6;
            }
            else if (removal == null)
            {
                defaultReturn = 8;
                problemMessage = msgcat.getMessage("Removerfault.MESSAGE",
                                "there is no procedure for removing this patch.");
            }
            else if (stuff.isRebootimmediate() &&
                            !properties.mayRebootimmediate(interactive))
            {
                defaultReturn = 9;
                problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE",
                                "Policy forbids rebootimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY",
                            "Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");
            }
            else if (stuff.isRebootafter() && !properties.mayRebootafter(interactive))
            {
                defaultReturn = 9;
                problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE",
                              "Policy forbids rebootafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY",
                              "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
            }
            else if (stuff.isSingleuser() && !properties.maySingleuser(interactive))
            {
                defaultReturn = 9;
                problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE",
                            "Policy forbids singleuser patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY",
                              "Update the patch policy to permit the removal of singleuser patches in interactive mode.");
            }
            else if (stuff.isReconfigimmediate() &&
                        !properties.mayReconfigimmediate(interactive))
            {
                defaultReturn = 9;
                problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE",
                              "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",
                              "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
            }
            else if (stuff.isReconfigafter() && !properties.mayReconfigafter(interactive))
            {
                defaultReturn = 9;
                problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE",
                            "Policy forbids reconfigafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",
                            "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");
            }
            else if (stuff.isInteractive() && !properties.mayInteractive(interactive))
            {
                defaultReturn = 9;
                problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE",
                            "Policy forbids interactive patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY",
                            "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");
            }
            else if (stuff.isNonstandard() && !properties.mayNonstandard(interactive))
            {
                defaultReturn = 9;
                problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE",
                            "Policy forbids nonstandard patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY",
                            "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");
            }
            else if (patchIsBlocked())
            {
                defaultReturn = 10;
            }
        }

        if (debug)
        {
            System.out.println("getRemoveStrategy() returns " + defaultReturn);
        }

        return defaultReturn;
    }
}
