package com.sun.patchpro.manipulators;

/**
 * Thrown when a patch image is of a type the installer cannot extract.
 */
public class InvalidTypeException extends Exception {

    /**
     * Only a message is kept; being checked, it must be handled by callers.
     */
    public InvalidTypeException(String message) {
        super(message);
    }
}
