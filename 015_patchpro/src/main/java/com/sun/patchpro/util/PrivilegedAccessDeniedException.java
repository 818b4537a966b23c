package com.sun.patchpro.util;

/**
 * Thrown when access to a client configuration registry property is denied (CCR error code 6).
 */
public class PrivilegedAccessDeniedException extends Exception {

    public PrivilegedAccessDeniedException(String message) {
        super(message);
    }
}
