package com.sun.patchpro.analysis;

/**
 * Thrown by an interactive detector that has no interaction to offer for a host.
 */
public class NoninteractiveException extends Exception {
	/**
	 * Only a message is kept, with no chained cause.
	 */
	public NoninteractiveException(String message) {
		super(message);
	}
}
