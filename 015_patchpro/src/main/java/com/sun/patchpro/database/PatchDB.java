package com.sun.patchpro.database;

import com.sun.patchpro.host.Realization;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * The patch database of a session, as built by a PatchDBBuilder and kept in the host's
 * SessionData.
 */
public interface PatchDB extends Serializable {

    /**
     * Returns the latest patches, one per base code, that correct the realization and fit the
     * target; throws NoSuchPatchException when there are none.
     */
    public Enumeration getPatches(Realization realization) throws NoSuchPatchException;

    /**
     * Returns the highest revision of the patch's base code that is not below the given one.
     */
    public PatchImpl getLatestPatch(PatchID patchID) throws NoSuchPatchException;
}
