/*
 * Updates controller firmware on a remote storage array over a telnet session. install() extracts
 * the patch, picks the patch ID for the installed firmware version, fetches and uploads the
 * firmware images, applies the controller and loop card images, and records audit data. A failure
 * while extracting or in the interactive session is reported through issueFail and not thrown to
 * the caller. applyControllerFirmwareImages runs a scripted dialogue: it sets the boot mode,
 * checks that the uploaded images are present, writes each image with "ep download", resets the
 * controller and reconnects. patchID and lastSetOfSessionMessages are instance state shared by
 * these steps.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.util.Enumeration;
import java.util.Vector;

public class SunOSRmtT4OSImageInstaller extends SunOSRmtT4ControllerInstallerPrtl {


  public SunOSRmtT4OSImageInstaller(Manipulator manipulator,
				 PatchProProperties properties)
    throws InstallFailedException  {

    super(manipulator, properties);
  }


  public void install() {

    // Progress runs over 5 units, and every path below adds up to that total. A full run adds 1
    // for extraction, 1 for the lookup, 1 for the upload, 1 for the controller images and 1 at the
    // end; debug mode adds 1 + 3 + 1.
    initializeProgress(0.0,5.0);
    
    try {
      patchDirectoryFile = extractPatch();
    } catch (Exception e) {
      // can't read the patch
      log.printStackTrace(this, 2, e);
      // Returns before any session work starts, so nothing is uploaded or applied when the patch
      // cannot be extracted.
      this.issueFail(new PatchInstallFailedException(57));
      return;
    }
    incrementProgress(1.0);

    try {
      // Procedure for 6120 single brick.
      if (debug) {
	System.out.println("Install command procedure for 6120 single brick at "
						+ manipulator.getHost().getAddress());
    
	try {
	  // In debug mode, only the patch ID lookup reaches the array; an unknown firmware version is
	  // swallowed and patchID keeps its previous value.
	  patchID = getPatchIDByFWVersion(
				  properties.getProperty("patchpro.T4.controller.package", "SUNWc6120"),
				  this.getFirmwareVersion());
	}
	catch (InteractiveSessionException e) {
	  // firmware version unknown in debug mode; continue without it
	}
	incrementProgress(3.0);
      }
      else {
	try {
	  
	  // The package name comes from a property, so it can be overridden; the patch ID is chosen by
	  // matching it against the firmware version read from the array.
	  patchID = getPatchIDByFWVersion(
				  properties.getProperty("patchpro.T4.controller.package", "SUNWc6120"),
				  this.getFirmwareVersion());
	  
	  getControllerFirmwareImages();
	}
	catch (InteractiveSessionException e) {
	  // Adds the 3 units the skipped lookup, upload and apply steps would have added, so the total
	  // is still 1 + 3 + 1 = 5.
	  this.incrementProgress(3.0);
	  throw new InteractiveSessionException(e.getMessage());
	}
	incrementProgress(1.0);
      
	
	try{
	  uploadFirmwareImages(manipulator.getHost().getAddress());
	}
	catch (InteractiveSessionException e) {
	  // Adds the 2 units for the skipped upload and apply steps: 1 + 1 + 2 + 1 = 5.
	  this.incrementProgress(2.0);
	  throw new InteractiveSessionException(e.getMessage());
	}
	incrementProgress(1.0);
	
	applyControllerFirmwareImages(manipulator.getHost().getAddress());
	incrementProgress(1.0);
	
	// Updates loop card firmware
	applyLoopCardFirmwareImages(manipulator.getHost().getAddress());
	
	// Runs only when every earlier step has returned without throwing, so audit data is recorded
	// only for a completed update.
	setAuditRecordData(patchID, this.getHardwareComponentsToUpdate());
      }
    }
    catch (InteractiveSessionException e) {
      log.printStackTrace(this, 2, e);
      this.issueFail(new PatchInstallFailedException(e.getMessage()));
      // The message can carry the captured session output that applyControllerFirmwareImages puts
      // into its exceptions.
      System.out.println("Interactive Session Diagnostic Messages:\n" + e.getMessage());
    }
    incrementProgress(1.0);
  }

    /**
     * Writes the controller, level 2 and optional level 1 images with "ep download", then resets
     * the controller. After each command it waits for a numbered prompt. When expectedResponse
     * returns false, the step still passes if the full session transcript contains the pattern.
     * Otherwise it fails with that transcript. Every exception is logged and rethrown as
     * InteractiveSessionException with only the message kept, and the finally block disconnects
     * any session still open.
     */
    private void applyControllerFirmwareImages(String hostname)
	throws InteractiveSessionException
    {
	TelnetSession session = null;
	int setBootModeAutoTimeout = 0;
	int downloadLevel1FirmwareTimeout = 0;
	int downloadLevel2FirmwareTimeout = 0;
	int downloadLevel3FirmwareTimeout = 0;
	String user = null;
        String password = null;
	Enumeration componentList = null;
	Vector strings = new Vector();
	String pattern = null;
        componentList = this.getHardwareComponentsToUpdate();
        // A null component list skips the locator filter, so the images are applied whenever both
        // required image names are known.
        if (componentList != null) {
          while (componentList.hasMoreElements()) {
  	    HardwareComponent component =  (HardwareComponent) componentList.nextElement();
            strings.addElement(component.getLocator());
	  }
	  // Only a list that contains a component with locator "u1ctr" goes on; any other non-null
	  // list, including an empty one, returns without touching the array.
	  if (strings.contains("u1ctr")) {
	    // do nothing
	  } else {
	    return;
	  }
        }
	
	// The controller and level 2 images are required; the level 1 image is optional and handled
	// later.
	if (this.getControllerImage() == null || this.getLevel2Image() == null ) {
	    return;
	}
	try {
	    pattern = "<2>";
	    // Each limit goes through convertStringToInteger and then convertToMilliseconds. The
	    // defaults are 300 for the boot mode and 600 for each download, and the controller image
	    // download uses the level 3 limit.
	    setBootModeAutoTimeout = this.convertToMilliseconds(this.convertStringToInteger(properties.getProperty("patchpro.setautomode.controller.limit", "300")));
	    downloadLevel1FirmwareTimeout = this.convertToMilliseconds(this.convertStringToInteger(properties.getProperty("patchpro.downloadl1fw.controller.limit", "600")));
	    downloadLevel2FirmwareTimeout = this.convertToMilliseconds(this.convertStringToInteger(properties.getProperty("patchpro.downloadl2fw.controller.limit", "600")));
	    downloadLevel3FirmwareTimeout = this.convertToMilliseconds(this.convertStringToInteger(properties.getProperty("patchpro.downloadl3fw.controller.limit", "600")));
	    user = properties.getProperty("patchpro.userid", "root");
	    password = this.getPassword(hostname);
            session = this.getInstanceOfTelnetSession(hostname, user, password);
	    if (session == null) {
	      throw new InteractiveSessionException("Unable to establish a telnet session with host " +
		hostname);
	    }
	    // Each command ends with "\r", and the next prompt is expected in turn: <2>, <3>, <6>,
	    // <7>, then <9>.
	    if (! session.expectedResponse("set bootmode auto\r", pattern, setBootModeAutoTimeout)) {
	      lastSetOfSessionMessages = session.getAllSessionMessages();
	      if (!isPatternFound("<2>", lastSetOfSessionMessages)) {
	         log.println(this, 2, "The amount of time reserved to set the bootmode to auto has expired.");
	         throw new Exception("Expected : \"" + pattern + "\" prompt not detected after \"set bootmode auto\" issued.\n" +
				"\nSession output:\n" + lastSetOfSessionMessages);
	      }
	    }

	    pattern = "<3>";
	    if (! session.expectedResponse("cd /\r", pattern, 10000)) {
	      lastSetOfSessionMessages = session.getAllSessionMessages();
	      if (!isPatternFound("<3>", lastSetOfSessionMessages)) {
	        log.println(this, 2, "Cannot change to theroot directory.");
	        throw new Exception("Cannot change to the root directory to learn if the firmware image file exists to upgrade controller related firmware.\n" +
				"\nSession output:\n" + lastSetOfSessionMessages);
	      }
	    }
	    // The listing of the root directory is checked for the image file name, so an upload that
	    // never landed fails here before any EPROM write.
	    if (! session.expectedResponse("ls\r", this.getControllerImage(), 5000)) {
	      lastSetOfSessionMessages = session.getAllSessionMessages();
	      if (!isPatternFound(this.getControllerImage(), lastSetOfSessionMessages)) {
	        log.println(this, 2, "The controller image that was uploaded is not present on the storage array.");
	        throw new Exception(this.getControllerImage() + " image was not found." +
              		"\n\nSession output:\n" + lastSetOfSessionMessages);
	      }
	    }

	    if (! session.expectedResponse("ls\r", this.getLevel2Image(), 5000)) {
	      lastSetOfSessionMessages = session.getAllSessionMessages();
	      if (!isPatternFound(this.getLevel2Image(), lastSetOfSessionMessages)) {
	        log.println(this, 2, "The level2 image that was uploaded is not present on the storage array.");
	        throw new Exception(this.getLevel2Image() + " image was not found." +
	              "\n\nSession output:\n" + lastSetOfSessionMessages);
	      }
	    }

	    pattern = "<6>";
	    if (! session.expectedResponse("ep download " + this.getControllerImage() + "\r", pattern, downloadLevel3FirmwareTimeout)) {
	      lastSetOfSessionMessages = session.getAllSessionMessages();
	      if (!isPatternFound("<6>", lastSetOfSessionMessages)) {
	        log.println(this, 2, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
	        throw new Exception("Expected : \"" + pattern + "\" prompt not detected after \"ep download " + 
				this.getControllerImage() + "\" issued." +
				"\n\nSession output:\n" + lastSetOfSessionMessages);
	      }
	    }
	    // Even when the prompt arrived, any occurrence of "failed" in the session messages aborts
	    // the update before the next image is written.
	    if (session.getAllSessionMessages().indexOf("failed") != -1) {
	      log.println(this, 2, "ep download " + this.getControllerImage() + " did not complete successfully");
	      throw new Exception("Could not write EPROM image to controller." +
	              "\n\nSession output:\n" + session.getAllSessionMessages());
	    }

	    pattern = "<7>";
	    if (! session.expectedResponse("ep download " + this.getLevel2Image() + "\r", pattern, downloadLevel2FirmwareTimeout)) {
	      lastSetOfSessionMessages = session.getAllSessionMessages();
	      if (!isPatternFound("<7>", lastSetOfSessionMessages)) {
	        log.println(this, 2, "The amount of time reserved to set the level 2 image via \"ep download <image>\" has expired");
	        throw new Exception("Expected : \"" + pattern + "\" prompt not detected after \"ep download " + 
				this.getLevel2Image() + "\" issued." +
				"\n\nSession output:\n" + lastSetOfSessionMessages);
	      }
	    }
	    if (session.getAllSessionMessages().indexOf("failed") != -1) {
	      log.println(this, 2, "ep download " + this.getLevel2Image() + " did not complete successfully");
	      throw new Exception("Could not write EPROM image to controller." +
                      "\n\nSession output:\n" + session.getAllSessionMessages());
	    }

	    // Download level 1 image if there is one
	    if (this.getLevel1Image() != null) {
	    	// The level 1 image is checked and written only when a name is known. Its absence on
	    	// the array is still an error, just as for the other two images.
	    	if (! session.expectedResponse("ls\r", this.getLevel1Image(), 5000)) {
		     lastSetOfSessionMessages = session.getAllSessionMessages();
	      	    if (!isPatternFound(this.getLevel1Image(), lastSetOfSessionMessages)) {
	              log.println(this, 2, "The level 1 image that was uploaded is not present on the storage array.");
	              throw new Exception(this.getLevel1Image() + " image was not found." +
	              		"\n\nSession output:\n" + lastSetOfSessionMessages);
	     	    }
	    	}

	    	pattern = "<9>";
	    	if (! session.expectedResponse("ep download " + this.getLevel1Image() + "\r", pattern, downloadLevel1FirmwareTimeout)) {
	      		lastSetOfSessionMessages = session.getAllSessionMessages();
	      		if (!isPatternFound("<9>", lastSetOfSessionMessages)) {
	        		log.println(this, 2, "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
	        		throw new Exception("Expected : \"" + pattern + "\" prompt not detected after \"ep download " + 
					   	this.getLevel1Image() + "\" issued." +
					   	"\n\nSession output:\n" + lastSetOfSessionMessages);
	      		}
	    	}
	    	if (session.getAllSessionMessages().indexOf("failed") != -1) {
	      		log.println(this, 2, "ep download " + this.getLevel1Image() + " did not complete successfully");
	      		throw new Exception("Could not write EPROM image to controller." +
	      				"\n\nSession output:\n" + session.getAllSessionMessages());
	    	}
	    }

	    // The reset is sent with a 60000 ms timeout and no expected prompt.
	    session.send("reset -y\r", 60000);
	    session.disconnect();
	    // Nulling session stops the finally block from disconnecting it a second time. The
	    // following call then connects again with the same user and password.
	    session = null;

	    // attempt to establish a connection to a controller
	    this.waitForEstablishedConnection(hostname, user, password);
	} catch (Exception e) {
	    log.printStackTrace(this, 2, e);
	    // The stack trace is logged here because only the message travels on to install(), which
	    // prints it as diagnostics.
	    throw new InteractiveSessionException(e.getMessage());
	}
	finally {
	  if (session != null) {
	    session.disconnect();
	  }
	}
    }
    
    // Attributes 
    private PatchID patchID = null;
    /**
     * Holds the transcript taken when an expected prompt was not seen, and it is embedded in the
     * exception message for that step.
     */
    private String lastSetOfSessionMessages = null;

}
