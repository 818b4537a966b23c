package com.sun.patchpro.patch;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Patch identifier of the form basecode-revision, for example 105181-11.
 */
public class PatchID implements Serializable
{
    private String basecode;
    private String version;
    private PatchInfoImpl extendedinfo;


    /**
     * PatchID constructor
     * @param patchid - regular format patch ID : 105181-11
     */
    public PatchID(String patchid) throws MalformedPatchException
    {
	// A blank ID has neither basecode nor revision.
	if (patchid.trim().length() == 0) {
	    throw new MalformedPatchException("Invalid patch ID " + '"' + patchid + '"');
	}
	// Check if first character is "-".
	if ('-' == patchid.trim().charAt(0)) {
	    throw new MalformedPatchException("Invalid patch ID (leading '-') " + 
					      '"' +
					      patchid +
					      '"');
	}
	
	// Check if last character is "-".
	if ('-' == patchid.trim().charAt(patchid.trim().length() - 1)) {
	    throw new MalformedPatchException("Invalid patch ID (trailing '-') " + 
					      '"' +
					      patchid +
					      '"');
	}
	
	// Check if there is a "--" occurrence in the name.
	if (patchid.indexOf("--") != -1) {
	    throw new MalformedPatchException("Invalid patch ID (contains '--') " + 
					      '"' +
					      patchid +
					      '"');
	}
	
	StringTokenizer st = new StringTokenizer(patchid, "-");
	// Exactly one separator is allowed; "105181-11-2" is rejected.
	if (st.countTokens() != 2) {
	    throw new MalformedPatchException("Invalid patch ID " + 
					      '"' +
					      patchid +
					      '"');
	}
	
	basecode = st.nextToken();
	version = st.nextToken();
	if (basecode == null || version == null) {
	    throw new MalformedPatchException("Invalid patch ID " + 
					      '"' +
					      patchid +
					      '"' +
					      ", missing base code or version.");	    
	} 
	else {
	    // A basecode is 6 or 7 characters; a 7-character basecode must start with a letter, for
	    // example T105181.
	    if (basecode.length() < 6 || basecode.length() > 7) {
		throw new MalformedPatchException("Basecode is incorrect length.");
	    }
	    else if ((basecode.length() == 7) && !Character.isLetter(basecode.charAt(0))) {
		throw new MalformedPatchException("Invalid patch ID " + 
						  '"' +
						  patchid +
						  '"' +
						  ", unknown patch type detected");	    		
	    }
	}
	// The revision must be 2 or 3 characters; digits are not checked here.
	if ((version.length() != 2) && (version.length() != 3)) {
	    throw new MalformedPatchException("Version is incorrect length.");
	}
	// We have obtained the basecode and revnum
	return;

    }

    /**
     * Leaves both fields null; equals skips any component that is null.
     */
    protected PatchID() { }

    public String getBasecode()
    {
	return basecode;
    }
    public String getRevision()
    {
	return version;
    }

    public String getVersion()
    {
	return version;
    }

    public String getPatchID()
    {
	// Objects made with the no-argument constructor give "null-null".
	return this.basecode + "-" + this.version;
    }
    

    /**
     * Adds a PatchInfo object to the PatchID object
     * @param pinfo - the specifying patch info
     */
    public void setExtendedInfo(PatchInfoImpl pinfo)
    {
	extendedinfo = pinfo;
    }

    
    public PatchInfoImpl getExtendedInfo()
    {
	return extendedinfo;
    }
       
		
    /**
     * Checks if a patch is the same as the patch received as an argument.
     * @param patchid - PatchID to compare
     */
    public boolean equals(PatchID patchid)
    {
	String s1, s2;
	if ((basecode != null) && (patchid.getBasecode() != null)) {
	    s1 = basecode.trim();
	    s2 = patchid.getBasecode().trim();
	    // The != tests compare references, not contents, so which branch runs for empty strings
	    // depends on interning. Both branches reject unequal trimmed strings.
	    if (s1 != "" && s2 != "") {
		if (!s1.equals(s2))
		    return false;
	    } else if (s1.compareTo(s2) != 0) {
		return false;
	    }
	}
	if ((version != null) && (patchid.getRevision() != null)) {
	    s1 = version.trim();
	    s2 = patchid.getRevision().trim();
	    if (s1 != "" && s2 != "") {
		if (!s1.equals(s2))
		    return false;
	    } else if (s1.compareTo(s2) != 0) {
		return false;
	    }
	}
	return true;
    }
}
