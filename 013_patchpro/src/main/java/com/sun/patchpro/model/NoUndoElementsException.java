package com.sun.patchpro.model;

/**
 * This exception is thrown when no undo elements are found
 * <p/>
 * Extends: <code>PatchProException</code>
 *
 * @see com.sun.patchpro.model.PatchProException
 */

public class NoUndoElementsException extends PatchProException {
    /**
     * Keys built as ClassName.FIELD, not text; SMPATCH keys pair with the plain message and remedy
     * keys.
     */
    public static final String MESSAGE = "NoUndoElementsException.MESSAGE";
    public static final String REMEDY = "NoUndoElementsException.REMEDY";
    public static final String SMPATCH_MESSAGE = "NoUndoElementsException.SMPATCH_MESSAGE";
    public static final String SMPATCH_REMEDY = "NoUndoElementsException.SMPATCH_REMEDY";

    /**
     * The third slot holds the smpatch message; all four arguments go to PatchProException
     * unchanged.
     */
    public NoUndoElementsException(String message, String remedy, String smpatchmessage, int exitcode) {
        super(message, remedy, smpatchmessage, exitcode);
    }
}
