package com.sun.patchpro.manipulators;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.database.DspFirmwareImageAuditRecord;
import com.sun.patchpro.database.FirmwareImageAuditRecord;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This is an abstract class that resides between SunOSInstaller and any class that is invoked
 *  to perform a remote installation using a Telnet or Expect type interaction.
 *  A remote installation requires Telnet access to the device.
 */

abstract public class SunOSRmtInstallerPrtl extends SunOSInstaller {

	private static final String EXPECTED_PREFIX_MESSAGE = "Installation of <";

	private static final String PASSWORD_FILE_SUFFIX = "pw";

	protected static final String CR = "\r";
	protected static final String NL = "\n";

	protected static final int ONE_SECOND = 1000;
	protected static final int FIVE_SECONDS = 5000;
	protected static final int TEN_SECONDS = 10000;
	protected static final int TWENTY_SECONDS = 20000;
	protected static final int THIRTY_SECONDS = 30000;
	protected static final int FIFTY_SECONDS = 50000;

	protected static final int ONE_MINUTE = 60000;
	protected static final int TWO_MINUTES = 120000;
	protected static final int FIVE_MINUTES = 300000;
	protected static final int TEN_MINUTES = 600000;
	protected static final int TWENTY_MINUTES = 1200000;
	protected static final int THIRTY_MINUTES = 1800000;

	protected static final int RETRY_LIMIT = 100;
	private CommandSession commandSession = null;
	private Host host = null;
	private PatchID oldPatch;
	private HardwareComponent[] components = null;
	private Vector hardwareComponentsToUpdate = new Vector();
	protected PatchProProperties properties = null;

	/**
     * Creates a SunOSRmtInstallerPrtl that manipulates the host provided 
     * by the passed-in manipulator.
     * 
     * @param	manipulator	A Manipulator instance that provides the target host to 
     * patch.
     * @param	properties	The non-process specific properties of this run of PatchPro.
     * 
     * @throws	InstallFailedException An exception occurred causing the update to fail.
     */
	public SunOSRmtInstallerPrtl(Manipulator manipulator, PatchProProperties properties)
			throws InstallFailedException {
		super(manipulator, properties);
		this.properties = properties;
		host = manipulator.getHost();
		initializeHardwareList();
	} // end constructor

	/**
	 * Returns the password for getting a privileged user on the target host to install a 
	 * device firmware or controller package, or to reboot the device.
	 */
	protected String getPassword(String user) throws IOException {
		BufferedReader fileReader = null;
		String suppliedPassword = null;
		// The file is "<dir>/.<user>pw", where dir is patchpro.password.directory or, by default,
		// the install directory plus "/lib"; for user "root" with defaults this gives
		// /opt/SUNWppro/lib/.rootpw.
		File passwordFile = new File(
				properties.getProperty(
						"patchpro.password.directory",
						properties.getProperty("patchpro.installdir.ppro",
								"/opt/SUNWppro")
								+ "/lib")
								+ "/."
								+ user
								+ PASSWORD_FILE_SUFFIX);
		// Checked before opening so that an absent or unreadable file is reported with the user's
		// name instead of a bare FileNotFoundException.
		if ( (!passwordFile.exists()) || (!passwordFile.canRead()) )
			throw new IOException("Password file for \"" + user
					+ "\" is not accessible");
		fileReader = new BufferedReader(new FileReader(passwordFile));
		try {
			suppliedPassword = fileReader.readLine();
		} finally {
			fileReader.close();
		}
		if (suppliedPassword == null || suppliedPassword.length() == 0)
			suppliedPassword = "";
		return suppliedPassword;
	} // end getPassword

	/**
	 *  Invokes pkgadd to install the package that delivers the controller, loop card, L10N and web 
	 *  page files.
	 * 
	 * @return	The SoftwarePackage that was installed.
	 * 
	 * @throws	InteractiveSessionException A problem occurred that exited the installation.
	 */
	protected SoftwarePackage installFirmwarePackage() throws InteractiveSessionException {

		String stdoutString = null;
		StringTokenizer tok = null;
		String line = null;
		String pkgadd_tool = "pkgadd -d ";
		String spoolDir = "";
		String cmdString = "";
		String pkgName = "";
		String currVer = "";
		String currBasecode = "";
		String pkginfoFile = "";
		SoftwarePackage pkg = null;

		pkgadd_tool = properties.getProperty("SunOS.command.install.package",
				"/usr/sbin/pkgadd -d");
		spoolDir = properties.getProperty("patchpro.patch.install.directory",
				"/var/sadm/spool");
		String patchVer = activePatch.getPatchID().getPatchID();
		// The final argument "all" asks pkgadd to install every package in the spooled patch
		// directory, e.g. "/usr/sbin/pkgadd -d /var/sadm/spool/<patch id> all".
		cmdString = pkgadd_tool + " " + spoolDir + "/" + patchVer + " " + "all";
		if (debug)
			System.out.println("Install command string: " + cmdString);

		/*
		 * Run pkgadd, answering its prompts.
		 */
		try {
			System.gc();
			commandSession = new CommandSession();
			// The expect responses must be registered before start so pkgadd's confirmation and
			// paging prompts are answered as soon as they appear; otherwise the session would wait
			// on them.
			commandSession.expect("[y,n,?,q]", "y" + NL);
			commandSession.expect("[y,n,?]", "y" + NL);
			commandSession.expect("Hit <RETURN> to continue display", NL);
			commandSession.start(cmdString);
			// Removing the responses after the run keeps them from answering prompts in any later
			// use of this session.
			commandSession.expectRemove("[y,n,?,q]");
			commandSession.expectRemove("[y,n,?]");
			commandSession.expectRemove("Hit <RETURN> to continue display");

			stdoutString = commandSession.getSessionMessages();
			if (debug)
				System.out.println("Messages from pkgadd: \n" + stdoutString);
			commandSession.stop();

			// A nonzero exit status is turned into an exception carrying the whole session output,
			// which the outer catch rethrows as an InteractiveSessionException.
			if (commandSession.getReturnValue() != 0) {
				log.println(this, 2,
						"Unable to install the package that delivers the controller, loop card, L10N and web page files.");
				throw new Exception("pkgadd exit code: "
						+ commandSession.getReturnValue() + "\n\n"
						+ "Session output:\n"
						+ commandSession.getAllSessionMessages());
			} // end if exitStatus != 0

			// Get the name of the package successfully installed.
			pkgName = "";
			line = "";
			tok = new StringTokenizer(stdoutString, "\n");

			// Only the first line containing "was successful" is used; its name is the text
			// between the first '<' and '>', matching pkgadd's "Installation of <NAME> was
			// successful" line.
			while (tok.hasMoreElements()) {
				line = tok.nextToken();
				if (line.indexOf("was successful") != -1) {
					String[] tokens = new String[3];
					tokens = line.split("[<>]");
					pkgName = tokens[1];
					break;
				}
			}
			pkgName = pkgName.trim();

			// Without a package name there is no pkginfo to locate, so the install is reported as
			// failed even though pkgadd exited with zero.
			if (pkgName.length() == 0) {
				log
						.println(
								this,
								4,
								"Required package information cannot be determined to update the device at this time. Please use Revision Maintenance again to update this device.");
				throw new InteractiveSessionException(
						"\nNotice: Required package information cannot be determined to update the device \nat this time. Please use Revision Maintenance again to update this device.");
			}

			if (debug)
				System.out.println("PACKAGE NAME FOUND IS : " + pkgName);

			currVer = "";
			currBasecode = "";
			int endPkgBasePos = -1;

			// A name with a dot is split into basecode and instance, e.g. "SUNWabc.2" gives
			// basecode "SUNWabc" and version "2"; with no dot the version defaults to "1".
			endPkgBasePos = pkgName.indexOf('.');
			if (endPkgBasePos == -1) {
				currVer = "1";
				currBasecode = pkgName;
			} else {
				currVer = pkgName.substring(endPkgBasePos + 1).trim();
				currBasecode = pkgName.substring(0, endPkgBasePos);
			}
			if (debug) {
				System.out.println("PACKAGE VERSION: " + currVer);
				System.out.println("PACKAGE BASENAME: " + currBasecode);
			}
			// The pkginfo is read from the spooled copy under the basecode, so the spool directory
			// must still hold the patch at this point.
			pkginfoFile = spoolDir + "/" + patchVer + "/" + currBasecode + "/"
					+ "pkginfo";
			try {
				pkg = new SoftwarePackage(currBasecode, currVer, new File(
						pkginfoFile));
			} catch (FileNotFoundException fnfe) {
				log
						.println(
								this,
								4,
								"Required package information cannot be determined to update the device at this time. Please use Revision Maintenance again to update this device.");
				throw new Exception(
						"\nNotice: Required package information cannot be determined to update the device \nat this time. Please use Revision Maintenance again to update this device.");

			} catch (Exception ex) {
				log
						.println(
								this,
								4,
								"Required package information cannot be determined to update the device at this time. Please use Revision Maintenance again to update this device.");
				throw new Exception(
						"\nNotice: Required package information cannot be determined to update the device \nat this time. Please use Revision Maintenance again to update this device.");

			}

		} // end try
		catch (Exception e) {
			commandSession.stop();
			log
					.println(this, 2,
							"Problem encountered installing the package that delivers controller related files.");
			throw new InteractiveSessionException(e.getMessage());
		} finally {
			// Cleanup always runs, on success as well as failure.
			if (commandSession != null)
				commandSession.cleanup();
		} // end finally
		return (pkg);
	} // end installFirmwarePackage

	/**
	 * Returns the first line of contents that contains the pattern, or null if none does.
	 */
	protected String getLine(String pattern, String contents) {
		StringTokenizer tokens = new StringTokenizer(contents, "\n");
		String token = null;
		String line = null;
		while (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			if (token.indexOf(pattern) != -1) {
				line = token;
				break;
			}
		}
		return line;
	} // end getLine

	/**
	 * Converts a number of seconds to milliseconds.
	 */
	protected int convertToMilliseconds(int seconds) {
		int milliseconds = -1;
		milliseconds = seconds * ONE_SECOND;
		return milliseconds;
	} // end convertToMilliseconds

	/**
	 * Converts a string to an integer.
	 */
	protected int convertStringToInteger(String intString) {
		int convertedInt = 0;
		Integer intObject = new Integer(intString);
		convertedInt = intObject.intValue();
		return convertedInt;
	} // end convertStringToInteger

	/**
	 * Retrieve this package instance's related patch id, if there is one. 
	 * If not, return null as the patch id.
	 */
	public PatchID getPatchIDByFWVersion(String basecode, String version)
			throws InteractiveSessionException {

		PatchID oldPatchID = null;
		Enumeration installedSWPackages = null;
		SoftwarePackage currentPkg = null;
		String baseAlreadyInstalled = null;

		/* This method provides the patch ID for the currently installed 
		package. */

		installedSWPackages = host.getPrimaryHost().getSoftwarePackages();
		while (installedSWPackages.hasMoreElements()) {
			currentPkg = (SoftwarePackage) installedSWPackages.nextElement();
			// The version test is a substring match, so an installed version "1" matches a
			// requested "10"; when several packages match, the last one enumerated wins.
			if ( (currentPkg.getBasecode().equals(basecode))
					&& (version.indexOf(currentPkg.getVersion()) != -1) ) {
				// Instances above zero are named "basecode.N", as pkgadd names extra instances, so
				// pkginfo is read for the right copy.
				if (currentPkg.getInstance() > 0)
					baseAlreadyInstalled = basecode + "."
							+ currentPkg.getInstance();
				else
					baseAlreadyInstalled = basecode;

			} // end if
		} // end while

		if (baseAlreadyInstalled == null)
			return oldPatchID;
		SoftwarePackage pkg = new SoftwarePackage(baseAlreadyInstalled, version);
		if (pkg == null)
			return oldPatchID;

		try {
			pkg.populateInstalledPkginfo();
		} catch (Exception e) {
			throw new InteractiveSessionException(e.getMessage());
		}
		if (debug) {
			System.out
					.println("Retrieving the package instance for package "
							+ basecode + " which provides version " + version);

		}
		String tokenName1 = "SUNW_PATCHID";
		String defaultString1 = "none";
		// When the pkginfo has no SUNW_PATCHID no patch id is returned.
		String oldPatchIDString = pkg.getPkginfo().getProperty(tokenName1,
				defaultString1);
		if (defaultString1.equals(oldPatchIDString))
			return oldPatchID;
		if (debug)
			System.out.println("The old patch that must be reinstalled is "
					+ oldPatchIDString);
		try {
			oldPatchID = new PatchID(oldPatchIDString);
		} catch (MalformedPatchException e) {
			throw new InteractiveSessionException(e.getMessage());
		}

		return oldPatchID;
	} //end getPatchIDByFWVersion
	  

	/**
	 * Provides the audit record data to assist in producing the audit record. 
	 */
	public void setAuditRecordData(PatchID patch, Enumeration components) {
		Enumeration hws = null;
		Vector v = new Vector();
		oldPatch = patch;
		hws = components;
		if (hws != null) {
			while (hws.hasMoreElements()) {
				v.addElement(hws.nextElement());
			} // end while
		} // end if
		if (v.size() == 0)
			this.components = new HardwareComponent[0];
		else {
			this.components = new HardwareComponent[v.size()];
			v.copyInto(this.components);
		} // end else
	} // end setAuditRecordData

	/**
	 * Returns the components recorded for the audit record.
	 */
	private HardwareComponent[] getTargetComponents() {
		return components;
	}

	/**
	 * The audit record documenting the installation of the patch.
	 */
	public AuditRecord getAuditRecord() {
		if (this.manipulator.getHost().getType()
				.compareTo("SunOS") == 0)
			return new AuditRecord(this.manipulator
					.getHost(), this.manipulator
					.getPatch());
		else if (this.manipulator.getHost().getType()
				.compareTo("DSP") == 0)
			return new DspFirmwareImageAuditRecord(
					this.manipulator.getHost(),
					this.manipulator.getPatch(),
					this.getTargetComponents(),
					oldPatch);
        return new FirmwareImageAuditRecord(this.manipulator
                .getHost(), this.manipulator.getPatch(),
                this.getTargetComponents(), oldPatch);
	} // end getAuditRecord

	/** 
	 * Creates and connects to a TelnetSession instance. Returns the TelnetSession instance once 
	 * the connect has occurred.
	 */
	public TelnetSession getInstanceOfTelnetSession(String host, String user,
			String password) {
		TelnetSession telnetSession = null; // this is really what being returned
		int attempts = 0;
		String hostString = host; // host is the name of the "physical" host being patched
		String passwordString = password;
		String userString = user;
		int limit = 10;
		boolean connected = false;
		while (!connected) {
			try {
				System.gc();
				telnetSession = new TelnetSession();
				telnetSession.connect(hostString, userString, passwordString);
				connected = true;
			} catch (Exception k) {
				System.gc();
				attempts++;
				debugging("Number of attempts to connect to host: "
						+ hostString + " is " + attempts);
				try {
					Thread.sleep(TWENTY_SECONDS);
				} catch (InterruptedException i) {}
				if (attempts >= limit) {
					if (debug)
						System.out.println("Number of attempts (" + attempts
								+ ") to connect to host " + hostString
								+ " has been exceeded.");
					return null;
				} // end if
			} // end catch
		} // end while
		return telnetSession;
	} // end getInstanceOfTelnetSession

	/**
	 *  Returns true if pattern searched for is found in text. Otherwise returns false.
	 */
	public boolean isPatternFound(String pattern, String text) {
		String str = text;
		String uProbeWorking = pattern;
		if (str.indexOf(uProbeWorking) != -1)
			return true;
		return false;
	}

	/**
	 * Creates a vector of the manipulator's target hardware components to update.
	 */
	protected void initializeHardwareList() {
		HardwareComponent hw = null;
		Enumeration iterator = manipulator.getTargetHardware();

		while (iterator != null && iterator.hasMoreElements()) {
			hw = (HardwareComponent) iterator.nextElement();
			hardwareComponentsToUpdate.addElement(hw);
		} // end while
	} // end initializeHardwareList

	/**
	 * Returns an Enumeration of the hardware components to update.
	 */
	protected Enumeration getHardwareComponentsToUpdate() {
		return hardwareComponentsToUpdate.elements();
	}

	/**
	 * Returns the revision of the first host hardware component whose product matches the 
	 * given one, or an empty string if none is found. 
	 */
	protected String getFirmwareVersion(String product) {
		String firmwareBuild = "";
		HardwareComponent hw = null;

		// Exceptions while scanning are only logged, so an empty string means either no matching
		// product or a failed scan.
		Enumeration iterator = ((Manipulator) manipulator).getHost()
				.getHardwareComponents();
		if (iterator != null) {
			try {
				while (iterator.hasMoreElements()) {
					hw = (HardwareComponent) iterator.nextElement();
					if ( (hw != null) && (hw.getProduct().equals(product)) ) {
						firmwareBuild = hw.getRevision();
						break;
					} // end if
				} // end while
			} // end try
			catch (Exception e) {
				log.println(this, 4, e.getMessage());
			}
		} // end if
		return firmwareBuild;
	} // end getFirmwareVersion

	/** Prints the target hardware, the host's components and the components to update. */
	protected void reportHardwares() {
		HardwareComponent hw = null;
		Manipulator manipulator = getManipulator();

		System.out.println("\nTarget Hardware: ");
		Enumeration iterator = manipulator.getTargetHardware();
		while ( (iterator != null) && (iterator.hasMoreElements()) ) {
			hw = (HardwareComponent) iterator.nextElement();
			System.out.println("COMPONENT: " + hw.toString());
		}
		System.out.println("\nHost: " + manipulator.getHost());
		System.out.println("Host Components:");
		iterator = manipulator.getHost().getHardwareComponents();
		while ( (iterator != null) && (iterator.hasMoreElements()) ) {
			hw = (HardwareComponent) iterator.nextElement();
			System.out.println("COMPONENT: " + hw.toString());
		}
		System.out.println("\nHW Components to update: ");
		iterator = getHardwareComponentsToUpdate();
		while ( (iterator != null) && (iterator.hasMoreElements()) ) {
			hw = (HardwareComponent) iterator.nextElement();
			System.out.println("COMPONENT: " + hw.toString());
		}
	}

} // end SunOSRmtInstallerPrtl
