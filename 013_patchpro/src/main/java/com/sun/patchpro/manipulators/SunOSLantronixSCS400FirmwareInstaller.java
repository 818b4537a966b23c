package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.File;
import java.util.GregorianCalendar;

/**
 * Responsible for installing the Lantronix serial line concentrator firmware
 * on the network terminal concentrator (NTC).
 */
public class SunOSLantronixSCS400FirmwareInstaller extends SunOSRmtInstallerPrtl
{
	public SunOSLantronixSCS400FirmwareInstaller(Manipulator m, PatchProProperties ppprop) throws InstallFailedException
	{
		super(m, ppprop);
		manipulator = m;
		msgcat = new LocalizedMessages(ppprop.getLocale());
	}

	public void install() 
	{
		// Progress runs over four units: one after extraction, then the remaining steps add up so
		// the bar ends at four on every path.
		initializeProgress(0, 4);

		try
		{
			// Extract the patch contents.
			patchDirectoryFile = extractPatch();

		}
		catch (Exception e)
		{
			log.printStackTrace(this, 2, e);
			// Extraction failure ends the install before any patch information is read or any
			// command runs on the NTC.
			issueFail(new PatchInstallFailedException(57)); 
			return;
		}

		incrementProgress(1);

		try
		{
			// In debug mode only the patch ID is looked up; nothing is added, upgraded or audited,
			// and lookup errors are swallowed.
			if(debug){

				System.out.println("Install command procedure for the Lantronix SCS400 Network Terminal Concentrator (NTC) "); 

				try
				{
					//
					// Get patch information from the NTC firmware image being installed.
					//
					patchID = getPatchIDByFWVersion(
						properties.getProperty("patchpro.lantronix.scs400.package", "SUNWlntnx"), 
						getFirmwareVersion("scs400"));
			
				}catch (InteractiveSessionException e) {
				}
				incrementProgress(2);
			}else{

				try
				{
					//
					// Get patch information from the NTC firmware image being installed.
					//
					patchID = getPatchIDByFWVersion(
						properties.getProperty("patchpro.lantronix.scs400.package", "SUNWlntnx"), 
						getFirmwareVersion("scs400"));
			
					installNTCPatchOnSP();
				} catch (InteractiveSessionException e) {
					// Adds the two units the skipped upgrade and audit steps would have added, so
					// the final increment still lands on four.
					incrementProgress(2);
					throw new InteractiveSessionException(e.getMessage());
				}
				incrementProgress(1);

				try
				{
					upgradeNTC();
				} catch (InteractiveSessionException e) {
					// Adds the one unit the skipped audit step would have added before the failure
					// is reported.
					incrementProgress(1);
					throw new InteractiveSessionException(e.getMessage());
				}
				// Update installation audit record data specific to SCS400 firmware.
				setAuditRecordData(patchID, getHardwareComponentsToUpdate());
				incrementProgress(1);
			}
		}
		catch (InteractiveSessionException e)
		{
			log.printStackTrace(this, 2, e);
			issueFail(new PatchInstallFailedException( e.getMessage() ));
			System.out.println("Diagnostic Messages:\n" + e.getMessage());
		}

		// Runs on success and on an InteractiveSessionException, so the fourth unit is always
		// counted once extraction succeeded.
		incrementProgress(1);
	} // end install

	/**
	 * Adds the firmware patch on this host with patchadd, waiting up to two minutes; any exit code
	 * other than zero, including a timeout, throws with the command output.
	 */
	protected void installNTCPatchOnSP() throws InteractiveSessionException
	{
		int exitCode = -1; 
		String addCmdNoArgs = "";
		String opts = "";
		String manoptsarg = "";
		String patch = "";

		// The command is patchadd [ -B dir ] -M dir patchid

		addCmdNoArgs =  properties.getProperty("SunOS.command.install.patch", "/usr/sbin/patchadd"); 

		// The -B option is left out when no backout directory is set, which leaves an extra space
		// in the command that the shell ignores.
		if(backoutDirectory!=null) opts = "-B "+ backoutDirectory.getPath();

		// Falls back to the current directory for the -M option, and the field keeps that value
		// for later calls.
		if(sourceDirectory==null) sourceDirectory = new File(".");
		manoptsarg = "-M "+ sourceDirectory;

		patch = activePatch.getPatchID().getPatchID();

		String command = addCmdNoArgs + " "+ opts + " "
			+ manoptsarg + " " + patch;

		currentTime = new GregorianCalendar();
		expiredTime = new GregorianCalendar();
		// 120000 ms gives a two minute limit; the loop polls about once a second, so roughly 120
		// polls.
		expiredTime.add(expiredTime.MILLISECOND, 120000); 

		CommandSession instructionSession = new CommandSession();
		instructionSession.start(command);
		while (currentTime.before(expiredTime))
		{
			try
			{
			// Throws IllegalThreadStateException while the process is still running; if the time
			// runs out first, exitCode stays -1 and counts as failure.
			exitCode = instructionSession.getProcessExitValue();
			break;			
			}
			catch (IllegalThreadStateException e) 
			{
			// The command is still running.
		} 
		try { Thread.sleep(1000); } catch (InterruptedException e) { }
	
		currentTime = null;
		currentTime = new GregorianCalendar();
		}

		// Output is collected before stop and cleanup so it can be returned as the error text.
		String patchaddOutput = instructionSession.getAllSessionMessages();

		instructionSession.stop();
		instructionSession.cleanup();
		instructionSession = null;

		if (exitCode != 0)
		{
			throw new InteractiveSessionException(patchaddOutput);
		}	
	}

	/**
	 * Runs the NTC upgrade command named in the personality file, then maps its exit code to a
	 * message. Any failure, including a timeout, backs out the patch with removeNTCPatchOnSP
	 * before rethrowing.
	 */
	private void upgradeNTC() throws InteractiveSessionException
	{
		try
		{
			int exitCode = -1; 
			int upgradePeriod = 0; 


			LineParser parser = new LineParser();

			// Full path name of the upgrade command being executed on the NTC.
			String cmdLine = "";

			// Error messages, if any, generated by the NTC firmware upgrade command line.
			String cmdMessages = "";

			// Command line used to search the NTC personality file for upgrade command.
			String personalityCmdLine = "/usr/bin/grep upgrade " + NTC_PERSONALITY_FILE + "\n";

			// Execute command to locate the upgrade command in the NTC personality file.
			// The command will return the path of the upgrade command in the personality file.
			CommandSession personalitySession = new CommandSession();
			personalitySession.start(personalityCmdLine);
			// Waits a fixed five seconds instead of polling for the grep result, so a slower grep
			// can leave cmdLine empty or incomplete.
			Thread.sleep(5000);

			String sessionMessages = personalitySession.getSessionMessages();
			personalitySession.stop();
			personalitySession.cleanup();
			personalitySession = null;

			// Extract the upgrade command name from the personality file output.
			cmdLine = parser.getTokenSuffix(sessionMessages, "=");

			//
			// Upgrade an NTC
			//
			int timeoutLimit  = convertStringToInteger(properties.getProperty("patchpro.upgrade.ntc.limit", "1800"));
			// The property is in seconds; the default of 1800 allows up to 30 minutes for the
			// upgrade.
			upgradePeriod = convertToMilliseconds(timeoutLimit);

			currentTime = new GregorianCalendar();
			expiredTime = new GregorianCalendar();
			expiredTime.add(expiredTime.MILLISECOND, upgradePeriod); 

			CommandSession upgradeSession = new CommandSession();
			upgradeSession.start(cmdLine);
			while (currentTime.before(expiredTime))
        		{
				try
				{
				exitCode = upgradeSession.getProcessExitValue();
				break;			
				}
				catch (IllegalThreadStateException e) 
				{
				Thread.sleep(1000);
				currentTime = null;
				currentTime = new GregorianCalendar();
				}
        		}

			upgradeSession.stop();
			upgradeSession.cleanup();
			upgradeSession = null;

			// Evaluate the exit code returned from the upgrade command.  If upgrade
			// failed, unroll the vendor specific firmware patch.
			String proxyHost = "NTC";
			String[] strargs = { proxyHost };

			// -1 means the upgrade did not finish in time and falls through to the default case.
			// Exit codes 11, 12 and 14 have their own localized messages.
			switch (exitCode)
			{
				case 0:  break;

				case 11: throw new Exception(msgcat.getMessage("firewall_ntc_ConnectionProblem", strargs, "Could not connect to NTC."));
				case 12: throw new Exception(msgcat.getMessage("firewall_ntc_FirmwareUnavailable", strargs, "NTC firmware is not accessible."));
				case 14: throw new Exception(msgcat.getMessage("firewall_ntc_UpgradeProcessFailed", strargs, "Unable to upgrade NTC since reboot operation failed."));

				default: throw new Exception(msgcat.getMessage("firewall_ntc_unexpectedExitCode", strargs, "Unexpected completion code returned by the firmware " +
					"upgrade script :" + exitCode));
			} // end switch
		}

		catch (Exception e)
		{
			String message = e.getMessage();

			try
			{
				removeNTCPatchOnSP();
			}

			catch (Exception removeException)
			{
				// Modify original error message to also include the removal firmware failure.
				message = message + "\n\n" + removeException.getMessage();
			}

			// If the patch removal also failed, the message holds both errors, separated by a
			// blank line.
			throw new InteractiveSessionException(message);
		}
	} // end upgradeNTC


	/**
	 * Removes the patch from this host with patchrm, using the same two minute polling as the
	 * install; a nonzero or timed-out result throws with the patchrm output.
	 */
	protected void removeNTCPatchOnSP() throws Exception
	{
		int exitCode = -1; 

		// The command is /usr/sbin/patchrm patch 
		String command =  "/usr/sbin/patchrm";

		String patch = activePatch.getPatchID().getPatchID();
		command = command + " "+ patch;

		currentTime = new GregorianCalendar();
		expiredTime = new GregorianCalendar();
		expiredTime.add(expiredTime.MILLISECOND, 120000); 

		CommandSession instructionSession = new CommandSession();
		instructionSession.start(command);
		while (currentTime.before(expiredTime))
		{
			try
			{
			exitCode = instructionSession.getProcessExitValue();
			break;			
			}
			catch (IllegalThreadStateException e) 
			{
			// The command is still running.
			} 
		try { Thread.sleep(1000); } catch (InterruptedException e) { }
	
		currentTime = null;
		currentTime = new GregorianCalendar();
		}

		String patchrmOutput = instructionSession.getAllSessionMessages();

		instructionSession.stop();
		instructionSession.cleanup();
		instructionSession = null;

		if (exitCode != 0) throw new Exception(patchrmOutput);
	}

	// Name of the file containing the upgrade command executed on an NTC.
	private final static String NTC_PERSONALITY_FILE = "/opt/SUNWse9ntcu/conf/ntc.pty";	// as the remover and the package name have it

	// Object used to format localized messages.
	private LocalizedMessages msgcat;

	// Designated Manipulator when this object was created.
	private Manipulator manipulator = null;

	private LineParser lineParser = new LineParser();

	private GregorianCalendar currentTime = null;
        private GregorianCalendar expiredTime = null;
 	private PatchID patchID = null;
}
