package com.sun.patchpro.interpreter;

/**
 * Thrown by the exit command to stop the whole expression with an exit code.
 * It is an Error so that it passes through the visits that turn any Exception
 * into an InterpretError, up to Interpreter.interpret, which catches it.
 */
class ExitCondition extends Error {
	private int exitCode;

	ExitCondition(int exitCode) {
		super("exit " + exitCode);
		// Any int is kept as given, including negative values or values above 255.
		this.exitCode = exitCode;
	}

	/** Returns the code given to exit. */
	int getExitCode() {
		return exitCode;
	}
}
