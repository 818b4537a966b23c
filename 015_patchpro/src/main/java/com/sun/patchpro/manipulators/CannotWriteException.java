package com.sun.patchpro.manipulators;

/**
 * Thrown when an installer cannot create or write its backout directory.
 */
public class CannotWriteException extends Exception {

    /**
     * Only a message is kept, with no chained cause.
     */
    public CannotWriteException(String message) {
        super(message);
    }
}
