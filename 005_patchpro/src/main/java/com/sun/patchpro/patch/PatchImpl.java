package com.sun.patchpro.patch;

import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * A patch constitutes all of the information specific to a patch. The 
 * combination of <code>PatchInfo</code> and <code>PatchContents</code> 
 * specifies a patch. These two components are independent of that fact. 
 * A <code>PatchImpl</code> object has methods for retrieving all of the 
 * patch metadata and the digest of the patch contained in the property 
 * file.
 */
public class PatchImpl implements Patch {
    private PatchInfoImpl patchInfo;
    private PatchID patchid;
    private PatchContents contents;
    private transient boolean locked = false;
    private static HashSet reservedPatchIDs = new HashSet();

    /**
     * A patch built from only an ID gets an empty default PatchInfo, so its contents are still
     * created.
     */
    public PatchImpl(PatchID patchid) {
	    this(null, patchid);
    }

    /**
     * setPatchInfo replaces null with a default, so patchInfo is never null when setPatchContents
     * runs.
     */
    public PatchImpl(PatchInfoImpl patchInfo, PatchID patchid) {
	    this.setPatchInfo(patchInfo);
	    this.patchid = patchid;
	    setPatchContents();
    }

    public PatchImpl(PatchInfo patchInfo, PatchID patchid) {
	    this(new PatchInfoImpl(patchInfo), patchid);
    }

    public void setPatchInfo(PatchInfoImpl patchInfo) {
	    // Never stores null, so getPatchInfo always returns an object.
	    if(patchInfo == null)
	        patchInfo =  new PatchInfoImpl();
	    this.patchInfo = patchInfo;
    }

    public PatchInfo getPatchInfo() {
	    return patchInfo;
    }

    public PatchID getPatchID() {
	    return patchid;
    }

    public PatchContents getPatchContents() {
	    return contents;
    }

    public PatchInfoImpl getPatchInfoImpl() {
	    return patchInfo;
    }

    public String getPatchIDKey() {
	    return patchid.getPatchID();
    }

    public boolean lock() {
	    synchronized (reservedPatchIDs) {
	        if (!locked)
	            locked = reservedPatchIDs.add(patchid.getPatchID());
	        return locked;
	    }
    }

    public void unlock() {
	    synchronized (reservedPatchIDs) {
	        if (locked)
	            reservedPatchIDs.remove(patchid.getPatchID());
	        locked = false;
	    }
    }

    /**
     * Determines if the patch provided has the same
     * <code>PatchID</code> and the same PatchInfo component.
     * @param patch The patch to compare with
     * @return boolean True if the PatchID and PatchInfo of both
     *          patches match, false otherwise.
     */
    public boolean equals(Patch patch) {
	    PatchID newPatchID = patch.getPatchID();
	    // IDs match when both are null or both are equal; exactly one null means unequal.
	    if((this.patchid != null) && (newPatchID != null)) {
	    	if(!this.patchid.equals(newPatchID))
                return false;
        } else if((this.patchid != null) || (newPatchID != null)) {
            return false;
        }
        
        PatchInfo newPatchInfo = patch.getPatchInfo();
        if(this.patchInfo != null && newPatchInfo != null) {
            if(!this.patchInfo.equals(newPatchInfo))
                return false;
        } else if (this.patchInfo != null || newPatchInfo != null) {
            return false;
        }

    	return true;
    }

   /**
     * True if the given patch has the same basecode and a revision at
     * least as high as this patch.
     */
    public boolean isEquivalentTo(Patch newPatch) {
        boolean returnValue = false;

        String basecode = patchid.getBasecode();
        String revision = patchid.getRevision();
        String patchIDString = newPatch.getPatchID().getPatchID();
        
        StringTokenizer st = new StringTokenizer(patchIDString, "-");
        String basecodeCompare = st.nextToken();
        String revisionCompare = st.nextToken(); 
        
        if(basecode.compareTo(basecodeCompare) == 0) {
             Integer lhs = new Integer(revision);
             Integer rhs = new Integer(revisionCompare);
             //patches with a larger revision (i.e. right hand side) can be substituted
             if(rhs.intValue() >= lhs.intValue()) {
                 returnValue = true;
             }
        }
        
        return returnValue;
    }
    
    /**
     * Set the <code>PatchContents</code> element of the patch. If
     * patchInfo is null, the contents are not created.
     */
    private void setPatchContents() {
        if(patchInfo != null) {
            contents = new PatchContents(this, patchid.getBasecode(), patchid.getRevision(), patchInfo.getProperties());
        }
    }

}
