package com.sun.patchpro.model;

/**
 * Exception to be thrown when patch bundles cannot be extracted.
 */
public class PatchBundlesExtractionException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchBundlesExtractionException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
