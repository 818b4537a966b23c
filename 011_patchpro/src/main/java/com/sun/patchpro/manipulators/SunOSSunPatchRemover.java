/*
 * Removes one installed patch by running the platform patchrm command and turning its exit code
 * into an InteractiveSessionException. removeSunOSPatch() starts the command in a CommandSession,
 * polls up to an hour for it to exit, collects the session's messages and stops the session. Exit
 * 0 returns normally, and every other code raises a localized message keyed by that code with the
 * session text appended. remove() wraps the call with progress and failure reporting. The patch
 * installer calls removeSunOSPatch() directly and handles the exception itself.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LocalizedMessages;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunOSSunPatchRemover extends SunOSRemover {

    protected Manipulator	manipulator = null;
    /**
     * Message catalog for the locale of props, used to build the patchrm exit-code texts.
     */
    protected LocalizedMessages		msgcat = null;

    /**
     * Constructs a remover for Unix. 
     * 
     * @param  manipulator the manipulator from which parameters of removal 
     *                     will be obtained.
     * @param  props       the property set from which parameters of removal 
     *                     will be obtained.
     * 
     * @throws RemoveFailedException when the remover can't be constructed.
     */
    public SunOSSunPatchRemover(Manipulator manipulator, PatchProProperties props) 
        throws RemoveFailedException
    {
	super(manipulator,props);
	this.manipulator = manipulator;
	msgcat = new LocalizedMessages(props.getLocale());
    }

    /**
     * Removes the Sun patch using patchrm.
     */
    public void remove() {
	// Progress spans two units, and both paths add two. Success adds 1 after removal and 1 at the
	// end. Failure adds 1 in the inner catch before rethrowing and 1 at the end.
	initializeProgress(0.0, 2.0);

	try {
	    // The inner catch only records progress and rethrows with the same message, so the outer
	    // catch can log, report the failure and print the diagnostics.
	    try {
		removeSunOSPatch();
	    } catch (InteractiveSessionException ex) {
		incrementProgress(1.0);
		throw new InteractiveSessionException(ex.getMessage());
	    }

	    incrementProgress(1.0);
	} catch (InteractiveSessionException ex) {
	    log.printStackTrace(this, 2, ex);
	    issueFail(new PatchInstallFailedException(ex.getMessage()));
	    System.out.println("Diagnostic Messages:\n" +
			   ex.getMessage());
	}

	incrementProgress(1.0);
    }

    /**
     * Removes the Sun patch using patchrm.
     */
    public void removeSunOSPatch() throws InteractiveSessionException {
      // Stays -1 if the hour runs out before patchrm exits, and then falls to the default case,
      // which reports "patchrm exitcode=-1".
      int execReturn = -1;
      String line = "";

      String	patchName = activePatch.getPatchID().getPatchID();

      String commandStr = 
	properties.getProperty("SunOS.command.remove.patch",
			       "/usr/sbin/patchrm");

      // Produce the commandline patchrm
      commandStr = commandStr + " " + patchName;

      // In debug mode the command is only printed and the method returns without throwing, so the
      // removal counts as a success.
      if (debug)
	{
	  System.out.println("Remove command string: " + commandStr);
	} 
      else 
	{
	  GregorianCalendar start = new GregorianCalendar();
	  GregorianCalendar stop = new GregorianCalendar();
	  // Allow one hour per run of this command
	  stop.add(Calendar.MINUTE, 60);

	  // Collect the garbage and invoke the command
	  System.gc();
	  CommandSession	session = new CommandSession();
	  session.start(commandStr);

	  // Poll once a second until patchrm exits or the hour is up
	  while (start.before(stop)) 
	    {
	      // IllegalThreadStateException is treated as still running: the loop sleeps a second and
	      // resets start to now, so it ends once the current time passes the deadline. An
	      // interrupted sleep just polls again.
	      try {
		execReturn = session.getProcessExitValue();
		break;
	      } catch (IllegalThreadStateException ex) {
		try {
		  Thread.sleep(1000);
		} catch (InterruptedException ex1) {}

		line = null;
		start = new GregorianCalendar();
	      }
	    }

	  // Collect everything the session wrote
	  String completeLine = session.getAllSessionMessages();

	  session.stop();
		
	  // s passes the exit code as the single argument to each catalog message. The last argument
	  // is a default text that already embeds the code.
	  String[] s = { new Integer(execReturn).toString() };
	  try {
	      // Every nonzero code throws a plain Exception, which the catch below turns into an
	      // InteractiveSessionException. For example, exit 15 yields the patchrm_15 text followed
	      // by the session diagnostics.
	      switch(execReturn) {
	      case 0:
		break;
	      case 1:
             throw(new Exception(msgcat.getMessage("patchrm_01", s,
                     "patchrm exitcode=" + execReturn + ". Usage error.")));
	      case 2:
             throw(new Exception(msgcat.getMessage("patchrm_02", s,
                     "patchrm exitcode=" + execReturn + ". Attempt to backout a patch that " +
                     "hasn't been applied.")));
	      case 3:
             throw(new Exception(msgcat.getMessage("patchrm_03", s,
                     "patchrm exitcode=" + execReturn + ". Effective UID is not root.")));
	      case 4:
	         throw(new Exception(msgcat.getMessage("patchrm_04", s,
                     "patchrm exitcode=" + execReturn + ". No saved files to restore.")));
	      case 5:
	         throw(new Exception(msgcat.getMessage("patchrm_05", s,
                     "patchrm exitcode=" + execReturn + ". pkgrm failed.")));
	      case 6:
	         throw(new Exception(msgcat.getMessage("patchrm_06", s,
                     "patchrm exitcode=" + execReturn + ". Attempt to back out an obsoleted patch.")));
	      case 7:
             throw(new Exception(msgcat.getMessage("patchrm_07", s,
                     "patchrm exitcode=" + execReturn + ". Attempt to restore CPIO archived files failed.")));
	      case 8:
             throw(new Exception(msgcat.getMessage("patchrm_08", s,
                     "patchrm exitcode=" + execReturn + ". Invalid patch id format.")));
	      case 9:
             throw(new Exception(msgcat.getMessage("patchrm_09", s,
                     "patchrm exitcode=" + execReturn + ". Prebackout script failed.")));
	      case 10:
             throw(new Exception(msgcat.getMessage("patchrm_10", s,
                     "patchrm exitcode=" + execReturn + ". Postbackout script failed.")));
	      case 11:
             throw(new Exception(msgcat.getMessage("patchrm_11", s,
                     "patchrm exitcode=" + execReturn + ". Suspended due to administrative defaults.")));
	      case 12:
             throw(new Exception(msgcat.getMessage("patchrm_12", s,
                     "patchrm exitcode=" + execReturn + ". Patchrm could not locate the backout data.")));
	      case 13:
             throw(new Exception(msgcat.getMessage("patchrm_13", s,
                     "patchrm exitcode=" + execReturn + ". The relative directory supplied can't be found.")));
	      case 14:
             throw(new Exception(msgcat.getMessage("patchrm_14", s,
                     "patchrm exitcode=" + execReturn + ". Patchadd has been interrupted, re-invoke patchadd.")));
	      case 15:
             throw(new Exception(msgcat.getMessage("patchrm_15", s,
                     "patchrm exitcode=" + execReturn + ". This patch is required by a patch " +
                     "already installed, can't back it out.")));
	      case 16:
             throw(new Exception(msgcat.getMessage("patchrm_16", s,
                     "patchrm exitcode=" + execReturn + ". Unable to create safe temporary directory.")));
	      case 17:
             throw(new Exception(msgcat.getMessage("patchrm_17", s,
                     "patchrm exitcode=" + execReturn + ". Must be running Solaris 2.6 or greater.")));
	      default:
             throw(new Exception(msgcat.getMessage("patchrm_unknown", s,
                     "patchrm exitcode=" + execReturn)));	      
	      }
	  }	  catch (Exception ex) {
		  // The diagnostic heading is appended straight after the message with no separator, and a
		  // blank line comes before the session output.
		  throw(new InteractiveSessionException(ex.getMessage()+
							"Session Diagnostic Messages:\n" +
							"\n" + completeLine));
	  }
	}
    }
}
