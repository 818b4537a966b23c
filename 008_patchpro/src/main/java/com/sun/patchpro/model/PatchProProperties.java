package com.sun.patchpro.model;

import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The PatchProProperties class manages the PatchPro properties set, defined
 * in a configuration file.<br><br>
 *
 * If an application does not specify a configuration file to use, the
 * properties are defined by the default PatchPro configuration file
 * (<B>etc/patchpro.conf</B>). A relative configuration file name is
 * resolved against the directory above the one holding the
 * "patchpro.jar" file or, failing that, against the entries of the
 * effective CLASSPATH. The resolved location is recorded in the
 * <B>patchpro.default.conf.file</B> property.
 *
 * <UL>
 * The following properties are created by the PatchPro setup installation
 * script and are expected to be specified in every configuration file
 * used by PatchPro:
 *
 *    <LI><B>patchpro.installdir.sdb</B> - The location where a SunSolve
 *    Database (SDB) has been installed on the system.</LI>
 *    <LI><B>patchpro.installdir.apcy</B> - An installation directory
 *    defined by the PatchPro setup installation script.</LI>
 *    <LI><B>patchpro.installdir.ppro</B> - The location where PatchPro
 *    has been installed on the system.</LI>
 * </UL>
 *
 * The following list enumerates the properties that are optional and may
 * be specified in any configuration file:<br>
 *
 * <OL>
 *    <LI><B>patchpro.locale</B> - Current Runtime Locale. This property
 *    may be set to any supported Locale name. If not present the current
 *    system Locale is used.</LI>
 *    <LI><B>test.patchpro.passwd.file</B> - A password file to read
 *    instead of <B>lib/.sunsolvepw</B> below the PatchPro installation
 *    directory. Its first line becomes the
 *    <B>patchpro.sunsolve.passwd</B> property.</LI>
 * </OL><BR><BR>
 *
 * Default PatchProProperties usage for a specific application:
 *
 * <PRE>
 *   PatchProProperties props = PatchProProperties.getInstance();
 * </PRE>
 *
 * <i><b>Note:</b> The singleton pattern used for the PatchProProperties class
 * is limited to a single configuration used by the application consuming
 * PatchPro.</i>
 */
public class PatchProProperties extends Properties {

    /**
     ** The class loader used to load all resources related to the PatchPro
     ** object.
     **/
    protected ClassLoader cl = ( patchProPropertiesClass== null
                               ?( patchProPropertiesClass
                                = classForName("com.sun.patchpro.model.PatchProProperties")
                                )
                               :  patchProPropertiesClass
                               ).getClassLoader();

    /**
     ** The default PatchPro configuration file, relative to the PatchPro
     ** installation directory.
     **/
    private static String defaultConfFileString = new StringBuffer().append
                     ("etc").
                     append( System.getProperty("file.separator")
                           ).append
                     ("patchpro.conf").toString();

    /**
     ** The default java.util.Properties file for PatchPro to be loaded as a
     ** property-resource bundle.
     **/
    private static String DEFAULTPROPERTIES = new StringBuffer ().append
                     ( System.getProperty( "file.separator" )).append
                     ("com").
                     append( System.getProperty("file.separator")
                           ).append
                     ("sun").
                     append( System.getProperty("file.separator")
                           ).append
                     ("patchpro").
                     append( System.getProperty("file.separator")
                           ).append
                     ("conf").
                     append( System.getProperty("file.separator")
                           ).append
                     ("PatchPro.properties").toString();

    /**
     ** The PatchPro installation jar file name.
     **/
    private static String PATCHPROJARFILE = "patchpro.jar";



    /**
     * A single instance of this PatchPro configuration properties.
     */
    protected static PatchProProperties props;

    /**
     ** Unique sccs identifier.
     **/
    private static final String sccsID = "1.18";

    /**
     ** Logging facility for reporting messages.
     **/
    protected static PatchProLog log;

    /**
     ** The default java.util.Locale for the property-resource bundle.
     **/
    private Locale locale = null;

    /**
     ** The name of the current Locale.
     **/
    private String localeString;

    /**
     * The <code>File</code> PatchPro properties are associated with.
     */
    private File actualConfFile;

    /**
     ** Passwd to access SunSolve.
     **/
    private String passwd;

    /**
     ** Cached Class object of this class.
     **/
     static Class patchProPropertiesClass;


    /**
     * Creates a handle over the properties defined in the default
     * configuration file.
     */
    protected PatchProProperties() {
        // A relative name, so the file is resolved through getFullPathFileStr and its resolved
        // path ends up in "patchpro.default.conf.file".
        this( defaultConfFileString );
    }

    /**
     * Creates a handle over the properties defined in the specified file.
     * An empty file name loads the properties bundled with PatchPro.
     */
    protected PatchProProperties(String aConfigurationFile) {
        // An empty name skips the configuration file, the required-property checks and the
        // password lookup, and loads only the bundled resource; actualConfFile then stays null.
        boolean defaultPropertiesFlag = false;
        // The static log is reassigned by every construction, including subclass instances.
        log = PatchProLog.getInstance();

        // A null name throws NullPointerException here, before the try, so it is not turned into
        // an Error.
        if (aConfigurationFile.length() == 0) {
            defaultPropertiesFlag = true;
        }
        try {
           if (!defaultPropertiesFlag)  {
                File file = new File(aConfigurationFile);
                String fullPathStr;
                // Only relative names get resolved; an absolute name is used as given and must
                // already exist.
                if (!file.isAbsolute()) {
                    // getFullPathFileStr signals "not found" with an empty string rather than
                    // null, hence the compare against "".
                    if((fullPathStr = getFullPathFileStr(aConfigurationFile)).
                        compareTo("")==0){
                        throw new IOException("\nUnable to locate ..."+
                                                 aConfigurationFile+
                                                 " file.\n"+
                                                 "Verify that the runtime "+
                                                 "environment has been setup "+
                                                 "correctly to use PatchPro.\n"+
                                                 "Process terminating!");
                    }
                    // The stream opened here is never closed by this method.
                    file = new File(fullPathStr);
                    load(new FileInputStream(file));
                    // Set after load so that a value for this key in the file itself is
                    // overwritten by the resolved path.
                    setProperty( "patchpro.default.conf.file",
                                 fullPathStr
                               );
                } else if (file.exists()) {
                    load(new FileInputStream(file));
                } else {
                    throw new IOException ( "\nUnable to locate "+
                                            file+".\n"+
                                            "Verify that the runtime "+
                                            "environment has been setup "+
                                            "correctly to use PatchPro.\n"+
                                            "Process terminating!"
                                          );
                }


                // update and lock depend on this field; for a relative name it is the resolved
                // file, not the name passed in.
                actualConfFile = file;


                //required installation directory properties.
                if (getProperty ("patchpro.installdir.sdb") == null){
                    throw new IOException(
                    "\nA corrupt PatchPro configuration file was detected.\n" +
                    "The \"patchpro.installdir.sdb\" property, which was " +
                    "created by the PatchPro setup " +
                    "installation script, is undefined.\n");
                }
                if (getProperty ("patchpro.installdir.apcy") == null){
                    throw new IOException(
                    "\nA corrupt PatchPro configuration file was detected.\n" +
                    "The \"patchpro.installdir.apcy\" property, which was " +
                    "created by the PatchPro setup " +
                    "installation script, is undefined.\n");
                }
                if (getProperty ("patchpro.installdir.ppro") == null){
                    throw new IOException(
                    "\nA corrupt PatchPro configuration file was detected.\n" +
                    "The \"patchpro.installdir.ppro\" property, which was " +
                    "created by the PatchPro setup " +
                    "installation script, is undefined.\n");
                }

                // Access sunsolve password(.sunsolvepw) file, or the one
                // named by the test property.
                File passwdFile;
                String passwdFileName;
                // The test property wins over the installed password file, so a configuration can
                // point to any readable file.
                if((passwdFileName=getProperty("test.patchpro.passwd.file"))==null) {
                    passwdFile = new File(getProperty("patchpro."+
                                                            "installdir.ppro")+
                                            "/lib/.sunsolvepw");
                } else {
                    passwdFile = new File(passwdFileName);
                }
                // A missing or unreadable password file is not an error;
                // "patchpro.sunsolve.passwd" is simply left unset.
                if (passwdFile.exists() && passwdFile.canRead()) {
                    BufferedReader pwin=new BufferedReader(new
                                                            FileReader(
                                                                   passwdFile));
                    // Only worry about single line password file.
                    if ((passwd = pwin.readLine()) != null) {
                        setProperty("patchpro.sunsolve.passwd",passwd);
                    }

                }

            } else {
                // getResourceAsStream returns null when the bundled resource is absent, and
                // Properties.load then throws NullPointerException, which this catch does not turn
                // into an Error.
                load(getClass().getResourceAsStream(DEFAULTPROPERTIES));
            }
        } catch (IOException e) {
            // Indicates catastrophic problem so throw an error.
            throw new Error("PatchProProperties():"+
                            " Problem detected while defining "+
                            "PatchPro properties."+
                            e.getMessage()
                           );
        }
        // A missing or empty "patchpro.locale" both fall back to the JVM default locale, and to
        // "C" when that default has an empty name.
        if ((localeString = getProperty("patchpro.locale")) == null) {
            localeString = Locale.getDefault().toString();
            if (localeString.length() == 0) {
                localeString = "C";
            }
        } else if (localeString.length() == 0) {
            localeString = Locale.getDefault().toString();
            if (localeString.length() == 0) {
                localeString = "C";
            }
        }
    }
    /**
     * This is a convenience method to return the full path to the file
     * name. The file is looked up relative to the directory above the one
     * holding the "patchpro.jar" file, then relative to the CLASSPATH.
     * Returns an empty string if the file cannot be located.
     */
    protected String getFullPathFileStr(String aFileString){
        // Empty string is the "not found" result the constructor tests for.
        String fullFileString = "";
        String fileSeparator = System.getProperty( "file.separator" );
        File parentFile = null;
        File enclosingDir = null;
        StringTokenizer parser = null;
        URL url  = null;
        StringBuffer tempBuffer;
        tempBuffer = new StringBuffer(DEFAULTPROPERTIES);

        // The bundled properties file is used as a probe to find where PatchPro classes were
        // loaded from; the leading separator is dropped because ClassLoader.getResource takes
        // names without one.
        if ((url = cl.getResource(tempBuffer.substring(1))) != null) {
            // For a jar resource, url.getFile() looks like
            // "file:/opt/x/lib/patchpro.jar!/com/...", so splitting on ':' and '!' yields "file"
            // then the jar path.
            parser = new StringTokenizer(url.getFile(),":!");
            if (parser.hasMoreTokens()) {
                String protocol = parser.nextToken();
                String file;
                // Only the "file" protocol inside the path gives a usable jar location.
                if (protocol.compareTo("file") == 0) {
                    if (parser.hasMoreTokens()) {
                        file = parser.nextToken();
                    } else {
                        //Unexpected URL format.
                        log.println( this,
                                     4,
                        "Unexpected URL format detected.\n"+
                        "Expected <path> part to PatchPro resource is unavail"+
                        "able.\nAttempting to locate PatchPro configuration "+
                        "file using the effective CLASSPATH");
                        return getFullPathFromClassPath( aFileString );
                    }
                } else if (protocol.compareTo("http") == 0) {
                    //Unexpected URL format.
                    log.println( this,
                                 3,
                    "Unexpected URL format detected."+
                    "\nProtocol type \"file\" was expected instead of "+
                    protocol+"\nEnsure that the class path to the local "+
                    "\"patchpro.jar\" file precedes all other possible"+
                    " class paths that can access PatchPro resources.");
                    return fullFileString;
                } else {
                    // No protocol prefix (a plain directory URL): the first token is itself the
                    // path.
                    file = protocol;
                }

                StringBuffer patchProJar=new StringBuffer(file);
                // A jar path not ending in "patchpro.jar" means the resource came from some other
                // archive, so the jar's location cannot be trusted.
                if (protocol.compareTo(file)!=0 &&
                    ((file.length() < PATCHPROJARFILE.length()) ||
                     (patchProJar.substring(file.length() - 
                          PATCHPROJARFILE.length())).compareTo(PATCHPROJARFILE)!=0)) {

                    log.println( this,
                                 4,
                   "PatchPro resource found but not in the \"patchpro.jar\" "+
                   "file.Attempting to locate PatchPro configuration "+
                   "file using the effective CLASSPATH");
                    return getFullPathFromClassPath( aFileString );
                }

                // From "/opt/x/lib/patchpro.jar", parentFile is "/opt/x/lib" and enclosingDir
                // "/opt/x"; the file is then looked up as "/opt/x/etc/patchpro.conf".
                parentFile = new File(patchProJar.toString()).getParentFile();
                enclosingDir = parentFile.getParentFile();

                // A jar at the filesystem root has no grandparent, so its own directory is used.
                if (enclosingDir == null) {
                    enclosingDir = parentFile;
                }

                String dirString = enclosingDir.toString();
                // Character.equals against a String is never true, so the else branch always runs;
                // java.io.File normalises the doubled separator it produces.
                if ((new Character(dirString.charAt(dirString.length() - 1))).
                    equals(fileSeparator)) {
                    parentFile = new File(enclosingDir, aFileString);
                } else {
                    parentFile = new File(enclosingDir, fileSeparator+aFileString);
                }
                // A location that is found but lacks the file still falls back to the CLASSPATH
                // search.
                if(parentFile.exists()) {
                    return parentFile.toString();
                } else {
                    return getFullPathFromClassPath( aFileString );
                }

            } else {
                log.println( this,
                          4,
                          "Attempting to locate PatchPro configuration file "+
                          "using the effective CLASSPATH");
                 return getFullPathFromClassPath( aFileString );

            }
        }
        log.println( this,
                  4,
                  "A Uniform Resource locator (URL) for the PatchPro resource\n"+
                  "to locate does not exists.Attempting to locate PatchPro configuration "+
                  "file using CLASSPATH");
         return getFullPathFromClassPath( aFileString );
    }

    /**
     *
     * Attempt to find the resource by parsing the system's "java.class.path"
     * property and looking for the file relative to the directory above
     * each CLASSPATH element. Returns an empty string if it is not found.
     */
    protected String getFullPathFromClassPath(String aFileString){
        String fullFileString = "";
        String fileSeparator = System.getProperty( "file.separator" );
        String pathSeparator = System.getProperty( "path.separator" );
        File parentFile = null;
        File enclosingDir = null;
        StringTokenizer parser = null;

        parser = new StringTokenizer (
                            System.getProperty("java.class.path"),pathSeparator
                                     );

        // Classpath entries are tried in order and the first match wins.
        while(parser.hasMoreTokens()){
            String file = parser.nextToken();
            parentFile = new File(file);
            // A jar entry is replaced by its directory; a directory entry is kept, so in both
            // cases the search starts one level above.
            if (!parentFile.isDirectory()) {
                parentFile = parentFile.getParentFile();
            }
            // Entries too close to the root to have a grandparent are skipped.
            if (parentFile == null ||
                (enclosingDir = parentFile.getParentFile()) == null) {
                continue;
            }
            String dirString = enclosingDir.toString();
            // As above, this comparison of a Character with a String never matches.
            if ((new Character(dirString.charAt(dirString.length() - 1))).
                equals(fileSeparator)) {
                parentFile = new File(enclosingDir, aFileString);
            } else {
                parentFile = new File(enclosingDir, fileSeparator+aFileString);
            }
            if(parentFile.exists()) {
                return parentFile.toString();
            }
        }
        return fullFileString;
    }



    /**
     * Return the Locale for the property-resource bundle.
     */
    public synchronized Locale getLocale() {
        String localeProperty = getProperty("patchpro.locale");
        // Without the property, use the locale determined at construction.
        if (localeProperty == null) {
            localeProperty = localeString;
        }
        // The Locale is rebuilt only when first requested or when the property has changed since
        // the last call.
        if(locale == null ||
           localeString.compareTo(localeProperty) != 0 ){
            localeString = localeProperty;

            // The "_" delimiters are returned as tokens so empty fields such as "en__VAR" can be
            // counted.
            StringTokenizer locToken =
                                new StringTokenizer(localeString,"_",true);
            String tokens[] = new String[3];
            String tok="", save = "";
            int at=0;

            for(int i=0; i<3; i++) {
                tokens[i] = "";
            }

            while(locToken.hasMoreTokens()){
                // Once two fields are filled, the remainder after the next "_" is taken whole as
                // the variant, underscores included.
                if( at==2 && locToken.countTokens() > 0){
                    tok = locToken.nextToken();
                    if(locToken.countTokens() > 0){
                        tok = locToken.nextToken("\t\n\r\f"); //ignore spaces
                    }
                } else {
                    tok=locToken.nextToken();
                }
                if (tok.equals("_")) {
                    // Two "_" in a row, or a leading "_", mean an empty field.
                    if (save.equals("") || save.equals("_")) {
                        tokens[at++] = "";
                    }
                } else {
                    tokens[at++]=tok;
                }
                save=tok;
            }
            // Any field not reached stays "", so "en" gives language "en" with empty country and
            // variant.
            locale=new Locale(tokens[0],tokens[1],tokens[2]);
        }
        return locale;
    }

    /**
     ** This method writes all the entries in this Properties object to the
     ** default logging facility.
     **/
    public void dump() {
         for (Enumeration e = propertyNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            String value = getProperty (name);
            // Never write the SunSolve password to the log.
            if (name.equals("patchpro.sunsolve.passwd")) {
                value = "********";
            }
            log.println( this,
                         7,
                         name + " = " +  value
                       );
        }
    }

    /**
     ** Prints a string representation of this Object for this class.
     **/
    public String toString () {
        return super.toString() + "(" + sccsID + ")";
    }

    /**
     * Get a PatchProProperties object instance that is associated with
     * the default configuration file.
     */
    public static PatchProProperties getInstance() {
        // Not synchronized; concurrent first calls can build separate instances, and a subclass
        // may already have set props.
        if (props == null) {
            props = new PatchProProperties();
        }
        return props;
    }

    /**
     * Free the PatchProProperties singleton instance and all properties
     *  contained in the instance.
     */
    public void freeInstance() {
        // Clears only the static reference; this object and existing holders of it stay intact.
        props = null;
    }
    /**
     * Update the property in the configuration file.
     * @param propertyName <code>String</code> valued property Key.
     * @param propertyValue <code>String</code> valued property value.
     * @exception java.io.FileNotFoundException
     *            If the file is non-existent.
     * @exception java.io.IOException
     *            If an IO error occurs during update.
     * @exception Exception  If the file did not exist and has been created.
     */
    public void update(String propertyName, String propertyValue)
        throws Exception {
        try {

            String lineStr = null;
            String key = null;
            int keyIndex = -1;

            // A null actualConfFile (built from an empty name) throws NullPointerException here.
            if (actualConfFile.exists()) {
                File tmpfile = new File(actualConfFile.getPath() + ".tmp");
                BufferedReader reader = new BufferedReader(new FileReader(actualConfFile));
                FileOutputStream writer = new FileOutputStream(tmpfile);
                PrintStream writerStream = new PrintStream(writer);

                while ( (lineStr = reader.readLine()) != null) {
                    // Keys are matched on the raw text before the first "=", so "key = value" with
                    // spaces, or ":" separators, never match and are copied unchanged.
                    if ( (keyIndex = lineStr.indexOf("=")) > -1) {
                        key = lineStr.substring(0, keyIndex);
                        // Every line with a matching key is rewritten, not just the first.
                        if (key.equals(propertyName)) {
                            StringBuffer buffer = new StringBuffer(key);
                            buffer.append("=")
                                    .append(propertyValue);
                            writerStream.println(buffer.toString());
                            continue;
                        } else {
                            writerStream.println(lineStr);
                        }
                    } else { // comments or empty line
                        writerStream.println(lineStr);
                    }
                }
                // The temporary file is renamed over the original after the writer closes but
                // while the reader is still open.
                writer.close();
                if (!tmpfile.renameTo(actualConfFile))
                    throw new IOException(
                "Error : Failed to update - " + actualConfFile.toString());
                reader.close();
                writerStream.close();
            } else { // file non-existent; create file
                // A missing file is recreated from the in-memory properties, then an Exception is
                // still thrown so callers learn it was created.
                store(new FileOutputStream(actualConfFile),
                      "Created " + actualConfFile.toString());
                throw new Exception(actualConfFile.toString() +
                                    " is non-existent. "  +
                                    "\nCreated " + actualConfFile.toString());
            }
        }
        catch (FileNotFoundException f) {
            throw new FileNotFoundException(
            "Error in updating configuration file\n" +
            f.getMessage()
            );
        }
        catch (IOException i) {
            throw new IOException(
            "Error in updating configuration file\n" + i.getMessage());
        }
    }
    /**
     * This method provides a way for other methods to lock target <filename>.
     * In other words, only one possible occurrence(s) of a synchronized method.
     * Once a <filename>.lock file is created, other similar operations on
     * the same file will result in an Exception indicating that <filename>
     * exists, which in turn signifies that it is currently being updated.
     *
     * @param contents <code>String </code> Null String is allowed.
     *
     */
    public synchronized void lock(String contents )  throws Exception {
        try {
            File lockFile = new File(actualConfFile.getPath() + ".lock");

            // createNewFile is atomic, so only one caller across processes can get the lock; an
            // existing lock file means in use.
            if (!lockFile.createNewFile()) {
                throw new Exception("PatchPro is in use by another process.");
            }
            // The lock file is removed only when the JVM exits normally; nothing else here deletes
            // it.
            lockFile.deleteOnExit();
            FileOutputStream output = new FileOutputStream(lockFile);
            PrintStream writer = new PrintStream (output);
            writer.println(contents);
            output.close();
            writer.close();
        } catch (Exception ex) {
            // Rewrapping keeps only the message and drops the original exception type.
            throw new Exception (ex.getMessage());
        }
     }

    /**
     ** Used to initialize statics. This will be loaded only once.
     **
     ** @param className Name of the class to load.
     ** @return A class of the named type.
     */
    static Class classForName (String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage());
        }
    }
}
