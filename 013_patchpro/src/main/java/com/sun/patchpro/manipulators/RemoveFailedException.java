/*
 * An IOException for patch-removal failures that may carry a reason code; the message-only
 * constructor leaves the code at zero, which getReasonCode then returns.
 */
package com.sun.patchpro.manipulators;

import java.io.IOException;

/**
 * Thrown when a patch cannot be removed.
 */

public class RemoveFailedException extends IOException {

    protected int reasonCode;

    public static final int PATCH_SOURCE_NOT_EXIST = 54;

    public RemoveFailedException (String message) {

	super(message);
    }

    public RemoveFailedException (int reasonCode, String message) {

	super(message);
	this.reasonCode = reasonCode;
    }

    public int getReasonCode() {

	return(reasonCode);
    }
}
