package com.sun.patchpro.util;

/**
 * Thrown by states that don't know how to failed their way out of a paper
 * bag.  Use the getInitiator() to resolve the source of the error.
 *
 */
public class FailedStateException extends Exception
{
    /**
     * It defaults to the exception itself, so getInitiator never returns null after the
     * one-argument constructor.
     */
    Throwable initiator = this;

    /**
     *  Standard one arg constructor
     * @param errorMsg String error message
     */
    public FailedStateException(String errorMsg)
    {
        // The initiator stays this exception.
        super(errorMsg);
    }

    /**
     *  Standard two arg constructor
     * @param errorMsg String error message
     * @param initiator Source of failure.
     */
    public FailedStateException(String errorMsg, Throwable initiator)
    {
        super(errorMsg);
        this.initiator = initiator;
    }

    /**
     * @return Throwable the source of failure
     */
    public Throwable getInitiator()
    {
        return initiator;
    }
}
