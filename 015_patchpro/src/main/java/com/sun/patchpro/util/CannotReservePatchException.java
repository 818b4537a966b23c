package com.sun.patchpro.util;

/**
 * Thrown when a patch cannot be locked for the download process.
 */
public class CannotReservePatchException extends Exception {

    public CannotReservePatchException(String message) {
        super(message);
    }
}
