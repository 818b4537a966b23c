package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.T4PartnerPair;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.TelnetSession;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is responsible for installing a new operating system image on a 6120 partner pair.
 *
 * @see Manipulator
 * @see Installable
 * @see SunOSRmtT4ControllerInstallerPrtl
 */

public class SunOSRmtT4PPOSImageInstaller
	extends SunOSRmtT4ControllerInstallerPrtl
	{


	/** Error code reported when the patch cannot be extracted. **/
	private static final int UNKNOWN_OS = 57;


	/**
	 * Constructor.
	 *
	 * @param manipulator  Enclosing Manipulator.
	 * @param properties   User properties.
	 * @throws InstallFailedException
	 */

	public SunOSRmtT4PPOSImageInstaller(Manipulator manipulator, PatchProProperties properties)
		throws InstallFailedException
		{
		super(manipulator, properties);

		// The host must be a T4PartnerPair; any other host type makes this cast throw
		// ClassCastException, so construction fails.
		t4PartnerPair = (T4PartnerPair)manipulator.getHost();
		}


	/**
	 * Install a patch on the T4 partner pair.
	 */

	public void install()
		{
		// Five progress units in all: one after extraction, three for the install steps and one at
		// the end.
		initializeProgress( 0, 5 );

		File extractedDir = null;

		try
			{
			extractedDir = extractPatch();
			}

		catch (Exception e)
			{
			log.printStackTrace(this, 2, e);
			// Code 57 is reported for any extraction failure, and no progress is counted after it.
			issueFail(new PatchInstallFailedException(UNKNOWN_OS));
			return;
			}

		incrementProgress(1);

		try
			{
			if (debug)
				{
				System.out.println("Install command procedure for 6120 partner pair at " + t4PartnerPair.getMasterControllerIP());
				// Adds three units at once to match the three increments of the real path, so the
				// total still reaches five.
				incrementProgress(3);
				}
			else
				{
				// Set-up install
				getControllerFirmwareImages(extractedDir);
				incrementProgress(1);

				// Upload image(s)
				uploadFirmwareImages(t4PartnerPair.getMasterControllerIP());
				incrementProgress(1);

				// Apply image(s)
				applyControllerFirmwareImages(t4PartnerPair.getMasterControllerIP());
				incrementProgress(1);
				// No increment follows the loop card step; the final increment below stands for
				// it.
				applyLoopCardFirmwareImages(t4PartnerPair.getMasterControllerIP());
				}
			}

		catch (InteractiveSessionException ise)
			{
			log.printStackTrace(this, 2, ise);
			issueFail(new PatchInstallFailedException(ise.getMessage()));
			System.out.println("Interactive Session Diagnostic Messages:\n" + ise.getMessage() );
			}

		// This also runs after an InteractiveSessionException, so progress completes even when the
		// install fails.
		incrementProgress(1);
		}


	/* Writes the uploaded controller, level 2 and (optional) level 1 images to the
	 * 6120 partner pair and then fails over the master and alternate master controllers.
	 *
	 * @param hostName  Address of the partner pair.
	 * @throws InteractiveSessionException  If there are any problems interacting with the partner pair.
	 */

	private void applyControllerFirmwareImages(String hostName)
		throws InteractiveSessionException
		{

		// Variable Definitions and Initializations

		String masterNum = null;
		String altMasterNum = null;

		Vector locators = new Vector();

		// With either image missing the method returns before any session is opened, so nothing on
		// the array changes.
		if (getControllerImage() == null || getLevel2Image() == null)
			{
			return; // Both a controller image and a level 2 image are needed ... otherwise there is nothing to do.
			}

		TelnetSession telnetSession = null;

		try
			{
			// A null enumeration skips the locator checks entirely, and the update goes ahead as
			// if every controller were listed.
			Enumeration hardwareComponents = getHardwareComponentsToUpdate();
			if (hardwareComponents != null)
				{
				while (hardwareComponents.hasMoreElements())
					{
					HardwareComponent component = (HardwareComponent)hardwareComponents.nextElement();
					locators.addElement(component.getLocator());
					}

				if ((!locators.contains("u1ctr")) && (!locators.contains("u2ctr")) &&
				    (!locators.contains("u3ctr")) && (!locators.contains("u4ctr")))
					{
					return; // No controller of this 6120 partner pair is to be updated
					}
				else
					{
					// u1ctr must be listed along with at least one of u2ctr, u3ctr or u4ctr; only
					// a lone u1ctr reaches the "unrecognized pair" error.
					if (!locators.contains("u1ctr"))
						{
						throw new Exception("Unable to continue with the automated process to upgrade the controllers since u1ctr was not recommended for upgrade");
						}
					else if ((locators.contains("u1ctr") && locators.contains("u2ctr")) ||
				    		 (locators.contains("u1ctr") && locators.contains("u3ctr")) ||
				    		 (locators.contains("u1ctr") && locators.contains("u4ctr")))
						{
						// Do nothing ... since we will operate on the first controller pair reported to the remote command in
						// the list of controller to update.  Hopefully if the list of controller to update is not in ascending
						// order, then the adjacent controller will be reported somewhere else in the list ...
						}
					else
						{
						throw new Exception("Unable to continue with the automated process to upgrade the controllers since an unrecognized controller pair was detected.");
						}
					}
				}

			// Prepare to interact with the 6120 partner pair

			int setAutomodeReponseTime = convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.setautomode.controller.limit", "300")));
			int downloadl1responseTime = convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.downloadl1fw.controller.limit", "600")));
			int downloadl2responseTime = convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.downloadl2fw.controller.limit", "600")));
			int downloadl3responseTime = convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.downloadl3fw.controller.limit", "600")));

			String userName = properties.getProperty( "patchpro.userid", "root" );
			String passWord = getPassword( hostName );

			telnetSession = new TelnetSession();
			telnetSession.connect(hostName, userName, passWord);

			// The array numbers its prompts, one per command: "<2>" here, cd gives 3, the two ls
			// checks give 4 and 5, so the downloads expect "<6>" and "<7>".
			if (!telnetSession.expectedResponse("set bootmode auto\r", "<2>", setAutomodeReponseTime))
				{
				log.println(this, 2, "The amount of time reserved to set the bootmode to auto has expired.");
				throw new Exception("Expected : \"<2>\" prompt not detected after \"set bootmode auto\" issued.\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			// The ls checks below list the root directory, so the uploaded images must be found
			// there.
			telnetSession.send("cd /\r", 1000);
			if (!telnetSession.expectedResponse("ls\r", getControllerImage(), 5000))
				{
				log.println(this, 2, "The controller image that was uploaded is not present on the storage array.");
				throw new Exception(getControllerImage() + " image was not found");
				}
			if (!telnetSession.expectedResponse("ls\r", getLevel2Image(), 5000))
				{
				log.println(this, 2, "The level 2 image that was uploaded is not present on the storage array.");
				throw new Exception(getLevel2Image() + " image was not found");
				}

			if (!telnetSession.expectedResponse("ep download " + getControllerImage() + "\r", "<6>", downloadl3responseTime))
				{
				log.println(this, 2, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
				throw new Exception("Expected : \"<6>\" prompt not detected after \"ep download " + getControllerImage() + "\" issued.\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			// This scans all output since connect, not just this command's, so a "failed" anywhere
			// in the session stops the install.
			String message = telnetSession.getAllSessionMessages();
			if (message.indexOf("failed") != -1)
				{
				log.println(this, 2, "ep download " + getControllerImage() + " did not complete successfully");
				throw new Exception("Could not write EPROM image to controller.\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			if (!telnetSession.expectedResponse("ep download " + getLevel2Image() + "\r", "<7>", downloadl2responseTime))
				{
				log.println(this, 2, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
				throw new Exception("Expected : \"<7>\" prompt not detected after \"ep download " + getLevel2Image() + "\" issued.\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			message = telnetSession.getAllSessionMessages();
			if (message.indexOf("failed") != -1)
				{
				log.println(this, 2, "ep download " + getLevel2Image() + " did not complete successfully");
				throw new Exception("Could not write EPROM image to controller.\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			// If there is a level 1 image to to download, then process the level 1 image
			int displayNumber = 8;
			// With a level 1 image its ls uses prompt 8, its download expects "<9>" and sys stat
			// then expects "<10>"; without one, sys stat expects "<8>".
			if (getLevel1Image() != null)
				{
				if (!telnetSession.expectedResponse("ls\r", getLevel1Image(), 5000))
					{
					log.println(this, 2, "The level 1 image that was uploaded is not present on the storage array.");
					throw new Exception(getLevel1Image() + " image was not found");
					}
				displayNumber += 1;
				if (!telnetSession.expectedResponse("ep download " + getLevel1Image() + "\r", "<" + displayNumber + ">", downloadl1responseTime))
					{
					log.println(this, 2, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
					throw new Exception("Expected : \"<" + displayNumber + ">\" prompt not detected after \"ep download " + getLevel1Image() + "\" issued.\n\n" +
										"Session output:\n" + telnetSession.getAllSessionMessages());
					}
				message = telnetSession.getAllSessionMessages();
				if (message.indexOf("failed") != -1)
					{
					log.println(this, 2, "ep download " + getLevel1Image() + " did not complete successfully");
					throw new Exception("Could not write EPROM image to controller.\n\n" +
										"Session output:\n" + telnetSession.getAllSessionMessages());
					}
				displayNumber += 1;
				}

			// Determine which is master and which is alternate master
			if (!telnetSession.expectedResponse("sys stat\r", "<" + displayNumber + ">", 5000))
				{
				log.println(this, 2, "Cannot issue the \"sys stat\" command to to view controller master/altMaster assignments.");
				throw new Exception("Unable to reboot system because the \"sys stat\" command is not functional.\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			// The status lines are taken from this output, not from the full session text.
			String result = telnetSession.getSessionMessages();
			String controllerLine = null;
			String altMasterLine = null;

			// The match needs exactly five spaces between ONLINE and Master; any change in the
			// array's column spacing makes this null.
			controllerLine = getLine("ONLINE     Master", result);
			if (controllerLine == null)
				{
				log.println(this, 2, "Cannot reboot the storage array since the Master controller is not ONLINE.");
				throw new Exception("Master controller is not online. Cannot reboot Partner Pair." + "\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			// The first token of the status line is the unit number
			masterNum = lp.getTokenNumberFromLeft(controllerLine, 0);
			log.println(this, 7, "The Master Unit is u" + masterNum);

			// Get the alternate master

			altMasterLine = getLine("ONLINE     AlterM", result);
			if (altMasterLine == null)
				{
				log.println(this, 2, "Cannot reboot the storage array since the Alternate Master controller is not ONLINE.");
				throw new Exception("The Alternate Master is not ONLINE. Cannot reboot Partner Pair." + "\n\n" +
									"Session output:\n" + telnetSession.getAllSessionMessages());
				}

			altMasterNum = lp.getTokenNumberFromLeft(altMasterLine, 0);
			log.println(this, 7, "The Alternate Master Unit is u" + altMasterNum);

			// Close the old session and initiate a new one.
			telnetSession.disconnect();
			// Nulling the field keeps the finally block from disconnecting a second time.
			telnetSession = null;

			// The master is failed over before the alternate master; each call gets the same host
			// and credentials.
			failOverMaster(masterNum, hostName, userName, passWord);
			failOverMaster(altMasterNum, hostName, userName, passWord);
			}

		catch (final Exception e)
			{
			log.printStackTrace(this, 2, e);
			// A failure still counts one progress unit.
			incrementProgress(1);
			// Every exception, including the plain Exceptions thrown above, reaches the caller as
			// an InteractiveSessionException that carries only the message text.
			throw new InteractiveSessionException(e.getMessage());
			}

		finally
			{
			// This runs on every exit from the try, including the early return when no controller
			// is listed, where the session is still null.
			if (telnetSession != null)
				{
				telnetSession.disconnect();
				}
			}

		return;
		}


	/* Data elements */

	private LineParser lp = new LineParser();

	/** Handle to T4 partner pair object. */

	private T4PartnerPair t4PartnerPair = null;
	} // End class SunOSRmtT4PPOSImageInstaller
