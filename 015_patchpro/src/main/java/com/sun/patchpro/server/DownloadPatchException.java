package com.sun.patchpro.server;

/**
 * Thrown when patches cannot be downloaded. It carries either a message or a
 * numeric reason code.
 */
public class DownloadPatchException extends Exception {

    /** Reason code; stays 0 when the exception is built from a message. */
    int reasonCode;

    public DownloadPatchException(String msg) {
        // reasonCode stays 0, so 0 marks either this form or an explicit code of 0.
        super(msg);
    }

    public DownloadPatchException(int reasonCode) {
        // No message: getMessage returns null, so callers read getReasonCode instead.
        super();
        this.reasonCode = reasonCode;
    }

    /**
     * @return the reason code given to the constructor, or 0
     */
    public int getReasonCode() {
        return reasonCode;
    }
}
