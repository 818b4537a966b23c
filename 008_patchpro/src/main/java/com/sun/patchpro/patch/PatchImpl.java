package com.sun.patchpro.patch;

import com.sun.patchpro.model.Installable;

import java.util.StringTokenizer;

/**
 * Patch with identity, info and contents. Contents are built only when info is supplied, and
 * equality checks both the ID and the info.
 */
public class PatchImpl implements Patch, Installable
{
    private PatchInfoImpl patchInfo;
    private PatchID patchid;
    private PatchContents contents;
   

    /**
     * constructor
     * @param pid - PatchID for this patch
     */
    public PatchImpl(PatchID pid)
    {
	// No info means no PatchContents, so getPatchContents returns null.
	this(null, pid);
    }
    
    /**
     * constructor
     * @param pinfo - the PatchInfo for this patch
     * @param pid - PatchID for this patch
     */
    public PatchImpl(PatchInfoImpl pinfo, PatchID pid)
    {
	setPatchInfo(pinfo);
	patchid = pid;
	// Must run after both fields are set, because it reads patchInfo and patchid.
	setPatchContents();
    }

    
    /**
     * constructor
     * @param pinfo - the PatchInfo for this patch
     * @param pid - PatchID for this patch
     */
    public PatchImpl(PatchInfo pinfo, PatchID pid)
    {
	this(new PatchInfoImpl(pinfo), pid);
    }

    
    public void setPatchInfo(PatchInfoImpl pinfo)
    {
	patchInfo = pinfo;
    }

    
    public PatchInfo getPatchInfo()
    {
	return patchInfo;
    }

    
    public PatchID getPatchID()
    {
	return patchid;
    }

    
    public PatchContents getPatchContents()
    {
	return contents;
    }

    
    public PatchInfoImpl getPatchInfoImpl()
    {
	return patchInfo;
    }

    
    /**
     * Checks if the patch is the same as the patch passed as an argument 
     * @param patch - the patch to compare
     */
    public boolean equals (Patch patch)
    {
	PatchID pid = patch.getPatchID();
	if ((patchid != null) && (pid != null)) {
	    if (!patchid.equals(pid)) {
		return false;
	    }
	} else if ((patchid != null) || (pid != null)) {
	    return false;
	}
	PatchInfo pinfo = patch.getPatchInfo();
	if ((patchInfo != null) && (pinfo != null)) {
	    if (!patchInfo.equals(pinfo)) {
		return false;
	    }
	} else if ((patchInfo != null) || (pinfo != null)) {
	    return false;
	}
	return true;
    }

    
    /**
     * Checks if the given patch has the same basecode as this patch
     * and an equal or higher revision
     * @param patch - patch to compare with this one
     */
    public boolean isEquivalentTo(Patch patch)
    {
	boolean equiv = false;
	
	String s1 = patchid.getBasecode();
	String s2 = patchid.getRevision();
	
	String idString = patch.getPatchID().getPatchID();
	StringTokenizer st = new StringTokenizer(idString, "-");
	String basecode = st.nextToken();
	String revision = st.nextToken();
		
	if (s1.compareTo(basecode) == 0) {
	    // Revisions are compared numerically, so 9 is below 10 even though "9" sorts after "10" as
	    // text; a non-numeric revision throws NumberFormatException.
	    Integer rev1 = new Integer(s2);
	    Integer rev2 = new Integer(revision);
	    if (rev2.intValue() >= rev1.intValue())
		equiv = true;
	}
	return equiv;
    }
    
    
    private void setPatchContents()
    {
	if(patchInfo != null)
	    contents = new PatchContents(this, patchid.getBasecode(), 
					 patchid.getRevision(), 
					 patchInfo.getProperties());
    }
}
