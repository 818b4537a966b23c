package com.sun.patchpro.model;

/**
 * Exception to be thrown when the server response to a patch download request is not valid.
 */
public class PatchDownloadResponseException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchDownloadResponseException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
