package com.sun.patchpro.model;

//--------------------------------------------------------------------

//--------------------------------------------------------------------
/**
 * InvalidPatchTypeException is thrown if an illegal patch is detected.
 * 
 *
 */
public class InvalidPatchTypeException extends PatchProException {

    /**
     * Catalog keys rather than text. INTERACTIVE_REMEDY gives callers a separate remedy key for
     * interactive sessions.
     */
    public static final String MESSAGE = "InvalidPatchTypeException.MESSAGE";
    public static final String REMEDY = "InvalidPatchTypeException.REMEDY";
    public static final String INTERACTIVE_REMEDY = "InvalidPatchTypeException.INTERACTIVE_REMEDY";

    /**
     * Constructor for InvalidPatchTypeException class.
     * 
     * @param key The key for the localization message.
     * @param message A description of the error that occurred.
     * @param remedy A suggested remedy for the error.
     * @param severity The severity of the error.
     **/

    public InvalidPatchTypeException(String key, String message, String remedy,
				  int severity) {

	// All four values are passed unchanged; this class records no cause.
	super(key, message, remedy, severity);
    }
}
