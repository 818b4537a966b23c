/*
 * Upgrades disk drive firmware on a 6120 partner pair within four progress units. It extracts the
 * patch and fetches the disk drive images. It then searches the reported firmware versions for the
 * first one that maps to a known patch ID, uploads the images, applies them and records audit data
 * under that ID. Failures become issueFail calls. The failure branches add the progress units that
 * would have been skipped, so progress still reaches four.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;

public class SunOSRmtT4PPFujitsuFirmwareInstaller extends SunOSRmtT4DiskDriveInstallerPrtl  {

    public SunOSRmtT4PPFujitsuFirmwareInstaller(Manipulator manipulator, PatchProProperties properties) throws InstallFailedException {
        super(manipulator, properties);
    }

    public void install() {
        PatchID id = null;

        // Units: one after extraction, one after the patch ID lookup, one after upload, and one at
        // the end.
        initializeProgress(0.0, 4.0);

        try {
            patchDirectoryFile = extractPatch();
        } catch (Exception ex) {
            log.printStackTrace(this, 2, ex);
            // Extraction failure ends the install with code 57 before any other step.
            issueFail(new PatchInstallFailedException(57));
            return;
        }

        incrementProgress(1.0);

        try {
            // Debug mode only prints the target and advances two units in place of the lookup and
            // upload.
            if (debug == true) {
                System.out.println("Apply disk drive command procedure for 6120 partner pair at " + manipulator.getHost().getAddress());
                incrementProgress(2.0);
            } else {
                try {
                    getDiskDriveFirmwareImages();
                    // Takes the first firmware version that resolves to a patch ID; versions that
                    // resolve to none are skipped.
                    String[] versions = getListOfFirmwareVersions(getRIDProvided());
                    for (int i = 0; i < versions.length; i++) {
                        id = getPatchIDByFWVersion(getDiskDrivePackage(getRIDProvided()), versions[i]);

                        if (id != null) {
                            break;
                        }
                    }
                    // Without a matching patch ID there is nothing to record the audit under, so
                    // the install stops.
                    if (id == null) {
                        throw new InteractiveSessionException("Unable to locate the old "
                                + "patch that was installed earlier to "
                                + "upgrade current  disk drives.");
                    }
                } catch (InteractiveSessionException ex) {
                    // Adds the lookup and upload units before rethrowing, so the final increment
                    // completes all four.
                    incrementProgress(2.0);
                    throw new InteractiveSessionException(ex.getMessage());
                }

                incrementProgress(1.0);

                try {
                    uploadFirmwareImages(manipulator.getHost().getAddress());
                } catch (InteractiveSessionException ex) {
                    // Adds the upload unit that the failure skips.
                    incrementProgress(1.0);
                    throw new InteractiveSessionException(ex.getMessage());
                }

                incrementProgress(1.0);

                // Failures from applying the firmware skip the audit record and fall through to
                // the issueFail below.
                applyDiskDriveFirmwareImage(manipulator.getHost().getAddress());


                // Audit data is recorded under the patch ID matched from the firmware version.
                setAuditRecordData(id, getHardwareComponentsToUpdate());
            }
        } catch (InteractiveSessionException ex) {
            log.printStackTrace(this, 2, ex);
            issueFail(new PatchInstallFailedException(ex.getMessage()));
        }



        // Runs after both success and failure, bringing the total to four units.
        incrementProgress(1.0);
    }
}
