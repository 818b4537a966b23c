package com.sun.patchpro.mail;

/**
 * Sends e-mail messages.
 */
public interface Mailer {

    /**
     * @throws ErrorSendingEmailException If an error occurs when sending the
     *                                    email.
     */
    public void send(String subject, String[] ccList, String to, String message)
                     throws ErrorSendingEmailException;
}
