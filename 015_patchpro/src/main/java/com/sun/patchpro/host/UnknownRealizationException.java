package com.sun.patchpro.host;

/**
 * Thrown when a host cannot say whether it has a realization, because it was never tested.
 */
public class UnknownRealizationException extends Exception {

    /**
     * Only a message; a realization that is known and absent does not throw this.
     */
    public UnknownRealizationException(String message) {
        super(message);
    }
}
