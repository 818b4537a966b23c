package com.sun.patchpro.model;

import com.sun.patchpro.util.LocalizedMessages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * An exception carrying a key, a remedy and a severity, with messages looked
 * up through LocalizedMessages.
 * 
 */

public class PatchProException extends Exception implements Serializable {

    /**
     * Severity runs from EMERGENCY (0) down to DEBUG (7); a smaller number is more serious.
     */
    int severity;
    /**
     * Transient, so readObject rebuilds it after deserialization; otherwise the localized getters
     * would dereference null.
     */
    transient LocalizedMessages msgcat;
    String key;
    String remedy;
    Throwable targetException;

    // -----------------------------------------------------------------------------
    // Severity constants
    public static final int EMERGENCY = 0;
    public static final int ALERT = 1;
    public static final int CRITICAL = 2;
    public static final int ERROR = 3;
    public static final int WARNING = 4;
    public static final int NOTICE = 5;
    public static final int INFO = 6;
    public static final int DEBUG = 7;

    // ------------------------------------------------------------------------------
    // Constructors

    /**
     * Creates a new PatchProException which will be given the severity
     * PatchProException.DEBUG
     * 
     * 
     */
    public PatchProException(String message) {
        // Key and remedy are empty strings here, so equals treats all exceptions built this way as
        // equal to one another.
        this("", message, "", PatchProException.DEBUG);
    }

    /**
     * Creates a new PatchProException which will be given the severity
     * PatchProException.DEBUG
     * 
     * 
     */
    public PatchProException(Throwable targetException) {
        // The message is empty as well as the key, so the cause is reachable only through
        // getTargetException.
        this("", "", "", PatchProException.DEBUG, targetException);
    }

    /**
     * Creates a new PatchProException.
     * 
     * 
     * @param key
     *            a value that can be used to refer to this particular error
     *            message.
     * @param message
     *            the message. This accepts message details by
     *            LocalizedMessages.getMessage
     * @param remedy
     *            what the user can do to fix it. A key value, suitable for
     *            passing to LocalizedMessages.getMessage
     * @param severity
     *            how really bad the message is.
     * @param targetException
     *            the exception that caused this one.
     * 
     * @see #getLocalizedMessage
     * @see #getLocalizedRemedy
     * @see com.sun.patchpro.util.LocalizedMessages#getMessage
     * 
     */
    public PatchProException(String key, String message, String remedy,
            int severity, Throwable targetException) {
        this(key, message, remedy, severity);
        this.targetException = targetException;
    }

    /**
     * Creates a new PatchProException.
     * 
     * 
     * @param key
     *            a value that can be used to refer to this particular error
     *            message.
     * @param message
     *            the message. This accepts message details by
     *            LocalizedMessages.getMessage
     * @param remedy
     *            what the user can do to fix it. A key value, suitable for
     *            passing to LocalizedMessages.getMessage
     * @param severity
     *            how really bad the message is.
     * 
     * @see #getLocalizedMessage
     * @see #getLocalizedRemedy
     * @see com.sun.patchpro.util.LocalizedMessages#getMessage
     * 
     */
    public PatchProException(String key, String message, String remedy,
            int severity) {
        super(message);
        this.key = key;
        this.remedy = remedy;
        this.severity = severity;

        // The message catalog follows the locale of the shared properties at the time of
        // construction; a later locale change does not affect existing exceptions.
        PatchProProperties properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets a value that can be used to refer to this particular error message.
     * 
     * 
     */
    public String getKey() {
        return key;
    }

    /**
     * Formats and gets the message, in the configured locale.
     * 
     * 
     * @return a localized message
     * 
     * @see #getMessage
     * 
     */
    public String getLocalizedMessage() {
        // The raw message is used as the lookup key and as the fallback, so text that is not a
        // catalog key is returned as given.
        return msgcat.getMessage(getMessage(), getMessage());
    }

    /**
     * Gets what the user can do to fix this error.
     * 
     * 
     * @see #getLocalizedRemedy
     * 
     */
    public String getRemedy() {
        return remedy;
    }

    /**
     * Formats and gets the remedy, in the configured locale.
     * 
     * 
     * 
     * @see #getRemedy
     * 
     */
    public String getLocalizedRemedy() {
        // The remedy is used as the lookup key and as the fallback, so a remedy that is not a key
        // is returned unchanged.
        return msgcat.getMessage(remedy, remedy);
    }

    /**
     * Gets how really bad the message is.
     * 
     * 
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * Gets the exception that caused this exception to be thrown.
     * 
     * 
     */
    public Throwable getTargetException() {
        return targetException;
    }

    /*
     * Two exceptions are equal when their keys are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PatchProException)) {
            return false;
        }

        // A null key on this object throws NullPointerException here, and a null key on the other
        // object fails inside compareTo.
        if (getKey().compareTo(((PatchProException) obj).getKey()) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Reads the non-transient fields, then rebuilds the catalog from the current properties
     * locale. Failures are printed and not rethrown, so the object may come back without a
     * catalog.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        try {
            in.defaultReadObject();
            PatchProProperties properties = PatchProProperties.getInstance();
            msgcat = new LocalizedMessages(properties.getLocale());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
