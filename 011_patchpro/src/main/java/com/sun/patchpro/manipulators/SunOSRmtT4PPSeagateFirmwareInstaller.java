package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;

/**
 * Installer for installing the Seagate Disk Drive Upgrade patch
 * to Sun 6120 arrays in Partner-Pair
 */

public class SunOSRmtT4PPSeagateFirmwareInstaller extends SunOSRmtT4DiskDriveInstallerPrtl
{

    public SunOSRmtT4PPSeagateFirmwareInstaller(Manipulator parent, PatchProProperties props)
         throws InstallFailedException {
        super(parent, props);
    }

    /**
     *  Update disk drive firmware on a 6120 partner pair.
     *  This routine will initiate an update using
     *  the telnet shell to the controller unit.
     */
    public void install() {

        // Four steps: extract, find images and old patch, upload, then finish.
        initializeProgress(0d, 4d);

        try {
            // Now extract patch and confirm that files exist.
            System.gc();
            patchDirectoryFile = extractPatch();
        } catch (Exception ee) {
            String msg = "Failed to extract 6120 firmware patch.";
            printStackTrace(this, 2, ee);
            issueFail(new PatchInstallFailedException(57));
            return;
        }
        incrementProgress(1d);

        try {
            if (!debug) {
                PatchID oldPatchID = null;
                message(this, "Preparing Seagate disk firmware update.");

				System.gc();
                getDiskDriveFirmwareImages();
                //firmware versions currently on the drives
                String[] oldFWVersions = getListOfFirmwareVersions(getRIDProvided());
                // Now find the patch that matches one of these versions.

                for (int i = 0; i < oldFWVersions.length; i++) {
                    oldPatchID = getPatchIDByFWVersion
                                    (getDiskDrivePackage(getRIDProvided()), oldFWVersions[i]);
                    if (oldPatchID != null) {
                        break;
                    }
                }

                incrementProgress(1d);

                message(this, "Start Seagate disk firmware update.", 5);

                String arrayIPAddr = manipulator.getHost().getAddress();

			    //transfers images to array
			    message(this, "Uploading firmware to 6120.");
			    System.gc();
                uploadFirmwareImages(arrayIPAddr);
			    incrementProgress(1d);  // progress

			    //apply the disk drive firmware image.
                message(this, "Updating disks.");
                System.gc();
                applyDiskDriveFirmwareImage(arrayIPAddr);
                setAuditRecordData(oldPatchID, getHardwareComponentsToUpdate());
                message(this, "Stop Seagate disk firmware update.", 5);

            } else {

                System.out.println("Apply disk drive command procedure for 6120 partner pair at " +
                                      manipulator.getHost().getAddress());
                // Debug path: nothing is sent to the array, and the two skipped steps are counted
                // here so the total still comes to 4.
                incrementProgress(2d);  // progress
            }

        } catch (InteractiveSessionException e) {
            System.gc();
            String exc = e.getMessage();
            printStackTrace(this, 2, e);
            exc = "Seagate disk firmware update halted:\n" + exc;
            issueFail(new PatchInstallFailedException(exc) );
        }

        incrementProgress(1d);  // finish up
    }
 }
