package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the patch installation.
 */
public class InstallPatchEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public InstallPatchEvent( Object source) {
    super( source);
  }

  public InstallPatchEvent( Object source, String errorMessage) {
    super( source, errorMessage);
  }
}
