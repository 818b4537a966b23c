package com.sun.patchpro.patch;

import java.io.Serializable;

/**
 * Patch identity plus its info and installable contents.
 */
public interface Patch extends Serializable 
{
    PatchInfo getPatchInfo(); 
    PatchID getPatchID();
    PatchContents getPatchContents();
    boolean equals(Patch otherPatch);
    /**
     * True when the other patch has the same basecode and an equal or higher revision.
     */
    boolean isEquivalentTo(Patch otherPatch);
    /**
     * Reserves the patch for one download or install at a time; false if it is already reserved.
     */
    boolean lock();
    /**
     * Releases the reservation if this object holds it.
     */
    void unlock();
}
