package com.sun.patchpro.host;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.util.InvalidVersionException;
import com.sun.patchpro.util.Version;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents a one to many relationship between a software product
 * and one or more hardware platforms.
 * <p>
 **/

public class Realization implements Serializable {

    /**
     * Transient, so deserialization leaves it unset; only the field initializer assigns it, and
     * this class has no readObject to restore it.
     */
    private transient PatchProLog log = PatchProLog.getInstance();

    /**
     * A Realization is an object which relates particular product basenames
     * and versions to hardware platforms.  Thus, it assumes that a Solaris 2.7
     * product should be named differently from a Solaris 2.8 product.
     * <p>  This is an unfortunate idiosyncrasy of the current data model.
     **/
    private String	basename;

    /**
     * the version of the Realization.
     * <tt>null</tt> if this realization was created by the
     * default constructor.
     **/
    private Version	version;

    /**
     * the list of <tt>HardwareComponent</tt>s.
     * Empty until components are added with
     * <tt>addHardwareComponent</tt>.
     **/
    private Vector hardwareComponentRepository = new Vector();

    /**
     * Private method to ascertain whether a String is a poorly formed
     * realization
     **/
    private void validateRealization(String realization) throws NoSuchRealizationException {
	// Every failure inside this block, including the specific ones thrown below, is caught by the
	// outer handler, logged at level 4 and replaced with a generic "Poorly formed realization"
	// message. Callers therefore never see the specific messages.
	try {
	    if (realization == null) {
		    throw new NoSuchRealizationException("Realization string is a null object");
	    }
	    if ( (realization.trim()).equals("") ) {
		    throw new NoSuchRealizationException("Realization string is a null string");
	    }
	    // Checked on the untrimmed string, so " -7" gets past this test. Its first token is then
	    // the lone space, which becomes the basename.
	    if (('-' == realization.charAt(0)) ) {
		    throw new NoSuchRealizationException("No leading '-' allowed in string");
	    }
	    if ( realization.indexOf('-') == -1 ) {
		    throw new NoSuchRealizationException("A realization requires a dash delimiter");
	    }
	    // Exactly one dash is required: "SUNWsolaris-8" passes, while "SUNWsolaris-8-1" fails
	    // here.
	    if ( realization.indexOf('-') != 
		 realization.lastIndexOf('-') ) {
		    throw new NoSuchRealizationException("A realization may contain only one dash delimiter");
	    }

	    StringTokenizer tokenizer = new StringTokenizer(realization, "-");
	    // With one dash, a trailing dash such as "SUNWsolaris-" still leaves a single token,
	    // because StringTokenizer skips empty tokens; this check rejects it.
	    if (tokenizer.countTokens() < 2) {
		    throw new NoSuchRealizationException("Poorly formed realization: " + realization);
	    }
	    // Sets the field directly, so a later failure while parsing the version leaves basename
	    // assigned on a half-built object.
	    basename = tokenizer.nextToken();
	    if ( (basename == null) || basename.compareTo("")==0) {
		throw new NoSuchRealizationException("No basename in realization: " + realization);
	    }

	    try {
		    // For "SUNWsolaris-8" the token is "8". Any InvalidVersionException raised while
		    // parsing it is reported as a poorly formed realization.
		    version = new Version((tokenizer.nextToken()));
	    } catch (InvalidVersionException ive) {
		throw new NoSuchRealizationException("Poorly formed realization version string: " + realization);
	    }
	    if (version == null) {
		    throw new NoSuchRealizationException("No version in realization: " + realization);
	    }
		
	} catch (Exception ex) {
	    log.println(this,4,"Unexpected exception in Realization: "+ex.getMessage());
	    log.printStackTrace(this,4,ex);
	    throw new NoSuchRealizationException(
                            new StringBuffer().append("Poorly formed realization: ").append(realization).toString());
	}

    }


    /**
     * Private method to ascertain whether a basename is a poorly formed
     **/
    private void validateBasename(String b) throws NoSuchRealizationException {
	// Unlike validateRealization, whitespace is not trimmed, so a basename of only spaces is
	// accepted.
	if (b == null) {
	    throw new NoSuchRealizationException("Realization basename string is a null object");
	}
	if ( b.equals("") ) {
	    throw new NoSuchRealizationException("Realization basename string is a null string");
	}
	if ( b.indexOf('-') != -1 ) {
	    throw new NoSuchRealizationException("A realization basename can not have a dash delimiter");
	}
    }


    /** 
     * Constructor based on string description of a realization
     * @param realizationString one of the particular realizations that
     * a product runs on.  I.e., "SUNWsolaris-7", or "SUNWsolaris-8"
     * @exception NoSuchRealizationException if someone passes in a malformed
     * realization string.
     **/
    public Realization(String realizationString) throws NoSuchRealizationException {
	// On success, basename and version are set as side effects of validation. On any failure the
	// constructor throws NoSuchRealizationException.
	validateRealization(realizationString);
    }


    /**
     * the default Constructor.
     **/
    public Realization() { }


    /**
     * Splits on spaces only, so "SUNWsolaris-7 SUNWsolaris-8" gives two realizations. Tabs and
     * newlines stay inside the tokens and make them invalid. One bad token aborts the whole list,
     * and an empty or all-space string gives an empty enumeration.
     */
    public static Enumeration createRealizationList(String realizations) 
	throws NoSuchRealizationException {
	Vector enumResult = new Vector();
	StringTokenizer tokenizer = new StringTokenizer(realizations, " ");
	try {
	    while (tokenizer.hasMoreTokens()) {
		enumResult.addElement(new Realization(tokenizer.nextToken()));
	    }
	} catch (Exception e) {
	    throw new NoSuchRealizationException("Failed to create Realization list. " +
                        e.getMessage());
	}
	return enumResult.elements();
    }


    /**
     * Constructor based on basename and version
     * @param basename a particular realization basename
     * @param version a particular realization version
     * @exception NoSuchRealizationException if someone passes in a either a
     * malformed basename, a  basename with a dash delimiter,
     * a <tt>null</tt> object, or a <tt>null</tt> string.
     * Also, throws this exception in the event that a
     * <tt>null</tt> object is passed in place of a
     * <tt>Version</tt> instance.
     **/
    public Realization(String basename, Version version) throws NoSuchRealizationException {
	// The combined case is tested first so that its message names both nulls. The single checks
	// below would otherwise report only the basename.
	if (basename == null && version == null ) {
	    throw new NoSuchRealizationException("basename and version are null objects");
	}
	if (basename == null) {
	    throw new NoSuchRealizationException("basename is a null object");
	}
	if (version == null) {
	    throw new NoSuchRealizationException("version is a null object");
	}
	validateBasename(basename);
	this.basename = basename;
	this.version = version;
    } 


    /**
     * Compares this realization with another one
     * @return <code>true</code> if the two realizations refer to the same basename and version
     * and <code>false</code> otherwise
     * @param realization the realization object to compare
     **/
    public boolean equals(Realization realization) {
	// Overloads rather than overrides Object.equals, so Vector.contains and other collections keep
	// using identity. Calling it on an instance from the default constructor throws
	// NullPointerException, because basename is null.
	if ( (basename.equals(realization.getBasename())) &&
	     version.compareTo(realization.getVersion()) == 0  ) {
	    return true;
	} else {
	    return false;
	}
    }


    /**
     * Returns the string representation of the realization object
     * @return String The realization string
     **/
    public String getRealizationString() {
	// Produces the same "basename-version" form that the string constructor parses, for example
	// "SUNWsolaris" plus version 8 gives "SUNWsolaris-8".
	return new StringBuffer().append(basename).append("-").append(version.getVersion()).toString();
    }


    /**
     * Returns the basename attribute of the realization object
     * @return String The realization basename
     **/
    public String getBasename() {
	return basename;
    }


    /**
     * Returns the version attribute of the realization object
     * @return Version The Version object for this realization
     **/
    public Version getVersion() {
	return version;
    }


    /**
     * Adds a hardware platform on which the realization runs
     **/
    public void addHardwareComponent(HardwareComponent component) {
	// Duplicates are detected with HardwareComponent's equals, so adding the same component twice
	// stores it once.
	if ( !(hardwareComponentRepository.contains(component) ) ) {
	    hardwareComponentRepository.addElement(component);
	}
    }


    /**
     * Return an enumerator which allows access to attributes of this
     * particular realization.  Since this class is more closely linked
     * with the concept of "base software", this method returns the
     * realized hardware specifications on which the base software runs
     * @return Enumeration
     * @see com.sun.patchpro.host.HardwareComponent
     **/
    public Enumeration getHardwareComponents() {
	// This is a live Vector enumeration: components added while it is being traversed may show up
	// in it.
	return hardwareComponentRepository.elements();
    }

}
