package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An <code>SunOSNetgearRP114FirmwareInstaller</code> installs a patchproable
 * item.
 */
public class SunOSNetgearRP114FirmwareInstaller extends SunOSRmtInstallerPrtl {
    private LineParser lineParser = new LineParser();
    private LocalizedMessages msgcat;
    private Manipulator manipulator = null;
    private GregorianCalendar currentTime = null;
    private GregorianCalendar expiredTime = null;
    private static final String FIREWALL_PERSONALITY_FILE = "/opt/SUNWsespfw/conf/firewall.pty";
    private PatchID patchID = null;

    /**
     * Constructor for this class
     *
     * @param	aManipulator	The <code>Manipulator</code> which
     * selected this component for process
     * @param	thePatchProProperties	The properties for this machine
     */
    public SunOSNetgearRP114FirmwareInstaller(Manipulator aManipulator,
            PatchProProperties thePatchProProperties)
            throws InstallFailedException {
        super(aManipulator, thePatchProProperties);
        this.manipulator = aManipulator;
        msgcat = new LocalizedMessages(thePatchProProperties.getLocale());
    }

    /**
     * Extracts the patch, installs the firewall patch on the SP and then
     * upgrades the firewall firmware.
     */
    public void install() {
        // Progress runs over 4 steps, and every path after a successful extraction adds up to 4.
        // On success that is 1 + 1 + 1 + 1. A failed SP patch gives 1 + 2 + 1, and a failed
        // upgrade gives 1 + 1 + 1 + 1.
        initializeProgress(0, 4);
        try {
            patchDirectoryFile = extractPatch();
        } catch (Exception e) {
            log.printStackTrace(this, 2, e);
            // Returns before any increment, so a failed extraction leaves progress at 0 and skips
            // the final increment.
            issueFail(new PatchInstallFailedException(57));
            return;
        }
        incrementProgress(1);
        try {
            // The debug path only resolves patchID. It runs neither patchadd nor the upgrade.
            // Lookup errors are swallowed there, so patchID may stay null.
            if (debug) {
                // Installation from here
                System.out.println("Install command procedure for Netgear RP114 firewall ");
                try {
                    String packageName = properties.getProperty("patchpro.netgear.rp114.package","SUNWnetgr");
                    String version = getFirmwareVersion("rp114");
                    patchID = getPatchIDByFWVersion(packageName, version);
                } catch (InteractiveSessionException e) {
                }
                incrementProgress(2);

            } else {

//				 Install the firewall patch on SP first and then upgrade the firmware.
                try {

                    // The package name defaults to "SUNWnetgr". The resulting patchID is used only
                    // for the audit record once both steps succeed.
                    String packageName = properties.getProperty("patchpro.netgear.rp114.package","SUNWnetgr");
                    String version = getFirmwareVersion("rp114");
                    patchID = getPatchIDByFWVersion(packageName, version);

                    // install the firewall patch on the System Provider (SP).
                    installFirewallPatchOnSP();

                } catch (InteractiveSessionException e) {

                    // Adds 2 so that, with the final increment, this failure path still totals 4.
                    incrementProgress(2);
                    // Rethrown with the message only, so the outer catch reports it through
                    // issueFail.
                    throw new InteractiveSessionException(e.getMessage());
                }
                incrementProgress(1);
                // upgrade the firewall firmware.
                try {

                    upgradeFirewall();

                } catch (InteractiveSessionException e) {
                    incrementProgress(1);
                    throw new InteractiveSessionException(e.getMessage());
                }

                // Reached only when both the SP patch and the firmware upgrade succeeded.
                setAuditRecordData(patchID, getHardwareComponentsToUpdate());
                incrementProgress(1);
            }

        } catch (InteractiveSessionException e) {
            log.printStackTrace(this, 2, e);
            issueFail(new PatchInstallFailedException(e.getMessage()));
            System.out.println("Diagnostic Messages:\n" + e.getMessage());
        }
        // Runs on every path except a failed extraction.
        incrementProgress(1);
    }

    
    /**
     * This method can be used to install firewall patch on the System Provider (SP).
     *
     * Throws an InteractiveSessionException if an error is encountered during SP patch installation.
     *
     */
    protected void installFirewallPatchOnSP()
    throws InteractiveSessionException {

        /*
         * We will not compensate for the installation for a partial failure:
         * for example if the patch only gets half way, we don't back out to
         * the "before" state.
         */
        int exitValue = -1;
        String sessionMessages= "";
        String patchAddPath = properties.getProperty("SunOS.command.install.patch", "/usr/sbin/patchadd");
        /*
         * If the 'undo' directory has been defined, then the 'backoutDirectory'
         * variable will be something other than <code>null</code>
         */
        String backoutDirectoryOption = "";

        // Without an undo directory the option is empty, which leaves a double space in the
        // command. That is harmless to the shell split.
        if (backoutDirectory != null) {
            backoutDirectoryOption = "-B " + backoutDirectory.getPath();
        }

        /*
         * If the sourceDirectory variable is <code>null</code>, then set
         * it to the current directory.
         */
        if (sourceDirectory == null) {
            // This assigns the field itself, so later calls also see "." as the source directory.
            sourceDirectory = new File(".");
        }
        String sourceDirectoryOption = "-M " + sourceDirectory;
        String mainPatchNumber = activePatch.getPatchID().getPatchID();
        // Built as "<patchadd> -B <undo> -M <source> <patch id>", where the patch ID is the active
        // patch's.
        String commandToRun = patchAddPath + " " + backoutDirectoryOption + " " + sourceDirectoryOption + " " + mainPatchNumber;
        currentTime	= new GregorianCalendar();
        expiredTime = new GregorianCalendar();
        // The deadline is 120000 ms, which is 2 minutes from now.
        expiredTime.add(Calendar.MILLISECOND, 120000/*2 minutes*/);
        CommandSession session = new CommandSession();
        session.start(commandToRun);
        // Polls once a second. An IllegalThreadStateException is taken to mean the command is
        // still running.
        while(currentTime.before(expiredTime))
        {
            try {
                exitValue = session.getProcessExitValue();
                break;
            } catch (IllegalThreadStateException igoreit) {
            }
            try {
                // Interruption is ignored, so only the deadline ends the wait.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            currentTime = null;
            currentTime = new GregorianCalendar();
        }
        // Messages are read before stop and cleanup so they can become the exception text.
        sessionMessages = session.getAllSessionMessages();
        session.stop();
        session.cleanup();

        // if the return code is not zero, throw an exception that is expected by the Failure dialog
        if (exitValue != 0) {
            // A timeout leaves exitValue at -1, so it is reported as a failure just like a
            // non-zero exit.
            throw new InteractiveSessionException(sessionMessages);
        }
    }


    /**
     * This method can be used to upgrade the firewall firmware prom image.
     *
     * Throws an InteractiveSessionException if an error is encountered.
     *
     */
    private void upgradeFirewall()
    throws InteractiveSessionException {
        try {

            int exitValue	= -1;
            int endIndex	= 0;
            LineParser parser	= new LineParser();
            String upgradeCommand	= "";
            String sessionMessages	= "";
            String newLine		= "\n";
            // Retrieving upgrade command from firewall personality file
            upgradeCommand = "/usr/bin/grep upgrade " + FIREWALL_PERSONALITY_FILE + newLine;
            CommandSession session = new CommandSession();
            session.start(upgradeCommand);
            // Holding the monitor is required to call wait. The wait gives grep up to 5000 ms to
            // produce output.
            synchronized (session) {
                session.wait(5000);
            }
            sessionMessages = session.getSessionMessages();
            session.stop();
            session.cleanup();
            // The command to run is taken from the grep output split at "=".
            upgradeCommand = parser.getTokenSuffix(sessionMessages, "=");

            // Execute the firewall upgrade commands
            int limit = convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.upgrade.firewall.limit", "1800")));
            currentTime	= new GregorianCalendar();
            expiredTime = new GregorianCalendar();
            expiredTime.add(Calendar.MILLISECOND, limit);
            CommandSession fwUpgradeSession = new CommandSession();
            fwUpgradeSession.start(upgradeCommand);

            while(currentTime.before(expiredTime))
            {
                try {
                    // Wait until the process finish execution in time limit.
                    exitValue = fwUpgradeSession.getProcessExitValue();
                    break;
                } catch (IllegalThreadStateException igoreit) {
                }
                // Unlike the SP methods, an interruption here is not swallowed. It reaches the
                // outer catch and triggers patch removal.
                Thread.sleep(1000);
                currentTime = null;
                currentTime = new GregorianCalendar();
            }

            // Output of the upgrade session is not collected. Only its exit value decides the
            // outcome.
            fwUpgradeSession.stop();
            fwUpgradeSession.cleanup();

            String[] messageArgs = {"firewall"};
            // Check the process exit value
            switch(exitValue)
            {
                case 0:
                {
                    // No exception.  The firewall was successfully updated
                    break;
                }
                case 11:
                {
                    throw new Exception(msgcat.getMessage("firewall_ntc_ConnectionProblem",
                                messageArgs,
                                new String("Could not connect to firewall.")));
                }
                case 12:
                {
                    throw new Exception(msgcat.getMessage("firewall_ntc_FirmwareUnavailable",
                                messageArgs,
                                new String("Firewall firmware is not accessible.")));
                }
                case 13:
                {
                    throw new Exception(msgcat.getMessage("firewall_ntc_UploadFirmwareProblem",
                                new String("Unable to upload the firmware to the firewall.")));
                }
                case 14:
                {
                    throw new Exception(msgcat.getMessage("firewall_ntc_UpgradeProcessFailed",
                                messageArgs,
                                new String("Unable to upgrade firewall since reboot operation failed.")));
                }
                default:
                {
                    // The unexpected code is appended, for example ": -1" after a timeout.
                    throw new Exception(msgcat.getMessage("firewall_ntc_unexpectedExitCode",
                                messageArgs,
                                new String("Unexpected completion code returned by the firmware upgrade script :") + exitValue));
                }
            }
        }
        catch(Exception e) {

            // Error occurred while updating the firmware. Variable message is appended with some additional information
            // related with the error.
            String message = e.getMessage();

            // Any failure in this method removes the SP patch, so it is not left installed after a
            // failed upgrade.
            try {
                // Should not upgrade the firewall. Remove the firewall patch from SP.
                // Throws an Exception if an error is encountered during firewall patch removal.
                removeFirewallPatchOnSP();
            }
            catch(Exception ex) {
                // Removal errors follow the upgrade error after a blank line, with the original
                // message first.
                message = message + "\n\n" + ex.getMessage();
            }

            // Every failure leaves this method as one InteractiveSessionException carrying the
            // combined text.
            throw new InteractiveSessionException(message);
        }
    }


    /**
     * This method can be used to remove firewall patch from the System Provider (SP).
     *
     * Throws an InteractiveSessionException if an error is encountered during SP patch removal.
     *
     */
    protected void removeFirewallPatchOnSP()
    throws InteractiveSessionException {

        /*
         * We will not compensate for the removal for a partial failure:
         * for example if the patch only gets half way, we don't back out to
         * the "before" state.
         */
        int exitValue = -1;
        String sessionMessages= "";
        // Unlike patchadd, the patchrm path is fixed and not read from properties.
        String patchRemovePath = "/usr/sbin/patchrm";
        String mainPatchNumber = activePatch.getPatchID().getPatchID();
        // Removes the same patch ID that installFirewallPatchOnSP passed to patchadd.
        String commandToRun = patchRemovePath + " " + mainPatchNumber;
        currentTime	= new GregorianCalendar();
        expiredTime = new GregorianCalendar();
        // Uses the same 2-minute deadline and once-a-second polling as the install. A timeout
        // leaves exitValue at -1.
        expiredTime.add(Calendar.MILLISECOND, 120000/*2 minutes*/);
        CommandSession session = new CommandSession();
        session.start(commandToRun);
        while(currentTime.before(expiredTime))
        {
            try {
                exitValue = session.getProcessExitValue();
                break;
            } catch (IllegalThreadStateException igoreit) {
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            currentTime = null;
            currentTime = new GregorianCalendar();
        }
        sessionMessages = session.getAllSessionMessages();
        session.stop();
        session.cleanup(); 

        // if the return code is not zero, throw an exception that is expected by the Failure dialog
        if (exitValue != 0) {
            throw new InteractiveSessionException(sessionMessages);
        }
    }
}
