package com.sun.patchpro.util;

/**
 * Generic exception to indicate that questions have not been resolved.
 * Subclasses of this Exception provide finer grained exception indication
 *
 */
public class NoResultException extends Exception
{
    /** Standard one arg constructor
     * @param message String message
     */
    public NoResultException(String message)
    {
        // Subclasses narrow the meaning; this one carries only the message.
        super(message);
    }
}
