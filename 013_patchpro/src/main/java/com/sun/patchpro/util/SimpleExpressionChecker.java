package com.sun.patchpro.util;

import com.sun.patchpro.interpreter.Interpreter;
import com.sun.patchpro.interpreter.ParseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * An ultra simple driver for the Interpreter.
 * It reads an expression from its stdin and check it's validity.
 *
 * <p> The following exit codes are possible:
 * <ul>
 * <li> 0 if the expression is on valid form
 * <li> 1 if the expression cannot be parsed
 * <li> 1 if an internal error occured
 */
public class SimpleExpressionChecker {

    /**
     * Reads all of stdin before validating, so the expression may span several lines.
     */
    public static void main(String[] args) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        String buffer = "";

        try {

            line = reader.readLine();
            while (line != null) {
                // Every line, the first included, is preceded by a newline, so input "a" and "b"
                // gives "\na\nb". Empty input validates the empty string.
                buffer += ("\n" + line);
                line = reader.readLine();
            }

            try {
                Interpreter.validate(buffer);
                // Exit 0 is reached only when validate returns without throwing.
                System.exit(0);

            } catch (ParseException pe) {
                System.err.println("Syntax error in expression");
                pe.printStackTrace();
                System.exit(1);
            }

        } catch (Exception e) {
            // Read failures and any other non-parse exception also give exit code 1, so the exit
            // code alone cannot tell them apart from a syntax error.
            System.err.println("Internal error: "+e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
