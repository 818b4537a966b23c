package com.sun.patchpro.util;

/**
 * Thrown when a zip file cannot be extracted.
 */
public class ZipFileHandlerFailedException extends Exception {

    /**
     * Only the message is kept; this constructor attaches no cause.
     */
    public ZipFileHandlerFailedException(String message) {
        super(message);
    }
}
