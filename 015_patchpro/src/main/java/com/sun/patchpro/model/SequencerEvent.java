package com.sun.patchpro.model;

/**
 * Event sent to listeners to report on the patch sequencer.
 */
public class SequencerEvent extends PatchProEvent {

  /**
   * No error message is given, so getErrorMessage returns "".
   */
  public SequencerEvent( Object source) {
    super( source);
  }

  public SequencerEvent( Object source, String errorMessage) {
    super( source, errorMessage);
  }
}
