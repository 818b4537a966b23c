/*
 * Exception type for internal errors; it only names catalog keys for its texts and passes key,
 * message, remedy and severity unchanged to PatchProException, which localizes them.
 */
package com.sun.patchpro.model;

/**
 * Exception to be thrown when an internal error is detected.
 *
 **/
public class InternalErrorException extends PatchProException {

  //
  // Inner definitions of messages
  //
  public static final String MESSAGE         = "InternalErrorException.MESSAGE";
  public static final String REMEDY          = "InternalErrorException.REMEDY";
  /**
   * These constants are catalog keys: the base class looks up the localized text using the message
   * or remedy string itself as the key.
   */
  public static final String NOHOST_MESSAGE  = "InternalErrorException.NOHOST_MESSAGE";
  public static final String WRONGHOST_MESSAGE  = "InternalErrorException.WRONGHOST_MESSAGE";
  public static final String DETECTOR_MESSAGE   = "InternalErrorException.DETECTOR_MESSAGE";

  public InternalErrorException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);

  }

}
