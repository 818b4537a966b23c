package com.sun.patchpro.model;

//--------------------------------------------------------------------

/**
 * PatchNotFoundException is a PatchProException which is used if a requested
 * patch cannot be found.
 * 
 *
 */
public class PatchNotFoundException extends PatchProException {

    /**
     * Catalog keys, meant to be passed as message and remedy so the localized lookups find them.
     */
    public static final String MESSAGE = "PatchNotFoundException.MESSAGE";
    public static final String REMEDY = "PatchNotFoundException.REMEDY";

    /**
     * Constructor for PatchNotFoundException class.
     * 
     * @param key
     *            The key to be used for looking up data in the resource bundle.
     * @param message
     *            A English message parameter to be passed along to the
     *            exception.
     * @param remedy
     *            A suggested remedy to be passed along to the exception.
     * @param severity
     *            Severity parameter to be passed along to the exception.
     **/

    public PatchNotFoundException(String key, String message, String remedy,
            int severity) {

        // All four values are passed unchanged; no cause is recorded.
        super(key, message, remedy, severity);
    }
}
