/*
 * Updates controller and loop card firmware on a 6120 partner pair. install extracts the patch,
 * gathers the controller images, uploads them to the array, applies controller images and then
 * loop card images, and records the updated hardware for auditing. In install debug mode it only
 * reports hardware. Session failures are passed to issueFail as a PatchInstallFailedException
 * instead of being thrown. applyControllerFirmwareImages runs a telnet dialogue whose prompts are
 * numbered, then fails over the master and the alternate master units.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.Spinner;
import com.sun.patchpro.util.TelnetSession;

import java.io.IOException;

/* This installer uploads and applies controller and loop card firmware
 * on a 6120 partner pair using a telnet session to the array.
 */

public class SunOSRmtT4PPOSImageInstaller extends SunOSRmtT4ControllerInstallerPrtl
{
  /**
   * Pulls the unit number out of the sys stat lines for the master and the alternate master.
   */
  private LineParser lp;
  /**
   * Holds the full transcript whenever an expected reply was missed, so the check can search
   * everything received so far.
   */
  private String lastSetOfSessionMessages = null; 

   public SunOSRmtT4PPOSImageInstaller(Manipulator parent, PatchProProperties props)
    throws InstallFailedException { 
     super(parent, props);
     this.lp = new LineParser();
   
   }

    /**
     *  Update controller firmware on a 6120 Partner Pair.
     *  This routine will initiate an update using the telnet shell to
     *  the controller units.  The controller images are applied first,
     *  then the loop card images.
     */
    public void install() {
        // Progress runs on a scale of five: extraction, images, upload, controller apply and the
        // final step. In debug mode, stubInstallation adds 3 to cover the middle steps.
        initializeProgress(0d, 5d);

        try {
	        // Now extract patch and confirm that files exist.
            System.gc();
            // Stored in the inherited patchDirectoryFile before any image is looked up.
            patchDirectoryFile = extractPatch();
        } catch (Exception ee) {
	        String msg = "Failed to extract 6120 firmware patch.";
	        printStackTrace(this, 2, ee);
	        // Any exception during extraction ends install here, with the numeric code 57 passed
	        // to issueFail and no progress added.
	        issueFail(new PatchInstallFailedException(57));
	        return;
        }
        incrementProgress(1d);

        // Only InteractiveSessionException is caught here; any other exception leaves install.
        try {

            if (isInstallDebug()) {
            // In install debug mode no controller upgrade is attempted;
            // only the current hardware is reported.
                stubInstallation();
            } else {
                // Read first so it can go to setAuditRecordData once both apply steps have
                // returned.
                PatchID t4ControllerPatchID = getT4ControllerPatchID();

                message(this, "Preparing 6120 controller firmware update.");
                System.gc();
                getControllerFirmwareImages();   //extract images from patch dir
                incrementProgress(1d);  // progress

                message(this, "Start 6120 controller firmware update.", 5);

                // This one address is used for the upload and for every telnet session, including
                // the failovers.
                String arrayIPAddress = getArrayIPAddr();    //get target host info

                //transfers images to array
                message(this, "Uploading firmware to 6120.");
                System.gc();
                uploadFirmwareImages(arrayIPAddress);
                incrementProgress(1d);  // progress

                //apply the controller images first, then the loop card images.
                message(this, "Updating controllers.");
                Spinner spinner = Spinner.getInstance();
                spinner.setInterval(5);
                System.gc();
                // Controllers are updated before loop cards, and this call also fails over both
                // controllers before it returns.
                applyControllerFirmwareImages(arrayIPAddress);
                incrementProgress(1d);  // progress

                message(this, "Updating loop cards.");
                System.gc();
                // No progress step follows this call; the final increment covers it.
                applyLoopCardFirmwareImages(arrayIPAddress);
                //report back hardware that was updated.
                setAuditRecordData(t4ControllerPatchID, getHardwareComponentsToUpdate());

                message(this, "Stop 6120 controller firmware update.", 5);
                spinner.setDefaultInterval();


            }  // end of install_debug

        } catch (InteractiveSessionException e) {
            System.gc();
            String exc = e.getMessage();
            printStackTrace(this, 2, e);
            exc =  "6120 controller firmware update halted:\n" + exc;
            issueFail(new PatchInstallFailedException(exc) );
        }

        // Runs after success and after a caught session failure alike.
        incrementProgress(1d);  // finish up

    }

    /*
     *   Writes the controller, level 2 and (if present) level 1 images with
     *   "ep download", reads the master and alternate master units from
     *   "sys stat" and then fails over both controllers.
     */
   private void applyControllerFirmwareImages(String arrayIPAddress) throws InteractiveSessionException {
       // telnetSession holds the login user name; the name and the password are reused for the
       // failover sessions.
       String telnetSession, telnetPass;
       String reply;
       String g_host_online = null;
       String g_host_altmaster = null;
       // getLine looks for these exact strings in the sys stat reply, and the inner spacing is
       // part of the match.
       String host_online = "ONLINE     Master";
       String altMaster_online = "ONLINE     AlterM";
       int defaultTimeout, l3Timeout, l2Timeout, l1Timeout;
       TelnetSession session = null;

       // Without both the controller image and the level 2 image there is nothing to apply, so the
       // method returns quietly; the level 1 image is optional.
       if (getControllerImage() == null || getLevel2Image() == null) {
           return;
       }

       try {
           // Starting up a session for uploading the firmware image to the
           // controllers.

           if (!hasControllersToUpdate()) {
               message(this, "No controllers are required to update.");
               return;
           }

           if (!hasPrimaryController()) {     // do not continue
                   String msg = "Unable to continue with the automated process to update the " +
                                "controllers since u1ctr was not recommended for update.";
                   // Plain Exceptions thrown inside this try are caught below and wrapped in an
                   // InteractiveSessionException.
                   throw new Exception(msg);
           }

           if (!hasValidPair()) {
               String msg = "Unable to continue with the automated process to upgrade the " +
                            "controllers since an unrecognized controller pair was detected.";
               throw new Exception(msg);
           }

	       // acquire proper timing for prompt detection

	       defaultTimeout = getAutomodeSettingTimeout();

           // Each image level has its own timeout, since the ep download steps wait on different
           // prompts.
           l1Timeout = getL1FWDownloadTimeout();
           l2Timeout = getL2FWDownloadTimeout();
           l3Timeout = getL3FWDownloadTimeout();

	       telnetSession = getArrayUserName();
	       telnetPass = null;

           try {
           	   telnetPass = getArrayPassword();
           } catch ( IOException ioe) {
               // This is still inside the outer try, so it is wrapped again as "Controller
               // firmware updated failed.".
               throw new InteractiveSessionException("6120 password is not available.", ioe);
	       }

          // initialize here
          if ((session = getInstanceOfTelnetSession(arrayIPAddress,
                                  telnetSession,
                                 telnetPass)) == null) {
              // session stays null, so the finally block does not disconnect.
              throw new InteractiveSessionException("Unable to establish " +
                              "a telnet session with host " + arrayIPAddress);
          }

     	// Each command should bring the next numbered prompt: <2>, <3>, two ls commands, then <6>
     	// and <7>. Adding a command means renumbering every prompt after it.
     	if (!session.expectedResponse("set bootmode auto\r", "<2>", defaultTimeout)) {
               lastSetOfSessionMessages = session.getAllSessionMessages();
     		// A miss is checked again against the whole transcript, so the step passes if the
     		// prompt shows up anywhere in it.
     		if (!isPatternFound("<2>", lastSetOfSessionMessages)) {
                   critical(this, "The amount of time reserved to set the bootmode to auto has expired.");
     			throw new Exception("Expected : \"<2>\" prompt not detected after \"" +
     					"set bootmode auto\" issued.");
             }
     	}

     	if (!session.expectedResponse("cd /\r", "<3>", 5000)) {
               lastSetOfSessionMessages = session.getAllSessionMessages();
     		if (!isPatternFound("<3>", lastSetOfSessionMessages)) {
                   critical(this, "Cannot change to the root directory.");
     			throw new Exception("Cannot change to the root directory to learn if the " +
     					"firmware image file exists to upgrade controllers.");
             }
     	}

     	// ls should list the uploaded file name, which confirms the upload reached the array; each
     	// ls still uses up a prompt number.
     	if (!session.expectedResponse("ls\r", getControllerImage(), 5000)) {
               lastSetOfSessionMessages = session.getAllSessionMessages();
     		if (!isPatternFound(getControllerImage(), lastSetOfSessionMessages)) {
                   critical(this, "The controller image that was uploaded is not present on the storage array.");
     			throw new Exception(getControllerImage() + " image was not found.");
             }
     	}

     	if (!session.expectedResponse("ls\r", getLevel2Image(), 5000)) {
               lastSetOfSessionMessages = session.getAllSessionMessages();
     		if (!isPatternFound(getLevel2Image(), lastSetOfSessionMessages)) {
                   critical(this, "The level 2 image that was uploaded is not present on the storage array.");

     			throw new Exception(getLevel2Image() + " image was not found.");
             }
     	}

     	//set the controller EPROM image
     	if (!session.expectedResponse("ep download " + getControllerImage()+"\r", "<6>", l3Timeout)) {
             lastSetOfSessionMessages = session.getAllSessionMessages();
     		if (!isPatternFound("<6>", lastSetOfSessionMessages)) {
                   critical(this, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
     			throw new Exception("Expected : \"<6>\" prompt not detected after \"ep download " +
     					getControllerImage() + "\" issued.");
             }
     	}

     	// Searches the whole transcript so far, not only this command's output, for the word
     	// failed.
     	if ((session.getAllSessionMessages()).indexOf("failed") != -1) {       // checks for failure
               critical(this, "ep download " + getControllerImage() + " did not complete successfully");
             throw new Exception("Could not write EPROM image to controller.");
         }

     	//set the level 2 EPROM image
     	if (!session.expectedResponse("ep download " + getLevel2Image() + "\r", "<7>", l2Timeout)) {
               lastSetOfSessionMessages = session.getAllSessionMessages();
     		if (!isPatternFound("<7>", lastSetOfSessionMessages)) {
                   critical(this, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
                   throw new Exception("Expected : \"<7>\" prompt not detected after \"ep download " +
     					getLevel2Image() + "\" issued.");
             }
     	}

     	if (session.getAllSessionMessages().indexOf("failed") != -1) {       // checks for failure
             critical(this, "ep download " + getLevel2Image() + " did not complete successfully");
             throw new Exception("Could not write EPROM image to controller.");
         }

     	//set the level 1 EPROM image only if the file was sent.
     	int promptPattern = 8;
     	if (getLevel1Image() != null) {
         if (!session.expectedResponse("ls\r", getLevel1Image(), 5000)) {
               lastSetOfSessionMessages = session.getAllSessionMessages();
      		if (!isPatternFound(getLevel1Image(), lastSetOfSessionMessages)) {
                    critical(this, "The level 1 image that was uploaded is not present on the storage array.");
                    throw new Exception(getLevel1Image() + " image was not found.");
              }
     	  }

          promptPattern++;
     	  if (!session.expectedResponse("ep download " + getLevel1Image() + "\r", "<" + promptPattern + ">", l1Timeout)) {
                 lastSetOfSessionMessages = session.getAllSessionMessages();
      		if (!isPatternFound("<" + promptPattern + ">", lastSetOfSessionMessages)) {
                     critical(this, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
                     throw new Exception("Expected : \"<" + promptPattern + ">\" prompt not detected after \"ep download " +
      					getLevel1Image() + "\" issued.");
               }

      		}

     	  if (session.getAllSessionMessages().indexOf("failed") != -1) {       // checks for failure
                critical(this, "ep download " + getLevel1Image() + " did not complete successfully");
                throw new Exception("Could not write EPROM image to controller.");
            }

            promptPattern++;
        }

        //now get master unit number and alt. master unit number
        if (!session.expectedResponse("sys stat\r", "<" + promptPattern + ">", 5000)) {
              critical(this, "Cannot issue the \"sys stat\" command to to view controller master/altMaster assignments.");
   			throw new Exception("Unable to reboot system because the \"sys stat\" command is not functional.");
         }

         reply = session.getSessionMessages();

         if ((g_host_online = getLine(host_online, reply)) == null) {
            critical(this, "Cannot reboot the storage array since the Master controller is not ONLINE.");
   			throw new Exception("Master controller is not online. Cannot reboot Partner Pair.");

         }
         // Token 0 of the matching line is the unit number, logged as u followed by that number,
         // and it is passed to failOverMaster.
         g_host_online = lp.getTokenNumberFromLeft(g_host_online, 0);

         debug(this, "The Master Unit is u" + g_host_online);

         if ((g_host_altmaster = getLine(altMaster_online, reply)) == null) {
            critical(this, "Cannot reboot the storage array since the Alternate Master controller is not ONLINE.");
   			throw new Exception("The Alternate Master is not ONLINE. Cannot reboot Partner Pair.");
         }
         g_host_altmaster = lp.getTokenNumberFromLeft(g_host_altmaster, 0);

         debug(this, "The Alternate Master Unit is u" + g_host_altmaster);

         //at this point close the telnet session for the last part.
         session.disconnect();
         // Set to null so that the finally block and the debug dump skip this closed session;
         // failOverMaster gets the address and credentials instead.
         session = null;

         //fail over the master, then the alternate master.
         failOverMaster(g_host_online, arrayIPAddress, telnetSession, telnetPass);  //throws exception if failover error
         failOverMaster(g_host_altmaster, arrayIPAddress, telnetSession, telnetPass);

    } catch (Exception e) {
        if (isDebug()) {
            e.printStackTrace();
            if (session != null ) {
                System.out.println("Session Message:\n" + session.getAllSessionMessages());
            }
        }
        printStackTrace(this, 2, e);

        // Adds the progress step that install misses when this method throws.
        incrementProgress(1d); // progress
        throw new InteractiveSessionException("Controller firmware updated failed.", e);


    } finally {
    	// disconnect
        if (session != null) {
           // Closes any session that is still open when an exception leaves the method.
           session.disconnect();
        }
    }

  } //end of apply controller images


  /*
   * stub install method for controller upgrade.
   */
  private void stubInstallation() {

     message("Stubbing firmware installation for 6120 partner pair " + getArrayIPAddr());

     // Let's just report current hardware for the stub installation of controller firmware.
     try {
         PatchID t4ControllerPatchID = getT4ControllerPatchID();
         // Only reports the current hardware and sends no commands to change firmware.
         reportHardwares();
         setAuditRecordData(t4ControllerPatchID, getHardwareComponentsToUpdate());
     } catch (InteractiveSessionException e) {
         // The failure is only printed, so debug mode never calls issueFail.
         e.printStackTrace();
     }
     // Adds 3, covering the images, upload and controller steps skipped in debug mode.
     incrementProgress(3d);
  }

}
