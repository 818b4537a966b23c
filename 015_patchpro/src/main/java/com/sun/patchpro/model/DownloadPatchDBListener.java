package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the patch database download.
 */
public interface DownloadPatchDBListener extends EventListener {

  /**
   * downloadPatchDBProgress reports each step; Done or Failed reports the end of the download.
   */
  public void downloadPatchDBProgress( DownloadPatchDBEvent event);

  public void downloadPatchDBDone( DownloadPatchDBEvent event);

  public void downloadPatchDBFailed( DownloadPatchDBEvent event);
}
