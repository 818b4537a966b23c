package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Controlls which message catalog Patch Pro should use based on the locale
 * passed in at construction time.
 * <p>
 * Example: You start up your browser and that browser is Japanese.  That
 * <code>java.util.Locale</code> is passed to PPro, and in turn, PPro uses it
 * to open the appropriate message catalog.
 *
 */
public class LocalizedMessages
{
    private Locale locale;
    private ResourceBundle messages;

    private PatchProLog log = PatchProLog.getInstance();

    /**
     * Loads the Resource Bundle corresponding to the passed <code>Locale</code>
     *
     * @param loc Locale based on which one can make an appropriate resource
     *            bundle choice.
     */
    public LocalizedMessages(Locale loc)
    {
        locale = loc;
        // getBundle falls back through less specific locales to the base bundle, and throws
        // MissingResourceException when none is found.
        messages = ResourceBundle.getBundle("com.sun.patchpro.conf" +
                                             ".PatchProMessages", loc);
        if (messages == null)
        {
            log.println(this, 6,
                        "Unable to open requested catalog: " + loc.toString());
        }
    }


    /**
     * Returns the localized message in the same format as originally passed in.
     * Does not understand substitution variables (ie %s %d).
     *
     * @param messageID name for the entry in the message catalog.
     * @param englishMessage String in English to return should an error occur
     *                       (Ie the message catalog is corrupt).
     * @return String localized text corresponding to <code>messageID</code> or
     *         <code>englishMessage</code> if something goes wrong.
     */
    public String getMessage(String messageID, String englishMessage)
    {
        try {
            // Each lookup that misses is logged and answered with the English text, so a caller
            // never gets an exception from here.
            return messages.getString(messageID);
        } catch (MissingResourceException rne) {
            log.println(this, 4, "Corrupt message catalog: locale=\"" + locale.toString() + "\" messageID=\"" + messageID + "\" default english=\"" + englishMessage + "\"");
        }

        return englishMessage;
    }


    /**
     * Localizes formatted output to the date.
     *
     * @param d Date to be localized given the Locale passed in at construction
     *           time.
     * @return String localized date output.
     */
    public String getDate(Date d)
    {
        // A new formatter is built on every call, in MEDIUM style for the construction locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM,locale).format(d);
    }
}
