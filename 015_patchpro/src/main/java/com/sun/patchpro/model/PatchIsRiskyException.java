package com.sun.patchpro.model;

/**
 * Exception to be thrown when a patch is considered risky to install.
 */
public class PatchIsRiskyException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public PatchIsRiskyException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
