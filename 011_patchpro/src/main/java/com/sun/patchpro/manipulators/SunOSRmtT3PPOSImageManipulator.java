/*
 * Supplies the installer class name and the removal decision for one kind of patch on a remote
 * host. It builds on state inherited from the firmware manipulator: activePatch, targetHost, the
 * policy object in properties, the message catalog, log and the debug flag. getInstaller hands a
 * fixed class name to the inherited lookup. getRemoveStrategy reads the patch's attributes and the
 * host's patch list, stores problem and remedy messages in inherited fields, and returns a numeric
 * strategy code, so callers should read those messages after it returns.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

public class SunOSRmtT3PPOSImageManipulator extends SunOSRmtFirmwareManipulator {

    /**
     * Passed as a plain string rather than a type reference, so it must match the installer's
     * fully qualified class name exactly.
     */
    private final String INSTALLER = "com.sun.patchpro.manipulators.SunOSRmtT3PPOSImageInstaller";

    /**
     * Gives no patch, host or validation context to the superclass, although getRemoveStrategy
     * reads activePatch and targetHost.
     */
    public SunOSRmtT3PPOSImageManipulator() throws NoSuchImageException, NoKeystorePresentException, NoSigningCertException {
    }

    public SunOSRmtT3PPOSImageManipulator(Patch patch, Host host, SignatureValidationUtil ctx) throws
            NoSuchImageException, NoKeystorePresentException, NoSigningCertException {

        super(patch, host, ctx);
    }

    public Installable getInstaller() throws InstallFailedException {
        return getInstaller(INSTALLER);
    }

    public int getRemoveStrategy(boolean interactive) {

        // This local holds the patch's own attributes and shadows the inherited policy field,
        // which is why the policy checks below must write this.properties.
        PatchProperties properties = activePatch.getPatchInfo().getProperties();

        PatchID patchID = activePatch.getPatchID();

        Removable remover = null;

        try {
            // A missing remover is not fatal here: the exception is logged and remover stays null,
            // which the interactive branch later turns into code 8.
            remover = getRemover();
        } catch (RemoveFailedException rfe) {
            log.println(this, 1, "There is no appropriate Remover Object.");
            log.printStackTrace(this, 7, rfe);
        }

        // Non-interactive calls skip every check and return this initial 10 unchanged.
        int removeStrategy = 10;



        if (interactive) {


            removeStrategy = 5;

            // The remover and the policy are never consulted when the host lacks this exact patch
            // ID; that case returns 6.
            if (!targetHost.hasExactPatchID(patchID)) {

                removeStrategy = 6;

            } else {

                if (remover == null) {

                    removeStrategy = 8;

                    // Only problemMessage is set on this path, so any remedyMessage left from an
                    // earlier call is not overwritten.
                    problemMessage = msgcat.getMessage("Removerfault.MESSAGE",
                            "there is no procedure for removing this patch.");

                } else {

                    // Attribute checks run in this fixed order, and the first patch attribute the
                    // policy disallows sets 9 with its own problem and remedy; later attributes
                    // are not examined. Example: a patch marked both rebootafter and singleuser,
                    // under a policy that refuses rebootafter, yields 9 with the rebootafter
                    // messages.
                    if (properties.isRebootimmediate() && !this.properties.mayRebootimmediate(interactive)){

                        removeStrategy = 9;

                        problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE",
                                "Policy forbids rebootimmediate patches to be removed in interactive mode.");

                        remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY",
                                "Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");

                    }else if (properties.isRebootafter()&& !this.properties.mayRebootafter(interactive)){

                        removeStrategy = 9;

                        problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE",
                                "Policy forbids rebootafter patches to be removed in interactive mode.");

                        remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY",
                                "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
                    }
                    else if (properties.isSingleuser()&& !this.properties.maySingleuser(interactive)) {

                        removeStrategy = 9;

                        problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE",
                                "Policy forbids singleuser patches to be removed in interactive mode.");

                        remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY",
                                "Update the patch policy to permit the removal of singleuser patches in interactive mode.");

                    } else if (properties.isReconfigimmediate()&& !this.properties.mayReconfigimmediate(interactive)){

                        removeStrategy = 9;

                        problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE",
                                "Policy forbids reconfigimmediate patches to be removed in interactive mode.");

                        remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",
                                "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
                    }
                    else if (properties.isReconfigafter()&& !this.properties.mayReconfigafter(interactive)) {

                        removeStrategy = 9;

                        problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE",
                                "Policy forbids reconfigafter patches to be removed in interactive mode.");

                        remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",
                                "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");

                    }
                    else if (properties.isInteractive()&& !this.properties.mayInteractive(interactive)){

                        removeStrategy = 9;

                        problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE",
                                "Policy forbids interactive patches to be removed in interactive mode.");

                        remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY",
                                "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");

                    }
                    else if (properties.isNonstandard()) {

                        removeStrategy = 9;

                        problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE",
                                "Policy forbids nonstandard patches to be removed in interactive mode.");

                        remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY",
                                "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");

                    }else if (patchIsBlocked()) {
                        removeStrategy = 10;
                    }
                }
            }
        }

        // Debug tracing goes straight to standard output rather than through log.
        if (debug) {
            System.out.println("getRemoveStrategy() returns " + removeStrategy);
        }

        return removeStrategy;
    }
}
