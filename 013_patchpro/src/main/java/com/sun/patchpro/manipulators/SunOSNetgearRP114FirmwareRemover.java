package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

/**
 * an <code>SunOSNetgearRP114FirmwareRemover</code> object is responsible for 
 * undoing a patch that has previously been applied.
 */
public class SunOSNetgearRP114FirmwareRemover extends SunOSRemover {

    /**
     * A local reference to the manipulator which constructed this
     * <code>Removable</code>.
     */
    protected Manipulator manipulator = null;

    /**
     * A local reference to the PatchPro properties.
     */
    protected PatchProProperties properties = null;

    /**
     * Localized message catalog.
     */
    protected LocalizedMessages msgcat = null;


    /**
     * an <code>SunOSNetgearRP114FirmwareRemover</code> undoes firmware
     * patches for the firewall device.
     *
     * @param aManipulator	A reference to a <code>Manipulator</code> object.
     * @param thePatchProProperties properties file for this machine.
     * @exception RemoveFailedException when the remover cannot be created.
     */
    public SunOSNetgearRP114FirmwareRemover(Manipulator aManipulator,
        PatchProProperties thePatchProProperties)
        throws RemoveFailedException {
        super(aManipulator, thePatchProProperties);
        this.manipulator = aManipulator;
        msgcat = new LocalizedMessages(thePatchProProperties.getLocale());
    }


    /**
     * assists in the task of undoing a previously applied patch.
     */
    public void remove() {

        // Progress runs over 3 steps. Success, in debug or normal mode, reaches 3, while a failure
        // in either step reaches 2.
        initializeProgress(0, 3);

        try {
            if (debug) {
                System.out.println("Removing patch " + manipulator.getPatch().getPatchID().getPatchID());
                try {
                    // In debug mode, failures are ignored and installPatch is never called.
                    setPatchToUndo();
                } catch (Exception e) {
                }
                incrementProgress(2);

            } else {
                try {
                    setPatchToUndo();
                } catch (Exception e) {
                    incrementProgress(1);
                    // Wrapped so that one catch reports both steps as a RemoveFailedException.
                    throw new InstallFailedException(e.getMessage());
                }
                incrementProgress(1);
                // Runs only after setPatchToUndo has succeeded.
                installPatch(manipulator);
                incrementProgress(1);
            }

        } catch (InstallFailedException e) {
            log.printStackTrace(this, 2, e);
            issueFail(new RemoveFailedException(e.getMessage()));
            System.out.println("Diagnostic Messages:\n" + e.getMessage());
        }
        incrementProgress(1);
    }
}
