package com.sun.patchpro.model;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.server.GroupPatchDownloader;

/**
 * Provides hooks for providing cached or statically-provided host analysis information useful
 * for testing model and views that depend on the results of host analysis.
 */
public class PatchProModelTestPoint extends PatchProModel {
    /**
     * Construct TestPoint
     *
     * @throws PatchProException if PatchProModel fails
     */
    public PatchProModelTestPoint(Host targetHost, PatchProProperties props) throws PatchProException {
        // The superclass must be built first; the fields set below then override what it assigned.
        super(props);
        this.targetHost = targetHost;
        // The same Host object serves as both the writable and read-only target.
        this.readOnlyTargetHost = targetHost;
        // fakeAnalysis casts this field, so it must hold the test-point state machine.
        stateMachine = new PatchProStateMachineTestPoint(props, this);
        hostIsExternal = false;
    }

    /**
     * Initializes the model and runs a faked analysis of the target host.
     */
    public void fakeAnalysis() {
        try {
            // Runs before the downloader is created.
            initializeModel();
            patchDownloader = new GroupPatchDownloader(this, readOnlyTargetHost);
            ((PatchProStateMachineTestPoint) stateMachine).fakeAnalysis(targetHost);
        } catch (Exception e) {
            // Failures are printed here, not rethrown, so fakeAnalysis returns normally.
            e.printStackTrace();
        }

    }
}
