/*
 * Decides how a Netgear RP114 firmware patch is handled. It hands out the installer and remover,
 * refuses verification, and turns the active patch's flags plus the policy in properties into
 * integer strategies for install and removal. getStrategy starts from a default set by the mode,
 * lets policy raise it to 1, then lowers it by the first matching patch flag. getRemoveStrategy
 * runs an ordered chain of checks on host state, remover availability and policy, and the first
 * match also sets problemMessage and remedyMessage for the caller. The private helpers only read
 * properties and hold no state of their own.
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
 * this <code>Manipulator</code> handles firmware patches for the Netgear
 * RP114 firewall.
 */
public class SunOSNetgearRP114FirmwareManipulator extends Manipulator {
    String userActionMessage = "Wait 2 weeks for code to be tested!!";

    /**
     * construct a skeleton <code>SunOSNetgearRP114FirmwareManipulator</code> object.
     *
     */
    public SunOSNetgearRP114FirmwareManipulator()
            throws NoSuchImageException, NoKeystorePresentException,
            NoSigningCertException {
    }

    /**
     * Construct an <code>SunOSNetgearRP114FirmwareManipulator</code> object.
     *
     * @param aPatch a <code>Patch</code>, describing the attributes associated
     * with the patchable item at hand.
     * @param aHost the attributes associated with the machine instance.
     * @param aSignatureValidationUtil the signature validator.
     */
    public SunOSNetgearRP114FirmwareManipulator(Patch aPatch, Host aHost,
            SignatureValidationUtil aSignatureValidationUtil)
            throws NoSuchImageException, NoKeystorePresentException,
            NoSigningCertException {
        super(aPatch, aHost, null, aSignatureValidationUtil);
    }

    /**
     * @return a <code>SunOSNetgearRP114FirmwareInstaller</code> object for
     * this manipulator.
     * @exception InstallFailedException when the installer cannot be created.
     */
    public Installable getInstaller()
            throws InstallFailedException {
        // A new installer is built on every call with this manipulator and the shared properties.
        // Any InstallFailedException from its constructor propagates to the caller.
        return new SunOSNetgearRP114FirmwareInstaller(this, properties);
    }

    /**
     * This manipulator cannot verify; always throws.
     */
    public Verifiable getVerifier()
            throws VerifyFailedException {
        // Every call throws, so callers have to treat verification of this patch type as
        // unavailable.
        throw new VerifyFailedException("This Manipulator can't verify.");
    }

    /**
     * @return a removable object initialized with this manipulator.
     */
    public Removable getRemover()
            throws RemoveFailedException {
        // Builds a new remover on each call. getRemoveStrategy also calls this just to learn
        // whether removal is possible.
        return new SunOSNetgearRP114FirmwareRemover(this, properties);
    }

    /**
     * return an integer strategy for implementing the patch operation.
     */
    public int getStrategy(boolean interactive) {

        PatchProperties patchProperties = activePatch.getPatchInfo().getProperties();
        // This default is returned unchanged when policy does not allow installation: 4 in
        // interactive mode, 3 otherwise.
        int myStrategy = (interactive) ? 4 : 3;

        /* we'll start by assuming "yes" if policy allows installation */
        if (properties.installIsAllowed(interactive)) {
            // Policy allows installation, so the strategy starts at 1 and the checks below may
            // only replace it.
            myStrategy = 1;
            // mustFail can be true only in non-interactive mode. For example, a non-interactive
            // run on an obsolete patch skips this block and ends at 4, not at the default 3.
            if (!mustFail(interactive, patchProperties)) {
                if (interactive) {
                    // In interactive mode the first matching flag sets 4. Reboot flags count only
                    // when policy forbids that reboot kind, while singleuser, reconfig,
                    // interactive and nonstandard always force 4. A patch with none of these flags
                    // keeps 1.
                    if (patchProperties.isRebootimmediate()
                        && !properties.mayRebootimmediate(interactive)) {
                        myStrategy = 4;
                    } else if (patchProperties.isRebootafter()
                        && !properties.mayRebootafter(interactive)) {
                        myStrategy = 4;
                    } else if (patchProperties.isSingleuser()) {
                        myStrategy = 4;
                    } else if (patchProperties.isReconfigimmediate()) {
                        myStrategy = 4;
                    } else if (patchProperties.isReconfigafter()) {
                        myStrategy = 4;
                    } else if (patchProperties.isInteractive()) {
                        myStrategy = 4;
                    } else if (patchProperties.isNonstandard()) {
                        myStrategy = 4;
                    }
                    /* end interactive case */
                } else if (rebootIsPossible()) {
                    // Non-interactive with reboots allowed: a reboot patch keeps 1 if policy
                    // allows it and a reboot window is set, drops to 2 if policy allows it but no
                    // usable window exists, and gets 3 if policy forbids it. Example: rebootafter,
                    // mayRebootafter true, reboot.at.time "0:00-0:00", so permittedToRebootNow is
                    // false and the result is 2.
                    if (patchProperties.isRebootimmediate()) {
                        if (properties.mayRebootimmediate(interactive)) {
                            if (!permittedToRebootNow()) {
                                myStrategy = 2;
                            }
                        } else {
                            myStrategy = 3;
                        }
                    } else if (patchProperties.isRebootafter()) {
                        if (properties.mayRebootafter(interactive)) {
                            if (!permittedToRebootNow()) {
                                myStrategy = 2;
                            }
                        } else {
                            myStrategy = 3;
                        }
                    } else if (patchProperties.isReconfigimmediate()) {
                        // Reconfig, interactive, singleuser and nonstandard patches can't be
                        // applied unattended here, so they get 3 whatever the policy says.
                        myStrategy = 3;
                    } else if (patchProperties.isReconfigafter()) {
                        myStrategy = 3;
                    } else if (patchProperties.isInteractive()) {
                        myStrategy = 3;
                    } else if (patchProperties.isSingleuser()) {
                        myStrategy = 3;
                    } else if (patchProperties.isNonstandard()) {
                        myStrategy = 3;
                    }
                } else {
                    // Reboots are not allowed at all, so any of these flags gives 3. Only a patch
                    // with no special flags keeps 1.
                    if (patchProperties.isRebootafter()) {
                        myStrategy = 3;
                    } else if (patchProperties.isRebootimmediate()) {
                        myStrategy = 3;
                    } else if (patchProperties.isReconfigimmediate()) {
                        myStrategy = 3;
                    } else if (patchProperties.isReconfigafter()) {
                        myStrategy = 3;
                    } else if (patchProperties.isInteractive()) {
                        myStrategy = 3;
                    } else if (patchProperties.isSingleuser()) {
                        myStrategy = 3;
                    } else if (patchProperties.isNonstandard()) {
                        myStrategy = 3;
                    }
                }
            } /* end of patch block case */
            else {
                // Reached only when mustFail is true, which happens only in non-interactive mode.
                myStrategy = 4;
            } /* end of patch block case */
        } /* end of policy install block */

        if (debug) {
            System.out.println("getStrategy() returns " + myStrategy);
        }
        return myStrategy;
    }


    /**
     * @return a nonnegative integer value describing the correct strategy for
     * controlling patch removal.
     */
    public int getRemoveStrategy(boolean interactive) {
        PatchProperties patchProperties = activePatch.getPatchInfo().getProperties();

        PatchID patchID = activePatch.getPatchID();
        Removable aRemover = null;

        try {
            // A failure here is only logged. aRemover stays null, which leads to strategy 8 in
            // interactive mode.
            aRemover = getRemover();
        } catch (RemoveFailedException rfe) {
            log.println(this, 1, "There is no appropriate Remover Object.");
            log.printStackTrace(this, 7, rfe);
        }
        // Non-interactive removal skips every check below and always returns 10.
        int myStrategy = 10;
        if (interactive) {
            // 5 survives only if no check below matches. The checks run in order and the first hit
            // wins, so at most one problem/remedy pair is set per call.
            myStrategy = 5;

            /*
             * only a patch that is installed on the host can be removed.
             */
            if (!targetHost.hasExactPatchID(patchID)) {
                // The host must hold this exact patch ID. Otherwise the result is 6 and no message
                // is set.
                myStrategy = 6;
            } else if (aRemover == null) {
                myStrategy = 8;
                // problemMessage is set here but remedyMessage is left unchanged, because no
                // remedy text exists for a missing remover.
                problemMessage = msgcat.getMessage("Removerfault.MESSAGE", "there is no procedure for removing this patch.");
            } else if (patchProperties.isRebootimmediate() && !properties.mayRebootimmediate(interactive)) {
                // Each of these checks pairs a patch flag with the matching policy permission for
                // this mode. The flag alone does not refuse removal.
                myStrategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE", "Policy forbids rebootimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY", "Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");

            } else if (patchProperties.isRebootafter() && !properties.mayRebootafter(interactive)) {
                myStrategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE", "Policy forbids rebootafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY", "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");
            } else if (patchProperties.isSingleuser() && !properties.maySingleuser(interactive)) {
                myStrategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE", "Policy forbids singleuser patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY", "Update the patch policy to permit the removal of singleuser patches in interactive mode.");
            } else if (patchProperties.isReconfigimmediate() && !properties.mayReconfigimmediate(interactive)) {
                myStrategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE", "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY", "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");
            } else if (patchProperties.isReconfigafter() && !properties.mayReconfigafter(interactive)) {
                myStrategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE", "Policy forbids reconfigafter patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY", "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");
            } else if (patchProperties.isInteractive() && !properties.mayInteractive(interactive)) {
                myStrategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE", "Policy forbids interactive patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY", "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");
            } else if (patchProperties.isNonstandard()) {
                // Unlike the checks above, a nonstandard patch is refused without consulting
                // policy.
                myStrategy = 9;
                problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE", "Policy forbids nonstandard patches to be removed in interactive mode.");
                remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY", "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");
            } else if (patchIsBlocked()) {
                /* patch is on our 'blocked' list */
                myStrategy = 10;
            }                // else no change
        } // end interactive
        if (debug) {
            System.out.println("getRemoveStrategy() returns " + myStrategy);
        }
        return myStrategy;
    }


    private boolean rebootIsPossible() {
        // Yields true only when the property is exactly "true". String.valueOf turns a missing
        // (null) property into "null", and compareTo is case-sensitive, so both a missing value
        // and "TRUE" give false.
        return ("true".compareTo(String.valueOf(properties.getProperty("patchpro.control.reboot.allowed"))) == 0) ? true : false;
    }

    /**
     * @return true if reboots are allowed and a reboot time window other
     * than "0:00-0:00" has been configured.
     */
    private boolean permittedToRebootNow() {
        // Returns true only when reboots are allowed and reboot.at.time holds any value other than
        // "0:00-0:00". A missing property gives false.
        boolean value = false;
        boolean rebootIsPossible = rebootIsPossible();
        // Used only as a nonzero flag: it is 0 for an unset or empty window and 2 otherwise.
        // Example: "2:00-4:00" raises it to 2, so the result is true if rebootIsPossible also
        // holds.
        int telnetProxyIsAvailable = 0;
        String activationPeriod = properties.getProperty("patchpro.control.reboot.at.time");

        if (activationPeriod != null) {
            // An exact string match is needed, so a window written in another form such as
            // "00:00-00:00" counts as a real window.
            if (activationPeriod.compareTo("0:00-0:00") == 0) {
                /*
                 * an empty reboot window
                 */
                telnetProxyIsAvailable = 0;
            } else {
                telnetProxyIsAvailable += 2;
            }
        }

        if (rebootIsPossible) {
            if (telnetProxyIsAvailable > 0) {
                value = true;
            }
        }
        return value;
    }

    /**
     * In non-interactive mode, discontinued, point and obsolete patches
     * are not installed.
     * @return true if the firmware patch is not allowed for installation.
     */
    private boolean mustFail(boolean interactive,
            PatchProperties patchProperties) {
        boolean value = false;

        // Interactive mode always returns false, so the operator can still choose discontinued,
        // point or obsolete patches there.
        if (!interactive) {
            if (patchProperties.isDiscontinued()
                || patchProperties.isPointpatch()
                || patchProperties.isObsolete()) {
                value = true;
            }
        }
        return value;
    }
}
