package com.sun.patchpro.interpreter;

/**
 * Result of interpreting a patchlist expression: its trimmed output and its
 * exit code.
 */
public class Evaluation {
	private String output;
	private int exitCode;

	/**
	 * Both values are fixed at construction; there are no setters.
	 */
	public Evaluation(String output, int exitCode) {
		this.output = output;
		this.exitCode = exitCode;
	}

	/** Returns what the expression printed, trimmed. */
	public String getOutput() {
		return output;
	}

	/** Returns the exit code, 0 meaning true. */
	public int getExitCode() {
		return exitCode;
	}
}
