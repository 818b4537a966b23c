package com.sun.patchpro.manipulators;

import java.io.IOException;

/**
 * The basic exception to be thrown when a removal attempt fails.  It may
 * carry a reason code describing the failure.
 */
public class RemoveFailedException extends IOException {

    protected int reasonCode;
    /**
     * Reason code for a patch whose source does not exist; instances built without a code report
     * 0.
     */
    public final static int PATCH_SOURCE_NOT_EXIST = 0x36;

    public RemoveFailedException(String message) {
        super(message);
    }

    public RemoveFailedException(String message, Throwable cause) {
        // IOException here has no message-and-cause constructor, so the cause is attached
        // separately.
        super (message);
        this.initCause(cause);
    }
    public RemoveFailedException(Throwable cause) {
        this.initCause(cause);
    }

    public RemoveFailedException(int reason, String message) {
        super(message);
        reasonCode = reason;
    }

    public int getReasonCode() {return reasonCode;}    
}
