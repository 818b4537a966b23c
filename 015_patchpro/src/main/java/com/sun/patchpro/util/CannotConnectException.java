package com.sun.patchpro.util;

import java.io.IOException;

/**
 * Thrown when a downloader cannot connect to its source and has no usable cached copy.
 */
public class CannotConnectException extends IOException {

    public CannotConnectException(String message) {
        super(message);
    }

    public CannotConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
