package com.sun.patchpro.patch;

/**
 * Unordered pair of patches; isEqual treats (a,b) and (b,a) as the same pair. Both fields are read
 * without null checks, so neither may be null.
 */
public class IPair
{
    public PatchID pid1;
    public PatchID pid2;

    public IPair(PatchID patchid1, PatchID patchid2)
    {
	pid1 = patchid1;
	pid2 = patchid2;
    }



    /**
     * Determines if the incompatible pair given as the argument is equivalent 
     * to this object
     *
     * @param incompat - IPair object to compare with this object
     */
    public boolean isEqual(IPair incompat)
    {
	String id1 = pid1.getPatchID();
	String id2 = pid2.getPatchID();
	String id3 = incompat.pid1.getPatchID();
	String id4 = incompat.pid2.getPatchID();
	
	// Comparison is on the full "basecode-version" string, so a different revision of the same
	// basecode is a different pair.
	if (id1.compareTo(id3) == 0 && 
	    id2.compareTo(id4) == 0)
	    return (true);
	if (id1.compareTo(id4) == 0 && 
	    id2.compareTo(id3) == 0)
	    return (true);
	return (false);
    }


    /**
     * Determines whether this incompatible pair contains a particular
     * patch.  If the patch is referenced in this pair, the other
     * PatchID in this pair is returned; if not, null is returned.
     * 
     * @param patchid - PatchID of the patch to look for
     */
    public PatchID getMatchingPatchID(PatchID patchid)
    {
	String id1 = pid1.getPatchID();
	String id2 = pid2.getPatchID();
	String id3 = patchid.getPatchID();

	// If both members equal the argument, pid2 is returned because pid1 is checked first.
	if (id1.compareTo(id3) == 0)
	    return pid2;
	if (id2.compareTo(id3) == 0)
	    return pid1;
	return null;
    }


    protected void show()
    {
	System.out.println(pid1.getPatchID() + " " + pid2.getPatchID());
    }
}
