package com.sun.patchpro.util;

/**
 * Exception which indicates that no problems occurred during the getResult()
 * call
 *
 */
public class NoProblemException extends Exception
{
    /** Standard one arg constructor.
     * @param message String message
     */
    public NoProblemException(String message)
    {
        // Carries only the message.
        super(message);
    }
}
