package com.sun.patchpro.manipulators;

/**
 * The basic exception to be thrown when an installation attempt fails.
 */
public class InstallFailedException extends Exception {
        
    public InstallFailedException(String message) {
        // Used when the failure has no underlying exception.
        super(message);
    }

    public InstallFailedException(String message, Throwable cause) {
        super (message, cause);
    }
    public InstallFailedException(Throwable cause) {
        super (cause);
    }
}
