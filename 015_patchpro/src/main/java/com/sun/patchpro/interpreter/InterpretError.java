package com.sun.patchpro.interpreter;

/**
 * Thrown while a patchlist expression is being interpreted, when a node cannot be evaluated.
 */
public class InterpretError extends Error {

	/**
	 * An Error, so it passes through methods that declare no checked exceptions.
	 */
	public InterpretError(String message) {
		super(message);
	}
}
