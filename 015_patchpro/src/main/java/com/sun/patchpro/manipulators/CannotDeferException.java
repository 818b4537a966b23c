package com.sun.patchpro.manipulators;

/**
 * Thrown when a manipulator cannot defer an installation until a later reboot.
 */
public class CannotDeferException extends Exception {

    /**
     * Only a message is kept, with no chained cause.
     */
    public CannotDeferException(String message) {
        super(message);
    }
}
