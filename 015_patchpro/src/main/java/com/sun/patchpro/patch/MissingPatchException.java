package com.sun.patchpro.patch;

/**
 * Thrown when a patch that another patch names, such as the one obsolescing it, is not in the
 * patch database.
 */
public class MissingPatchException extends Exception {

    /**
     * Checked and outside the PatchProException tree, so callers catch it separately.
     */
    public MissingPatchException(String message) {
        super(message);
    }
}
