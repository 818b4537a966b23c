package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the realization detectors.
 */
public interface RealizationDetectorListener extends EventListener {

  /**
   * realizationDetectorProgress reports each step; Done or Failed reports the end.
   */
  public void realizationDetectorProgress( RealizationDetectorEvent event);

  public void realizationDetectorDone( RealizationDetectorEvent event);

  public void realizationDetectorFailed( RealizationDetectorEvent event);
}
