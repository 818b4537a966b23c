package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of failures that do not stop the current operation.
 */
public interface NonCriticalFailureListener extends EventListener {

  /**
   * Called once for each failure the current operation carries on past.
   */
  public void failure( NonCriticalFailureEvent event);
}
