package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class contains some methods that are common to 
 * updating disk drive firmware for hosts with a SAN partner pair;
 * effectively a set of utility methods.
 *
 */
public abstract class SunOSRmtT4DiskDriveInstallerPrtl extends SunOSRmtT4InstallerPrtl {

    /**
     * @param manipulator parent object
     */
    public SunOSRmtT4DiskDriveInstallerPrtl(Manipulator manipulator, PatchProProperties properties) throws InstallFailedException {

        super(manipulator, properties);

        // The parent constructor has already run, so this field is set only after super returns
        // and is the copy used by the methods below.
        this.properties = properties;
    }

    /**
     * This method verifies that the disk drive firmware image package is installed; if it is
     * not, it is installed.
     */
    protected void getDiskDriveFirmwareImages() throws InteractiveSessionException {

        SoftwarePackage pkg = null;
        Properties pkginfo = null;

        // Make sure FW PKG is installed.
        pkg = installFirmwarePackage();
        pkginfo = pkg.getPkginfo();

        // Add installed software to the host
        manipulator.getHost().addSoftwarePackage(pkg);

        // Image, model and version default to null when the package info lacks them; a null image
        // makes applyDiskDriveFirmwareImage skip the download entirely.
        setDiskDriveImage(pkginfo.getProperty("SUNW_DISKDRIVE_NAME", null));
        setDiskFruModel(pkginfo.getProperty("SUNW_DISK_MODEL", null));
        setDiskFruVersion(pkginfo.getProperty("SUNW_DISK_VERSION", null));
        // The realization string read here later selects both the package name and the drive
        // product to match when listing firmware versions.
        setRIDProvided(pkginfo.getProperty("SUNW_RID_PROVIDED"));
    }

    /**
     * This method will return a vector of the disk drives that need to be updated.
     *
     * @return  v  Vector of disk slot locators (ie 0.0, 0.1, ...)
     */
    protected Vector getListOfDiskDrives() {

        HardwareComponent hwcomp = null;
        Enumeration slots = null;
        Vector v = new Vector();

        // Only the locator of each component is kept, in enumeration order, so drives are updated
        // in the order the components are returned.
        slots = getHardwareComponentsToUpdate();
        while(slots.hasMoreElements()) {
            hwcomp = (HardwareComponent)slots.nextElement();
            v.addElement(hwcomp.getLocator());
        }

        return v;
    }

    /**
     * This method issues the disk download command for a specified target host.
     *
     * @param target The hostname/ipaddress of the host to which the firmware will be applied.
     * @exception InteractiveSessionException If session fails
     */
    protected void applyDiskDriveFirmwareImage(String target) throws InteractiveSessionException {

        String username = null;
        String limit = null;

        TelnetSession session = null;

        Vector drivesToUpdate = null;

        try  {
            // Download the firmware image to the disk drives of the 6120 partner pair.
            if(getDiskDriveImage() != null) {

                // Get the login credentials for the session.
                username = properties.getProperty("patchpro.userid", "root");
                // The limit is a loop count in seconds-like units that is turned into a
                // millisecond timeout; with the default "600" each drive gets the converted value
                // of 600.
                limit = properties.getProperty("patchpro.downloadfw.diskdrive.limit", "600");
                int looplimit = convertStringToInteger(limit);
                int timeout = convertToMilliseconds(looplimit);

                // A null session is turned into an exception right away so no command is sent to
                // an unreachable host.
                session = getInstanceOfTelnetSession(target, username, getPassword(target));

                if(session == null)  {
                    throw new InteractiveSessionException("Unable to establish a telnet session with host " + target);
                }

                drivesToUpdate = getListOfDiskDrives(); // this will contain the disk's slot
                                                        // number (i.e., 0.0, 0.1, etc.)

                if(drivesToUpdate.size() == 0) {
                    // The session is closed before throwing, and set to null so the finally block
                    // does not disconnect it a second time.
                    System.out.println("Unable to download firmware to drives ...");
                    if(session != null) {
                        session.disconnect();
                        session = null;
                    }
                    throw new Exception("There should have been at least one drive to update");
                }

                // setup for disk download by changing to the root directory and verifying
                // the existence of the downloadable firmware
                session.send("cd /\r", 1000);
                // The image name must appear in the root directory listing within 5 seconds,
                // otherwise the array never received the uploaded file and no drive is touched.
                if(!session.expectedResponse("ls\r", getDiskDriveImage(), 5000)) {
                      log.println(this, 2, "The disk drive image \"" + getDiskDriveImage() +
                                      "\" that was uploaded is " + "not present on the storage array.");
                      throw new Exception(getDiskDriveImage() + " image was not found." +
                                      "\n\nSession output:\n" + session.getAllSessionMessages());
                }

                // download the firmware to the disk drives
                for(int i = 0; i < drivesToUpdate.size(); i++) {	
                    // Each drive is updated one at a time; the first drive that fails stops the
                    // loop, leaving any later drives unchanged.
                    if(!session.expectedResponse("disk download " + drivesToUpdate.elementAt(i) + 
                                                 " " + getDiskDriveImage() + "\r", "pass", timeout )) {
                         // without a "fail" in the session output the download is treated as failed;
                         // otherwise the disk's model and version are checked below
                         if(session.getAllSessionMessages().indexOf("fail") == -1)  {
                             // This check reads all messages of the session, so a "fail" printed
                             // for an earlier drive also sends later drives on to the version
                             // check.
                             log.println(this, 2, "Unable to download "  + getDiskDriveImage() 
                                             + " image to " + drivesToUpdate.elementAt(i) + 
                                             "\n\nSession output:\n" + session.getAllSessionMessages());
                             throw new Exception("Unable to download "  + getDiskDriveImage() + " image to " + drivesToUpdate.elementAt(i) + 
                                                 "\n\nSession output:\n" + session.getAllSessionMessages());
                         }	
                         // issue a disk version to the specified disk with a 10 second delay,
                         // then check both the disk model and disk version after the firmware update
                         session.send("disk version " + drivesToUpdate.elementAt(i) + "\r", 10000);
                         // Both model and version must appear in the reply to "disk version"; if
                         // either is missing the download is treated as failed even though "fail"
                         // was printed.
                         if(session.getSessionMessages().indexOf(getDiskFruModel()) == -1 ||
                             session.getSessionMessages().indexOf(getDiskFruVersion()) == -1){
                             log.println(this, 2, "Unable to download "  + 
                                         getDiskDriveImage() + " image to " + 
                                         drivesToUpdate.elementAt(i) + 
                                         "\n\nSession output:\n" + session.getAllSessionMessages());
                             throw new Exception("Unable to download "  + getDiskDriveImage() + 
                                                 " image to " + drivesToUpdate.elementAt(i) +
                                                 "\n\nSession output:\n" + session.getAllSessionMessages());
                         }
                    }	
                }

                // Clearing the reference after disconnecting keeps the finally block from
                // disconnecting again on the success path.
                session.disconnect();
                session = null;
            }
        } catch(Exception e) {
            log.printStackTrace(this, 2, e);
            // Every failure, including the plain Exceptions thrown above, leaves this method as an
            // InteractiveSessionException carrying only the message.
            throw new InteractiveSessionException(e.getMessage());
        } finally {
            if(session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * This method will return the appropriate package name containing the firmware image
     * based upon a given realization string for the system identified as needing firmware
     * images.
     *
     * @param realization  This is a string identifying the disk type and the model
     *
     * @return packageName the name of the package containing the fw image
     */
    protected String getDiskDrivePackage(String realization) throws InteractiveSessionException {

        // Matching is by substring, so the first listed model found in the realization string
        // wins; an unknown model gives null.
        if (realization.indexOf("ST336753F") != -1) {
            return "SUNWsx301";
        }
        else if (realization.indexOf("ST373307F") != -1) {
            return "SUNWsc702";
        }
        else if (realization.indexOf("ST3146807F") != -1) {
            return "SUNWsc701";
        }
        else if (realization.indexOf("ST336752F") != -1) {
            return "SUNWsx201";
        }
        else if (realization.indexOf("MAS3367F") != -1) {
            return "SUNWfj004";
        }
        else if (realization.indexOf("MAP3735F") != -1) {
            return "SUNWfj002";
        }
        else if (realization.indexOf("MAP3147F") != -1) {
            return "SUNWfj003";
        }
        else if (realization.indexOf("MAS3735F") != -1) {
            return "SUNWfj005";
        }
        else {
            return null;
        }
    }

    /**
     * This method will return the list of disk drive firmware versions based upon the realization string,
     * which identifies the model

     * @param  realization
     *
     * @return  versions A String array containing the firmware versions found, in descending order.
     *
     * @exception InteractiveSessionException 
     */
    protected String[] getListOfFirmwareVersions(String realization) throws InteractiveSessionException {

        Vector v = new Vector();

        Enumeration e = manipulator.getHost().getHardwareComponents();
        if(e != null) {
            while(e.hasMoreElements()) {
                HardwareComponent rootRISERComponent = (HardwareComponent)e.nextElement();
                if(rootRISERComponent != null) {
                    // A component counts only when its product name equals the exact string for
                    // the matching model; note some product names differ from the realization key,
                    // such as "ST314680FSUN146G" for "ST3146807F".
                    if (realization.indexOf("ST336753F") != -1
                            && rootRISERComponent.getProduct().equals("ST336753FSUN36G")) {
                        // Duplicate revisions are dropped so each firmware version appears once
                        // however many drives share it.
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                    else if (realization.indexOf("ST373307F") != -1
                            && rootRISERComponent.getProduct().equals("ST373307FSUN72G")) {
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                    else if (realization.indexOf("ST3146807F") != -1
                            && rootRISERComponent.getProduct().equals("ST314680FSUN146G")) {
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                    else if (realization.indexOf("ST336752F") != -1
                            && rootRISERComponent.getProduct().equals("ST336752FSUN36G")) {
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                    else if (realization.indexOf("MAS3367F") != -1
                            && rootRISERComponent.getProduct().equals("MAS3367F SUN36G")) {
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                    else if (realization.indexOf("MAS3735F") != -1
                            && rootRISERComponent.getProduct().equals("MAS3735F SUN72G")) {
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                    else if (realization.indexOf("MAP3735F") != -1
                            && rootRISERComponent.getProduct().equals("MAP3735F SUN72G")) {
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                    else if (realization.indexOf("MAP3147F") != -1
                            && rootRISERComponent.getProduct().equals("MAP3147F SUN146G")) {
                        if (!v.contains(rootRISERComponent.getRevision())) {
                            v.addElement(rootRISERComponent.getRevision());
                        }
                    }
                }
            }
        }

        // No matching drive means there is no installed version to look up a patch for, so this is
        // treated as an error.
        if (v.size() == 0) {
            throw new InteractiveSessionException("Unable to determine the disk drive version for " +
                                                  "a disk drive model associated with realization \"" + 
                                                  realization + "\".");
        }

        String[] versions = new String[v.size()];
        descendingVersions = new String[v.size()];
        v.copyInto(versions);

        // sort the versions in ascending order, then copy them in reverse
        // into descendingVersions
        shellsort(versions);    // version array is now sorted in ascending order
        descendingVersions = new String[versions.length];
        int j = versions.length - 1;
        for (int i = 0; i < versions.length; i++) {
            // For ascending {"A1","B2","C3"} the result is {"C3","B2","A1"}.
            descendingVersions[i] = versions[j--];
        }

        return descendingVersions;
    }

    /**
     * Sorts the array in place in ascending order using a shellsort,
     * halving the interval on each pass.
     *
     * @param array  the array of version names that are to be sorted
     */
    protected static void shellsort(String[] array) {
        int n = array.length;
        int i, j;
        String temp;

        // The gap halves each pass, for example 7, 3, 1 for n = 14; the final pass with gap 1 is a
        // plain insertion sort that completes the ordering.
        for (int h = n / 2; h >= 1; h /= 2) {
            for (i = h; i < n; i++) {
                temp = array[i];
                j = i;

                // Strict less-than keeps equal strings in their current order within each gap
                // pass.
                while (j >= h && temp.compareTo(array[j-h]) < 0) {
                    array[j] = array[j-h];
                    j -= h;
                }
                array[j] = temp;
            }
        }
    }

    //
    // Setters
    //
    protected void setDiskDriveImage(String s) { this.diskDriveImage = s; }
    protected void setDiskFruModel(String m)  { this.diskFruModel = m; }
    protected void setDiskFruVersion(String v) { this.diskFruVersion = v; }
    protected void setRIDProvided(String v) { this.realizationProvided = v; }

    //
    // Getters
    //
    protected String getDiskDriveImage() { return diskDriveImage; }
    protected String getDiskFruModel() { return diskFruModel; }
    protected String getDiskFruVersion() { return diskFruVersion; }
    protected String getRIDProvided() { return realizationProvided; }

    // Member vars
    protected PatchProProperties properties = null;

    private String diskDriveImage = null;
    private String diskFruModel = null;
    private String diskFruVersion = null;
    private String realizationProvided = null;

    String[] ascendingVersions = null;
    String[] descendingVersions = null;

    private static final String PASSWORD_FILE_SUFFIX = "pw";
}
