package com.sun.patchpro.security;

/**
 * <p>This exception is used to indicate that the SignatureValidationUtil has
 * encountered error(s) during the instanciation of an instance of this class.
 */

public class SignatureValidationException  extends Exception {

	/**
	 * <p>This constructor constructs a SignatureValidationException with the 
	 * given message.
	 */
    public SignatureValidationException(String msg) {
        // The message carries the reason, such as a missing alias or the text of a wrapped
        // exception.
        super(msg);
    }
}
