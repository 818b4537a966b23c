package com.sun.patchpro.model;

/**
 * Exception to be thrown when an invalid patch is provided to the sequencer.
 */
public class InvalidPatchProvidedException extends PatchProException {

  /**
   * Passes key, message, remedy and severity on to PatchProException unchanged.
   */
  public InvalidPatchProvidedException( String key, String message, String remedy, int severity) {
    super( key, message, remedy, severity);
  }
}
