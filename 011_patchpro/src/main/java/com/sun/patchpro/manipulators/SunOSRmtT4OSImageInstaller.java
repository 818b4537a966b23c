/*
 * Installs 6120 controller firmware on a T4 storage array over five progress units. install
 * extracts the patch, fetches the controller images, uploads them with the inherited script-driven
 * upload, then writes them to the controllers over telnet and updates the loop cards. Last, it
 * records audit data for the updated hardware components. In install-debug mode, stubInstallation
 * reports the hardware and writes the audit record without contacting the array. Failures are
 * reported through issueFail rather than thrown.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.io.IOException;

/**
 * Installs controller firmware
 */
public class SunOSRmtT4OSImageInstaller extends SunOSRmtT4ControllerInstallerPrtl {
    /**
     * Keeps the transcript captured when a prompt wait times out, so the fallback pattern search
     * can inspect it.
     */
    private String lastSetOfSessionMessages = null;

    /**
     * Creates the installer for the given manipulator.
     */
    public SunOSRmtT4OSImageInstaller(Manipulator manipulator, PatchProProperties properties) throws InstallFailedException {
        super(manipulator, properties);
    }

    public void install() {
        // Five units in total: one each after extraction, image retrieval, upload and controller
        // update, and one at the end.
        initializeProgress(0.0, 5.0);

        try {
            // The extracted patch directory is stored in the inherited field that later steps
            // read.
            patchDirectoryFile = extractPatch();
        } catch (Exception ex) {
            printStackTrace(this, 2, ex);
            message("6120 controller firmware update failed:\n" + ex.getMessage());
            // Extraction failure ends the install with failure code 57 before any progress beyond
            // the initial range is made.
            issueFail(new PatchInstallFailedException(57));
            return;
        }

        incrementProgress(1.0);

        try {
            if (isInstallDebug()) {
                // Install-debug mode replaces every array operation with a simulation.
                stubInstallation();
            } else {
                PatchID patchID = null;

                // The controller patch ID is fetched first because the audit record at the end
                // needs it.
                patchID = getT4ControllerPatchID();

                message(this, "Preparing 6120 controller firmware update.");

                // Must run before the upload, which sends the images this step prepares.
                getControllerFirmwareImages();

                incrementProgress(1.0);

                message(this, "Start 6120 controller firmware update.", 5);

                String arrayIPAddr = getArrayIPAddr();

                message(this, "Uploading firmware to 6120.");
                // Uploads all images to the array before any controller is told to write them.
                uploadFirmwareImages(arrayIPAddr);
                incrementProgress(1.0);

                message(this, "Updating controllers.");
                // Writes the EPROM images and reboots the array, returning only after the array is
                // back online.
                applyControllerFirmwareImages(arrayIPAddr);
                incrementProgress(1.0);

                message(this, "Updating loop cards.");
                // Loop cards are updated only after the controllers are back online.
                applyLoopCardFirmwareImages(arrayIPAddr);

                // The audit record is written only when every step above has succeeded.
                setAuditRecordData(patchID, getHardwareComponentsToUpdate());

                message(this, "Stop 6120 controller firmware update.", 5);
            }
        } catch (InteractiveSessionException ex) {
            // Any step's failure skips the remaining steps and is reported through issueFail with
            // the step's message.
            String mesg = ex.getMessage();

            printStackTrace(this, 2, ex);
            message("6120 controller firmware update failed:\n" + mesg);
            issueFail(new PatchInstallFailedException(mesg));
        }

        // Runs after both success and failure, so the last unit is always counted.
        incrementProgress(1.0);
    }

    /**
     * Writes the controller EPROM images over telnet: it sets auto boot mode, checks that the
     * uploaded images exist, writes level 3, level 2 and the optional level 1 image, then resets
     * the array. Each command waits for its own numbered prompt (<2>, <3>, <6>, <7>, <9>). A
     * timed-out wait still passes if that prompt is found anywhere in the transcript.
     */
    private void applyControllerFirmwareImages(String arrayIPAddr) throws InteractiveSessionException {
        TelnetSession session = null;
        String arrayUserName = null;
        String arrayPassword = null;
        int automodeSettingTimeout = 0;
        int l1FWDownloadTimeout = 0;
        int l2FWDownloadTimeout = 0;
        int l3FWDownloadTimeout = 0;

        // -- if the primary controller is not recommended for update, do not proceed. --
        if (hasPrimaryController() == false) {
            // The automated update refuses to run unless the primary controller is among those
            // recommended for update.
            throw new InteractiveSessionException("Unable to continue with " +
                    "the automated process to update the controllers since " +
                    "u1ctr was not recommended for update.");
        } else if (getControllerImage() == null || getLevel2Image() == null) {
            // -- either image does not exist; nothing to update. --
        } else {
            try {
                // Each EPROM write level has its own timeout, since each write waits for its
                // prompt for that long.
                automodeSettingTimeout = getAutomodeSettingTimeout();
                l1FWDownloadTimeout = getL1FWDownloadTimeout();
                l2FWDownloadTimeout = getL2FWDownloadTimeout();
                l3FWDownloadTimeout = getL3FWDownloadTimeout();
                arrayUserName = getArrayUserName();
                arrayPassword = null;

                try {
                    arrayPassword = getArrayPassword();
                } catch (IOException ex) {
                    throw new InteractiveSessionException("6120 password is not "
                            + "available.", ex);
                }

                // A null session means the login failed and is handled by the else branch at the
                // end.
                session = getInstanceOfTelnetSession(arrayIPAddr, arrayUserName, arrayPassword);

                // If session is established, then responses to commands must be obtained
                // else exception thrown.
                if (session != null) {
                    // -- Issue "set bootmode auto" command. --
                    // -- Verify response from storage array. --
                    if (session.expectedResponse("set bootmode auto\r", "<2>", automodeSettingTimeout) == true) {
                    } else {
                        // A timeout alone is not a failure; the transcript is searched for the
                        // prompt before giving up.
                        lastSetOfSessionMessages = session.getAllSessionMessages();

                        if (isPatternFound("<2>", lastSetOfSessionMessages) != true) {
                            critical(this, "The amount of time reserved to set the bootmode " +
                                    "to auto has expired.");
                            throw new Exception("Expected : \"<2>\" prompt not detected after " +
                                    "\"set bootmode auto\" issued.");
                        }
                    }

                    // -- Issue telnet "cd /" command. --
                    // -- Verify response from storage array. --
                    if (session.expectedResponse("cd /\r", "<3>", 10 * 1000) == true) {
                    } else {
                        // The image files are expected in the array's root directory, so the
                        // listings below run from there.
                        lastSetOfSessionMessages = session.getAllSessionMessages();

                        if (isPatternFound("<3>", lastSetOfSessionMessages) != true) {
                            critical(this, "Cannot change to the" + "root directory.");
                            throw new Exception("Cannot change to the root directory" +
                                    " to learn if the firmware image file exists to upgrade " +
                                    "controller related firmware.");
                        }
                    }

                    // -- Verify if the level 3 image exists on the storage array. --
                    if (session.expectedResponse("ls\r", getControllerImage(), 5000) == true) {
                    } else {
                        // The listing must contain the controller image's file name; otherwise the
                        // upload did not leave it on the array.
                        lastSetOfSessionMessages = session.getAllSessionMessages();

                        if (isPatternFound(getControllerImage(), lastSetOfSessionMessages) != true) {
                            critical(this, "The controller image that was uploaded is not present on the storage array.");
                            throw new Exception(getControllerImage() + " image was not found.");
                        }
                    }

                    // -- Verify if the level 2 image exists on the storage array. --
                    if (session.expectedResponse("ls\r", getLevel2Image(), 5000) == true) {
                    } else {
                        lastSetOfSessionMessages = session.getAllSessionMessages();

                        if (isPatternFound(getLevel2Image(), lastSetOfSessionMessages) != true) {
                            critical(this, "The level2 image that was uploaded is not present on the storage array.");
                            throw new Exception(getLevel2Image() + " image was not found.");
                        }
                    }

                    // -- Issue "ep download XXXX.bin" command. --
                    // - ask the controller to use XXXX.bin as the EPROM label.
                    if (session.expectedResponse("ep download " + getControllerImage() + "\r", "<6>", l3FWDownloadTimeout) == true) {
                    } else {
                        // The level 3 (controller) image is written first, with the level 3
                        // timeout.
                        lastSetOfSessionMessages = session.getAllSessionMessages();

                        if (isPatternFound("<6>", lastSetOfSessionMessages) != true) {
                            critical(this, "The amount of time reserved to set the boot image via " +
                                    "\"ep download <image>\" has expired");
                            throw new Exception("Expected : \"<6>\" prompt not detected after " +
                                    "\"ep download " + getControllerImage() + "\" issued.");
                        }
                    }

                    // -- Check that the firmware write succeeded. --
                    String allMessages = session.getAllSessionMessages();

                    // The whole session transcript is searched, so "failed" from any earlier
                    // output also stops the update.
                    if (allMessages.indexOf("failed") != -1) {
                        critical(this, "ep download " + getControllerImage() + " did not complete successfully");
                        throw new Exception("Could not write EPROM image to controller.");
                    }

                    // -- Verify response from storage array. --
                    if (session.expectedResponse("ep download " + getLevel2Image() + "\r", "<7>", l2FWDownloadTimeout) == true) {
                    } else {
                        lastSetOfSessionMessages = session.getAllSessionMessages();

                        if (isPatternFound("<7>", lastSetOfSessionMessages) != true) {
                            critical(this, "The amount of time reserved to set the level 2 image via " +
                                    "\"ep download <image>\" has expired");
                            throw new Exception("Expected : \"<7>\" prompt not detected after " +
                                    "\"ep download " + getLevel2Image() + "\" issued.");
                        }
                    }

                    // The same check repeats after the level 2 write.
                    allMessages = session.getAllSessionMessages();

                    if (allMessages.indexOf("failed") != -1) {
                        critical(this, "ep download " + getLevel2Image() + " did not complete successfully");
                        throw new Exception("Could not write EPROM image to controller.");
                    }

                    // The level 1 image is optional; without it the update goes straight to the
                    // reset.
                    if (getLevel1Image() != null) {
                        // -- Verify if the level 1 image exists on the storage array --
                        if (session.expectedResponse("ls\r", getLevel1Image(), 5000) == true) {
                        } else {
                            lastSetOfSessionMessages = session.getAllSessionMessages();

                            if (isPatternFound(getLevel1Image(), lastSetOfSessionMessages) != true) {
                                critical(this, "The level 1 image that was uploaded is not present on " +
                                        "the storage array.");
                                throw new Exception(getLevel1Image() + " image was not found.");
                            }
                        }

                        // -- Issue "ep download XXXX.bin" command. --
                        // - ask the controller to use XXXX.bin as the EPROM label.
                        if (session.expectedResponse("ep download " + getLevel1Image() + "\r", "<9>", l1FWDownloadTimeout) == true) {
                        } else {
                            lastSetOfSessionMessages = session.getAllSessionMessages();

                            if (isPatternFound("<9>", lastSetOfSessionMessages) != true) {
                                critical(this, "The amount of time reserved to set the boot image via " +
                                        "\"ep download <image>\" has expired");
                                throw new Exception("Expected : \"<9>\" prompt not detected after " +
                                        "\"ep download " + getLevel1Image() + "\" issued.");
                            }
                        }

                        // -- Check that the firmware write succeeded. --
                        allMessages = session.getAllSessionMessages();

                        if (allMessages.indexOf("failed") != -1) {
                            critical(this, "ep download " + getLevel1Image() + " did not complete successfully");
                            throw new Exception("Could not write EPROM image to controller.");
                        }
                    }

                    // --- Issue the reboot command.
                    session.send("reset -y\r", (60 * 1000));

                    // --- Disconnect telnet session. ---
                    session.disconnect();
                    // Cleared after the reset and disconnect, so the finally block does not
                    // disconnect again and later errors do not print the closed session.
                    session = null;

                    // Then, wait for storage array to come online before the success
                    // message is written.
                    waitForEstablishedConnection(arrayIPAddr, arrayUserName, arrayPassword);
                } else {
                    // No telnet session means no firmware was written, so this is reported as a
                    // failure.
                    throw new InteractiveSessionException("Unable to establish a "
                            + "telnet session with host " + arrayIPAddr);
                }
            } catch (Exception ex) {
                // In debug mode, dumps the telnet transcript of the failed step.
                if (isDebug()) {
                    ex.printStackTrace();
                    if (session != null) {
                        System.out.println("Session Message:\n" + session.getAllSessionMessages());
                    }
                }
                printStackTrace(this, 2, ex);
                // Counts the unit the caller would otherwise add after this step, so progress
                // still advances on failure.
                incrementProgress(1.0);
                throw new InteractiveSessionException("Controller firmware updated failed.", ex);
            } finally {
                // Closes the telnet session if a step failed while it was still open.
                if (session != null) {
                    session.disconnect();
                }
            }
        }
    }

    /**
     * Simulates a firmware installation: reports the hardware and records
     * the audit data without touching the storage array.
     */
    private void stubInstallation() {
        // Logs the array address it would have updated, then behaves as if the update succeeded.
        message("Stubbing firmware installation for 6x20 " + getArrayIPAddr());

        try {
            PatchID patchID = null;

            patchID = getT4ControllerPatchID();

            reportHardwares();

            setAuditRecordData(patchID, getHardwareComponentsToUpdate());

            // Three units stand in for image retrieval, upload and controller update, so with
            // extraction and the final unit the total still reaches five.
            incrementProgress(3.0);
        } catch (InteractiveSessionException ex) {
            // Errors in the simulation are printed only and do not mark the install as failed.
            ex.printStackTrace();
        }
    }
}
