package com.sun.patchpro.interpreter;

/**
 * Thrown to callers when a patchlist expression cannot be parsed or interpreted.
 */
public class ParseError extends Exception {

	/**
	 * Checked, unlike InterpretError, so callers of the interpreter must handle it.
	 */
	public ParseError(String message) {
		super(message);
	}
}
