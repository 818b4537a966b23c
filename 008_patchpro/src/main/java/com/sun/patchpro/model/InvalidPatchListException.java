package com.sun.patchpro.model;

//--------------------------------------------------------------------

//--------------------------------------------------------------------
/**
 * InvalidPatchListException is thrown if a patch list is found to be
 * invalid.
 * 
 *
 */
public class InvalidPatchListException extends PatchProException {

    /**
     * These are lookup keys, not display text. getLocalizedMessage uses the message string itself
     * as the catalog key, so passing MESSAGE as the message is what gets it localized.
     */
    public static final String MESSAGE = "InvalidPatchListException.MESSAGE";
    public static final String REMEDY = "InvalidPatchListException.REMEDY";

    /**
     * Constructor for InvalidPatchListException class.
     * 
     * @param key The key for the localization message.
     * @param message A description of the error that occurred.
     * @param remedy A suggested remedy for the error.
     * @param severity The severity of the error.
     **/

    public InvalidPatchListException(String key, String message, String remedy,
				  int severity) {

	// All four values are passed unchanged; this class records no cause.
	super(key,message,remedy,severity);
    }
}
