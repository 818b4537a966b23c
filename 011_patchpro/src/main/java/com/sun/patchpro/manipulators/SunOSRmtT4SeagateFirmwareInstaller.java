package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;

/**
 * Installer for installing the Seagate Disk Drive Upgrade patch
 * to Sun 6120 arrays (single brick)
 */

public class SunOSRmtT4SeagateFirmwareInstaller extends SunOSRmtT4DiskDriveInstallerPrtl {

    public SunOSRmtT4SeagateFirmwareInstaller(Manipulator parent, PatchProProperties props)
            throws InstallFailedException {
        super(parent, props);
    }

    /**
     *  Update disk drive firmware on a single brick 6120.
     *  This routine will initiate an update using the telnet shell
     */
    public void install() {
        // Four steps: extract, find images and old patch, upload, then finish.
        initializeProgress(0d, 4d);

	    try {
	        // acquire patch information
		    patchDirectoryFile = extractPatch();
	    } catch (Exception ee) {
		    log.printStackTrace(this, 2, ee);
		    issueFail(new PatchInstallFailedException(57));
		    return;
	    }

	    incrementProgress(1d);

	    try {

            if (debug) {
                System.out.println("Apply disk drive command procedure for 6120 single brick at " +
                                      manipulator.getHost().getAddress());
                incrementProgress(2d);  // progress
            } else {
                // acquire host-ip address
            	String arrayIPAddr = "";

                PatchID oldPatchID = null;
                // Unlike the partner pair installer, this one fails when no installed firmware
                // version maps to a known patch.
                try {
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
                    if (oldPatchID == null) {
                        String msg = "Unable to locate the old patch that was installed earlier to upgrade current " +
                                     " disk drives.";
                        throw new InteractiveSessionException(msg);
                    }
                } catch (InteractiveSessionException e) {
					// Counts the two steps this failure skips before rethrowing, so progress still
					// comes to 4 after the final step. Only the message is kept; the original
					// cause is dropped.
					incrementProgress(2d);
                	throw new InteractiveSessionException(e.getMessage());
                }

                incrementProgress(1d);  // progress

                try {
                    arrayIPAddr = manipulator.getHost().getAddress();
                    uploadFirmwareImages(arrayIPAddr);
                } catch (InteractiveSessionException e) {
					// Counts the upload step this failure skips before rethrowing.
					incrementProgress(1d);
                	throw new InteractiveSessionException(e.getMessage());
                }

                incrementProgress(1d);  // progress

	            //apply the disk drive firmware image.
               applyDiskDriveFirmwareImage(arrayIPAddr);

               setAuditRecordData(oldPatchID, getHardwareComponentsToUpdate());

            }
        } catch (InteractiveSessionException e) {
            log.printStackTrace(this, 2, e);
            issueFail(new PatchInstallFailedException(e.getMessage()));
        }

        // Runs on success and on session failure alike, so the last progress step is always
        // reached.
        incrementProgress(1d); // GA wrap up
    }
}
