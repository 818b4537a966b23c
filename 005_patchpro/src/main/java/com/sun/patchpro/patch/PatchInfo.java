package com.sun.patchpro.patch;

import java.util.Enumeration;

/**
 * Patch metadata retrieved from the database.
 */
public interface PatchInfo extends java.io.Serializable {

		
    /**
     * Obsoletes and obsolesces are alias pairs in the implementation; both getters read the same
     * field.
     */
    public Enumeration getRealizations();
    public PatchID getObsoletedBy() throws NoSuchPatchException;
    public PatchID getObsolescedBy() throws NoSuchPatchException;
    public String getObsoletes();
    public String getObsolesces();
    public String getRequires();
    public String getIncompat();
    public String getPrefers();
    public String getArchitecture();
    public String getOS();
    public String getRelease();
    public PatchProperties getProperties();
    public String getSynopsis();
    public String getConstraint();
    public String getType();
    public String getReleaseDate();
    public String getSize();
    /**
     * Entitlement names, separated by spaces, of which the account needs one; empty for none.
     */
    public String getEntitlementList();
    public boolean equals(PatchInfo patchinfo);
    

}
