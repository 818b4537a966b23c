/*
 * Installs new controller firmware on a partner pair storage array. install() extracts the patch
 * and finds the patch ID that matches the array's current firmware version. It then fetches the
 * images, uploads them to the master controller's address, flashes them over a telnet session,
 * fails over both controllers, applies loop card images and records audit data. In debug mode it
 * only looks up the patch ID and sets audit data. The steps share patchDirectoryFile, patchID and
 * the partner pair host set in the constructor, and every failure is reported through issueFail.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.T4PartnerPair;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.TelnetSession;

import java.util.Enumeration;
import java.util.Vector;

/*
 * This class, SunOSRmtT4PPOSImageInstaller, implements the firmware installer
 * for 6120 partner pair storage arrays.
 */
public class SunOSRmtT4PPOSImageInstaller extends
    SunOSRmtT4ControllerInstallerPrtl {

  /**
   * Used only to take the unit number token from the master and alternate master rows of the "sys
   * stat" output.
   */
  private LineParser lp = new LineParser();

  private T4PartnerPair t4PartnerPair = null;

  private PatchID patchID = null;

  /**
   * Holds the full session transcript captured after the most recent prompt was not matched, so it
   * can be put into the error message that follows.
   */
  private String lastSetOfSessionMessages = null;

  public SunOSRmtT4PPOSImageInstaller(Manipulator mgr,
      PatchProProperties properties) throws InstallFailedException {
    super(mgr, properties);
    // The manipulator's host must be a T4PartnerPair; any other host type makes this cast throw
    // during construction.
    t4PartnerPair = (T4PartnerPair) mgr.getHost();
  }

  // This method extracts the controller's firmware patch
  // and performs the following steps to install the firmware
  // image file onto the controller.
  // 1. checks the value of debug
  // 2. uploads firmware image
  // 3. initiates the controller firmware flash utility
  // 4. performs a failover of the master and altmaster
  // 5. applies the loop card firmware images
  // This assists in automated firmware installation.
  public void install() {
    // Progress runs from 0 to 5 units, and every path is meant to add up to 5. For example, a dry
    // run adds 1 for extraction, 3 for the dry-run step and 1 at the end.
    initializeProgress(0.0, 5.0);
    try {
      System.gc();
      patchDirectoryFile = extractPatch();
    } catch (Exception ex) {
      log.printStackTrace(this, 2, ex);
      // If extraction fails, the install stops with failure code 57 before any session with the
      // array is opened.
      issueFail(new PatchInstallFailedException(57));
      return;
    }
    incrementProgress(1.0);

    try {
      if (debug) {
        System.out.println("Install command procedure for 6120 partner pair at "
            + t4PartnerPair.getMasterControllerIP());
        // During a dry run the patch id is derived from the firmware
        // version before the audit record data is set.
        try {
          // The package name comes from a property, defaulting to SUNWc6120, and is paired with
          // the firmware version read from the array to pick the patch ID.
          patchID = getPatchIDByFWVersion(properties.getProperty(
              "patchpro.T4PP.controller.package", "SUNWc6120"),
              getFirmwareVersion());
          setAuditRecordData(patchID, getHardwareComponentsToUpdate());
        } catch (InteractiveSessionException ex) {
          // do not create audit record since no patch id is available
        }
        incrementProgress(3.0);
      } else // load and apply sequence
      {
        try {
          patchID = getPatchIDByFWVersion(properties.getProperty(
              "patchpro.T4PP.controller.package", "SUNWc6120"),
              getFirmwareVersion());
          System.gc();
          getControllerFirmwareImages();
        } catch (InteractiveSessionException ex) {
          // This catch adds the 3 units that the skipped upload, flash and loop card steps would
          // have added, so a failure here still reaches 5 (1 + 3 + 1).
          incrementProgress(3.0);
          throw new InteractiveSessionException(ex.getMessage());
        }
        incrementProgress(1.0);

        try {
          System.gc();
          // The images are uploaded to, and later flashed through, the master controller's IP
          // address.
          uploadFirmwareImages(t4PartnerPair.getMasterControllerIP());
        } catch (InteractiveSessionException ex) {
          // This adds the progress of the skipped steps after a failed upload, so the total comes
          // to 1 + 1 + 2 + 1.
          incrementProgress(2.0);
          throw new InteractiveSessionException(ex.getMessage());
        }
        incrementProgress(1.0);

        try {
          System.gc();
          applyControllerFirmwareImages(t4PartnerPair.getMasterControllerIP());
        } catch (InteractiveSessionException ex) {
          incrementProgress(1.0);
          throw new InteractiveSessionException(ex.getMessage());
        }
        incrementProgress(1.0);
        System.gc();
        applyLoopCardFirmwareImages(t4PartnerPair.getMasterControllerIP());
        // Audit data is set only after the flash, failover and loop card steps have returned
        // without an exception.
        setAuditRecordData(patchID, getHardwareComponentsToUpdate());
      }
    } catch (InteractiveSessionException ex) {
      System.gc();
      log.printStackTrace(this, 2, ex);
      // The exception message carries the session transcript built by the flashing step, so the
      // reported failure shows the array's own output.
      issueFail(new PatchInstallFailedException(ex.getMessage()));
      System.out.println("Interactive Session Diagnostic Messages:\n"
          + ex.getMessage());
    }
    incrementProgress(1.0);
  }

  /**
   * Flashes the controller, level 2 and optional level 1 images over telnet, then fails over the
   * master and alternate master. Every failure is rethrown as an InteractiveSessionException that
   * carries only the message.
   */
  private void applyControllerFirmwareImages(String arrayHost)
      throws InteractiveSessionException {
    // The locators of the components chosen for update decide whether the controllers are to be
    // flashed at all.
    Vector componentLocators = new Vector();

    // Both the controller image and the level 2 image are required. If either is null, the method
    // returns quietly with no flash and no failover.
    if (getControllerImage() == null || getLevel2Image() == null) {
      return;
    }

    TelnetSession session = null;
    try {
      Enumeration components = this.getHardwareComponentsToUpdate();

      // When the component enumeration is null, the locator check is skipped and flashing goes
      // ahead.
      if (components != null) {
        while (components.hasMoreElements()) {
          HardwareComponent component = (HardwareComponent) components
              .nextElement();
          componentLocators.addElement(component.getLocator());
        }
        // With u1ctr and u3ctr listed, flashing goes ahead. With u2ctr and u4ctr only, it throws
        // because u1ctr is missing. With u1ctr alone, it throws as an unrecognized pair. With none
        // of the four, it returns without flashing.
        if (componentLocators.contains("u1ctr")
            || componentLocators.contains("u2ctr")
            || componentLocators.contains("u3ctr")
            || componentLocators.contains("u4ctr")) {
          if (componentLocators.contains("u1ctr")) {
            if ((componentLocators.contains("u1ctr") && 
                componentLocators.contains("u2ctr"))
                || (componentLocators.contains("u1ctr") && 
                componentLocators.contains("u3ctr"))
                || (componentLocators.contains("u1ctr") && 
                componentLocators.contains("u4ctr"))) {
              // controller pair is satisfactory, we'll proceed
            } else {
              throw new Exception(
                  "Unable to continue with the automated process to upgrade the controllers "
                      + "since an unrecognized controller pair was detected.");
            }
          } else {
            throw new Exception(
                "Unable to continue with the automated process to upgrade the controllers "
                    + "since u1ctr was not recommended for upgrade");
          }
        } else {
          return;
        }
      }

      // Each limit is given in seconds through a property (300 for bootmode, 600 for each
      // download) and is converted to milliseconds.
      int SETAUTOMODE_TIMEOUT = convertToMilliseconds(convertStringToInteger(properties
          .getProperty("patchpro.setautomode.controller.limit", "300")));
      int DOWNLOAD_FWL1 = convertToMilliseconds(convertStringToInteger(properties.getProperty(
          "patchpro.downloadl1fw.controller.limit", "600")));
      int DOWNLOAD_FWL2 = convertToMilliseconds(convertStringToInteger(properties.getProperty(
          "patchpro.downloadl2fw.controller.limit", "600")));
      int DOWNLOAD_FWL3 = convertToMilliseconds(convertStringToInteger(properties.getProperty(
          "patchpro.downloadl3fw.controller.limit", "600")));

      String userid = properties.getProperty("patchpro.userid", "root");

      String passwd = getPassword(arrayHost);

      // A null session means no connection could be made; the failure is raised here, before any
      // command is sent.
      session = this.getInstanceOfTelnetSession(arrayHost, userid, passwd);
      if (session == null) {
        throw new InteractiveSessionException(
            "Unable to establish a telnet session with host " + arrayHost);
      }

      // The array's prompt carries a command counter, so each command waits for the next number.
      // If the wait reports false, the whole transcript is searched again for the prompt, and the
      // step fails only if the prompt is absent there too.
      if (!session.expectedResponse("set bootmode auto\r", "<2>",
          SETAUTOMODE_TIMEOUT)) {
        lastSetOfSessionMessages = session.getAllSessionMessages();
        boolean found = isPatternFound("<2>", lastSetOfSessionMessages);
        if (!found) {
          log.println(
              this,
              2,
              "The amount of time reserved to set the bootmode to auto has expired.");
          throw new Exception(
              "Expected : \"<2>\" prompt not detected after \"set bootmode auto\" issued.\n\n"
                  + "Session output:\n" + lastSetOfSessionMessages);
        }
      }

      if (!session.expectedResponse("cd /\r", "<3>", 5000)) {
        lastSetOfSessionMessages = session.getAllSessionMessages();
        boolean found = isPatternFound("<3>", lastSetOfSessionMessages);
        if (!found) {
          log.println(this, 2, "Cannot change to the"
              + "root directory.");
          throw new Exception(
              "Cannot change to the root directory to learn if the firmware image file"
                  + " exists to upgrade controllers.\n\n"
                  + "Session output:\n" + lastSetOfSessionMessages);
        }
      }

      // The ls listing must contain the uploaded image's file name, which confirms that the file
      // is in the root directory before it is flashed.
      if (!session.expectedResponse("ls\r", getControllerImage(), 5000)) {
        lastSetOfSessionMessages = session.getAllSessionMessages();
        boolean found = isPatternFound(getControllerImage(),
            lastSetOfSessionMessages);
        if (!found) {
          log.println(this, 2, "The controller image that "
              + "was uploaded is not present on the storage " + "array.");
          throw new Exception(getControllerImage()
              + " image was not found." + "\n\nSession " + "output:\n"
              + lastSetOfSessionMessages);
        }
      }

      if (!session.expectedResponse("ls\r", getLevel2Image(), 5000)) {
        lastSetOfSessionMessages = session.getAllSessionMessages();
        boolean found = isPatternFound(getLevel2Image(),
            lastSetOfSessionMessages);
        if (!found) {
          log.println(this, 2, "The level 2 image that "
              + "was uploaded is not present on the storage " + "array.");
          throw new Exception(getLevel2Image() + " image was not "
              + "found.\n\nSession output:\n" + lastSetOfSessionMessages);
        }
      }

      // The main controller image uses the level 3 download limit, the level 2 image uses the
      // level 2 limit, and the level 1 image uses the level 1 limit.
      if (!session.expectedResponse("ep download " + getControllerImage()
          + "\r", "<6>", DOWNLOAD_FWL3)) {
        lastSetOfSessionMessages = session.getAllSessionMessages();
        boolean found = isPatternFound("<6>", lastSetOfSessionMessages);
        if (!found) {
          log.println(
              this,
              2,
              "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
          throw new Exception(
              "Expected : \"<6>\" prompt not detected after \"ep download "
                  + getControllerImage() + "\" issued.\n\n"
                  + "Session output:\n" + lastSetOfSessionMessages);
        }
      }

      // Even after the prompt appears, the word "failed" anywhere in the accumulated transcript
      // aborts the flash.
      if (session.getAllSessionMessages().indexOf("failed") != -1) {
        log.println(this, 2, "ep download "
            + getControllerImage() + " did not complete "
            + "successfully");
        throw new Exception("Could not write EPROM image to " + "controller."
            + "\n\nSession output:\n" + session.getAllSessionMessages());
      }

      if (!session.expectedResponse("ep download " + getLevel2Image() + "\r",
          "<7>", DOWNLOAD_FWL2)) {
        lastSetOfSessionMessages = session.getAllSessionMessages();
        boolean found = isPatternFound("<7>", lastSetOfSessionMessages);
        if (!found) {
          log.println(
              this,
              2,
              "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
          throw new Exception(
              "Expected : \"<7>\" prompt not detected after \"ep download "
                  + getLevel2Image() + "\" issued.\n\n"
                  + "Session output:\n" + lastSetOfSessionMessages);
        }
      }

      if (session.getAllSessionMessages().indexOf("failed") != -1) {
        log.println(this, 2, "ep download " + getLevel2Image()
            + " did not complete " + "successfully");
        throw new Exception("Could not write EPROM image to " + "controller."
            + "\n\nSession output:\n" + session.getAllSessionMessages());
      }

      // Eight is the prompt number expected after the seven earlier commands (bootmode, cd, two
      // ls, two downloads).
      int currentLevel = 8;
      // For example, with a level 1 image its ls uses <8>, its download expects <9> and sys stat
      // expects <10>. Without one, sys stat expects <8>.
      if (getLevel1Image() != null) {
        if (!session.expectedResponse("ls\r", getLevel1Image(), 5000)) {
          lastSetOfSessionMessages = session.getAllSessionMessages();
          boolean found = isPatternFound(getLevel1Image(),
              lastSetOfSessionMessages);
          if (!found) {
            log.println(this, 2, "The level 1 image that "
                + "was uploaded is not present on the storage "
                + "array.");
            throw new Exception(getLevel1Image() + " image was not "
                + "found.\n\nSession output:\n" + lastSetOfSessionMessages);
          }
        }
        currentLevel++;
        if (!session.expectedResponse("ep download " + getLevel1Image()
            + "\r", "<" + currentLevel + ">", DOWNLOAD_FWL1)) {
          lastSetOfSessionMessages = session.getAllSessionMessages();
          boolean found = isPatternFound("<" + currentLevel + ">",
              lastSetOfSessionMessages);
          if (!found) {
            log.println(
                this,
                2,
                "The amount of time reserved to set the boot image via \"ep download <image>\" has expired");
            throw new Exception("Expected : \"<" + currentLevel
                + ">\" prompt not detected after \"ep download "
                + getLevel1Image() + "\" issued.\n\n"
                + "Session output:\n" + lastSetOfSessionMessages);
          }
        }
        if (session.getAllSessionMessages().indexOf("failed") != -1) {
          log.println(this, 2, "ep download "
              + getLevel1Image() + " did not complete "
              + "successfully");
          throw new Exception("Could not write EPROM image to "
              + "controller." + "\n\nSession output:\n" +
              session.getAllSessionMessages());
        }

        currentLevel++;
      }
      
      if (!session.expectedResponse("sys stat\r", "<" + currentLevel + ">", 5000)) {
        log.println(this, 2, "Cannot issue the \"sys stat\" "
                + "command to to view controller master/altMaster "
                + "assignments.");
        throw new Exception(
                "Unable to reboot system because the \"sys stat\" "
                        + "command is not functional.\n\nSession output:\n"
                        + session.getAllSessionMessages());
      }

      // The status text is searched for the rows of the ONLINE master and the ONLINE alternate
      // master, and getLine returns null when a row is absent.
      String status = session.getSessionMessages();

      String master = null;
      if ((master = getLine("ONLINE     Master", status)) == null) {
        log.println(this, 2, "Cannot reboot"
                + " the storage array since the Master controller" 
                + " is not ONLINE.");
        throw new Exception(
                "Master controller is not online. Cannot reboot"
                        + " Partner Pair.\n\nSession output:\n"
                        + session.getAllSessionMessages());
      }

      // Token 0 of the matched row is the unit number; for example, a row beginning with 1 gives
      // unit u1.
      String master_unit = lp.getTokenNumberFromLeft(master, 0);

      log.println(this, 7, "The Master Unit is u" + master_unit);
      String amaster = null;
      if ((amaster = getLine("ONLINE     AlterM", status)) == null) {
        log.println(this, 2, "Cannot reboot"
                + " the storage array since the Alternate Master "
                + "controller is not ONLINE.");
        throw new Exception(
                "The Alternate Master is not ONLINE. Cannot"
                        + " reboot Partner Pair.\n\nSession output:\n"
                        + session.getAllSessionMessages());
      }
      String amaster_unit = lp.getTokenNumberFromLeft(amaster, 0);
      log.println(this, 7, "The Alternate Master Unit is u"
              + amaster_unit);

      // Disconnect from the master.
      session.disconnect();
      // The session is cleared before the failovers so that the finally block does not disconnect
      // it a second time. Each failOverMaster call opens its own connection with the same
      // credentials, master first and then the alternate master.
      session = null;
      failOverMaster(master_unit, arrayHost, userid, passwd);

      failOverMaster(amaster_unit, arrayHost, userid, passwd);
    } catch (Exception ex) {
      log.printStackTrace(this, 2, ex);
      incrementProgress(1.0);
      throw new InteractiveSessionException(ex.getMessage());
    } finally {
      // A session is still open here only when a step failed before the failovers.
      if (session != null) {
        session.disconnect();
      }
    }

  }
}
