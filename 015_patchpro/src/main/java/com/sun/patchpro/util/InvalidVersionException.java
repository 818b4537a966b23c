package com.sun.patchpro.util;

/**
 * Thrown when a version string cannot be parsed into a Version.
 */
public class InvalidVersionException extends Exception {

    public InvalidVersionException(String message) {
        super(message);
    }
}
