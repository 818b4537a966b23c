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
 * A general framework for installing a patch bundle.
 */
public abstract class Installer
    extends ManipulableEventManager
    implements Installable {
    /**
     * Reason for failure.
     */
    public static final String NO_PATCH_IMAGE =
    "The installer cannot find the patch.";

    /** Reason for failure. */
    public static final String INSTALL_PROCESS_EXIT_WITH_ERROR =
	"The installation process terminated with an error.";

    /** File name suffix to be assumed by the extractPatch method. */
    public static final String EXTRACT_SUFFIX = ".dir";

    /** Basic line length. Used in creating private install log string arrays */
    protected static final int LINELENGTH = 256;

    /** pathpro properties. */
    protected PatchProProperties properties = null;

    /** Log interface; used in formatting messages to human installer. */
    protected PatchProLog log = null;

    /** The Manipulator (parent). */
    protected Manipulator manipulator = null;

    /** The Rebooter to use. */
    protected Rebooter rebooter = null;

    /** The patch bundle image as found on disk. */
    protected File sourceImage = null;

    /** Directory to place backout data. */
    protected File backoutDirectory = null;

    /** The Patch to install. */
    protected Patch activePatch = null;

    /** The Host to install on. */
    protected ReadOnlyHost targetHost = null;

    /** The Enumeration of Host available to this Installer. */
    protected Enumeration targetHardware = null;

    /** Where to find the patch bundle image */
    protected File sourceDirectory;

    /** Debug flag. */
    protected boolean debug;

    /** The validationUtility for signed patch bundles. */
    protected SignatureValidationUtil validationUtility = null;

    /** File type constant.  */
    protected int imageType;

    /**
     * Constructor.
     * @param _manipulator Manipulator used to create the Installer.
     * @param _properties patchpro properties.
     * @throws InstallFailedException if the image, the backout directory,
     * the validation utility or the source directory is unusable.
     */
    public Installer(Manipulator _manipulator, PatchProProperties _properties)
    throws InstallFailedException {
        // Order matters: the image must be set before sourceDirectory is derived from it, and
        // properties must be assigned before setBackoutDirectory reads them.
        manipulator = _manipulator;
        setImage(manipulator.getImage());
        setImageType(manipulator.getImageType());

        // Throws CannotWriteException -- if backoutDirectory
        //  exists and can't be written to (if it doesn't exist it is created).
        properties = _properties;
        try {
            setBackoutDirectory();
        }
        catch (CannotWriteException e) {
            // The caller receives only this key string; the cause's message is dropped.
            throw new InstallFailedException(
					     "Installer.CANNOT_WRITE_BACKOUT_DIRECTORY");
        }

        setPatch(manipulator.getPatch());
        targetHardware = manipulator.getTargetHardware();
	validationUtility = manipulator.getValidationUtility();

	// If required and necessary, constitute the validation utility.
	if(properties.installAuthenticationRequired()) {
	    try {
		// The manipulator's utility is handed in and may be replaced; any failure here aborts
		// construction with that failure's message.
		validationUtility = SignatureValidationUtil.getValidationUtility(properties, validationUtility);
	    } catch(Exception v_ex) {
		throw new InstallFailedException(v_ex.getMessage()); 
	    }
	}

        // A path with no parent component, such as a bare relative file name, has no source
        // directory and is rejected.
        sourceDirectory = sourceImage.getParentFile();
        if (sourceDirectory == null) {
            throw new InstallFailedException("Installer.NO_PATCH_IMAGE");
        }

        // Only the exact value "true" turns debug output on.
        debug = properties.getProperty("patchpro.patch.install.debug",
				       "false").equals("true");

        log = PatchProLog.getInstance();
    }

    /**
     * Install Patch distribution.
     */
    public void run() {
        // Progress is measured against the image size in bytes. issueDone follows install and
        // postInstall only if neither throws.
        initializeProgress(0.0, sourceImage.length());
        install();
        postInstall();
        issueDone();
    }

    /**
     * Install Patch distribution.
     */
    public abstract void install();

    /**
     * Install actions immediately subsequent to a successful patch installation.
     */
    protected abstract void postInstall();

    /**
     * Set the patch bundle image to be operated on.
     * @param _activeFile The File to operate on.
     * @throws PatchInstallFailedException if the file does not exist.
     */
    public void setImage(File _activeFile) throws
        PatchInstallFailedException {
        // Existence is checked only here; a file removed later is not detected.
        if (_activeFile.exists()) {
            sourceImage = _activeFile;
        }
        else throw new PatchInstallFailedException(
            54,
		_activeFile.getPath() + " does not exist");
    }

	public void setImageType(int ity) { imageType = ity; }

    /**
     * Set the Directory, if any, for the backout data.
     * @throws CannotWriteException if directory cannot be written to.
     * Does nothing if backoutDirectory is already set.
     */
    public void setBackoutDirectory() throws CannotWriteException {
        // Once set, later calls keep the first directory. An empty or absent property leaves it
        // null, meaning no backout directory.
        if (backoutDirectory == null) {
            String directoryName =
            properties.getProperty("patchpro.patch.backout.directory", "");
            if (directoryName.length() > 0) {
                backoutDirectory = new File(directoryName);
                if (backoutDirectory.exists()) {
                    if (!backoutDirectory.isDirectory()) {
                        throw new CannotWriteException(
                            "Backout directory is not a directory.");
                    }
                    if (!backoutDirectory.canWrite()) {
                        throw new CannotWriteException(
                            "Cannot write backout directory.");
                    }
                }
	        else {
		    try {
			if (!backoutDirectory.mkdirs()) {
			    throw new CannotWriteException(
				"Cannot create backout directory.");
			}
		    }
                    catch (Exception e) {
                        throw new CannotWriteException(
			    "Cannot create backout directory.");
                    }
                }
            }
        }
    }

    /**
     * Set the current patch.
     * @param patch Patch to be installed.
     */
    public void setPatch(Patch patch) {
        activePatch = patch;
    }

    /**
     * Set the current host to be installed on.
     * @param _host The target host system.
     */
    public void setHost(ReadOnlyHost _host) {
        targetHost = _host;
    }

    /**
     * Set the host hardware available to this Installer.
     * @param _hardware Enumeration or Hosts.
     */
    public void setTargetHardware(Enumeration _hardware) {
        targetHardware = _hardware;
    }

    /**
     * Assign Rebooter, if appropriate.
     * @param _rb The Rebooter to use.
     */
    public void setRebooter(Rebooter _rb) { rebooter = _rb; }

    /**
     * Purge a directory tree.
     * @param file Location of the target.
     * @return true if the purge was successful; false if not.
     */
    protected boolean purgeFile(File file) {
        boolean result = true;
        String debugMsg;

        /* Input cannot be null. */
        if (file == null) {
            return false;
        }
        /* On SunOS, remove the tree with a shell command. */
        if (System.getProperty("os.name").compareTo("SunOS") == 0) {
            Runtime rt = null;
            Process pr = null;
            String[] cmd = new String[3];
            /* Construct a Shell Command */
            cmd[0] = "/usr/bin/rm"; cmd[1] = "-rf"; cmd[2] = file.getPath();

            rt = Runtime.getRuntime();
            try {
                pr = rt.exec(cmd);
            }
            catch (IOException e) {
                // Error: running rm;
                log.printStackTrace(this, 4, e);
                return false;
            }
            try {
                int i = pr.waitFor();
                // Only exit status 0 counts as success.
                if (i != 0) {
                    if (debug) {
                        debugMsg = "DEBUG: Remove failed - cc: " + i;
                        System.out.println(debugMsg);
                    }

                    return false;
                }
                return true;
            }
            catch (InterruptedException e) {
                // Error: While waiting for rm to exit;
                log.printStackTrace(this, 4, e);
                return false;
            }

        }
        else {
            /* If this file is a directory, for each element in directory,
             * recursively call.
             */
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                // Keeps deleting after a failed entry and reports false if any deletion failed.
                for (int i = 0; i < files.length; i++) {
                    if (!purgeFile(files[i])) {
                        result = false;
                    }
                }
            }
            /* Now that elements of directory are deleted: delete
             * whatever the input type was (file or empty directory).
             */
            if (!file.delete()) {
                result = false;
            }
            return result;
        }
    }

    /**
     * Extract a patch
     * return the File that points to the directory containing unzipped patch bundle.
     */
    protected File extractPatch()
    throws InvalidTypeException,
	SignatureValidationException,
        JarFileHandlerFailedException,
        ZipFileHandlerFailedException,
        TarFileHandlerFailedException {

	SunOSJarFileHandler jarHandler;
	SunOSTarFileHandler tarHandler;
	SunOSZipFileHandler zipHandler;

        String patchID = activePatch.getPatchID().getPatchID();
        String prefix = sourceDirectory.getPath();
        String destDir = prefix;

        // When authentication is required, only jar images (type 10) can be signature-checked, so
        // tar and zip types are refused before any extraction.
        if (properties.installAuthenticationRequired()
            && (imageType == 11 || imageType == 12 || imageType == 13)) {
            log.println(this, 1,
                        patchID+" validation failed.");
            throw new SignatureValidationException(
                PatchProLog.createMessage(
                    3,
                    "Failed to validate the digital " + "signature(s) for:"));
        }

        switch (imageType) {
	case 10: // jar
	    jarHandler = new SunOSJarFileHandler();
	    if(properties.installAuthenticationRequired()) {
		if(validatePatch(sourceImage.getPath()) == false) {
		    log.println(this, 1,
				patchID+" validation failed.");
		    throw new SignatureValidationException(
			PatchProLog.createMessage(
			    3,
			    "Failed to validate the digital " + "signature(s) for:"));
		}
	    }
            // Only jars extract into a separate prefix/ID.dir directory; tar and zip extract
            // straight into the source directory.
            destDir = constructExtractDirString(prefix, patchID);
            try {
                jarHandler.extract(prefix, destDir, sourceImage.getName()); 
		// Removes the manifest and signature directory from the extracted tree; the purge result
		// is not checked.
		purgeFile(new File(destDir + File.separator + "META-INF"));
            }
            catch (JarFileHandlerFailedException e) {
                log.println(this, 3,
                "extractPatchBundle caught JarFileHandlerFailedException: " + e.toString());
                e.printStackTrace();
                throw e;
            }
            break;
	case 11: // tar
	    tarHandler = new SunOSTarFileHandler();
            try {
                // Types 11 and 13 differ only in the last argument passed to extract.
                tarHandler.extract(prefix, destDir, sourceImage.getName(), true);
            }
            catch (TarFileHandlerFailedException e) {
                log.println(this, 3,
                "extractPatch caught TarFileHandlerFailedException: " + e.toString());
                throw e;
            }
	    break;
	case 12: // zip
	    zipHandler = new SunOSZipFileHandler();
            try {
                zipHandler.extract(prefix, destDir, sourceImage.getName());
            }
            catch (ZipFileHandlerFailedException e) {
                log.println(this, 3,
                "extractPatch caught ZipFileHandlerFailedException: " + e.toString());
                throw e;
            }
	    break;
        case 13: // tar
	    tarHandler = new SunOSTarFileHandler();
            try {
                tarHandler.extract(prefix, destDir, sourceImage.getName(), false);
            }
            catch (TarFileHandlerFailedException e) {
                log.println(this, 3,
                "extractPatch caught TarFileHandlerFailedException: " + e.toString());
                throw e;
            }
	    break;
        // Nothing is extracted; the patch is expected to sit already in the source directory.
        case 19: // unpacked directory
            break;
        default:
            throw new InvalidTypeException("Image type is " +
                    imageType);
        }

        log.println(this, 7,
        patchID + " has been extracted.");
        // The archive must unpack into a directory named by the patch ID. With prefix /var/spool
        // and ID P1: jar gives /var/spool/P1.dir/P1, the other types /var/spool/P1.
        return new File(destDir + File.separatorChar + patchID);
    }

    /**
     * Validate a patch.
     * return true if the patch is valid; false if not.
     */
    private boolean validatePatch(String _jarPath) {
        // Every failure path both calls issueFail and returns false; extractPatch then also throws
        // SignatureValidationException, so a rejected jar is reported twice.
        boolean v_result = false;
        // Without a validation utility the jar counts as invalid rather than unchecked.
        if(validationUtility == null) {
            log.println(this, 3,
                        "PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL");
            issueFail(new Exception(
                          "PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL"));
        }
        else {
            v_result = true;
            try {
                // Any of the exceptions below marks the jar invalid; the replacement sent to
                // issueFail carries only a key string, while the original message goes to the log.
                validationUtility.validateJarFile(_jarPath);
            }
            catch(ManifestFileNotFoundException mfnf_x) {
                v_result = false;
                log.println(this, 3,
                            "Failed to validate the digital signature(s) for:" + _jarPath + ": " +
                            mfnf_x.getMessage());
                issueFail(new ManifestFileNotFoundException(
                              "PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            }
            catch(SignatureCheckFailedException scf_x) {
                v_result = false;
                log.println(this, 3,
                            "Failed to validate the digital signature(s)" +
                            " for:" + _jarPath + ": " +
                            scf_x.getMessage());
                issueFail(new SignatureCheckFailedException(
                              "PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            }
            catch(NotSignedByKnownCertificateException nskc_ex) {
                v_result = false;
                String msg = "Failed to validate the digital signature(s)" +
                    " for:" + _jarPath + ": " +
                    nskc_ex.getMessage();
                log.println(this, 3,
                            "Failed to validate the digital signature(s)" +
                            " for:" + _jarPath + ": " +
                            nskc_ex.getMessage());
                issueFail(new NotSignedByKnownCertificateException(
                              "PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            }
            catch(SignatureValidationException sv_ex) {
                v_result = false;
                sv_ex.printStackTrace();
                String msg = "Failed to validate the digital signature(s)" +
                    " for:" + _jarPath + ": " +
                    sv_ex.getMessage();
                log.println(this, 3,
                            "Failed to validate the digital signature(s)" +
                            " for:" + _jarPath + ": " +
                            sv_ex.getMessage());
                issueFail(new SignatureValidationException(
                              "PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            }

            if(debug) {
                System.out.println("");
                if(v_result) {
                    System.out.println(_jarPath + " has been validated.");
                }
                else {
                    System.out.println(_jarPath + " cannot be validated.");
                    System.out.print("\n\n");
                }
            }
        }

        return v_result;
    }

    /**
     * Construct destination for extracted files.
     */
    private String constructExtractDirString(String path, String id) {
        // Example: path /var/spool and id P1 give /var/spool/P1.dir.
        return (path + File.separator + id + EXTRACT_SUFFIX);
    }
}
