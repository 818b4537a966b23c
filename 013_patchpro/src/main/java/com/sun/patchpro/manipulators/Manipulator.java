package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class represents a Manipulator.  The purpose of
 *  Manipulator is to provide an abstract representation of
 *  an entity (a patch) that can be used to manipulate another
 *  entity (a "host" machine).  The class declares core fields
 *  and methods fields that can be given values and accessed
 *  without regard to how these fields and methods relate to
 *  the target.
 */

public class Manipulator implements Manipulable {

    private static final String NO_PATCH_FOUND = "Could not find patch in " +
        "source directory.";
    static final String NO_ACTION_REQUIRED =
        "No action required.";
    /**
     * Hold the PatchPro properties that this Manipulator is using.
     */
    protected PatchProProperties properties;
    protected PatchProLog log;
    protected String problemMessage = "";
    protected String remedyMessage = "";
    private String sessionMessages = "";

    /**
     * Identifies the object's working directory.
     */
    protected File backoutDirectory = null;
    /**
     * Identifies the active Patch that the Manipulator can
     * manipulate on a Host.
     */
    protected Patch activePatch = null;
    /**
     * Identifies the active Host (the entity being manipulated by
     * the Manipulator).
     */
    protected Host targetHost = null;
    /**
     * Identifies the HardwareTargets associated with the Patch that
     * the Manipulator can use to identify the targets on the
     * active Host.
     */
    protected Enumeration targetHardware = null;

    /**
     * True if smpatch is running, false if script or client GUI.
     */
    protected boolean smpatch = false;
    /**
     * Identifies the type of image the Manipulator is working with.
     */
    protected int imageType = 19;
    /**
     * Identifies and holds the CommandSession object to be used
     * by all Commands.
     */
    private CommandSession commandSession = null;

    /**
     * Define the buffer size to be used by copy().
     */
    private static int COPYSIZE = 1024;

    /**
     * Identifies the working image.
     */
    protected File currentImage = null;
    /**
     * Vector to keep track of extra images in order to delete them
     * when no longer needed.
     */
    private Vector imageCopies = new Vector();

    protected String manipulatorPrefix = new String("");

    protected LocalizedMessages msgcat;

    /**
     * The SignatureValidationUtility  configured for a particular patch bundle.
     */
    protected SignatureValidationUtil validationUtility = null;

    /**
     * For diagnostic messages.
     */
    protected  boolean debug;
    protected boolean testDebug;

    /**
     *  Constructor (default).  Builds a Manipulator from the
     *  PatchPro properties.
     */
    public Manipulator () {
	this.log = PatchProLog.getInstance();
	this.properties = PatchProProperties.getInstance();

	msgcat = new LocalizedMessages(properties.getLocale());
	// These flags are true only for the exact, case-sensitive value "true"; any other value, or an
	// absent property, leaves them false.
	debug = (properties.getProperty("patchpro.debug", "false")).compareTo("true") == 0;
	testDebug = (properties.getProperty("patchpro.script.debug", "false")).compareTo("true") == 0;
	smpatch = (properties.getProperty("smpatch.request", "false")).equals("true");

	// Until a subclass records otherwise, getRemedy reports the localized "No action required."
	// text.
	remedyMessage = msgcat.getMessage(NO_ACTION_REQUIRED, NO_ACTION_REQUIRED);
    }

    /**
     *  Constructor (parameterized).  Builds a Manipulator for
     *  the contributed Patch and Host.
     *
     * @param host The Host being manipulated.
     * @param patch The Patch being installed.
     */
    public Manipulator (Patch patch, Host host, Enumeration targetHardware,
        SignatureValidationUtil validationUtility) throws NoSuchImageException {

	// Order matters: constructCurrent throws on a null patch, so setPatch must come first. The
	// install directory is read from the global properties, because setHost swaps in the
	// host-specific set only afterwards.
	this();
	setPatch(patch);
	constructCurrent();
	setHost(host);
	setTargetHardware(targetHardware);
	this.validationUtility = validationUtility;
    }

    private void setImageType(int imageType) {
	this.imageType = imageType;
    }

    /**
     *  Initializes the active Patch.
     *
     * @param patch The Patch being manipulated.
     */
    public void setPatch (Patch patch) {
	activePatch = patch;
    }

    /**
     *  Initialize the active Host.
     *
     * @param host The Host being manipulated.
     */
    public void setHost (Host host) {
	// From here on, every property lookup uses the host-specific set, including the sequester and
	// patch data directories.
	properties = properties.getHostSpecificProperties(host);
	targetHost = host;
    }

    /**
     *  Initialize the targets of for the current Patch.
     */
    public void setTargetHardware (Enumeration targetHardware) {
	this.targetHardware = targetHardware;
    }

    /**
     * Set the SiganatureValidationUtility instance, which is configured to
     * a particular patch bundle.
     *
     * @param validationUtility the instance of SiganatureValidationUtility
     */
     public void  setValidationUtility(SignatureValidationUtil validationUtility) {
	 this.validationUtility = validationUtility;
     }

    /**
     *  Set the current image (use the image named).  The method
     *  is overloaded to take a string or File argument.
     *
     * @param fileName Pathname of the new current image.
     */
    public void setCurrent (String fileName) throws NoSuchImageException {

	setCurrent(new File(fileName));
    }

    /**
     *  Set the current image (use the image pointed by the
     *  contributed File object).  The previous image is kept
     *  so it can be deleted later.  The method is overloaded
     *  to take a string or File argument.
     *
     * @param newImage  File object that describes the new current image.
     */
    public void setCurrent (File newImage) throws NoSuchImageException {

	// A missing image throws before any state changes. Otherwise the previous image is queued in
	// imageCopies for later deletion. The new image is taken off that queue, so returning to an
	// earlier copy never leaves it both current and queued. Matching uses File.equals, so one file
	// under two path spellings counts as two.
	if (!newImage.exists()) {
	    throw new NoSuchImageException("Image does not exist.");
	} else {
	    if (currentImage != null) {
		imageCopies.add(currentImage);
	    }
	}
	currentImage = newImage;
	imageCopies.remove(newImage);
    }

    /**
     *  Retrieve the image's designation.
     *
     * @return Number designating the image.
     */
    public int getImageType() {

	return(imageType);
    }

    /**
     *  Return the working image.  Does not search for NO_PATCH_IMAGE.
     *
     * @return File object associated with the image.
     */
    public File getImage() {

	return(currentImage);
    }

    /**
     *  Returns the current image.  Does not search for
     *  NO_PATCH_IMAGE.
     *
     * @return The path of the current image.
     */
    public String getCurrent () throws NoSuchImageException {

	// Unlike getImage, which may return null, this throws when no image is set.
	if (currentImage == null) {
	    throw new NoSuchImageException("No current image.");
	}
	return(currentImage.getPath());
    }

    /**
     *  Retrieve the active Patch.
     *
     * @return Patch that is the working Patch.
     */
    public Patch getPatch () {

	return(activePatch);
    }

    /**
     *  Retrieve the active Host.
     *
     * @return Host that is the working Host.
     */
    public Host getHost () {

	return(targetHost);
    }

    /**
     *  Retrieve the active Host's hardware targets list.
     *
     * @return Enumeration available for iterating the host's
     * 			hardware targets.
     */
    public Enumeration getTargetHardware () {

	return(targetHardware);
    }

    /**
     * Retrieve the instance of SiganatureValidationUtility, which is
     * configured to a particular patch bundle.
     *
     * @return the instance of SiganatureValidationUtility
     */
     public SignatureValidationUtil getValidationUtility () {
         return validationUtility;
     }

    /**
     *  Calculate the strategy that the Manipulator takes to manipulate
     *  the Host.
     *
     * @param patchHasProperties True if the Patch being manipulated
     * 			has order codes and other properties inappropriate
     * 			for a Manipulator of this type, but which apply
     * 			to an Installer.
     * @return Integer specifying the strategy for DELETE,
     * 			INSTALL and VERIFY.
     */
    public int getStrategy (boolean patchHasProperties) {

	// Reports the install strategy; a subclass that overrides getInstallStrategy changes this
	// result as well.
	return(getInstallStrategy(patchHasProperties));
    }

    public int getInstallStrategy (boolean patchHasProperties) {

	return(3);
    }

    public int getRemoveStrategy (boolean patchHasProperties) {

	return(8);
    }

    /**
     *  Override this method to return an Installable.
     *
     * @return The subclass of Installable, if any.
     */
    public Installable getInstaller () throws InstallFailedException {

	throw(new InstallFailedException("Basic Manipulator can't install."));
    }

    /**
     *  Override this method to return a Verifiable.
     *
     * @return The subclass of Verifiable, if any.
     */
    public Verifiable getVerifier () throws VerifyFailedException {

	throw(new VerifyFailedException("Basic Manipulator can't verify."));
    }

    /**
     *  Override this method to return a Removable.
     *
     * @return The subclass of Removable, if any.
     */
    public Removable getRemover () throws RemoveFailedException {

	throw(new RemoveFailedException("Basic Manipulator can't remove."));
    }

    /**
     *  Return the problem encountered with the patch (if any).
     *
     * @return The english language description of the issue which
     * 		rules out the patch.
     */
     public String getProblem() {

	 return(problemMessage);
     }

    /**
     *  Return the remedial action to take if the patch cannot be
     *  installed for any reason.
     *
     * @return The english language description of the action that
     * 		must be taken to allow the patch to be installed.
     */
     public String getRemedy() {

	 return(remedyMessage);
     }

    /**
     *  Establish a Patch as an image in the filesystem.  Determine
     *  the content of the directory declared by the property, and
     *  construct an object to represent the image on behalf of the
     *  contributed Manipulator.
     */
    public void constructCurrent () throws NoSuchImageException {

	// Defaults to the working directory; an explicitly empty value is rejected rather than
	// resolved.
	String patchDir = properties.getProperty("patchpro.patch.install.directory", ".");

	if (patchDir.length() == 0)
	    throw(new NoSuchImageException("Installer.NO_PATCH_IMAGE"));

	constructCurrent(new File(patchDir));
    }

    /**
     * Establish a Patch as an image in the filesystem.  Determine
     * the content of the contributed directory object, and
     * make the matching image the current image of the
     * Manipulator.
     *
     * @param parent Directory that should contain the image.
     */
    public void constructCurrent (File parent) throws NoSuchImageException {

	File image = new File("");
	// Ends as 10 plus the index of the first suffix whose file exists, e.g. 11 when only the
	// second suffix matches. This local reaches the field only once an image is accepted.
	int imageType = 10;

	if (activePatch == null)
	    throw(new NoSuchImageException("Installer.NO_PATCH_IMAGE"));

	// Suffixes are tried in array order, so the earliest existing one wins.
	for (int i = 0; i < Manipulator.suffixArray.length; i++) {

	    image = new File(parent,
		activePatch.getPatchID().getPatchID() +
		Manipulator.suffixArray[i]);

	    if (image.exists())
		break;

	    imageType++;
	}

	// When no suffix matched, image still names the last candidate, so this re-check is false.
	if (image.exists()) {

	    /*
	     * The image now points to an existing file.
	     */
	} else {

	    /*
	     * The patch source directory may be an extraction of
	     * a Patch image.
	     */
	    imageType = 19;
	    // Only a directory with this name qualifies, not a plain file. Its type 19 is the same
	    // value as the field default.
	    image = new File(parent, activePatch.getPatchID().getPatchID());

	    if (image.exists() && image.isDirectory()) {

		/*
		 * The image now points to a directory.
		 */
	    } else {
		log.println(this, 4, NO_PATCH_FOUND + " " +
		    activePatch.getPatchID().getPatchID());
		throw(new NoSuchImageException("Installer.NO_PATCH_IMAGE"));
	    }
	}
	// setCurrent queues any previous image for deletion; the type is recorded only after the image
	// is accepted.
	setCurrent(image);
	setImageType(imageType);
    }

    /**
     *  Preserve the Patch in a directory of special sanctity.
     *
     * @exception IOException If the Manipulator fails to sequester
     * 		the image.
     */
    public void sequester () throws IOException {

	String parentPathName = null;
	File parentFile = null;

	if (parentPathName == null)
	    parentPathName =
		properties.getProperty("patchpro.patch.sequester.directory",
		    "/var/spool/pkg/patchproSequester");

	// The image keeps its file name inside the sequester directory. Only a plain file can be
	// moved, so an extracted directory image makes move throw IOException.
	parentFile = new File(parentPathName);

	// When smpatch is running, progress text is kept off stdout.
	if (smpatch == true) {

	    /* Don't print to stdout */
	} else {
	    System.out.println(msgcat.getMessage(
		"PatchBundleInstaller.sequestering", "Sequestering") +  " " +
		currentImage.getPath());
	}

	move(new File(parentFile, currentImage.getName()));
    }

    /**
     *  Defer the requested action.  Thrown generally if the
     *  called Manipulator subclass cannot defer.
     *
     * @exception CannotDeferException If the Manipulator
     * 		subclass cannot defer the action.
     */
    public void defer () throws CannotDeferException {

	throw(new CannotDeferException("Basic Manipulator can't defer."));
    }

    /**
     *  Move the current working image to a new location.
     *
     * @exception IOException If the Manipulator fails to move
     * 		the image.
     */
    public void move (File dest) throws IOException {

	// The steps run in order: copy, switch the current image, then delete the original and take it
	// off imageCopies. If dest already exists with the same contents, copy writes nothing and the
	// original is still deleted.
	if (currentImage != null) {
	    if (currentImage.isFile()) {
		File oldImage = currentImage;
		copy(dest);
		setCurrent(dest);
		File delConsumes = new File(oldImage.getPath());
		delConsumes.delete();
		imageCopies.remove(oldImage);
	    } else {
		throw(new IOException(
		    "Manipulator.move(): Cannot move non-file."));
	    }
	} else {
	    throw(new IOException("Manipulator.move(): No current image."));
	}
    }

    /**
     *  Copy the current working image to the new file.
     *
     * @exception IOException If the Manipulator fails to copy
     * 		the image.
     */
    public void copy (File dest) throws IOException {

	// An existing destination is never overwritten. It counts as already copied when areIdentical
	// holds (same length and contents for files); otherwise IOException is thrown.
	if (currentImage != null) {
	    if (!dest.exists()) {
		if (currentImage.isFile()) {

		    byte buffer[] = new byte[COPYSIZE];
		    BufferedInputStream srcStream =
			new BufferedInputStream(new FileInputStream(currentImage));
		    BufferedOutputStream destStream =
			new BufferedOutputStream(new FileOutputStream(dest));
		    // For a file stream, available() gives the remaining byte count, so the loop ends at
		    // end of file. Only bytesRead bytes are written because the last read is usually
		    // short: a 2500-byte file takes reads of 1024, 1024 and 452.
		    while (srcStream.available() > 0) {
			int bytesRead = srcStream.read(buffer, 0, COPYSIZE);
			destStream.write(buffer, 0, bytesRead);
		    }
		    srcStream.close();
		    destStream.close();
		    buffer = null;
		} else {
		    throw(new IOException(
			"Manipulator.copy(): Cannot copy non-file."));
		}
	    } else {
		if (!areIdentical(dest, currentImage)) {
		    throw(new IOException(
			"Manipulator.copy(): Cannot overwrite file."));
		}
	    }
	} else {
	    throw(new IOException("Manipulator.copy(): No current image."));
	}
    }

    /**
     *  Delete the current working image.
     *
     * @exception IOException If the Manipulator fails to delete
     * 		the image.
     */
    public void delete () throws IOException {

	// After the delete, the oldest queued copy becomes current, not the most recent one. With no
	// copies left, the current image becomes null. The result of File.delete is not checked.
	if (currentImage != null) {
	    if (currentImage.isFile()) {
		File prevImage = null;
		if (!imageCopies.isEmpty()) {
		    prevImage = (File)imageCopies.firstElement();
		    imageCopies.remove(prevImage);
		}
		currentImage.delete();
		currentImage = prevImage;
	    } else {
		throw(new IOException(
		    "Manipulator.delete(): Cannot delete non-file."));
	    }
	} else {
	    throw(new IOException("Manipulator.delete(): No current image."));
	}
    }

    /**
     *  Delete all working images.
     *
     * @exception IOException If the Manipulator fails to delete
     * 		the image.
     */
    public void deleteAll () throws IOException {

	// Each delete consumes one queued copy, so n copies take n + 1 calls, the last removing the
	// final current image. Nothing happens when no image is set. The loop stops with IOException
	// at the first image that is not a plain file.
	if (currentImage != null) {
	    while (!imageCopies.isEmpty()) {
		delete();
	    }
	    delete();	// last image
	}
    }

    /**
     *  Compares two files by length and contents, or two
     *  directories by their number of entries.
     *
     * @param firstFile File to be checked for identicality.
     * @param secondFile File to be checked for identicality.
     */
    private boolean areIdentical (File firstFile, File secondFile) {

	boolean match = false;

	// Files are compared by length and content, directories by entry count; a file paired with a
	// directory never matches.
	if (firstFile.isFile() && secondFile.isFile()) {
	    if (firstFile.length() == secondFile.length()) {
		match = sameContents(firstFile, secondFile);
	    }
	} else if (firstFile.isDirectory() && secondFile.isDirectory()) {
	    if ((firstFile.list()).length == (secondFile.list()).length) {
		match = true;
	    }
	}
	return(match);
    }

    private boolean sameContents (File firstFile, File secondFile) {

	try {
	    BufferedInputStream a = new BufferedInputStream(new FileInputStream(firstFile));
	    try {
		BufferedInputStream b = new BufferedInputStream(new FileInputStream(secondFile));
		try {
		    int x;
		    do {
			x = a.read();
			if (x != b.read()) {
			    return(false);
			}
		    } while (x != -1);
		    return(true);
		} finally {
		    b.close();
		}
	    } finally {
		a.close();
	    }
	} catch (IOException e) {
	    return(false);
	}
    }

    /**
     * Runs remove_test from the patch data directory plus the patch ID; a non-zero exit means
     * blocked, and a missing script means not blocked. remove_inst only supplies the problem text
     * and never changes the result.
     */
    protected boolean patchIsBlocked() {

	boolean patchWasBlocked = false;
	String patchdataDirPath = null;
	String patchID = null;
	String patchInstDirPath = null;
	String patchRemoveTestPath = null;
	String patchRemoveInstrPath = null;
	File patchRemoveTestFile;
	File patchRemoveInstrFile;
	int result = -1;

	patchdataDirPath = properties.getProperty(
	    "SunOS.directory.patch.data", "/var/sadm/patch");
	patchID = activePatch.getPatchID().getPatchID();
	patchInstDirPath = patchdataDirPath + "/" + patchID;
	patchRemoveTestPath = patchInstDirPath + "/" + "remove_test";

	patchRemoveTestFile = new File(patchRemoveTestPath);
	if (patchRemoveTestFile.exists()) {

	    // executeScript returns -1 on any OS other than SunOS, so there an existing remove_test
	    // always counts as blocking.
	    result = executeScript(patchRemoveTestPath);

	    if (result != 0) {
		patchWasBlocked = true;

		log.println(this, 7,
		    "The remove_test script for the patch returns with " +
		    "an exit code of " + result + ".\n" +
		    "The patch indicates that it may not be removed at " +
		    "this time.");

		problemMessage = msgcat.getMessage("remove_test_exit_non_zero",
		    "The patch indicates that it may not be removed at this time.");

		if (testDebug) {
		    System.out.println("The remove_test script for the patch " +
			"returns with an exit code of " + result + ".\n" +
			"The patch indicates that it may not be removed at " +
			"this time.\n");
		}

		// Try to execute the remove_inst script for information.

		patchRemoveInstrPath =
		    patchInstDirPath + "/" + "remove_inst";

		patchRemoveInstrFile = new File(patchRemoveInstrPath);
		if (patchRemoveInstrFile.exists()) {

		    // Reuses result only for reporting; the return value is already fixed as blocked.
		    result = executeScript(patchRemoveInstrPath);

		    if (result != 0) {
			log.println(this, 7,
			    "The remove_inst script for the patch " +
			    "returns with an exit code of " + result + ".\n" +
			    "The instructions for back out preparation " +
			    "cannot be acquired from\nthe patch. It is " +
			    "likely that this patch cannot be backed out.");

			problemMessage = msgcat.getMessage(
			    "remove_inst_exit_non_zero",
			    "The instructions for back out preparation " +
			    "cannot be acquired from\nthe patch. It is " +
			    "likely that this patch cannot be backed out.");

			if (testDebug) {
			    System.out.println("The remove_inst script for the patch " +
				"returns with an exit code of " + result + ".\n" +
				"The instructions for back out preparation " +
				"cannot be acquired from\nthe patch. It is " +
				"likely that this patch cannot be backed out.");
			}
		    } else {
			// On success, the script's captured session output becomes the text returned by
			// getProblem.
			problemMessage = sessionMessages;
			if (testDebug) {
			    System.out.println(sessionMessages);
			    System.out.println("The remove_inst script is successfully executed.\n");
			}
		    }
		}
	    }
	}
	return(patchWasBlocked);
    }

    /**
     * Only SunOS is handled. sessionMessages is updated only on that path, so elsewhere it keeps
     * the previous script's output.
     */
    private int executeScript(String scriptPath) {

	int exitValue = -1;
	String osName = getOSName();

	if (osName.equals("SunOS")) {
	    SunOSManipulator solMan = new SunOSManipulator();
	    exitValue = solMan.executeScript(scriptPath);
	    sessionMessages = solMan.getSessionMessage();
	} else {
	    log.println(this, 3, "The OS type " + osName + " is not supported.");
	    return(-1);
	}

	return(exitValue);
    }

    private String getOSName() {
	String osName = "";

	osName = System.getProperty("os.name");

	// The "Solaris" spelling of os.name is mapped to SunOS, so both take the SunOS path.
	if (osName.compareTo("Solaris") == 0) {
	    osName = "SunOS";
	}

	return(osName);
    }
}
