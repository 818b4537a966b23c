package com.sun.patchpro.host;

import com.sun.patchpro.util.LineParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

/**
 *  This class maintains information about a software package.
 */
public class SoftwarePackage implements Serializable {

    // ** Construction **

    public SoftwarePackage()
    {
    }

    public SoftwarePackage(String n,
               String v
               )
    {
        setName(n);
        setVersion(v);
        pkginfo = new Properties();
    }


    /**
     * Each line of the file is split at its first "=" into a property key and value; an
     * IOException stops reading silently and keeps the lines already stored.
     */
    public SoftwarePackage(String n,
	    String v,
	    File f
		)
    {
    	this(n,v);
	BufferedReader rd = null;
	try {
	    rd = new BufferedReader(new FileReader(f));
	    LineParser lp = new LineParser();
	    String line;
	    while ((line=rd.readLine()) != null) {
            	String key;
            	String value;
		try {
		    // A line with no "=" makes the prefix lookup throw, so the whole line becomes the key
		    // with an empty value.
		    key = lp.getTokenPrefix(line, "=");
		    try {
		    	value = lp.getTokenSuffix(line, "=");
		        // Double and single quotes become spaces and are then trimmed away, so NAME="abc"
		        // is stored as abc.
		        value = value.replace('"', ' ');
		        value = value.replace('\'',' ');
		        value = value.trim();
		    } catch (java.lang.StringIndexOutOfBoundsException siobx) {
		    	value = "";
		    }
		} catch (java.lang.StringIndexOutOfBoundsException siobx) {
		    // Blank lines fall into this branch as well and are stored under the empty key.
		    key = new String(line);
		    value = "";
		}
		pkginfo.setProperty(key, value);
            }
	} catch (java.io.IOException ioex) {
	} finally {
	    if (rd != null) {
		try {
		    rd.close();
		} catch (java.io.IOException ioex) {}
	    }
	}
    }

    // ** Setters **

    public void setName(String s)
    {
	int index;

	// A dot splits off an instance number, so "SUNWhea.1" gives name SUNWhea and instance 1; a
	// non-numeric suffix such as "a.b" leaves instance 0.
	if ((index = s.indexOf('.')) > -1) {
	    name = s.substring(0, index);
	    try {
		instance = new Integer( s.substring(index + 1) );
	    } catch (Exception ex) {
		instance = 0;
	    }
	} else {
	    name = s;
	    instance = 0;
	}
    }

    public void setVersion(String s)
    {
	int patchIndex;
	String fubar = s;

	// The marker must come after at least one character (index > 0), so "1.0,PATCH=3" gives
	// version 1.0 and patch level 3, while a version that starts with the marker is kept whole.
	if ((patchIndex = fubar.indexOf(SoftwarePackage.REVLEVELPREAMBLE)) > 0) {

	    String pl = fubar.substring(patchIndex + SoftwarePackage.REVLEVELPREAMBLE.length());
	    try {
	    	// A non-numeric patch suffix resets the level to 0 but still strips it from the
	    	// version.
	    	patchLevel = new Integer( pl );
	    } catch (Exception ex) {
		patchLevel = 0;
	    }
	    version = fubar.substring(0, patchIndex);
	} else {
	    version = s;
	}
    }

    public void setProcessorArch(String s)
    {
	processor = s;
    }

    public void setDescription(String s)
    {
	description = s;
    }


    // ** Getters **
    public String getBasecode()
    {
        return name;
    }

    public Properties getPkginfo()
    {
	return pkginfo;
    }

    /**
     * Is the given software package the same as this one?
     */
    public boolean matches(SoftwarePackage candidate)
    {
        /*
         * name and version must always match
         * instance and patch level are allowed to differ
         */

	if (candidate.getName().compareTo(this.getName()) != 0) {
	    // Instance and patch level are left out of the comparison, so SUNWhea.1 at 1.0 matches
	    // SUNWhea at 1.0.
	    return false;
	}
	if (candidate.getVersion().compareTo(this.getVersion()) != 0) {
	    return false;
	}
	return true;
    }

    /**
     * Get the complete name of a package including its version.
     * For packages that have an instance number, the instance
     * number is appended to the name with a dot, while getName()
     * returns the name without it.
     * Ex: this method returns SUNWhea.1-1.0 while getName() returns
     * SUNWhea
     */
    public String getFullName()
    {
        // An instance of 0 means none, so it is never shown in the full name.
        if ( instance > 0 ) {
	      return new StringBuffer().append(name).append(".").append(instance).append("-").append(version).toString();
	} else {
	      return new StringBuffer().append(name).append("-").append(version).toString();
        }
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public int getPatchLevel()
    {
        return patchLevel;
    }

    public int getInstance() {
	return instance;
    }

    // ** Class members **

    /**
     *  version as specified by the VERSION= line in
     *  the pkginfo file
     */
    private String version;

    /**
     *  processor architecture as specified by the ARCH= line in
     *  the pkginfo file
     */
    private String processor;

    /**
     *  patch level as specified by the PATCH= line in
     *  the VERSION line of the pkginfo file
     */
    private int patchLevel=0;

    /**
     * the instance of a package, for example 1 in SUNWhea.1
     */
    private int instance=0;

    /**
     * name as specified by PKG= line in
     * the pkginfo file
     */
    private String name;

    /**
     * description specified by the DESC= line
     * in the pkginfo file
     */
    private String description;

    /**
     * The entire pkginfo file
     */
    private Properties pkginfo;

    /**
     * Marker that separates the base version from the patch level inside a version string.
     */
    static final String REVLEVELPREAMBLE    = ",PATCH=";
}
