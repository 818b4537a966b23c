package com.sun.patchpro.patch;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Set of incompatible patch pairs, kept free of duplicates in either order.
 */
public class IncompatList
{
    private Vector theList;

    public IncompatList()
    {
	theList = new Vector();
    }

    
    /**
     * Adds a new incompatible pair to the IncompatList.  A pair that is
     * equal to one already in the list is not added again.
     * @param incompatPair - IPair object to add
     */
    public void add(IPair incompatPair)
    {
	// Null pairs are ignored rather than stored, so later IPair calls on elements never see null.
	if (incompatPair == null)
	    return;
	
	Enumeration e = theList.elements();
	while (e.hasMoreElements()) 
	    if (((IPair)e.nextElement()).isEqual(incompatPair))
		return;
	theList.addElement(incompatPair);
    }


    /**
     * Returns an Enumeration of all PatchIDs that are identified as incompatible
     * with the PatchID passed as an argument
     * @param patchid - PatchID for which incompatible PatchIDs are sought
     */
    protected Enumeration getIncompatPatchIDs(PatchID patchid)
    {
	// Results are collected into a fresh Vector, so the returned Enumeration does not track later
	// additions to the list.
	Vector incompatPatchIDs = new Vector();

	Enumeration enumeration = theList.elements();
	while (enumeration.hasMoreElements()) {
	    PatchID incompatPatchID =
		((IPair)enumeration.nextElement()).getMatchingPatchID(patchid);
	    if (incompatPatchID != null)
		incompatPatchIDs.addElement(incompatPatchID);
	}
	return incompatPatchIDs.elements();
    }

    
    protected void show()
    {
	Enumeration e = theList.elements();
	while (e.hasMoreElements())
	    ((IPair)e.nextElement()).show();
    }
    
    public int size()
    {
	return theList.size();
    }
}
