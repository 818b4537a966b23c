package com.sun.patchpro.server;

/**
 * This exception is used to indicate that the patch db package error 
 * occur during the download process.
 */

public class DownloadPatchDBException extends Exception {

    /**
     * Constructor for DownloadPatchDBException.<br>
     * Construct a DownloadPatchDBException with the given message.
     * 
     * @param msg the message associated with this exception.
     */

    public DownloadPatchDBException(String msg) {
        // The message is the only detail carried, as no cause is attached.
        super(msg);
    }
}
