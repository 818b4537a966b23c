package com.sun.patchpro.util;

import java.util.EventListener;

/**
 * Listener told of the progress, completion and failure of a download.
 */
public interface DownloadListener extends EventListener {

    public void downloadProgress(DownloadEvent event);

    public void downloadDone(DownloadEvent event);

    public void downloadFailed(DownloadEvent event);
}
