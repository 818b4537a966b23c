/*
 * Supplies the installer and remover for the firewall patch by passing their class names to the
 * inherited lookups, and decides how a removal may proceed. getRemoveStrategy first tries to
 * obtain a remover, then walks a fixed chain of checks in which the first match sets the result
 * and, for refusals, the problem and remedy messages. Only interactive calls are judged; any other
 * call returns 10.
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
 * This class is the manipulator specific to a Netgear RP114 Firewall Box
 */
public class SunOSNetgearRP114FirmwareManipulator extends SunOSRmtFirmwareManipulator {
  /**
   * Fully qualified class names handed to getInstaller(String) and getRemover(String); renaming
   * either class means changing these strings.
   */
  private final String INSTALLER = "com.sun.patchpro.manipulators.SunOSNetgearRP114FirmwareInstaller";
  private final String REMOVER = "com.sun.patchpro.manipulators.SunOSNetgearRP114FirmwareRemover";

  public SunOSNetgearRP114FirmwareManipulator()
      throws NoSuchImageException, NoKeystorePresentException,
      NoSigningCertException {}

  public SunOSNetgearRP114FirmwareManipulator(Patch p, Host h, SignatureValidationUtil validator) throws
      NoSuchImageException, NoKeystorePresentException,
      NoSigningCertException {
    super(p, h, validator);
  }

  public Installable getInstaller() throws InstallFailedException {
    return getInstaller(INSTALLER);
  }

  public Removable getRemover() throws RemoveFailedException {
    return getRemover(REMOVER);
  }

  /**
   * In interactive mode the result starts at 5 and becomes 6 when the host lacks this exact patch
   * ID, 8 when no remover could be obtained, 9 when policy forbids one of the patch's reboot,
   * reconfiguration, single-user, interactive or nonstandard properties, and 10 when the patch is
   * blocked. Example: a patch marked rebootafter and singleuser, with policy forbidding both, gets
   * 9 with the rebootafter messages, because that check comes first.
   */
  public int getRemoveStrategy(boolean interactive) {

    PatchProperties pprops = getPatchProperties();
    // The active patch's ID, matched exactly against the patches on the target host.
    PatchID pid = activePatch.getPatchID();
    Removable remover = null;

    // A failed lookup is logged and leaves remover null, so the method still returns a value
    // instead of throwing.
    try {
      remover = getRemover();
    } catch (RemoveFailedException rfe) {

      log.println(this, 1,
                  "There is no appropriate Remover Object.");
      log.printStackTrace(this, 7, rfe);
    }

    int removeStrategy = 10;

    if (interactive) {
      removeStrategy = 5;

      // The host check comes first, so a missing patch gives 6 even when no remover exists.
      if (!targetHost.hasExactPatchID(pid)) {
        removeStrategy = 6;
      } else if (remover == null) {
        removeStrategy = 8;
        // Only the problem message is set here; the remedy message keeps whatever value it already
        // had.
        problemMessage = msgcat.getMessage("Removerfault.MESSAGE",
                                           "there is no procedure for removing this patch.");

        // Policy decides whether rebootimmediate patches may be removed
      } else if (pprops.isRebootimmediate() &&
                 !properties.mayRebootimmediate(interactive)) {
        removeStrategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.rebootimmediate.MESSAGE",
                                           "Policy forbids rebootimmediate patches to be removed in interactive mode.");
        remedyMessage = msgcat.getMessage("Forbidden.rebootimmediate.REMEDY",
                                          "Update the patch policy to permit the removal of rebootimmediate patches in interactive mode");

        // Policy decides whether rebootafter patches may be removed
      } else if (pprops.isRebootafter() &&
                 !properties.mayRebootafter(interactive)) {
        removeStrategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.rebootafter.MESSAGE",
                                           "Policy forbids rebootafter patches to be removed in interactive mode.");
        remedyMessage = msgcat.getMessage("Forbidden.rebootafter.REMEDY",
                                          "Update the patch policy to permit the removal of rebootafter patches in interactive mode.");

        // Policy decides whether patches requiring single-user mode
        // may be removed
      } else if (pprops.isSingleuser() &&
                 !properties.maySingleuser(interactive)) {
        removeStrategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.singleuser.MESSAGE",
                                           "Policy forbids singleuser patches to be removed in interactive mode.");
        remedyMessage = msgcat.getMessage("Forbidden.singleuser.REMEDY",
                                          "Update the patch policy to permit the removal of singleuser patches in interactive mode.");

        // Policy decides whether reconfigimmediate patches may be removed
      } else if (pprops.isReconfigimmediate() &&
                 !properties.mayReconfigimmediate(interactive)) {
        removeStrategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.reconfigimmediate.MESSAGE",
                                           "Policy forbids reconfigimmediate patches to be removed in interactive mode.");
        remedyMessage = msgcat.getMessage("Forbidden.reconfigimmediate.REMEDY",
                                          "Update the patch policy to permit the removal of reconfigimmediate patches in interactive mode.");

        // Policy decides whether reconfigafter patches may be removed
      } else if (pprops.isReconfigafter() &&
                 !properties.mayReconfigafter(interactive)) {
        removeStrategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.reconfigafter.MESSAGE",
                                           "Policy forbids reconfigafter patches to be removed in interactive mode.");
        remedyMessage = msgcat.getMessage("Forbidden.reconfigafter.REMEDY",
                                          "Update the patch installation policy to permit the removal of reconfigafter patches in interactive mode.");

        // Policy decides whether interactive patches may be removed
      } else if (pprops.isInteractive() &&
                 !properties.mayInteractive(interactive)) {
        removeStrategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.interactive.MESSAGE",
                                           "Policy forbids interactive patches to be removed in interactive mode.");
        remedyMessage = msgcat.getMessage("Forbidden.interactive.REMEDY",
                                          "Update the patch installation policy to permit the removal of interactive patches in interactive mode.");

      } else if (pprops.isNonstandard() &&
                 !properties.mayNonstandard(interactive)) {
        removeStrategy = 9;
        problemMessage = msgcat.getMessage("Forbidden.nonstandard.MESSAGE",
                                           "Policy forbids nonstandard patches to be removed in interactive mode.");
        remedyMessage = msgcat.getMessage("Forbidden.nonstandard.REMEDY",
                                          "Update the patch installation policy to permit the removal of nonstandard patches in interactive mode.");

      } else if (patchIsBlocked()) {
        // A blocked patch gets 10 with no message set here, and only when none of the checks above
        // matched.
        removeStrategy = 10;
      }
    }

    if (debug) {
      System.out.println("getRemoveStrategy() returns " + removeStrategy);
    }

    return removeStrategy;
  }
}
