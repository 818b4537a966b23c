package com.sun.patchpro.server;

/**
 * Thrown when the server patch service provider cannot be created; the
 * reason code tells the failures apart.
 */
public class ServerPatchServiceProviderException extends Exception {

    int reasonCode;

    public ServerPatchServiceProviderException(int reasonCode) {
        super();
        this.reasonCode = reasonCode;
    }

    /**
     * @return the reason code given to the constructor
     */
    public int getReasonCode() {
        return reasonCode;
    }
}
