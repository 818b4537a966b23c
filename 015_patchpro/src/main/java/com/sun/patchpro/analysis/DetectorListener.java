package com.sun.patchpro.analysis;

import java.util.EventListener;

/**
 * Receives progress, completion and failure events from a base data detector.
 */
public interface DetectorListener extends EventListener {

    public void detectorProgress(DetectorEvent event);

    public void detectorDone(DetectorEvent event);

    /**
     * Only failure events carry an errorMessage.
     */
    public void detectorFailed(DetectorEvent event);
}
