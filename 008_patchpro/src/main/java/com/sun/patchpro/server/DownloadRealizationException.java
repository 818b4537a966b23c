package com.sun.patchpro.server;

import com.sun.patchpro.model.PatchProException;

/**
 * This exception is used to indicate that the realization process error occur 
 * during download process.
 *
 */

public class DownloadRealizationException extends PatchProException {

    /**
     * Constructor for DownloadRealizationException.<br>
     * Construct a DownloadRealizationException with the given message.
     * 
     * @param msg the message associated with this exception.
     */
    public DownloadRealizationException(String msg) {
	super(msg);
    }

    /**
     * Construct a DownloadRealizationException carrying the exception that caused it, which
     * getTargetException returns.
     *
     * @param targetException the cause of the failure.
     */
    public DownloadRealizationException(Throwable targetException) {
	super(targetException);
    }
}
