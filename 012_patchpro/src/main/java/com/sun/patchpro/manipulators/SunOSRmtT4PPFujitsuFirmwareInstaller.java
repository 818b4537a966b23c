package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;

/**
 * Remote manipulator that installs Fujitsu disk drive firmware
 * on a 6120 partner pair.
 *
 */
public class SunOSRmtT4PPFujitsuFirmwareInstaller extends SunOSRmtT4DiskDriveInstallerPrtl {

    /**
     * @param m parent object
     */
    public SunOSRmtT4PPFujitsuFirmwareInstaller(Manipulator m, PatchProProperties properties) throws InstallFailedException   {
        super(m, properties);
    }

    /**
      * This is the main install execution method.
      */
    public void install()  {

        // Set to 0 of 4 on the progress bar
        initializeProgress(0, 4); 

        // extract the patch (unzip)
        try {
            System.gc();
            patchDirectoryFile = extractPatch();
        } catch(Exception e) {
            log.printStackTrace(this, 2, e);
            // A failed extraction ends the install at once with no further progress steps.
            issueFail(new PatchInstallFailedException(57));
            return;
        }
        incrementProgress(1);

        try {
            if(debug) {
                System.out.println("Apply disk drive command procedure for 6120 partner pair at " 
                        + manipulator.getHost().getAddress());
                // In debug mode no commands are sent to the host; progress is simply advanced by
                // the remaining steps.
                incrementProgress(2);
            } else {
                // Part 1 : Get the FW images

                PatchID targetPatchID = null;

                message(this, "Preparing Fujitsu disk firmware update.");

                System.gc();
                // first, make sure the firmware image package is installed, then look up the
                // PatchID matching one of the firmware versions found on the drives.

                try {
                    getDiskDriveFirmwareImages();   // this method is in the parent class
                    String[] versions = getListOfFirmwareVersions(getRIDProvided());
                    // Versions are tried newest first, so the patch matching the highest installed
                    // firmware version is chosen; targetPatchID stays null if none matches.
                    for (int i = 0; i < versions.length; i++) {
                        targetPatchID = getPatchIDByFWVersion(getDiskDrivePackage(getRIDProvided()),
                                                              versions[i]);
                        if(targetPatchID != null) {
                            break;
                        }
                    }
                } catch(InteractiveSessionException ise) {
                    // Progress is advanced by the steps that will be skipped before the failure is
                    // passed to the outer handler.
                    incrementProgress(2);
                    throw new InteractiveSessionException(ise.getMessage());
                }

                incrementProgress(1);

                // Part 2 : Upload new firmware images onto the controller from the package

                message(this, "Start Fujitsu disk firmware update.", 5);

                try  {
                    message(this, "Uploading firmware to 6120.");
                    System.gc();
                    uploadFirmwareImages(manipulator.getHost().getAddress());
                } catch(InteractiveSessionException ise)  {
                    incrementProgress(1);
                    throw new InteractiveSessionException(ise.getMessage());
                }

                incrementProgress(1);

                // Part 3 : Issue the "disk download" command to update the drives
                
                message(this, "Updating disks.");
                System.gc();
                applyDiskDriveFirmwareImage(manipulator.getHost().getAddress());
                // The audit record uses targetPatchID as found, which may be null when no version
                // matched.
                setAuditRecordData(targetPatchID, getHardwareComponentsToUpdate());

            }   // else !debug
        } catch(InteractiveSessionException ise)  {
            log.printStackTrace(this, 2, ise);
            issueFail(new PatchInstallFailedException(ise.getMessage()));
        }

        // Runs on both success and failure so the progress bar always reaches its last step.
        incrementProgress(1);
    }

}
