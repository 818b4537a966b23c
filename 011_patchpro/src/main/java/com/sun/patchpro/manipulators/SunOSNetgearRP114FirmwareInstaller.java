/*
 * Updates the firewall's firmware through a patch in two stages: it applies the patch to the local
 * system with patchadd, then looks up an upgrade command in the firewall personality file and runs
 * it. If the upgrade stage fails, the locally applied patch is backed out with patchrm and both
 * error messages are reported together. Each external command is polled once a second against a
 * deadline kept in the shared currentTime and expiredTime fields. Progress runs from 0 to 4, and
 * every path that reaches the end of install adds up to 4.
 */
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

public class SunOSNetgearRP114FirmwareInstaller extends SunOSRmtInstallerPrtl {

    /**
     * Keeps the manipulator and builds a message catalogue for the properties' locale; msgcat
     * supplies the localized texts for the upgrade exit values.
     */
    public SunOSNetgearRP114FirmwareInstaller(Manipulator manip, PatchProProperties props) throws InstallFailedException {
        super(manip, props);

        manipulator = manip;
        msgcat = new LocalizedMessages(props.getLocale());
    }

    /**
     * Runs extraction, the local patch and the firmware upgrade in order, reporting failure
     * through issueFail rather than throwing. Extraction failure returns at once with progress
     * still at 0. In debug mode only a message is printed and no command runs.
     */
    public void install() {

        initializeProgress(0.0, 4.0);

        try {
            System.gc();
            patchDirectoryFile = extractPatch();
        } catch (Exception ex) {
            log.printStackTrace(this, 2, ex);
            issueFail(new PatchInstallFailedException(57));
            return;
        }

        incrementProgress(1.0);

        try {
            if (debug) {
                System.out.println("Install command procedure for Netgear RP114 firewall ");
                incrementProgress(2.0);
            } else {
                // Install the patch on the service processor
                try {
                     System.gc();
                    // The patch that delivered the running firmware, recorded for the removal.
                    patchID = getPatchIDByFWVersion(properties.getProperty("patchpro.netgear.rp114.package", "SUNWnetgr"),
                                                    getFirmwareVersion("rp114"));
                    installFirewallPatchOnSP();
                } catch (InteractiveSessionException isex) {
                    // Adds the steps the skipped upgrade and audit would have added, so the total
                    // is still 1 + 2 + 1 = 4.
                    incrementProgress(2.0);
                    throw new InteractiveSessionException(isex);
                }

                // Invoke script to upgrade firewall firmware
                incrementProgress(1.0);

                try {
                     System.gc();
                     upgradeFirewall();

                } catch (InteractiveSessionException isex) {
                    // By this point upgradeFirewall has already tried to back out the local patch;
                    // the total here is 1 + 1 + 1 + 1 = 4.
                    incrementProgress(1.0);
                    throw new InteractiveSessionException(isex);
                }

                // Written only after both stages succeed, pairing the pre-upgrade patch ID with
                // the hardware components being updated.
                setAuditRecordData(patchID, getHardwareComponentsToUpdate());
                incrementProgress(1.0);
            }

        } catch (InteractiveSessionException isex) {
            System.gc();
            log.printStackTrace(this, 2, isex);
            // The message may hold the upgrade error followed by the backout error; it becomes the
            // failure reason and is also echoed to standard output.
            issueFail(new PatchInstallFailedException(isex.getMessage()));
            System.out.println("Diagnostic Messages:\n" + isex.getMessage());
        }

        incrementProgress(1.0);
    }

    /**
     * Runs patchadd with an optional -B backout directory and a -M source directory, waits up to 2
     * minutes, and throws with all session output when the exit value is not 0. A run still going
     * at the deadline leaves the exit value at -1, so a timeout counts as failure. The command can
     * be changed with SunOS.command.install.patch.
     */
    protected void installFirewallPatchOnSP() throws InteractiveSessionException {
        int patchCommandExitValue = -1;
        String patchCommand = "";
        String localPatchCommand = properties.getProperty("SunOS.command.install.patch", "/usr/sbin/patchadd");
        String backoutable = "";
        // Set the backout directory option if one is configured
        if (backoutDirectory != null) {
            backoutable = "-B " + backoutDirectory.getPath();
        }

        if (sourceDirectory == null) {
            // With no source directory set, the current directory is used, and the field keeps
            // that value afterwards.
            sourceDirectory = new File(".");
        }

        String rebootextra = "-M " + sourceDirectory;
        String theID = activePatch.getPatchID().getPatchID();
        // Example: with backout directory /var/bk and no source directory this gives
        // "/usr/sbin/patchadd -B /var/bk -M . " followed by the patch ID; without a backout
        // directory two spaces remain where the option would be.
        patchCommand = localPatchCommand + " " + backoutable + " " + rebootextra + " " + theID;

        // Milliseconds to wait for patchadd (2 minutes).
        int patchingTime = 120000;
        currentTime = new GregorianCalendar();
        expiredTime = new GregorianCalendar();
        expiredTime.add(Calendar.MILLISECOND, patchingTime);
        System.gc();

        CommandSession patchCommandSession = new CommandSession();
        patchCommandSession.start(patchCommand);
        // IllegalThreadStateException is taken to mean the command is still running; each such
        // round sleeps one second and rereads the clock, giving about 120 checks before the
        // deadline ends the loop.
        while (currentTime.before(expiredTime)) {
            try {
                patchCommandExitValue = patchCommandSession.getProcessExitValue();
                break;
            } catch (IllegalThreadStateException ex) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Ignore asynchronous wake-ups...
                }
                currentTime = null;
                currentTime = new GregorianCalendar();
            }
        }
        String sessionMessages = patchCommandSession.getAllSessionMessages();
        patchCommandSession.stop();
        if (patchCommandExitValue != 0) {
            // Patch command failed.
            throw new InteractiveSessionException(sessionMessages);
        }
    }

    /**
     * Runs grep for "upgrade" in the personality file, allows it 5 seconds, and passes its output
     * and "=" to LineParser.getTokenSuffix to obtain the command. That command runs for up to
     * patchpro.upgrade.firewall.limit seconds, 1800 by default. Any exception inside, including an
     * interrupted sleep, triggers removal of the local patch; the thrown exception carries the
     * original message plus, after a blank line, the removal error if that fails too.
     */
    private void upgradeFirewall() throws InteractiveSessionException {
        try {
            // Local variables for housekeeping.
            int exitValue = -1;
            int fwExitValue = 0;
            String userMessage = "";
            String expectBuffer = "";

            // Look up the upgrade script in the firewall personality file.
            String scriptCmd = "/usr/bin/grep upgrade /opt/SUNWsespfw/conf/firewall.pty\n";
            System.gc();
            CommandSession fwScriptSession = new CommandSession();
            fwScriptSession.start(scriptCmd);
            fwScriptSession.waitfor(5000);
            String sessionOutput = fwScriptSession.getSessionMessages();
            fwScriptSession.stop();
            String commandArray = (new LineParser()).getTokenSuffix(sessionOutput, "=");

            // Configure the command to run for firmware upgrade.
            String downloadCmd = commandArray;

            // Mimic the behavior of patchadd/patchrm -- abort if the script hangs.
            int downloadSecsInt = convertStringToInteger(properties.getProperty("patchpro.upgrade.firewall.limit", "1800"));
            // Milliseconds to wait for firewall script (30 minutes by default).
            int downloadTime = convertToMilliseconds(downloadSecsInt);
            currentTime = new GregorianCalendar();
            expiredTime = new GregorianCalendar();
            expiredTime.add(Calendar.MILLISECOND, downloadTime);
            System.gc();

            CommandSession fwCommandSession = new CommandSession();
            fwCommandSession.start(downloadCmd);
            while (currentTime.before(expiredTime)) {
                try {
                    exitValue = fwCommandSession.getProcessExitValue();
                    break;
                } catch (IllegalThreadStateException ex) {
                    Thread.sleep(1000);
                    currentTime = null;
                    currentTime = new GregorianCalendar();
                }
            }
            fwCommandSession.stop();

            String device_name = "firewall";
            String arguments[] = {device_name};
            // 0 is the only success and 11 to 15 have their own messages. A timeout leaves
            // exitValue at -1, which falls to default and ends the message with ":-1".
            switch (exitValue) {
                case 0:
                    // Success!
                    break;
                case 11:
                    throw new Exception(msgcat.getMessage("firewall_ntc_ConnectionProblem", arguments, "Could not connect to firewall."));
                case 12:
                    throw new Exception(msgcat.getMessage("firewall_ntc_FirmwareUnavailable", arguments, "firewall firmware image file is not accessible."));
                case 13:
                    throw new Exception(msgcat.getMessage("firewall_ntc_filetransfer_failure", arguments, " Could not transfer firmware image file to the firewall"));
                case 14:
                    throw new Exception(msgcat.getMessage("firewall_ntc_UpdateProcessFailed", arguments, "Unable to update firewall since reboot operation failed."));
                case 15:
                    throw new Exception(msgcat.getMessage("firewall_ntc_VerifyConnectionProblem", arguments, "Could not connect to firewall after the reboot operation completed."));
                default:
                    throw new Exception(msgcat.getMessage("firewall_ntc_unexpectedExitCode", arguments, "Unexpected completion code returned by the firmware upgrade script :" + exitValue));
            }
        } catch (Exception ex) {
            String exceptionMessage = ex.getMessage();
            try {
                removeFirewallPatchOnSP(); // Remove the patch from the SP.
            } catch (Exception ignore) {
                exceptionMessage += "\n\n" + ignore.getMessage();
            }

            throw new InteractiveSessionException(exceptionMessage);
        }
    }

    /**
     * Runs /usr/sbin/patchrm on the active patch ID with the same 2-minute polling; unlike
     * patchadd, the path is fixed. Throws a plain Exception holding the session output when the
     * exit value is not 0, including a timeout's -1.
     */
    protected void removeFirewallPatchOnSP() throws Exception {
        int patchCommandExitValue = -1;
        String patchCommand = "";
        String localPatchCommand = "/usr/sbin/patchrm";
        String theID = activePatch.getPatchID().getPatchID();
        patchCommand = localPatchCommand + " " + theID;

        // Milliseconds to wait for patchrm (2 minutes).
        int patchingTime = 120000;
        currentTime = new GregorianCalendar();
        expiredTime = new GregorianCalendar();
        expiredTime.add(Calendar.MILLISECOND, patchingTime);
        System.gc();

        CommandSession patchCommandSession = new CommandSession();
        patchCommandSession.start(patchCommand);
        while (currentTime.before(expiredTime)) {
            try {
                patchCommandExitValue = patchCommandSession.getProcessExitValue();
                break;
            } catch (IllegalThreadStateException ex) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Ignore asynchronous wake-ups...
                }
                currentTime = null;
                currentTime = new GregorianCalendar();
            }
        }
        String sessionMessages = patchCommandSession.getAllSessionMessages();
        patchCommandSession.stop();
        if (patchCommandExitValue != 0) {
            // Patch removal failed.
            throw new Exception(sessionMessages);
        }
    }


    //---------------------- Fields for Patch Installer purposes --------------------
    private LineParser lineParser = new LineParser();
    private Manipulator manipulator = null;
    /**
     * This is the current Time of the System's Calendar instance.
     */
    private GregorianCalendar currentTime = null;
    /**
     * This is the expire time calculated from the amount of time we want to wait for.
     */
    private GregorianCalendar expiredTime = null;
    /**
     * Set in install before the local patch is applied and used only for the audit record after a
     * successful upgrade.
     */
    private PatchID patchID = null;
    private final static String FIREWALL_PERSONALITY_FILE = "/opt/SUNWsespfw/conf/firewall.pty";
    //------------------------------ Internalization Messages -------------------------
    private LocalizedMessages msgcat;
}
