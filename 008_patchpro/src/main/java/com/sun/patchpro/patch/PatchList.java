/*
 * Declares indexed and by-ID access to an ordered list of patches, with per-entry error text and a
 * selection flag; failed lookups raise NoSuchPatchException.
 */
package com.sun.patchpro.patch;

import java.io.Serializable;

public interface PatchList extends Serializable {
    public boolean hasAnyErrors();

    public Patch getPatchAt(int index) throws NoSuchPatchException;

    public Patch getPatchByPatchID(PatchID patchID) throws
            NoSuchPatchException;

    public boolean hasErrorAt(int index) throws NoSuchPatchException;

    public String getErrorAt(int index) throws NoSuchPatchException;

    public void setSelectionStatus(int index, boolean status) throws  NoSuchPatchException;

    public boolean getSelectionStatus(int index) throws
            NoSuchPatchException;

    public int size();
}
