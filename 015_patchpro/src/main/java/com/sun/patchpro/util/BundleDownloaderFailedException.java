package com.sun.patchpro.util;

/**
 * Thrown when a patch bundle download cannot be set up, performed or cancelled.
 */
public class BundleDownloaderFailedException extends Exception {

    public BundleDownloaderFailedException(String message) {
        super(message);
    }
}
