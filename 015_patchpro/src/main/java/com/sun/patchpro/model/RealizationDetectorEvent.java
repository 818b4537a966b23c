package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the realization detectors.
 */
public class RealizationDetectorEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public RealizationDetectorEvent( Object source) {
    super( source);
  }
}
