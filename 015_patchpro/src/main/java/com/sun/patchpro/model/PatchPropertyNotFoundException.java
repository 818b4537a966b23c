package com.sun.patchpro.model;

/**
 * Exception to be thrown when a PatchPro property is not known.
 */
public class PatchPropertyNotFoundException extends PatchPropertyException {

  /**
   * A subclass, so catching PatchPropertyException also catches this one.
   */
  public PatchPropertyNotFoundException( String message) {
    super( message);
  }
}
