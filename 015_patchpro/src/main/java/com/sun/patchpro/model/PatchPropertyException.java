package com.sun.patchpro.model;

/**
 * Exception to be thrown when a PatchPro property cannot be handled.
 */
public class PatchPropertyException extends PatchProException {

  /**
   * Carries only a message, unlike the keyed PatchProException subclasses here.
   */
  public PatchPropertyException( String message) {
    super( message);
  }
}
