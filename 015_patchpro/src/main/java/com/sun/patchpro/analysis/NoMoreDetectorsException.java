package com.sun.patchpro.analysis;

/**
 * Thrown when there is no further interactive detector to step to.
 */
public class NoMoreDetectorsException extends Exception {
	/**
	 * Only a message is kept, with no chained cause.
	 */
	public NoMoreDetectorsException(String message) {
		super(message);
	}
}
