package com.sun.patchpro.model;

/**
 * Exception to be thrown when the signature of a patch cannot be validated.
 */
public class PatchSignatureValidationException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchSignatureValidationException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
