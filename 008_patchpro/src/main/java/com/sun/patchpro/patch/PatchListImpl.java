/*
 * Presents the IPatch entries held by its IPatchList parent through the PatchList interface and
 * carries an associated text string. Index-based accessors go through getPatchAt, which turns an
 * index past the end into NoSuchPatchException, and then read or set the entry's error text or
 * selection flag. equals compares two lists entry by entry on error text and patch, then checks
 * that the other list is not longer.
 */
package com.sun.patchpro.patch;

public class PatchListImpl extends IPatchList implements PatchList {
    /**
     * Kept fixed so serialized lists stay compatible while this value is unchanged.
     */
    protected static final long serialVersionUID = -5459272452524020673L;

    /**
     * Free text carried with the list; getCopy passes it on to the new list.
     */
    protected String  text;

    public PatchListImpl() {
        this("");
        this.text = "";
    }

    public PatchListImpl(String serial) {
        this.text = serial;
    }

    public String getText() {
        return text;
    }

    /**
     * A new list with the same text holding the same IPatch entries.
     */
    public PatchListImpl getCopy() {
        PatchListImpl copy = new PatchListImpl(text);
        copy.merge(this);
        return copy;
    }

    public void addAndSelectIPatch(IPatch newPatch) {
        // The flag is set before the entry is added, so the entry is already selected when it
        // appears in the list.
        newPatch.setSelectionStatus(true);
        addIPatch(newPatch);
    }

    public boolean hasAnyErrors() {
        IPatch patch;
        // Returns at the first entry that reports an error; an empty list gives false.
        for (int i = 0; i < patchlist.size(); i++) {
            patch = (IPatch) patchlist.elementAt(i);
            if (patch.hasError())
                return true;

        }
        return false;
    }

    public Patch getPatchAt(int index) throws NoSuchPatchException {
        // Only an index at or past the end is rejected here; a negative index reaches elementAt
        // unchecked.
        if (index >= patchlist.size())
            throw new NoSuchPatchException("");
        else
            return (Patch) patchlist.elementAt(index);
    }

    public Patch getPatchByPatchID(PatchID patchID) throws NoSuchPatchException {
        IPatch patch = getIPatchByID(patchID);
        if (null == patch)
            throw new NoSuchPatchException("");
        return patch;
    }
    
    public boolean hasErrorAt(int index) throws NoSuchPatchException {
        IPatch patch = (IPatch) getPatchAt(index);
        // getPatchAt already rejects out-of-range indexes, so this check only catches a null entry
        // stored in the list.
        if (null == patch)
            throw new NoSuchPatchException("");
        return patch.hasError();
    }

    public String getErrorAt(int index) throws NoSuchPatchException {
        IPatch patch = (IPatch) getPatchAt(index);
        if (null == patch)
            throw new NoSuchPatchException("");
        return patch.getError();
    }

    public void setErrorAt(int index, String newError) {
        Patch patch = null;
        // An out-of-range index leaves the list unchanged and reports nothing to the caller.
        try {
            patch = getPatchAt(index);
            ((IPatch) patch).setError(newError);
        } catch (NoSuchPatchException e) {
            /** IGNORE THIS... ** */
        }
    }

    public void setSelectionStatus(int index, boolean status) throws NoSuchPatchException {
        IPatch patch = (IPatch) getPatchAt(index);
        if (null == patch)
            throw new NoSuchPatchException("");
        patch.setSelectionStatus(status);
    }

    public boolean getSelectionStatus(int index) throws NoSuchPatchException {
        IPatch patch = (IPatch) getPatchAt(index);
        if (null == patch)
            throw new NoSuchPatchException("");
        return patch.getSelectionStatus();
    }

    public PatchImpl getPatchImplAt(int index) {
        PatchImpl patch;
        // Returns null instead of throwing for an index past the end; the cast raises
        // ClassCastException if the entry is not a PatchImpl.
        if (index >= patchlist.size()) return null;
        patch = (PatchImpl) patchlist.elementAt(index);
        return patch;
    }

    /**
     * Walks the length of this list, then checks that plist holds nothing beyond it. Positions that
     * are missing in plist read as null and so
     * count as a mismatch. At each index the error text is compared before the patch, and the walk
     * stops at the first difference.
     */
    public boolean equals(PatchList plist) {
        boolean equiv = true;

        for (int i = 0; i < this.patchlist.size(); i++) {
            String error1 = null;
            String error2 = null;
            try {
                error1 = getErrorAt(i);
            } catch (NoSuchPatchException e) {
            /** IGNORE THIS... ** */
            }
            try {
                error2 = plist.getErrorAt(i);
            } catch (NoSuchPatchException e) {
            /** IGNORE THIS... ** */
            }
            // Both errors null counts as a match; a null on one side only, or differing text, ends
            // the walk.
            if (((error1 == null) && (error2 != null)) ||
                    ((error1 != null) && (error2 == null))) {
                equiv = false;
                break;
            } else if (error1 != null && error2 != null)
                if (error1.compareTo(error2) != 0) {
                    equiv = false;
                    break;
                }

            Patch patch1 = null;
            Patch patch2 = null;
            try {
                patch1 = getPatchAt(i);
            } catch (NoSuchPatchException e) {
            /** IGNORE THIS... ** */
            }
            try {
                patch2 = plist.getPatchAt(i);
            } catch (NoSuchPatchException e) {
            /** IGNORE THIS... ** */
            }
            // Patch.equals is called only when both entries exist.
            if (((patch1 == null) && (patch2 != null)) ||
                    ((patch1 != null) && (patch2 == null))) {
                equiv = false;
                break;
            } else if (patch1 != null && patch2 != null)
                if (!(patch1.equals(patch2))) {
                    equiv = false;
                    break;
                }
        }

        if (equiv) {
            try {
                // An entry at index size() in plist means plist is longer. Example: this list has
                // 2 entries and plist has 3, so getPatchAt(2) finds one and the lists differ.
                if (plist.getPatchAt(this.patchlist.size()) != null)
                    equiv = false;
            } catch (NoSuchPatchException e) {
            /** IGNORE THIS... ** */
            }
        }

        return equiv;
    }
}
