package com.sun.patchpro.util;

/**
 * Exception used by StatefulObject and
 * StatefulObjectMap implementations to indicate that a state needed by
 * the StatefulMap <code>sow()</code> method is missing.
 *
 */
public class MalformedStateException extends Exception
{
    /**
     * Standard one arg constructor.
     * @param message String message passed to super.
     */
    public MalformedStateException(String message)
    {
            // Carries only the message.
            super(message);
    }
}
