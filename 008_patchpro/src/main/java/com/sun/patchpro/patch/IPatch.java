/*
 * Wraps an existing patch, reusing its info and ID, and adds a tally of how often the patch was
 * marked required, an error reason and a selection flag. The patch counts as required once a
 * single required mark has been made through the flagged constructors, setState or setRequired.
 * Nothing here decrements requiredcount, so a required patch never goes back to optional.
 */
package com.sun.patchpro.patch;

public class IPatch extends PatchImpl
{
    private int optionalcount;
    private int requiredcount;
    private boolean haserror;
    private boolean selection;
    private String error;

    public final static int IS_OPTIONAL = 2001;
    public final static int IS_REQUIRED = 2002;


    public IPatch(PatchImpl patch)
    {
	super(patch.getPatchInfoImpl(), patch.getPatchID());
	optionalcount =0;
	requiredcount =0;
	haserror = false;
    }

    
    public IPatch(PatchImpl patch, int flag)
    {
	super(patch.getPatchInfoImpl(), patch.getPatchID());
	setState(flag);
	haserror = false;
    }

    public IPatch(Patch patch)
    {
	super(patch.getPatchInfo(), patch.getPatchID());
	optionalcount =0;
	requiredcount =0;
	haserror = false;
    }

    
    public IPatch(Patch patch, int flag)
    {
	super(patch.getPatchInfo(), patch.getPatchID());
	setState(flag);
	haserror = false;
    }


    /**
     * Once set, the error flag stays true; there is no way to clear it here.
     */
    public void setError(String reason)
    {
        haserror = true;
	error = reason;
    }


    public boolean hasError()
    {
	return haserror;
    }


    public String getError()
    {
	return error;
    }

    
    public boolean isOptional()
    {
	if (requiredcount == 0)
	    return true;
	return false;
    }
    
	
    public boolean isRequired()
    {
	if (requiredcount > 0)
	    return true;
	return false;
    }

    
    public int getState()
    {
	if (requiredcount >0)
	    return IS_REQUIRED;
	return IS_OPTIONAL;
    }


    /**
     * Counts the mark rather than storing it: IS_REQUIRED increments requiredcount, IS_OPTIONAL
     * increments optionalcount, and any other value is ignored. For example, setState(IS_OPTIONAL)
     * followed by setState(IS_REQUIRED) leaves getState returning IS_REQUIRED.
     */
    public void setState(int flag)
    {
        if (flag == IS_OPTIONAL)
            ++optionalcount;
	else if (flag == IS_REQUIRED)
            ++requiredcount;
    }
    
    public void setRequired()
    {
        ++requiredcount;
    }

    
    public void setSelectionStatus(boolean selected)
    {
	selection = selected;
    }

    
    public boolean getSelectionStatus()
    {
	return (selection);
    }

}
