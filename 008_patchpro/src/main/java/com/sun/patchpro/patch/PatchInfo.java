/*
 * Declares only getters for a patch's metadata: related patches, platform fields, properties,
 * synopsis and constraint, all serializable along with the patch that carries them.
 */
package com.sun.patchpro.patch;

import java.io.Serializable;
import java.util.Enumeration;

public interface PatchInfo extends Serializable 
{
    public Enumeration getRealizations ();
    /**
     * The two obsolete lookups return a PatchID and may throw NoSuchPatchException, while
     * getObsoletes and getObsolesces return plain strings.
     */
    public PatchID  getObsoletedBy() throws NoSuchPatchException;
    public PatchID  getObsolescedBy() throws NoSuchPatchException;
    public String 	getObsoletes ();
    public String	getObsolesces ();
    public String 	getRequires ();
    public String 	getIncompat ();
    public String  getPrefers ();
    public String 	getArchitecture ();
    public String  getOS ();
    public String 	getRelease ();
    public PatchProperties getProperties ();
    public String getSynopsis();
    public String getConstraint();
    public boolean equals(PatchInfo otherPatchInfo);
}
