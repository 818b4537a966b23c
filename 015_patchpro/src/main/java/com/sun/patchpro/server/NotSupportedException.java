package com.sun.patchpro.server;

/**
 * Thrown when a patch service provider does not support the requested operation.
 */
public class NotSupportedException extends Exception {

    public NotSupportedException(String message) {
        super(message);
    }
}
