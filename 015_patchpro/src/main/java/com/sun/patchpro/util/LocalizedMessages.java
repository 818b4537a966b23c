package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**

 * This retrieves localized messages and (someday)
 * dates and other objects translated to other locales.
 * <p>
 * The application can call the <code>getMessage</code> method to
 * receive a message that is appropriate for its
 * desired locale.
 * <p>
 * In the case that there is no way to
 * retrieve a message, it substitutes the default english
 * string and logs an error.
 * <p>
 *
 */
public class LocalizedMessages {
	private Locale locale;
	private ResourceBundle messages;
	private PatchProLog log = PatchProLog.getInstance();


	/**
	 * This creates a messages object for a specific locale,
	 * backed by the PatchPro message catalog.
	 *
	 * @param locale a Locale for which the message is desired
	 */
	public LocalizedMessages(Locale locale) {
		this.locale = locale;
		// ResourceBundle.getBundle throws MissingResourceException when no bundle matches, so the
		// null check below never fires and a missing catalog escapes this constructor.
		messages = ResourceBundle.getBundle("com.sun.patchpro.conf.PatchProMessages",locale);

		if (messages == null) {
			log.println(this,6,"Unable to open requested catalog: "+
			locale.toString());
		}
	}

	/**
	 * This retrieves a localized message from the messages
	 * object.
	 * This method is not appropriate for message strings
	 * containing more than one or perhaps two dynamic string
	 * substitutions. (You may use this when there is one substitution
	 *  or manually concatenate the strings yourself if necessary.)
	 * If a message cannot be retrieved for the
	 * messages object's locale, the specified default message will be used.
	 * In addition, a message will be logged.
	 *
	 * @param messageID the message ID for which a localized message should be returned.
	 * @param defaultMessage the English default corresponding to this
	 * messageID.
	 * @return the appropriate message.
	 */
	public String getMessage(String messageID, String defaultMessage) {
		try {
			// If the constructor's catalog were null, this would throw NullPointerException, which
			// the catch below does not handle.
			return (messages.getString(messageID));
		}
		catch (MissingResourceException whytho) {
			log.println(this,4,"Corrupt message catalog: "+
			"locale=\"" + locale.toString() + "\" " +
				"messageID=\"" + messageID + "\" " +
				"default english=\"" + defaultMessage + "\"");
			return (defaultMessage);
		}
	}

	/**
	 * This retrieves a message from the messages
	 * object, and inserts arguments passed in
	 * the string.
	 * You must pass an Object,
	 * not a primitive datatype.
	 * If a message cannot be retrieved for the
	 * messages object's locale, the specified default message will be used.
	 * In addition, a message will be logged.
	 *
	 * @param messageID the message ID for which a localized message should be returned.
	 * @param arguments an array of Objects that parallels the dynamic
	 * arguments in the message string.
	 * @param defaultMessage the English default corresponding to this
	 * messageID.
	 * @return the appropriate message.
	 */
	public String getMessage(String messageID, Object[] arguments,
		String defaultMessage) {
		try {
			// ResourceBundle.getString throws instead of returning null, so the null test on the
			// next line acts only as a guard.
			String localeString = messages.getString(messageID);
			if (localeString == null) return defaultMessage;
			// The pattern is parsed on every call; a stray single quote or brace in a catalog
			// entry changes or breaks the output.
			MessageFormat mFormat = new MessageFormat(localeString);
			// Placeholders beyond the length of arguments are left as literal "{n}" text rather
			// than failing.
			return (mFormat.format(arguments));
		}
		catch (MissingResourceException whynot) {
			log.println(this,4,"Corrupt message catalog: "+
			"locale=\"" + locale.toString() + "\" " +
				"messageID=\"" + messageID + "\" " +
				"default english=\"" + defaultMessage + "\"");
			return (defaultMessage);
		}
	}

	/**
	 * This returns the Date formatted as a medium-length date string
	 * for this object's Locale.
	 *
	 * @param date the Date object requiring translation
	 * @return String the Date message String
	 */
	public String getDate(Date date) {
		// Style 2 is DateFormat.MEDIUM, giving the locale's medium date with no time part.
		return (DateFormat.getDateInstance(2,locale).format(date)); 
	}
}
