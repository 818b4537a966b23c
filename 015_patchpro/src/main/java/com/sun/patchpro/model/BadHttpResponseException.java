package com.sun.patchpro.model;

/**
 * Exception to be thrown when the patch server answers with an unexpected HTTP response code.
 */
public class BadHttpResponseException extends PatchProException {

  public BadHttpResponseException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }

  /**
   * Returns the message catalog key for the given HTTP response code.
   */
  public static String getBadHttpResponseExceptionMessage( int responseCode) {
    // For example, 404 gives "BadHttpResponseException.MESSAGE_404", while 302 gives the plain
    // "BadHttpResponseException.MESSAGE".
    return "BadHttpResponseException.MESSAGE" + codeSuffix( responseCode);
  }

  /**
   * Returns the remedy catalog key for the given HTTP response code.
   */
  public static String getBadHttpResponseExceptionRemedy( int responseCode) {
    // Uses the same suffix rule as the message key, so message and remedy keys always pair up.
    return "BadHttpResponseException.REMEDY" + codeSuffix( responseCode);
  }

  // Known codes get their own key; any other code uses the generic key.
  private static String codeSuffix( int responseCode) {
    switch (responseCode) {
    // 206 Partial Content is a success code, yet it still gets its own key here.
    case 206:
    case 400:
    case 401:
    case 403:
    case 404:
    case 500:
    case 501:
      return "_" + responseCode;
    default:
      return "";
    }
  }
}
