package com.sun.patchpro.model;

/**
 * Exception to be thrown when an I/O error occurs while downloading a patch.
 */
public class PatchDownloadIOException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchDownloadIOException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
