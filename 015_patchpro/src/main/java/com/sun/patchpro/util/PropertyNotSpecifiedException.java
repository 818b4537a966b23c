package com.sun.patchpro.util;

/**
 * Thrown when a client configuration registry property is declared but not set (CCR error code 2).
 */
public class PropertyNotSpecifiedException extends Exception {

    public PropertyNotSpecifiedException(String message) {
        super(message);
    }
}
