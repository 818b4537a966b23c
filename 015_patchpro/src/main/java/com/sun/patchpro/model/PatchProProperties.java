package com.sun.patchpro.model;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Recorder of PatchPro properties.
 * <p>
 * This class keeps track of properties that control
 * the operation of PatchPro.  PatchPro system properties
 * keys and values are loaded from a configuration file.
 * <p>
 * PatchPro properties are held in memory during execution of PatchPro.
 * A configuration file is checked on loading for the installation
 * directory properties written by the PatchPro setup.
 * <p>
 * To access a property, PatchPro uses java.util.Properties class.  Extensions
 * to the Properties class are provided to allow:
 * <ul>
 * <li>the use of configurations files that may not exist ;
 * <li>saving property changes to non-existent configuration files;
 * </ul>
 * <p>
 * @see java.util.Properties
 * @see com.sun.patchpro.log.PatchProLog
 *
 */
public class PatchProProperties {

	/**
	 * Class loader used to locate PatchPro resources
	 */
    protected ClassLoader cl;

    /* resolve the class loader of this class */
    {
        // The cached Class is static and filled lazily, so only the first instance resolves it;
        // later instances reuse it to find the class loader used by getFullPathFileStr.
        if (patchProPropertiesClass == null) {
            patchProPropertiesClass = classForName("com.sun.patchpro.model.PatchProProperties");
        }
        cl = patchProPropertiesClass.getClassLoader();
    }

	/**
	 * Primary configuration file string
	 */
    private static String primaryConfFileString = "/etc/opt/SUNWppro/etc/patchpro.conf";

	/**
	 * default configuration file string
	 */
    private static String defaultConfFileString = "etc" + System.getProperty("file.separator") + "patchpro.conf";

	/**
	 * Location of PatchPro default configuration properties from PatchPro
	 * archive
	 */
    private static String DEFAULTPROPERTIES = System.getProperty("file.separator") 
    	+ "com" + System.getProperty("file.separator") 
    	+ "sun" + System.getProperty("file.separator") 
    	+ "patchpro" + System.getProperty("file.separator") 
    	+ "conf" + System.getProperty("file.separator") 
    	+ "PatchPro.properties";

	/**
	 * Location of the PatchPro property information from PatchPro archive:
	 * one line "name=flags|description" for each property that users may
	 * show, set or unset, the flags being "public" (listed to users) and
	 * "secret" (value never shown), separated by commas
	 */
    private static String PROPERTYINFO = "/com/sun/patchpro/conf/PatchProPropertyInfo.properties";

	/**
	 * Name of the PatchPro jar file that holds the PatchPro resources
	 */
    private static String PATCHPROJARFILE = "patchpro.jar";

	/**
	 * Properties for the current PatchPro system 
	 * (modified at system initialization).
	 */
    protected static Properties props;

	/**
	 * Singular PatchPropProperties object for the current PatchPro system
	 * (set at system initialization).
	 */
    private static PatchProProperties ppprops;

	/**
	 * Version information
	 */
    private static final String sccsID = "1.27";

	/**
	 * Standard log mechanism
	 */
    protected static PatchProLog log;

	/**
	 * Current locale
	 */
    protected Locale locale = null;


	/**
	 * Current locale string
	 */
    protected String localeString;

	/**
	 * PatchPro configuration file currently in use
	 */
    private File actualConfFile = null;

	/**
	 * Holds the last password line read by the constructor; it is reset to null before the proxy
	 * password is read, so it never carries the first file's value into the second.
	 */
	private String passwd;
	
	static final String NO_INSTALL_ALLOWED = "Policy does not allow installation of patches.";
	static final String KEYSTORE_LOCATION_NOT_DEFINED = "patchpro.security.kslocation is not defined.";
	static final String KEYSTORE_DOES_NOT_EXIST = "patchpro.security.kslocation is defined but the file does not exist.";


    /*
     * Maintain state of all patch types
     */

    private boolean[] interactive = new boolean[2];
    /**
     * Each flag array is indexed 0 for the interactive policy and 1 for the install-only policy,
     * as chosen by setPatchProperties and read back by the may methods.
     */
    private boolean[] singleuser = new boolean[2];
    private boolean[] rebootafter = new boolean[2];
    private boolean[] reconfigafter = new boolean[2];
    private boolean[] rebootimmediate = new boolean[2];
    private boolean[] reconfigimmediate = new boolean[2];
    private boolean[] nonstandard = new boolean[2];
    private boolean[] discontinued = new boolean[2];
    private boolean[] pointpatch = new boolean[2];
    private boolean[] obsolete = new boolean[2];
    private boolean[] standard = new boolean[2];
    private boolean[] noncontract = new boolean[2];
    /**
     * Unlike the other flags, clientroot and clientusr are never cleared in setPatchProperties, so
     * once a policy string sets them they stay true across later reloads of that slot.
     */
    private boolean[] clientroot = new boolean[2];
    private boolean[] clientusr = new boolean[2];


	/**
	 * Cached <code>java.lang.Class</code> object of <code>PatchProProperties</code>
	 * @see Class
	 */
    static Class patchProPropertiesClass;


		
//--------------------------------------------------------------------------------
// protected PatchProProperties(): Constructor
//--------------------------------------------------------------------------------

	/**
	 * PatchProProperties class initialization
	 *
	 * Create an <code>com.sun.patchpro.model.PatchProProperties</code> object using
	 * the properties given in the argument list. 
		 * 
	 * @param propsArg	<code>java.util.Properties <code>
	 */
	protected PatchProProperties(Properties propsArg) {

		// The shared static props is replaced outright, so every other instance sees these
		// properties too.
		props = propsArg;

		// The log must be set here as well, since other methods call log.println and it is static.
		log = PatchProLog.getInstance();
	}



		
//--------------------------------------------------------------------------------
// protected PatchProProperties(): Constructor
//--------------------------------------------------------------------------------

	/**
	 * PatchProProperties class initialization
	 *
	 * Create an <code>com.sun.patchpro.model.PatchProProperties</code> object using
	 * the configuration file defaultConfFileString. 
	 */
	protected PatchProProperties() {

		// The relative default path is resolved against the jar location or CLASSPATH, not the
		// working directory.
		this(defaultConfFileString);

	}

		
//--------------------------------------------------------------------------------
// protected PatchProProperties(): Constructor
//--------------------------------------------------------------------------------

	/**
	 * PatchProProperties class initialization
	 *
	 * Create an <code>com.sun.patchpro.model.PatchProProperties</code> object using
	 * configuration file specified in argument list. If the file name is empty, will
	 * load PatchPro properties from PatchPro jar file so that remaining properties default.
		 * 
	 * @param confFile Path name of configuratino file.
	 */
	protected PatchProProperties(String confFile) {

		// 1 means an empty name was given, so defaults come from the jar resource and no conf
		// file, password file or install checks are used.
		int noFile=0;
		
		// Reuses props left by an earlier instance, so values from that instance survive unless
		// overwritten by the new load; freeInstance clears it.
		if (props == null) {
			props = new Properties();
		}
		log = PatchProLog.getInstance();
		

		// An empty name never touches the file system; actualConfFile stays null, so
		// getConfigDirectory, update and lock would fail on such an instance.
		if (confFile.length() == 0) {
			noFile = 1;
		}

		try {
			File file = null;

			if (noFile == 0) {
				file = new File(confFile);

				if (! file.isAbsolute()) {

					String fileStr = getFullPathFileStr(confFile);

					// getFullPathFileStr returns an empty string for every failure, including when
					// the resource is reached over http.
					if (fileStr.compareTo("") == 0) {
						throw new IOException(
							"\nUnable to locate ..." +
							confFile +
							" file.\n" +
							"Verify that the runtime environment has been setup " +
							"correctly to use PatchPro.\n" +
							"Process terminating!");
					}

					file = new File(fileStr);
					// This branch loads through load(), like the absolute branch below, so the
					// patch type flags are refreshed for relative paths too.
					load(new FileInputStream(file));
					// The default PatchPro configuration property file name
					props.setProperty("patchpro.default.conf.file", fileStr);
				} else {
					// An absolute path is used only when the file already exists; unlike
					// useAlternate it is never created here.
					if (file.exists()) {
						load(new FileInputStream(file)); 
					} else {
						throw new IOException(
							"\nUnable to locate " +
							file +
							".\n" +
							"Verify that the runtime environment has been setup " +
							"correctly to use PatchPro.\n" +
							"Process terminating!");
					}
				}			

				// Recorded before the install directory checks, though any failure below turns
				// into an Error and the object is discarded.
				actualConfFile = file;
				// These three properties are required; patchpro.installdir.ppro in particular is
				// used below to build the password file paths.
				if (getProperty("patchpro.installdir.sdb") == null) 
					throw new IOException("\nA corrupt PatchPro configuration file was detected.\n" +
							"The \"patchpro.installdir.sdb\" property, which was created by the PatchPro setup installation script, is undefined.\n");
				if (getProperty("patchpro.installdir.apcy") == null) 
					throw new IOException("\nA corrupt PatchPro configuration file was detected.\n" +
						"The \"patchpro.installdir.apcy\" property, which was created by the PatchPro setup installation script, is undefined.\n");
				if (getProperty("patchpro.installdir.ppro") == null) 
					throw new IOException("\nA corrupt PatchPro configuration file was detected.\n" +
						"The \"patchpro.installdir.ppro\" property, which was created by the PatchPro setup installation script, is undefined.\n");				

				BufferedReader in = null;
				File sunSolvePasswdFile = null;
				String sunSolvePasswdFileName;
				
				// Handle SunSolve password 
				// When using this material for testing the initial password
				// will be determined by the value of the property test.patchpro.passwd.file
				if ((sunSolvePasswdFileName = props.getProperty("test.patchpro.passwd.file")) == null) {
					// With no test override, the password file sits under the ppro install
					// directory, e.g. installdir /opt/ppro gives /opt/ppro/lib/.sunsolvepw.
					sunSolvePasswdFile = new File(props.getProperty("patchpro.installdir.ppro") + "/lib/.sunsolvepw");
				} else {
					sunSolvePasswdFile = new File(sunSolvePasswdFileName);
				}
				// A missing or unreadable password file is not an error; the property is simply
				// left unset. Only the first line is used.
				if (sunSolvePasswdFile.exists() && sunSolvePasswdFile.canRead()) {										
					in = new BufferedReader(new FileReader(sunSolvePasswdFile));
					passwd = in.readLine();								
					// readLine returns null for an empty file, in which case no property is set.
					if (null != passwd) {
						// Goes through setProperty, so a key named after a patchtype policy would
						// also update the flags; these keys do not match.
						setProperty("patchpro.sunsolve.passwd", passwd);
					}									
				}
				file = null;
				in = null;
				
				// Handle HTTP password
				passwd = null;
				// The proxy password file is always taken from the install directory; the test
				// override applies only to the SunSolve password.
				sunSolvePasswdFile = new File(this.getProperty( "patchpro.installdir.ppro" ) + "/lib/.proxypw");
				if (sunSolvePasswdFile.exists() && sunSolvePasswdFile.canRead()) {										
					in = new BufferedReader(new FileReader(sunSolvePasswdFile));
					passwd = in.readLine();								
					if (null != passwd) {
						setProperty("patchpro.proxy.passwd", passwd);
					}
				}								
				
				
				
				
			} else {
				// Fails inside Properties.load if the resource is not on the class path; that
				// failure is not an IOException and so is not wrapped below.
				load(getClass().getResourceAsStream(DEFAULTPROPERTIES));
			}

		} catch (IOException e) {
			// All load problems become an Error, so callers of the constructor and getInstance get
			// no checked exception to handle.
			throw new Error("PatchProProperties(): " +
				"Problem detected while defining PatchPro properties." + e.getMessage());
		}

		// Locale

		localeString = getProperty("patchpro.locale"); //value of property patchpro.locale
		
		// Only this instance's localeString gets the fallback; the patchpro.locale property itself
		// is left unset.
		if ((localeString == null) || (localeString.length() == 0)) {			
			localeString = Locale.getDefault().toString();
			// Locale.toString can return an empty string for the root locale; "C" is used then.
			if (!(localeString.length() > 0)) {				
				localeString = "C";				
			}			
		}

		// The last constructed instance becomes the singleton, even when built directly instead of
		// through getInstance.
		ppprops = this;

	}


	/**
	 * getFullPathfileStr(String) - creates a full path filename
	 * @param fileName - file name to locate
	 * @return String	 - full path filename
	 */
	protected String getFullPathFileStr(String fileName) {
		String fullPath = "";
		String fileSeparator = System.getProperty("file.separator");		
		String urlPathStr = null;
		String patchProPathStr = null;
		StringTokenizer st = null;	
		URL url = null;
		StringBuffer srcStr = null;
					
		// DEFAULTPROPERTIES starts with a file separator; the leading character is dropped because
		// ClassLoader.getResource takes names without a leading slash.
		srcStr = new StringBuffer(DEFAULTPROPERTIES);
		// Note this builds the resource name with the platform file separator, so the lookup
		// matches only where that separator is a slash.
		url = cl.getResource(srcStr.substring(1));

		if (url != null){
			/* Parse URL to get the protocol type
			   and resource file location.		   */
			st = new StringTokenizer(url.getFile(),":!");
			// A URL file part is split on ':' and '!', so a jar URL path such as
			// "file:/opt/lib/patchpro.jar!/com/..." yields "file", then "/opt/lib/patchpro.jar".
			if (st.hasMoreTokens()) {
				urlPathStr = st.nextToken();
			} else {
				/* 	The URL has no parts.				*
				 *	Attempt to locate the 				*
				 *     PatchPro configuration file using	*
				 *     effective CLASSPATH.							*/	

				log.println(this, 4, "Attempting to locate PatchPro configuration file " +
							"using the effective CLASSPATH");
				return getFullPathFromClassPath(fileName);
			}

			// With "file" first, the resource is inside a jar and the next token is the jar's
			// path.
			if (urlPathStr.compareTo("file") == 0) {
				/* Get the actual location of the PatchPro	*
				   resource.							*/
				if (st.hasMoreTokens()) {
					patchProPathStr = st.nextToken();
				} else {
					/*
					 * 	Unexpected URL format detected		*
					 * 	<path> part of PatchPro resource path	*
					 * 	is unavailable.					*
					 *	Attempt to locate the PatchPro	*
					 *     configuration file using the	*
					 *     effective CLASSPATH.							*/	

					log.println(this, 4, "Unexpected URL format detected.\n" +
								"Expected <path> part to PatchPro resource is unavailable.\n" +
								"Attempting to locate PatchPro configuration file " +
								"using the effective CLASSPATH");
					return getFullPathFromClassPath(fileName);
				}
			} else if (urlPathStr.compareTo("http") == 0) {
				/*	The resource has not been located 	*
				 *  on the local host.					*
				 *	Unexpected URL format detected.		*
				 * 	Protocol type 'file' is expected.	*   
				 *******************************************/

				log.println(this, 3, "Unexpected URL format detected.\n" +
							"Protocol type \"file\" was expected instead of " +
							urlPathStr + "\n" +
							"Ensure that the class path to the local " +  
							"\"patchpro.jar\" file precedes all other possible" +
							" class paths that can access PatchPro resources.");

				// Returning the empty string makes the constructor throw its "Unable to locate"
				// IOException.
				return(fullPath);
			} else 
				 patchProPathStr = urlPathStr;
				 
				 
			// When the first token was neither "file" nor "http", it is a plain directory path and
			// is used as is.
			StringBuffer sb = new StringBuffer(patchProPathStr);
			// A separate path part must name the PatchPro jar file
			if (urlPathStr.compareTo(patchProPathStr) != 0) {				
				// Only a path ending in patchpro.jar is trusted; e.g. "/opt/lib/other.jar" falls
				// back to the CLASSPATH search.
				if ( patchProPathStr.length() < PATCHPROJARFILE.length() ||
					sb.substring(patchProPathStr.length() - PATCHPROJARFILE.length()).
						compareTo(PATCHPROJARFILE) != 0) {
					/*	PatchPro resource found but not in the							*
					 *	PatchPro jar file.												*
					 * 	Attempt to locate the PatchPro configuration file using the	*
					 * 	effective CLASSPATH.										*/	

					log.println(this, 4, "PatchPro resource found but not in the \"patchpro.jar\" file." + 
								"Attempting to locate PatchPro configuration file " +
								"using the effective CLASSPATH");

					return getFullPathFromClassPath(fileName);
				}
			}


			/* create a full path filename from the resource path and the filename.		 *
			 * The PatchPro resource is assumed to be in a directory immediately below	 *
			 * the directory that belongs to the same parent that contains the conf file.*
			 **************************************************************************/

			File f1 = new File(sb.toString());
			// The File defined by f1 is a file and not a directory.
			File resourceDir = f1.getParentFile();
			// resourceDir is the directory below the one sought.
			f1 = resourceDir.getParentFile();
			// The File defined by f1 is now the one sought.
			if (f1 == null) {
				// No parent directory; use the resource directory itself
				f1 = resourceDir;
			}		
			// The conf file is sought in the parent of the directory holding the jar, e.g. jar
			// /opt/ppro/lib/patchpro.jar gives /opt/ppro/etc/patchpro.conf for the name
			// etc/patchpro.conf.
			String tmpPath = f1.toString();												
			//check f1.last = filesepar
			Character c = new Character(tmpPath.charAt(tmpPath.length()-1));
			// A Character never equals a String, so this test is always false and the else branch
			// always runs; File tolerates the doubled separator it may add.
			if (c.equals(fileSeparator)) {
				f1 = new File(f1,fileName);	//do not need fileSeparator "/tmp/"
			} else {
				f1 = new File(f1,fileSeparator + fileName); //need fileSeparator "/tmp/"
			}
			//check if f1 exists or not
			if (f1 != null && f1.exists()) {
				fullPath = f1.toString();
			} else {
				/**********************************************************************
				 * The PatchPro resource path is unavailable.						*		
				 * Attempt to locate the PatchPro configuration file using different	*
				 * means.														*		
				 *********************************************************************/
				fullPath = getFullPathFromClassPath(fileName);
			}
		} else {
			/**********************************************************************
			 * A URL to the corresponding PatchPro resource is unavailable.	*
			 * Attempt to locate the PatchPro configuration file using different	*
			 * means.														*
			 *********************************************************************/
			log.println(this, 4, "A Uniform Resource locator (URL) for the PatchPro resource\n"
				+ "to locate does not exists." +
				"Attempting to locate PatchPro configuration file using CLASSPATH");
			fullPath = getFullPathFromClassPath(fileName);
		}
		return(fullPath);
	}

	
	/**
	 * Searches all paths specified by the effective CLASSPATH variable to 
	 * locate patchpro.conf.
	 * @param fileName filename to search for.
	 * @return full path filename, or an empty string if not found
	 */
	 protected String getFullPathFromClassPath(String fileName) {
		// The empty string signals not found, which callers treat as failure.
		String fullPath = ""; 
		String fileSeparator = System.getProperty("file.separator");
		String pathSeparator = System.getProperty("path.separator");
												
		/**********************************************************************
		 * Attempt to locate the patchpro.conf file using the effective CLASSPATH.	*
		 *														*							
		 *********************************************************************/

		StringTokenizer localSt = 
			new StringTokenizer(System.getProperty("java.class.path"), pathSeparator);


		String patchProPathStr = "";
		File f2;

		while (localSt.hasMoreTokens()) {
		patchProPathStr = localSt.nextToken();
		// A directory entry is used as is; a jar or file entry is replaced by its own directory
		// before stepping up once more.
		f2 = new File(patchProPathStr);
		if (! f2.isDirectory()) {
		//if the path in the File is a file (not a directory), then let f2 = the parentFile
			f2 = f2.getParentFile();
		}
		// The search looks one level above each entry, matching the layout used for the jar, e.g.
		// /opt/ppro/lib/patchpro.jar checks /opt/ppro/etc/patchpro.conf.
		f2 = f2.getParentFile();
		// Entries with no parent, such as a bare relative jar name, are skipped.
		if (f2 == null) {
		continue;
		}
		String tmpPath2 = f2.toString(); 
		Character c2 = new Character(tmpPath2.charAt(tmpPath2.length()-1));
		// Always false for the same reason as in getFullPathFileStr, so a separator is always
		// prepended.
		if (c2.equals(fileSeparator)) {
		f2 = new File (f2, fileName);
		} else {
		f2 = new File (f2, fileSeparator + fileName); 
		}
		if (f2 != null && f2.exists()) {	
			fullPath = f2.toString();
			// The first matching CLASSPATH entry wins, so entry order decides which conf file is
			// used.
			break;
		}
		}
		return fullPath;
		}


//--------------------------------------------------------------------------------
// public synchronized Object setProperty(String, String): Set a property key and value
//--------------------------------------------------------------------------------

	/**
	 * Set the property <code>key</code> to have the value <code>value</code>
	 * in the PatchPro system's property list.  The  property value is written
	 * to the current <code>PatchProProperties</code> object list of properties.
	 * It is not written back to the configuration file used to initialize
	 * the list of PatchPro properties.
	 *
	 * @param key Key to property to be set.
	 * @param value Value being assigned to this property.
	 * @see Properties#setProperty(java.lang.String, java.lang.String)
	 */
	public synchronized Object setProperty(String key, String value) {
		// Keep the patch type flags in step with the policy properties
		if (key.compareTo("patchpro.install.types") == 0) {
			// true selects slot 0, the interactive policy; false selects slot 1, the install-only
			// policy.
			setPatchProperties(true, value);
		} else if (key.compareTo("patchpro.patch.install.patchtype") == 0) {
			setPatchProperties(false, value);
		}
		// Returns the previous value or null, as Properties.setProperty does.
		return props.setProperty(key, value);
	}
	

//--------------------------------------------------------------------------------
// public synchronized Enumeration propertynames(): List the property keys
//--------------------------------------------------------------------------------
	public Enumeration propertyNames() {
		// Includes keys from any defaults of the shared Properties.
		return props.propertyNames();
	}
	

//--------------------------------------------------------------------------------
// public void load(InputStream): Load property keys and values
//--------------------------------------------------------------------------------
	public void load(InputStream inStream) throws IOException {
		// Loaded values merge into the shared props, so keys not in the stream keep their earlier
		// values.
		props.load(inStream);
		// postprocess the interactive and install patch types after reading in properties from file
		setPatchProperties(true, getProperty(
				"patchpro.install.types", ""));
		// Both slots are rebuilt from the merged properties; an absent key gives an empty string,
		// which clears that slot's flags.
		setPatchProperties(false, getProperty(
				"patchpro.patch.install.patchtype", ""));	
	}
	

//--------------------------------------------------------------------------------
// public void list(PrintStream)
//--------------------------------------------------------------------------------
	public void list(PrintStream out) {
		// Writes the shared properties unmasked, password keys included, unlike dump.
		props.list(out);
	}


//--------------------------------------------------------------------------------
// public void list(PrintWriter)
//--------------------------------------------------------------------------------
	public void list(PrintWriter out) {
		props.list(out);
	}


//--------------------------------------------------------------------------------
// public void save(OutputStream, String)
//--------------------------------------------------------------------------------
	public void save(OutputStream out, String header) {
		// Properties.save ignores write errors; store reports them.
		props.save(out, header);
	}


//--------------------------------------------------------------------------------
// public void store(OutputStream, String)
//--------------------------------------------------------------------------------
	public void store(OutputStream out, String header) throws IOException {
		props.store(out, header);
	}
		

//--------------------------------------------------------------------------------
// public String getProperty(String)
//--------------------------------------------------------------------------------
	public String getProperty(String key) {
		// Reads the shared static props, so all instances see the same values.
		return props.getProperty(key);
	}
	

//--------------------------------------------------------------------------------
// public String getProperty(String, String)
//--------------------------------------------------------------------------------
	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
	
		
//--------------------------------------------------------------------------------
// public synchronized Object setProperty(String, String, String): Set a property value
//--------------------------------------------------------------------------------

	/**
	 * Set the property <code>key</code> to have the value <code>value</code>
	 * in the PatchPro system's property list.  The  property value is written
	 * to the current <code>PatchProProperties</code> object list of properties.
	 * However, it is saved to a tagged PatchPro property.  If <code>key</code>
	 * begins with "patchpro." then "patchpro." is followed by <code>keyRoot</code> 
	 * and the properties suffix.  It is not written back to any
	 * configuration files.
	 *
	 * @param keyRoot Key root prefix.
	 * @param key Key to property to be set.
	 * @param value Value being assigned to this property.
	 * @see Properties#setProperty(java.lang.String, java.lang.String)
	 */
	public synchronized Object setProperty(String keyRoot, String key, String value) {
	
		String tmpKey;
												
		// Only a key starting with "patchpro." is tagged. substring(8) keeps the dot, e.g. root
		// "host1" and key "patchpro.locale" give "patchpro.host1.locale".
		if (key.indexOf("patchpro.") == 0) {
			// The three-argument setProperty bypasses the patchtype flag update done by the
			// two-argument version.
			tmpKey = new String("patchpro." + keyRoot + key.substring(8));
		} else {
			tmpKey = key;
		}
		return props.setProperty(tmpKey, value);
		
	}


//--------------------------------------------------------------------------------
// public synchronized void setHostSpecificProperty(String, String, String): Set a property for one host
//--------------------------------------------------------------------------------

	/**
	 * Set the property <code>key</code> for the host with address <code>host</code> only.
	 * As with setProperty(keyRoot, key, value), "patchpro.x.y" is kept as
	 * "patchpro.host.x.y", the name that HostSpecificProperties looks up first for that
	 * host. It is not written back to any configuration files.
	 *
	 * @param host Address of the host.
	 * @param key Key to property to be set.
	 * @param value Value being assigned to this property.
	 */
	public synchronized void setHostSpecificProperty(String host, String key, String value) {
		setProperty(host, key, value);
	}


//--------------------------------------------------------------------------------
// public synchronized void setClassSpecificProperty(String, String, String): Set a property for a host type
//--------------------------------------------------------------------------------

	/**
	 * Set the property <code>key</code> for the hosts of type <code>hostClass</code> only.
	 * As with setProperty(keyRoot, key, value), "patchpro.x.y" is kept as
	 * "patchpro.hostClass.x.y", the name that HostSpecificProperties looks up for a host
	 * of that type. It is not written back to any configuration files.
	 *
	 * @param hostClass Type of the hosts.
	 * @param key Key to property to be set.
	 * @param value Value being assigned to this property.
	 */
	public synchronized void setClassSpecificProperty(String hostClass, String key, String value) {
		setProperty(hostClass, key, value);
	}


//--------------------------------------------------------------------------------
// public PatchProProperties getHostSpecificProperties(ReadOnlyHost): Get host specific property cache
//--------------------------------------------------------------------------------

	public synchronized PatchProProperties getHostSpecificProperties(ReadOnlyHost host) {

		// The host view is built over the same shared props and the current localeString.
		return new HostSpecificProperties(localeString, host, props);

	}


//--------------------------------------------------------------------------------
// public synchronized Locale getLocale(): Return current locale  for host and target host
//--------------------------------------------------------------------------------

		public synchronized Locale getLocale() {

		// If patchpro.locale is unset, the fallback set by the constructor is used; it is not
		// stored as the property.
		if (locale == null || (localeString.compareTo(getProperty("patchpro.locale", localeString)) != 0)) {
			localeString = getProperty("patchpro.locale", localeString);

			// Delimiters are returned as tokens so empty parts can be counted, e.g. "en__POSIX"
			// gives language "en", empty country and variant "POSIX".
			StringTokenizer tokens = new StringTokenizer(localeString, "_", true);
			String[] pieces = { "", "", "" };
			String token, last = "";
			int located = 0;
			while( tokens.hasMoreTokens() ) {
				// Once two parts are read, the rest after the next '_' is taken whole as the
				// variant, so "de_DE_PREEURO_X" gives variant "PREEURO_X".
				if (located == 2 && tokens.countTokens() > 0) {
					token = tokens.nextToken(); // fetches delimiter
					if (tokens.countTokens() > 0) {
						// Changing the delimiters lets the variant keep its underscores.
						token = tokens.nextToken("\t\n\r\f");
					}
				} else {
					token = tokens.nextToken();
				}
				if( token.equals( "_" ) ) {
					// A leading or doubled '_' stands for an empty part; more than three parts
					// overflow pieces and throw ArrayIndexOutOfBoundsException.
					if( last.equals( "" ) || last.equals( "_" ) ) {
						pieces[ located++ ] = "";
					}
				} else {
					pieces[ located++ ] = token;
				}
				last = token;
			}

			// Unset pieces stay empty, e.g. "fr" gives language "fr" with empty country and
			// variant.
			locale = new Locale(pieces[ 0 ], pieces[ 1 ], pieces[ 2 ]);

		} 


			return locale;
		
	}

//--------------------------------------------------------------------------------
// public void useAlternate(): Use an alternate configuration file.
//--------------------------------------------------------------------------------

	public void useAlternate(String confFile) throws IOException {
	
		// If confFile is not an absolute path, use the location of the
		// current configuration file

		File file = new File(confFile);

		// Relative names resolve beside the current conf file, so actualConfFile must already be
		// set.
		if (! file.isAbsolute()) {
			file = new File(getConfigDirectory(), confFile);
		} 

		// An existing file is merged into the shared props; a new empty file loads nothing and
		// leaves current values in place.
		if (file.exists()) {
			// use this alternate configuration file to load and save
		 	// property changes
			load(new FileInputStream(file));
		} else {
			// create a file for this PatchPro configurations 
			// and use it to load and save property changes
			file.createNewFile();
		}

		// Later update and lock calls act on this file.
		actualConfFile = file;
		
	}
		
//--------------------------------------------------------------------------------
// public void dump(): dump the list of properties in this object.
//--------------------------------------------------------------------------------

	/**
	 * Output the list of properties for this object to the PatchPro log.
	 * This method consists of invoking the PatchPro log <code> println</code> method.
	 */
	public void dump() {
	
		// propertyNames also includes default keys, which is why getProperty is used for each
		// value.
		Enumeration keys = props.propertyNames();	

		while (keys.hasMoreElements()) {

			String key = (String) keys.nextElement();
			String value = props.getProperty(key);
			// Keep passwords out of the log
			if (key.indexOf("passwd") != -1) {
				// Any key containing "passwd" is masked, covering both the SunSolve and proxy
				// password keys.
				value = "********";
			}
			// Level 7 is used for this detail.
			log.println(this, 7, key + " = " + value);

		}
	}


//--------------------------------------------------------------------------------
// public String toString(): Revision number and ID
//--------------------------------------------------------------------------------

	/**
	 * Returns the properties followed by the SCCS revision number
	 * of this class in parentheses.
	 */

	public String toString() {

		// sccsID is a fixed version string defined in this class.
		return props.toString() + "(" + sccsID + ")";

	}


//--------------------------------------------------------------------------------
// public File getConfigDirectory(): 
//--------------------------------------------------------------------------------

	public File getConfigDirectory() {

		// Throws NullPointerException on an instance built from an empty name, where no conf file
		// is set.
		return actualConfFile.getParentFile();

	}

//--------------------------------------------------------------------------------
// public static PatchProProperties getInstance(): 
//--------------------------------------------------------------------------------

	public static PatchProProperties getInstance() {

		String confFile = null;

		// The fixed primary path wins whenever it is readable; otherwise the relative default is
		// searched for.
		File f = new File(primaryConfFileString);
		if (f.canRead()) {
			confFile = primaryConfFileString;
		} else { 
			confFile = defaultConfFileString;
		}
		
		// The path choice above is computed on every call but used only when no instance exists
		// yet.
		if (props == null || ppprops == null) {
			ppprops = new PatchProProperties(confFile);
		}
		// Not synchronized, so two first calls at once can build two instances; the last built
		// wins.
		return ppprops;

	}

//--------------------------------------------------------------------------------
// public static PatchProProperties getInstance(String): 
//--------------------------------------------------------------------------------

	public static PatchProProperties getInstance(String confFile_) {

		String confFile = confFile_;
		
		// The argument is ignored once an instance exists; freeInstance must be called first to
		// load a different file.
		if (props == null || ppprops == null) {
			ppprops = new PatchProProperties(confFile);
		}
		return ppprops;

	}

//--------------------------------------------------------------------------------
// public static void freeInstance(): 
//--------------------------------------------------------------------------------

	public static void freeInstance() {

		// Both are cleared so the next getInstance rebuilds from a file instead of merging into
		// old props.
		ppprops = null;
		props = null;

	}

//-------------------------------------------------------------------------------
//public synchronized void update(String, String): update an existing property or
//add it to the configuration file.  
//----------------------------------------------------------------------------------

 	public synchronized void update(String key, String value) throws PatchPropertyException {

		try {

			// Only an existing file is edited line by line; a missing one is written from all
			// current props and then reported by an exception.
			if (actualConfFile.exists()) {

				// Writes to a sibling ".tmp" file and renames it over the original, so a failed
				// rewrite leaves the original intact.
				File rprop = new File(actualConfFile.getPath() + ".tmp");
				BufferedReader bf = new BufferedReader(new FileReader(actualConfFile));
				FileOutputStream fos = new FileOutputStream(rprop);
				PrintStream fos_print = new PrintStream(fos);
				String readb_line;
				int location;
				boolean searchb = false;
				while ( (readb_line = bf.readLine()) != null) {
					// The key is everything before the first '=', compared exactly, so "key = v"
					// with spaces does not match "key" and a new line is added.
					location = readb_line.indexOf("=");

					if ( location > -1)  {
						String my_key = readb_line.substring(0, location);
						// Every matching line is replaced, so duplicate keys all get the new
						// value.
						if (my_key.equals(key)) {
							StringBuffer sb = new StringBuffer(my_key);
							sb.append("=").append(value);
							fos_print.println(sb.toString());
							searchb = true;
						} else {
							fos_print.println(readb_line);
						}
					} else {
						//just write to output stream if the formatting is no proper...
						fos_print.println(readb_line);
					}
				}

				// Appended at the end when no line matched.
				if (!searchb) { //property is not there, we need to add the property
						StringBuffer sb = new StringBuffer(key);
						sb.append("=").append(value);
						fos_print.println(sb.toString());
					}  

				// Closed before the rename so all output is flushed to the temp file first.
				fos.close();

				// renameTo onto an existing file can fail on some platforms, which is reported as
				// an update error.
				if (!rprop.renameTo(actualConfFile)) {
					throw new IOException("Error : Failed to update - " + actualConfFile.toString());
				}

				bf.close();
				fos_print.close();

			} else {
			
				// The in-memory props are not updated by update; only this branch writes them.
				props.store(new FileOutputStream(actualConfFile),  "Created " + actualConfFile.toString());
				throw new PatchPropertyException(actualConfFile.toString() + " is non-existent. " + "\nCreated " + actualConfFile.toString());
			
			}

		} catch(IOException ioe) {
			throw new PatchPropertyException("Error in updating configuration file\n" + ioe.getMessage());
		}

	}

//--------------------------------------------------------------------------------
// public synchronized void unUpdateProperty(String): remove a property from the
// configuration file, so that its default applies again.
//--------------------------------------------------------------------------------

	public synchronized void unUpdateProperty(String key) throws PatchPropertyException {

		// Only a property described in the property information can be unset.
		getPropertyInfo(key);
		props.remove(key);

		// Nothing is stored for the key when there is no configuration file.
		if (!actualConfFile.exists()) {
			return;
		}
		try {
			// As in update, the lines go to a ".tmp" file that is renamed over the original;
			// every line that sets the key is left out.
			File rprop = new File(actualConfFile.getPath() + ".tmp");
			BufferedReader bf = new BufferedReader(new FileReader(actualConfFile));
			PrintStream fos_print = new PrintStream(new FileOutputStream(rprop));
			String readb_line;
			while ( (readb_line = bf.readLine()) != null) {
				int location = readb_line.indexOf("=");
				if (location < 0 || !readb_line.substring(0, location).equals(key)) {
					fos_print.println(readb_line);
				}
			}
			bf.close();
			fos_print.close();

			if (!rprop.renameTo(actualConfFile)) {
				throw new IOException("Error : Failed to update - " + actualConfFile.toString());
			}
		} catch(IOException ioe) {
			throw new PatchPropertyException("Error in updating configuration file\n" + ioe.getMessage());
		}
	}

//--------------------------------------------------------------------------------
// public PropertyInfo getPropertyInfo(String): describe a property
//--------------------------------------------------------------------------------

	/**
	 * Describes a property named in the property information: its current value, its
	 * default from the PatchPro archive, its flags and its description.
	 *
	 * @param key Key to the property.
	 * @return PropertyInfo of the property.
	 * @throws PatchPropertyNotFoundException if the property information does not name it.
	 */
	public PropertyInfo getPropertyInfo(String key) throws PatchPropertyNotFoundException {

		String info = loadResource(PROPERTYINFO).getProperty(key);
		if (info == null) {
			throw new PatchPropertyNotFoundException("Unknown property: " + key);
		}
		// "flags|description", e.g. "public,secret|Password of the web proxy user"
		int bar = info.indexOf('|');
		String flags = (bar < 0) ? info : info.substring(0, bar);
		String description = (bar < 0) ? key : info.substring(bar + 1);

		return new PropertyInfo(key, getProperty(key),
			loadResource(DEFAULTPROPERTIES).getProperty(key),
			flags.indexOf("public") != -1, flags.indexOf("secret") != -1, description);
	}

//--------------------------------------------------------------------------------
// public PropertyInfo[] getAllPropertyInfos(): describe all properties
//--------------------------------------------------------------------------------

	/**
	 * Describes every property named in the property information.
	 *
	 * @return PropertyInfo of each property, in no particular order.
	 */
	public PropertyInfo[] getAllPropertyInfos() throws PatchPropertyNotFoundException {

		Properties infos = loadResource(PROPERTYINFO);
		PropertyInfo[] all = new PropertyInfo[infos.size()];
		int i = 0;
		for (Enumeration keys = infos.propertyNames(); keys.hasMoreElements(); ) {
			all[i++] = getPropertyInfo((String) keys.nextElement());
		}
		return all;
	}

	/**
	 * Loads a properties resource of the PatchPro archive; a missing resource gives no
	 * properties. As in the constructor, a read problem becomes an Error.
	 */
	private static Properties loadResource(String name) {

		Properties resource = new Properties();
		InputStream in = PatchProProperties.class.getResourceAsStream(name);
		if (in != null) {
			try {
				resource.load(in);
				in.close();
			} catch (IOException e) {
				throw new Error("PatchProProperties: " +
					"Problem detected while reading " + name + ". " + e.getMessage());
			}
		}
		return resource;
	}

//--------------------------------------------------------------------------------
// public synchronized void lock(). Create a lock file
//--------------------------------------------------------------------------------

	public synchronized void lock(String msg) throws Exception {
		
		try {

			// The lock file sits beside the conf file, e.g. patchpro.conf.lock.
			String s = actualConfFile.getPath() + ".lock";
			File lfile = new File(s);
			// createNewFile is atomic, so only one process can create the lock; an existing lock,
			// even a stale one from a crash, means in use.
			boolean status = lfile.createNewFile();
			if(!status) {
				throw new Exception("PatchPro is in use by another process.");			
			}
			// Removed when the JVM exits normally, releasing the lock.
			lfile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(lfile);
			PrintStream fosPrint = new PrintStream(fos);
			fosPrint.println(msg);
			fos.close();
			fosPrint.close();

		} catch(Exception e) {
			// Rewrapping keeps only the message; the original type and stack are lost.
			throw new Exception(e.getMessage());
		}
	}

	//--------------------------------------------------------------------------------
	 /**
	 * Is the patch installation allowed according to the policy?
	 * Decide before installation is started to give the user a chance to
	 * choose a different option if this is interactive.
	 * return true if we are allowed to install, otherwise return false
	 */
	public boolean installIsAllowed(boolean interactive) {
		boolean ok = false;

		// Only the interactive policy counts the "interactive" category as allowing installation.
		if (interactive) {
			// Categories are additive.  If one returns true, ok will return true
			if( this.mayStandard(interactive) ||
				this.maySingleuser(interactive) || 
				this.mayReconfigafter(interactive) ||
				this.mayRebootafter(interactive) ||
				this.mayReconfigimmediate(interactive) ||
				this.mayRebootimmediate(interactive) ||
				this.mayInteractive(interactive) ) {
				ok = true;
			}					
		} else {
			// Categories are additive.  If one returns true, ok will return true
			if( this.mayStandard(interactive) ||
				this.maySingleuser(interactive) || 
				this.mayReconfigafter(interactive) ||
				this.mayRebootafter(interactive) ||
				this.mayReconfigimmediate(interactive) ||
				this.mayRebootimmediate(interactive) ) {
				ok = true;
			}					
		}

		// Logged at level 7, not raised; the caller decides what to do with false.
		if (!ok) {
			log.println(this, 7, NO_INSTALL_ALLOWED);
		}
		
		// Debug output goes to standard output, not the log.
		if ("true".equals(getProperty("patchpro.debug"))) {
			if (interactive) {
				System.out.println("Parse(patchpro.install.types) -> \"" + getProperty("patchpro.install.types") + "\"");
			} else {
				System.out.println("Parse(patchpro.patch.install.patchtype) -> \"" + getProperty("patchpro.patch.install.patchtype") + "\"");
			}
		}
		
		return ok;
	}
	
	public boolean installAuthenticationRequired() {
		// Authentication is required unless the property is set to something other than "true";
		// absent means required.
		return (getProperty("patchpro.patch.install.authenticate", "true").equals("true")? true : false );
	}

	public boolean downloadAuthenticationRequired() {
		return (getProperty("patchpro.patch.download.authenticate", "true").equals("true")? true : false );
	}


	/**
	 * Only existence is checked, not that the file is readable or a valid keystore.
	 */
	public boolean keystoreIsPresent() {
		boolean ok = true;
		String location = getProperty( "patchpro.security.kslocation");
		
		if (location == null) {
			ok = false;
			// Both failures log at level 2 and return false rather than throw.
			log.println(this, 2, KEYSTORE_LOCATION_NOT_DEFINED);
		} else {
			File f = new File (location);
			if (!f.exists()) {
				ok = false;
				log.println(this, 2, KEYSTORE_DOES_NOT_EXIST);
			}
		}
		
		return ok;
	}

	/*
	 * Examine a policy setting that allows the user to switch policies between
	 * interactive patch list installations and install only patch lists
	 */
    protected void setPatchProperties(boolean inInteractive, String value) {
		// The collected tokens are not used after the loop.
		Vector patches = new Vector();

		// 0 is the interactive slot and 1 the install-only slot, as throughout the flag arrays.
		int whichInteractive = (inInteractive ? 0 : 1);

		interactive[whichInteractive] = false;
		singleuser[whichInteractive] = false;
		rebootafter[whichInteractive] = false;
		reconfigafter[whichInteractive] = false;
		rebootimmediate[whichInteractive] = false;
		reconfigimmediate[whichInteractive] = false;
		nonstandard[whichInteractive] = false;
		discontinued[whichInteractive] = false;
		pointpatch[whichInteractive] = false;
		obsolete[whichInteractive] = false;
		standard[whichInteractive] = false;		

		// An empty value leaves the listed flags cleared, so nothing is allowed for that slot.
		// Tokens are colon separated and matched exactly, e.g. "standard:rebootafter".
		if (value.length() > 0) {
			StringTokenizer choices = new StringTokenizer(value, ":");
			while (choices.hasMoreTokens()) {
				String tmp = choices.nextToken();
				patches.add(tmp);
				if (tmp.equals("standard"))
					standard[whichInteractive] = true;
				if (tmp.equals("singleuser"))
					singleuser[whichInteractive] = true;
				if (tmp.equals("reconfigafter"))
					reconfigafter[whichInteractive] = true;
				if (tmp.equals("rebootafter"))
					rebootafter[whichInteractive] = true;
				if (tmp.equals("reconfigimmediate"))
					reconfigimmediate[whichInteractive] = true;
				if (tmp.equals("rebootimmediate"))
					rebootimmediate[whichInteractive] = true;
				if (tmp.equals("interactive"))
					interactive[whichInteractive] = true;
				if (tmp.equals("nonstandard"))
					nonstandard[whichInteractive] = true;
				if (tmp.equals("discontinued"))
					discontinued[whichInteractive] = true;
				if (tmp.equals("pointpatch"))
					pointpatch[whichInteractive] = true;
				if (tmp.equals("obsolete"))
					obsolete[whichInteractive] = true;
				if (tmp.equals("clientroot"))
					clientroot[whichInteractive] = true;
				if (tmp.equals("clientusr"))
					clientusr[whichInteractive] = true;
				if (tmp.equals("noncontract"))
					noncontract[whichInteractive] = true;
			}
		}
	}
    
    public boolean mayStandard(boolean interactive) {
		return (interactive ? standard[0] : standard[1]);
	}
	
	public boolean mayRebootafter(boolean interactive) {
		return (interactive ? rebootafter[0] : rebootafter[1]);
	}

	public boolean mayReconfigafter(boolean interactive) {
		return (interactive ? reconfigafter[0] : reconfigafter[1]);
	}

	public boolean mayRebootimmediate(boolean interactive) {
		return (interactive ? rebootimmediate[0] : rebootimmediate[1]);
	}

	public boolean mayReconfigimmediate(boolean interactive) {
		return (interactive ? reconfigimmediate[0] : reconfigimmediate[1]);
	}

	public boolean mayInteractive(boolean interactive) {
		return (interactive ? this.interactive[0] : this.interactive[1]);
	}

	public boolean maySingleuser(boolean interactive) {
		return (interactive ? singleuser[0] : singleuser[1]);
	}
	
	public boolean mayNonstandard(boolean interactive) {
		return (interactive ? nonstandard[0] : nonstandard[1]);
	}

	public boolean mayDiscontinued(boolean interactive) {
		return (interactive ? discontinued[0] : discontinued[1]);
	}

	public boolean mayPointpatch(boolean interactive) {
		return (interactive ? pointpatch[0] : pointpatch[1]);
	}

	public boolean mayObsolete(boolean interactive) {
		return (interactive ? obsolete[0] : obsolete[1]);
	}



	/**
	 * Turns the checked ClassNotFoundException into an Error so the instance initializer can call
	 * it.
	 */
	static Class classForName(String v) {

		try {
			return Class.forName(v);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
