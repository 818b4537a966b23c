package com.sun.patchpro.manipulators;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.util.Enumeration;

/**
 * This interface is to be implemented by classes which can install patch bundles or patch directories on a host.
 * 
 */
public interface Installable extends Runnable {

    /**
     * Performs the installation. Installer.run calls it before postInstall and issueDone, so it
     * runs on whatever thread runs this Runnable.
     */
    public void install();

    /**
     * Sets the patch archive or directory to install. Installer rejects an image that does not
     * exist with PatchInstallFailedException.
     */
    public void setImage(java.io.File patch) throws PatchInstallFailedException;

    /**
     * Takes no argument. Implementations choose the backout location themselves and throw
     * CannotWriteException when it cannot be used.
     */
    public void setBackoutDirectory() throws CannotWriteException;

    /**
     * Sets the patch for which this Installer will provide methods.
     * 
     */
    public void setPatch(Patch patch);

    /**
     * Sets the host on which this patch will be installed.
     * 
     */
    public void setHost(ReadOnlyHost host);

    /**
     * Sets the hardware for which this patch can be installed.
     * 
     */
    public void setTargetHardware(Enumeration targetHardware);

    /**
     * Sets the interface to the host's reboot capabilities.
     * 
     */
    public void setRebooter(Rebooter rebooter);

    /**
     * Adds a listener to this Manipulator which will be notified when installing is done.
     * 
     */
    public void addListener(ManipulatorListener listener);

    /**
     * Removes a ManipulatorListener from this Manipulator's list of ManipulatorListeners.
     * 
     */
    public void removeListener(ManipulatorListener listener);

    /**
     * Returns the progress of the installation. As a percentage, this value should range from 0 to 100 (e.g., 80%).
     * 
     */
    public Percentage getProgress();

    /**
     * Returns an Exception corresponding to some failure in the install process unrecognized in the method call
     * itself, or null if no such exception has occurred.
     * 
     */
    public Exception getFailure();

    /**
     * Returns an AuditRecord describing the most recent or in-progress install attempt.
     * 
     * 
     * @return an AuditRecord describing the most recent or in-progress install attempt
     */
    public AuditRecord getAuditRecord();
}
