package com.sun.patchpro.model;

/**
 * Exception to be thrown when a requested patch is not available.
 */
public class PatchNotAvailableException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchNotAvailableException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
