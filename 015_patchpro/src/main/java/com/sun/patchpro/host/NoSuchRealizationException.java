package com.sun.patchpro.host;

/**
 * Thrown when a realization string is malformed or names no realization known to the host.
 */
public class NoSuchRealizationException extends Exception {

    /**
     * Only a message is kept, with no chained cause.
     */
    public NoSuchRealizationException(String message) {
        super(message);
    }
}
