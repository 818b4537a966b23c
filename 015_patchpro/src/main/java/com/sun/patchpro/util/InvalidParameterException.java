package com.sun.patchpro.util;

/**
 * Thrown when the client configuration registry rejects a parameter (CCR error code 4).
 */
public class InvalidParameterException extends Exception {

    public InvalidParameterException(String message) {
        super(message);
    }
}
