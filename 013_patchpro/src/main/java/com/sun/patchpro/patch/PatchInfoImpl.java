package com.sun.patchpro.patch;

import com.sun.patchpro.host.Realization;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class PatchInfoImpl implements PatchInfo {
    private String synopsis = "";
    private String obsolesces = "";
    private String requires = "";
    private String incompat = "";
    private String prefers = "";
    private String constraint;
    private String architecture;
    private String operatingSystem;
    private String release;
    /**
     * Default type; setType ignores null or empty values, so the type is never null or empty.
     */
    private String type = new String("SunPatch");
    private PatchProperties properties;
    private PatchID obsolescedBy = null;
    private Vector realizations = null;

    /**
     * Create an empty instance
     */
    public PatchInfoImpl() {
	realizations = new Vector();
	properties = new PatchProperties("");
    }
    /**
     * Creates a new PatchInfoImpl object from an existing PatchInfo object.
     *
     * @param  info  the PatchInfo which is to be copied
     */
    public PatchInfoImpl(PatchInfo info) {
	// The empty constructor runs first so the realization list and properties exist before
	// copying.
	this();
	Enumeration rNum = info.getRealizations();
        while (rNum.hasMoreElements()) {
            this.addRealization((Realization)rNum.nextElement());
        }
        setSynopsis(info.getSynopsis());
        // Each copy of an id-list field ignores a MalformedPatchException and leaves the default
        // empty string.
        try {
            setObsoletes(info.getObsolesces());
        }
        catch (MalformedPatchException e) {
        }
        try {
            setRequires(info.getRequires());
        }
        catch (MalformedPatchException e) {
        }
        try {
            setIncompat(info.getIncompat());
        }
        catch (MalformedPatchException e) {
        }
        try {
            setPrefers(info.getPrefers());
        }
        catch (MalformedPatchException e) {
        }
        setConstraint(info.getConstraint());
        setArchitecture(info.getArchitecture());
        setOS(info.getOS());
        setRelease(info.getRelease());
	setProperties(info.getProperties());
	setType(info.getType());
        // A source with no obsoleting patch leaves obsolescedBy null.
        try {
            setObsoletedBy(info.getObsolescedBy());
        }
        catch (NoSuchPatchException e) {
        }
    }

    public Enumeration getRealizations() {
    	return (realizations.elements());
    }

    public PatchID getObsolescedBy() throws NoSuchPatchException {
        return getObsoletedBy();
    }

    public PatchID getObsoletedBy() throws NoSuchPatchException {
        if (obsolescedBy == null) {
            throw new NoSuchPatchException("PatchInfo.getObsolescedBy(): No obsolescing patch.");
        }
        return (obsolescedBy);
    }

    public String getObsolesces() {
        return getObsoletes();
    }

    public String getObsoletes() {
        return (obsolesces);
   
    }

    public String getRequires() {
        return (requires);
    }

    public String getIncompat() {
        return (incompat);
    }

    public String getPrefers() {
        return (prefers);
    }

    public String getArchitecture() {
        return (architecture);
    }

    public String getOS() {
        return (operatingSystem);
    }

    public String getRelease() {
        return (release);
    }

    public PatchProperties getProperties() {
        return (properties);
    }

    public String getSynopsis() {
        return (synopsis);
    }

    public String getConstraint() {
        return (constraint);
    }

    /**
     * The patch database records no release date, size or entitlement for a patch: the first two
     * are null (unknown) and the entitlement list is empty (no entitlement names the patch).
     */
    public String getReleaseDate() {
        return (null);
    }

    public String getSize() {
        return (null);
    }

    public String getEntitlementList() {
        return ("");
    }

    /**
     * Returns the type of the patch, eg "UnixBoot", "SunPatch" etc
     */
    public String getType() {
	return(type);
    }
    
    /*
    * Compares all fields of this patch info with the given one.
    */
    public boolean equals(PatchInfo patchinfo) {
	// The single exception object only serves to jump to the catch below, which returns false for
	// any mismatch.
	Exception e = new Exception();
	String tmp1;
	String tmp2;
	try{
        	// A field is compared only when both sides are non-null; a null on either side counts
        	// as a match.
        	if((this.synopsis!=null) && (patchinfo.getSynopsis()!=null)) {
				tmp1 = this.synopsis.trim();
				tmp2  = patchinfo.getSynopsis().trim();
			    
			  // == checks reference identity with the literal, not content, so most empty strings
			  // fall through to the equals branch.
			  if((tmp1=="") || (tmp2 == "")) {
				if((tmp1.compareTo(tmp2) != 0)) 
					throw e;
			} else {
	       		if(!(tmp1.equals(tmp2))) 
				throw e;
				}
				tmp1 = null;
				tmp2 = null;
		} 

		if((this.realizations!=null) && (patchinfo.getRealizations()!=null)) {
		    if(!isBijective(this.realizations, patchinfo.getRealizations(), realizationFilter)) 
		      	throw e;
		    
		}else{
			if((this.realizations!=null)==(patchinfo.getRealizations()!=null)) {
				//both are null.
			}else
			  throw e;
		}

	    /*For the patch id list fields below, an exception may be thrown
	    *while comparing. In that case the local field should be null.
	    */
	    try{
			String obsolesces = patchinfo.getObsolesces();
			// A list field matches either as an identical parenthesized expression or as the same
			// set of patch ids in any order, ignoring ',' versus ' ' separators.
			if( !isExpressionEqual(this.obsolesces,obsolesces))
				if(!isBijective(stringToVector(this.obsolesces), stringToVector(obsolesces).elements(), patchFilter))
					throw e;
		}catch(NoSuchPatchException eee){
			if(this.obsolesces==null){//ok.
			}else{
				throw e;
			}
		}

	    try{
		    String requires = patchinfo.getRequires();
		    if( !isExpressionEqual(this.requires,requires))
				if(!isBijective(stringToVector(this.requires), stringToVector(requires).elements(),patchFilter))
					throw e;
		}catch(NoSuchPatchException eee){
			if(this.requires==null){//ok.
			}else{
				throw e;
			}
		}

	    try{
		    String incompat = patchinfo.getIncompat();
		    if( !isExpressionEqual(this.incompat,incompat))
				if(!isBijective(stringToVector(this.incompat), stringToVector(incompat).elements(), patchFilter))
					throw e;
		}catch(NoSuchPatchException eee){
			if(this.incompat==null){//ok.
			}else{
				throw e;
			}
		}

	    try{
	    	String prefers = patchinfo.getPrefers();
	    	if( !isExpressionEqual(this.prefers,prefers))
				if(!isBijective(stringToVector(this.prefers), stringToVector(prefers).elements(), patchFilter))
					throw e;
		}catch(NoSuchPatchException eee){
			if(this.prefers==null){//ok.
			}else{
				throw e;
			}
		}

		if((this.constraint!=null) && (patchinfo.getConstraint()!=null)) {
			tmp1 = this.constraint.trim();
			tmp2 = patchinfo.getConstraint().trim();
			if((tmp1=="") || (tmp2 == "")) {
				if((tmp1.compareTo(tmp2) != 0)) 
					throw e;
			} else {

	 		// Constraints match only as identical trimmed text.
	 		if(!(tmp1.equals(tmp2)))
				throw e;
				}
				tmp1 = null;
				tmp2 = null;
		} 
		if((this.architecture!=null) && (patchinfo.getArchitecture()!=null)) {
			tmp1 = this.architecture.trim();
			tmp2 = patchinfo.getArchitecture().trim();
			if((tmp1=="") || (tmp2 == "")) {
				if((tmp1.compareTo(tmp2) != 0)) 
					throw e;
			} else {

	 		if(!(tmp1.equals(tmp2))) 
				throw e;
				}
				tmp1 = null;
				tmp2 = null;
		} 
		if((this.operatingSystem!=null) && (patchinfo.getOS()!=null)) {
			tmp1 = this.operatingSystem.trim();
			tmp2 = patchinfo.getOS().trim();
			if((tmp1=="") || (tmp2 == "")) {
				if((tmp1.compareTo(tmp2) != 0)) 
					throw e;
			} else {

	 		if(!(tmp1.equals(tmp2))) 
				throw e;
				}
				tmp1 = null;
				tmp2 = null;
		} 
		
		if((this.type!=null) && (patchinfo.getType()!=null)) {
			tmp1 = this.type.trim();
			tmp2 = patchinfo.getType().trim();
			if((tmp1=="") || (tmp2 == "")) {
				if((tmp1.compareTo(tmp2) != 0)) 
					throw e;
			} else {

	 		if(!(tmp1.equals(tmp2))) 
				throw e;
				}
					tmp1 = null;
					tmp2 = null;
		} 

		if((this.release!=null) && (patchinfo.getRelease()!=null)) {
			tmp1 = this.release.trim();
			tmp2 = patchinfo.getRelease().trim();
			if((tmp1=="") || (tmp2 == "")) {
				if((tmp1.compareTo(tmp2) != 0)) 
					throw e;
			} else {

	 		// Release is compared as a space-separated list, so "a b" matches "b a".
	 		if(!(isStringListEqual(this.release, patchinfo.getRelease()))) 
				throw e;
				}
					tmp1 = null;
					tmp2 = null;
		} 
		
		if((this.properties!=null) && (patchinfo.getProperties()!=null)) {
			
	 		if(!(this.properties.equals(patchinfo.getProperties()))) 
				throw e;
					tmp1 = null;
					tmp2 = null;
		} else {
			// Exactly one null properties object is a mismatch.
			if((this.properties==null)!=(patchinfo.getProperties()==null))
				throw e;
		}
		
		try{
			// If this obsolescedBy is set and the other has none, its getter throws and the catch
			// turns that into a mismatch.
			if((this.obsolescedBy!=null) && (patchinfo.getObsolescedBy()!=null)) {
					
		 		if(!(this.obsolescedBy.equals(patchinfo.getObsolescedBy()))) 
					throw e;
			}
		}catch(NoSuchPatchException eee){
			if(this.obsolescedBy==null){//ok.
			}else{
				throw e;
			}
		}

    	}catch(Exception ee) {
			return false;
		}

    return true;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

	 public void addRealization(Realization rn) {
	    realizations.addElement(rn);
	 }

    public void setObsolesces(String obsolesces) throws MalformedPatchException {
        setObsoletes(obsolesces);
    }

    public void setObsoletes(String obsolesces) throws MalformedPatchException {
    	this.obsolesces = obsolesces;
    }

    public void setRequires(String requires) throws MalformedPatchException {
        this.requires = requires;
    }

    public void setIncompat(String incompat) throws MalformedPatchException {
        this.incompat = incompat;
    }

    public void setPrefers(String prefers) throws MalformedPatchException {
        this.prefers = prefers;
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setOS(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setProperties(PatchProperties properties) {
	this.properties = properties;
    }

    public void setObsoletedBy(PatchID obsolescedBy) {
        this.obsolescedBy = obsolescedBy;
    }

    public void setObsolescedBy(PatchID obsolescedBy) {
        setObsoletedBy(obsolescedBy);
    }

    /**
     * Sets the type of the patch, eg "UnixBoot", "SunPatch"
     */
    public void setType(String type) {
	// Null or empty values are ignored so the previous type is kept.
	if ((type != null) && (type.length() > 0)) {
	    this.type = type;
	}
    }

    /*
    * For the string expressions like the
    * obsoletes, requires, incompat, prefers
    * consider the expressions equal only if, once
    * trimmed, both start with "(" and are equal.
    */
    public static  boolean isExpressionEqual(String patch1,String patch2) {
      
      boolean ret = false;
      // Throws NullPointerException when either argument is null.
      String patch5 = patch1.trim();
      String patch6 = patch2.trim();
      
      if(patch5.startsWith("(") && patch6.startsWith("(") ) {
	 
	 if(patch5.equals(patch6)) {
	   ret = true;
	 } 
      }
      
      return ret;
    }

    /*
    * The string is a list of releases.
    * consider equal if all the values in the list
    * of one string exists in the other string, and
    * the number of values is the same.
    */
    public static  boolean isStringListEqual(String patch1,String patch2) {
      
      boolean ret = true;
      StringTokenizer pTokenizer1 = new StringTokenizer(patch1, " ");	    
      StringTokenizer pTokenizer2 = new StringTokenizer(patch2, " ");	    
      StringTokenizer tempTokenizer;
	   boolean flag;

       // Equal counts plus each token of patch1 being present in patch2 give the match, so
       // duplicates are not tallied: "a a b" matches "a b b".
       if(pTokenizer1.countTokens() != pTokenizer2.countTokens())
				return false;

       while(pTokenizer1.hasMoreTokens()) {

	       	String tempString = pTokenizer1.nextToken();
				flag = false;
				tempTokenizer = new StringTokenizer(patch2, " ");

				while(tempTokenizer.hasMoreTokens()) {
		    		if( tempString.equals(tempTokenizer.nextToken())) {
						flag = true;
	    			}
				    		
				}

			 if(!flag)
				return false;

    	} //While ends here.
      
      return ret;
    }


/** isBijective() -
*	This method is used to check the one-one
*  pair existance from one collection to another.
*/
private boolean isBijective(Vector v1, Enumeration en, ObjectFilter filter){
	Object v2Obj;
	boolean flag;
	String v1Str,v2Str;
	int i=0;

	while(en.hasMoreElements()) {
		v2Obj = en.nextElement();
		v2Str = filter.filter(v2Obj);
		flag = false;
		
		// Each element of en needs only some match in v1, so two equal elements of en may both
		// match one v1 entry; the counts must still agree.
		for(int j=0;j<v1.size() && !flag;j++) {
			v1Str = filter.filter(v1.elementAt(j));
			if((v1Str.compareTo(v2Str)) == 0) {
				flag=true;
			}
		}
	
	if(!flag) {
		return false;
	}

	i++;
	} //while ends here

	// i counts the elements of en; for example three ids against a two-element vector fails here
	// even if every one matched.
	if(i!=v1.size()) {
			return false;
	}

	return true;
}


/** stringToVector() -
*	Method to convert a String into a Vector
*  containing the patch ids.
*/
  private Vector stringToVector(String val)
    throws MalformedPatchException {
		String subVal, tempStr;
		Vector vec = new Vector();
      StringTokenizer strTok = null;

    	PatchID pid;
		subVal = val;
		
      if(subVal != null) {
      	// Commas count as separators, so "1-01,2-02" and "1-01 2-02" give the same ids.
      	tempStr = subVal.replace(',',' ');
   	   strTok = new StringTokenizer(tempStr, " ", false);
    	
     	while (strTok.hasMoreElements()) {
				// A malformed token makes the whole conversion fail with MalformedPatchException,
				// which equals turns into a mismatch.
				pid = new PatchID(strTok.nextToken());

	 		 vec.addElement(pid);
			}
		}
      
      tempStr = null;
		pid = null;
		strTok = null;

      return vec;
   }
	
	//Interface to be implemented. This is to be used
	//to do the filtering for the objects.
	protected interface ObjectFilter extends Serializable{
		public String filter(Object obj);
	}

	//ObjectFilter is used to get the realization string
	//of a realization.
	ObjectFilter realizationFilter = new ObjectFilter() {	
		public String filter(Object obj) {
			return (((Realization)obj).getRealizationString());
		}
	};

	//Object filter is used to get the unique patch id
	//for the patchid entity.
	ObjectFilter patchFilter = new ObjectFilter() {	
		public String filter(Object obj) {
			return (((PatchID)obj).getPatchID());
		}
	};

	//ObjectFilter is used to get the unique string
	//for the string.
	ObjectFilter stringFilter = new ObjectFilter() {	
		public String filter(Object obj) {
			return ((String)obj);
		}
	};
}
