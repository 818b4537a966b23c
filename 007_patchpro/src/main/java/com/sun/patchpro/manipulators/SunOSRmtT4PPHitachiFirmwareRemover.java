package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

/**
 * Removes a Hitachi firmware patch by reinstalling the firmware image recorded as the previous
 * one.
 */
public class SunOSRmtT4PPHitachiFirmwareRemover extends SunOSRemover {

    protected Manipulator  manipulator = null;
    protected PatchProProperties   properties = null;
    protected LocalizedMessages msgcat = null;

    /**
     *Constructor
     * @param manipulator the manipulator of the patch to remove
     * @param properties the PatchPro properties
     ** @exception RemoveFailedException- defined super-class
     */
    public SunOSRmtT4PPHitachiFirmwareRemover (Manipulator manipulator, PatchProProperties properties)
    throws RemoveFailedException {
        super(manipulator, properties);

        this.manipulator = manipulator;
        msgcat    = new LocalizedMessages(properties.getLocale());
    }

    /**
     * Root method to perform a Firmware Removal.
     */
    public void remove(){

        // Progress runs over three units: one after selecting the old image, one after the install
        // and one at the end.
        initializeProgress(0.0, 3.0);

        try {

            if( debug == true ) {

                // In debug mode nothing is installed and no failure is reported. Progress still
                // adds up to 3.
                System.out.println("Removing patch " + manipulator.getPatch().getPatchID().getPatchID());

                /* for debugging, make *really* sure we don't allow an
                 * exception to totally bail out
                 */
                try {
                    setPatchToUndo();
                } catch (Exception e) {}

                incrementProgress(2.0);

            } else {

                // Try to backout old firmware
                try{
                   setPatchToUndo();
                }catch(Exception e){
                    incrementProgress(1.0);
                    // Wrapped as an install failure so the single handler below turns it into a
                    // RemoveFailedException.
                    throw new InstallFailedException(e.getMessage());
                }
                incrementProgress(1.0);

                // undo installation
                installPatch(manipulator);
                incrementProgress(1.0);
            }
        }
        catch( InstallFailedException ife) {
            log.printStackTrace(this, 2, ife);
            issueFail( new RemoveFailedException( ife.getMessage() ) );
            System.out.println("Diagnostic Messages:\n" + ife.getMessage() );
        }

        // Runs on failure as well, so progress still ends at 3 in the normal path.
        incrementProgress(1.0);
    }

}
