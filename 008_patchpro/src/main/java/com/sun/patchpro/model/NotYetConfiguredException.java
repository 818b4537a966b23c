package com.sun.patchpro.model;

//--------------------------------------------------------------------

/**
 * Exception thrown when a required configuration is not yet available.
 * 
 *
 */
//--------------------------------------------------------------------

public class NotYetConfiguredException extends Exception {
    /**
     * Extends Exception directly, so it carries no key, remedy or severity.
     */
    public NotYetConfiguredException(String msg) {
	super(msg);
    }
}
