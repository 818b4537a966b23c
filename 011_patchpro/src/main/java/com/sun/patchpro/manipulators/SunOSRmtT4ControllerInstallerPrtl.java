package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.ControllerHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public abstract class SunOSRmtT4ControllerInstallerPrtl extends SunOSRmtT4InstallerPrtl
{
    /**
     * Locators accepted as loop 1 cards. A component whose locator is not listed here or in the
     * loop 2 list is never sent the loop card image.
     */
    private static final String[] validLoop1CardValues = {"u1l1", "u2l1", "u3l1", "u4l1", "u5l1", "u6l1"};

    private static final String[] validLoop2CardValues = {"u1l2", "u2l2", "u3l2", "u4l2", "u5l2", "u6l2"};

    /**
     * Number of the next controller prompt, as in "<5>". Each lpc download or reboot takes the
     * current value and then adds one, so this count must stay in step with the array's own
     * numbering. The setup commands expect "<2>" and "<3>" directly.
     */
    private int prompt_index = 5;
    private String controllerImage = null;
    private String loopCardImage = null;
    private String level2Image = null;
    private String level1Image = null;
    private String lastSetOfSessionMessages = null;

    private Vector hardwareComponentsToUpdate = new Vector ();
    private Vector sortedLoop1Cards = new Vector();
    private Vector sortedLoop2Cards = new Vector();


    /**
     * Constructor
     *
     * @param m the Manipulator.
     */
    public SunOSRmtT4ControllerInstallerPrtl(Manipulator m, PatchProProperties props) throws InstallFailedException
    {
        super(m, props);
    }

    /**
     * Method used to read the level 3 version from the host in order to
     * determine the appropriate patches for the storage array.
     *
     * @return the level 3 firmware version.
     * @throws InteractiveSessionException
     */
    protected String getFirmwareVersion() throws InteractiveSessionException
    {
        // The first ControllerHardwareComponent found on the host supplies the version. Any later
        // ones are ignored.
        Enumeration hardwareComponents = manipulator.getHost().getHardwareComponents();

        if (hardwareComponents != null)
        {
            Object hwComp;
            while (hardwareComponents.hasMoreElements())
            {
                hwComp = hardwareComponents.nextElement();
                if (hwComp instanceof ControllerHardwareComponent)
                {
                    return ((ControllerHardwareComponent) hwComp).getLevel3Version();
                }
            }
        }
        // This is reached both when the host returns no enumeration and when it has no controller
        // component.
        throw new InteractiveSessionException("Could not determine the level 3 version for the 6120.");
    }

    /**
     * Installs the firmware package and records the names of the firmware
     * images it contains. These images are applied in the next steps.
     *
     * @throws InteractiveSessionException
     */
    protected void getControllerFirmwareImages() throws InteractiveSessionException
    {
        SoftwarePackage installedFWPkg = null;
        Properties props = null;

        entry("getControllerFirmwareImages");

        // The package must be installed before its pkginfo can be read, and it is registered on
        // the host before the image names are recorded.
        installedFWPkg = installFirmwarePackage();

        props = installedFWPkg.getPkginfo();

        manipulator.getHost().addSoftwarePackage(installedFWPkg);

        // Set the firmware images that are in the installed package.
        setControllerImage(props.getProperty("SUNW_CONTROLLER_NAME", null));
        setLoopCardImage(props.getProperty("SUNW_LOOPCARD_NAME", null));
        setLevel2Image(props.getProperty("SUNW_LEVEL2_NAME", null));
        setLevel1Image(props.getProperty("SUNW_LEVEL1_NAME", null));

        message(this, "6120 controller firmware images are verified.");

        exit("getControllerFirmwareImages");
    }

    /**
     * Open a telnet session with the master controller and download the
     * loopcard firmware image to every loop card that needs updating,
     * rebooting each card afterwards.
     *
     * @param primaryControllerName the controller host to connect to.
     * @throws InteractiveSessionException
     */
    protected void applyLoopCardFirmwareImages(String primaryControllerName) throws InteractiveSessionException
    {
        int downloadFWTimeout = -1;
        int rebootWaitTime = -1;
        String loopCardName = null;
        TelnetSession cntrSession = null;

        // Cards are appended to the instance vectors, which are then used for the processing
        // below.
        getLoopCardsToProcess(sortedLoop1Cards, sortedLoop2Cards);

        // Determine if the loop cards require the firmware to be updated.
        if ((sortedLoop1Cards.size() == 0) && (sortedLoop2Cards.size() == 0))
        {
            message(this, "No loop cards are required to update.");
            return;
        }

        // There is no loop card image to apply, so the method returns quietly even though cards
        // are waiting.
        if (getLoopCardImage() == null)
        {
            return;
        }

        try
        {
            // Both limits are read as strings from the properties. The defaults are "2400" for a
            // download and "1200" for a reboot, and convertToMilliseconds turns each into the wait
            // passed to expectedResponse.
            downloadFWTimeout = (convertStringToInteger(properties.getProperty("patchpro.downloadfw.loopcard.limit", "2400")));
            downloadFWTimeout = convertToMilliseconds(downloadFWTimeout);

            rebootWaitTime = (convertStringToInteger(properties.getProperty("patchpro.reboot.loopcard.limit", "1200")));
            rebootWaitTime = convertToMilliseconds(rebootWaitTime);

            cntrSession = getInstanceOfTelnetSession(primaryControllerName, getArrayUserName(),
                          getArrayPassword());

            if (cntrSession == null)
            {
                // There are no sessions between this application and the master controller.
                throw new InteractiveSessionException("Unable to establish a telnet session with host " +
                                primaryControllerName);
            }

            // 1st the cd / command.
            if (!cntrSession.expectedResponse("cd /\r",
                                      "<2>",
                                      (int) 1E4 * 1))
            {
                lastSetOfSessionMessages = cntrSession.getAllSessionMessages();
                if (!isPatternFound("<2>", lastSetOfSessionMessages))
                {
                    // The telnet session with the master will not allow the commands to be
                    // issued or the firmware image is not present.
                    log.println(this, 2,
                                "Cannot change to theroot directory.");
                    throw new Exception(
                                    "Cannot change to the root directory to learn if the firmware image file exists to upgrade loop cards (if any).\n" +
                                    "\nSession output:\n" + lastSetOfSessionMessages);
                }
            }

            // The lpc version command.
            if (!cntrSession.expectedResponse("lpc version\r",
                                      "<3>",
                                      (int) 1E4 * 1))
            {
                lastSetOfSessionMessages = cntrSession.getAllSessionMessages();
                if (!isPatternFound("<3>", lastSetOfSessionMessages))
                {
                    // The telnet session with the master will not allow the commands to be
                    // issued or the firmware image is not present.
                    log.println(this, 2,
                                "Cannot issue the \"lpc version\" command to view the versions of all loop cards.");
                    throw new Exception("Unable to apply loop card image \"" + getLoopCardImage() +
                                    "\". The lpc command is not usable." + "\n\nSession output:\n" + lastSetOfSessionMessages);
                }
            }

            // Check for the existence of the loopcard image.
            if (!cntrSession.expectedResponse("ls\r",
                                      getLoopCardImage(),
                                      (int) 1E4 * 1))
            {
                lastSetOfSessionMessages = cntrSession.getAllSessionMessages();
                if (!isPatternFound(getLoopCardImage(), lastSetOfSessionMessages))
                {
                    // The telnet session with the master will not allow the commands to be
                    // issued or the firmware image is not present.
                    log.println(this, 2,
                                "The loop card image that was uploaded is not present on the storage array.");
                    throw new Exception(getLoopCardImage() + " image was not found." +
                                    "\n\nSession output:\n" + lastSetOfSessionMessages);
                }
            }

            // Loop 1 cards.
            String localBuffer = "";
            // Loop 1 cards are done one at a time in u1..u6 order, and all of them finish before
            // any loop 2 card starts. Each card gets a download, a 10 s pause, a reboot and
            // another 10 s pause.
            for (int i = 0; i < sortedLoop1Cards.size(); i++)
            {
                loopCardName = (String) sortedLoop1Cards.elementAt(i);

                // 1st the loop card lpc download command.
                if (!cntrSession.expectedResponse("lpc download " + loopCardName + " " + getLoopCardImage() + "\r",
                                          "<" + prompt_index++ + ">",
                                          downloadFWTimeout))
                {
                    lastSetOfSessionMessages = cntrSession.getAllSessionMessages();
                    if (!isPatternFound("<" + (prompt_index - 1) + ">", lastSetOfSessionMessages))
                    {
                        log.println(this, 2,
                                    "The amount of time reserved to download loop card image to " + loopCardName +
                                    " has expired.\n" + "\nSession output:\n" + lastSetOfSessionMessages);
                        throw new Exception("Expected : \"<" + (prompt_index - 1) +
                                        ">" + "\" prompt not detected after \"lpc download " + loopCardName + " " +
                                        getLoopCardImage() + "\" issued." + "\n\nSession output:\n" + lastSetOfSessionMessages);
                    }
                }

                // Getting the prompt back does not mean the download worked. The controller
                // reports a failed card as "<card> failed" in the session text, so that string is
                // checked separately.
                localBuffer = cntrSession.getAllSessionMessages();
                if (localBuffer.indexOf(loopCardName + " failed") != -1)
                {
                    log.println(this, 2,
                                "Unable to download the " + getLoopCardImage() + " image to " + loopCardName +
                                "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                    throw new Exception("Unable to download the " +
                                    getLoopCardImage() + " image to " + loopCardName +
                                    "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                }

                // Add a little extra buffer between the download lpc and reboot lpc commands.
                Thread.sleep(10000);

                // 2nd the loop card lpc reboot command.
                if (!cntrSession.expectedResponse("lpc reboot " + loopCardName + "\r",
                                          "<" + prompt_index++ + ">",
                                          rebootWaitTime))
                {

                    lastSetOfSessionMessages = cntrSession.getAllSessionMessages();
                    // Was the prompt detected?
                    if (!isPatternFound("<" + (prompt_index - 1) + ">", lastSetOfSessionMessages))
                    {
                        log.println(this, 2,
                                    "The amount of time reserved to reboot loop card image " + loopCardName +
                                    " has expired.\n" + "\nSession output:\n" + lastSetOfSessionMessages);
                        throw new Exception("Expected : \"<" +
                                        (prompt_index - 1) + ">" + "\" prompt not detected after \"lpc reboot " +
                                        loopCardName + " issued." + "\n\nSession output:\n" + lastSetOfSessionMessages);
                    }
                }

                // Look for the string "failed" in the text returned from the session.
                localBuffer = cntrSession.getAllSessionMessages();
                if (localBuffer.indexOf(loopCardName + " failed") != -1)
                {
                    // There was an error rebooting the loop card.
                    log.println(this, 2,
                                "Unable to reboot " + loopCardName + " after " + getLoopCardImage() +
                                " was downloaded." + "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                    throw new Exception("Unable to reboot " + loopCardName + " after " +
                                    getLoopCardImage() + " was downloaded." +
                                    "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                }

                // Add a little extra buffer between loop card reboots.
                Thread.sleep(10000);
            }

            // Loop 2 cards.
            for (int i = 0; i < sortedLoop2Cards.size(); i++)
            {
                loopCardName = (String) sortedLoop2Cards.elementAt(i);

                // 1st the loop card lpc download command.
                if (!cntrSession.expectedResponse("lpc download " + loopCardName + " " + getLoopCardImage() + "\r",
                                          "<" + prompt_index++ + ">",
                                          downloadFWTimeout))
                {
                    lastSetOfSessionMessages = cntrSession.getAllSessionMessages();
                    if (!isPatternFound("<" + (prompt_index - 1) + ">", lastSetOfSessionMessages))
                    {
                        log.println(this, 2,
                                    "The amount of time reserved to download loop card image to " + loopCardName +
                                    " has expired.\n" + "\nSession output:\n" + lastSetOfSessionMessages);
                        throw new Exception("Expected : \"<" + (prompt_index - 1) +
                                        ">" + "\" prompt not detected after \"lpc download " + loopCardName + " " +
                                        getLoopCardImage() + "\" issued." + "\n\nSession output:\n" + lastSetOfSessionMessages);
                    }
                }

                localBuffer = cntrSession.getAllSessionMessages();
                if (localBuffer.indexOf(loopCardName + " failed") != -1)
                {
                    log.println(this, 2,
                                "Unable to download the " + getLoopCardImage() + " image to " + loopCardName +
                                "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                    throw new Exception("Unable to download the " +
                                    getLoopCardImage() + " image to " + loopCardName +
                                    "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                }

                // Add a little extra buffer between the download lpc and reboot lpc commands.
                Thread.sleep(10000);

                // 2nd the loop card lpc reboot command.
                if (!cntrSession.expectedResponse("lpc reboot " + loopCardName + "\r",
                                          "<" + prompt_index++ + ">",
                                          rebootWaitTime))
                {
                    lastSetOfSessionMessages = cntrSession.getAllSessionMessages();
                    // Was the prompt detected?
                    if (!isPatternFound("<" + (prompt_index - 1) + ">", lastSetOfSessionMessages))
                    {
                        log.println(this, 2,
                                    "The amount of time reserved to reboot loop card image " + loopCardName +
                                    " has expired.\n" + "\nSession output:\n" + lastSetOfSessionMessages);
                        throw new Exception("Expected : \"<" +
                                        (prompt_index - 1) + ">" + "\" prompt not detected after \"lpc reboot " +
                                        loopCardName + " issued." + "\n\nSession output:\n" + lastSetOfSessionMessages);
                    }
                }

                // Look for the string "failed" in the text returned from the session.
                localBuffer = cntrSession.getAllSessionMessages();
                if (localBuffer.indexOf(loopCardName + " failed") != -1)
                {
                    // There was an error rebooting the loop card.
                    log.println(this, 2,
                                "Unable to reboot " + loopCardName + " after " + getLoopCardImage() +
                                " was downloaded." + "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                    throw new Exception("Unable to reboot " + loopCardName + " after " +
                                    getLoopCardImage() + " was downloaded." +
                                    "\n\nSession output:\n" + cntrSession.getAllSessionMessages());
                }

                // Add a little extra buffer between loop card reboots.
                Thread.sleep(10000);
            }
        } catch (Exception e)
        {
            // Every failure is rethrown as an InteractiveSessionException carrying the message.
            // The finally block still closes the telnet session.
            log.printStackTrace(this, 2, e);
            throw new InteractiveSessionException(e.getMessage());
        } finally
        {
            if (cntrSession != null)
            {
                cntrSession.disconnect();
            }
        }
    }

    /**
     * Collects the loop cards among the hardware components to update and
     * adds them to the given vectors in u1..u6 order.
     *
     * @param sortedLoop1 receives the loop 1 card locators.
     * @param sortedLoop2 receives the loop 2 card locators.
     */
    protected void getLoopCardsToProcess(Vector sortedLoop1, Vector sortedLoop2)
    {
        // The fixed arrays are copied into Vectors so that contains() can be used for the
        // membership test.
        Vector validLoop1 = new Vector();
        Vector validLoop2 = new Vector();
        Vector foundLoop1 = new Vector();
        Vector foundLoop2 = new Vector();

        for (int i = 0; i < validLoop1CardValues.length; i++)
        {
            validLoop1.addElement(validLoop1CardValues[i]);
        }

        for (int i = 0; i < validLoop2CardValues.length; i++)
        {
            validLoop2.addElement(validLoop2CardValues[i]);
        }

        // If there are no components to update, the output vectors stay as the caller passed them
        // in.
        Enumeration hwComponents = getHardwareComponentsToUpdate();
        if (hwComponents == null)
        {
            return;
        }

        while (hwComponents.hasMoreElements())
        {
            HardwareComponent hwComp = (HardwareComponent) hwComponents.nextElement();
            // Each locator is checked against loop 1 first; continue skips the loop 2 check once
            // it matches.
            if (validLoop1.contains(hwComp.getLocator()))
            {
                foundLoop1.addElement(hwComp.getLocator());
                continue;
            }
            if (validLoop2.contains(hwComp.getLocator()))
            {
                foundLoop2.addElement(hwComp.getLocator());
            }
        }

        // Order the loop 1 cards by unit.
        if (foundLoop1.size() > 0)
        {
            if (foundLoop1.contains("u1l1"))
            {
                sortedLoop1.addElement("u1l1");
            }
            if (foundLoop1.contains("u2l1"))
            {
                sortedLoop1.addElement("u2l1");
            }
            if (foundLoop1.contains("u3l1"))
            {
                sortedLoop1.addElement("u3l1");
            }
            if (foundLoop1.contains("u4l1"))
            {
                sortedLoop1.addElement("u4l1");
            }
            if (foundLoop1.contains("u5l1"))
            {
                sortedLoop1.addElement("u5l1");
            }
            if (foundLoop1.contains("u6l1"))
            {
                sortedLoop1.addElement("u6l1");
            }
        }

        // Order the loop 2 cards by unit.
        if (foundLoop2.size() > 0)
        {
            if (foundLoop2.contains("u1l2"))
            {
                sortedLoop2.addElement("u1l2");
            }
            if (foundLoop2.contains("u2l2"))
            {
                sortedLoop2.addElement("u2l2");
            }
            if (foundLoop2.contains("u3l2"))
            {
                sortedLoop2.addElement("u3l2");
            }
            if (foundLoop2.contains("u4l2"))
            {
                sortedLoop2.addElement("u4l2");
            }
            if (foundLoop2.contains("u5l2"))
            {
                sortedLoop2.addElement("u5l2");
            }
            if (foundLoop2.contains("u6l2"))
            {
                sortedLoop2.addElement("u6l2");
            }
        }
    }

    /**
     * Method to perform the failover of a master controller. The telnet
     * session is lost during a cycle and the method will attempt to recover it.
     *
     * @param controllerToFailOver is a string that represents the controller number
     * to perform the failover on.
     * @param controllerToDisableEnable is the master controller to activate the commands
     * disable uX and enable uX.
     * @param arrayUserName the user name for the array.
     * @param arrayPassword the password for the array.
     * @throws InteractiveSessionException
     */
    protected void failOverMaster(String controllerToFailOver, String controllerToDisableEnable, String arrayUserName,
        String arrayPassword) throws InteractiveSessionException
    {
        // failOverFailed tells the two kinds of error apart in the catch block below. When it is
        // true, the controller was reached but never reported ONLINE, and the error is thrown.
        // When it is false, the connection attempt itself failed and is retried.
        boolean failedOverSuccess = false;
        boolean failOverFailed = false;
        int retry_count = 0;
        int timeToWaitToRejoin = 0;

        // This one limit bounds two things: how many times a new connection is tried, and how many
        // "sys stat" polls each connection makes.
        int RECONNECT_CONTROLLER_MAX_ATTEMPTS = (convertStringToInteger(properties.getProperty(
                        "patchpro.reconnect.controller.maxattempts", "100")));

        TelnetSession cntrSession = null;

        // Connect to the activated master and disable the target master.
        if ((cntrSession = getInstanceOfTelnetSession(controllerToDisableEnable, arrayUserName,
                        arrayPassword)) == null)
        {
            // There are no sessions between this application and the master controller.
            throw new InteractiveSessionException("Unable to establish a telnet session with host " +
                            controllerToDisableEnable);
        }

        // Issue the command to disable the master controller that we want to failover.
        log.println(this, 7,
                    "Issue Command: disable u" + controllerToFailOver);
        // (int) 1E4 * 3 is 30000 ms. The session is then dropped, because disabling a master
        // interrupts the telnet link, so the enable command has to go over a new connection.
        cntrSession.send("disable u" + controllerToFailOver + "\r", (int) 1E4 * 3);

        // Destroy the old connection.
        cntrSession.disconnect();
        cntrSession = null;

        try
        {
            while (true)
            {
                try
                {
                    // Try to reconnect to the remaining controller.
                    cntrSession = new TelnetSession();
                    cntrSession.connect(controllerToDisableEnable, arrayUserName, arrayPassword);

                    // When talking to the remaining master, issue a command to enable
                    // the original controller.
                    log.println(this, 7,
                                "Issue Command: enable u" + controllerToFailOver);
                    cntrSession.send("enable u" + controllerToFailOver + "\r");

                    // The column spacing must match the "sys stat" output exactly, since it is
                    // searched for as literal text.
                    String online_response = controllerToFailOver + "    ONLINE     AlterM";

                    // Once the master controller has been enabled check for the ONLINE status every ten
                    // seconds. Once detected exit.
                    for (int cntr = 0; cntr < RECONNECT_CONTROLLER_MAX_ATTEMPTS; cntr++)
                    {
                        if (cntrSession.expectedResponse("sys stat\r",
                                                 online_response, (int) 5E3))
                        {
                            failedOverSuccess = true;
                            break;
                        } else // Failover has to occur again.
                        {
                            Thread.sleep(10000);
                        }
                    }

                    if (!failedOverSuccess)
                    {
                        failOverFailed = true;
                        log.println(this, 2,
                                    "The amount of time reserved to complete the failover cycle for master u" +
                                    controllerToFailOver + " has expired.");
                        System.out.println("\nError: Unable to fail over master u" + controllerToFailOver + "\n" +
                                        "enable u" + controllerToFailOver + " failed");
                        throw new Exception(
                                        "Error: Unable to fail over master u" + controllerToFailOver);
                    } else // The master target for the failover is online.  Allow some time for the lun control
                    // to be mapped to the master target.
                    {
                        // wait another 3mins after failovers completed.
                        timeToWaitToRejoin = 3 * 60 * 1000;

                        try
                        {
                            Thread.sleep(timeToWaitToRejoin);
                        } catch (InterruptedException ie)
                        {}

                        log.println(this, 7,
                                    "Successfully failed over master u" + controllerToFailOver);
                        break;
                    }
                } catch (Exception e)
                {
                    // Only the ONLINE timeout path sets failOverFailed, so that failure is
                    // reported along with the session output. Any other exception is treated as a
                    // lost connection.
                    if (failOverFailed)
                    {
                        if (cntrSession != null)
                        {
                            String exceptionMessage = e.getMessage() + "\n\nSession output:\n" +
                                            cntrSession.getAllSessionMessages();
                            cntrSession.disconnect();
                            cntrSession = null;
                            throw new InteractiveSessionException(exceptionMessage);
                        } else
                        {
                            throw new InteractiveSessionException(e.getMessage());
                        }
                    } else
                    {
                        cntrSession = null;

                        // The connection attempt failed; count it and retry.
                        ++retry_count;
                        // The retry counter only goes up for connection failures. Once it reaches
                        // the maximum, the loop below stops.
                        System.gc();
                        log.println(this, 7,
                                    "Expected : login prompt to access host was not detected.\n" +
                                    "Number of attempts to connect to master controller is " + retry_count);

                        // Wait to retry the connection to the master controller.
                        try
                        {
                            Thread.sleep(10000);
                        } catch (InterruptedException ie)
                        {}
                    }
                }

                // The loop ends either by the break after a successful failover or by running out
                // of retries.
                if (retry_count < RECONNECT_CONTROLLER_MAX_ATTEMPTS)
                {
                    // We will enter the loop above and retry to connect using a new telnet
                    // session instance.
                } else
                {
                    throw new InteractiveSessionException("Error: Unable to fail over master u" + controllerToFailOver +
                                    ". Could not reconnect to host " + controllerToDisableEnable);
                }
            }
        } finally
        {
            // If the controller can talk over the comm path then disconnect the session.
            if (cntrSession != null)
            {
                cntrSession.disconnect();
                cntrSession = null;
            }
        }
    }

    /**
     * Set the controller firmware image.
     */
    protected void setControllerImage(String value)
    {
        controllerImage = value;
    }

    /**
     * Get the controller firmware image.
     */
    protected String getControllerImage()
    {
        return controllerImage;
    }

    /**
     * Set the loopcard firmware image.
     */
    protected void setLoopCardImage(String value)
    {
        loopCardImage = value;
    }

    /**
     * Get the loopcard firmware image.
     */
    protected String getLoopCardImage()
    {
        return loopCardImage;
    }

    /**
     * Set the level 2 firmware image.
     */
    protected void setLevel2Image(String value)
    {
        level2Image = value;
    }

    /**
     * Get the level 2 firmware image.
     */
    protected String getLevel2Image()
    {
        return level2Image;
    }

    /**
     * Set the level 1 firmware image.
     */
    protected void setLevel1Image(String value)
    {
        level1Image = value;
    }

    /**
     * Get the level 1 firmware image.
     */
    protected String getLevel1Image()
    {
        return level1Image;
    }

    /**
     * Returns the PatchID that should be installed for any controllers
     * contained within the array, based upon the firmware level.
     *
     * @return the controller PatchID for the current firmware version.
     */
    protected PatchID getT4ControllerPatchID() throws InteractiveSessionException
    {
        PatchID pid = null;
        PatchProProperties props = getPatchProProperties();

        if (isPartnerPair())
        {
            // The partner pair and the stand-alone tray use different property keys but share the
            // same default package. Either way the patch is chosen by the level 3 firmware
            // version.
            pid = getPatchIDByFWVersion(props.getProperty("patchpro.T4PP.controller.package", "SUNWc6120"),
                            getFirmwareVersion());
        } else // Stand-alone tray.
        {
            pid = getPatchIDByFWVersion(props.getProperty("patchpro.T4.controller.package", "SUNWc6120"),
                            getFirmwareVersion());
        }

        return pid;
    }


    /**
     * Returns the locator of every component waiting for an update, in enumeration order. The list
     * is empty when there are none.
     */
    protected List getControllerLocs()
    {
        Enumeration hwComponents = getHardwareComponentsToUpdate();
        List controllerLocs = new ArrayList();

        while (hwComponents != null && hwComponents.hasMoreElements())
        {
            controllerLocs.add(((HardwareComponent) hwComponents.nextElement()).getLocator());
        }

        return controllerLocs;
    }

    /**
     * Checks for "u1ctr" only.
     */
    protected boolean hasPrimaryController()
    {
        List controllerLocs = getControllerLocs();

        return controllerLocs.contains("u1ctr");
    }

    /**
     * Only the locators u1ctr through u4ctr count as controllers here.
     */
    protected boolean hasControllersToUpdate()
    {
        List controllerLocs = getControllerLocs();

        if (isDebug())
        {
            System.out.println("Controllers to update: ");
            for (int j = 0; j < controllerLocs.size(); j++)
            {
                System.out.println("\t" + controllerLocs.get(j));
            }
        }

        for (int i = 1; i < 5; i++)
        {
            if (controllerLocs.contains("u" + i + "ctr"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A valid pair is u1ctr together with at least one of u2ctr, u3ctr or u4ctr.
     */
    protected boolean hasValidPair()
    {
        List controllerLocs = getControllerLocs();

        if (!controllerLocs.contains("u1ctr"))
        {
            return false;
        }

        for (int i = 2; i < 5; i++)
        {
            if (controllerLocs.contains("u" + i + "ctr"))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the Mode setting timeout value for embedded controllers.
     *
     * @return The mode setting timeout value, in milliseconds.
     */
    protected int getAutomodeSettingTimeout()
    {
        // The default of "300" goes through convertToMilliseconds. The download limits below work
        // the same way with a default of "600".
        return (convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.setautomode.controller.limit", "300"))));
    }

    /**
     * Returns the level 1 firmware download timeout value.
     *
     * @return The download timeout value, in milliseconds.
     */
    protected int getL1FWDownloadTimeout()
    {
        return (convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.downloadl1fw.controller.limit", "600"))));
    }

    /**
     * Returns the level 2 firmware download timeout value.
     *
     * @return The download timeout value, in milliseconds.
     */
    protected int getL2FWDownloadTimeout()
    {
        return (convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.downloadl2fw.controller.limit", "600"))));
    }

    /**
     * Returns the level 3 firmware download timeout value.
     *
     * @return The download timeout value, in milliseconds.
     */
    protected int getL3FWDownloadTimeout()
    {
        return (convertToMilliseconds(convertStringToInteger(properties.getProperty("patchpro.downloadl3fw.controller.limit", "600"))));
    }

}
