package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the realization set.
 */
public interface RealizationSetListener extends EventListener {

  /**
   * realizationSetProgress reports each step; Done or Failed reports the end.
   */
  public void realizationSetProgress( RealizationSetEvent event);

  public void realizationSetDone( RealizationSetEvent event);

  public void realizationSetFailed( RealizationSetEvent event);
}
