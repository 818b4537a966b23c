package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * Thrown when a PatchServerProxy cannot set up its patch service provider.
 * It may carry a target exception describing the cause.
 */
public class PatchServerProxyException extends PatchProException {

    public PatchServerProxyException(String msg) {
        super(msg);
    }

    /**
     * The message is the target's toString(), so it names the cause's class.
     */
    public PatchServerProxyException(Throwable targetException) {
        // String.valueOf gives "null" for a null target instead of throwing; key and remedy are
        // empty, severity DEBUG.
        super("", String.valueOf(targetException), "", DEBUG, targetException);
    }
}
