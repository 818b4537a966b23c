/*
 * Removes a Lantronix SCS400 NTC firmware patch in the reverse order of installation. remove first
 * runs the downgrade command named in the NTC personality file, then runs patchrm for the active
 * patch, and reports progress over three steps. A downgrade failure stops the sequence, so patchrm
 * is not run. Both stages poll their commands once a second against deadlines kept in the shared
 * currentTime and expiredTime fields.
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

public class SunOSLantronixSCS400FirmwareRemover extends SunOSRemover
{
  private LineParser lineParser = new LineParser();
  private Manipulator manipulator = null;
  private GregorianCalendar currentTime = null;
  private GregorianCalendar expiredTime = null;
  private PatchID patchID = null;
  private LocalizedMessages msgcat;
  /**
   * Personality file that grep searches for the line naming the downgrade command.
   */
  private static final String NTC_PERSONALITY_FILE = "/opt/SUNWse9ntcu/conf/ntc.pty";

  public SunOSLantronixSCS400FirmwareRemover(Manipulator m, PatchProProperties props)
         throws RemoveFailedException
  {
     super(m, props);

    manipulator = m;
    msgcat = new LocalizedMessages(props.getLocale());

  }

  /**
   * Progress always ends at 3. Success gives 1 + 1 + 1. A downgrade failure gives 2 + 1. A patchrm
   * failure gives 1 + 1 + 1. Debug mode gives 2 + 1.
   */
  public void remove()
  {
      // Initialize the progres bar for 3 steps.
      initializeProgress(0, 3);


      try
      {
          // In debug mode nothing is run; only the patch ID is printed.
          if (debug)
          {
              System.out.println("Removing patch " +
                                  manipulator.getPatch().getPatchID().getPatchID() +
                    " for the Lantronix SCS400 Network Terminal Concentrator (NTC) ");
              incrementProgress(2);
          }
          else
                {
                    try {
                      downgradeNTC();
                    } catch (InteractiveSessionException e)
                  {
                     // This counts the skipped downgrade and patchrm steps so the final increment
                     // still reaches 3.
                     incrementProgress(2);
                     throw new InteractiveSessionException(e);
                  }
                    incrementProgress(1);

                    try {
                      removeNTCPatchOnSP();
                    } catch  (Exception e) {
                      // patchrm failures are thrown as plain Exception, and wrapping them lets the
                      // outer catch report them like downgrade failures.
                      incrementProgress(1);
                     throw new InteractiveSessionException(e);
                    }
                    incrementProgress(1);
                  }
          } catch (InteractiveSessionException e) {
              log.printStackTrace(this, 2, e);
              issueFail(new PatchInstallFailedException(e.getMessage()));
              System.out.println("Diagnostic Messages:\n" + e.getMessage());
          }

          incrementProgress(1);
  }

   //##########################################################################
  private void downgradeNTC()
       throws InteractiveSessionException
   {
      try
      {
         int exitVal=-1;
         int limit = 0;
         LineParser parser = new LineParser();
         String downgrade_cmd   = "";
         String grep_cmd   = "";
         grep_cmd = "/usr/bin/grep downgrade " + NTC_PERSONALITY_FILE + "\n";
         CommandSession cs = new CommandSession();
         cs.start(grep_cmd);
         // grep is given five seconds before its messages are read.
         cs.waitfor(5000);
         String tmpStr = cs.getSessionMessages();

         cs.stop();

         downgrade_cmd = parser.getTokenSuffix(tmpStr, "=");

        // 1800000 ms is 30 minutes, fixed here rather than read from properties.
        limit = 1800000;
        currentTime = new GregorianCalendar();

        expiredTime = new GregorianCalendar();
        expiredTime.add(Calendar.MILLISECOND, limit);

        CommandSession cs1 = new CommandSession();
        cs1.start(downgrade_cmd);

        // If the deadline passes, exitVal stays -1 and the default case reports -1 as an
        // unexpected code.
        while (currentTime.before(expiredTime))
        {
          try
          {
            exitVal = cs1.getProcessExitValue();
            break;
          }
          catch(IllegalThreadStateException e)
          {
            // An interrupted sleep is not caught locally, so it ends the downgrade through the
            // outer catch.
            Thread.sleep(1000);
            currentTime = null;
            currentTime = new GregorianCalendar();
          }
        }
        cs1.stop();

                String[] items = new String[1];
                items[0] = new String("Network Terminal Concentrator (NTC)");
                int ntcExit = exitVal;
                  switch (ntcExit)
                  {
                      // Exit code 0 is the only success; the other listed codes select specific
                      // localized messages.
                      case 0 :
                          return;
                      case 11 :
                          throw (new Exception(msgcat.getMessage(
                                "firewall_ntc_ConnectionProblem", items,
                                "Could not connect to NTC.")));
                      case 12 :
                          throw (new Exception(msgcat.getMessage(
                                "firewall_ntc_FirmwareUnavailable", items,
                                "NTC firmware image file is not accessible.")));
                      case 13 :
                      throw (new Exception(msgcat.getMessage("ntc_copy_failure",
                                                         items,
                                                         "Could not copy the new NTC firmware image file to /tftpboot.")));
                      case 14 :
                          throw (new Exception(msgcat.getMessage(
                                "firewall_ntc_UpdateProcessFailed", items,
                                "Unable to update NTC since reboot operation failed.")));
                      case 15 :
                          throw (new Exception(msgcat.getMessage(
                              "firewall_ntc_VerifyConnectionProblem", items,
                                "Could not connect to NTC after the reboot operation completed.")));
                      default :
                          throw (new Exception(msgcat.getMessage(
                                "firewall_ntc_unexpectedExitCode", items,
                                "Unexpected completion code returned by the firmware upgrade script :" +
                                        ntcExit)));
                 }
          }

          catch ( Exception e )
          {
                     String exceptionMessage = e.getMessage() ;
                     throw (new InteractiveSessionException(exceptionMessage)) ;
                  }
    }
    //##########################################################################
    protected void removeNTCPatchOnSP()
                  throws Exception
    {
                  int    exitvalue =  -1;
                  String script =  "";
                  String patchrm =  "/usr/sbin/patchrm";
                  String optpatch = "";

                optpatch = activePatch.getPatchID().getPatchID();

                script = patchrm + " " 
                                 + optpatch;
                currentTime = new GregorianCalendar();

                expiredTime = new GregorianCalendar();
                expiredTime.add(Calendar.MILLISECOND,120000);

                CommandSession cs = new CommandSession();
                cs.start(script);
                while (currentTime.before(expiredTime))
                {
                  try
                  {   
                    exitvalue = cs.getProcessExitValue();
                    break;
                  }
                  catch(IllegalThreadStateException e)
                  {
                    try
                    {
                      Thread.sleep(1000);
                    }
                    catch(InterruptedException e1)
                    {
                    }
                    currentTime = null;
                    currentTime = new GregorianCalendar();
                  }
                }
                String sessionMessages = cs.getAllSessionMessages();
                cs.stop();
                if (exitvalue != 0)  //Failure to back out raise exception 
                {
                   throw (new Exception(sessionMessages));
                }
    }
}
