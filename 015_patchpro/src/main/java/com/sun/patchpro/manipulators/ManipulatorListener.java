/*
 * Callbacks that a manipulator calls on its listeners to report progress, completion and failure.
 */
package com.sun.patchpro.manipulators;

import java.util.EventListener;

/**
 * Receives progress, completion and failure notices from a manipulator.
 */
public interface ManipulatorListener extends EventListener {

    public void manipulatorProgress(ManipulatorEvent e);

    public void manipulatorDone(ManipulatorEvent e);

    public void manipulatorFailed(ManipulatorEvent e);

    /**
     * Java picks among these failure overloads by the event's compile-time type.
     */
    public void manipulatorFailed(InstallerEvent e);

    public void manipulatorFailed(RemoverEvent e);

    public void manipulatorFailed(VerifierEvent e);
}
