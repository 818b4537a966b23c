package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The basic manipulator class for the Sun Patch Installer.
*/
public class Manipulator
    implements Manipulable {

    /*------------------------------------------------------------
     * Instance Variables
     *------------------------------------------------------------*/
    private static final String NO_PATCH_FOUND =
        "Could not find patch in source directory.";

    static final String NO_ACTION_REQUIRED = "No action required.";

    /**
     * Constructor parameter types of the installers and removers
     * created by reflection.
     */
    static final Class [] paramTypes =
    {Manipulator.manipulatorClass == null ? 
         (Manipulator.manipulatorClass = classForName("com.sun.patchpro.manipulators.Manipulator")) : 
             Manipulator.manipulatorClass,
         Manipulator.patchProPropertiesClass == null ? 
                 (Manipulator.patchProPropertiesClass = classForName("com.sun.patchpro.model.PatchProProperties")) : 
                     Manipulator.patchProPropertiesClass};
    
    protected PatchProProperties properties = null;
    protected PatchProLog log = null;

    /**
     * Describes a problem found while manipulating the patch.
     *@see #getProblem()
     */
    protected java.lang.String problemMessage = "";

    /**
     * Describes a remedy for the problem reported to the user.
     *@see #getRemedy()
     */
    protected java.lang.String remedyMessage = "";

    /**
     * Messages produced by the most recently executed patch script.
     */
    private java.lang.String sessionMessages = "";
    
    /**
     * Backout directory used when removing a patch.
     */
    protected java.io.File backoutDirectory = null;

    /**
     * This represents which patch is being manipulated.
     */
    protected Patch activePatch = null;

    /**
     * This represents what host the patch is being manipulated for.
     */
    protected Host targetHost = null;

    /**
     * This represents what things the target host knows about, in order to
     * determine which patches from the given archive apply to the host.
     */
    protected Enumeration targetHardware = null;

    /**
     * True when the request comes from smpatch; console output is
     * suppressed in that case.
     */    
    protected boolean smpatch = false;

    /**
     * Every manipulator is prepared to produce exactly one object of each of
     * the kinds on the list <CODE>Installable</CODE>, <CODE>Verifiable</CODE>,
     * and <CODE>Removable</CODE>.  This variable determines what the final installation
     * image is expected to be, or in other words, what kind of inputs these
     * produced objects will have to deal with.
     */
    protected int imageType = 19;

     private CommandSession commandSession = null;
    
    private static int COPYSIZE = 1024;
    
    /**
     * The current image file.
     *@see #constructCurrent() 
     */    
    protected java.io.File currentImage = null;

    /**
     * Every copy of the current image that has been maintained is stored
     * here.
     */
    private java.util.Vector imageCopies = new java.util.Vector();

    /**
     * Prefix associated with this <CODE>Manipulator</CODE>.
     */
    protected java.lang.String manipulatorPrefix = new String("");

    /**
     * The <CODE>LocalizedMessages</CODE> class provides a way to obtain messages
     * from ResourceBundle objects.  These may be specialized based on the locale.
     */
    protected LocalizedMessages msgcat = null;
    protected SignatureValidationUtil validationUtility = null;

  /*------------------------------------------------------------
   * Constructors
   *------------------------------------------------------------*/
    public Manipulator() {
        properties = PatchProProperties.getInstance();
        // properties must be set first, because getPatchProLog reads the log file name from it.
        log = getPatchProLog();

        msgcat = new LocalizedMessages(
            properties.getLocale());
        debug = properties.
            getProperty("patchpro.debug", "false").
            compareTo("true") == 0;
        testDebug = properties.
            getProperty("patchpro.script.debug", "false").
            compareTo("true") == 0;

        smpatch =
            properties.getProperty("smpatch.request", "false").equals("true");        
        remedyMessage = msgcat.getMessage("Manipulator.NO_ACTION_REQUIRED",
                                          NO_ACTION_REQUIRED);                
    }

    /**
     * Construct a manipulator for working with a given <CODE>Host</CODE> based
     * on a given <CODE>Patch</CODE> and a given list of <CODE>Hardware</CODE>
     * objects.  This constructor automatically invokes the
     * <CODE>constructCurrent()</CODE> method as well.
     *@param patch This is the patch to be manipulated.
     *@param host This is the host to be updated when the <CODE>Installable</CODE>
     * returned by <CODE>install()</CODE> is started, or the host which may be
     * checked for status when a <CODE>Verifiable</CODE> object is produced, or
     * the host being removed from when a <CODE>Removable</CODE> object is
     * generated.
     *@param hardware This is the set of hardware details for the host which
     * may be used to determine whether or not this patch is even applicable,
     * but it can also be used to select from among the image that may be
     * used to perform the manipulation.
     *@see #constructCurrent()
     */
    public Manipulator(Patch patch, Host host, Enumeration hardware, SignatureValidationUtil validationUtility)
        throws NoSuchImageException
    {
        this();
        // The patch must be set before constructCurrent, which throws when no patch is active.
        setPatch(patch);
        // The image is looked up with the general properties, before setHost swaps in
        // host-specific ones.
        constructCurrent();
        setHost(host);
        setTargetHardware(hardware);
        this.validationUtility = validationUtility;
    }

  /*------------------------------------------------------------
   * Methods
   *------------------------------------------------------------*/
    /**
     * Set the type of the expected installable image.
     *@param type This is the image type code for the type of image that will
     * appear in the spool directory.
     */
    private void setImageType (int type) {
        imageType = type;
    }

    public void setPatch(Patch patchToInstall)
    {
        activePatch = patchToInstall;
    }
    
    public void setHost(Host host)
    {
        // Replaces the shared properties with the host-specific set, which later lookups and
        // created installers then use.
        properties = properties.getHostSpecificProperties(host);
        targetHost = host;
    }
    
    public void setTargetHardware(Enumeration hardwareList)
    {
        targetHardware = hardwareList;
    }

    public void setValidationUtility(SignatureValidationUtil validationUtility)
    {
        this.validationUtility = validationUtility;
    }

    
    /**
     * Imposes a current image file.
     *@param path This string should indicate a relative or absolute path to
     * the current image.
     */
    public void setCurrent (java.lang.String path)
        throws NoSuchImageException
    {
        setCurrent (new File(path));
    }

    /**
     * Imposes a current image file.
     */
    public void setCurrent (java.io.File image)
        throws NoSuchImageException
    {
        // A missing file leaves the current image and the copy chain unchanged.
        if (!image.exists()) {
            throw new NoSuchImageException ("Image does not exist.");
        }// if the image doesn't exist, don't set current

        /**
         * if the current image exists, push it into the copies, so
         * that it can be restored later.  Then remove the imposed
         * image from the list of copies, in case it is there already.
         */
        if (currentImage != null)
            imageCopies.add(currentImage);
        // The previous image is pushed onto the copy chain first so delete can fall back to it.
        currentImage = image;
        // Removing the new image from the chain keeps it from being both current and a copy.
        imageCopies.remove(image);
    }

    /**
     * Report the image type for any Installable objects that might be
     * constructed from the current image.
     */
    public int getImageType () { return imageType; }

    /**
     * Get the <CODE>File</CODE> that represents the current image for
     * the butler.  In the installer library, this is the <CODE>File</CODE>
     * associated with most recently imposed current image, or the image most
     * recently constructed automatically.
     *@see Manipulator#constructCurrent()
     */
    public java.io.File getImage() { return currentImage; }

    /**
     * Get the <CODE>String</CODE> that represents the path of the current
     * image for the butler.
     *@see Manipulator#constructCurrent()
     *@exception NoSuchImageException if there is no current image set.
     */
    public java.lang.String getCurrent ()
        throws NoSuchImageException
    {
        if (currentImage == null) {
            throw new NoSuchImageException ("No current image.");
        }
        return currentImage.getPath();
    }


    /**
     * Report the patch being manipulated by this butler.
     */
    public Patch getPatch() { return activePatch; }

    public PatchProperties getPatchProperties() {
        return activePatch.getPatchInfo().getProperties();
    }
    
    /**
     * Report what host is being manipulated by this butler.
     */
    public Host getHost() { return targetHost; }

    /**
     * Report on the hardware details for the host being manipulated by
     * this butler.
     */
    public Enumeration getTargetHardware() { return targetHardware; }

    public SignatureValidationUtil getValidationUtility() {
        return validationUtility;
        }
            
    /**
     * Determine if the patch could install or install deferred.
     *@return an integer indicating the options for installing, which
     * would be generated by this Manipulator.
     */
    public int getStrategy(boolean noUI)
    {
        return getInstallStrategy(noUI);
    }

    public int getInstallStrategy(boolean noUI)
    {
        // The base class always reports strategy code 3 whatever noUI is; subclasses override it.
        return 3;
    }

    /**
     * Determine if the patch could remove or remove deferred.
     *@return an integer indicating the options for removing, which would be
     * generated by this butler.
     */
    public int getRemoveStrategy(boolean noUI)
    {
        // The base class always reports strategy code 8 whatever noUI is.
        return 8;
    }

    /**
     * If an installation is possible, get the <CODE>Installable</CODE> object
     * for this patch.  This is the object actually responsible for doing
     * the installation.
     */
    public Installable getInstaller() throws InstallFailedException
    {throw new InstallFailedException("Basic Manipulator can't install.");}

    /**
     * If some verification is possible, get the <CODE>Verifiable</CODE>
     * object for this patch.
     */
    public Verifiable getVerifier() throws VerifyFailedException
    {throw new VerifyFailedException("Basic Manipulator can't verify.");}

    /**
     * If removal is possible, get the <CODE>Removable</CODE> object for this
     * patch.  This is the object actually responsible for doing the removal.
     */
    public Removable getRemover() throws RemoveFailedException
    {throw new RemoveFailedException("Basic Manipulator can't remove.");}

    /**
     * The Model should change text in the user interface based on the
     * problem that the user is to be informed of.
     *@see Manipulator#problemMessage
     */
    public String getProblem() { return problemMessage; }

    /**
     * The Model should change text in the user interface based on the
     * remedy that the user is to be informed of.
     *@see Manipulator#remedyMessage
     */
    public java.lang.String getRemedy() { return remedyMessage; }

    /**
     * Build the automatic current image, which it is required that all
     * Manipulator objects support.
     *<P>
     * The resource property <CODE>patchpro.download.directory</CODE>
     * specifies the location to look in for patch images.  A value of
     * <CODE>.</CODE> is used if not otherwise set.
     * <P>
     *@exception NoSuchImageException if no image is found along all possible
     * paths and suffixes.
     */
    public void constructCurrent ()
        throws NoSuchImageException
    {

        String imageSpool =
            properties.getProperty("patchpro.download.directory",
                                   ".");
        // An explicitly empty spool setting counts as no image rather than falling back to the
        // current directory.
        if (imageSpool.length() == 0)
        {
            NoSuchImageException e =
                new NoSuchImageException("Installer.NO_PATCH_IMAGE");
            throw e;
        }
        File image = new File(imageSpool);
        constructCurrent(image);
    }

    /**
     * Build the automatic current image, which it is required that all
     * Manipulator objects support.  Looks for a matching tag with some
     * suffix appended to its filename.  Will enter the first matching
     * file it finds into the chain as the current.
     * Creates a log entry if it cannot find the file and throws an exception.
     *@exception NoSuchImageException if no image is found along all possible
     * paths and suffixes.
     */
    public void constructCurrent (File imageSpool)
        throws NoSuchImageException
    {
        // the image type is 10 plus the index of the matching suffix
        int i = 10;
        if (activePatch == null)
        {
            NoSuchImageException e =
                new NoSuchImageException("Installer.NO_PATCH_IMAGE");
            throw e;
        }
        File image = new File("");
        // Suffixes are tried in order and the first existing file wins; i ends as 10 plus its
        // index, e.g. the third suffix gives 12.
        for (int j = 0; j < suffixArray.length; j++)
        {
            image = new File(imageSpool, activePatch.getPatchID().getPatchID() +
                             suffixArray[j]);
            if (image.exists())
                break;
            else
                i++;
        }
    
        if (!image.exists())
        {
            /*
             * Try one more container type - directory.
             */
            image = new File(imageSpool, activePatch.getPatchID().getPatchID());
            // A directory named after the patch ID is accepted only when no suffixed file exists.
            if (image.exists() && image.isDirectory())
                i = 19;
            else
            {
                log.println(this,4,NO_PATCH_FOUND + " " +
                            activePatch.getPatchID().getPatchID());
                NoSuchImageException e =
                    new NoSuchImageException("Installer.NO_PATCH_IMAGE");
                throw e;
            }
        }
        // The image is recorded before its type so a missing file leaves the type unchanged.
        setCurrent(image);
        setImageType(i);
    }
    
    /**
     * Move the current image file to the sequester directory.  Note this
     * makes the file in the sequester the current one.
     */
    public void sequester()
        throws IOException
    {
      String sequesterDir = null;
      File sequester = null;

      // sequesterDir is always null here, so the property or the default directory is always used.
      if(sequesterDir == null)
        sequesterDir = properties.getProperty("patchpro.patch.sequester.directory",
                                              "/var/spool/pkg/patchproSequester");
      sequester = new File(sequesterDir);

      if (!smpatch)
        System.out.println(
                         msgcat.getMessage("PatchBundleInstaller.sequestering",
                                           "Sequestering") +
                         " " +
                         currentImage.getPath());
      // The sequester directory is not created here; if it does not exist the copy fails with an
      // IOException.
      move(new File(sequester, currentImage.getName()));
    }

    /**
     * Defer the installation of any <CODE>Installable</CODE> objects this
     * <CODE>Manipulator</CODE> creates.
     *@exception CannotDeferException if the installation cannot be deferred.
     */
    public void defer()
        throws CannotDeferException
    { throw new CannotDeferException("Basic Manipulator can't defer."); }

    /**
     * Move a file, which is the current image for this <CODE>Manipulator</CODE>
     * object, to a new path.  The moved file becomes the current image.
     */
    public void move (File pathFile)
        throws IOException
    {
        if (currentImage != null) {
            if (currentImage.isFile()) {
                /*
                 * Copy the file, then delete the original.
                 */
                File oldFile = currentImage;
                // The copy is made and set current before the original is deleted, so a failed
                // copy leaves the original in place.
                copy(pathFile);
                setCurrent(pathFile);
                // The result of delete is ignored, so a file that cannot be removed stays behind
                // silently.
                new File(oldFile.getPath()).delete();
                imageCopies.remove(oldFile);

            } // if current is a file
            else {
                throw new IOException
                    ("Manipulator.move(): Cannot move non-file.");
            } // else move is not allowed to it
        }
        else {
            throw new IOException
                ("Manipulator.move(): No current image.");
        } // if no current image
    }

    /**
     * Copy a file, which is the current image for this <CODE>Manipulator</CODE>
     * object, to a new path.  This does not effect the image record.  An
     * existing target file is left alone if it appears identical, otherwise
     * an <CODE>IOException</CODE> is thrown.
     */
    public void copy (File pathFile)
        throws IOException
    {
        if (currentImage != null) {
            // An existing target is left alone when it matches, so a repeated move reuses the
            // earlier copy.
            if (!pathFile.exists()) {
                if (currentImage.isFile()) {
                    byte[] bytes = new byte[COPYSIZE];
                    BufferedInputStream iStream =
                        new BufferedInputStream(new FileInputStream(currentImage));
                    BufferedOutputStream oStream =
                        new BufferedOutputStream(new FileOutputStream(pathFile));
    
                    // available() is used as the end test, which ends the loop when the stream
                    // reports nothing ready rather than at end of file.
                    while (iStream.available() > 0) {
                        oStream.write(bytes,0,iStream.read(bytes,0,COPYSIZE));
                    }
                    // If a read or write throws, neither stream is closed.
                    iStream.close();
                    oStream.close();
                    iStream = null;
                    oStream = null;
                }
                else {
                    throw new IOException
                        ("Manipulator.copy(): Cannot copy non-file.");
                } // if copy is not allowed to it
            }
            else if (!areIdentical(pathFile, currentImage)) {
                throw new IOException
                    ("Manipulator.copy(): Cannot overwrite file.");
            }
        }
        else {
            throw new IOException
                ("Manipulator.copy(): No current image.");
        } // if no current image
    }

    /**
     * Delete the current image and replace it with the first copy in the
     * copy chain.  If no copy was made, result is no current image.
     */
    public void delete ()
        throws IOException
    {
        if (currentImage != null) {
            if (currentImage.isFile()) {
                File lastImage = null;

                if (!imageCopies.isEmpty()) {
                    // The oldest copy becomes current, not the most recent one.
                    lastImage = (File)imageCopies.firstElement();
                    imageCopies.remove(lastImage);
                }
                // The result of delete is ignored, so a file that cannot be removed stays on disk
                // while the record moves on.
                currentImage.delete();

                currentImage = lastImage;
            }
            else {
                throw new IOException
                    ("Manipulator.delete(): Cannot delete non-file.");
            } // if delete is not allowed to it
        }
        else {
            throw new IOException
                ("Manipulator.delete(): No current image.");
        } // if no current image

    }

    /**
     * Delete the current image AND its history of copies, leaving no
     * current image.
     */
    public void deleteAll () throws IOException
    {
        if (currentImage != null)
        {
            /*
             * Blow away parent copies
             */
            while (!imageCopies.isEmpty())
                delete();
            
            /*
             * Blow away existing image
             */
            delete();
        }
    }


    private boolean areIdentical (File f1, File f2)
    {
        /*
         * Both have to be right types first
         */
        boolean verified = false;
        if (f1.isFile() && f2.isFile())
        {
            // Files count as identical when their lengths and contents match.
            if (f1.length() == f2.length())
                verified = sameContents(f1, f2);
        }else if (f1.isDirectory() && f2.isDirectory() &&
                  f1.list().length == f2.list().length)
            verified = true;
        
        return verified;
    }

    /**
     * Whether the current time of day lies in the range "H:MM-H:MM", which may cross midnight;
     * false when the range cannot be read.
     */
    protected boolean isNowWithin (String hoursRange)
    {
        try {
            String[] range = hoursRange.trim().split("-");
            int start = minutesOfDay(range[0]);
            int end = minutesOfDay(range[1]);
            Calendar now = Calendar.getInstance();
            int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            return start <= end ? (current >= start && current < end)
                                : (current >= start || current < end);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private int minutesOfDay (String hourMinute)
    {
        String[] parts = hourMinute.trim().split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    private boolean sameContents (File f1, File f2)
    {
        try {
            BufferedInputStream a = new BufferedInputStream(new FileInputStream(f1));
            try {
                BufferedInputStream b = new BufferedInputStream(new FileInputStream(f2));
                try {
                    int x;
                    do {
                        x = a.read();
                        if (x != b.read())
                            return false;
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

    /**
     * Determine whether the patch may not be removed at this time.  This is
     * done by running the remove_test script found in the patch data
     * directory (by default /var/sadm/patch/&lt;id&gt;/remove_test).  A
     * non-zero exit code blocks the patch; the remove_inst script, if
     * present, is then run to obtain the remediation instructions.
     * If the remove_test script doesn't exist then the patch is not blocked.
     */
    private static final String REMOVE_TEST_SCRIPT = "remove_test";
    private static final String REMOVE_INST_SCRIPT = "remove_inst";
    protected boolean debug;
    protected boolean testDebug;
    protected boolean patchIsBlocked() {
        
        boolean blocked = false;
        String basepath = properties.getProperty("SunOS.directory.patch.data",
                                                 "/var/sadm/patch");
        String path = null;
        int exitCode = -1;
        
        String pid = activePatch.getPatchID().getPatchID();
        path = basepath + "/" + pid;
        String pathName = path + "/" + REMOVE_TEST_SCRIPT;
        File test = new File(pathName);
        if (test.exists())
        {
            // Only a non-zero exit blocks; a missing script or an unsupported OS gives -1, which
            // also blocks.
            exitCode = executeScript(pathName);
            if (exitCode != 0) {
                blocked = true;
                log.println(this,7, "The " + REMOVE_TEST_SCRIPT +
                            " script for the patch returns with an exit code of " +
                            exitCode + ".\nThe patch indicates that it may not be " +
                            "removed at this time.");
                problemMessage = msgcat.getMessage("remove_test_exit_non_zero",
                                                   "The patch indicates that " +
                                                   "it may not be removed at " +
                                                   "this time.");
                if (testDebug) {
                    System.out.println("The " + REMOVE_TEST_SCRIPT +
                                       " script for the patch returns " +
                                       "with an exit code of " +
                                       exitCode + ".\nThe patch indicates " +
                                       "that it may not be removed at " +
                                       "this time.\n");
                }
                /*
                 * Run the remove_inst script to get the suggestion for remediation
                 */
                pathName = path + "/" + REMOVE_INST_SCRIPT;
                test = new File(pathName);
                if (test.exists()) {
                    exitCode = executeScript(pathName);
                    if (exitCode != 0) {
                        log.println(this,7, "The " + REMOVE_INST_SCRIPT +
                                    " script for the patch returns with an exit code of " +
                                    exitCode + ".\nThe instructions for back out " +
                                    "preparation cannot be acquired from\nthe patch. " +
                                    "It is likely that this patch cannot be backed out.");
                        problemMessage = msgcat.getMessage("remove_inst_exit_non_zero",
                                                           "The instructions for back out " +
                                                           "preparation cannot be acquired from\n" +
                                                           "the patch. It is likely that " +
                                                           "this patch cannot be backed out.");
                        if (testDebug) {
                            System.out.println("The " + REMOVE_INST_SCRIPT +
                                               " script for the patch returns " +
                                               "with an exit code of " +
                                               exitCode + ".\nThe instructions for back out " +
                                               "preparation cannot be acquired from\n" +
                                               "the patch. It is likely that " +
                                               "this patch cannot be backed out.");
                        }
                    } else {
                        // On success the remove_inst script output becomes the problem text shown
                        // to the user.
                        problemMessage = sessionMessages;
                        if (testDebug) {
                            System.out.println(sessionMessages);
                            System.out.println("The " + REMOVE_INST_SCRIPT +
                                               " script is successfully executed.\n");
                        }
                    }
                }
            }
        }
        return blocked;
    }
    
    private int executeScript(String pathName) {
        String platform = getOSName();
        SunOSManipulator manip = null;
        int exitCode = -1;
        
        // Only SunOS runs the script; elsewhere -1 is returned and the patch counts as blocked.
        if (platform.equals("SunOS")) {
            manip = new SunOSManipulator();
            exitCode = manip.executeScript(pathName); 
            sessionMessages = manip.getSessionMessage();
        } else {
            log.println(this, 3, "The OS type " + platform + " is not supported.");
        }
        return exitCode;
    }
    private String getOSName() {      
        String name = System.getProperty("os.name");
        // Java may report the OS name as "Solaris", which is mapped to "SunOS" so both are treated
        // alike.
        if (name.compareTo("Solaris") == 0)
            name = "SunOS";
        return name;
    }
    
    protected boolean mustFail(boolean force, PatchProperties rezDB)
    {
        boolean fail = false;
        
        // Force overrides the block; otherwise a discontinued, point or obsolete patch must fail.
        if (!force &&
            (rezDB.isDiscontinued() || rezDB.isPointpatch() || rezDB.isObsolete()))
            fail = true;
        return fail;
    }

    /**
     * Acquisition of the appropriate installer by subclasses of <code>Manipulator</code>
     * is carried out in this method. It is called by the subclass's
     * <code>getInstaller</code> method.
     *
     * @param installerClassName a string passed in through the <code>Manipulator</code>
     * subclass invoking this method. This should be the name of the installer type.
     *
     * @exception <code>InstallFailedException</code> for an error encountered during
     * instantiation of the installer.
     */
    protected Installable getInstaller(String installerClassName) throws InstallFailedException {
  
        try {
            Class th = Class.forName(installerClassName);
            
            Object hobo[] =  {this, properties};
            
            // The class must have a public constructor matching paramTypes; any lookup or
            // construction error becomes InstallFailedException.
            Constructor co = th.getConstructor(paramTypes);
            return (Installable)co.newInstance(hobo);

        } catch (Exception ex) {
            throw new InstallFailedException("Can not obtain installer", ex);
        }

    }
    
    /**
     * Acquisition of the appropriate remover by subclasses of <code>Manipulator</code>
     * is carried out in this method. It is called by the subclass's
     * <code>getRemover</code> method.
     *
     * @param removerClassName a string passed in through the <code>Manipulator</code>
     * subclass invoking this method. This should be the name of the remover type.
     *
     * @exception <code>RemoveFailedException</code> for an error encountered during
     * instantiation of the remover.
     */
    public Removable getRemover(String removerClassName) throws RemoveFailedException {
        
        try {
            Class th = Class.forName(removerClassName);
            
            Object hobo[] =  {this, properties};
            
            // Same constructor rule as for installers; any failure becomes RemoveFailedException
            // with the cause attached.
            Constructor co = th.getConstructor(paramTypes);
            return (Removable)co.newInstance(hobo);

        } catch (Exception ex) {
            throw new RemoveFailedException("Can not obtain remover", ex);
        }                
    }    

    protected PatchProProperties getPatchProProperties()
    {return properties;}

    /**
     * Create and return the implementation of the PatchProLog interface.
     */
    protected PatchProLog getPatchProLog()
    {
        // Built once and cached; later calls return the same log.
        if(log != null)
            return log;

        log = PatchProLog.getInstance();

        try {
            String logName = getPatchProProperties().
              getProperty("patchpro.log.file", "system");

            log.setLogger(new ApplicationLog(logName));
        } catch (Exception e) {
            // A failed logger setup is reported on the log itself and the log is still returned.
            log.error(this, e.getMessage());
        }
        
        return log;
    }


    // convenience method
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }catch ( ClassNotFoundException e) {
            // Turns the checked exception into an error so it can be used in a static initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    static Class manipulatorClass;
    static Class patchProPropertiesClass;
    
}
