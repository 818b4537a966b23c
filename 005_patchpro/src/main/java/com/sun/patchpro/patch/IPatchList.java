package com.sun.patchpro.patch;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of <code>IPatch</code> objects.
 */
public class IPatchList implements java.io.Serializable {

    protected Vector patchlist = new Vector();
    
     static final long serialVersionUID = -3968790845474571533L;
     
    /**
     * Create an <code>IPatch</code> list.
     */
    public IPatchList() {
    }

    /**
     * Returns the number of <code>IPatch</code> objects in the list.
     * @return the size of the patch list.
     */
    
    public int size() {
    	return patchlist.size();
    }
    
    /**
     * Add a patch to the list.
     * @param newPatch the <code>IPatch</code> to add to the list.
     */
    public void addIPatch(IPatch newPatch) {
        // Duplicates are detected by the ID string only, so a second patch with the same ID but
        // different contents is silently dropped; the first one added wins.
        boolean found=false;
        String newPatchIDString = newPatch.getPatchID().getPatchID();
        for (int i=0; i < patchlist.size(); i++) {
            if (newPatchIDString.compareTo(((IPatch)this.patchlist.elementAt(i)).getPatchID().getPatchID() ) == 0) {
               found = true;
               break;
            }
        }
        if (!found)
            patchlist.addElement(newPatch);
    }
    
    /**
     * Remove the <code>IPatch</code> for the patch represented by the 
     * current patch.
     * @param currentPatch the <code>IPatch</code> to remove from the list.
     */
    public void removeIPatch(IPatch currentPatch) {
        // Removes only the first entry whose ID string matches; an absent ID leaves the list
        // unchanged.
        String currentPatchIDString = currentPatch.getPatchID().getPatchID();
        for (int i=0; i < patchlist.size(); i++) {
            IPatch listPatch = (IPatch)patchlist.elementAt(i);
            if (currentPatchIDString.compareTo(((IPatch)this.patchlist.elementAt(i)).getPatchID().getPatchID() ) == 0) {
               patchlist.removeElementAt(i);
               break;
            }
        } 
    }
    
    /**
     * Replace the <code>IPatch</code> for the patch represented by the 
     * current patch with a new one.
     * @param currentPatch the <code>IPatch</code> replace in the list.
     */
    public void replaceIPatch(IPatch currentPatch) {
        // Only an existing entry with the same ID string is overwritten in place, keeping its
        // position; if none matches, the patch is not added.
        String currentPatchIDString = currentPatch.getPatchID().getPatchID();
        for (int i=0; i < patchlist.size(); i++) {
            IPatch listPatch = (IPatch)patchlist.elementAt(i);
            if (currentPatchIDString.compareTo(((IPatch)this.patchlist.elementAt(i)).getPatchID().getPatchID() ) == 0) {
               patchlist.setElementAt(currentPatch,i);
               break;
            }
        } 
    }
    
    public IPatch getIPatchByID(PatchID patchID) {
        return getIPatchByIDString(patchID.getPatchID());
    }
    
    /**
     * Linear search by exact ID string; returns null rather than throwing when nothing matches.
     */
    public IPatch getIPatchByIDString(String patchIDString) {
        IPatch listPatch = null;
        for (int i=0; i < patchlist.size();i++) {
            listPatch = (IPatch)patchlist.elementAt(i);
            if (patchIDString.compareTo(listPatch.getPatchID().getPatchID()) == 0)
               return listPatch;
        } 
        return null;
    }
    
    /**
     * Get the <code>IPatch</code> at the given position in the list, starting
     * from zero.  
     * @param n the position of the patch to return.
     * @return the <code>IPatch</code> at position n.
     */
    public IPatch getIPatchAt(int n) {
        // An index at or past the end yields null, but a negative index still reaches the Vector
        // and throws.
        if (n >= patchlist.size()) 
            return null;
        return (IPatch)patchlist.elementAt(n);
    }

   /**
     * @return the XML input for the contents of the <code>IPatchList</code>.
     *   <code>IPatchList</code> may reference patches which are not in fact
     *   installed on the system.
     * @param indent Starting level of indentation.
     * @param hostType Host type.
     * @param hostIPAddress Host IP address.
     */
    public String toSummaryXML(int indent, String hostType, String hostIPAddress) {
 	String indentString = com.sun.patchpro.util.XMLFormatUtilities.indent(indent);
	StringBuffer buffer = new StringBuffer();
	Enumeration elements = this.patchlist.elements();	
	// Host type and address are written into the attributes without escaping, so quotes or angle
	// brackets in them end up verbatim in the XML.
	buffer.append(indentString+"<patchlist hostType=\"" + hostType + "\" hostIPAddress=\"" + hostIPAddress + "\">\n");
	for ( ;elements.hasMoreElements() ;) {
	    IPatch currentIPatch = (IPatch)elements.nextElement();
	    // Each child is rendered one level deeper than the enclosing patchlist element.
	    buffer.append(currentIPatch.toSummaryXML(indent+1));
	} 
	buffer.append(indentString+"</patchlist>\n");
	
	return buffer.toString();
    }

   /**
     * Print standard output which is the XML input for the contents
     *   of the <code>IPatchList</code>.
     * <code>IPatchList</code> may reference patches which are not in fact
     *   installed on the system.
     * @param indent Starting level of indentation.
     * @param hostType Host type.
     * @param hostIPAddress Host IP address.
     */
    public void printSummaryXML(int indent, String hostType, String hostIPAddress) {
 	System.out.println(toSummaryXML(indent, hostType, hostIPAddress));
    }
    
    /**
     * Entries go through addIPatch, so patches whose ID string is already present here are
     * skipped; an entry that raises NoSuchPatchException is passed over and the merge continues.
     */
    public void merge(PatchList plist) {
    	  for (int i=0; i < plist.size(); i++){
    	  	try {
    	  		  IPatch newPatch = plist.getIPatchAt(i);
    	  		  this.addIPatch(newPatch);
    	  		}
    	    catch (com.sun.patchpro.patch.NoSuchPatchException e) {
    	    }
          }
    }
    
}
