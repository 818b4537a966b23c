package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the base data detectors.
 */
public interface BaseDataDetectorListener extends EventListener {

  /**
   * baseDataDetectorProgress reports each step; baseDataDetectorDone or baseDataDetectorFailed
   * reports the end.
   */
  public void baseDataDetectorProgress( BaseDataDetectorEvent event);

  public void baseDataDetectorDone( BaseDataDetectorEvent event);

  public void baseDataDetectorFailed( BaseDataDetectorEvent event);
}
