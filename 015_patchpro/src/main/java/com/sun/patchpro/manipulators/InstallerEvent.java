package com.sun.patchpro.manipulators;

/**
 * Event fired by an installer; the source is the Installable that raised it.
 */
public class InstallerEvent extends ManipulatorEvent {

    /**
     * The source must be the Installable that raised the event.
     */
    public InstallerEvent(Object source) {
        super(source);
    }
}
