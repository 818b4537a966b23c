package com.sun.patchpro.util;

/**
 * Thrown when a tar file cannot be decompressed or extracted.
 */
public class TarFileHandlerFailedException extends Exception {

    public TarFileHandlerFailedException(String message) {
        super(message);
    }
}
