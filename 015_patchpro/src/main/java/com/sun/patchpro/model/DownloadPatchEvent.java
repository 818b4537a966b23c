/*
 * Event for a patch download that carries an error message; the one-argument constructor leaves
 * the message empty.
 */
package com.sun.patchpro.model;

public class DownloadPatchEvent extends PatchProEvent {

  public DownloadPatchEvent(Object source) {
    this(source, "");
  }
  
  public DownloadPatchEvent(Object source, String errorMessage) {
    super(source);
    this.errorMessage = errorMessage;
  }
  
  String errorMessage = "";
  public String getErrorMessage() {
    return errorMessage;
  }
}
