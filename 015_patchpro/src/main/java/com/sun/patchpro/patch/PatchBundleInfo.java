package com.sun.patchpro.patch;

/**
 * Name and byte size of the bundle (jar) that holds a patch; a negative size means the bundle is
 * not available.
 */
public class PatchBundleInfo {

    /**
     * No checks: a negative patchBundleSize is stored as given and marks the bundle as
     * unavailable.
     */
    public PatchBundleInfo(String patchID, String patchBundleName, long patchBundleSize) {
        this.patchID = patchID;
        this.patchBundleName = patchBundleName;
        this.patchBundleSize = patchBundleSize;
    }

    public String getPatchID() {
        return patchID;
    }

    public String getPatchBundleName() {
        return patchBundleName;
    }

    public long getPatchBundleSize() {
        return patchBundleSize;
    }

    private String patchID;
    private String patchBundleName;
    /**
     * A long, so bundles over 2 GB keep their exact size.
     */
    private long patchBundleSize;
}
