package com.sun.patchpro.patch;

/**
 * Thrown when a patch cannot be found.
 */
public class NoSuchPatchException extends Exception
{
    /**
     * Creates an exception for not existing patches.
     * @param error - the exception message
     */
    public NoSuchPatchException(String error) {
     super(error);
    }
}
