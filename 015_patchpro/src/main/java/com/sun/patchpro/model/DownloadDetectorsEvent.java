package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the detector download.
 */
public class DownloadDetectorsEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public DownloadDetectorsEvent( Object source) {
    super( source);
  }
}
