package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.ManifestFileNotFoundException;
import com.sun.patchpro.security.NotSignedByKnownCertificateException;
import com.sun.patchpro.security.SignatureCheckFailedException;
import com.sun.patchpro.security.SignatureValidationException;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.JarFileHandlerFailedException;
import com.sun.patchpro.util.SunOSJarFileHandler;
import com.sun.patchpro.util.SunOSTarFileHandler;
import com.sun.patchpro.util.SunOSZipFileHandler;
import com.sun.patchpro.util.TarFileHandlerFailedException;
import com.sun.patchpro.util.ZipFileHandlerFailedException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 *  Base class for patch installers.  It provides the shared setup,
 *  patch extraction and signature validation; subclasses implement
 *  install() and postInstall().
 */
public abstract class Installer extends ManipulableEventManager implements Installable
{
    public static final String NO_PATCH_IMAGE               = "The installer cannot find the patch.";
    public static final String INSTALL_PROCESS_EXIT_WITH_ERROR
                                                            = "The installation process terminated with an error.";

    /** The patch image file. */
    protected File sourceImage;

    /** The directory containing sourceImage. */
    protected File sourceDirectory;

    /** Directory where backout data is stored. */
    protected File backoutDirectory;

    /** Manipulator for installer */
    protected Manipulator manipulator;

    /** Rebooter for installer */
    protected Rebooter rebooter;

    /** Patch being installed. */
    protected Patch activePatch;

    /** Host in which patch goes. */
    protected ReadOnlyHost targetHost;

    /** Hardware types of installed hardware. */
    protected Enumeration targetHardware;

    protected static final int LINELENGTH = 256;

    /** User preferences and default settings. */
    protected PatchProProperties properties;

    /** If true, enable some output. */
    protected boolean debug;

    /** Logging interface. */
    protected PatchProLog log;

    /** Entity to perform digital signature validation */
    protected SignatureValidationUtil validationUtility;

    /** Type of image to be installed */
    protected int imageType;


    /**
     *  Set up the installer from the given manipulator and properties.
     */
    public Installer(Manipulator manipulator, PatchProProperties properties) throws InstallFailedException
    {
        // Order matters: setImage must run before the source directory is derived from
        // sourceImage, and properties must be set before setBackoutDirectory reads them.
        this.manipulator = manipulator;
        setImage(manipulator.getImage());
        setImageType(manipulator.getImageType());
        this.properties = properties;
        try {
            setBackoutDirectory();
        } catch (CannotWriteException e) {
            throw new InstallFailedException("Installer.CANNOT_WRITE_BACKOUT_DIRECTORY");
        }
        setPatch(manipulator.getPatch());
        targetHardware = manipulator.getTargetHardware();
        validationUtility = manipulator.getValidationUtility();
        // When authentication is required, the manipulator's validation utility is passed to
        // SignatureValidationUtil together with the properties, and the result replaces it. Any
        // failure here stops construction.
        if (properties.installAuthenticationRequired()) {
            try {
                validationUtility = SignatureValidationUtil.getValidationUtility(properties, validationUtility);
            } catch (Exception e) {
                throw new InstallFailedException(e.getMessage());
            }
        }
        // A file with no parent path cannot be extracted next to itself, so construction fails.
        sourceDirectory = sourceImage.getParentFile();
        if (sourceDirectory == null) {
            throw new InstallFailedException("Installer.NO_PATCH_IMAGE");
        }
        // Only the exact string "true" turns on debug output.
        debug = properties.getProperty("patchpro.patch.install.debug", "false").equals("true");
        log = PatchProLog.getInstance();
    }

    //*** Public Interface ***/

    /**
     *  Installs the patch, runs the post-install step and reports
     *  completion to the listeners.
     */
    public void run()
    {
        // Progress runs over the byte length of the image, so subclasses are expected to report
        // work in bytes.
        initializeProgress (0,sourceImage.length());
        install();
        postInstall();
        issueDone();
    }

    /**
     * Name the patch image.  This method does not actually create
     * the image, but rather it names the image and validates the name
     * by making sure the image file does exist.  Otherwise,
     * an exception is thrown.
     *
     * @param aFile The image file to be used.
     */
    public void setImage( File aFile ) throws PatchInstallFailedException
    {
        if ( !aFile.exists() ) {
            throw new PatchInstallFailedException(54,
                                                  aFile.getPath() + " does not exist");
        }

        sourceImage  = aFile;
    }

    public void setImageType( int iType) {
	imageType = iType;
    }

    /**
     * Set the backout directory from the patchpro.patch.backout.directory
     * property, creating it if it does not exist.  Nothing is done if the
     * directory is already set or the property is empty.
     *
     * @throws CannotWriteException if the directory cannot be created,
     * is not a directory or is not writable.
     */
    public void setBackoutDirectory() throws CannotWriteException
    {
        // Only the first successful call takes effect; once the directory is set, later calls
        // leave it unchanged.
        if (backoutDirectory == null) {
            String fileName;

            fileName = properties.getProperty("patchpro.patch.backout.directory", "");
            if ( fileName.length() > 0 ) {
                backoutDirectory = new File (fileName);

                // mkdirs reports failure by returning false, not by throwing, so its result is
                // checked as well.
                if ( !backoutDirectory.exists() ) {
                    try {
                        if ( !backoutDirectory.mkdirs() ) {
                            throw new CannotWriteException("Cannot create backout directory.");
                        }
                    } catch (Exception ex)  {
                        throw new CannotWriteException("Cannot create backout directory.");
                    }
                } else {
                    if (!backoutDirectory.isDirectory()) {
                        throw new CannotWriteException("Backout directory is not a directory.");
                    }
                    if (!backoutDirectory.canWrite()) {
                        throw new CannotWriteException("Cannot write backout directory.");
                    }
                }

            }
        }
    }

    /**
     * Set the patch which this Installer will install.  This method does
     * not check the attributes of the patch.
     * @param p A reference to the patch to install.
     */
    public void setPatch( Patch p )
    {
        activePatch = p;
    }


    /**
     * Set the host on which the patch is installed.
     */
    public void setHost( ReadOnlyHost aReadOnlyHost)
    {
        targetHost = aReadOnlyHost;
    }


    /**
     * Set the hardware types the patch is installed for.
     */
    public void setTargetHardware( Enumeration types)
    {
        targetHardware = types;
    }


    public void setRebooter( Rebooter patchRebooter)
    {
        rebooter = patchRebooter;
    }


    /**
     * purgeFile is a support method used by a variety of
     * reformat handlers.  It removes (deletes) a file passed to it,
     * returning a status code.
     * @param  path_name   The name of the file to delete.
     * @return The status code is true if the file was successfully
     * deleted and false otherwise.
     */
    protected boolean purgeFile(File path_name)
    {
        if (path_name == null)
            return false;

        // On SunOS the file is removed with rm -rf and success depends on its exit code; on other
        // systems the tree is deleted recursively in Java.
        if (System.getProperty("os.name").compareTo("SunOS") == 0) {
            String[]  rm = new String[3];

            rm[0] = "/usr/bin/rm";
            rm[1] = new String("-rf");
            rm[2] = path_name.getPath();
            Process  rmupdposition = null;
            Runtime run = Runtime.getRuntime();

            try	 {
                rmupdposition = run.exec(rm);
            }
            catch (IOException e) {
                log.printStackTrace(this, 4, e);
                return false;
            }
            try {
                int    remove_status = rmupdposition.waitFor();
                if (remove_status != 0) {
                    if (debug) {
                        System.out.println("DEBUG: Remove failed - cc: "+remove_status);
                    }
                    return false;
                }
                return true;
            } catch (InterruptedException e) {
                log.printStackTrace(this, 4, e);
                return false;
            }
        } else {
            boolean r = true;

            // Children are removed first because File.delete fails on a directory that is not
            // empty; listFiles returns null when the directory cannot be read.
            if (path_name.isDirectory())  {
                File[] files = path_name.listFiles();
                if (files == null) {
                    r = false;
                } else {
                    for (int i = 0; i < files.length; i++)  {
                        // One failed child does not stop the rest; the result is false if any
                        // deletion failed.
                        if ( !purgeFile( files[i] ) ) {
                            r = false;
                        }
                    }
                }
            }

            if ( !path_name.delete() ) {
                r = false;
            }

            return r;
        }
    }

    /**
     * extractPatch is a support method used by a variety of
     * reformat handlers.  It unpacks the patch image according to
     * its image type and returns the directory of the extracted patch.
     */
    protected File extractPatch () throws InvalidTypeException, SignatureValidationException, JarFileHandlerFailedException, ZipFileHandlerFailedException, TarFileHandlerFailedException {
        String          sourceName = activePatch.getPatchID().getPatchID();
        SunOSJarFileHandler   jarHandler;
	SunOSTarFileHandler   tarHandler;
	SunOSZipFileHandler   zipHandler;

        // Tarballs and zips carry no signature, so they are refused when authentication is required.
        if (properties.installAuthenticationRequired()
            && (imageType == 11 || imageType == 12 || imageType == 13)) {
            log.println(this, 1, sourceName + " validation failed.");
            throw new SignatureValidationException(
                PatchProLog.createMessage(3, "Failed to validate the digital signature(s) for:")
                );
        }

        // Image types: 10 is a signed jar, 11 and 13 are tarballs that differ only in the handler
        // flag, and 12 is a zip. Type 19 is not unpacked at all. Any other value is rejected.
        switch (imageType) {
        case 10 :
            jarHandler = new SunOSJarFileHandler();

            //Validate the digital signature only if install authentication is required
            if (properties.installAuthenticationRequired()) {
                // The signature is checked before extraction, so an unsigned or badly signed jar
                // is never unpacked.
                if ( !validatePatch( sourceImage.getPath() )  ) {
                    log.println(this, 1, sourceName + " validation failed.");
                    throw new SignatureValidationException(
                        PatchProLog.createMessage(3, "Failed to validate the digital signature(s) for:")
                        );
                }
            }

            try {
                jarHandler.extract( sourceDirectory.getPath(), sourceDirectory.getPath(), sourceImage.getName() );
                // The jar's META-INF directory is removed after extraction so that it does not
                // remain in the directory the patch was unpacked into; the result of the deletion
                // is not checked.
                purgeFile( new File( sourceDirectory, "META-INF") );
            } catch (JarFileHandlerFailedException e) {
                log.println(this, 3, "extractPatchBundle caught JarFileHandlerFailedException: " + e.toString());
                e.printStackTrace();
                throw e;
            }

            break;
        case 19 :
            break;
	case 11 :		// TARBALL Reformat
	case 13 :
	  	tarHandler = new SunOSTarFileHandler();
	  	try {
	      		boolean useTarFileHandler
				= imageType==11 
			? true 
			: false;
	      		tarHandler.extract( sourceDirectory.getPath(),
			      sourceDirectory.getPath(),
			      sourceImage.getName(),
			      useTarFileHandler );
	  	} catch (TarFileHandlerFailedException e) {
	    		log.println(this, 3, "extractPatch caught TarFileHandlerFailedException: " + e.toString());
		    	throw e;
	  	}
		break;
        case 12 :
	    	zipHandler = new SunOSZipFileHandler();
	  	try {
	      		// Unlike the other handlers, the zip handler takes the full image path as its
	      		// first argument instead of the directory.
	      		zipHandler.extract( sourceImage.getPath(),
		   	  sourceDirectory.getPath(),
			  sourceImage.getName() );
	  	} catch (ZipFileHandlerFailedException e) {
	    		log.println(this, 3, "extractPatch caught ZipFileHandlerFailedException: " + e.toString());
		    	throw e;
	  	}
	        break;
        default :
            throw new InvalidTypeException("Image type is " + imageType);
        }

        log.println(this, 7, sourceName + " has been extracted.");

        // The extracted patch is assumed to sit in a directory named after the patch ID, next to
        // the image.
        return new File(sourceDirectory.getPath() + File.separatorChar + sourceName);

    }

    /******
     * private validatePatch method
     *
     * validate patches by jar file.
     *
     * Parameter
     *   path name of the source jar file to be validated
     **/

    private boolean validatePatch(String sysDir) {
        // Every failure path reports through issueFail, so listeners get an error event before the
        // caller throws; a missing validation utility counts as a failure.
        boolean valid = true;
        if (validationUtility == null) {
            log.println(this, 3, "PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL");
            issueFail(new Exception("PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL"));
            valid = false;
        } else {
            try {
                validationUtility.validateJarFile(sysDir);
            } catch (ManifestFileNotFoundException mffnfe) {
                valid = false;
                log.println(this, 3,
                            new StringBuffer("Failed to validate the digital signature(s) for:")
                            .append(sysDir)
                            .append(": ")
                            .append(mffnfe.getMessage())
                            .toString());
                issueFail(new ManifestFileNotFoundException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            } catch (SignatureCheckFailedException scfe) {
                valid = false;
                log.println(this, 3,
                            new StringBuffer("Failed to validate the digital signature(s) for:")
                            .append(sysDir)
                            .append(": ")
                            .append(scfe.getMessage())
                            .toString());
                issueFail(new SignatureCheckFailedException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            } catch (NotSignedByKnownCertificateException nsbkce) {
                valid = false;
                String msg =  new  StringBuffer("Failed to validate the digital signature(s) for:")
                    .append(sysDir)
                    .append(": ")
                    .append(nsbkce.getMessage())
                    .toString();
                log.println(this, 3,
                            new StringBuffer("Failed to validate the digital signature(s) for:")
                            .append(sysDir)
                            .append(": ")
                            .append(nsbkce.getMessage())
                            .toString());
                issueFail(new NotSignedByKnownCertificateException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            } catch (SignatureValidationException sve) {
                valid = false;
                sve.printStackTrace();
                String msg =  new StringBuffer("Failed to validate the digital signature(s) for:")
                    .append(sysDir)
                    .append(": ")
                    .append(sve.getMessage())
                    .toString();
                log.println(this, 3,
                            new StringBuffer("Failed to validate the digital signature(s) for:")
                            .append(sysDir)
                            .append(": ")
                            .append(sve.getMessage())
                            .toString());
                issueFail(new SignatureValidationException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            }

            if (debug) {
                System.out.println("");
                if (valid) {
                    System.out.println(sysDir + " has been validated." );
                } else {
                    System.out.println(sysDir + " cannot be validated.");
                    System.out.print( "\n\n" );
                }
            }
        }
        return valid;
    }


    /**
     * Install the active patch on the target host.
     */
    public abstract void install();

    protected abstract void postInstall();
}
