package com.sun.patchpro.util;

/**
 * Exception indicating a submitted Version does not match the Version
 * expected by a Stateful Object.
 *
 */
public class IncompatibleVersionException extends Exception
{
    /** Standard single arg constructor.
     * @param message String message.
     */
    public IncompatibleVersionException(String message)
    {
        // Only a message is carried; there is no cause.
        super(message);
    }
}
