/*
 * Manipulator finds a patch's image on disk and keeps track of it while it is copied, moved,
 * sequestered or deleted. A constructor or constructCurrent looks in the install directory for the
 * patch ID plus each known suffix, and then for a directory with that name. It records which case
 * matched as the image type. The file in use is currentImage. Each time setCurrent replaces it,
 * the old one is pushed onto imageCopies, and delete takes the next current image from that list.
 * The installer, verifier, remover and defer entry points here only throw, so this class by itself
 * cannot install, verify, remove or defer.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.security.SignatureValidationUtil;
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
 *
 *	Manipulator is a class that deals with files obtained for (or otherwise
 * related to) a specific patch.  It is intended to define the available
 * patch file manipulations common to all manipulators.
 */

public class Manipulator implements Manipulable {
	private static final String NO_PATCH_FOUND = "Could not find patch in source directory.";

	protected PatchProProperties properties;
	protected PatchProLog log;
	protected File backoutDirectory = null;
	protected Patch activePatch = null;
	protected Host targetHost = null;
	protected Enumeration targetHardware = null;
	protected boolean smpatch = false;
	/**
	 * Image type 19 marks a directory image, the same value constructCurrent assigns when no
	 * suffixed file is found.
	 */
	protected int imageType = 19;

	private static int COPYSIZE = 1024;
	protected File currentImage = null; // current image to be manipulated
	/**
	 * Holds earlier current images, oldest first; when the current file is removed, delete makes
	 * the first entry current.
	 */
	private Vector imageCopies = new Vector();
	protected String manipulatorPrefix = new String("");
	protected LocalizedMessages msgcat;
	protected SignatureValidationUtil validationUtility = null;
	protected boolean debug;

	public Manipulator() {
		this.log = PatchProLog.getInstance();
		this.properties = PatchProProperties.getInstance();
		this.msgcat = new LocalizedMessages(properties.getLocale());
		// Debug mode turns on only for the exact string true; any other value, including TRUE,
		// leaves it off.
		this.debug = properties.getProperty("patchpro.debug", "false").compareTo("true") == 0 ;
		this.smpatch = properties.getProperty("smpatch.request", "false").equals("true") ;
	
	}
	
	/**
	 * Order matters here: setPatch must run before constructCurrent, which needs the patch ID.
	 * constructCurrent reads the install directory from the general properties, because setHost
	 * has not yet swapped them for the host-specific set.
	 */
	public Manipulator(Patch aPatch, Host aHost, Enumeration hardware, 
							SignatureValidationUtil validationUtitlity) throws NoSuchImageException{
		this();
		setPatch(aPatch);
		constructCurrent();
		setHost(aHost);
		setTargetHardware(hardware);
		this.validationUtility = validationUtitlity ;
	}

	private void setImageType(int value) {
		imageType = value;
	}
	public void setPatch(Patch aPatch) {
		this.activePatch = aPatch;
	}

	public void setHost(Host aHost) {
		// Replaces the held properties with the host-specific set, so later lookups such as the
		// sequester directory read host values.
		this.properties = this.properties.getHostSpecificProperties(aHost);
		this.targetHost = aHost;
	}

	public void setTargetHardware(Enumeration hardware) {
		this.targetHardware = hardware;
	}

	public void setValidationUtility(SignatureValidationUtil utility) {
		this.validationUtility = utility ;
	}
	public void setCurrent(String file) throws NoSuchImageException {
		setCurrent( new File(file) );
	}
	/**
	 * The new file must exist. The previous current image is kept in imageCopies, and the new one
	 * is taken out of that list so it is not also listed as a copy; switching back to an earlier
	 * image therefore moves it out of the list.
	 */
	public void setCurrent(File f) throws NoSuchImageException {
		
		if( ! f.exists() ) {
			throw new NoSuchImageException("Image does not exist.");
		}
		if( this.currentImage != null ) {
			imageCopies.add(currentImage);
		}

		currentImage = f;
		imageCopies.remove(f);
	}
	public int getImageType() {
		return imageType;
	}
	public File getImage() {
		return currentImage;
	}
	public String getCurrent() throws NoSuchImageException {
		if( currentImage == null ) {
			throw new NoSuchImageException("No current image.");
		}
		return currentImage.getPath();
	}
	public Patch getPatch() {
		return activePatch ;
	}
	public Host getHost() {
		return targetHost;
	}

	public Enumeration getTargetHardware() {
		return targetHardware;
	}

	public SignatureValidationUtil getValidationUtility() {
		return this.validationUtility ;
	}
	public int getStrategy(boolean deferred) {
		return 3;
	}
	public Installable getInstaller() throws InstallFailedException{
		throw new InstallFailedException("Basic Manipulator can't install.");
	}
	public Verifiable getVerifier() throws VerifyFailedException {
		throw new VerifyFailedException("Basic Manipulator can't verify.");
	}
	public Removable getRemover() throws RemoveFailedException {
		throw new RemoveFailedException("Basic Manipulator can't remove.");
	}
	public void constructCurrent() throws NoSuchImageException {
		String location = properties.getProperty("patchpro.patch.install.directory",".");
		// An install directory setting that is explicitly empty is rejected; an unset one falls
		// back to the working directory.
		if( location.length() == 0 ) {
			throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
		}
		constructCurrent( new File(location) );
	}
	/**
	 * Each suffix tried without a match adds one to type, starting at 10: a match on the first
	 * suffix gives 10, and a match on the third gives 12. If no suffix matches, a directory named
	 * by the bare patch ID gives type 19. Otherwise the failure is logged and NoSuchImageException
	 * is thrown.
	 */
	public void constructCurrent(File installDirectory) throws NoSuchImageException {

		int type = 10;
		File aFile;

		if( activePatch == null ) {
			throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
		}

		// first assume that it is a direct file.
		aFile = new File("");

		for(int i=0; i<Manipulable.suffixArray.length; i++) {
			aFile = new File(installDirectory, activePatch.getPatchID().getPatchID() + Manipulable.suffixArray[i] );
			if( aFile.exists() ) {
				break;
			}
			type++;
		}
		// no luck.  check for a directory.
		if( ! aFile.exists() ) {
			aFile = new File( installDirectory, activePatch.getPatchID().getPatchID() );
			if( ! aFile.exists() || ! aFile.isDirectory() ) {
				log.println(this, 4, NO_PATCH_FOUND + " " + activePatch.getPatchID().getPatchID() );
				throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
			} else {
				type = 19;
			}
		}
		setCurrent(aFile);
		setImageType(type);

	}
	/**
	 * Moves the current file image into the sequester directory under its own name. The directory
	 * comes from patchpro.patch.sequester.directory, with a fixed spool path as the default. A
	 * directory image makes move throw.
	 */
	public void sequester() throws IOException {

		String location = null;
		if( location == null )
			location = properties.getProperty("patchpro.patch.sequester.directory",
				"/var/spool/pkg/patchproSequester");

		File destination = new File(location);

		// Only print progress when not running as an smpatch request.
		if (!smpatch)		
			System.out.println( 	msgcat.getMessage("PatchBundleInstaller.sequestering", "Sequestering") + " " +
				    	currentImage.getPath() );
		move( new File(destination, currentImage.getName()) );
		return;

	}
	public void defer() throws CannotDeferException {
		throw new CannotDeferException("Basic Manipulator can't defer.");
	}
	/**
	 * Copies the image, makes the copy current, then deletes the original. setCurrent first parks
	 * the original in imageCopies, and it is dropped from there only if the delete succeeds, so a
	 * file left on disk stays reachable through delete.
	 */
	public void move(File location) throws IOException {
		File originalImage;

		if( currentImage == null ) {
			throw new IOException("Manipulator.move(): No current image.");
		}

		if( currentImage.isFile() ) {
			originalImage = currentImage;
			copy(location);
			setCurrent(location);
			File delete = new File(originalImage.getPath());
			if( delete.delete() )
				imageCopies.remove(originalImage);
		} else
			throw new IOException("Manipulator.move(): Cannot move non-file.");
		return;

	}
	/**
	 * Copies the current file to location in blocks of COPYSIZE bytes. An existing destination is
	 * accepted only if areIdentical finds that it matches the image, so a repeated copy succeeds;
	 * any other existing file raises an IOException instead of being overwritten.
	 */
	public void copy(File location) throws IOException {
		byte[] buffer;
		BufferedInputStream source=null;
		BufferedOutputStream destination=null;

		if( currentImage == null ) {
			throw new IOException("Manipulator.copy(): No current image.");
		}
		if( ! location.exists() ) {
			if( currentImage.isFile() ) {
				buffer = new byte[ COPYSIZE ];
				source = new BufferedInputStream( new FileInputStream(currentImage) );
				destination = new BufferedOutputStream( new FileOutputStream(location) );

				while( source.available() > 0 ) {
					destination.write(buffer, 0, source.read(buffer,0,COPYSIZE) );
				}
				source.close();
				source = null;
				destination.close();
				destination = null;
			} else
				throw new IOException("Manipulator.copy(): Cannot copy non-file.");
		} else {
			if( ! areIdentical(location, currentImage) ) {
				throw new IOException("Manipulator.copy(): Cannot overwrite file.");
			}
		}
		return;
	}
	/**
	 * Removes the current file from disk and makes the oldest entry of imageCopies current, or
	 * leaves no current image when the list is empty. A directory image is refused.
	 */
	public void delete() throws IOException {
		File newImage = null;

		if( currentImage == null ) {
			throw new IOException("Manipulator.delete(): No current image.");
		}
		if( currentImage.isFile() ) {

			if( ! imageCopies.isEmpty() ) {
				newImage = (File)imageCopies.firstElement();
				imageCopies.remove(newImage);
			}
			currentImage.delete();
			currentImage = newImage;
		} else
			throw new IOException("Manipulator.delete(): Cannot delete non-file.");

		return;
	}
	/**
	 * Example: current C with copies [A, B]. The loop deletes C, then A, leaving B current with no
	 * copies, and the final call deletes B so currentImage ends null.
	 */
	public void deleteAll() throws IOException {
		if( currentImage == null )
			return;
		while( ! imageCopies.isEmpty() ) {
			delete();
		}
		delete();
		return;
	}

	/**
	 * Files match on byte length and contents. Directories match on entry count, and a file never
	 * matches a directory.
	 */
	private boolean areIdentical( File one, File two ) {
		boolean result = false;
		if( one.isFile() && two.isFile() ) {
			if( one.length() == two.length() )
				result = sameContents(one, two);
		} else if( one.isDirectory() && two.isDirectory() ) {
			if( one.list().length == two.list().length ) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Compares the two files byte by byte until both streams end together; callers check the
	 * lengths first. Any failure to open or read counts as a mismatch.
	 */
	private boolean sameContents( File one, File two ) {
		try {
			BufferedInputStream a = new BufferedInputStream( new FileInputStream(one) );
			try {
				BufferedInputStream b = new BufferedInputStream( new FileInputStream(two) );
				try {
					int x;
					do {
						x = a.read();
						if( x != b.read() )
							return false;
					} while( x != -1 );
					return true;
				} finally {
					b.close();
				}
			} finally {
				a.close();
			}
		} catch( IOException e ) {
			return false;
		}
	}
}
