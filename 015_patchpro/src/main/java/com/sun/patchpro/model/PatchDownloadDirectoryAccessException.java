package com.sun.patchpro.model;

/**
 * Exception to be thrown when the patch download directory cannot be accessed.
 */
public class PatchDownloadDirectoryAccessException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchDownloadDirectoryAccessException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
