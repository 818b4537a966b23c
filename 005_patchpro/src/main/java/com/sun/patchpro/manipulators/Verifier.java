/*
 * Abstract base for patch verifiers. The constructor records the patch, the read-only host and the
 * hardware enumeration through the public setters, which can be called again to retarget the
 * verifier. Subclasses supply verify and run.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.Patch;

import java.util.Enumeration;

public abstract class Verifier extends ManipulableEventManager implements Verifiable {

    protected Patch activePatch = null;
    protected ReadOnlyHost targetHost = null;
    /**
     * A plain Enumeration can be walked only once.
     */
    protected Enumeration targetHardware = null;

    public Verifier(Patch patch, ReadOnlyHost host, Enumeration h)
            throws VerifyFailedException {
        setPatch(patch);
        setHost(host);
        setTargetHardware(h);
    }

    public void setPatch(Patch patch) {
        activePatch = patch;
    }

    public void setHost(ReadOnlyHost host) {
        targetHost = host;
    }

    public void setTargetHardware(Enumeration h) {
        targetHardware = h;
    }

    public abstract void verify();

    public abstract void run();
}
