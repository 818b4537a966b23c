/*
 * Holds one patch's metadata in mutable fields with setters, and compares two metadata sets field
 * by field. Dependency fields such as requires are kept as raw strings. equals splits them into
 * patch IDs only when two strings are not the same parenthesised expression, and matches lists
 * with isBijective and isStringListEqual. The filters reduce realizations, patch IDs or strings to
 * comparable text for that matching. The copy constructor reads the fields through the PatchInfo
 * interface, so an instance can be rebuilt from another PatchInfo implementation.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.host.Realization;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Patch metadata retrieved from the database.
 */

public class PatchInfoImpl implements PatchInfo {

    /**
     * The dependency strings and synopsis start empty rather than null, so equals can trim them
     * safely until a setter stores null.
     */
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
     * Default kind of patch; setType keeps it unless given a non-empty value.
     */
    private String type = new String("SunPatch");
    private PatchProperties properties;
    private PatchID obsolescedBy = null;
    /**
     * Created by both constructors and only ever appended to; getRealizations hands out a fresh
     * enumeration over it.
     */
    private Vector realizations = null;


    public PatchInfoImpl() {
        realizations = new Vector();
        properties = new PatchProperties("");
    }

    /**
     * Starts from the defaults of the no-argument constructor, so realizations and properties
     * exist before the source's values are copied in.
     */
    public PatchInfoImpl(PatchInfo patchInfo) {
        this();
        for(Enumeration e = patchInfo.getRealizations() ; e.hasMoreElements() ;) {
            addRealization((Realization)e.nextElement());
        }
        this.setSynopsis(patchInfo.getSynopsis());
        // The interface's obsolesces value is stored through setObsoletes, which writes the same
        // field.
        try {
            this.setObsoletes(patchInfo.getObsolesces());
        } catch (MalformedPatchException e) {
            // We treat the case analogous to the field missing from the input.
        }
        
        try {
            this.setRequires(patchInfo.getRequires());
        } catch (MalformedPatchException e) {
            // We treat the case analogous to the field missing from the input.
        }
    
        try {
            this.setIncompat(patchInfo.getIncompat());
        } catch (MalformedPatchException e) {
            // We treat the case analogous to the field missing from the input.
        }
    
        try {
            this.setPrefers(patchInfo.getPrefers());
        } catch (MalformedPatchException e) {
            // We treat the case analogous to the field missing from the input.
        }
    
        this.setConstraint(patchInfo.getConstraint());
        this.setArchitecture(patchInfo.getArchitecture());
        this.setOS(patchInfo.getOS());
        this.setRelease(patchInfo.getRelease());
        this.setProperties(patchInfo.getProperties());
        this.setType(patchInfo.getType());
        // A source with no obsoleting patch throws here, leaving obsolescedBy null.
        try {
            this.setObsoletedBy(patchInfo.getObsolescedBy());
        } catch (NoSuchPatchException e) {
            // We treat the case as analogous to the field missing from the input.
        }
    }

    public Enumeration getRealizations() {
        return realizations.elements();
    }

    /**
     * Both spellings read the same field and throw NoSuchPatchException when it is unset.
     */
    public PatchID getObsolescedBy() throws NoSuchPatchException {
        return getObsoletedBy();
    }

    public PatchID getObsoletedBy() throws NoSuchPatchException {
        if(obsolescedBy == null)
            throw new NoSuchPatchException("PatchInfo.getObsolescedBy(): No obsolescing patch.");
        else
            return obsolescedBy;
    }

    public String getObsolesces() {
        return getObsoletes();
    }

    public String getObsoletes() {
        return obsolesces;
    }

    public String getRequires() {
        return requires;
    }

    public String getIncompat() {
        return incompat;
    }

    public String getPrefers() {
        return prefers;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getOS() {
        return operatingSystem;
    }

    public String getRelease() {
        return release;
    }

    public PatchProperties getProperties() {
        return properties;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String getConstraint() {
        return constraint;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns false at the first field that differs. Each check throws the shared exception, and
     * the outer catch turns that, or any other exception raised along the way, into false. For
     * text fields such as synopsis, the trimmed values must match once both sides are non-null;
     * when either side is null, that field is skipped.
     */
    public boolean equals(PatchInfo patchInfo) {
        Exception ex = new Exception(); // thrown to bail out as soon as a field differs

        // Compares the fields one by one; string fields are only compared
        // when they are set on both sides.
        try {

          if (synopsis != null && patchInfo.getSynopsis() != null) {
            String s1 = synopsis.trim();
            String s2 = patchInfo.getSynopsis().trim();
        
            if (s1 != "" && s2 != "") {
              if (!s1.equals(s2))
                throw (ex);
              }
            else if (s1.compareTo(s2) != 0)
              throw (ex);
          }


          // realizations is never null here, so this branch only fails on a null enumeration from
          // the other side. Otherwise every realization string of the other must occur in ours,
          // and the element counts must agree.
          if (realizations != null && patchInfo.getRealizations() != null) {

            if (this.isBijective(this.realizations, patchInfo.getRealizations(), realizationFilter) != true)
                throw (ex);
          }
          else if (realizations != null || patchInfo.getRealizations() != null)
            throw (ex);
    
          // Dependency lists compare in two stages: identical parenthesised expressions are equal
          // at once; otherwise both strings are split into patch IDs and must match as lists of
          // equal length in any order. For example, two IDs written space-separated on one side
          // and comma-separated in reverse order on the other split into the same two IDs and
          // match. A null on either side makes trim throw, which the outer catch turns into false.
          try {
            String s1 = this.obsolesces;
            String s2 = patchInfo.getObsolesces();
            if (!PatchInfoImpl.isExpressionEqual(s1, s2) && 
                this.isBijective(this.stringToVector(s1), this.stringToVector(s2).elements(), patchFilter) != true) {
              throw (ex);
            }
          } catch (NoSuchPatchException nspe) {
            // A NoSuchPatchException from this comparison counts as a difference only when this
            // side's field is set.
            if (this.obsolesces != null) {
              throw (ex);
            }
          }
    
          try {
            String s1 = this.requires;
            String s2 = patchInfo.getRequires();
            if (!PatchInfoImpl.isExpressionEqual(s1, s2) && 
                this.isBijective(this.stringToVector(s1), this.stringToVector(s2).elements(), patchFilter) != true) {
                 throw (ex);
            }
          } catch (NoSuchPatchException nspe) {
            if (this.requires != null) {
              throw (ex);
            }
          }
    
          try {
            String s1 = this.incompat;
            String s2 = patchInfo.getIncompat();
            if (!PatchInfoImpl.isExpressionEqual(s1, s2) && 
                this.isBijective(this.stringToVector(s1), this.stringToVector(s2).elements(), patchFilter) != true) {
                 throw (ex);
            }
          } catch (NoSuchPatchException nspe) {
            if (this.incompat != null) {
              throw (ex);
            }
          }
    
          try {
            String s1 = this.prefers;
            String s2 = patchInfo.getPrefers();
            if (!PatchInfoImpl.isExpressionEqual(s1, s2) && 
                this.isBijective(this.stringToVector(s1), this.stringToVector(s2).elements(), patchFilter) != true) {
                 throw (ex);
            }
          } catch (NoSuchPatchException nspe) {
            if (this.prefers != null) {
              throw (ex);
            }
          }   

          // A constraint passes when either test accepts it, and a matching parenthesised
          // expression is also identical text, so the trimmed strings must be the same.
          if (constraint != null && patchInfo.getConstraint() != null) {

            String s1 = constraint.trim();
            String s2 = patchInfo.getConstraint().trim();
            
            if (s1 != "" && s2 != "") { 
                if (!PatchInfoImpl.isExpressionEqual(s1, s2) && !s1.equals(s2))
                  throw (ex);
                }
            else if (s1.compareTo(s2) != 0)
              throw (ex);
          }
    
    
          if (architecture != null && patchInfo.getArchitecture() != null) { 
          
            String s1 = architecture.trim();
            String s2 = patchInfo.getArchitecture().trim();
            
            if (s1 != "" && s2 != "") {
              if (!s1.equals(s2))
                 throw (ex);
              }
            else if (s1.compareTo(s2) != 0)
              throw (ex);  
          }
    
          if (operatingSystem != null && patchInfo.getOS() != null) { 
            
            String s1 = operatingSystem.trim();
            String s2 = patchInfo.getOS().trim();
            
            if (s1 != "" && s2 != "") { 
              if (!s1.equals(s2))
                throw (ex);
              }
            else if (s1.compareTo(s2) != 0)
              throw (ex);
          }
     
          if (type != null && patchInfo.getType() != null) {
          
            String s1 = type.trim();
            String s2 = patchInfo.getType().trim();
            
            if (s1 != "" && s2 != "") { 
              if (!s1.equals(s2))
                throw (ex);
               }
            else if (s1.compareTo(s2) != 0)
              throw (ex);
          }
          
          if (release != null && patchInfo.getRelease() != null) { 

              String s1 = release.trim();
              String s2 = patchInfo.getRelease().trim();
              
              if (s1 != "" && s2 != "") { 
                // Releases are space-separated lists compared in any order, using the untrimmed
                // values; StringTokenizer skips surrounding spaces anyway.
                if (!PatchInfoImpl.isStringListEqual(release, patchInfo.getRelease()))
                  throw (ex);
                }
              else if (s1.compareTo(s2) != 0)
                throw (ex);
            }

          // Unlike the text fields, properties must be both null, or both set and equal.
          if (properties != null && patchInfo.getProperties() != null) { 
            if (!properties.equals(patchInfo.getProperties()))
              throw (ex);
          }
          else if (properties != null || patchInfo.getProperties() != null) {
            throw (ex);  // at most only one is null => unequal.
          }

          try {
            // Only a set obsolescedBy is checked: if ours is null, the other side is never asked.
            // If ours is set, the other side's value must match, and a missing one that throws
            // NoSuchPatchException counts as a difference.
            if ( (obsolescedBy != null && patchInfo.getObsolescedBy() != null) && 
                  !obsolescedBy.equals(patchInfo.getObsolescedBy()) ) {
              throw (ex);
            }
          }
          catch (NoSuchPatchException nspe) {
            if (obsolescedBy != null)
              throw (ex);
          }

        }
        catch (Exception e) {
          return false;
        }

        return true;
    }
    
    public void setSynopsis (String synopsis) {
        this.synopsis = synopsis;
    }

    public void addRealization(Realization realization) {
        realizations.addElement(realization);
    }

    public void setObsolesces(String obsolesces) throws MalformedPatchException {
        setObsoletes(obsolesces);
    }
    
    public void setObsoletes(String obsoletes) throws MalformedPatchException {
        this.obsolesces = obsoletes;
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

    public void setObsoletedBy(PatchID patchid) {
        this.obsolescedBy = patchid;
    }

    public void setObsolescedBy(PatchID obsolescedBy) {
        setObsoletedBy(obsolescedBy);
    }

    /**
     * Null or empty input is ignored, so this setter never makes the type null or empty.
     */
    public void setType(String type) {
        if (type != null && type.length() > 0)
            this.type = type;
    }

   /**
    * Two expressions are considered equal only if, after trimming, both
    * start with a parenthesis and are identical strings.
    */
    public static boolean isExpressionEqual(String expr1, String expr2) {

        // For example "(a b)" and " (a b) " are equal after trimming, while "a b" and "a b" are
        // not, since neither starts with a parenthesis.
        boolean batch = false;
              
        expr1 = expr1.trim();
        expr2 = expr2.trim();
        
        if (expr1.startsWith("(") && expr2.startsWith("(")) 
            if (expr1.equals(expr2))
                batch = true;

        return batch;
    }

    /**
     * Helper classes for a generic equality test of lists.
     */
    protected interface ObjectFilter extends java.io.Serializable {
      public String filter(Object object);
    }

    /**
     * Each filter turns a list element into the text isBijective compares. The cast fails on an
     * element of another type, and equals then returns false.
     */
    ObjectFilter realizationFilter = new ObjectFilter() {
      public String filter(Object object){
        return ((Realization)object).getRealizationString();
      }
    };

    ObjectFilter patchFilter = new ObjectFilter() {
      public String filter(Object object){
        return ((PatchID)object).getPatchID();
      }
    };

    ObjectFilter stringFilter = new ObjectFilter() {
      public String filter(Object object){
        return (String)object;
      }
    };

    /**
     * Two space separated lists of strings are equal if they have the same
     * number of tokens and every token of the left list occurs in the
     * right list.
     */
    public static boolean isStringListEqual(String left, String right) {
      StringTokenizer lefts = new StringTokenizer(left, " ");
      StringTokenizer rights = new StringTokenizer(right, " ");

      // Token counts must match first, then each left token is searched for in a fresh scan of
      // right. Duplicates are not paired off, so "x x" against "x y" gives true, as does "x y"
      // against "y x".
      if (lefts.countTokens() != rights.countTokens())
        return false;

      while (lefts.hasMoreTokens()) {

        String token = lefts.nextToken();
        StringTokenizer iterator = new StringTokenizer(right, " ");
        boolean counted = false;
        
        while (iterator.hasMoreTokens() && counted == false) {
          if (token.equals(iterator.nextToken()))
            counted = true;
        }

        if (!counted)
          return false;
      }

      return true;
    }

    /**
     * Every element of rights, after filtering, must occur in left, and
     * the number of elements in rights must equal the size of left.
     */
    private boolean isBijective(Vector left, Enumeration rights, ObjectFilter filter) {
      Enumeration iterator;
      int count = 0;
      
      // Scans left linearly for each filtered item of rights, so the cost grows with the product
      // of the two sizes. The enumeration is used up, so each call needs a fresh one. The closing
      // count check makes the sizes agree: left {a, b} with rights {b, a} gives true, while rights
      // {a} fails at that check.
      for (iterator = rights; iterator.hasMoreElements() ; ) {

        String item = filter.filter(iterator.nextElement()); 
        boolean counted = false;
        int j = 0;

        while (j < left.size() && counted == false) {

          String contender = filter.filter(left.elementAt(j)); 

          if (contender.compareTo(item) == 0)
            counted = true;
          j++;
        }

        if (!counted)
          return false;

        count++;

      }

      if (count != left.size())
        return false;

      return true;
    }

    /**
     * Split a string containing patchid's separated by spaces or commas into a vector.
     */

    private Vector stringToVector(String expr) throws MalformedPatchException {

      Vector stringAsVector = new Vector();
      
      // A null expression yields an empty vector. Commas become spaces so that both separators
      // split alike, and the PatchID constructor parses each token.
      if ( expr != null ) { 
          expr = expr.replace(',',' ');

          StringTokenizer st = new StringTokenizer(expr, " ", false);
          while (st.hasMoreElements()) {
              String t = st.nextToken();
              stringAsVector.addElement(new PatchID(t));
          }
      }

      return stringAsVector;
    }

}
