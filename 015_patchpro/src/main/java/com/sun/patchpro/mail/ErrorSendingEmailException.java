package com.sun.patchpro.mail;

/**
 * Thrown when an e-mail message cannot be sent.
 */
public class ErrorSendingEmailException extends Exception {

    /**
     * Only a message is kept, with no chained cause.
     */
    public ErrorSendingEmailException(String message) {
        super(message);
    }
}
