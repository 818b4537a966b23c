package com.sun.patchpro.model;

/**
 * Exception to be thrown when a failure occurs that does not stop the patch operation.
 */
public class NonFatalException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public NonFatalException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
