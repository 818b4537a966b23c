package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the patch database download.
 */
public class DownloadPatchDBEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public DownloadPatchDBEvent( Object source) {
    super( source);
  }
}
