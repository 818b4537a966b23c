package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;

/**
 * This interface is to be implemented by classes which can verify a patch on a host.
 */
public interface Verifiable extends Runnable {

    public void verify();

    public void setPatch(Patch patch);

    public void setHost(ReadOnlyHost host);

    public void setTargetHardware(Enumeration targetHardware);

    public void addListener(ManipulatorListener listener);

    public void removeListener(ManipulatorListener listener);

    public Percentage getProgress();

    /**
     * Returns the failure rather than throwing it, so a failure in a separate run can still be
     * read afterwards.
     */
    public Exception getFailure();
}
