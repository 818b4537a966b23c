/*
 * Checked exception for a failed detector load, carrying a message, an underlying cause, or both.
 */
package com.sun.patchpro.analysis;

public class DetectorLoadFailedException extends Exception {
	public DetectorLoadFailedException(String message) {
		super(message);
	}
	
	public DetectorLoadFailedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DetectorLoadFailedException(Throwable cause) {
		super(cause);
	}
}
