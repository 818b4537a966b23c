package com.sun.patchpro.manipulators;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.ApplicationLog;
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
 * <code>Installer</code> is the superclass for patch installers. Subclasses implement <code>install</code> and
 * <code>postInstall</code>; this class provides the common setup and convenience methods.
 * 
 */

public abstract class Installer extends ManipulableEventManager implements Installable {
    /**
     * The same <code>Manipulator</code> that invoked the installer.
     */
    protected Manipulator manipulator = null;
    protected PatchProProperties properties;
    protected Rebooter rebooter = null;
    /**
     * Set only through setImage, so it always names an existing file or directory.
     */
    protected java.io.File sourceImage = null;
    protected java.io.File backoutDirectory = null;
    protected Patch activePatch = null;
    protected ReadOnlyHost targetHost = null;
    protected Enumeration targetHardware = null;
    /**
     * Parent of sourceImage. Archives are unpacked here, next to the archive itself.
     */
    protected File sourceDirectory;
    /**
     * Set from patchpro.patch.install.debug. session_debug below is set from patchpro.debug. Only
     * the exact string "true" enables either.
     */
    protected boolean debug = false;
    protected boolean session_debug = false;

    protected PatchProLog log;

    protected SignatureValidationUtil validationUtility = null;
    /**
     * Holds one of the Manipulable image codes JARFILE, TARZFILE, ZIPFILE, TARFILE or DIRECTORY.
     * extractPatch rejects any other value.
     */
    protected int imageType;

    public static final String NO_PATCH_IMAGE = "The installer cannot find the patch.";
    public static final String INSTALL_PROCESS_EXIT_WITH_ERROR = "The installation process terminated with an error.";
    protected static final int LINELENGTH = 256;

    /**
     * Constructor for Installer.
     * 
     * @param manipulator a Manipulator
     */
    public Installer(Manipulator manipulator, PatchProProperties properties) throws InstallFailedException {
        this.manipulator = manipulator;
        setImage(manipulator.getImage());
        setImageType(manipulator.getImageType());
        // Must be assigned before setBackoutDirectory, which reads properties, and before the
        // authentication check below.
        this.properties = properties;
        try {
            // backoutDirectory is still null here, so this call reads patchpro.backout.directory.
            // An empty or absent property leaves it null.
            setBackoutDirectory();
        } catch (CannotWriteException e) {
            throw new InstallFailedException("Installer.CANNOT_WRITE_BACKOUT_DIRECTORY");
        }
        setPatch(manipulator.getPatch());
        targetHardware = manipulator.getTargetHardware();
        validationUtility = manipulator.getValidationUtility();

        /*
         * If the authentication property is true then we have to have a signatureValidationUtil to validate the patch
         * bundle with. This one may be passed in by the manipulator or it may be null and we need to construct it now.
         * Any Exceptions that might be thrown are converted into InstallFailedException.
         */
        if (properties.installAuthenticationRequired()) {
            try {
                // May return the utility supplied by the manipulator or build a new one. Any
                // exception, unchecked ones included, becomes an InstallFailedException carrying
                // its message.
                validationUtility = SignatureValidationUtil.getValidationUtility(properties, validationUtility);
            } catch (Exception e) {
                throw new InstallFailedException(e.getMessage());
            }
        }

        // Null when the image path has no directory part, e.g. a bare relative "p.jar". Extraction
        // would then have no target directory.
        sourceDirectory = sourceImage.getParentFile();

        if (sourceDirectory == null) {
            throw new InstallFailedException("Installer.NO_PATCH_IMAGE");
        }

        debug = "true".equals(properties.getProperty("patchpro.patch.install.debug"));
        session_debug = "true".equals(properties.getProperty("patchpro.debug"));
        // Assigned last, so nothing earlier in the constructor can log through this field.
        log = getPatchProLog();
    }

    public void run() {
        // The progress total is the image length in bytes. For a DIRECTORY image, File.length does
        // not give the size of its contents.
        initializeProgress(0.0, sourceImage.length());
        // Nothing here catches exceptions, so an unchecked exception from install or postInstall
        // means issueDone is never called.
        install();
        postInstall();
        issueDone();
    }

    // Follow-up work after install(); run() calls issueDone() afterwards.
    protected abstract void postInstall();

    /**
     * Sets the patch to be installed by this <code>Installer</code>.
     * 
     * @throws PatchInstallFailedException if the patch image is not found
     */
    public void setImage(java.io.File patch) throws PatchInstallFailedException {

        // Only existence is checked. A null argument throws NullPointerException before this check
        // can report anything.
        if (!(patch.exists()))
            throw new PatchInstallFailedException(54, patch.getPath() + " does not exist");

        sourceImage = patch;
    }

    /**
     * Sets the image type.
     * 
     * @param theType the type of image
     */
    public void setImageType(int theType) {
        imageType = theType;
    }

    /**
     * Sets the backout directory for this patch installation from the backout.directory property of PatchPro. If the
     * property is zero length or not set, nothing is done. A missing directory is created.
     * 
     * @throws CannotWriteException if the existing path is not a writable directory or creating the directory fails
     */
    public void setBackoutDirectory() throws CannotWriteException {
        // Only the first call reads the property. Once a directory has been set, later calls do
        // nothing.
        if (backoutDirectory == null) {
            String thedir = properties.getProperty("patchpro.backout.directory", "");

            if (thedir.length() > 0) {

                backoutDirectory = new File(thedir);

                if (!backoutDirectory.exists()) {
                    try {
                        // mkdirs also creates missing parents. Failures and exceptions such as
                        // SecurityException are reported as the same CannotWriteException.
                        if (!backoutDirectory.mkdirs()) {
                            throw new CannotWriteException("Cannot create backout directory.");
                        }
                    } catch (Exception e) {
                        throw new CannotWriteException("Cannot create backout directory.");
                    }
                } else if (!backoutDirectory.isDirectory()) {
                    throw new CannotWriteException("Backout directory is not a directory.");
                } else if (!backoutDirectory.canWrite()) {
                    throw new CannotWriteException("Cannot write backout directory.");
                }
            }
        }
    }

    /**
     * Sets the patch for which this Installer will provide methods.
     * 
     * @param patch a Patch
     */
    public void setPatch(Patch patch) {
        activePatch = patch;
    }

    /**
     * Returns the patch for which this Installer provides installation methods.
     * 
     * @return a Patch
     */
    public Patch getPatch() {
        return activePatch;
    }

    /**
     * Sets the host on which this patch will be installed.
     * 
     * @param host a Host
     */
    public void setHost(ReadOnlyHost host) {
        targetHost = host;
    }

    /**
     * Returns the host on which this patch will be installed.
     * 
     * @return a Host
     */
    public ReadOnlyHost getHost() {
        return targetHost;
    }

    /**
     * Sets the hardware for which this patch can be installed.
     * 
     * @param hardware an Enumeration containing the hardware for which this patch can be installed.
     */
    public void setTargetHardware(Enumeration hardware) {
        targetHardware = hardware;
    }

    /**
     * Sets the interface to the host's reboot capabilities.
     * 
     * @param rebooter a Rebooter
     */
    public void setRebooter(Rebooter rebooter) {
        this.rebooter = rebooter;
    }

    /**
     * Equivelent of rm -rf "filepath".
     * 
     * @param file the file or directory to be purged
     * @return true if the purge was successful for all files
     */
    protected boolean purgeFile(File file) {
        boolean successful = true;
        // A null file counts as a failed purge.
        if (file == null)
            return false;
        // On SunOS the whole tree is removed by a separate rm process. The path is passed as its
        // own argument, not through a shell, and only exit code 0 counts as success.
        if (System.getProperty("os.name").compareTo("SunOS") == 0) {
            File dir[] = null;
            String args[] = new String[3];
            args[0] = "/usr/bin/rm";
            args[1] = "-rf";
            args[2] = file.getPath();
            Runtime runtime = null;
            Process process = null;
            runtime = Runtime.getRuntime();
            try {
                process = runtime.exec(args);
            } catch (IOException e) {
                log.printStackTrace(this, 4, e);
                return false;
            }

            try {
                int exitCode;
                // Blocks until rm finishes. An interrupt during the wait is logged and reported as
                // failure.
                if ((exitCode = process.waitFor()) == 0)
                    return true;
                if (debug)
                    System.out.println("DEBUG: Remove failed - cc: " + exitCode);
                return false;
            } catch (InterruptedException e) {
                // Trying to clean up dir. so ignore
                log.printStackTrace(this, 4, e);
                return false;
            }
        } else {
            // Children are deleted first because File.delete fails on a non-empty directory.
            // Deletion continues past a failed child, but the overall result becomes false.
            if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (!purgeFile(files[i]))
                        successful = false;
                }
            }

            if (!file.delete()) {
                successful = false;
            }
        }
        return successful;
    }

    // Unpacks the patch image into its parent directory and returns the patch directory.
    protected File extractPatch() throws InvalidTypeException, SignatureValidationException, JarFileHandlerFailedException, ZipFileHandlerFailedException,
            TarFileHandlerFailedException {
        String patchID = activePatch.getPatchID().getPatchID();
        // With authentication required, only JAR images can be signature-checked, so tar.Z, zip
        // and tar images are rejected before anything is unpacked. DIRECTORY images are neither
        // rejected nor validated here.
        if (properties.installAuthenticationRequired() && (imageType == Manipulable.TARZFILE || imageType == Manipulable.ZIPFILE
                || imageType == Manipulable.TARFILE)) {
            log.println(this, 1, patchID + " validation failed.");
            throw new SignatureValidationException(PatchProLog.createMessage(3,
                    "Failed to validate the digital signature(s) for:"));
        }
        switch (imageType) {
            case Manipulable.JARFILE:
                SunOSJarFileHandler jarFileHandler = new SunOSJarFileHandler(); // For processing jar files
                if (properties.installAuthenticationRequired()) {
                    // Validation runs before extraction, so nothing is unpacked from a jar that
                    // fails it.
                    if (!validatePatch(sourceImage.getPath())) {
                        log.println(this, 1, patchID + " validation failed.");
                        throw new SignatureValidationException(PatchProLog.createMessage(3,
                                "Failed to validate the digital signature(s) for:"));
                    }
                }
                try {
                    // Unpacks into the same directory that holds the archive.
                    jarFileHandler.extract(sourceDirectory.getPath(), sourceDirectory.getPath(), sourceImage.getName());
                    // Removes the META-INF directory the jar leaves behind. The result of the
                    // purge is ignored.
                    purgeFile(new File(sourceDirectory, "META-INF"));
                } catch (JarFileHandlerFailedException e) {
                    log.println(this, 3, "extractPatchBundle caught JarFileHandlerFailedException: " + e.toString());
                    e.printStackTrace();
                    throw e;
                }
                break;
            case Manipulable.TARZFILE:
                SunOSTarFileHandler tarzFileHandler = new SunOSTarFileHandler(); // For processing tarz files
                try {
                    // true: the tar file has to be decompressed
                    // before it can be extracted
                    tarzFileHandler.extract(sourceDirectory.getPath(), sourceDirectory.getPath(), sourceImage.getName(), true);
                } catch (TarFileHandlerFailedException e) {
                    log.println(this, 3, "extractPatch caught TarFileHandlerFailedException: " + e.toString());
                    throw e;
                }
                break;
            case Manipulable.ZIPFILE:
                SunOSZipFileHandler zipFileHandler = new SunOSZipFileHandler(); // For processing zip files
                try {
                    zipFileHandler.extract(sourceDirectory.getPath(), sourceDirectory.getPath(), sourceImage.getName());
                } catch (ZipFileHandlerFailedException e) {
                    log.println(this, 3, "extractPatch caught ZipFileHandlerFailedException: " + e.toString());
                    throw e;
                }
                break;
            case Manipulable.TARFILE:
                SunOSTarFileHandler tarFileHandler = new SunOSTarFileHandler(); // For processing tar files
                try {
                    // false: plain tar file, nothing to decompress
                    tarFileHandler.extract(sourceDirectory.getPath(), sourceDirectory.getPath(), sourceImage.getName(), false);
                } catch (TarFileHandlerFailedException e) {
                    log.println(this, 3, "extractPatch caught TarFileHandlerFailedException: " + e.toString());
                    throw e;
                }
                break;
            // Already unpacked, so nothing is extracted. The returned path below must already
            // exist under sourceDirectory.
            case Manipulable.DIRECTORY:
                break;
            default:
                throw new InvalidTypeException("Image type is " + imageType);
        }
        log.println(this, 7, patchID + " has been extracted.");
        // Assumes the image unpacks into a directory named after the patch ID. For example,
        // sourceDirectory /tmp/patches and patch ID abc give /tmp/patches/abc.
        return new File(sourceDirectory.getPath() + File.separatorChar + patchID);
    }

    public AuditRecord getAuditRecord() {
        // Builds a new record on every call from the manipulator's host and patch, not from
        // targetHost or activePatch set through the setters.
        return new AuditRecord(manipulator.getHost(), manipulator.getPatch());
    }

    /**
     * Returns false instead of throwing. Each failure is logged with the detailed message, while
     * listeners get issueFail with only the generic message key.
     */
    private boolean validatePatch(String theJarFilePath) {
        boolean returnValue = true; // until proven otherwise
        // Without a validation utility the jar cannot be checked, so it counts as invalid.
        if (validationUtility == null) {
            log.println(this, 3, "PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL");
            issueFail(new Exception("PatchBundleInstaller.FAILED_TO_CREATE_VALIDATION_UTIL"));
            returnValue = false;
        } else {
            try {
                validationUtility.validateJarFile(theJarFilePath);
            }
            // Catch each of the Exceptions separately, log it, and report the failure to the listeners.
            catch (ManifestFileNotFoundException p) {
                returnValue = false;
                log.println(this, 3, "Failed to validate the digital signature(s) for:" + theJarFilePath + ": " + p.getMessage());
                issueFail(new ManifestFileNotFoundException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            } catch (SignatureCheckFailedException q) {
                returnValue = false;
                log.println(this, 3, "Failed to validate the digital signature(s) for:" + theJarFilePath + ": " + q.getMessage());
                issueFail(new SignatureCheckFailedException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            } catch (NotSignedByKnownCertificateException r) {
                returnValue = false;
                String m = "Failed to validate the digital signature(s) for:" + theJarFilePath + ": " + r.getMessage();
                log.println(this, 3, "Failed to validate the digital signature(s) for:" + theJarFilePath + ": " + r.getMessage());
                issueFail(new NotSignedByKnownCertificateException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            } catch (SignatureValidationException t) {
                returnValue = false;
                t.printStackTrace();
                String m = "Failed to validate the digital signature(s) for:" + theJarFilePath + ": " + t.getMessage();
                log.println(this, 3, "Failed to validate the digital signature(s) for:" + theJarFilePath + ": " + t.getMessage());
                issueFail(new SignatureValidationException("PatchBundleInstaller.FAILED_TO_VALIDATE_SIGNATURE"));
            }
            if (debug) {
                System.out.println("");
                if (returnValue) {
                    System.out.println(theJarFilePath + " has been validated.");
                }

                else {
                    System.out.println(theJarFilePath + " cannot be validated.");
                    System.out.print("\n\n");
                }
            }
        }
        return returnValue;
    }

    protected Manipulator getManipulator() {
        return manipulator;
    }

    protected PatchProProperties getPatchProProperties() {
        return properties;
    }

    /**
     * Returns session_debug (patchpro.debug). isInstallDebug below returns debug
     * (patchpro.patch.install.debug).
     */
    protected boolean isDebug() {
        return session_debug;
    }

    protected boolean isInstallDebug() {
        return debug;
    }

    /**
     * Created lazily. PatchProLog.getInstance supplies the instance, and setLogger is called on it
     * the first time this Installer needs a log.
     */
    protected PatchProLog getPatchProLog() {
        if (log != null)
            return log;

        log = PatchProLog.getInstance();

        try {
            // Defaults to "system" when patchpro.log.file is not set.
            String logLoc = getPatchProProperties().getProperty("patchpro.log.file", "system");
            log.setLogger(new ApplicationLog(logLoc));
        } catch (Exception e) {
            // A logger that cannot be set is only reported. The log is still returned and used.
            log.error(this, e.getMessage());
        }

        return log;
    }

    /**
     * emergency through debug log at levels 0 to 7. Going by the method names, a lower number
     * means a more severe message.
     */
    protected void emergency(Object source, String message) {
        getPatchProLog().println(source, 0, message);
    }

    protected void alert(Object source, String message) {
        getPatchProLog().println(source, 1, message);
    }

    protected void critical(Object source, String message) {
        getPatchProLog().println(source, 2, message);
    }

    protected void error(Object source, String message) {
        getPatchProLog().println(source, 3, message);
    }

    protected void warning(Object source, String message) {
        getPatchProLog().println(source, 4, message);
    }

    protected void notice(Object source, String message) {
        getPatchProLog().println(source, 5, message);
    }

    protected void info(Object source, String message) {
        getPatchProLog().println(source, 6, message);
    }

    protected void debug(Object source, String message) {
        getPatchProLog().println(source, 7, message);
    }

    protected void printStackTrace(Object source, int level, Throwable t) {
        getPatchProLog().printStackTrace(source, 7, t);
    }

    protected void message(String text) {
        System.out.println(text);
    }

    /**
     * Prints to standard output with a leading blank line and also logs at info level. The
     * overload below logs at the given level instead.
     */
    protected void message(Object source, String text) {
        System.out.println("\n" + text);
        info(source, text);
    }

    protected void message(Object source, String text, int level) {
        System.out.println("\n" + text);
        getPatchProLog().println(source, level, text);
    }

    /**
     * debugging, entry, exit, asserts and stackTrace print only when either debug flag is set.
     */
    protected void debugging(String text) {
        if (debug || session_debug)
            System.out.println("\n" + text);
    }

    protected void entry(String text) {
        if (debug || session_debug)
            System.out.println("\nEnter: " + text);
    }

    protected void exit(String text) {
        if (debug || session_debug)
            System.out.println("\nExit: " + text);
    }

    protected void asserts(boolean test, String text) {
        if (debug || session_debug) {
            // the text is shown only when the test holds
            if (test)
                System.out.println("\n" + text);
        }
    }

    /**
     * Prints exactly one of the two texts, depending on the test.
     */
    protected void asserts(boolean test, String text, String falseText) {
        if (debug || session_debug) {
            if (test)
                System.out.println("\n" + text);
            else
                System.out.println("\n" + falseText);
        }
    }

    protected void stackTrace() {
        if (debug || session_debug) {
            // Created only to capture the current call stack. It is never thrown.
            Exception e = new Exception("fake");

            StackTraceElement[] trace = e.getStackTrace();
            for (int stackStep = 0; stackStep < (trace.length - stackStep); stackStep++)
                System.out.println(trace[stackStep].toString());
        }
    }

}
