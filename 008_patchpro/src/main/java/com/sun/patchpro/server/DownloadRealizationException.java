package com.sun.patchpro.server;

/**
 * This exception is used to indicate that the realization process error occur 
 * during download process.
 *
 */

public class DownloadRealizationException extends Exception {

    /**
     * Constructor for DownloadRealizationException.<br>
     * Construct a DownloadRealizationException with the given message.
     * 
     * @param msg the message associated with this exception.
     */
    public DownloadRealizationException(String msg) {
	// The message is the only detail carried, as no underlying cause is attached.
	super(msg);
    }
}
