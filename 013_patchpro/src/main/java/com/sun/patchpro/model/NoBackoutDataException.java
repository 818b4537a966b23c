package com.sun.patchpro.model;

/**
 * This exception is thrown when there is no backout data for the session to undo.
 * <p/>
 * Extends: <code>PatchProException</code>
 *
 * @see com.sun.patchpro.model.PatchProException
 */

public class NoBackoutDataException extends PatchProException {
    /**
     * These constants are lookup keys built as ClassName.FIELD, not displayable message text.
     */
    public static final String MESSAGE = "NoBackoutDataException.MESSAGE";
    public static final String INTERACTIVE_MESSAGE = "NoBackoutDataException.INTERACTIVE_MESSAGE";
    public static final String REMEDY = "NoBackoutDataException.REMEDY";
    public static final String INTERACTIVE_REMEDY = "NoBackoutDataException.INTERACTIVE_REMEDY";


    /**
     * The third argument carries the interactive message; all four values go to PatchProException
     * unchanged.
     */
    public NoBackoutDataException(String message, String remedy, String interactivemessage, int exitcode) {
        super(message, remedy, interactivemessage, exitcode);
    }
}
