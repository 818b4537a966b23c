package com.sun.patchpro.model;

/**
 * Exception to be thrown when the backout directory cannot be accessed.
 */
public class BackoutDirectoryAccessException extends PatchProException {

  /**
   * All four values go to PatchProException; severity is an int level.
   */
  public BackoutDirectoryAccessException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
