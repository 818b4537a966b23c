package com.sun.patchpro.util;

/**
 * Thrown when a jar file cannot be extracted.
 */
public class JarFileHandlerFailedException extends Exception {

    public JarFileHandlerFailedException(String message) {
        super(message);
    }
}
