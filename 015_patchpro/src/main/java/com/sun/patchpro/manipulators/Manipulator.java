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
 * Holds one patch image on disk plus the earlier images it replaced, and can move, copy or delete
 * them. Install, verify, remove and defer always throw at this level.
 */
public class Manipulator implements Manipulable {
	
    // Use this to pump out info on installations
    protected PatchProLog log;
    protected PatchProProperties properties;
    
	// Backout related attributes
	protected File backoutDirectory = null;

	// The parameters required to install a patch
    protected Patch activePatch = null;
    protected Host targetHost = null;
    protected Enumeration targetHardware = null;

    /**
     * Starts at the same value constructCurrent gives an exploded patch directory.
     */
    protected int imageType = 19;
	private static int COPYSIZE = 1024;
	
    // The file we manipulate, and a holding area
    // for copies that we make.
	protected File currentImage = null;
	/**
	 * Images that were current earlier. setCurrent pushes the outgoing one here, and delete()
	 * promotes the first element back to current.
	 */
	private Vector imageCopies = new Vector();
	
	// The prefix for this Manipulator.
	protected String manipulatorPrefix = new String("");
	
	// The ability to handle other languages.
    protected LocalizedMessages msgcat;
    
    // Objects that handle signature validation.
    protected SignatureValidationUtil validationUtility = null;

	protected boolean debug;

	private static final String NO_PATCH_FOUND =
        "Could not find patch in source directory.";

	public Manipulator() {
		log = PatchProLog.getInstance();
		properties = PatchProProperties.getInstance();
		msgcat = new LocalizedMessages(properties.getLocale());

		// Debug is on only for the exact, case-sensitive value "true".
		debug = properties.getProperty("patchpro.debug", "false").compareTo("true")==0;
	}
	
	public Manipulator(Patch patch, Host host, Enumeration targetHardware,
			SignatureValidationUtil validationUtility)
			throws NoSuchImageException
	{
		this();

		// Initialize everything for this particular target Host.
		setPatch(patch);
		// Runs after setPatch, which it needs, and before setHost. That way the download directory
		// comes from the general properties rather than the host-specific ones.
		constructCurrent();
		setHost(host);
		setTargetHardware(targetHardware);
		
		this.validationUtility = validationUtility;
	} 

	private void setImageType(int imageType) {
		this.imageType = imageType;
	}

    public void setPatch(Patch patch) {
        activePatch = patch;
    }

	public void setHost(Host host) {
		// Later lookups by this object, such as the sequester directory, use the host-specific
		// view.
		properties = properties.getHostSpecificProperties(host);
		targetHost = host;
	}

    public void setTargetHardware(Enumeration targetHardware) {
        this.targetHardware = targetHardware;
    }
    
    public void setValidationUtility(SignatureValidationUtil validationUtility)
    {
        this.validationUtility = validationUtility;
    }

    public void setCurrent(String s) throws NoSuchImageException {
        setCurrent(new File(s));
    }

	public void setCurrent(File current)
		throws NoSuchImageException
	{
		// A missing file throws before any state changes.
		if (!current.exists()) {
			throw new NoSuchImageException("Image does not exist.");
		}
		
        if (currentImage != null) {
            imageCopies.add(currentImage);
        }
        currentImage = current;
        // The new image never also sits in the copy list. File equality is by path, so setting the
        // current image again leaves the list as it was.
        imageCopies.remove(current);
	}

	public int getImageType() {
		return (imageType);
	}

    public File getImage() {
        return (currentImage);
    }

	public String getCurrent()
		throws NoSuchImageException
	{
		if (currentImage == null) {
			throw new NoSuchImageException("No current image.");
		}
		
        return (currentImage.getPath());
    }

    public Patch getPatch() {
        return (activePatch);
    }

	public Host getHost() {
		return (targetHost);
	}

    public Enumeration getTargetHardware() {
        return (targetHardware);
    }
    
    public SignatureValidationUtil getValidationUtility() {
        return (validationUtility);
    }

	// Default strategy of the basic Manipulator.
	public int getStrategy(boolean reInstalling) {
		return (3);
	}

    public Installable getInstaller() throws InstallFailedException {
		throw new InstallFailedException("Basic Manipulator can't install.");
	}

	public Verifiable getVerifier() throws VerifyFailedException {
		throw new VerifyFailedException("Basic Manipulator can't verify.");
	}

	public Removable getRemover() throws RemoveFailedException {
		throw new RemoveFailedException("Basic Manipulator can't remove.");
	}
	
	public void constructCurrent() throws NoSuchImageException {
        // An unset property means the working directory; only an explicitly empty value fails.
        String downloadDirectory = properties.getProperty("patchpro.download.directory", ".");

		// If an empty string is returned, there is nothing here.
		if(downloadDirectory.length() == 0) {
			throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
		} else {
			constructCurrent(new File(downloadDirectory));
		}
	}

    /**
     * Searches the given directory for the patch image under each known
     * suffix and, failing that, for an exploded patch tree.
     * After determining which exists, it creates a Java File object
     * representing it, and passes it to <code>setCurrent(File)</code>,
     * which preserves any copies made.
     */
    public void constructCurrent(File img) throws NoSuchImageException {
		// Shadows the field. It counts up once per suffix tried, so a match at suffixArray[i]
		// gives 10 + i; for example, the third suffix gives 12.
		int imageType = 10;
		File fileOnDisk = new File("");
		
		// See which one of the many possible image types exists on disk.
                // Right now, an "exploded" package is the only type where the
                // file image does not have a suffix in its name.

                if (activePatch == null) {
                  throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
                }

		// The first suffix that exists wins, so the array order decides between several images.
		for (int i = 0; i < suffixArray.length; i++) {
			fileOnDisk = new File(img,
					activePatch.getPatchID().getPatchID() +
					suffixArray[i]);
			if (fileOnDisk.exists()) {
				break;
			}
			imageType++;
		}
		
		if (!fileOnDisk.exists()) {
			// Fallback: the bare patch ID must name a directory; a plain file of that name is
			// rejected.
			fileOnDisk = new File(img, activePatch.getPatchID().getPatchID());

	        if ((fileOnDisk.exists()) && (fileOnDisk.isDirectory())) {
	            imageType = 19;
	        } else {
	            log.println(this, 4, NO_PATCH_FOUND +
	                " " + activePatch.getPatchID().getPatchID());
	            throw new NoSuchImageException("Installer.NO_PATCH_IMAGE");
	        }
	    }

	    // fileOnDisk is known to exist here, so this cannot throw, and the previous image is kept
	    // as a copy.
	    setCurrent(fileOnDisk);
	    setImageType(imageType);
    } 

	/**
	* Move the image out of the way into the sequester directory.
	*/
	public void sequester() throws IOException {
	    String sequesterDirectory = null;

		if(sequesterDirectory == null) {
			sequesterDirectory = properties.getProperty(
				"patchpro.patch.sequester.directory",
				"/var/spool/pkg/patchproSequester");
	    }

		// The directory must already exist, since copy() opens the destination file directly.
		File sequester = new File(sequesterDirectory);

		// Needs a current image; a null one fails here before move() can check it.
		System.out.println(msgcat.getMessage("PatchBundleInstaller.sequestering", "Sequestering") + " " +
			currentImage.getPath());

		move(new File(sequester, currentImage.getName()));
	}

	public void defer() throws CannotDeferException {
		throw new CannotDeferException("Basic Manipulator can't defer.");
	}

	// Move the current image.
	public void move(File dest) throws IOException {
		if (currentImage != null) {
			if (currentImage.isFile()) {
				File oldImage = currentImage;
				// Copying first means a failed copy leaves the original in place. setCurrent(dest)
				// pushes the old image into the copy list, so it is taken out again once its file
				// is deleted.
				copy(dest);
				setCurrent(dest);
				new File(oldImage.getPath()).delete();
				imageCopies.remove(oldImage);
			} else {
				throw new IOException("Manipulator.move(): Cannot move" +
						" non-file.");
			}
		} else {
			throw new IOException("Manipulator.move(): No current image.");
		}
	}

	// Copy the current image.
	public void copy(File dest) throws IOException {
		// An existing destination is accepted only if it is identical to the image. In that case
		// nothing is copied and the image stays current.
		if (currentImage != null) {
			if (!dest.exists()) {
				if (currentImage.isFile()) {
					// Copies in COPYSIZE (1024-byte) chunks.
					byte[] buf = new byte[COPYSIZE];
					BufferedInputStream in = new BufferedInputStream(new
						FileInputStream(currentImage));
					BufferedOutputStream out = new BufferedOutputStream(new
						FileOutputStream(dest));
					
					while (in.available() > 0) {
						int n = in.read(buf, 0, COPYSIZE);
						out.write(buf, 0, n);
					}
					
					in.close();
					out.close();
					
					buf = null;
				} else {
					throw new IOException("Manipulator.copy(): Cannot copy" +
							" non-file.");
				}
			} else {
			    if (!areIdentical(dest, currentImage)) {
				throw new IOException("Manipulator.copy(): Cannot overwrite" +
						" file.");
			    }
			}
		} else {
			throw new IOException("Manipulator.copy(): No current image.");
		}
	}

	/**
	* Delete the current image.
	*
	* If this deletion is being made because a move() was made, then
	* the current image is the one that was moved.
	*
	* But it's very possible that this isn't the case, and the new
	* current image is just what prompted the deletion of a copy
	* created a while ago. So make sure that if this is the case,
	* to restore the old current.
	*/
	public void delete() throws IOException {
		if (currentImage != null) {
	    	// Is it a file that can be deleted?
			if (currentImage.isFile()) {
				File newCurrent = null;
				// Are there any copies that we've made of this image?
                if (!imageCopies.isEmpty()) {
                    // Promotes the earliest copy. With no copies the current image becomes null,
                    // and later calls throw "No current image."
                    newCurrent = (File) imageCopies.firstElement();
                    imageCopies.remove(newCurrent);
                }
                
                // Delete the current image, whatever it is.
                currentImage.delete();
                
                // Make the current image the earliest remaining copy, so that if we
                // try another installation, there will be an image there.
                currentImage = newCurrent;
			} else {
				throw new IOException("Manipulator.delete(): Cannot delete" +
						" non-file.");
			}
		} else {
			throw new IOException("Manipulator.delete(): No current image.");
		}
	}

	/**
	* Delete ALL the images.
	*/
    public void deleteAll() throws IOException {
        // Each delete() removes one file and promotes one copy, so a current image plus two copies
        // takes three calls. Does nothing when there is no current image.
        if (currentImage != null) {
            while (!imageCopies.isEmpty()) {
                delete();
            }
            delete();
        }
    }

    /**
     * Files must match in length and then byte for byte. Directories count as identical when they
     * hold the same number of entries; names and contents are not compared. A file and a directory
     * never match.
     */
    private boolean areIdentical(File first, File second) {
		boolean identical = false;
		
        if (first.isFile() && second.isFile()) {
			if (first.length() == second.length()) {
				identical = sameContents(first, second);
			}
        } else if (first.isDirectory() && second.isDirectory()) {
			String[] firstContents = first.list();
			String[] secondContents = second.list();
			
			if (firstContents.length == secondContents.length) {
				identical = true;
		    }
        }
		
		return identical;
    }

    /**
     * Reads both streams a byte at a time until end of file; any IOException counts as a
     * difference.
     */
    private boolean sameContents(File first, File second) {
		try {
			BufferedInputStream a = new BufferedInputStream(new FileInputStream(first));
			try {
				BufferedInputStream b = new BufferedInputStream(new FileInputStream(second));
				try {
					int x;
					do {
						x = a.read();
						if (x != b.read()) {
							return false;
						}
					} while (x != -1);
					return true;
				} finally {
					b.close();
				}
			} finally {
				a.close();
			}
		} catch (IOException e) {
			return false;
		}
    }
}
