package com.sun.patchpro.model;

/**
 * Exception to be thrown when the patch source directory is not valid.
 */
public class InvalidPatchSourceDirectoryException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public InvalidPatchSourceDirectoryException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
