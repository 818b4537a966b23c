package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the undo of the last session.
 */
public class UndoLastSessionEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public UndoLastSessionEvent( Object source) {
    super( source);
  }

  public UndoLastSessionEvent( Object source, String errorMessage) {
    super( source, errorMessage);
  }
}
