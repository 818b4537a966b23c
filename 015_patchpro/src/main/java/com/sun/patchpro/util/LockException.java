package com.sun.patchpro.util;

/**
 * Thrown when the client configuration registry is locked (CCR error code 3).
 */
public class LockException extends Exception {

    public LockException(String message) {
        super(message);
    }
}
