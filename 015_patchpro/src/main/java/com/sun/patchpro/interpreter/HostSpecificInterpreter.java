package com.sun.patchpro.interpreter;

import com.sun.patchpro.host.ReadOnlyHost;

import java.util.StringTokenizer;

/**
 * Interprets patchlist expressions against one host.  An expression either
 * prints a list of patch IDs or gives an exit code, 0 meaning true.
 */
public class HostSpecificInterpreter {
	private ReadOnlyHost host;

	public HostSpecificInterpreter(ReadOnlyHost host) {
		this.host = host;
	}

	/**
	 * Runs the expression and returns the words it printed, usually patch
	 * IDs; an expression that prints nothing gives an empty array.
	 */
	public String[] getPatchList(String expression) throws ParseError {
		// Output is split on spaces, tabs and newlines, so "a  b\nc" gives three words.
		StringTokenizer words = new StringTokenizer(evaluate(expression).getOutput());
		String[] patchList = new String[words.countTokens()];
		for (int i = 0; i < patchList.length; i++) {
			patchList[i] = words.nextToken();
		}
		return patchList;
	}

	/**
	 * Runs the expression and returns its exit code: that of the last command
	 * run, or the one given to exit.
	 */
	public int getExitCode(String expression) throws ParseError {
		return evaluate(expression).getExitCode();
	}

	private Evaluation evaluate(String expression) throws ParseError {
		// Checked here so that a null reaches callers as a ParseError, not as a failure inside the
		// interpreter.
		if (expression == null) {
			throw new ParseError("Expression is null.");
		}
		return Interpreter.interpret(expression, host);
	}
}
