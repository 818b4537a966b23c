/*
 * Keeps IPatch objects in insertion order, unique by patch ID string, with lookup and removal by
 * that string. Every search is a linear scan comparing getPatchID().getPatchID() values, so two
 * different IPatch objects with the same ID count as one entry.
 */
package com.sun.patchpro.patch;

import java.io.Serializable;
import java.util.Vector;

public class IPatchList implements Serializable
{
    protected Vector patchlist;


    public IPatchList()
    {
	patchlist = new Vector();
    }


    public int size()
    {
	return patchlist.size();
    }


    /**
     * The first patch added for an ID wins; a later one with the same ID is dropped silently,
     * neither merged nor replaced.
     */
    public void addIPatch(IPatch ipatch)
    {
	String idString = ipatch.getPatchID().getPatchID();
	
	for (int i=0; i<patchlist.size(); ++i)
	    if (idString.compareTo(((IPatch)patchlist.elementAt(i)).getPatchID().getPatchID()) == 0)
		return;
	patchlist.addElement(ipatch);
    }
    

    public void removeIPatch(IPatch ipatch)
    {
	IPatch elem;
	String idString = ipatch.getPatchID().getPatchID();
	
	for (int i=0; i<patchlist.size(); ++i) {
	    elem = (IPatch)patchlist.elementAt(i);
	    if (idString.compareTo(((IPatch)patchlist.elementAt(i)).getPatchID().getPatchID()) == 0) {
		patchlist.removeElementAt(i);
		return;
	    }
	}
	return;
    }
    
    
    public IPatch getIPatchByID(PatchID patchid)
    {
	return getIPatchByIDString(patchid.getPatchID());
    }

    
    public IPatch getIPatchByIDString(String idString)
    {
	IPatch ipatch;
	
	for (int i=0; i<patchlist.size(); ++i) {
	    ipatch = (IPatch)patchlist.elementAt(i);
	    if (idString.compareTo(ipatch.getPatchID().getPatchID()) == 0) 
		return ipatch;
	}
	return null;
    }
    
    
    /**
     * Returns null rather than throwing when the index is past the end; a negative index still
     * goes through to Vector.elementAt.
     */
    public IPatch getIPatchAt(int index)
    {
	if (index >= patchlist.size())
	    return null;
	return (IPatch)patchlist.elementAt(index);
    }

}
