package com.sun.patchpro.analysis;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.util.Percentage;

/**
 * A detector that fills in the basic operating data of a host; it runs as a thread and reports
 * through DetectorListeners.
 */
public interface BaseDataDetector extends Runnable {

    public void setHost(Host host);

    public String getMessage();

    public Percentage percentComplete();

    /**
     * Listeners receive progress, completion and failure as DetectorEvents.
     */
    public void addListener(DetectorListener listener);

    public void removeListener(DetectorListener listener);
}
