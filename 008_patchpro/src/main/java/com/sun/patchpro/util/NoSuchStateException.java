package com.sun.patchpro.util;

/**
 * Exception thrown by StatefulObject getState if the name is bad
 *
 */
public class NoSuchStateException extends Exception
{
    /**
     * Standard one arg constructor.
     * @param message String error message.
     */
    public NoSuchStateException(String message)
    {
	// Carries only the message.
	super(message);
    }
}
