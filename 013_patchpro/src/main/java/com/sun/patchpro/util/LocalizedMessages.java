package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up text in the PatchProMessages bundle for one locale and falls back to the caller's
 * English text when a key is missing.
 */
public class LocalizedMessages  {
  private ResourceBundle messages;
  private PatchProLog log;
  private Locale locale;

  public LocalizedMessages(Locale locale) {
    this.locale = locale;
    log = PatchProLog.getInstance();
    // getBundle throws MissingResourceException rather than returning null, so the check below
    // never fires.
    messages = ResourceBundle.getBundle(
        "com.sun.patchpro.conf.PatchProMessages", locale);

    if (messages == null) {
      log.println(this, 6,
        "Unable to open requested catalog: " + locale.toString());
    } 
  }

  /**
   * This method should provide the means to get a message string
   * from the message catalog
   * @param msgID Message ID to look up in the message catalog
   * @param msgEnglish text string to return on failure of lookup
   * @return a localized message
   */
  public String getMessage(String msgID, String msgEnglish) {
    try {
      return messages.getString(msgID);
    } catch(MissingResourceException nf) {
      log.println(this, 4,
          "Corrupt message catalog: locale=\"" + locale.toString() +
          "\" messageID=\"" + msgID +
          "\" default english=\"" + msgEnglish + "\"");
      return msgEnglish;
    }
  }

  /**
   * This method should provide the means to get a message string
   * from the message catalog
   * @param msgID Message ID to look up in the message catalog
   * @param args String [] of arguments to message
   * @param msgEnglish text string to return on failure of lookup
   * @return a localized message
   */
  public String getMessage(String msgID, Object args[], String msgEnglish) {
    try {
      String message;

      // getString never returns null, so an absent key always lands in the catch block.
      if((message = messages.getString(msgID)) == null)
	return msgEnglish;
      else {
	// Arguments are substituted only into catalog text; the English fallback is returned with its
	// placeholders unformatted.
	MessageFormat format = new MessageFormat(message);
	return format.format(args);
      }
    } catch(MissingResourceException nf) {
      log.println(this, 4,
	  "Corrupt message catalog: locale=\"" + locale.toString() +
	  "\" messageID=\"" + msgID +
	  "\" default english=\"" + msgEnglish + "\"");
      return msgEnglish;
    }
  }

  /**
   * This method should provide the means to get a localized date string
   * @param date a date object to represent
   * @return a localized date string
   */
  public String getDate(Date date) {
     return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
  }
 
  /**
   * This method should provide the means to get a localized current time and date
   * @return a localized date string
   */
  public String getLTime() {

    Calendar currentTime = Calendar.getInstance();

    return DateFormat.getDateTimeInstance(
	DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(
	    currentTime.getTime());
  }

}
