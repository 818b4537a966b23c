/*
 * Installs a Lantronix SCS400 NTC firmware patch in two stages: patchadd puts the patch on the
 * local system, then an upgrade command read from the NTC personality file is run, and its exit
 * code is mapped to localized NTC error messages. install drives the order: extract, patchadd,
 * upgrade, audit record. It reports progress over four steps. If the upgrade stage fails for any
 * reason, upgradeNTC backs the local patch out with patchrm before raising. Each external command
 * is polled once a second against a deadline kept in the shared currentTime and expiredTime
 * fields, and every stage resets those fields before it starts its command.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunOSLantronixSCS400FirmwareInstaller extends SunOSRmtInstallerPrtl
{
  private LineParser lineParser = new LineParser();
  private Manipulator manipulator = null;
  private GregorianCalendar currentTime = null;
  private GregorianCalendar expiredTime = null;
  /**
   * Looked up from the running scs400 firmware version before patchadd runs, and passed to
   * setAuditRecordData once the upgrade succeeds.
   */
  private PatchID patchID = null;

  private LocalizedMessages msgcat;
  /**
   * Personality file that grep searches for the line naming the upgrade command.
   */
  private static final String NTC_PERSONALITY_FILE = "/opt/SUNWse9ntcu/conf/ntc.pty";

  public SunOSLantronixSCS400FirmwareInstaller(Manipulator m, PatchProProperties props) throws InstallFailedException
  {
    super(m, props);

    manipulator = m;
    msgcat = new LocalizedMessages(props.getLocale());
  }

  /**
   * Progress always ends at 4 unless extraction fails. On success the steps are 1 (extract) + 1
   * (patchadd) + 1 (upgrade) + 1 (final). A patchadd failure gives 1 + 2 + 1. An upgrade failure
   * gives 1 + 1 + 1 + 1. Debug mode gives 1 + 2 + 1.
   */
  public void install()
  {
    // Initialize the progres bar for 4 steps.
    initializeProgress(0, 4);

      try
      {
        System.gc();
        // The extracted directory is stored in the inherited patchDirectoryFile field for the
        // later stages.
        patchDirectoryFile = extractPatch();
      }
      catch (Exception e)
      {
        log.printStackTrace(this, 2, e); 
        // Failure code 57 is reported and the method returns at once, so no later step or progress
        // increment runs.
        issueFail(new PatchInstallFailedException(57));
        return;
      }
      incrementProgress(1);

          try
          {
            // In debug mode no command is run; it only prints and advances two steps, matching the
            // patchadd and upgrade stages it skips.
            if (debug)
            {
                System.out.println("Install command procedure for the Lantronix SCS400 "
                                   + "Network Terminal Concentrator (NTC) ");
                incrementProgress(2);
            }
            else
            {
                  try {
                      System.gc();
                    // The patch that delivered the running firmware, recorded for the removal.
                    patchID = getPatchIDByFWVersion(properties.getProperty("patchpro.lantronix.scs400.package", "SUNWlntnx"),
                                                    getFirmwareVersion("scs400"));
                    // patchadd must succeed before the upgrade is tried, because a failure here
                    // throws past upgradeNTC.
                    installNTCPatchOnSP();
                  } catch (InteractiveSessionException e)
                  {
                      // This adds the two steps the skipped patchadd and upgrade stages would have
                      // added, so the final increment still brings the bar to 4.
                      incrementProgress(2);
                      throw new InteractiveSessionException(e);
                  }
                  incrementProgress(1);

                  try {
                      System.gc();
                    upgradeNTC();
                  } catch (InteractiveSessionException e)
                  {
                      // This stands for the upgrade step that did not complete.
                      incrementProgress(1);
                       throw new InteractiveSessionException(e);
                  }
                  // record the audit data for the installed patch.
                  setAuditRecordData(patchID,getHardwareComponentsToUpdate());
                  incrementProgress(1);
                }

           } catch (InteractiveSessionException e) {
             System.gc();
              log.printStackTrace(this, 2, e);
              issueFail(new PatchInstallFailedException(e.getMessage()));
              System.out.println("Diagnostic Messages:\n" + e.getMessage());
           }
           incrementProgress(1);
   }

   //##########################################################################
  protected void installNTCPatchOnSP()
       throws InteractiveSessionException
  {
    int    exitvalue = -1;
    String script =  "";
    String patchadd =  properties.getProperty("SunOS.command.install.patch", "/usr/sbin/patchadd");
    String optbackup ="";
    String optmedia = "";
    String optpatch = "";

    // The backout option is left empty when no backout directory is set, which leaves an extra
    // space in the command.
    if (backoutDirectory != null)
        optbackup = "-B " + backoutDirectory.getPath();
    // Defaulting to the current directory writes back into the inherited field, so later users of
    // sourceDirectory see "." too.
    if (sourceDirectory == null)
        sourceDirectory = new File(".");
    optmedia = "-M " + sourceDirectory;
    optpatch = activePatch.getPatchID().getPatchID();

    script = patchadd + " " 
                 + optbackup + " " 
                 + optmedia + " " 
                 + optpatch;
    currentTime = new GregorianCalendar();

    expiredTime = new GregorianCalendar();
    // 120000 ms is a two-minute deadline from the moment the command is built.
    expiredTime.add(Calendar.MILLISECOND,120000);

      System.gc();
    CommandSession cs = new CommandSession();
    cs.start(script);
    while (currentTime.before(expiredTime))
    {
      try
      {   
        // The catch below treats IllegalThreadStateException as "still running". Each pass sleeps
        // one second and refreshes currentTime, so the loop polls about 120 times before giving
        // up.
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
    // Output is collected before stop() so it can be attached to the exception.
    String sessionMessages = cs.getAllSessionMessages();
    cs.stop();

    if (exitvalue != 0)  //failed to install so raise exception
    {
       throw (new InteractiveSessionException(sessionMessages));
    }
  }
   //##########################################################################
  private void upgradeNTC()
       throws InteractiveSessionException
   {
      try
      {
         int exitVal=-1;
         int limit = 0;
         LineParser parser = new LineParser();
         String upgrade_cmd = "";
         String grep_cmd    = "";
         grep_cmd = "/usr/bin/grep upgrade " + NTC_PERSONALITY_FILE + "\n";

           System.gc();
         CommandSession cs = new CommandSession();
         cs.start(grep_cmd);
         // grep is given five seconds; only the messages gathered by then are parsed.
         cs.waitfor(5000);
         String tmpStr = cs.getSessionMessages();

         cs.stop();

         // The command is the part of the grep output found by getTokenSuffix with "=" as the
         // separator. Empty or non-matching output yields whatever that parser returns for it.
         upgrade_cmd = parser.getTokenSuffix(tmpStr, "=");

         String tmpLim = "";
         tmpLim =  properties.getProperty("patchpro.upgrade.ntc.limit",
                                           "1800");
         limit = convertStringToInteger(tmpLim);
         // The limit property, default 1800, goes through the inherited conversion helpers to
         // become milliseconds before it is added to the deadline.
         limit = convertToMilliseconds(limit);

         currentTime = new GregorianCalendar();

         expiredTime = new GregorianCalendar();
         expiredTime.add(Calendar.MILLISECOND, limit);

           System.gc();
         CommandSession cs1 = new CommandSession();
         cs1.start(upgrade_cmd);

         // Same one-second polling as the patchadd stage. If the deadline passes first, exitVal
         // stays -1 and falls to the default case with -1 in the message.
         while (currentTime.before(expiredTime))
         {
            try
            {
               exitVal = cs1.getProcessExitValue();
               break;
            }
            catch(IllegalThreadStateException e)
            {
               Thread.sleep(1000);
               currentTime = null;
               currentTime = new GregorianCalendar();
             } //catch
          } // while
                cs1.stop();

                // The single substitution item names the device for each localized message.
                String[] items = new String[1];
                items[0] = new String("Network Terminal Concentrator (NTC)");
                int ntcExit = exitVal;
                  switch (ntcExit)
                  {
                      case 0 :
                          // Returning from inside the try skips the catch, so a successful upgrade
                          // never removes the patch.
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
                      throw (new Exception(msgcat.getMessage(
                                "firewall_ntc_copy_failure", items,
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

                     try
                     {
                        // This backs out the patch added by installNTCPatchOnSP so the system is
                        // not left with the patch but old firmware.
                        removeNTCPatchOnSP();
                     }
                     catch ( Exception e1 )
                     {
                         // When the backout also fails, both messages are kept, separated by a
                         // blank line.
                         exceptionMessage = exceptionMessage + "\n\n" + e1.getMessage() ;
                     }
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

                   System.gc();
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
   //##########################################################################

}
