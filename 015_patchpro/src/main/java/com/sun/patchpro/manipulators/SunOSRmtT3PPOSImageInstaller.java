/*
 * Installs a firmware patch on a partner pair of controllers, all reached at the pair's master
 * controller address. It extracts the patch, adds its package locally with pkgadd, and uploads the
 * firmware images through a local t3.sh script. It then logs in over telnet to load the loop card,
 * controller and level 2 images and fails over both master units. install() drives the steps in a
 * fixed order: the package step records the image names from pkginfo, and each later step is
 * skipped when its image name is null. Each step wraps its errors in InteractiveSessionException,
 * which install() reports as a failure, so one failed step stops all later ones.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.host.T3PartnerPair;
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

public class SunOSRmtT3PPOSImageInstaller extends SunOSInstaller {
    /**
     * The manipulator's host is cast to T3PartnerPair, so building this installer with any other
     * kind of host throws ClassCastException.
     */
    public SunOSRmtT3PPOSImageInstaller( Manipulator manip, PatchProProperties prop) throws InstallFailedException {
	super(manip, prop);
        t3PartnerPair = (T3PartnerPair) manip.getHost();
    }

    public void install() {
	File extractedInstallDirectory = null;

	// This manipulator installs the firmware package and then
	// applies the firmware images it contains.
	initializeProgress(0.0, 5.0);

	// If extraction fails, the failure is reported and the method returns with progress still at
	// zero, since no later step can run without the extracted directory.
	try {
	    // Extract the patch
	    extractedInstallDirectory = extractPatch();
	} catch(Exception e) {
	    this.log.printStackTrace(this, 2, e);
            issueFail(new PatchInstallFailedException(57));
	    return;
	}
	incrementProgress(1.0);

        // Install the patch
        try {
	    // In debug mode only the target address is printed and the three middle units are added at
	    // once, so progress still totals five.
	    if (debug) {
		System.out.println( "Install command procedure for "
		    + "T3 partner pair at "
		    + t3PartnerPair.getMasterControllerIP());

		incrementProgress(3.0);
	    } else {
		// The order matters: installFirmwarePackage sets the image names that the two apply
		// methods test, and the controller step's ls check looks for the image files that the
		// upload step sends.
		installFirmwarePackage(extractedInstallDirectory);
		incrementProgress(1.0);
		uploadFirmwareImages(t3PartnerPair.getMasterControllerIP());
		incrementProgress(1.0);
		applyLoopCardFirmwareImages(t3PartnerPair.getMasterControllerIP());
		incrementProgress(1.0);
		applyControllerFirmwareImages(t3PartnerPair.getMasterControllerIP());
	    }
        } catch(InteractiveSessionException ie) {
	    this.log.printStackTrace(this, 2, ie);
            issueFail(new PatchInstallFailedException(ie.getMessage()));
        }
	// Each failing step method adds the units of the steps it skips before throwing, so this last
	// increment brings the total to five either way; for example, a failed upload gives 1 + 1 + 2
	// in its catch + 1 here = 5.
	incrementProgress(1.0);
    }


    // Install the firmware package found in the extracted install directory
    //    returned from a call to extractPatch.
    private void installFirmwarePackage(File extractedInstallDirectory)
						 throws InteractiveSessionException {
	String			exec = null;
	String			patchId = null;
	String 			command;

	// Create a command to install the package
	exec = properties.getProperty("SunOS.command.install.package",
						    "/usr/sbin/pkgadd -d");
	patchId = activePatch.getPatchID().getPatchID();
	// The command has the form "<exec> <extracted dir>/<patch id> all", so pkgadd reads from the
	// patch's own directory and selects every package found there.
	command = exec + " "
		+ extractedInstallDirectory + "/" + patchId + " "
		+ "all";
	if(debug)  {
	    System.out.println("Install command string: " + command);
	}
	try {
	    commandSession = new CommandSession();
	    commandSession.start(command);
	    commandSession.stop();
	    // A non-zero pkgadd exit status becomes an exception carrying the session output, and the
	    // catch below rethrows it as InteractiveSessionException.
	    if(commandSession.getReturnValue() != 0) {
		throw new Exception("pkgadd exit code: "
				  + commandSession.getReturnValue() + "\n\n"
				  + "Session output:\n"
				  + commandSession.getAllSessionMessages());
	    }

	    // Extract info from pkgadd
	    String pkgaddInfo = commandSession.getAllSessionMessages();
	    String expectedMessage = "Installation of <SUNWt3fw";

	    StringTokenizer st = new StringTokenizer(pkgaddInfo,"\n");
	    String pkgaddBuffer = "";
	    String version = "";
	    while(st.hasMoreElements()) {
		pkgaddBuffer = st.nextToken();
		if(!(pkgaddBuffer.startsWith(expectedMessage))) {
			continue;
		}

		// Only the first output line that starts with the prefix is used. If '>' follows the
		// prefix directly, the version is "1"; otherwise one character after the prefix is
		// skipped, so "Installation of <SUNWt3fw.2> ..." gives "2". A matching line with no '>'
		// makes substring throw and fails the step, and no matching line leaves the version empty.
		int firstBracketIndex = pkgaddBuffer.indexOf('>',
							expectedMessage.length());
		if(firstBracketIndex == expectedMessage.length())  {
			// No version specified. Assume version '1'.
			version = "1";
		} else {
			version = pkgaddBuffer.substring(expectedMessage.length()+1,
							 firstBracketIndex);
		}
		break;
	    }

	    // The pkginfo file is read from the extracted patch tree, not from the installed copy.
	    String pkginfoFileNameString = extractedInstallDirectory + "/"
		+ patchId + "/" + "SUNWt3fw" + "/" + "pkginfo";

            SoftwarePackage pkg = new SoftwarePackage("SUNWt3fw",
                                                      version,
                                                      new File(pkginfoFileNameString));

	    // Read the package's pkginfo file
            Properties packageProperties = pkg.getPkginfo();

	    // Add software package to host
	    manipulator.getHost().addSoftwarePackage(pkg);

	    // Determine names of firmware image files
	    setControllerImage(packageProperties.getProperty("SUNW_CONTROLLER_NAME", null));
	    // Each image name has a null default, so a key missing from pkginfo makes the matching
	    // apply step skip that image.
	    setLoopCardImage(packageProperties.getProperty("SUNW_LOOPCARD_NAME", null));
	    setLevel2Image(packageProperties.getProperty("SUNW_LEVEL2_NAME", null));
	} catch (Exception e) {
	    // The catch adds three units, the share of the package, upload and loop card steps that
	    // will no longer run.
	    commandSession.stop();
	    log.println( this, 2, "Problem encountered installing " + "SUNWt3fw"
		    + " package.");
	    incrementProgress(3.0);
	    throw new InteractiveSessionException(e.getMessage());
	} finally {
	    // The finally runs on success and failure alike, so the session is always cleaned up after
	    // stop().
	    if (commandSession != null)
		commandSession.cleanup();
	}
    }


    /**
     * Answers the t3.sh prompts in a set order: the controller address, the image directory, an
     * empty line for the default home directory, then the FTP user and password. Each answer must
     * bring the next prompt within its timeout, or the step fails with the full session output.
     */
    private void uploadFirmwareImages(String ipAddr)
                                        throws InteractiveSessionException {
	CommandSession	ctsh = null;

	try {
	    String	pattern;
	    String	patchId;
	    String	user;
	    String	password;
	    String	imageDir;

	    user = properties.getProperty("patchpro.userid", "root");
	    // getPassword throws IOException when the password file is missing or unreadable; it is
	    // caught below like any failure in the dialogue.
	    password = getPassword(ipAddr);
	    patchId = activePatch.getPatchID().getPatchID();
	    // For a patch id P the directory is /var/sadm/swimages/P and the script run is
	    // /var/sadm/swimages/P/t3.sh.
	    imageDir = FIRMWARE_IMAGE_DIRECTORY + patchId;

	    ctsh = new CommandSession();
	    ctsh.start( imageDir + "/t3.sh");

	    // give the controller address and wait for the repository prompt
	    if (!ctsh.expectedResponse(ipAddr + NL, FIRMWARE_REPOSITORY_PROMPT, TEN_SECONDS)) {
		ctsh.cleanup();
		throw new Exception(
			"Expected : \"" + FIRMWARE_REPOSITORY_PROMPT + "\""
			+ " response did not occur."
			+ "\n\n" + "Session output:\n"
			+ ctsh.getAllSessionMessages());
	    }

	    // provide the path to search for .netrc
	    pattern = NETRC_DIRECTORY_PROMPT;
	    if (!ctsh.expectedResponse(imageDir + NL, pattern,
					     TWENTY_SECONDS)) {
		throw new Exception(
		    "Expected : \"" + pattern + "\""
		    + " response did not occur."
		    + "\n\n" + "Session output:\n"
		    + ctsh.getAllSessionMessages());
	    }

	    // Accept the default home directory
	    pattern = FTP_USER_PROMPT;

	    // Expect the FTP "user" prompt
	    if (!ctsh.expectedResponse(NL, pattern, FIVE_SECONDS)) {
		throw new Exception(
		    "Expected : \"" + pattern + "\""
		    + " prompt not detected."
		    + "\n\n" + "Session output:\n"
		    + ctsh.getAllSessionMessages());
	    }

	    // Send the user response
	    pattern = FTP_PASSWORD_PROMPT;
	    if (!ctsh.expectedResponse(user + NL, pattern, FIVE_SECONDS)) {
		throw new Exception(
		    "Expected : \"" + pattern + "\""
		    + " prompt not detected."
		    + "\n\n" + "Session output:\n"
		    + ctsh.getAllSessionMessages());
	    }

	    // See if the incorrect-login message occurs
	    pattern = LOGIN_INCORRECT_MSG;
	    // This test is inverted: seeing "Login incorrect" within five seconds means the password
	    // was rejected, so the step fails, while its absence lets the upload go on.
	    if (ctsh.expectedResponse(password + NL, pattern, FIVE_SECONDS)) {
		throw new Exception(
		    "Expected : \"" + pattern + "\""
		    + " message was not detected."
		    + "\n\n" + "Session output:\n"
		    + ctsh.getAllSessionMessages());
	    }

	    // wait for a reasonable amount of time until the upload is complete,
	    //    nothing is changing and the t3.sh script
	    //    waits to be finished cleaning up
	    if (!ctsh.waitfor("Cleaning Up Temporary Files...", TWENTY_MINUTES)) {
		throw new Exception(
		    "Expected : FTP \"Cleaning Up Temporary Files...\" message"
		    + " was never detected"
		    + "\n\n" + "Session output:\n"
		    + ctsh.getAllSessionMessages());
	    }
	} catch (Exception e) {
	    // Two units cover the upload and loop card steps that will not run.
	    incrementProgress(2.0);
	    this.log.printStackTrace(this, 2, e);
	    throw new InteractiveSessionException(e.getMessage());
	} finally {
	    if (ctsh != null)
		ctsh.cleanup();
	}
    }

    /**
     * Skipped when pkginfo named no loop card image. Otherwise it logs in over telnet and loads
     * the same image into four loop cards in a fixed order, waiting up to twenty minutes for the
     * '>' prompt each time; the first timeout stops the rest.
     */
    private void applyLoopCardFirmwareImages(String ipAddr)
						 throws InteractiveSessionException {
	String		iUserName, iPassword;
	if (getLoopCardImage() != null) {
	    TelnetSession sess = null;

	    try {
		iUserName = properties.getProperty("patchpro.userid", "root");
		iPassword = getPassword(ipAddr);

		sess = new TelnetSession();
		// connect to host
		sess.connect(ipAddr, iUserName, iPassword);
		// check the loop card version
		sess.send("lpc version\r", 5 * 1000);
		//apply loop card firmware image(For u1l1)
		if (!sess.expectedResponse("lpc download u1l1 " + getLoopCardImage() + "\r",
			">", 20 * 60 * 1000)) {
		    throw new Exception("Expected : \">\""
			+ " pattern not detected for u1l1"
			+ "\n\n" + "Session output:\n"
			+ sess.getAllSessionMessages());
		}
		//apply loop card firmware image(For u1l2)
		if (!sess.expectedResponse("lpc download u1l2 " + getLoopCardImage() + "\r",
			">", 20 * 60 * 1000)) {
		    throw new Exception("Expected : \">\""
			+ " pattern not detected for u1l2"
			+ "\n\n" + "Session output:\n"
			+ sess.getAllSessionMessages());
		}
		//apply loop card firmware image(For u2l1)
		if (!sess.expectedResponse("lpc download u2l1 " + getLoopCardImage() + "\r",
			">", 20 * 60 * 1000)) {
		    throw new Exception("Expected : \">\""
			+ " pattern not detected for u2l1"
			+ "\n\n" + "Session output:\n"
			+ sess.getAllSessionMessages());
		}

		//apply loop card firmware image(For u2l2)
		if (!sess.expectedResponse("lpc download u2l2 " + getLoopCardImage() + "\r",
			">", 20 * 60 * 1000)) {
		    throw new Exception("Expected : \">\""
			+ " pattern not detected for u2l2"
			+ "\n\n" + "Session output:\n"
			+ sess.getAllSessionMessages());
		}
	    } catch (Exception e) {
		// Only this step's unit is added here, because the final increment in install() supplies
		// the last one.
		incrementProgress(1.0);
		this.log.printStackTrace(this, 2, e);
		throw new InteractiveSessionException(e.getMessage());
	    } finally {
		if (sess != null) {
		    sess.disconnect();
		}
	    }
	}
    }

    /**
     * Runs only when pkginfo named a controller image or a level 2 image, or both.
     */
    private void applyControllerFirmwareImages(String ipAddr)
						 throws InteractiveSessionException {
	String		iUserName, iPassword;

	if (getControllerImage() != null || getLevel2Image() != null) {
	    TelnetSession sess = null;

	    try {
		String masterUnit, alterMUnit;
		String sessionMessages, strTmp;

		iUserName = properties.getProperty("patchpro.userid", "root");
		iPassword = getPassword(ipAddr);

		sess = new TelnetSession();
		// connect to host
		sess.connect(ipAddr, iUserName, iPassword);
		// The root directory must list each image within five seconds before it is loaded, with
		// "boot -i" for the controller image and "ep download" for the level 2 image.
		sess.send("set bootmode auto\r", TEN_SECONDS);
		sess.send("cd /\r", ONE_SECOND);

		//apply controller firmware image
		if (getControllerImage() != null) {
		    if (!sess.expectedResponse("ls\r", getControllerImage(), FIVE_SECONDS)) {
			sess.disconnect();
			throw new Exception(getControllerImage() + " image was not found");
		    } else {
			sess.send("boot -i " + getControllerImage() + "\r", THIRTY_SECONDS);
		    }
		}

		//apply level II firmware image
		if (getLevel2Image() != null) {
		    if (!sess.expectedResponse("ls\r", getLevel2Image(), FIVE_SECONDS)) {
			sess.disconnect();
			throw new Exception(getLevel2Image() + " image was not found");
		    } else {
			sess.send("ep download " + getLevel2Image() + "\r", THIRTY_SECONDS);
		    }
		}

		// read the master and alternate master unit
		// if no master or alternate master unit, exit the function.
		sess.send("sys stat\r", FIVE_SECONDS);
		// The master and the alternate master must both show as ONLINE before anything is
		// disabled. Each unit number is token 0 of the first sys stat line that contains the
		// spaced status text, so that spacing must match the controller's output exactly.
		sessionMessages = sess.getSessionMessages();
		// look for master unit
		if ((strTmp = getLine("ONLINE     Master", sessionMessages)) == null) {
		    throw new Exception("Master controller is not online. Cannot reboot Partner Pair");
		}
		masterUnit = lp.getTokenNumberFromLeft(strTmp, 0);
		log.println(this, 7,
		    "The Master Unit is " + masterUnit);
		// look for alterm unit
		if ((strTmp = getLine("ONLINE     AlterM", sessionMessages)) == null){
		    throw new Exception("The Alternate Master is not ONLINE. Cannot reboot Partner Pair");
		}
		alterMUnit = lp.getTokenNumberFromLeft(strTmp, 0);
		log.println(this, 7,
		    "The Alternate Master Unit is " + alterMUnit);

		// The session is closed and set to null before failover, which opens its own sessions, so
		// the finally below does not disconnect it again.
		sess.disconnect();
		sess = null;

		// fail over
		failOverMaster(masterUnit, ipAddr, iUserName, iPassword);
		failOverMaster(alterMUnit, ipAddr, iUserName, iPassword);
	    } catch (Exception e) {
		this.log.printStackTrace(this, 2, e);
		throw new InteractiveSessionException(e.getMessage());
	    } finally {
		if (sess != null)
		    sess.disconnect();
	    }
	}
    }

    /**
     * Disables the unit in one session, then reconnects and enables it. It succeeds once sys stat
     * shows that unit as alternate master; for unit "1" the expected text is "1    ONLINE
     * AlterM".
     */
    private void failOverMaster(String masterUnit, String ipAddr, String iUserName, String iPassword)
						 throws InteractiveSessionException {
	int attempts = 0;
	boolean succeeded = false;
	boolean failed = false;
	TelnetSession sess = new TelnetSession();

	// issue disable command
	sess.connect(ipAddr, iUserName, iPassword);
	log.println(this, 7, "Issue Command: disable u" + masterUnit);
	sess.send("disable u" + masterUnit + "\r", THIRTY_SECONDS);
	sess.disconnect();

	//wait till the connection is OK, and issue enable command
	while (true) {
	    try {
		sess = new TelnetSession();
		sess.connect(ipAddr, iUserName, iPassword);
		//Issue the enable command
		log.println(this, 7, "Issue Command: enable u" + masterUnit);
		sess.send("enable u" + masterUnit + "\r");
		// poll up to 100 times, ten seconds apart, until the unit
		// reports as alternate master
		for (int i=0; i<100; ++i) {
		    // In the worst case this takes 100 polls of up to five seconds each plus a ten-second
		    // sleep, about 25 minutes.
		    if (sess.expectedResponse("sys stat\r", masterUnit + "    ONLINE     AlterM", FIVE_SECONDS)) {
			succeeded = true;
			break;
		    }
		    Thread.currentThread().sleep(10000);
		}
		if (!succeeded) {
		    // Setting failed marks this exception so the catch rethrows it instead of treating it
		    // as a lost connection.
		    failed = true;
		    throw new Exception("Error: Unable to fail over master u" + masterUnit);
		} else {
		    log.println(this, 7, "Successfully failed over master u" + masterUnit);
		}
	    } catch (Exception e) {
		// Any other exception, such as a refused login while the unit restarts or an interrupted
		// sleep, counts as one attempt and is retried ten seconds later with a fresh session.
		if (failed) {
		    if (sess != null)
			sess.disconnect();
		    throw new InteractiveSessionException(e.getMessage());
		}
		sess = null;
		attempts++;
		System.gc();
		log.println(this, 7, "Expected : login prompt to access host was not detected.\n"
		  + "Number of attempts to connect to master controller is " + attempts);
		try {
		    Thread.currentThread().sleep(10000);
		} catch(InterruptedException interrupted) {
		}
		// After RETRY_LIMIT (100) failed connects, about 17 minutes at ten seconds apart, the loop
		// gives up and throws.
		if (attempts < RETRY_LIMIT) continue;
		throw new InteractiveSessionException("Error: Unable to connect to fail over master u" + masterUnit);
	    }
	    // This is reached only after a successful poll, so the loop ends either here or by a
	    // throw.
	    if (sess != null)
		sess.disconnect();
	    return;
	}
    }

    /**
     * Returns the first line of buf that contains pattern, or null if none does. Lines are split
     * on NL only, and StringTokenizer skips empty lines.
     */
    private String getLine(String pattern, String buf) {
	StringTokenizer st = new StringTokenizer(buf,NL);
	String strTmp = null;
	String foundEntry = null;

	while(st.hasMoreTokens()) {
	    strTmp = st.nextToken();
	    if(strTmp.indexOf(pattern) != -1){
		foundEntry = strTmp;
		break;
	    }
	}
	return foundEntry;
    }

    // Reads the password from the appropriate password file
    //    if one exists.
    private String getPassword(String controllerHost) throws IOException {
	String		answer = null;

	String pwFilePath = instParms.getConfigDirectoryPath() + "/" + "." + controllerHost + PASSWORD_FILE_SUFFIX;

	File pwFile = new File(pwFilePath);
	if (pwFile.exists() && pwFile.canRead()) {
	    BufferedReader b = new BufferedReader(new FileReader(pwFile));
	    // Only the first line is read, so the password is everything on that line.
	    answer = b.readLine();
	}
	else {
	    throw new IOException("Password file for \"" + controllerHost + "\" is not accessible");
	}

	if (answer == null || answer.length() == 0) {
	    answer = "";    // want to always return a non-null string - just in case
	}

	return answer;
    }

    private void setControllerImage(String sControllerImage) {
	controllerImage = sControllerImage;
    }
    private String getControllerImage() {return controllerImage;}
    private void setLoopCardImage(String sLoopCardImage) {
	loopCardImage = sLoopCardImage;
    }
    private String getLoopCardImage() {return loopCardImage;}
    private void setLevel2Image(String sLevel2Image) {
	level2Image = sLevel2Image;
    }
    private String getLevel2Image() {return level2Image;}

    private boolean loopCardImageApplied = false;
    /**
     * These are set by installFirmwarePackage and read by the apply methods, so they hold values
     * only after the package step has run.
     */
    private String controllerImage = null;
    private String loopCardImage = null;
    private String level2Image = null;

    private static final String CR = "\r";
    private static final String NL = "\n";
    private static final String FIRMWARE_IMAGE_DIRECTORY = "/var/sadm/swimages/";
    private static final String EXPECTED_PREFIX_MESSAGE = "Installation of <SUNWt3fw";
    private static final String FIRMWARE_REPOSITORY_PROMPT = "Please Enter Patch Location Pathname";
    private static final String NETRC_DIRECTORY_PROMPT = "Enter Your Home Directory Path";
    private static final String FTP_USER_PROMPT = "Enter ftp user";
    private static final String FTP_PASSWORD_PROMPT = "Enter ftp password";
    private static final String LOGIN_INCORRECT_MSG = "Login incorrect";
    private static final String CLEANING_UP_MSG = "Cleaning Up Temporary Files...";
    private static final String COMMAND_LINE_PROMPT = ">";
    private static final String PASSWORD_FILE_SUFFIX = "pw";

    /**
     * The session is held in a field so that the catch and the finally in installFirmwarePackage
     * can both reach it.
     */
    private CommandSession	commandSession = null;
    private LineParser		lp = new LineParser();
    private T3PartnerPair	t3PartnerPair = null;

    private static final int RETRY_LIMIT = 100;
    /**
     * All durations are in milliseconds.
     */
    private static final int ONE_SECOND = 1 * 1000;
    private static final int FIVE_SECONDS = 5 * 1000;
    private static final int TEN_SECONDS = 10 * 1000;
    private static final int TWENTY_SECONDS = 20 * 1000;
    private static final int THIRTY_SECONDS= 30 * 1000;
    private static final int TWO_MINUTES = 2 * 60 * 1000;
    private static final int TEN_MINUTES = 10 * 60 * 1000;
    private static final int TWENTY_MINUTES = 20 * 60 * 1000;
    private static final int THIRTY_MINUTES = 30 * 60 * 1000;
}
