package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of a PatchPro operation.
 */
public interface PatchProListener extends EventListener {

  /**
   * patchproProgress reports each step; Done or Failed reports the end.
   */
  public void patchproProgress( PatchProEvent event);

  public void patchproDone( PatchProEvent event);

  public void patchproFailed( PatchProEvent event);
}
