package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the patch sequencer.
 */
public interface SequencerListener extends EventListener {

  /**
   * sequencerProgress reports each step; Done or Failed reports the end.
   */
  public void sequencerProgress( SequencerEvent event);

  public void sequencerDone( SequencerEvent event);

  public void sequencerFailed( SequencerEvent event);
}
