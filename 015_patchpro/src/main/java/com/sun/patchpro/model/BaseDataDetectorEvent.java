package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the base data detectors.
 */
public class BaseDataDetectorEvent extends PatchProEvent {

  /**
   * Only the source is carried; it is the object that reports.
   */
  public BaseDataDetectorEvent( Object source) {
    super( source);
  }
}
