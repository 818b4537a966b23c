/*
 * Holds a patch's descriptive data (synopsis, dependency lists, platform fields, properties,
 * realizations and the patch that replaces it) and decides whether two such records describe the
 * same patch. Values arrive through the setters, or through the copy constructor, which reads each
 * one from another PatchInfo through its getters. equals checks the fields in a fixed order and
 * stops at the first mismatch. It uses isExpressionEqual, isStringListEqual and isBijective to
 * compare lists without regard to order. isBijective relies on the ObjectFilter instances at the
 * bottom of the class to turn realizations and patch IDs into comparable strings.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.host.Realization;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class PatchInfoImpl implements PatchInfo {
    /**
     * Synopsis and the four dependency lists start as empty strings, while constraint, the
     * platform fields and properties start null until set.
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
    private PatchProperties properties;
    /**
     * Null means no replacing patch; getObsoletedBy reports that case by throwing
     * NoSuchPatchException.
     */
    private PatchID obsolescedBy = null;

    /**
     * Filled only by addRealization; both constructors create the vector, so that method always
     * has one to append to.
     */
    private Vector realizations = null;

    public PatchInfoImpl() {
        realizations = new Vector();
    }

    public PatchInfoImpl(PatchInfo patchinfo) {
        // Runs the no-argument constructor first so that realizations exists before the loop
        // appends to it.
        this();

        // Realization objects are appended by reference, so the copy and the source share them.
        for (Enumeration realizationList = patchinfo.getRealizations();
                realizationList.hasMoreElements();) {
            addRealization((Realization) realizationList.nextElement());
        }

        setSynopsis(patchinfo.getSynopsis());

        // The setters declare MalformedPatchException; if one is raised it is swallowed and the
        // field keeps its empty default.
        try {
            setObsoletes(patchinfo.getObsolesces());
        } catch (MalformedPatchException e) {
        }

        try {
            setRequires(patchinfo.getRequires());
        } catch (MalformedPatchException e) {
        }

        try {
            setIncompat(patchinfo.getIncompat());
        } catch (MalformedPatchException e) {
        }

        try {
            setPrefers(patchinfo.getPrefers());
        } catch (MalformedPatchException e) {
        }

        setConstraint(patchinfo.getConstraint());
        setArchitecture(patchinfo.getArchitecture());
        setOS(patchinfo.getOS());
        setRelease(patchinfo.getRelease());
        // setProperties stores the reference, so both records share one PatchProperties object.
        setProperties(patchinfo.getProperties());
        // When the source has no replacing patch its getter throws, and the copy's obsolescedBy
        // stays null.
        try {
            setObsoletedBy(patchinfo.getObsolescedBy());
        } catch (NoSuchPatchException e) {
        }
    }

    public Enumeration getRealizations() {
        return realizations.elements();
    }

    public PatchID getObsolescedBy() throws NoSuchPatchException {
        return getObsoletedBy();
    }

    /**
     * Reports an unset value by throwing rather than returning null, so callers must catch
     * NoSuchPatchException.
     */
    public PatchID getObsoletedBy() throws NoSuchPatchException {
        if (null == obsolescedBy)
            throw new NoSuchPatchException("PatchInfo.getObsolescedBy(): No obsolescing patch.");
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

    public boolean equals(PatchInfo aInfo) {
        // One exception object is thrown from every failed check. The outer catch turns it, or any
        // other exception raised while comparing, into false.
        Exception e = new Exception();

        try {
            // A field that is null on either side is skipped and counts as matching; the same
            // holds for constraint, architecture, OS and release below.
            if ((null != synopsis) && (null != aInfo.getSynopsis())) {
                String synopsis1 = synopsis.trim();
                String synopsis2 = aInfo.getSynopsis().trim();
                if ((synopsis1 != "") && (synopsis2 != "")) {
                    if (!synopsis1.equals(synopsis2))
                        throw e;
                }
                else 
                    if (0 != synopsis1.compareTo(synopsis2))
                        throw e;
            }

            // Realizations must match as sets of realization strings, with order ignored; a
            // missing vector on only one side is a mismatch.
            if ((null != realizations) && (null != aInfo.getRealizations())) {
                if (!isBijective(realizations, aInfo.getRealizations(), realizationFilter))
                    throw e;
            }
            else if ((null != realizations) || (null != aInfo.getRealizations()))
                throw e;

            try {
                String obsolesces1 = aInfo.getObsolesces();
                // Two identical parenthesized expressions match outright. Otherwise both values
                // are parsed into patch IDs and compared as sets, so "a,b" and "b a" match. A
                // parse failure in stringToVector ends in false through the outer catch.
                if (!isExpressionEqual(obsolesces, obsolesces1) &&
                        !isBijective(stringToVector(obsolesces), stringToVector(obsolesces1).elements(), patchFilter))
                    throw e;
            }
            catch (NoSuchPatchException nspe) {
                // If the other record reports no list at all, this one must have none either.
                if (null != obsolesces)
                    throw e;
            }

            try {
                String requires1 = aInfo.getRequires();
                if (!isExpressionEqual(requires, requires1) &&
                        !isBijective(stringToVector(requires), stringToVector(requires1).elements(), patchFilter))
                    throw e;
            }
            catch (NoSuchPatchException nspe) {
                if (null != requires)
                    throw e;
            }

            try {
                String incompat1 = aInfo.getIncompat();
                if (!isExpressionEqual(incompat, incompat1) &&
                        !isBijective(stringToVector(incompat), stringToVector(incompat1).elements(), patchFilter))
                    throw e;
            }
            catch (NoSuchPatchException nspe) {
                if (null != incompat)
                    throw e;
            }

            try {
                String prefers1 = aInfo.getPrefers();
                if (!isExpressionEqual(prefers, prefers1) &&
                        !isBijective(stringToVector(prefers), stringToVector(prefers1).elements(), patchFilter))
                    throw e;
            }
            catch (NoSuchPatchException nspe) {
                if (null != prefers)
                    throw e;
            }

            if ((null != constraint) && (null != aInfo.getConstraint())) {
                String constraint1 = constraint.trim();
                String constraint2 = aInfo.getConstraint().trim();
                // Two non-empty constraints match only when isExpressionEqual accepts them, that
                // is when both are the same parenthesized expression; if either is empty, both
                // must be.
                if ((constraint1.length() != 0) && (constraint2.length() != 0)) {
                    if (!isExpressionEqual(constraint1, constraint2))
                        throw e;
                }
                else
                    if (0 != constraint1.compareTo(constraint2))
                        throw e;
            }

            if ((null != architecture) && (null != aInfo.getArchitecture())) {
                String architecture1 = architecture.trim();
                String architecture2 = aInfo.getArchitecture().trim();
                if ((architecture1 != "") && (architecture2 != "")) {
                    if (!architecture1.equals(architecture2))
                        throw e;
                }
                else 
                    if (0 != architecture1.compareTo(architecture2))
                        throw e;
            }

            if ((null != operatingSystem) && (null != aInfo.getOS())) {
                String opSys1 = operatingSystem.trim();
                String opSys2 = aInfo.getOS().trim();
                if ((opSys1 != "") && (opSys2 != "")) {
                    if (!opSys1.equals(opSys2))
                        throw e;
                }
                else
                    if (0 != opSys1.compareTo(opSys2))
                        throw e;
            }

            if ((null != release) && (null != aInfo.getRelease())) {
                String release1 = release.trim();
                String release2 = aInfo.getRelease().trim();
                if ((release1 != "") && (release2 != "")) {
                    // Releases are compared as space-separated token lists, so "5.8 5.9" matches
                    // "5.9 5.8".
                    if (!isStringListEqual(release, aInfo.getRelease()))
                        throw e;
                }
                else
                    if (0 != release1.compareTo(release2))
                        throw e;
            }

            // Compared through PatchProperties.equals; null on only one side is a mismatch.
            if ((null != properties) && (null != aInfo.getProperties())) {
                if (!properties.equals(aInfo.getProperties()))
                    throw e;
            }
            else if ((null != properties) || (null != aInfo.getProperties()))
                throw e;

            try {
                // If this record has no replacing patch the check is skipped, whatever the other
                // holds; if it has one, the other must report an equal PatchID.
                if ((null != obsolescedBy) && (null != aInfo.getObsolescedBy())) {
                    if (!obsolescedBy.equals(aInfo.getObsolescedBy()))
                        throw e;
                }
            }
            catch (NoSuchPatchException nspe) {
                if (null != obsolescedBy)
                    throw e;
            }
        }
        catch (Exception pe) {
            return false;
        }
        return true;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public void addRealization(Realization realization) {
        realizations.addElement(realization);
    }

    public void setObsolesces(String Obsolesces) throws MalformedPatchException {
        setObsoletes(Obsolesces);
    }

    public void setObsoletes(String Obsolesces) throws MalformedPatchException {
        this.obsolesces = Obsolesces;
    }

    public void setRequires(String Requires) throws MalformedPatchException {
        this.requires = Requires;
    }

    public void setIncompat(String Incompat) throws    MalformedPatchException {
        this.incompat = Incompat;
    }

    public void setPrefers(String Prefers) throws   MalformedPatchException {
        this.prefers = Prefers;
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setOS(String OS) {
        this.operatingSystem = OS;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setProperties(PatchProperties Properties) {
        this.properties = Properties;
    }

    public void setObsoletedBy(PatchID id) {
        obsolescedBy = id;
    }

    public void setObsolescedBy(PatchID id) {
        setObsoletedBy(id);
    }

    /**
     * This routine distinguishes between expressions and string lists.
     * Strings enclosed in braces are expressions and all other field
     * must be string lists.
     */
    public static boolean isExpressionEqual(String uno, String dos) {
        boolean equal = false;
        // Trims both sides first; a null argument raises NullPointerException before any
        // comparison.
        uno = uno.trim();
        dos = dos.trim();
        // Example: "(a b)" and " (a b)" give true, while "x y" and "x y" give false because
        // neither starts with an opening parenthesis.
        if (uno.startsWith("(") && (dos.startsWith("("))) {
            if (uno.equals(dos))
                equal = true;
        }
        return equal;
    }

    /*
     * Two space-separated lists are equal when they have the same number
     * of tokens and every token of the first list occurs in the second.
     */
    public static boolean isStringListEqual(String dos, String uno) {
        boolean equal = false;

        StringTokenizer constraint1 = new StringTokenizer(dos, " ");
        StringTokenizer constraint2 = new StringTokenizer(uno, " ");

        // Token counts must agree first; then each token of the first list is looked up in a fresh
        // scan of the second. Tokens are not paired off, so "a a b" and "a b b" compare equal.
        if (constraint1.countTokens() == constraint2.countTokens()) {
            equal = true;
            while (constraint1.hasMoreTokens()) {
                boolean found = false;
                String temp = constraint1.nextToken();
                StringTokenizer constraint3 = new StringTokenizer(uno, " ");
                while (constraint3.hasMoreTokens() && (!found)) {
                    if (temp.equals(constraint3.nextToken()))
                        found = true;
                }
                if (!found) {
                    equal = false;
                    break;
                }
            }
        }
        return equal;
    }
    
    /**
     * Reduces an element to a string key so isBijective can compare vectors of realizations, patch
     * IDs or plain strings in the same way.
     */
    protected interface ObjectFilter extends Serializable {
        public String filter(Object anObject);
    }

    /**
     * Consumes permuteSet. The key of each of its elements must appear somewhere in baseSet, and
     * the element count must equal baseSet's size. Matches are not used up, so base [A, B] against
     * [A, A] returns true. The work grows with the product of the two sizes.
     */
    private boolean isBijective(Vector baseSet, Enumeration permuteSet, ObjectFilter filter) {
        Enumeration enumeration = permuteSet;
        int count = 0;
        while (enumeration.hasMoreElements()) {
            String temp = filter.filter(enumeration.nextElement());
            boolean found = false;
            for (int i = 0; (i < baseSet.size()) && (!found); i++) {
                if (filter.filter(baseSet.elementAt(i)).compareTo(temp) == 0)
                    found = true;
            }
            if (!found)
                return false;
            count++;
        }
        if (count != baseSet.size())
            return false;
        return true;
    }

    /**
     * A null input yields an empty vector, so an absent list compares equal to an empty one.
     */
    private Vector stringToVector(String encodedString) throws MalformedPatchException {
        Vector retval = new Vector();

        if (encodedString != null) {
            // Tokenize the list of patch IDs
            encodedString = encodedString.replace(',', ' ');

            // Commas have become spaces at this point, so "x,y", "x y" and "x, y" each give two
            // tokens, and each token goes through the PatchID constructor.
            StringTokenizer patches = new StringTokenizer(encodedString,
                    " ", false);
            while (patches.hasMoreElements()) {
                retval.addElement(new PatchID(patches.nextToken()));
            }
            return retval;
        }
        else {
            return retval;
        }
    }

    /**
     * Keys realizations by their realization string for the realization check in equals.
     */
    ObjectFilter realizationFilter = new ObjectFilter() {
        public String filter(Object realization) {
            return ((Realization) realization).getRealizationString();
        }
    };

    /**
     * Keys patch IDs by their ID string for the dependency-list checks in equals.
     */
    ObjectFilter patchFilter = new ObjectFilter() {
        public String filter(Object patch) {
            return ((PatchID) patch).getPatchID();
        }
    };

    ObjectFilter stringFilter = new ObjectFilter() {
        public String filter(Object string) {
            return (String) string;
        }
    };
}
