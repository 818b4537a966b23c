/*
 * Installs a patch on a remote T3 array in stages: it extracts the patch, adds the firmware
 * package locally with pkgadd, runs the package's t3.sh script to upload the firmware images, then
 * uses telnet to load loop card, controller and level 2 images and waits for the controllers to
 * come back online. The pkgadd stage reads the image names from the package's pkginfo into private
 * fields, and later stages skip an image whose name is null, so installFirmwarePackage must run
 * first. A stage failure surfaces as an InteractiveSessionException, which stops the remaining
 * stages. Once extraction succeeds, the progress counter reaches the five units set at the start,
 * whether or not a later stage fails.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.TelnetSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

public class SunOSRmtT3OSImageInstaller extends SunOSInstaller {

    /**
     * Passes the manipulator, which holds the patch image and host, to SunOSInstaller, which also
     * fetches the installation parameters that getPassword uses.
     */
    public SunOSRmtT3OSImageInstaller(Manipulator m, PatchProProperties p) throws InstallFailedException {
        super(m, p);
    }

    /**
     * Runs the stages in order against the manipulator's host address; stage failures are reported
     * through issueFail rather than thrown to the caller.
     */
    public void install() {
        File imageLocation = null;
        
	/** amount of work this operation will perform */
	initializeProgress(0.0, 5.0);
        
        // Extract the image from the compressed patch format on disk
        try {
	    // The returned location is the extracted image; its parent directory is where pkgadd later
	    // looks for the package.
	    imageLocation = extractPatch(); 
	} catch (Exception e) {
            log.printStackTrace(this, 2, e);
	    // If extraction fails, the install ends here before any progress is added.
	    issueFail(new PatchInstallFailedException(57));
            return;
        }

	incrementProgress(1.0);

        try {
            // In debug mode the array is left untouched: only the address is printed, and the
            // three units the device stages would add are added at once.
            if (debug) {
                System.out.println("Install command procedure for T3 single brick at " +
                                    manipulator.getHost().getAddress());

	        incrementProgress(3.0);
            } else {
	        // Install the SUNWt3fw firmware package from the directory the patch was extracted in
	        installFirmwarePackage(imageLocation.getParentFile());
		incrementProgress(1.0);
	
	        // Upload all the firmware images to the T3.
	        uploadFirmwareImages(manipulator.getHost().getAddress());
		incrementProgress(1.0);

                // Apply the new Loop Card firmware.
                applyLoopCardFirmwareImages(manipulator.getHost().getAddress());
		// The controller stage adds no progress of its own; the increment after the try covers it.
		incrementProgress(1.0);

	        // Apply the rest of the firmware images.
	        applyControllerFirmwareImages(manipulator.getHost().getAddress());
	    }
        } catch (InteractiveSessionException e) {
            log.printStackTrace(this, 2, e);
	    // An exception from any stage skips the stages after it; its message, which carries the
	    // session output, becomes the failure reason.
	    issueFail(new PatchInstallFailedException(e.getMessage()));
        }
        // Runs after success and after a stage failure and brings the total to five; for example,
        // an upload failure gives 1 + 1 + 2 + 1 = 5.
        incrementProgress(1.0);
    }

    // Install the SUNWt3fw firmware package with pkgadd.
    private void installFirmwarePackage(File location) throws InteractiveSessionException {
        String command, installCommand, patchName;
        String installationMessages = null;

        // The command is read from properties, so it can be changed; with the default and an image
        // extracted under /dl it becomes "/usr/sbin/pkgadd -d /dl/<patch id> all".
        installCommand = properties.getProperty("SunOS.command.install.package",
                                                "/usr/sbin/pkgadd -d");
        patchName = activePatch.getPatchID().getPatchID();

        command = installCommand + " " + location + "/" + patchName + " " + "all";
        if (debug) {
            System.out.println("Install command string: " + command);
        }
        try {
            commandSession = new CommandSession();
            commandSession.start(command);
            commandSession.stop();
            // A non-zero pkgadd exit status becomes an exception that carries the full session
            // output, which fails the whole stage.
            if (commandSession.getReturnValue() != 0) {
                throw new Exception("pkgadd exit code: " + commandSession.getReturnValue() +
                "\n\nSession output:\n" +commandSession.getAllSessionMessages());
            }
            installationMessages = commandSession.getAllSessionMessages();
            /*
            * Parse output of pkgadd command looking for a message that looks like
            *
            *  Installation of <SUNWt3fw> as <SUNWt3fw>
            *
            * or
            *
            *  Installation of <SUNWt3fw.2> as <SUNWt3fw>
            *
	    */
            StringTokenizer tokenizer = new StringTokenizer(installationMessages,
            NL);
            // Stays empty if no output line starts with the expected prefix.
            String packageVersionId = "";
            String MESSAGE = EXPECTED_PREFIX_MESSAGE;
            int index =0;
            String nextToken = "";
            while (tokenizer.hasMoreElements()) {
                nextToken = tokenizer.nextToken();
                if (nextToken.startsWith(MESSAGE)) {
                    // Finds the closing '>' after the prefix. For "Installation of <SUNWt3fw> as
                    // <SUNWt3fw>" it sits right at the prefix length, giving version "1". For
                    // "Installation of <SUNWt3fw.2> as <SUNWt3fw>" the text between the dot and
                    // '>' gives "2". A matching line with no later '>' makes substring throw,
                    // which fails the stage.
                    index = nextToken.indexOf('>', MESSAGE.length());
                    if (index == MESSAGE.length()) {
                        packageVersionId = "1"; // Initial package
                    } else {
                        packageVersionId = nextToken.substring(MESSAGE.length()+1, index);
                    }
                    // Only the first matching line is used.
                    break;
                }
            } // end while(tokenizer

            // Create a SoftwarePackage object here, representing SUNWt3fw, get its 
            // pkginfo and attach the package to the host.

            String packageName = "SUNWt3fw";
            // pkginfo is read from the package directory inside the extracted patch, not from the
            // installed copy.
            String pkginfoPath = location + "/" + patchName + "/" + packageName +
                "/" + "pkginfo";
            File pkginfoFile = new File(pkginfoPath);
            Properties pkginfo = null;
    
            // Records the package, with the parsed version, on the manipulator's host.
            SoftwarePackage pkg = new SoftwarePackage(packageName, packageVersionId, pkginfoFile);
                
            //  Retrieve pkginfo... contained in the SoftwarePackage object...
            pkginfo = pkg.getPkginfo();

            // Add to Host's list of software packages
            manipulator.getHost().addSoftwarePackage(pkg);

            // Initialize the firmware image parameters obtained from the pkginfo.
            setControllerImage(pkginfo.getProperty("SUNW_CONTROLLER_NAME", null));
            // A property missing from pkginfo leaves that image name null, so the later stages do
            // not load that image; if all three are missing, no firmware is applied.
            setLoopCardImage(pkginfo.getProperty("SUNW_LOOPCARD_NAME", null));
            setLevel2Image(pkginfo.getProperty("SUNW_LEVEL2_NAME", null));
        } catch (Exception ie) {
            commandSession.stop();
            log.println(this, 2, "Problem encountered installing SUNWt3fw package.");
	    // Adds the three units of the device stages that are now skipped, so install still totals
	    // five.
	    incrementProgress(3.0);
            throw new InteractiveSessionException(ie.getMessage());
        } finally {
            if (commandSession != null) {
                commandSession.cleanup();
            }
        }
    }

    // Upload all firmware images to the master controller on the T3.
    private void uploadFirmwareImages(String targetAddress) throws InteractiveSessionException {
        // A local session, separate from the commandSession field that the pkgadd stage uses.
        CommandSession commandSession = null;

        try {
            // The same user id and the password from getPassword serve this FTP dialogue and the
            // later telnet logins.
            String FtpUserid = properties.getProperty("patchpro.userid", "root");
            String Password = getPassword(targetAddress);

	    // Get the name of the patch
            String patchName = activePatch.getPatchID().getPatchID();

    	    // The script runs from the package's image directory, for example
    	    // /var/sadm/swimages/<patch id>/t3.sh.
    	    String patchPath = FIRMWARE_IMAGE_DIRECTORY + patchName;
            commandSession = new CommandSession();

            commandSession.start(patchPath + "/t3.sh");

            // The script dialogue has a fixed order. Each call sends an answer and waits for the
            // next prompt: first the array address, then the patch path, an empty answer to the
            // home-directory prompt, the user id and the password. Any prompt that does not appear
            // aborts the upload with the session output.
            if (!commandSession.expectedResponse(targetAddress + NL ,FIRMWARE_REPOSITORY_PROMPT, FIVE_SECONDS * 2)) {
		commandSession.cleanup();
                throw new Exception("Expected : \"" + FIRMWARE_REPOSITORY_PROMPT + "\" response did not occur." + 
                                     "\n\nSession output:\n" +commandSession.getAllSessionMessages());
            }

            if (!commandSession.expectedResponse(patchPath + NL , NETRC_DIRECTORY_PROMPT, TWENTY_SECONDS)) {
                throw new Exception("Expected : \"" + NETRC_DIRECTORY_PROMPT + "\" response did not occur." + 
                                     "\n\nSession output:\n" +commandSession.getAllSessionMessages());
            }

            if (!commandSession.expectedResponse(NL, FTP_USER_PROMPT, FIVE_SECONDS)) {
                throw new Exception("Expected : \"" + FTP_USER_PROMPT + "\" prompt not detected." +
                                     "\n\nSession output:\n" +commandSession.getAllSessionMessages());
            }

            if (!commandSession.expectedResponse(FtpUserid + NL, FTP_PASSWORD_PROMPT, FIVE_SECONDS)) {
                throw new Exception("Expected : \"" + FTP_PASSWORD_PROMPT + "\" prompt not detected." +
                                     "\n\nSession output:\n" +commandSession.getAllSessionMessages());
            }

	    // Unlike the steps above, finding the text is the failure here: if "Login incorrect"
	    // appears within five seconds of sending the password, the upload stops.
	    if (commandSession.expectedResponse(Password + NL, LOGIN_INCORRECT_MSG, FIVE_SECONDS)) {
                throw new Exception("Expected : \"" + LOGIN_INCORRECT_MSG + "\" message was not detected." +
                                     "\n\nSession output:\n" +commandSession.getAllSessionMessages());
            }

            // Wait until cleaning up is over...

            if (!commandSession.waitfor(CLEANING_UP_MSG, TWENTY_MINUTES)) {
                // The upload may run for up to twenty minutes, and it counts as finished only when
                // the script's clean-up message appears.
                throw new Exception("Expected : FTP \"" + CLEANING_UP_MSG + 
			"\" message was never detected" +
                        "\n\nSession output:\n" +commandSession.getAllSessionMessages());
            }

        } catch (Exception ie) {
            log.printStackTrace(this, 2, ie);
	    // Adds the two units of the loop card and controller stages, which are skipped after this
	    // failure.
	    incrementProgress(2.0);
            throw new InteractiveSessionException(ie.getMessage());
        } finally {
            if (commandSession != null) {
                commandSession.cleanup();
            }
        }
    }

    // Apply the new Loop Card firmware images to the T3.
    private void applyLoopCardFirmwareImages(String targetAddress) throws InteractiveSessionException {

        // If this patch doesn't change the Loop Card firmware, do not attempt to apply it.
        if (getLoopCardImage() == null) return;

        TelnetSession telnetSession = null;

        try {
            // Logs in with the same user id and password file as the upload stage.
            String AdminId = properties.getProperty("patchpro.userid", "root");
            String Password = getPassword(targetAddress);
        
            // Create a TelnetSession object to work on the master T3 controller
            telnetSession = new TelnetSession();
            telnetSession.connect(targetAddress, AdminId, Password);
        
            // Query the loop card firmware version.
            telnetSession.send("lpc version" + CR, 5 * ONE_SECOND);
        
            // Load the new firmware into both Loop Cards.
            if (!telnetSession.expectedResponse("lpc download u1l1 " + getLoopCardImage() + CR, 
            COMMAND_LINE_PROMPT, TEN_MINUTES)) {
                // Each loop card download may take up to ten minutes and counts as done when the
                // '>' prompt returns; the two downloads use the same image and run one after the
                // other.
                throw new Exception("Expected : \"" + COMMAND_LINE_PROMPT + "\" pattern not detected for u1l1" +
                                     "\n\nSession output:\n" + telnetSession.getAllSessionMessages());
            }
        
            if (!telnetSession.expectedResponse("lpc download u1l2 " + getLoopCardImage() + CR, 
            COMMAND_LINE_PROMPT, TEN_MINUTES)) {
                throw new Exception("Expected : \"" + COMMAND_LINE_PROMPT + "\" pattern not detected for u1l2" +
                                     "\n\nSession output:\n" + telnetSession.getAllSessionMessages());
            }
        } catch (Exception ie) {
            log.printStackTrace(this, 2, ie);
	    // Adds the unit of the controller stage, which is skipped after this failure.
	    incrementProgress(1.0);
            throw new InteractiveSessionException(ie.getMessage());
        } finally {
            if (telnetSession != null) {
                // The telnet session is closed whether or not the downloads succeed.
                telnetSession.disconnect();
            }
        }
    }

    // Apply the controller and level 2 firmware images to the T3.
    private void applyControllerFirmwareImages(String targetAddress) throws InteractiveSessionException {
        TelnetSession telnetSession = null;
        // Counts failed reconnection attempts after the reset; the final error message reports it.
        int retryCounter = 0;
        String AdminId = null;
        String Password = null;
        // Set only when the array answers but reports an offline port, which ends the retry loop
        // at once instead of retrying.
        boolean controllerOffline = false;

        // If this patch does not have any controller firmware, or level 2 firmware,
        // just exit and return to the caller.
        if (getControllerImage() == null && getLevel2Image() == null) {
            return;
        }

        try {
            AdminId = properties.getProperty("patchpro.userid", "root");
            Password = getPassword(targetAddress);

            // Set the controller to the AUTO Mode
            telnetSession = new TelnetSession();
            telnetSession.connect(targetAddress, AdminId, Password);
            telnetSession.send("set bootmode auto" + CR, 10 * ONE_SECOND);
            
            // Issue a series of commands to install the new firmware files in the 
            // appropriate flash EPROM.
            telnetSession.send("cd /"+ CR ,ONE_SECOND); // Start from the root directory

            // For each firmware file required for this T3 patch
            if (getControllerImage() != null) {
                // The image name must appear in the listing of the array's root directory before
                // "boot -i" loads it; a missing name aborts the stage before that command is sent.
                if(!telnetSession.expectedResponse("ls" + CR, getControllerImage(), FIVE_SECONDS)) {
                    telnetSession.disconnect();
                    throw new Exception(getControllerImage() + " image was not found");
                }
    
                telnetSession.send("boot -i " +getControllerImage() + CR,THIRTY_SECONDS);
            }

            if (getLevel2Image() != null) {
                // The level 2 image gets the same listing check and is loaded with "ep download";
                // if it is missing, a controller image named above has already been sent with
                // "boot -i".
                if(!telnetSession.expectedResponse("ls" + CR, getLevel2Image(), FIVE_SECONDS)) {
                    telnetSession.disconnect();
                    throw new Exception(getLevel2Image() + " image was not found");
                }
    
                telnetSession.send("ep download " +getLevel2Image() + CR,THIRTY_SECONDS);
            }

            // Reset the T3 controllers
            telnetSession.send("reset -y" + CR,ONE_MINUTE);
            telnetSession.disconnect();
            // Nulled so that the finally block does not disconnect this closed session again if a
            // failure comes before a new session is assigned.
            telnetSession = null;

            // Wait until the controllers come back online, retrying
            // the connection up to RETRY_LIMIT times.
            do {
                try {
                    // Each attempt opens a fresh session; a failed connect is disconnected, nulled
                    // and retried after a pause.
                    telnetSession = new TelnetSession();
                    telnetSession.connect(targetAddress, AdminId, Password);
            
                    // Check that no port is reported offline
                    if (telnetSession.expectedResponse("port list" + CR, "offline", FIVE_SECONDS)) {
                        controllerOffline = true;
                        telnetSession.disconnect();
                        telnetSession = null;
                        throw new Exception("The controller is not online.");
                    }
                    
                    log.println(this, 7, "All controllers are ONLINE");

		    // Log off the controllers...

                    telnetSession.disconnect();
                    // Success leaves the loop before the counter is incremented, so the check
                    // after the loop does not fire.
                    break;
                } catch (Exception e) {
                    // Rethrown so the outer catch reports it; any other failure, such as a failed
                    // connect, is dropped and the attempt is retried.
                    if (controllerOffline) {
                        throw new Exception(e.getMessage());
                    } else if (telnetSession != null) {
                        telnetSession.disconnect();
                        telnetSession = null;
                    }
                }

                System.gc();
                retryCounter++;
                log.println(this, 7, "Number of attempts to connect to master controller is " +
                             retryCounter);
                // With 60 attempts and a ten-second pause after each, the array gets at least ten
                // minutes to come back before the stage fails.
                Thread.sleep(TEN_SECONDS);
            } while (retryCounter < RETRY_LIMIT);

            // Reached only when all 60 attempts failed without an offline report.
            if (retryCounter >= RETRY_LIMIT) {
                throw new Exception("Unable to connect to the master controller after " +
                                    retryCounter + " attempts.");
            }

    
        } catch (Exception ie) {
            log.printStackTrace(this, 2, ie);
            // No progress is added here, because this is the last device stage and install's final
            // increment completes the total.
            throw new InteractiveSessionException(ie.getMessage());
        } finally {
            if (telnetSession != null) {
                telnetSession.disconnect();
            }
        }
    }

    /**
     * Reads the password for one array from the first line of a hidden per-address file in the
     * configuration directory; for address t3a the path is <config dir>/.t3apw. An empty or
     * missing first line gives an empty password, and a file that is absent or unreadable fails
     * the calling stage.
     */
    private String getPassword(String targetAddress) throws IOException {
        String Password = null;
        String pwfileloc = null;
        String logDir = instParms.getConfigDirectoryPath();
        pwfileloc = logDir + "/." + targetAddress + PASSWORD_FILE_SUFFIX;

        File file = new File(pwfileloc);
        if (file.exists() && file.canRead()) {
            BufferedReader br = new BufferedReader( new FileReader(file));
            String token = br.readLine();
            if (token != null && token.length() != 0) {
                Password = token;
            } else {
                Password = "";
            }
        } else {
            throw new IOException("Password file for \"" + targetAddress + "\" is not accessible");
        }
        return Password;
    }
    
    // Controller image name setter.
    private void setControllerImage(String image) {
        controllerImage = image;
    }

    // Controller image name getter.
    private String getControllerImage() {
        return controllerImage;
    }

    // Loop Card image name setter
    private void setLoopCardImage(String image) {
        loopCardImage = image;
    }
    
    // Loop Card image name getter.
    private String getLoopCardImage() {
        return loopCardImage;
    }

    // Level 2 image name setter
    private void setLevel2Image(String image) {
        level2Image = image;
    }

    // Level 2 image name getter
    private String getLevel2Image() {
        return level2Image;
    }

    private boolean loopCardImageApplied = false;
    /**
     * Image names taken from pkginfo by installFirmwarePackage; null means the patch has no image
     * of that kind, and it is not loaded.
     */
    private String controllerImage = null;
    private String loopCardImage = null;
    private String level2Image = null;

    /**
     * Telnet commands end with CR; answers to the local script, and the splitting of pkgadd
     * output, use NL.
     */
    private static final String CR = "\r";
    private static final String NL = "\n";
    private static final String FIRMWARE_IMAGE_DIRECTORY = "/var/sadm/swimages/";
    /**
     * Checked against each pkgadd output line; the text after it, up to '>', gives the package
     * version.
     */
    private static final String EXPECTED_PREFIX_MESSAGE = "Installation of <SUNWt3fw";

    /**
     * Prompts of the t3.sh script in the order they are expected, followed by the messages that
     * mark a bad login and the end of the upload.
     */
    private static final String FIRMWARE_REPOSITORY_PROMPT = "Please Enter Patch Location Pathname";
    private static final String NETRC_DIRECTORY_PROMPT = "Enter Your Home Directory Path";
    private static final String FTP_USER_PROMPT = "Enter ftp user";
    private static final String FTP_PASSWORD_PROMPT = "Enter ftp password";
    private static final String LOGIN_INCORRECT_MSG = "Login incorrect";
    private static final String CLEANING_UP_MSG = "Cleaning Up Temporary Files...";
    /**
     * The array's command prompt, which marks the end of a loop card download.
     */
    private static final String COMMAND_LINE_PROMPT = ">";
    private static final String PASSWORD_FILE_SUFFIX = "pw";

    /**
     * Used only by installFirmwarePackage; uploadFirmwareImages has its own local session.
     */
    private CommandSession commandSession = null;

    private LineParser lp = new LineParser();

    /**
     * Reconnection attempts allowed after the controller reset.
     */
    private static final int RETRY_LIMIT = 60;
    /**
     * Timeouts and pauses in milliseconds, the unit Thread.sleep takes.
     */
    private static final int ONE_SECOND = 1000;
    private static final int FIVE_SECONDS = 5000;
    private static final int TEN_SECONDS = 10000;
    private static final int TWENTY_SECONDS = 20000;
    private static final int THIRTY_SECONDS = 30000;
    private static final int ONE_MINUTE = 60000;
    private static final int TWO_MINUTES = 120000;
    private static final int TEN_MINUTES = 600000;
    private static final int TWENTY_MINUTES = 1200000;
    private static final int THIRTY_MINUTES = 1800000;
}
