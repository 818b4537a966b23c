package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the patch installation.
 */
public interface InstallPatchListener extends EventListener {

  /**
   * installPatchProgress reports each step; Done or Failed reports the end.
   */
  public void installPatchProgress( InstallPatchEvent event);

  public void installPatchDone( InstallPatchEvent event);

  public void installPatchFailed( InstallPatchEvent event);
}
