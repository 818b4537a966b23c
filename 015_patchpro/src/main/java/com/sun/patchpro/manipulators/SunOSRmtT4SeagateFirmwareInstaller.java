/*
 * Installs a firmware patch on a remote host by extracting it and then working on the host's
 * address. In debug mode it only prints the planned action. Otherwise it takes firmware images
 * from the extracted patch, uploads them to the host and applies them there. Failures go through
 * issueFail rather than being thrown.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;

import java.io.File;

/*
 * This class installs disk drive firmware on a single brick of the 6120.
 */

public class SunOSRmtT4SeagateFirmwareInstaller extends SunOSRmtT4DiskDriveInstallerPrtl {
    
    public SunOSRmtT4SeagateFirmwareInstaller(Manipulator m, PatchProProperties pprops)
    throws InstallFailedException {
        super( m, pprops) ;
    }
    
    // Command procedure
    
    public void install() {

        // Progress spans four units: one for extraction, two for the image steps (or both at once
        // in debug) and one final, so each successful path adds up to 4.0.
        initializeProgress(0.0, 4.0);

        // Extract
        File factoryPatch ;

        try {
            factoryPatch = extractPatch();
        } catch (Exception e) {
            log.printStackTrace(this, 2, e);
            issueFail(new PatchInstallFailedException(57));
            return;
        }

        incrementProgress(1.0);

        // Manipulate
        try {
            if (debug) {
                System.out.println( 
                        "Apply disk drive command procedure for 6120 single brick at "
                        + manipulator.getHost().getAddress());
                incrementProgress(2.0);
            } else {
                  getDiskDriveFirmwareImages( factoryPatch ) ;
                  incrementProgress(1.0);
                  uploadFirmwareImages( manipulator.getHost().getAddress() ) ;
                  incrementProgress(1.0);
                  applyDiskDriveFirmwareImage( manipulator.getHost().getAddress() ) ;
             }
        } catch ( InteractiveSessionException e ) {
            log.printStackTrace(this, 2, e);
            issueFail(new PatchInstallFailedException(e.getMessage()));
        } 
        // This also runs after a caught InteractiveSessionException, so progress still advances
        // past a failed upload or apply.
        incrementProgress(1.0);
    }
}
