package com.sun.patchpro.mail;

//--------------------------------------------------------------------

/**
 * Mailer class for sending email. The constructor looks at the OS type then
 * instances an OS-specific mailer.
 *
 */
public class MailerImpl implements Mailer {
    /**
     * Message thrown by send when no OS-specific mailer is set.
     */
    static final String NULL_MAILER = "The mailer has not been initialized.";

    static final String UNSUPPORTED_OS_TYPE =
        "The OS type is not supported for emailing.";

    /** The name of the operating system. */
    protected String os = getOSName();

    /** Unitialized default mailer: OS-specific mailers are instanced below. */
    protected Mailer mailer;

    /**
     * Construct the instance of Mailer's subclass that matches the OS type.
     * 
     * If the OS type is not supported, then an exception is thrown.
     *
     * @throws Exception If the OS type is not supported by PatchPro.
     */
    public MailerImpl () throws Exception {
        // figure out if we know the OS type in a platform sensitive manner
        if (os.equals("SunOS")) {
            // Only "SunOS" gets a mailer. getOSName maps "Solaris" to this value, so both names of
            // the platform end up here.
            mailer = new SunOSMailer();
        } else {
            // The rejected OS name is appended so the failure shows which value was not matched.
            throw new Exception(UNSUPPORTED_OS_TYPE+" "+os);
        }
    }

    /**
     * Get the name of the operating system.
     *
     * Depends on the os.name attribute.
     *
     * @return The name of the operating system.
     */
    private String getOSName() {
        // Called from the initializer of the os field, so it runs before the constructor body
        // reads os.
        String name = System.getProperty("os.name");
        
        // This is an exact, case-sensitive match. Only "Solaris" is folded into "SunOS"; every
        // other name passes through unchanged.
        if (name.compareTo("Solaris") == 0) {
            name = "SunOS";
        }
        
        return name;
    }

    /**
     * Strategy pattern: this delegates the call to the OS-specific Mailer.
     * 
     * If there is no OS-specific Mailer, then an exception is thrown.
     *
     * @param subject The Subject line for the e-mail message.
     * @param ccList The CC list of the email list.
     * @param to The email address of the recipients.
     * @param message The message to be mailed.
     *
     * @throws ErrorSendingEmailException If an error occurs when sending the
     *                                    email.
     */
    public void send(String subject, String[] ccList, String to, String message)
                     throws ErrorSendingEmailException {
        // The constructor either sets mailer or throws, so this check matters only if a subclass
        // leaves mailer null.
        if (mailer == null) {
            throw new ErrorSendingEmailException(NULL_MAILER);
        } else {
            mailer.send(subject, ccList, to, message);
        }
    }
}
