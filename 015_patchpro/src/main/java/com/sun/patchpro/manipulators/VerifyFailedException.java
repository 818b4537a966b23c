package com.sun.patchpro.manipulators;

/**
 * Thrown when a manipulator cannot provide or carry out a verification.
 */
public class VerifyFailedException extends Exception {

    /**
     * Only a message is kept, with no chained cause.
     */
    public VerifyFailedException(String message) {
        super(message);
    }
}
