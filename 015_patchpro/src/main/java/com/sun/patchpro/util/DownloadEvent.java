package com.sun.patchpro.util;

import java.util.EventObject;

/**
 * Sent by a Downloader to report progress, completion or failure; the source is the Downloader.
 */
public class DownloadEvent extends EventObject {

    public DownloadEvent(Object source) {
        super(source);
    }
}
