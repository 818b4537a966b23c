package com.sun.patchpro.model;

/**
 * Exception to be thrown when the sequester directory cannot be accessed.
 */
public class SequesterDirectoryAccessException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public SequesterDirectoryAccessException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
