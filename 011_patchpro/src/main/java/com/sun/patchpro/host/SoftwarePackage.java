package com.sun.patchpro.host;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LineParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

/**
*Class to represent a patch, an application,
*a package or a bundle.
*/
public class SoftwarePackage implements Serializable {
    
    /**
     * Stays null when the no-argument constructor is used, so populateInstalledPkginfo then fails
     * on the property lookup.
     */
    PatchProProperties properties = null;
    final static String REVLEVELPREAMBLE = ",PATCH=";
    
    public SoftwarePackage() {
    }

    /**
    *Create a SoftwarePackage with name and version
    */    
    public SoftwarePackage(String name, String version) {
        setName(name);
        setVersion(version);
        // pkginfo is created only by the two-argument constructor; an instance built with no
        // arguments has no table to fill.
        pkginfo = new Properties();
        properties = PatchProProperties.getInstance();
    }
    
    /**
    * Construct a SoftwarePackage with package information acquired
    * from a saved file.  The build will be populated with the
    * information in a file and directly as well.
    */
    public SoftwarePackage(String name, String version, File pkginfo) throws Exception
    {
        // Name and version are parsed first, so the file entries are added to a freshly created,
        // empty pkginfo table.
        this(name, version);
        
        try {
            populateFileBasedPkginfo(pkginfo);            
        } catch (Exception e) {
            // Only the message is kept; the original exception type and stack trace are dropped.
            throw new Exception (e.getMessage());
        }
    }

    /**
    * SoftwarePackage is responsible for providing the list of things that
    * are installed on the system.  In this case, the OS provides a
    * capability for doing so for Solaris hosts.
    */
    public void populateInstalledPkginfo() throws Exception
    {
        String prefix = "pkgparam";
        String suffix = "";
        File tmpdir = new File("/tmp");
        File tmp = null;
                
        try {
            // If creating the temp file fails the error is swallowed, tmp stays null, and building
            // the command below throws a NullPointerException.
            tmp = File.createTempFile(prefix, suffix, tmpdir);
        } catch (IOException e) {
            
        }
            
        // Both the package name and the output path are single-quoted so spaces or shell
        // metacharacters in them reach pkgparam literally.
        String cmd = properties.getProperty("SunOS.command.get.pkg.info", "/usr/bin/pkgparam -v") + " " +
                     shellQuote(getName()) + " >> " + shellQuote(tmp.getPath());
        
        // The command is handed to ksh with -c, so ksh runs cmd as a command string.
        String [] cmds = {"ksh", "-c", cmd};
        int exitValue = -1;
        Runtime runner = Runtime.getRuntime();
        Process p = null;
        try {
            p = runner.exec(cmds);
            // The exit value is recorded but never checked; a failed pkgparam simply leaves the
            // temp file empty or partial.
            exitValue = p.waitFor();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        } catch (InterruptedException e) {
            System.out.println(e.getMessage());
        }
        //Populate based on the pkgparam file
        try {
            // The file is parsed even if exec or waitFor failed, so an empty file yields an empty
            // pkginfo rather than an error.
            populateFileBasedPkginfo(tmp);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        // The temp file is only removed at JVM exit, and not at all if parsing threw above.
        tmp.deleteOnExit();
    }

    /**
    * Quote a single shell argument so that it is passed literally.
    */
    private static String shellQuote(String arg) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens, e.g. a'b
        // becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
    * Populate the instance variables based on the information 
    * stored in a file.
    */
    public void populateFileBasedPkginfo(File pkgparamfile) throws Exception
    {
        String key = null;
        String value = null;
        BufferedReader br = null;
        
        try {
            // The reader is closed in the finally block, also when reading fails.
            br = new BufferedReader(new FileReader(pkgparamfile));
            String line = "";
            LineParser tokenizer = new LineParser();
            
            while ((line = br.readLine()) != null) {
                
                //Assuming single value for a token
                try {
                    // A line without "=" is expected to throw StringIndexOutOfBoundsException, and
                    // then the whole line becomes the key with an empty value.
                    key = tokenizer.getTokenPrefix(line, "=");
                    try {
                        value = tokenizer.getTokenSuffix(line, "=");
                        // Quotes are turned into spaces rather than removed, so only quotes at the
                        // ends vanish with trim; "a"b" gives a b.
                        value = value.replace('"',' ');
                        value = value.replace('\'',' ');
                        value = value.trim();
                    } catch (StringIndexOutOfBoundsException e) {
                        value = "";
                    }                    
                } catch (StringIndexOutOfBoundsException e) {
                    key = new String(line);
                    //Set value to blank string
                    value = "";
                }
                
                // Keys repeated in the file overwrite earlier ones, so only the last value is
                // kept.
                pkginfo.setProperty(key, value);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new Exception(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    } 

    /**
    * Set the package name
    */
    public void setName(String build) {
        int periodExists = -1;
        
        // A dot splits name and instance; "SUNWabc.2" gives name SUNWabc and instance 2, and a
        // non-numeric suffix gives instance 0.
        if((periodExists = build.indexOf('.')) > -1) {
            name = build.substring(0,periodExists);
            try {
                instance = new Integer(build.substring(periodExists + 1)).intValue();
            } catch (Exception e) {
                instance = 0;
            }
        } else {
            name = build;
            instance = 0;
        }
    }
    
    /**
    * Set the version
    */
    public void setVersion(String revString) {
        
        String ver = revString;
        int startRev = -1;
        
        // The marker must come after at least one character (index > 0); "5.10,PATCH=7" gives
        // version 5.10 and patch level 7.
        if((startRev = ver.indexOf(REVLEVELPREAMBLE)) > 0) {
            String tokenSuffix = ver.substring(startRev + REVLEVELPREAMBLE.length());
            try {
                // A non-numeric patch suffix gives patch level 0 but still strips the marker from
                // the version.
                patchLevel = new Integer(tokenSuffix).intValue();
            } catch (Exception e) {
                patchLevel = 0;
            }
            this.version = ver.substring(0,startRev);
        } else 
            version = revString;
    }

    /**
    * Set the processor arch type
    */
    public void setProcessorArch(String proc) {
        processor = proc;
    }
    
    /**
    * Set the description
    */
    public void setDescription(String desc) {
        description = desc;
    }

    /**
    * Get the base code, which is the package name.
    */
    public String getBasecode() {
        return name;
    }
    
    /**
    * Get the internal pkginfo properties variable
    */
    public Properties getPkginfo() {
        return pkginfo;
    }

    /**
    * Compare two SoftwarePackage instances to see if they refer to the same
    * thing.
    */
    public boolean matches(SoftwarePackage s) {
        // Only name and version are compared; instance, patch level and architecture are ignored.
        if (!(s.getName().compareTo(getName()) == 0))
            return false;
        if (!(s.getVersion().compareTo(getVersion()) == 0))
            return false;
            
        return true;
    }

    /**
    * Get the full name
    */
    public String getFullName() {
        // Instance 0 is left out of the name, so "abc" and "abc.0" give the same full name.
        if (instance > 0)
            return name + "." + instance + "-" + version;
        else
            return name + "-" + version;
    }
            
    /**
    * Get the package name
    */
    public String getName() { return name; }
    
    /**
    * Get the version
    */
    public String getVersion() { return version; }

    /**
    * Get the patch level
    */
    public int getPatchLevel() { return patchLevel; }    

    /**
    * Get the instance
    */
    public int getInstance() { return instance; }
    
    private int patchLevel = 0;
    private int instance = 0;
    private Properties pkginfo;
    private String description;
    private String processor;
    private String name;    
    private String version;
}
