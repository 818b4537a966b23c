package com.sun.patchpro.patch;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.util.XMLFormatUtilities;

import java.util.Enumeration;
import java.util.Vector;

/* Class IPatch - This class extends PatchImpl.
* It has additional information like Error text, list of realizations,
* State of a patch.
*/
public class IPatch extends PatchImpl {
/**
 * The two counters record how many times each state was set; only requiredcount decides getState,
 * isOptional and isRequired.
 */
private int optionalcount;
private int requiredcount;
private boolean haserror;
private boolean selection;
private String error = "";
public static final int IS_OPTIONAL = 2001;
public static final int IS_REQUIRED = 2002;
private Vector listOfRealizations = new Vector();

/** Constructor -
*	 This constructor takes in a PatchImpl and
*  initializes objects.
*/
public IPatch(PatchImpl patchim) {
     super(patchim.getPatchInfoImpl(), patchim.getPatchID());
		 optionalcount = 0;
       requiredcount = 0;
       haserror = false;
}

/** Constructor Overloading -
*	 This constructor takes in a PatchImpl and state.
*  Initializes error also.
*/
public IPatch(PatchImpl patchim, int state) {
     super(patchim.getPatchInfoImpl(), patchim.getPatchID());
		 // Counts up from zero: after this call the patch is required only if state was
		 // IS_REQUIRED, and any other value leaves both counts at zero, so it reads as optional.
		 setState(state);
       haserror = false;
}

/** Constructor Overloading -
*	 This constructor takes in a Patch and
*  initializes objects.
*/
public IPatch(Patch patch) {
     super(patch.getPatchInfo(), patch.getPatchID());
		 optionalcount = 0;
			requiredcount = 0;
       haserror = false;
}

/** Constructor Overloading -
*	 This constructor takes in a Patch and state.
*  Initializes error also.
*/
public IPatch(Patch patch, int state) {
     super(patch.getPatchInfo(), patch.getPatchID());
		 setState(state);
       haserror = false;
}

/** setError -
*	 Initialize the Error String.
*/
public void setError (String errtext) {
     haserror = true;
     error = errtext;
}

/** addRealization -
*	 Add the passed Realization to the
*  list of realizations.
*/
public void addRealization(Realization realization){
		 // Duplicates are found with Realization.equals, so the list keeps the first instance of
		 // each equal realization.
		 if(!listOfRealizations.contains(realization)) {
		     listOfRealizations.addElement(realization);
		 }
}

/** addRealizations -
*	 Add the passed Enumeration to the
*  list of realizations.
*/
public void addRealizations(Enumeration enumeration) {
 		 while(enumeration.hasMoreElements()) {
	 		 Realization realization = (Realization)enumeration.nextElement();
	       addRealization(realization);
	  }
}

/** getRealizations -
*	 Return the List of Realizations.
*/
  public Enumeration getRealizations() {
     return listOfRealizations.elements();
  }

/** hasError -
*	 Returns true if there is an error.
*/
  public boolean hasError() {
    return haserror;
  }

/** getError -
*	 Returns the Error text.
*/
  public String getError() {
    return error;
  }

/** isOptional -
*	 Check the count and returns if it is optional.
*/
public boolean isOptional() {
      // Optional means "never marked required"; setting IS_OPTIONAL any number of times cannot
      // undo an earlier IS_REQUIRED.
      if (requiredcount == 0) {
		    return true;
      }
      return false;
}

/** isRequired -
*	 Check the count and returns if it is required.
*/
public boolean isRequired() {
      if (requiredcount > 0) {
		    return true;
      }
      return false;
}

/** getState -
*	 Check the count and returns if it is optional/required.
*/
public int getState() {
      // Once requiredcount has risen there is no way back down, so a patch marked required stays
      // required for its lifetime.
      if (requiredcount > 0) {
		    return IS_REQUIRED;
      }
      return IS_OPTIONAL;
}

/** setState -
*	 Set the state to required/optional.
*/
public void setState(int ival) {
       if(ival==IS_OPTIONAL) {
          optionalcount++;
       } else if(ival==IS_REQUIRED) {
          requiredcount ++;
       }
}

/** setRequired -
*	 Set the as required.
*/
public void setRequired() {
		// Same effect as setState(IS_REQUIRED).
		requiredcount ++;
}

/** setSelectionStatus -
*	 Set the flag.
*/
public void setSelectionStatus(boolean selflag){
    selection = selflag;
}

/** getSelectionStatus -
*	 Get the flag.
*/
public boolean getSelectionStatus(){
	return selection;
}

/** toSummaryXML -
*	 Returns the XML Representation of the Error Summary Info for the patch.
*/
    public String toSummaryXML(int indentedness) {
        // Hardware components are written one level deeper than the patch tag, for example
        // indentedness 1 puts their XML at indent level 2.
        String indent = XMLFormatUtilities.indent(indentedness);
        String data_indent = XMLFormatUtilities.indent(indentedness+1);
        StringBuffer result = new StringBuffer();

        result.append(indent + "<patch>\n");
        result.append(data_indent+"<patchID>"+getPatchID().getPatchID()+"</patchID>\n");
        // Synopsis and error text are inserted as they are, without escaping XML characters.
        result.append(data_indent+"<synopsis>"+getPatchInfo().getSynopsis()+"</synopsis>\n");
        result.append(data_indent+"<error>"+getError()+"</error>\n");
       	Enumeration realL1 = getRealizations();
		    if(realL1!=null) {
					while(realL1.hasMoreElements()) {
		  		    // Components from every realization are written in realization order; a
		  		    // component shared by two realizations is written twice.
		  		    Enumeration compL1 = ((Realization)realL1.nextElement()).getHardwareComponents();
		  		    if(compL1!=null) {
							while(compL1.hasMoreElements()) {
			  		    result.append(((HardwareComponent)compL1.nextElement()).toXML(indentedness+1));
						  }
					  }
					}
		    }
				result.append(indent + "</patch>\n");
        return result.toString();
    }

    public void printSummaryXML(int indentedness) {
        System.out.println(this.toSummaryXML(indentedness));
    }
}
