package com.sun.patchpro.model;

/**
 * Exception to be thrown when undoing the patches of a session is not permitted.
 */
public class UndoNotPermittedException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public UndoNotPermittedException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
