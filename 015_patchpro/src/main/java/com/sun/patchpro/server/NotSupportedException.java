package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * Thrown when a patch service provider does not support the requested operation.
 */
public class NotSupportedException extends PatchProException {

    /**
     * Message-only form of PatchProException; no key, remedy or severity is set here.
     */
    public NotSupportedException(String message) {
        super(message);
    }
}
