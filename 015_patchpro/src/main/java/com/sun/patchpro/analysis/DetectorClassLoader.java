package com.sun.patchpro.analysis;

import com.sun.patchpro.log.PatchProLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureClassLoader;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**

   Specialized ClassLoader which loads classes and resources from
   a jar file of dynamically loaded classes and resources, or from
   class files in the file system.

   By default the jar file /tmp/pprodetectors.jar is used.
*/

public class DetectorClassLoader extends SecureClassLoader {

    /**
     * Either a jar file or a directory root that holds class files laid out by package.
     */
    private File classSource = null;
    private boolean isJarFile;
    private PatchProLog log;

    private JarFile jarFile = null;
    private Enumeration jarFileEntries = null;

    /**
     * The given loader becomes the parent. The other constructors use the default parent of
     * SecureClassLoader.
     */
    public DetectorClassLoader(File fname, ClassLoader loader) {
	super(loader);
        log = PatchProLog.getInstance();
        
	classSource = fname;
	setSourceType(classSource);
    }

    public DetectorClassLoader(File filePath) {
        log = PatchProLog.getInstance();
        classSource = filePath;
        setSourceType(classSource);
    }

    /**
       By default, set the source to be the jar file
    */
    public DetectorClassLoader() {
        log = PatchProLog.getInstance();
        classSource = new File("/tmp/pprodetectors.jar");
        setSourceType(classSource);
    }

    
    private void setSourceType(File srcFile) {
	String srcFileName = srcFile.getName();
	// Any name containing ".jar" anywhere counts as a jar, for example "x.jar.old". Every other
	// name is treated as a directory.
	isJarFile = srcFileName.indexOf(".jar") >= 0;
    }
 
    /**
       Convert the package name into a path name: fully-qualified
       e.g. java.lang => java/lang
    */
    private String mkPathFromClass(
	String className, String targetDir
	) {
	// For example, "com.a" with targetDir "/d" gives "/d/com/a" when the separator is '/'.
	StringBuffer sb = new StringBuffer();
	
	if (targetDir != null) {
	    sb.append( targetDir + System.getProperty("file.separator") );
	}
	
	for ( int i=0; i < className.length(); i++ ) {
	    char c;
	    if ( (c = className.charAt(i)) == '.')
		sb.append( System.getProperty("file.separator") );
	    else
		sb.append( c );
	}
	return sb.toString();
    }

    private class NameData {
	
	public String className;
	public String baseClass;
	public String pkgName;
	public String fileName;
	public String pathName;

	public NameData(String cln) {
	    className = cln;
	    if (cln.indexOf(".") >= 0) {
		baseClass = cln.substring( cln.lastIndexOf(".") +1);
		pkgName = cln.substring(0, cln.lastIndexOf(".") );
		fileName = baseClass + ".class";
		// For example, "a.b.C" gives pkgName "a.b" and pathName "a/b/C.class" when the separator
		// is '/'.
		pathName = mkPathFromClass(pkgName,null) +
		    File.separator +
		    fileName;
	    }
	    else {
		baseClass = cln;
		fileName = baseClass + ".class";
		// All Package-less classes assumed to be in root directory
		pathName = fileName; 
	    }
	}
	
    }

    byte[] getBytecodes(String className) throws ClassNotFoundException {

	byte bytecodes[] = null;

	NameData nameData = new NameData(className);

	if (isJarFile) {
	    try {
		// The jar is opened on first use and kept open for later lookups.
		if (jarFile == null) {
		    jarFile = new JarFile(classSource);
		    jarFileEntries = jarFile.entries();
		}
		DataInputStream in;
                ZipEntry entry = null;

		// each lookup scans the entry enumeration from the start
		jarFileEntries = jarFile.entries();
		while (jarFileEntries.hasMoreElements()) {
                    entry = (ZipEntry)jarFileEntries.nextElement();
    		    if (entry.getName().equals(nameData.pathName)) {
          		in = new DataInputStream( jarFile.getInputStream(entry) );
            		// The size comes from the entry header, and readFully fills exactly that many
            		// bytes.
            		int classSize = (int)entry.getSize();
            		bytecodes = new byte[classSize];
            		in.readFully(bytecodes);
            		in.close();
            		break;
	    	    }
                }
	    }
	    catch (Exception e) {
		//close jarFile
                jarFile = null;
                jarFileEntries = null;
		log.printStackTrace(this, 2, e);
		throw new ClassNotFoundException( nameData.className );
	    }
        }
	else { // no jar file, just classes in the filesystem
            File classFile = new File(classSource, nameData.pathName);
	    System.out.println("class file name: " + classFile);
	    try {
		DataInputStream in =
		    new DataInputStream( new FileInputStream(classFile) );
	    
		// The whole file is read in one buffer sized from its length.
		int classSize = (int)classFile.length();
		bytecodes = new byte[classSize];
	    	in.readFully(bytecodes);
	    	in.close();
	    }
	    catch (Exception e) {
		log.printStackTrace(this, 2, e);
		throw new ClassNotFoundException( className );
	    }
	}

	return bytecodes;
    }

    protected synchronized Class findClass(String className)
	throws ClassNotFoundException {
	// Get byte code for this class
	byte[] bytecodes = getBytecodes(className);

	// Separate the class name into components
	int lastDot = className.lastIndexOf( '.' );
	// firstDot only tests whether the name has a package at all. The package itself runs up to the
	// last dot.
	int firstDot = className.indexOf( '.' );

	// The class is not in a package so skip the code to handle pkgs
	if( firstDot != -1 ) {
	    // Get package name
	    String packageName = className.substring( 0, lastDot );
	    
	    // Look for package. If not found create package.
	    if( getPackage( packageName ) == null ) 
		definePackage( packageName, // Name of package
			       null,        // Title of specifications
			       null,        // Name of specifications
			       null,        // Vendor of spec.
			       null,        // Version of spec.
			       null,        // Title of implementation
			       null,        // Name of implementation
			       null );      // Vendor of impleme.
	}

	// Define class from bytecodes
        return defineClass( className, bytecodes, 0, bytecodes.length );
    }

    /**
     * Lookup goes straight to findResource, without asking the parent first, so resources come
     * only from this loader's source.
     */
    public URL getResource(String resName) {
	return findResource(resName);
    }

    protected URL findResource(String resName) {

	URL resourceURL = null; 
	NameData nameData = new NameData(resName);
	try {
	    if (isJarFile) {
		// For example, "/x/y.txt" becomes "jar:file:/abs/pprodetectors.jar!/x/y.txt". A leading
		// slash is dropped, because jar entry names never start with one.
		resourceURL = new URL(
		    "jar:"+
		    classSource.getAbsoluteFile().toURI().toURL()+
		    "!/"+(resName.startsWith("/") ? resName.substring(1) : resName)
		    );
	    }
	    else {
		File file = new File(classSource, resName);
		String path = file.getAbsolutePath();
		path = path.replace(File.separatorChar,'/');
		// Absolute paths without a leading slash, such as "C:/d/x", get one, so the URL reads
		// "file:/C:/d/x".
		if (path.charAt(0) != '/')
		    path = '/' + path;
		System.out.println("resource name: " + path);
		resourceURL = new URL("file:"+path);
	    }
	}
	catch(MalformedURLException mue) {
	    mue.printStackTrace();
	}
	return resourceURL;
    }

    /**
     * Returns an enumeration holding the single
     * resource URL found for the given name.
     */
    protected Enumeration findResources(String resName) 
		 throws IOException {
	// There is at most one URL. A null result yields an enumeration that is empty from the start.
	return new SingleEnum( findResource( resName ) );
    }
    
    /**
     * Hands out its element once and then reports no more elements.
     */
    private static class SingleEnum implements Enumeration {
	Object element;
	SingleEnum( Object o ) {
	    element = o;
	}
	
	public boolean hasMoreElements() {
	    return element != null;
	}
	
	public Object nextElement() {
	    if( element == null )
		throw new NoSuchElementException();
	    Object ret = element;
	    element = null;
	    return ret;
	}
    }

}
