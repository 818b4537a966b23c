package com.sun.patchpro.host;

import com.sun.patchpro.patch.PatchListImpl;

import java.util.Enumeration;

/**
 * provides readonly access to the state of a host implementing this interface.
 * In essence, this is a subset of the whole host state, allowing the user only to make
 * requests against the host.  There is no facility for changing the state of the host.
 */

public interface ReadOnlyHost extends ReluctantHost {
  /**
   * Gives the revision recorded for the first patch found with this base code, or null if none is
   * present.
   */
  public abstract String getPatchRev(String patchname);
    public abstract Enumeration getAllRealizations();
    public abstract Enumeration getRealizations();
    /**
     * Gives the highest installed realization with this base name, or null if none is installed.
     */
    public abstract Realization getRealizationByName(String name);
    /**
     * Returns the operating system name of this machine.  For example "SunOS".
     * @return A <code>String</code> representation of the name of this operating system.
     */
    public abstract String getOperatingSystem();
    /**
     * Returns the operating system release of this machine.  For example "4.1.4".
     * @return A <code>String</code> representation of the operating system release of this machine.
     */
    public abstract String getOSRelease();
    /**
     * Returns the model of this machine.  For example "SUNW,Ultra-1".
     * @return A <code>String</code> representation of the model of this machine.
     */
    public abstract String getPlatform();
    public abstract String getArchitecture();
    public abstract Enumeration getSoftwarePackages();
    /**
     * Returns a revision string for the software package that matches
     * name.
     * @return null if the package is not present, otherwise returns a String
     * representation of the package revision.
     */
    public abstract String getSoftwarePackageRev(String name);
    public abstract boolean hasPatchID(String basecode);
    /**
     * Returns the patchIDs containing the minimum information
     * set to distinguish a patch.
     * An <code>Enumeration</code> object naming a list of patches (by patchID)
     * currently applied to this machine
     */
    public abstract Enumeration getAppliedPatches();
    /**
     * Gives a new list built from the applied patch IDs on each call.
     */
    public abstract PatchListImpl getPatchesDtl();
}
