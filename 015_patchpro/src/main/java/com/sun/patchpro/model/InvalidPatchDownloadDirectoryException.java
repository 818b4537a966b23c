package com.sun.patchpro.model;

/**
 * Exception to be thrown when the patch download directory is not valid.
 */
public class InvalidPatchDownloadDirectoryException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public InvalidPatchDownloadDirectoryException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
