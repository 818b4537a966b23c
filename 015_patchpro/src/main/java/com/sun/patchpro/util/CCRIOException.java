package com.sun.patchpro.util;

/**
 * Thrown on an I/O error in the client configuration registry (CCR error code 5).
 */
public class CCRIOException extends Exception {

    public CCRIOException(String message) {
        super(message);
    }
}
