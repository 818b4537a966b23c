package com.sun.patchpro.util;

/**
 * Thrown when a command line option is illegal or lacks a required argument.
 */
public class GetOptException extends Exception {

    public GetOptException(String message) {
        super(message);
    }
}
