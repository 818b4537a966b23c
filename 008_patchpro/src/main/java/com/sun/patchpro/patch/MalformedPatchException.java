package com.sun.patchpro.patch;

/**
 * Raised by the PatchID constructor when an ID string fails its format checks.
 */
public class MalformedPatchException extends Exception
{
    /**
     * Creates an exception for malformed patches.
     * @param error - the exception message
     */
    public MalformedPatchException(String error) {
	super(error);
    }
}
