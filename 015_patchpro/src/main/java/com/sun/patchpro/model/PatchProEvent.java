package com.sun.patchpro.model;

import java.util.EventObject;

/**
 * Common root for the events sent to the listeners of the patch management packages.
 */
public class PatchProEvent extends EventObject {

  /**
   * The one-argument constructor makes this ""; the two-argument one stores whatever it is given.
   */
  String errorMessage = "";

  public PatchProEvent( Object source) {
    this( source, "");
  }

  public PatchProEvent( Object source, String errorMessage) {
    super( source);
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
