/*
 * Drives the remote update of a T4 storage array: it runs the patch's 6120.sh script as a local
 * shell command, answers its prompts so the firmware images go to the array over FTP, and then
 * polls a telnet login until the array's controllers report online again. Subclasses call
 * uploadFirmwareImages first and waitForEstablishedConnection after they have told the array to
 * reboot. Both take their credentials from getArrayUserName and getArrayPassword. The address
 * comes from getArrayIPAddr, which picks the master controller when the host is a partner pair.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.T4PartnerPair;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.io.IOException;

public abstract class SunOSRmtT4InstallerPrtl extends SunOSRmtInstallerPrtl {

    /**
     * The patch ID is appended to this path to form the directory that holds 6120.sh and the
     * firmware images.
     */
    private static final String FIRMWARE_IMAGE_DIRECTORY = "/var/sadm/swimages/";
    /**
     * Prompts the 6120.sh script prints; each one is matched against the script's output before
     * the next reply is accepted.
     */
    private static final String EXPECTED_PREFIX_MESSAGE = "Installation of <";
    private static final String FIRMWARE_REPOSITORY_PROMPT = "Please Enter Patch Location Pathname";
    private static final String NETRC_DIRECTORY_PROMPT = "Enter Your Home Directory Path";
    private static final String FTP_USER_PROMPT = "Enter ftp user";
    private static final String FTP_PASSWORD_PROMPT = "Enter ftp password";
    /**
     * Appearing after the password is sent means the FTP login was rejected.
     */
    private static final String LOGIN_INCORRECT_MSG = "Login failed";
    /**
     * The script prints this when it finishes, so the upload wait loop treats it as completion.
     */
    private static final String CLEANING_UP_MSG = "Cleaning Up Temporary Files...";
    private static final String PASSWORD_FILE_SUFFIX = "pw";
    protected static final int RETRY_LIMIT = 100;

    private CommandSession commandSession = null;

    /**
     * Taken from the manipulator at construction; the getters below read
     * getManipulator().getHost() again instead of using this field.
     */
    private Host host = null;

    public SunOSRmtT4InstallerPrtl(Manipulator manipulator, PatchProProperties properties) throws InstallFailedException {
        super(manipulator, properties);
        host = manipulator.getHost();
    }

    /**
     * This subroutine uploads firmware images and other configuration files including README
     * file to storage array.
     */
    protected void uploadFirmwareImages(String firmwareRepositoryPath) throws InteractiveSessionException {
        CommandSession session = null;

        entry("uploadFirmwareImages");

        try {
            int index = 0;
            String arrayIPAddr = null;
            String arrayUserName = null;
            String arrayPassword = null;
            String patchID = null;
            String patchDirectory = null;
            int delay = 0;

            // Upload time budget from properties, default 1800 before conversion; the result only
            // sets the overall time limit of the wait loop further down.
            delay = convertStringToInteger(properties.getProperty("patchpro.uploaddata.storagearray.limit", "1800"));
            delay = convertToMilliseconds(delay);

            arrayUserName = getArrayUserName();

            try {
                arrayPassword = getArrayPassword();
            } catch (IOException ex) {
                throw new InteractiveSessionException("6120 password is not available.", ex);
            }
            patchID = activePatch.getPatchID().getPatchID();
            // For example, a patch ID P1 gives /var/sadm/swimages/P1, which is both the script
            // location and the answer to the .netrc directory prompt.
            patchDirectory = FIRMWARE_IMAGE_DIRECTORY + patchID;

            // Step 1:
            // A) run /sbin/sh command pointing to the scripting program (6120.sh).
            // B) Interact with the console messages that are sent back
            // and supply the responses appropriately.

            System.gc();
            session = new CommandSession();
            // The "ppro" argument is passed to the script; every later step talks to this one
            // session, so the prompts must be answered in the script's own order.
            session.start("/sbin/sh " + patchDirectory + "/6120.sh ppro");

            // Counts as success if expectedResponse returns true or the prompt text is anywhere in
            // the full session output, so a prompt printed before the wait began is still
            // accepted. The branch body is empty on purpose.
            if (session.expectedResponse(firmwareRepositoryPath + "\n",
                    FIRMWARE_REPOSITORY_PROMPT, 10000) == true || session.getAllSessionMessages().indexOf(FIRMWARE_REPOSITORY_PROMPT) != -1) {
            } else {
                // Ends the script session right away; the finally block still runs cleanup
                // afterwards.
                session.cleanup();
                critical(this, "Problem detected while running the "
                        + patchDirectory + "/6120.sh script. The prompt for the firmware repository"
                        + " was not detected.");
                throw new Exception("Expected : \"" + FIRMWARE_REPOSITORY_PROMPT + "\" response did not occur.");
            }
            
            System.gc();
            // Supplies the patch directory as the home directory in which the script creates its
            // .netrc file.
            if (session.expectedResponse(patchDirectory + "\n",
                    NETRC_DIRECTORY_PROMPT, 20000) == true || session.getAllSessionMessages().indexOf(NETRC_DIRECTORY_PROMPT) != -1) {
            } else {
                critical(this, "Problem detected while running the "
                        + patchDirectory + "/6120.sh script. The prompt for"
                        + " specifying the directory where the .netrc file is to be"
                        + " created was not detected.");
                throw new Exception("Expected : \"" + NETRC_DIRECTORY_PROMPT
                        + "\" response did not occur.");
            }
            
            System.gc();
            // A bare newline answers this prompt with the script's default.
            if (session.expectedResponse("\n", FTP_USER_PROMPT, 5000) == true
                    || session.getAllSessionMessages().indexOf(FTP_USER_PROMPT) != -1) {
            } else {
                critical(this, "Problem detected while running the "
                        + patchDirectory + "/6120.sh script. The prompt for the "
                        + "FTP username was not detected.");
                throw new Exception("Expected : \"" + FTP_USER_PROMPT
                        + "\" prompt not detected.");
            }
            
            System.gc();
            // The array user name is sent here; its success is judged by the password prompt
            // appearing.
            if (session.expectedResponse(arrayUserName + "\n", FTP_PASSWORD_PROMPT, 5000) == true
                    || session.getAllSessionMessages().indexOf(FTP_PASSWORD_PROMPT) != -1) {
            } else {
                critical(this, "Problem detected while running the "
                        + patchDirectory + "/6120.sh script. The prompt for the "
                        + "FTP password was not detected.");
                throw new Exception("Expected: \"" + FTP_PASSWORD_PROMPT
                        + "\" prompt not detected.");
            }
            
            System.gc();
            // Here a true result is a failure: the text being waited for is the login-failed
            // message, not a prompt.
            if (session.expectedResponse(arrayPassword + "\n", LOGIN_INCORRECT_MSG, 5000) == true) {
                critical(this, "Problem detected while running the "
                        + patchDirectory + "/6120.sh script. Unable to establish "
                        + "an FTP connection with the username and password in effect.");

                throw new Exception("Login failed\" message was detected.");
            }

            System.gc();

            // Rechecks the whole transcript for either rejection wording, in case it arrived after
            // the timed wait above ended.
            if (session.getAllSessionMessages().indexOf("Login incorrect") != -1 ||
                    session.getAllSessionMessages().indexOf(LOGIN_INCORRECT_MSG) != -1) {
                critical(this, "Problem detected while running the "
                        + patchDirectory + "/6120.sh script. Unable to establish "
                        + "an FTP connection with the username and password in effect.");

                throw new Exception("FTP login to 6120 failed.");
            }

            String fileName = null;

            // Wait for the script to finish, watching the size of its output
            // to detect stalled FTP traffic.
            int checkCount = 2 * delay;
            // timeSlot sums the milliseconds waited and is compared with checkCount, which is
            // twice the converted delay. If delay converts to 1,800,000, the limit is 3,600,000,
            // which allows about 20 waits of 3 minutes.
            int timeSlot = 0;
            int previousResponseSize = 0;
            int currentResponseSize = 0;
            int deltaResponseSize = 0;
            int sleepTime = 0;
            int timeLimit = 0;
            int noProgressInFtp = 0;
            boolean done = false;

            // Each poll waits up to three minutes for the cleanup message.
            sleepTime = (3 * 60 * 1000);

            do {
                // Returns true once the cleanup message is seen, which ends the loop.
                done = session.waitfor(CLEANING_UP_MSG, sleepTime);
                timeSlot += sleepTime;
                // The growth in output since the last poll is the sign that FTP traffic is still
                // moving.
                currentResponseSize = session.getSessionMessages().length();
                deltaResponseSize = currentResponseSize - previousResponseSize;

                if (deltaResponseSize == 0) {
                    if (noProgressInFtp != 0) {
                        break;
                    } else {
                        noProgressInFtp = 1;
                        message(this, "FTP traffic for firmware uploading is slow.");
                    }
                }
                noProgressInFtp = 0;

                previousResponseSize = currentResponseSize;

                // The time limit only applies while the script has not finished.
                if (done != true && timeSlot >= checkCount) {
                    timeLimit = 1;
                }

                String mesg = "FTP done = " + done + ", response msg size = " + deltaResponseSize;

                debug(this, mesg);
                debugging(mesg);
            } while (done != true && timeLimit == 0);

            // Any exit from the loop without the cleanup message is reported as a failure, so the
            // upload succeeds only when the script signals completion.
            if (done != true) {
                critical(this, "Problem detected while running the " + patchDirectory
                        + "/6120.sh script. FTP traffic for firmware uploading has not been observed for last 10 minutes.");
                throw new Exception("FTP traffic for firmware uploading to 6120 has not been observed for last 10 minutes.");
            } else if (timeLimit != 0) {
                critical(this, "Problem detected while running the " + patchDirectory
                        + "/6120.sh script. The time reserved for the upload process has elapsed.");
                throw new Exception("Firmware uploading to 6120 has been timed out.");
            } else {
                // Upload process of firmware has completed.
                // Everything must be fine.
            }

        } catch (Exception ex) {
            // In debug mode, prints the whole script transcript to make prompt mismatches visible.
            if (isDebug()) {
                ex.printStackTrace();
                if (session != null) {
                    System.out.println("Session Message:\n" + session.getAllSessionMessages());
                }
            }
            printStackTrace(this, 2, ex);
            // Every failure in this method, including the plain Exceptions thrown above, reaches
            // the caller as an InteractiveSessionException.
            throw new InteractiveSessionException("Firmware image uploading failed.", ex);
        } finally {
            // Ends the script session on both success and failure.
            if (session != null) {
                session.cleanup();
            }
        }
        exit("uploadFirmwareImages");
    }

    protected void waitForEstablishedConnection(String arrayIPAddr, String arrayUserName,
            String arrayPassword) throws Exception {
        // Waits after a reboot until a telnet login to the array succeeds and "port list" shows no
        // controller as offline. Refused or failed logins are retried every 10 seconds, up to a
        // configurable limit. A controller reported offline is not retried and fails at once.
        TelnetSession session = null;
        boolean offline = false;
        int index = 0;
        int retryLimit = 0;
        String lastMessages = "";

        try {
            session = new TelnetSession();
            session.connect(arrayIPAddr, arrayUserName, arrayPassword);
        } catch (Exception ex) {
            // A refused connection here is retried by the loop below.
        }

        // Default of 100 attempts, overridable by property; at 10 seconds between attempts this
        // allows at least about 1000 seconds for the reboot.
        retryLimit = 100;
        retryLimit = convertStringToInteger(properties.getProperty(
                "patchpro.reconnect.controller.maxattempts", "" + retryLimit));

        while (true) {
            try {
                session = new TelnetSession();
                session.connect(arrayIPAddr, arrayUserName, arrayPassword);

                // Output containing "offline" within 5 seconds means a controller has not come
                // back.
                if (session.expectedResponse("port list\r", "offline", 5000) == true) {
                    offline = true;
                    lastMessages = session.getAllSessionMessages();
                    session.disconnect();
                    session = null;
                    throw new Exception("The controller is not online.");
                } else {
                    log.println(this, 7, "All controllers are ONLINE");
                    session.disconnect();
                    session = null;
                    break;
                }
            } catch (Exception ex) {
                // The offline flag separates a reachable but offline controller, which ends the
                // wait with its transcript, from a connection failure, which is retried.
                if (offline != false) {
                    throw new Exception(ex.getMessage() + "\nSession:\n" + lastMessages);
                } else {
                    if (session != null) {
                        session.disconnect();
                        session = null;
                    }
                    System.gc();
                    index++;
                    log.println(this, 7, "Number of attempts to connect to master controller is " + index);
                    // The pause between attempts sets the pace of the retry budget.
                    Thread.sleep(10 * 1000);
                    if (index < retryLimit) {
                        continue;
                    }

                    break;
                }
            }
        } // -- End of while loop. --

        // Reached only when the loop ends because the attempt count used up the limit.
        if (index >= retryLimit) {
            throw new Exception("The amount of time reserved to reboot the storage array has expired.\n" +
                    "Session:\n" + lastMessages);
        }
    }

    /**
     * The array being patched is the manipulator's host.
     */
    protected Host getArray() {
        return (getManipulator().getHost());
    }

    /**
     * True when the host is a T4 partner pair, the only case in which getArrayIPAddr substitutes
     * the master controller address.
     */
    protected boolean isPartnerPair() {
        return (getManipulator().getHost() instanceof T4PartnerPair);
    }

    protected String getArrayIPAddr() {
        Host host = getManipulator().getHost();
        String arrayIPAddr = host.getAddress();

        // A partner pair is reached through its master controller, not the host's own address.
        if (host instanceof T4PartnerPair) {
            arrayIPAddr = ((T4PartnerPair) host).getMasterControllerIP();
        }

        return (arrayIPAddr);
    }

    protected String getArrayUserName() {
        // Array login name from the patchpro.userid property, default "root".
        return (getPatchProProperties().getProperty("patchpro.userid", "root"));
    }

    protected String getArrayPassword() throws IOException {
        // The password is looked up by the array address, so for a partner pair it is keyed by the
        // master controller IP.
        return (getPassword(getArrayIPAddr()));
    }
}
