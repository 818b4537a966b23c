package com.sun.patchpro.util;

/**
 * Thrown when a client configuration registry property is not declared (CCR error code 1).
 */
public class PropertyNotDefinedException extends Exception {

    public PropertyNotDefinedException(String message) {
        super(message);
    }
}
