package com.sun.patchpro.model;

/**
 * Exception to be thrown when a patch fails to be removed.
 */
public class PatchRemoveException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchRemoveException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
