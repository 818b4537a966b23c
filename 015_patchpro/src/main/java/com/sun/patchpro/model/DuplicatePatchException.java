package com.sun.patchpro.model;

/**
 * Exception to be thrown when a patch is already installed on the system.
 */
public class DuplicatePatchException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public DuplicatePatchException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
