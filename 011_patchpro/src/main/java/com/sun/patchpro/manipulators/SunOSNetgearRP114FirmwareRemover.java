/*
 * Undoes the firewall firmware patch in two stages, in the reverse order of installation: it runs
 * the downgrade command listed in the firewall personality file, then removes the patch from the
 * local system with patchrm. A failed downgrade stops the removal before patchrm runs, so the
 * local patch stays in place. Both waits poll once a second against the shared currentTime and
 * expiredTime fields. Progress runs from 0 to 3, and every path adds up to 3.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.LocalizedMessages;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunOSNetgearRP114FirmwareRemover extends SunOSRemover {
  private final static String FIREWALL_PERSONALITY_FILE = "/opt/SUNWsespfw/conf/firewall.pty";

  /**
   * Keeps the manipulator for the debug message and builds the message catalogue for the
   * properties' locale.
   */
  public SunOSNetgearRP114FirmwareRemover(Manipulator manip, PatchProProperties props) throws RemoveFailedException {
    super(manip, props);

    manipulator = manip;
    msgcat = new LocalizedMessages(props.getLocale());
  }

  /**
   * Errors from either stage are turned into InteractiveSessionException, logged, reported through
   * issueFail and echoed to standard output; nothing is thrown to the caller. Example progress for
   * a failed patchrm: 1 + 1 + 1 = 3.
   */
  public void remove() {

    initializeProgress(0.0, 3.0);
    try {
      if (debug) {
	System.out.println("Removing patch " +
			   manipulator.getPatch().getPatchID().getPatchID() +
			   " for the Netgear RP114 firewall");
	incrementProgress(2.0);
      } else {

        try {
	  downgradeNetgearRP114();
        }
        catch (InteractiveSessionException isex) {
		// Adds the 2 steps the skipped patchrm stage would have added, so 2 + 1 still reaches 3.
		incrementProgress(2.0);
	        throw new InteractiveSessionException(isex);
	}	
	incrementProgress(1.0);
	try {
	     removeNetgearRP114PatchOnSP();
	} catch(Exception ex) {
              incrementProgress(1.0);
	      // Wraps the plain Exception from patchrm so the single catch below handles both stages.
	      throw new InteractiveSessionException(ex);
	}      
         
        incrementProgress(1.0);
        
      }
    } catch (InteractiveSessionException isex) {
      log.printStackTrace(this, 2, isex);
      issueFail(new PatchInstallFailedException(isex.getMessage()));
      System.out.println("Diagnostic Messages:\n" + isex.getMessage());
    }

    incrementProgress(1.0);
  }

  /**
   * Runs grep for "downgrade" in the personality file with 5 seconds allowed, obtains the command
   * through LineParser.getTokenSuffix with "=", runs it with a fixed 30-minute limit, and maps the
   * exit value to a localized message. No rollback is attempted on failure; every exception,
   * including an interrupted sleep, is rethrown with its message only.
   */
  private void downgradeNetgearRP114() throws InteractiveSessionException {
    try {
      // Local variables for housekeeping.
      int exitValue = -1;
      int fwExitValue = 0;
      String userMessage = "";
      String expectBuffer = "";

      // Look up the downgrade script in the firewall personality file.
      String scriptCmd = "/usr/bin/grep downgrade " + FIREWALL_PERSONALITY_FILE +
                         "\n";
      CommandSession fwScriptSession = new CommandSession();
      fwScriptSession.start(scriptCmd);
      fwScriptSession.waitfor(5000);
      String sessionOutput = fwScriptSession.getSessionMessages();
      fwScriptSession.stop();
      String commandArray = (new LineParser()).getTokenSuffix(sessionOutput,
                                                                "=");

      // Configure the command to run for firmware downgrade.
      String downloadCmd = commandArray;

      int downloadTime = 1800000; // Milliseconds to wait for firewall script (30 minutes).
      currentTime = new GregorianCalendar();
      expiredTime = new GregorianCalendar();
      expiredTime.add(Calendar.MILLISECOND, downloadTime);

      CommandSession fwCommandSession = new CommandSession();
      fwCommandSession.start(downloadCmd);
      // IllegalThreadStateException is taken to mean still running; each round sleeps one second
      // and rereads the clock, so the loop stops at the first exit value or at the deadline with
      // exitValue still -1.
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
      String arguments[] = {
          device_name};
      // Exit value 1 has a staging message that the upgrade path lacks; a timeout's -1 and any
      // other unlisted value reach default with the value appended.
      switch (exitValue) {
        case 0:
          // Success!
          break;
        case 1:
          throw new Exception(msgcat.getMessage("firewall_ntc_StagingProblem",
                                                arguments,
                                                "firewall firmware file cannot be transferred to staging area."));
        case 11:
          throw new Exception(msgcat.getMessage("firewall_ntc_ConnectionProblem",
                                                arguments,
                                                "Could not connect to firewall."));
        case 12:
          throw new Exception(msgcat.getMessage("firewall_ntc_FirmwareUnavailable",
                                                arguments,
                                                "firewall firmware image file is not accessible."));
        case 13:
          throw new Exception(msgcat.getMessage("firewall_ntc_filetransfer_failure",
                                                arguments,
                                                " Could not transfer firmware image file to the firewall."));
        case 14:
          throw new Exception(msgcat.getMessage("firewall_ntc_UpdateProcessFailed",
                                                arguments,
                                                "Unable to update firewall since reboot operation failed."));
        case 15:
          throw new Exception(msgcat.getMessage("firewall_ntc_VerifyConnectionProblem",
                                                arguments,
                                                "Could not connect to firewall after the reboot operation completed."));
        default:
          throw new Exception(msgcat.getMessage("firewall_ntc_unexpectedExitCode",
                                                arguments,
                                                "Unexpected completion code returned by the firmware upgrade script :" +
                                                exitValue));
      }
    } catch (Exception ex) {
      String exceptionMessage = ex.getMessage();
      // Only the message is passed on; the original exception is not attached.
      throw new InteractiveSessionException(exceptionMessage);
    }
  }

  /**
   * Runs /usr/sbin/patchrm on the active patch ID with a 2-minute limit and throws an Exception
   * carrying all session output when the exit value is not 0, which includes a timeout's -1.
   */
  protected void removeNetgearRP114PatchOnSP() throws Exception {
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

  //---------------------- Fields for Patch Remover purposes --------------------
  private LineParser lineParser = new LineParser();
  /**
   * Used only for the patch ID in the debug message of remove.
   */
  private Manipulator manipulator = null;
  /**
   * This is the current Time of the System's Calendar instance.
   */
  private GregorianCalendar currentTime = null;
  /**
   * This is the expire time calculated from the amount of time we want to wait for.
   */
  private GregorianCalendar expiredTime = null;
  private PatchID patchID = null;
  //------------------------------ Internalization Messages -------------------------
  private LocalizedMessages msgcat;
}
