package com.sun.patchpro.util;

/**
 * Thrown by StatefulObjects if the start state differs from any start state
 * currently in the environment.
 *
 */
public class InvalidStartingStateException extends Exception
{
    /**
     * Standard single arg constructor.
     * @param message String error message
     */
    public InvalidStartingStateException(String message)
    {
        // Carries only the message.
        super(message);
    }
}
