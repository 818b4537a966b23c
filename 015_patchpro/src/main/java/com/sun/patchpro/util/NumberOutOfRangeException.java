package com.sun.patchpro.util;

/**
 * Thrown when a schedule or quantity value falls outside its allowed range.
 */
public class NumberOutOfRangeException extends Exception {

    public NumberOutOfRangeException(String message) {
        super(message);
    }
}
