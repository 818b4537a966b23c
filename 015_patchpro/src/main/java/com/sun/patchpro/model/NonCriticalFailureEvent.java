package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on a non critical failure.
 */
public class NonCriticalFailureEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public NonCriticalFailureEvent( Object source) {
    super( source);
  }
}
