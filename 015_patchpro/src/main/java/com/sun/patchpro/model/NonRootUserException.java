package com.sun.patchpro.model;

/**
 * Exception to be thrown when a patch operation is run by a user that is not root.
 */
public class NonRootUserException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public NonRootUserException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
