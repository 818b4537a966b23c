/*
 * Holds the patch it belongs to and installs it by building an installer class name from the
 * patch's target format and OS, loading that class by reflection and calling its install method.
 * The log is transient, so both the constructor and readObject fetch it; without that, a
 * deserialized object would have a null log and fail at the first log call in installPatch.
 * Loading and instantiation failures become PatchInstallFailedException with codes 50 to 53.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.util.InstallFailedException;
import com.sun.patchpro.util.Installer;
import com.sun.patchpro.util.PatchInstallFailedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class PatchContents implements Serializable 
{
static final long    serialVersionUID = -3225839608246384625L;
    private static final String defaultInstallerPackage = "com.sun.patchpro.util.";
    private static final String defaultInstallerSuffix = "PatchInstaller";
    transient PatchProLog log;
    PatchImpl patch;

    /**
     * Constructor for the patch contents object
     * @param patch - the installable patch 
     * @param basecode - patch basecode 
     * @param revision - revision 
     * @param pp - patch properties
     */
    public PatchContents(PatchImpl patch, String basecode, String revision, PatchProperties pp)
    {
	this.patch = patch;
	log = PatchProLog.getInstance();
	// The basecode, revision and properties arguments are not stored; a null pp only logs a stack
	// trace at level 4, and construction continues.
	if (pp == null) {
	    log.printStackTrace(this, 4, new Exception());
	}
    }
    

    /**
     * Installs the patch by loading and running the installer class
     * for the patch's target format and OS.
     */
    public void installPatch(String rootDir, String options) throws InstallFailedException
    {
	String targetFormat = patch.getPatchInfo().getProperties().getTargetFormat();
	String formatName = targetFormat;
	// Maps name parts to the capitalisation used in the class name: with format "sun" and OS
	// "sunos" the result is com.sun.patchpro.util.SunSunOSPatchInstaller, and other values are
	// used exactly as given.
	if (targetFormat.compareTo("sun") == 0) {
	    formatName = "Sun";
	}

	String targetOS = patch.getPatchInfo().getOS();
	if (targetOS.compareTo("sunos") == 0) {
	    targetOS = "SunOS";
	}
    
	// Concatenate the default installer package with the format name,
	// targetOS and the default installation suffix.
	String installerClassName =
	    defaultInstallerPackage + 
	    formatName + 
	    targetOS + 
	    defaultInstallerSuffix;
	log.println(this, 7, "installerClassName: " + installerClassName);

	Installer installer = null;

	// Only the Sun target format is supported.
	Class inst_class = null;
	// Any format other than "sun" goes straight to code 50 without trying to load a class, even
	// though the name was already built and logged.
	if (targetFormat.compareTo("sun") == 0)
	{
	    try
	    {
		// Code 51 means the class was not found and 52 means any other loading error; every
		// instantiation failure below uses 53.
		inst_class = Class.forName(installerClassName);
	    }
        catch (ClassNotFoundException cle)
	    {
		log.println(this, 7, "Cannot find the class definition for " + installerClassName);
		throw new PatchInstallFailedException(51, "Cannot find the class definition for " + installerClassName);
	    }
	    catch (Exception e)
	    {
		log.println(this, 7, "Caught exception when loading " + installerClassName);
		throw new PatchInstallFailedException(52, "Caught exception when loading " +
						      installerClassName + ". " + e);
	    }
	    try
	    {
		// The loaded class needs an accessible no-argument constructor and must implement
		// Installer; a failed cast lands in the generic catch with code 53.
		installer = (Installer) inst_class.newInstance();
	    }
	    catch (InstantiationException ie)
	    {
		log.println(this, 7, "Caught InstantiationException. " + installerClassName + " may be an abstract class," +
			    " or an interface. " + ie);
		throw new PatchInstallFailedException(53, "Caught InstantiationException. " +
						      installerClassName + " may be an abstract class,"  +
						      " or an interface. " + ie);
	    }
	    catch (IllegalAccessException iae) 
	    {
		log.println(this, 7, "Class " + installerClassName + " is not accessible.");
		throw new PatchInstallFailedException(53, "Class " 
						      + installerClassName+ " is not accessible.");
	    }
	    catch (Exception e)
	    {
		log.println(this, 7, "Caught exception when instantiating object for " + installerClassName + ". " + e);
		throw new PatchInstallFailedException(53, "Caught exception when instantiating object for " +
						      installerClassName + ". " + e);
	    }
	    // Exceptions raised by the installer's own install call are not wrapped here and reach the
	    // caller as thrown.
	    installer.install(patch, rootDir, options);
	}
	else
	{
	    throw new PatchInstallFailedException(50,targetFormat +": This target format is not currently supported.");
	}
    }

    /**
     * Restores the fields normally, then reattaches the shared log. ClassNotFoundException and any
     * other non-IO failure are rethrown as IOException with the original as its cause, since this
     * method declares only IOException.
     */
    private void readObject(ObjectInputStream ois) throws IOException
    {
	try {
	    ois.defaultReadObject();
	    log = PatchProLog.getInstance();
	}
	catch (ClassNotFoundException e) {
	    e.printStackTrace();
	    throw (IOException) new IOException(e.toString()).initCause(e);
	}
	catch (IOException e) {
	    throw e;
	}
	catch (Exception e) {
	    // Generic catch-all block
	    e.printStackTrace();
	    throw (IOException) new IOException(e.toString()).initCause(e);
	}
 }
    
}
