package com.sun.patchpro.model;

/**
 * This exception is thrown when no deferred data is found.
 * <p/>
 * Extends: <code>PatchProException</code>
 *
 * @see com.sun.patchpro.model.PatchProException
 */

public class NoDeferredDataException extends PatchProException {
    /**
     * Keys built as ClassName.FIELD, not text; SMPATCH keys pair with the plain message and remedy
     * keys.
     */
    public static final String MESSAGE = "NoDeferredDataException.MESSAGE";
    public static final String REMEDY = "NoDeferredDataException.REMEDY";
    public static final String SMPATCH_MESSAGE = "NoDeferredDataException.SMPATCH_MESSAGE";
    public static final String SMPATCH_REMEDY = "NoDeferredDataException.SMPATCH_REMEDY";

    /**
     * The third slot here holds the smpatch message rather than an interactive one; arguments pass
     * through unchanged.
     */
    public NoDeferredDataException(String message, String remedy, String smpatchmessage, int exitcode) {
        super(message, remedy, smpatchmessage, exitcode);
    }
}
