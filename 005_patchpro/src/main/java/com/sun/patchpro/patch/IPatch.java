/*
 * Wraps a patch with counters that decide whether it is required, along with an error text, a
 * selection flag and the realizations it applies to. The state comes only from the required
 * counter: once any caller marks the patch required it stays required, however often it was also
 * marked optional. toSummaryXML renders the patch ID, the synopsis, the error and the hardware
 * components of each realization.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.util.XMLFormatUtilities;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A patch together with its optional/required state, its error
 * and the realizations it applies to.
 */

public class IPatch extends PatchImpl {
	
	//counts how often the patch was marked optional or required
	private int optionalcount;
	private int requiredcount;
	private boolean haserror;
	private boolean selection;
	private String error = "";
	/**
	 * These are the state codes that setState accepts and getState returns; any other value passed
	 * to setState changes nothing.
	 */
	public static final int IS_OPTIONAL = 2001;
	public static final int IS_REQUIRED = 2002;
	private Vector listOfRealizations = new Vector();
	
	public IPatch(PatchImpl patch) {
		super(patch.getPatchInfoImpl(),patch.getPatchID());
		optionalcount = 0;
		requiredcount = 0;
		haserror = false;
		
	}

	/**
	 * Both counters start at 0 as field defaults, so setState leaves the chosen one at 1.
	 */
	public IPatch(PatchImpl patch, int optionatrequired)
	{
		super(patch.getPatchInfoImpl(),patch.getPatchID());
		setState(optionatrequired);
		haserror = false;
	}
	
	public IPatch(Patch patch)
	{
		super(patch.getPatchInfo(),patch.getPatchID());
		optionalcount = 0;
		requiredcount = 0;
		haserror = false;
	}
	
	public IPatch(Patch patch, int optionalrequired){
		super(patch.getPatchInfo(), patch.getPatchID());
		setState(optionalrequired);
		haserror = false;
	}

	/*
	 * Set the error for this patch
	 */
	public void setError(String err) {
		// Once set, hasError stays true, because no method here clears it.
		haserror = true;
		error = err;
	}

	/**
     * add realization for this hardware patch
     */
    public void addRealization( Realization r ) {
        listOfRealizations.addElement( r );
    }
    /**
     * @return VectorEnumeration of realizations that this IPatch has.
     */
    public Enumeration getRealizations( ) {
        return listOfRealizations.elements( );
    }
    
	public boolean hasError() {
		return haserror;
	}
    
	public String getError() {
		return error;
	}
	
	
	/**
	 * Returns true until the patch has been marked required at least once; optionalcount does not
	 * affect the result.
	 */
	public boolean isOptional()
	{
		if(requiredcount == 0)
		 	return true;
		else
			return false;
	}

	public boolean isRequired()
	{
		if(requiredcount > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Follows the same rule as isRequired: any required mark gives IS_REQUIRED, otherwise
	 * IS_OPTIONAL.
	 */
	public int getState() {
		if (requiredcount > 0)
			return IS_REQUIRED;
		else 
		return IS_OPTIONAL;
		
	}
	
	public void setState(int optionatrequired) {
		if (optionatrequired == IS_OPTIONAL)
			optionalcount = optionalcount + 1;
		else if	(optionatrequired == IS_REQUIRED)
			requiredcount = requiredcount +1;
	
		
	}
	/**
	 * Has the same effect as setState(IS_REQUIRED).
	 */
	public void setRequired() {
		requiredcount = requiredcount +1;
	}
	
	public void setSelectionStatus( boolean selected ) {
		selection = selected;
	}
	
	public boolean getSelectionStatus() {
		return selection;
	}
	
	
	public String toSummaryXML( int indent) {
		String indentString = XMLFormatUtilities.indent(indent);
		String indentString2 = XMLFormatUtilities.indent(indent+1);
		StringBuffer buffer = new StringBuffer();
		buffer.append( indentString + "<patch>" + "\n");
		buffer.append( indentString2 + "<patchID>" + this.getPatchID().getPatchID() + "</patchID>" + "\n");
		buffer.append( indentString2 + "<synopsis>" + this.getPatchInfo().getSynopsis() + "</synopsis>" + "\n" );
		// error is "" until setError is called, so a patch without an error gets an empty error
		// element.
		buffer.append( indentString2 + "<error>" + this.getError() + "</error>" + "\n" );
		Enumeration realizations, hardwareComponents;
		Realization realization;
		HardwareComponent hardwareComponent;
		realizations = this.getRealizations();
	    // Hardware components are written one level deeper than the patch tags, taken from each
	    // realization in the order addRealization received them.
	    if (realizations != null) {
			while(realizations.hasMoreElements()) {
				realization = (Realization)realizations.nextElement();
				hardwareComponents = realization.getHardwareComponents();
				if(hardwareComponents != null) {
					while(hardwareComponents.hasMoreElements()) {
						hardwareComponent = (HardwareComponent)hardwareComponents.nextElement();
						buffer.append( hardwareComponent.toXML(indent+1) );
					}
				}
			}
		}
		buffer.append( indentString + "</patch>" + "\n");
		return buffer.toString();
	}
	
	public void printSummaryXML( int indent) {
		System.out.println(toSummaryXML(indent));
	}
} //~ IPatch
