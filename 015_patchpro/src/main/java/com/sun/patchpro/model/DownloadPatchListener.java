package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the patch download.
 */
public interface DownloadPatchListener extends EventListener {

  /**
   * downloadPatchProgress reports each step; Done or Failed reports the end.
   */
  public void downloadPatchProgress( DownloadPatchEvent event);

  public void downloadPatchDone( DownloadPatchEvent event);

  public void downloadPatchFailed( DownloadPatchEvent event);
}
