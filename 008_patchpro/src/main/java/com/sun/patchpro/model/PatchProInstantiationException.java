package com.sun.patchpro.model;

//--------------------------------------------------------------------

/**
 * PatchProInstantiationException is a PatchProException to be thrown when a
 * PatchPro component is unable to be created.
 * 
 */
public class PatchProInstantiationException extends PatchProException {

    /**
     * Catalog keys, meant to be passed as message and remedy so the localized lookups find them.
     */
    public static final String MESSAGE = "PatchProInstantiationException.MESSAGE";
    public static final String REMEDY = "PatchProInstantiationException.REMEDY";

    /**
     * Constructor for PatchProInstantiationException class.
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

    public PatchProInstantiationException(String key, String message,
            String remedy, int severity) {
        // No cause is recorded; use the five-argument form to keep one.
        super(key, message, remedy, severity);
    }

    public PatchProInstantiationException(String key, String message,
            String remedy, int severity, Throwable cause) {
        // The cause is stored as targetException, readable through getTargetException.
        super(key, message, remedy, severity, cause);
    }
}
