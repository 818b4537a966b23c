/*
 * Parses a patchlist expression and evaluates it against a host, giving the echoed output and an
 * exit code, while validate only parses. Each interpret call builds a fresh parser, state and
 * visitor and walks the tree from the root. An exit statement's ExitCondition becomes the final
 * exit code, and other exceptions are rethrown as ParseError.
 */
package com.sun.patchpro.interpreter;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;

import java.io.StringReader;

/**
 *  This class interprets patchlist expressions.  It sets up its own
 *  instance of the embedded parser and interpreter visitor.
 */
public class Interpreter {
	public static Evaluation interpret(String expression, ReadOnlyHost host) throws ParseError {

		PatchProLog log = PatchProLog.getInstance();
	    PatchListExpressionTree expressionParser = new PatchListExpressionTree(new StringReader(expression));
		ASTStart start;
		try {
			start = expressionParser.Start();
			EnvState  envState = new EnvState(host);
			InterpretPatchListExpression visitor = new InterpretPatchListExpression();
			// Only ExitCondition is caught here, so an exit ends the walk early but still yields
			// an Evaluation holding the output echoed so far.
			try {
				start.jjtAccept(visitor, envState);
			} catch (ExitCondition exit)  {
				envState.exitCode(exit.getExitCode());
			} 
			// Echo appends a space after each word, so the output is trimmed: echo a b accumulates
			// "a b " and yields "a b".
			return new Evaluation(envState.getOutput().trim(), envState.getExitCode());
		} catch (InterpretError interpretError) {
			log.printStackTrace(expressionParser, 7,interpretError);
			throw new ParseError(interpretError.toString());
		} catch (Exception x) {
				log.println	(expressionParser	,	
							2	, 	
							"Internal error within exression Interpreter... ");
				log.printStackTrace(expressionParser, 2, x);
			throw new ParseError(x.getMessage());
		}
	}

	/**
	 * Validate provides a syntax check for patchlist expressions.
	 */
	public static void validate(String expression) throws ParseException {
	    PatchListExpressionTree expressionParser = new PatchListExpressionTree(new StringReader(expression));
		try {
			expressionParser.Start();
		} catch (ParseException parseError) {
			throw parseError;
		} catch (Exception x) {
			throw new ParseException("Parse failure: " + x.getMessage());
		}
	}
}
