package com.sun.patchpro.model;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of the detector download.
 */
public interface DownloadDetectorsListener extends EventListener {

  /**
   * downloadDetectorsProgress reports each step; Done or Failed reports the end of the download.
   */
  public void downloadDetectorsProgress( DownloadDetectorsEvent event);

  public void downloadDetectorsDone( DownloadDetectorsEvent event);

  public void downloadDetectorsFailed( DownloadDetectorsEvent event);
}
