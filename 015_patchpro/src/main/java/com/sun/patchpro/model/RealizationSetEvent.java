package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the realization set.
 */
public class RealizationSetEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public RealizationSetEvent( Object source) {
    super( source);
  }

  public RealizationSetEvent( Object source, String errorMessage) {
    super( source, errorMessage);
  }
}
