package com.sun.patchpro.manipulators;

/**
 * Event fired by a verifier; the source is the Verifiable that raised it.
 */
public class VerifierEvent extends ManipulatorEvent {

    public VerifierEvent(Object source) {
        // The source must be the Verifiable that raised the event.
        super(source);
    }
}
