package com.sun.patchpro.analysis;

/**
 * Checked exception thrown when a detector cannot complete its analysis of a host.
 */
public class DetectorFailedException extends Exception {
	/**
	 * InteractiveAnalyzer throws this when no detector awaits answers.
	 */
	public DetectorFailedException(String message) {
		super(message);
	}
}
