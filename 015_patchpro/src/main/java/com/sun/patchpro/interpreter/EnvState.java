package com.sun.patchpro.interpreter;

import com.sun.patchpro.host.ReadOnlyHost;

/**
 * State of one expression run: the host the tests ask, the output that
 * echo and the get commands write, and the exit code of the last command.
 */
class EnvState {
	private ReadOnlyHost host;
	/**
	 * echo adds no separator; words must bring their own spaces or newlines.
	 */
	private StringBuffer output = new StringBuffer();
	/**
	 * Starts at 0, that is true, so an expression that runs no command counts as true.
	 */
	private int exitCode = 0;

	/** A new state for the given host, with no output and exit code 0. */
	EnvState(ReadOnlyHost host) {
		this.host = host;
	}

	/** Returns the host the expression is run against. */
	ReadOnlyHost getHost() {
		return host;
	}

	/** Appends a string to the output; a null string appends nothing. */
	void echo(String text) {
		if (text != null) {
			output.append(text);
		}
	}

	/** Returns everything written so far. */
	String getOutput() {
		return output.toString();
	}

	/** Sets the exit code of the last command, 0 being true. */
	void exitCode(int code) {
		exitCode = code;
	}

	/** Returns the exit code of the last command. */
	int getExitCode() {
		return exitCode;
	}
}
