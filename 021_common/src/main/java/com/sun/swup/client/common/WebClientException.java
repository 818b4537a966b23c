package com.sun.swup.client.common;

/**
 * A failure to show a URL with the web client, with its code: 1 web client not set, 2 web
 * client not found, 3 settings not readable, 4 run interrupted.
 */
public class WebClientException extends Exception {

    private int errorCode;

    /**
     * The code is stored as given; nothing here limits it to 1 to 4.
     */
    public WebClientException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public WebClientException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
