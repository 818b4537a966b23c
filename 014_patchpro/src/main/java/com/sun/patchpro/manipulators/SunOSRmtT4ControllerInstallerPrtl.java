package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Reads the controller and loop card image names from the firmware package, then upgrades loop
 * cards and fails over a master controller over telnet sessions.
 */
public abstract class SunOSRmtT4ControllerInstallerPrtl extends SunOSRmtT4InstallerPrtl {

	protected PatchProProperties properties = null;

   // Controller pkg properties
   private String controllerImage = null;

   // loopcard pkg properties
   private String loopCardImage = null;

	// valid loop card locators
   private static final String[] validLoop1CardValues = {"u1l1", "u2l1", "u3l1", "u4l1", "u5l1", "u6l1"};
   private static final String[] validLoop2CardValues = {"u1l2", "u2l2", "u3l2", "u4l2", "u5l2", "u6l2"};

   // loop card processing - begin
   private Vector sortedLoop1Cards = new Vector();
   private Vector sortedLoop2Cards = new Vector();
   /**
    * This is the number of the array prompt expected after the first lpc download. The lpc version
    * command is expected to answer with <3> and ls follows it. Each download and each reboot then
    * takes the next number, so the first card uses <5> and <6> and the second uses <7> and <8>. As
    * a field, it is not reset between calls.
    */
   private int prompt_index = 5;
   // loop card processing - end

	// Construct a SunOSRmtT4ControllerInstallerPrtl to apply the given patch onto the given host
	public SunOSRmtT4ControllerInstallerPrtl(Manipulator manipulator, PatchProProperties props) throws InstallFailedException {
		super(manipulator, props);
      properties = props;
	}

  /**
   * Get controller firmware pkg and pkg properties.
   */
  protected void getControllerFirmwareImages() throws InteractiveSessionException {

     Properties fwProps = null;

     SoftwarePackage fwPkg = installFirmwarePackage();

     // If SUNW_CONTROLLER_NAME or SUNW_LOOPCARD_NAME is missing, that image stays null. A null
     // loop card image turns applyLoopCardFirmwareImages into a no-op.
     fwProps = fwPkg.getPkginfo();

     // Add the package built as a SoftwarePackage into the HostImage's pkglist.
     manipulator.getHost().addSoftwarePackage(fwPkg);

     // controller package name
     setControllerImage(fwProps.getProperty("SUNW_CONTROLLER_NAME", null));

     // loop card package name
     setLoopCardImage(fwProps.getProperty("SUNW_LOOPCARD_NAME", null));

  } // end getControllerFirmwareImages()

  /**
   * Apply the loop card firmware images.
   *
   * Loop card firmware upgrades are done via the lpc command.
   * The telnet session issues the lpc download command and then the lpc reboot command
   * for each target loop card.
   *
   * @throws InteractiveSessionException if an error occurs while loop card firmware upgrade is being applied
   */
  protected void applyLoopCardFirmwareImages(String host) throws InteractiveSessionException {

     // Only perform loop card upgrades, if loop card firmware images exist.
     if (getLoopCardImage() != null) {

       // Maximum number of seconds to wait to download a loop card package.
       int maximumDownloadWaitTime = 0;

       // Maximum number of seconds to wait to reboot a loop card package.
       int maximumRebootWaitTime = 0;

       // Number of milliseconds to wait for timed action to complete.
       int msDownloadLimit = 0;
       int msRebootLimit = 0;

       // Default netAdmin user id, used to telnet to storage array.
       String netAdminUserId = "";

       // Password for the netAdmin user id.
       String netAdminPassword = "";

       TelnetSession lpcTelnetSession = null;

       try {
         // Get the time allotted for downloading loop card firmware (default unit=seconds).
         maximumDownloadWaitTime = convertStringToInteger(properties.getProperty("patchpro.downloadfw.loopcard.limit", "1500"));
         // Both limits are passed as the wait argument of expectedResponse. The defaults allow
         // 1500 seconds per download and 600 seconds per reboot.
         msDownloadLimit = convertToMilliseconds(maximumDownloadWaitTime);

         // Get the time allotted for rebooting loop card (default unit=seconds).
         maximumRebootWaitTime = convertStringToInteger(properties.getProperty("patchpro.reboot.loopcard.limit", "600"));
         msRebootLimit = convertToMilliseconds(maximumRebootWaitTime);

         // Default netAdmin user id, used to telnet to storage array.
         netAdminUserId = properties.getProperty("patchpro.userid", "root");

         // Password used to telnet to the storage array.
         netAdminPassword = getPassword(host);

         // Instantiate a telnet session.
         lpcTelnetSession = new TelnetSession();

         // Connect to the storage array.
         lpcTelnetSession.connect(host, netAdminUserId, netAdminPassword);

         // The following ls looks for the image in the root directory.
         lpcTelnetSession.send("cd /\r", 1000);

         // This passes only if prompt <3> appears, which also shows that the lpc command answers.
         if (lpcTelnetSession.expectedResponse("lpc version\r", "<3>", 5000)) {
            // Check to see that the loop card firmware exists on the storage array.
            if (lpcTelnetSession.expectedResponse("ls\r", getLoopCardImage(), 5000)) {

              // Build two Vectors to contain the available loop cards in proper order.
              getLoopCardsToProcess(sortedLoop1Cards, sortedLoop2Cards);

              // Process any loop 1 loop cards.
              for (int i = 0; i < sortedLoop1Cards.size(); i++) {
                 // Each card is downloaded and rebooted before the next card starts, in the order
                 // built by getLoopCardsToProcess.
                 String lc = (String) sortedLoop1Cards.elementAt(i);
                 if (!lpcTelnetSession.expectedResponse(("lpc download " + lc + " " + getLoopCardImage() + "\r"), "<" + prompt_index++ + ">", msDownloadLimit)) {
                   log.println(this, 2, "The amount of time reserved to download loop card image to " + lc + " has expired.");
                   throw new Exception("Expected : \"<" + prompt_index + ">" + "\" prompt not detected" +
                                       " after \"lpc download " + lc + " " + getLoopCardImage() + "\" issued." +
                                       "\n\nSession output:\n" + lpcTelnetSession.getAllSessionMessages());
                 }
                 // The whole session output is searched, so a "<card> failed" line from any
                 // earlier command in this session also stops the upgrade here.
                 if (lpcTelnetSession.getAllSessionMessages().indexOf(lc + " failed") != -1) {
                   throw new Exception("Unable to download the " + getLoopCardImage() + " image to " + lc);
                 }

                 // Reboot only the loop card that had the new firmware applied to it.
                 if (!lpcTelnetSession.expectedResponse(("lpc reboot " + lc + "\r"), "<" + prompt_index++ + ">", msRebootLimit)) {
                   log.println(this, 2, "The amount of time reserved to reboot loop card image " + lc + " has expired.");
                   throw new Exception("Expected : \"<" + prompt_index + ">" + "\" prompt not detected" +
                                       " after \"lpc reboot " + lc + " issued." +
                                       "\n\nSession output:\n" + lpcTelnetSession.getAllSessionMessages());
                 }
                 // Check loopcard reboot result, if fail throw exception
                 if (lpcTelnetSession.getAllSessionMessages().indexOf(lc + " failed") != -1) {
                   throw new Exception("Unable to reboot " + lc + "after " + getLoopCardImage() + " was downloaded.");
                 }
              }

              // Process any loop 2 loop cards.
              for (int i = 0; i < sortedLoop2Cards.size(); i++) {
                 // Loop 2 starts only after every loop 1 card has succeeded, and the prompt
                 // numbers continue from loop 1.
                 String lc = (String) sortedLoop2Cards.elementAt(i);
                 if (!lpcTelnetSession.expectedResponse(("lpc download " + lc + " " + getLoopCardImage() + "\r"), "<" + prompt_index++ + ">", msDownloadLimit)) {
                   log.println(this, 2, "The amount of time reserved to download loop card image to " + lc + " has expired.");
                   throw new Exception("Expected : \"<" + prompt_index + ">" + "\" prompt not detected" +
                                       " after \"lpc download " + lc + " " + getLoopCardImage() + "\" issued." +
                                       "\n\nSession output:\n" + lpcTelnetSession.getAllSessionMessages());
                 }
                 if (lpcTelnetSession.getAllSessionMessages().indexOf(lc + " failed") != -1) {
                   throw new Exception("Unable to download the " + getLoopCardImage() + " image to " + lc);
                 }

                 // Reboot only the loop card that had the new firmware applied to it.
                 if (!lpcTelnetSession.expectedResponse(("lpc reboot " + lc + "\r"), "<" + prompt_index++ + ">", msRebootLimit)) {
                   log.println(this, 2, "The amount of time reserved to reboot loop card image " + lc + " has expired.");
                   throw new Exception("Expected : \"<" + prompt_index + ">" + "\" prompt not detected" +
                                       " after \"lpc reboot " + lc + " issued." +
                                       "\n\nSession output:\n" + lpcTelnetSession.getAllSessionMessages());
                 }
                 if (lpcTelnetSession.getAllSessionMessages().indexOf(lc + " failed") != -1) {
                   throw new Exception("Unable to reboot " + lc + "after " + getLoopCardImage() + " was downloaded.");
                 }
              }
            }
            else {
               // The uploaded loop card image is not on the storage array.
               log.println(this, 2, "The loop card image that was uploaded is not present on the storage array.");
               throw new Exception(getLoopCardImage() + " image was not found");
            }
         }
         else {
           // The lpc command is not usable.  Without the lpc command the loop card cannot be updated.
           log.println(this, 2, "Cannot issue the \"lpc version\" command to view the versions of all loop cards.");
           throw new Exception("Unable to apply loop card image \"" + getLoopCardImage() + "\". The lpc command is not usable." +
                               "\n\nSession output:\n" + lpcTelnetSession.getAllSessionMessages());
         }

       } catch (Exception e) {
         // Every failure, including the ones thrown above, is logged and advances progress by 1.0.
         // It is then rethrown carrying only its message.
         log.printStackTrace(this, 2, e);
         incrementProgress(1.0);

         throw new InteractiveSessionException(e.getMessage());
       } finally {
         // This runs on both success and failure, so a session that was created is always
         // disconnected.
         if (lpcTelnetSession != null) {
            // Disconnect telnet session.
            lpcTelnetSession.disconnect();
         }
       }
     }
  } // end applyLoopCardFirmwareImages(String)


  /**
   * This method fills two vectors arranged in order from master to slave.
   * Vector loopCard1 is to be used for performing loop card upgrades on loop 1.
   * Vector loopCard2 is to be used for performing loop card upgrades on loop 2.
   * Only loop cards found in the manipulator's target hardware are added.
   */
  protected void getLoopCardsToProcess(Vector loopCard1, Vector loopCard2) {
     
     HardwareComponent target = null;

     Vector target1LoopCards = new Vector();
     Vector target2LoopCards = new Vector();

     // Loop card containers used to help with sorting loop cards to process in order.
     Vector loop1Cards = new Vector();
     Vector loop2Cards = new Vector();

     // Create list of valid loop 1 cards
     for (int i = 0; i < validLoop1CardValues.length; i ++) {
        loop1Cards.addElement(validLoop1CardValues[i]);
     }

     // Create list of valid loop 2 cards
     for (int j = 0; j < validLoop2CardValues.length; j ++) {
        loop2Cards.addElement(validLoop2CardValues[j]);
     }


     // Build a separate list of available target loop cards, stored in two separate vectors.
     // This list will contain only the loop cards found in the manipulator's target hardware 
     // that correspond to those stored in the vectors given above.
     Enumeration targets = manipulator.getTargetHardware();

     if (targets == null) {
        // Leave the vectors unchanged.
        return;
     }

     // Locators outside the two valid lists are ignored. Matching uses String equality, so it is
     // exact and case-sensitive.
     while (targets.hasMoreElements()) {
          
        target = (HardwareComponent)targets.nextElement();
            
        // Split up the loop cards into two groups (Primary and Secondary loops).
        if (loop1Cards.contains(target.getLocator())) {
           target1LoopCards.addElement(target.getLocator());
        }
        else if (loop2Cards.contains(target.getLocator())) {
           target2LoopCards.addElement(target.getLocator());
        }
     }

     // Add loop 1 loop cards to proper download order (master first).
     if (target1LoopCards.size() > 0) {
        // The output order is always u1 to u6, whatever order the target hardware lists them in. A
        // locator listed twice is added only once.
        if (target1LoopCards.contains("u1l1")) loopCard1.addElement("u1l1");
        if (target1LoopCards.contains("u2l1")) loopCard1.addElement("u2l1");
        if (target1LoopCards.contains("u3l1")) loopCard1.addElement("u3l1");
        if (target1LoopCards.contains("u4l1")) loopCard1.addElement("u4l1");
        if (target1LoopCards.contains("u5l1")) loopCard1.addElement("u5l1");
        if (target1LoopCards.contains("u6l1")) loopCard1.addElement("u6l1");
     }
     
     // Add loop 2 loop cards to proper download order (master first).
     if (target2LoopCards.size() > 0) {
        if (target2LoopCards.contains("u1l2")) loopCard2.addElement("u1l2");
        if (target2LoopCards.contains("u2l2")) loopCard2.addElement("u2l2");
        if (target2LoopCards.contains("u3l2")) loopCard2.addElement("u3l2");
        if (target2LoopCards.contains("u4l2")) loopCard2.addElement("u4l2");
        if (target2LoopCards.contains("u5l2")) loopCard2.addElement("u5l2");
        if (target2LoopCards.contains("u6l2")) loopCard2.addElement("u6l2");
     }
  }

  /**
   *  This method controls the failover of the specified master controller.
   *  Disable the specified master controller and enable it again.
   *  @param masterId - The number of the master controller (addressed as "u" + masterId).
   *  @param host - Internet domain name or the Internet address of the Host.
   *  @param userId - The userId used to telnet to the master controller.
   *  @param password - The password used for the userId to telnet to the master controller.
   * 
   *  @throws InteractiveSessionException if the controller does not come online as master in time.
   */
  protected void failOverMaster(String masterId, String host, String userId, String password) throws InteractiveSessionException
  {
    TelnetSession loginSession = null;

    // Counter to keep track of the number of attempts to connect before timing out.
    int noOfAttempts = 0, controller_state = 0;

    // Controller_state will be used to determine if controller was failed over.
    // controller_state = 0 - controller not in failover state
    // controller_state = 1 - controller in failover state
    // controller_state = 2 - controller failed to failover

    // Get the number of attempts to connect
    int numberOfAttemptsLimit = convertStringToInteger(properties.getProperty("patchpro.reconnect.controller.maxattempts", "100"));

    // Instantiate a telnet session
    loginSession = new TelnetSession();

    // Connect and disable run outside the try, so a failure here is not retried and goes straight
    // to the caller.
    loginSession.connect(host, userId, password);
    log.println(this, 7, "Issue Command: disable u" + masterId);
    loginSession.send("disable u" + masterId + "\r", 30000);
    // Enable is sent on a fresh session, and every retry pass below reconnects and sends it again.
    loginSession.disconnect();

    // This ends when the master reports online, when polling times out, or when the reconnect
    // count reaches the limit.
    while (true)
    {
      try
      {
        loginSession = new TelnetSession();
        loginSession.connect(host, userId, password);
        log.println(this, 7, "Issue Command: enable u" + masterId);
        loginSession.send("enable u" + masterId + "\r");
        // The same limit bounds both the number of sys stat polls, which are 10 seconds apart, and
        // the number of reconnects.
        for (int i = 0; i < numberOfAttemptsLimit; i++)
        {
          // Get the status of the controllers from the storage array
          if (loginSession.expectedResponse("sys stat\r", masterId + "    ONLINE     AlterM", 5000))
          {
            // controller_state = 1 - controller in full online and master state
            controller_state = 1;
            break;
          }

          // The master controller did not come online yet.
          Thread.sleep(10000L);
        }

        // A polling timeout sets state 2, so the catch below rethrows it instead of retrying.
        if (controller_state == 0)
        {
          // The controller did not come online in time; this is not retried.
          controller_state = 2;
          log.println(this, 2, "The amount of time reserved to complete the failover cycle for master u" + masterId + " has expired.");
          throw new Exception("Error: Unable to fail over master u" + masterId);
        }

        log.println(this, 7, "Successfully failed over master u" + masterId);
      }
      catch (Exception ex)
      {
        // Only a polling timeout ends with an error here. Any other exception, such as a failed
        // connect or an interrupted sleep, leads to another pass.
        if (controller_state == 2)
        {
          if (loginSession != null)
          {
            String message = ex.getMessage() + "\n\nSession output:\n" + loginSession.getAllSessionMessages();
            loginSession.disconnect();
            throw new InteractiveSessionException(message);
          }
          throw new InteractiveSessionException(ex.getMessage());
        }

        // Could not log in; try again.
        loginSession = null;
        noOfAttempts++;

        // Clean it up as we prepare to loop around again.
        System.gc();

        log.println(this, 7, "Expected : login prompt to access host was not detected."
            + "\nNumber of attempts to connect to master controller is " + noOfAttempts);

        // give the master controller 10 secs to reconnect before trying the next attempt.
        try
        {
          Thread.sleep(10000L);
        }
        catch (InterruptedException ie)
        {}

        // Once the limit is reached, the failover is reported as failed.
        if (noOfAttempts < numberOfAttemptsLimit)
          continue;
        throw new InteractiveSessionException("Error: Unable to fail over master u" + masterId);
      }

      // Reached only after a successful failover.
      if (loginSession != null)
      {
        loginSession.disconnect();
      }
      return;
    }
  } // End of failover process
  
	protected void setControllerImage(String controllerImage) {
		this.controllerImage = controllerImage;
	}
	protected String getControllerImage() {
		return controllerImage;
	}

	protected void setLoopCardImage(String loopCardImage) {
		this.loopCardImage = loopCardImage;
	}
	protected String getLoopCardImage() {
		return loopCardImage;
	}
}
