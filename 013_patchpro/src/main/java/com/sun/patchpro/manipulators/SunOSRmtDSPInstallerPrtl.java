package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.DSP;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.CmdInput;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.StrUtil;
import com.sun.patchpro.util.TelnetSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Abstract subclass of SunOSRmtInstallerPrtl that contains a
 * partial implementation for install and customize of firmware patches on DSP.
 */
public abstract class SunOSRmtDSPInstallerPrtl extends SunOSRmtInstallerPrtl {

    /* File pathname where the firmware ssu images reside */
    private static final String FIRMWARE_IMAGE_DIRECTORY = "/var/sadm/swimages/";

    /* The following are firmware uprade session expected prompts */
    private static final String FIRMWARE_REPOSITORY_PROMPT = "Please Enter Patch Location Pathname";
    private static final String NETRC_DIRECTORY_PROMPT   = "Enter Your Home Directory Path";
    private static final String FTP_USER_PROMPT    = "Enter ftp user";
    private static final String FTP_PASSWORD_PROMPT   = "Enter ftp password";
    private static final String LOGIN_INCORRECT_MSG    = "Login failed";
    private static final String CLEANING_UP_MSG = "Cleaning Up Temporary Files...";

    private static final String PASSWORD_FILE_SUFFIX = "pw";

    private String psx1000Image1    = null;
    private String psx1000Image2     = null;

    private DSP dsp = null;
    private ByteArrayOutputStream currentBaos = null;
    private ByteArrayOutputStream sessionBaos = null;
    protected LocalizedMessages msgcat = null;

    private boolean session_debug;

    /**
     * Constructor
     * 
     * @param  manipulator manipulator object this class will be working with.
     * @param  patchProProperties PatchPro properties to be used for locale msgs
     * @throws InstallFailedException if the installer cannot be created
     */
    public SunOSRmtDSPInstallerPrtl(
        Manipulator manipulator, PatchProProperties patchProProperties)
        throws InstallFailedException {
    
      super(manipulator, patchProProperties);

      msgcat = new LocalizedMessages(patchProProperties.getLocale());
      dsp = (DSP) manipulator.getHost();

      currentBaos = new ByteArrayOutputStream();
      sessionBaos = new ByteArrayOutputStream();

      session_debug = isDebug();
    }

    /**
     * Upload the firmware images of the current patch to the DSP
     * 
     * @param hostname address of the DSP
     * @throws InteractiveSessionException if something is wrong
     */
    protected void uploadFirmwareImages(String hostname)
        throws InteractiveSessionException {

      CommandSession ftpcs       = null;
      int fwUploadTime   = 0;
      String userid   = null;
      String password = null;
      String patchID  = null;
      String shFile   = null;

      try {
        fwUploadTime = getFWUploadTime();

        userid   = getDSPUserName();
        password = getPassword(hostname);

        /*
         * DSP firmware patch installation directory
         * as computed from the patch ID.
         */
        patchID = getPatch().getPatchID().getPatchID();
        shFile = FIRMWARE_IMAGE_DIRECTORY + patchID;

        /*
         * Invoke the dsp.sh script from the firmware patch directory
         * to upload the firmware to DSP.
         */
        System.gc();
        ftpcs = new CommandSession();

        ftpcs.start("/sbin/sh " + shFile + "/dsp.sh ppro");
        System.gc();
        // Each step sends an answer to the previous prompt and waits for the next one. A timeout
        // fails only if the prompt never shows up in the whole output, because a late prompt still
        // counts. The order hostname, image directory, blank home directory, user, then password
        // follows the script's prompt sequence.
        if (!ftpcs.expectedResponse(hostname + "\n", FIRMWARE_REPOSITORY_PROMPT, 10 * 1000)) {
            /*
             * Check if the prompt appeared after the CommandSession times out.
             */
            if (ftpcs.getAllSessionMessages().indexOf(FIRMWARE_REPOSITORY_PROMPT) == -1) {
              // Cleanup also runs in the finally block, so the session is cleaned up twice on this
              // path.
              ftpcs.cleanup();
              log.println(this, 2,
                          "Problem detected while running the " +
                          shFile +
                          "/dsp.sh script. The prompt for the firmware " +
                          "repository was not detected.");

              throw new Exception("Expected : \"" + FIRMWARE_REPOSITORY_PROMPT + "\" response did not occur.\n\n" +
                                  "Session output:\n" + ftpcs.getAllSessionMessages());
            }
        }

        System.gc();
        if (!ftpcs.expectedResponse(shFile + "\n", NETRC_DIRECTORY_PROMPT, 20 * 1000)) {
            /*
             * Check if the prompt appeared after the CommandSession times out.
             */
            if (ftpcs.getAllSessionMessages().indexOf(NETRC_DIRECTORY_PROMPT) == -1) {
              log.println(this, 2,
                          "Problem detected while running the " +
                          shFile +
                          "/dsp.sh script. The prompt for specifying the directory" +
                          " where the .netrc file is to be created was not detected.");

              throw new Exception("Expected : \"" + NETRC_DIRECTORY_PROMPT + "\" response did not occur.\n\n" +
                                  "Session output:\n" + ftpcs.getAllSessionMessages());
            }
        }

        System.gc();
        // The bare newline accepts the script's default home directory for the .netrc file.
        if (!ftpcs.expectedResponse("\n", FTP_USER_PROMPT, 5 * 1000)) {
            /*
             * Check if the prompt appeared after the CommandSession times out.
             */
            if (ftpcs.getAllSessionMessages().indexOf(FTP_USER_PROMPT) == -1) {
              log.println(this, 2,
                          "Problem detected while running the " +
                          shFile +
                          "/dsp.sh script. The prompt for the FTP username was not detected.");

              throw new Exception("Expected : \"" + FTP_USER_PROMPT + "\" prompt not detected.\n\n" +
                                  "Session output:\n" + ftpcs.getAllSessionMessages());
            }
        }

        System.gc();
        if (!ftpcs.expectedResponse(userid + "\n", FTP_PASSWORD_PROMPT, 5 * 1000)) {
            /*
             * Check if the prompt appeared after the CommandSession times out.
             */
            if (ftpcs.getAllSessionMessages().indexOf(FTP_PASSWORD_PROMPT) == -1) {
              log.println(this, 2,
                          "Problem detected while running the " +
                          shFile +
                          "/dsp.sh script. The prompt for the FTP password was not detected.");

              throw new Exception("Expected : \"" + FTP_PASSWORD_PROMPT + "\" prompt not detected.\n\n" +
                                  "Session output:\n" + ftpcs.getAllSessionMessages());
            }
        }

        System.gc();
        // Here a match is a failure: seeing the login-failure text within 5 s aborts. Because it
        // can arrive late, the full output is also checked for both failure wordings.
        if (ftpcs.expectedResponse(password + "\n", LOGIN_INCORRECT_MSG, 5 * 1000)) {
            log.println(this, 2,
                        "Problem detected while running the " + shFile +
                        "/dsp.sh script. Unable to establish an FTP connection with" +
                        " the username and password in effect.");

            throw new Exception("Expected : \"" + LOGIN_INCORRECT_MSG + "\" message was detected.\n\n" +
                                "Session output:\n" + ftpcs.getAllSessionMessages());
        } else {

           /*
            * A failed login may still show up in the session output;
            * check the session for the login failure messages as well.
            */
           System.gc();
           if (ftpcs.getAllSessionMessages().indexOf("Login incorrect") != -1 ||
               ftpcs.getAllSessionMessages().indexOf(LOGIN_INCORRECT_MSG) != -1) {
              log.println(this, 2, "Problem detected while running the " + shFile +
                          "/dsp.sh script. " +
                          "Unable to establish an FTP connection with the username " +
                          "and password in effect.");

              throw new Exception("\n\nSession output:\n" + ftpcs.getAllSessionMessages());
           }
        }

        // The cleanup message is taken as the sign that the upload has finished. fwUploadTime
        // defaults to 1800 s, which is 1,800,000 ms.
        if (!ftpcs.waitfor(CLEANING_UP_MSG, fwUploadTime)) {
            /*
             * Check if the expected message appeared after the waitfor times out.
             */
            if (ftpcs.getAllSessionMessages().indexOf(CLEANING_UP_MSG) == -1) {
              log.println(this, 2,
                          "Problem detected while running the " +
                          shFile +
                          "/dsp.sh script. The time reserved for the upload process " +
                          "has elapsed.");

              throw new Exception("Expected : FTP \"" + CLEANING_UP_MSG + "\" message was never detected\n\nSession output:\n" +
                                  ftpcs.getAllSessionMessages());
            }
        }
      } catch (Exception exp) {
        printStackTrace(this, 2, exp);
        throw new InteractiveSessionException(exp);
      } finally {
        /*
         * Cleanup
         */
        if (ftpcs != null) { ftpcs.cleanup(); }
      }
    }

    /**
     * Retrieve the firmware package.
     * Parse out the names of the two firmware images.
     * 
     * @throws InteractiveSessionException if something is wrong
     */
    protected void getPSX1000FirmwareImages()
        throws InteractiveSessionException {

      SoftwarePackage sp = null;

      try {
        /*
         * Find, retrieve, install, and register the firmware package.
         */
        Properties pkginfo;
        // Registering the package with the host happens before the image names are read, so it
        // stays registered even if either name is missing. Missing names are stored as null.
        sp = installFirmwarePackage();

        pkginfo = sp.getPkginfo();

        manipulator.getHost().addSoftwarePackage(sp);

        /*
         * Extract the two firmware image names from the firmware package.
         */
        setPSX1000Image1(pkginfo.getProperty("SUNW_DSPIMAGE1_NAME", null));
        setPSX1000Image2(pkginfo.getProperty("SUNW_DSPIMAGE2_NAME", null));
      } catch (Exception exp) {
        // Only the message is carried over, and the original stack trace is lost.
        throw new InteractiveSessionException(exp.getMessage());
      }
    }

    protected void setPSX1000Image1(String str) {
      psx1000Image1 = str;
    }
    protected String getPSX1000Image1() {
      return psx1000Image1;
    }

    protected void setPSX1000Image2(String str) {
      psx1000Image2 = str;
    }
    protected String getPSX1000Image2() {
      return psx1000Image2;
    }

    /**
     * Process a snmp trap
     * 
     * @param VarBind_Vector information related to the snmp trap
     * @throws InteractiveSessionException if something is wrong
     */
    public void processSnmpTrap(ArrayList VarBind_Vector) 
        throws InteractiveSessionException  {

      try {
        int ma_Type;

        // Element 1 holds the trap type as an Integer and element 0 holds its value. Only type 2
        // string values are recorded into the trap buffers; every other type is only printed when
        // debugging. A wrong element type causes a ClassCastException, which is rethrown as
        // InteractiveSessionException.
        switch(((Integer)VarBind_Vector.get(1)).intValue()) {
          case 0:
            ma_Type = 0;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              long l = ((Long)VarBind_Vector.get(0)).longValue();
              System.out.println("Value: "+l);
            }
            break;
          case 1:
            ma_Type = 1;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              if (VarBind_Vector.get(0) instanceof java.lang.Long) {
                long l = ((Long)VarBind_Vector.get(0)).longValue();
                System.out.println("Value: "+l);
              } else {
                int i1 = ((Integer)VarBind_Vector.get(0)).intValue();
                System.out.println("Value: "+i1);
              }
            }
            break;
          case 2:
            ma_Type = 2;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              String sb = (String)VarBind_Vector.get(0);
              System.out.println("Value: "+sb);
            }
            writeSnmpRecord((String)VarBind_Vector.get(0) + "\n");
            break;
          case 3:
            ma_Type = 3;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              String sb = (String)VarBind_Vector.get(0);
              System.out.println("Value: "+sb);
            }
            break;
          case 4:
            ma_Type = 4;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              String sb = (String)VarBind_Vector.get(0);
              System.out.println("Value: "+sb);
            }
            break;
          case 5:
            ma_Type = 5;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              long l = ((Long)VarBind_Vector.get(0)).longValue();
              System.out.println("Value: "+l);
            }
            break;
          case 6:
            ma_Type = 6;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              long l = ((Long)VarBind_Vector.get(0)).longValue();
              System.out.println("Value: "+l);
            }
            break;
          case 7:
            ma_Type = 7;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type);
              long l = ((Long)VarBind_Vector.get(0)).longValue();
              System.out.println("Value: "+l);
            }
            break;
          case 8:
            ma_Type = 8;
            if (session_debug) {
              System.out.println("SNMP Type : "+ma_Type +"\n");
            }
            Vector v = (Vector)VarBind_Vector.get(0);
            for (int i =0; i < v.size(); i++) {
              if (session_debug) {
                System.out.print(((Byte)v.elementAt(i)).toString());
              }
            }
            break;
          default:
            if (session_debug) {
              System.out.println("Unexpected SNMP trap type \"" +
                                 ((Integer)VarBind_Vector.get(1)).intValue() + "\" detected.");
            }
            break;
        }
      } catch (Exception exp) {
        throw new InteractiveSessionException(exp.getMessage());
      }
    }

    /**
     * Write a snmp record
     * 
     * @param buffer snmp record message as a buffer
     * @throws IOException if something is wrong
     */
    protected void writeSnmpRecord(String buffer) throws IOException {
      log.println(this, 6, "SNMP Trap from DSP:" + buffer);
      // The byte count comes from the string length, so multi-byte characters under the default
      // charset would be cut short. currentBaos is cleared for each command, while sessionBaos
      // keeps every trap received.
      currentBaos.write(buffer.getBytes(), 0, buffer.length());
      sessionBaos.write(buffer.getBytes(), 0, buffer.length());
    }

   /**
    * @return a vector of expected traps from each
    *         successful firmware upgrade storage enclosure
    */
    protected Vector expectedUpgradeStartTraps() {
      Vector expectedTraps = new Vector();
      // The spacing inside these strings has to match the DSP trap text exactly, because matching
      // is by plain substring.
      expectedTraps.addElement("LOG_INFO     (HOT_SWAP: 0-0)  Upgrade start completed successfully");
      return expectedTraps;
    }

   /**
    * @return a vector of expected error traps when
    *         firmware upgrade start failed
    */
    protected Vector errorUpgradeStartTraps() {
      Vector errorTraps = new Vector();
      errorTraps.addElement("LOG_ERR      (HOT_SWAP: 0-0)  Upgrade start failed: Trouble disabling auto-failback");
      errorTraps.addElement("LOG_ERR      (HOT_SWAP: 0-0)  Upgrade start failed: Trouble disabling auto-save");
      return errorTraps;
    }

   /**
    * @return a vector of expected traps from each 
    *         successful firmware upgrade stop storage enclosure
    */
    protected Vector expectedUpgradeStopTraps() {
      Vector expectedTraps = new Vector();
      expectedTraps.addElement("LOG_INFO     (HOT_SWAP: 0-0)  Upgrade stop completed successfully");
      return expectedTraps;
    }

   /**
    * @return a vector of expected error traps when
    *         firmware upgrade stop failed
    */
    protected Vector errorUpgradeStopTraps() {
      Vector errorTraps = new Vector();
      errorTraps.addElement("LOG_ERR      (HOT_SWAP: 0-0)  Upgrade stop failed: Trouble re-enabling auto-failback");
      errorTraps.addElement("LOG_ERR      (HOT_SWAP: 0-0)  Upgrade stop failed: Trouble re-enabling auto-save");
      errorTraps.addElement("LOG_ERR      (HOT_SWAP: 0-0)  Upgrade stop failed: Trouble forcing redistribution of luns");
      return errorTraps;
    }

    /**
     * @return a vector of expected traps from each successful firmware upgrade 
     */
    protected Vector expectedUpgradeTraps() {
      Vector expectedTraps = new Vector();
      // Only a phase 1 and 2 completion is needed for success.
      expectedTraps.addElement("LOG_INFO     (UPGRADE: 0-0)  Upgrade phase 1 + 2 completed");
      return expectedTraps;
    }

    /**
     * @return a vector of expected error traps if firmware upgrade failed 
     */
    protected Vector errorUpgradeTraps() {
      Vector errorTraps = new Vector();
      // These are fragments, so any trap that contains them counts as an error.
      errorTraps.addElement("Upgrade phase 1 failed");
      errorTraps.addElement("Upgrade phase 2 failed");
      return errorTraps;
    }

   /**
    * @return a vector of expected traps from each successful enclosure reboot
    */
    protected Vector expectedRebootTraps() {
      Vector expectedTraps = new Vector();
      expectedTraps.addElement("LOG_INFO     (MIC_Failover: 0-0)  MIC redund - file sync: MIC master/slave FILES ARE IN SYNC!");
      return expectedTraps;
    }

   /**
    * @return a vector of expected error traps when enclosure reboot failed
    */
    protected Vector errorRebootTraps() {
      // An empty list means no trap can abort the wait; only the timeout can.
      Vector errorTraps = new Vector();
      return errorTraps;
    }

   /**
    * @param card Card being shutdown
    * @return a vector of expected traps from each 
    *         successful card shutdown storage enclosure
    */
    protected Vector expectedShutdownCardTraps(String card) {
      Vector expectedTraps = new Vector();
      expectedTraps.addElement("LOG_INFO     (HOT_SWAP: 0-0)  Shutdown complete for card (" + card + ")");
      expectedTraps.addElement("Volume distribution complete");
      return expectedTraps;
    }

   /**
    * @param card Card being shutdown
    * @return a vector of expected error traps when 
    *         card shutdwon storage enclosure failed
    */
    protected Vector errorShutdownCardTraps(String card) {
      Vector errorTraps = new Vector();
      return errorTraps;
    }

   /**
    * @param card Card being restarted
    * @return a vector of expected traps from card reload storage enclosure
    */
    protected Vector expectdReloadSRCCardTraps(String card) {
      Vector expectedTraps = new Vector();
      expectedTraps.addElement("LOG_INFO     (HOT_SWAP: 0-0)  Restart complete for card (" + card + ").");
      expectedTraps.addElement("Volume distribution complete");
      return expectedTraps;
    }

   /**
    * @param card Card being restarted
    * @return a vector of expected error traps when card reload failed
    */
    protected Vector errorReloadSRCCardTraps(String card) {
      Vector errorTraps = new Vector();
      return errorTraps;
    }

   /**
    * @param card SFC card being reloaded
    * @return a vector of expected traps from card reload storage enclosure
    */
    protected Vector expectdReloadSFCCardTraps(String card) {
      Vector expectedTraps = new Vector();
      expectedTraps.addElement("LOG_INFO     (HOT_SWAP: 0-0)  Restart complete for card (" + card + ").");
      expectedTraps.addElement("Volume distribution complete");
      return expectedTraps;
    }

   /**
    * @param card SFC card being reloaded
    * @return a vector of expected error traps when card reload failed
    */
    protected Vector errorReloadSFCCardTraps(String card) {
      Vector errorTraps = new Vector();
      return errorTraps;
    }

    protected void resetBuffer() {
      currentBaos.reset();
    }

    protected String getSessionMessages() {
      return currentBaos.toString();
    }

    protected String getAllSessionMessages() {
      return sessionBaos.toString();
    }

    /**
     * Retry to issue command to DSP.
     * 
     * @param host host address
     * @param command command to be issued
     * @param expectedTraps trap message expected
     * @param errorTraps error trap message
     * @param expectedPrompts expected prompts
     * @param promptReplies replies of expected prompts
     * @param timeoutMs timeout of the operation
     * @throws InteractiveSessionException if something wrong
     */
    protected void retryDspCommand(String host,
                                   String command,
                                   Vector expectedTraps,
                                   Vector errorTraps,
                                   Vector expectedPrompts,
                                   Vector promptReplies,
                                   int timeoutMs)
        throws InteractiveSessionException {

      // The attempt count comes from properties, defaulting to 3. A value of 0 or less sends the
      // command zero times and reports no error.
      int RETRY_ATTEMPTS = convertStringToInteger(properties.getProperty("patchpro.DSP.command.retryattempts",
          "3"));

      retryDspCommand(host, command, expectedTraps, errorTraps,
          expectedPrompts, promptReplies, timeoutMs, RETRY_ATTEMPTS);
    }

    /**
     * Retry to issue command to DSP with certain retry attempts.
     * 
     * @param host host address
     * @param command command to be issued
     * @param expectedTraps trap message expected
     * @param errorTraps error trap message
     * @param expectedPrompts expected prompts
     * @param promptReplies replies of expected prompts
     * @param timeoutMs timeout of the operation
     * @param attempts attempts need to be retry.
     * @throws InteractiveSessionException if something wrong
     */
    protected void retryDspCommand(String host,
                                   String command,
                                   Vector expectedTraps,
                                   Vector errorTraps,
                                   Vector expectedPrompts,
                                   Vector promptReplies,
                                   int timeoutMs,
                                   int attempts)
        throws InteractiveSessionException {
      // A success breaks out at once. Only the final failure is rethrown, with the localized
      // reason added; earlier failures are dropped.
      for (int i = 0; i < attempts; i++) {
          try {
            issueDspCommand(host,
                            command,
                            expectedTraps,
                            errorTraps,
                            expectedPrompts,
                            promptReplies,
                            timeoutMs,
                            false /* Do not want to go into config mode of DSP */);
        } catch (InteractiveSessionException e) {
          if (i == (attempts - 1)) {
            String[] replace = {command.trim()};
            String reason = msgcat.getMessage("dsp_command_failure", replace,
                                              "\"" + command.trim() + "\" " +
                                              "failed while installing firmware " +
                                              "to the DSP. Please request a " +
                                              "service call to resolve this " +
                                              "problem.");
            throw new InteractiveSessionException(e.getMessage() + "\n\n" + reason);
          }
          continue;
        }
        break;
      }
    }

    /**
     * Issue command to DSP.
     * @param hostname hostname of DSP
     * @param command command to be issued
     * @param expected_traps trap message expected
     * @param error_traps error trap message
     * @param expected_prompts expected prompts
     * @param prompt_replies replies of expected prompts
     * @param timeoutMs timeout of the operation
     * @param inConfig true if the command should be issued in configure mode of DSP
     * @throws InteractiveSessionException if something wrong
     */
    protected void issueDspCommand(String hostname,
                                   String command,
                                   Vector expected_traps,
                                   Vector error_traps,
                                   Vector expected_prompts,
                                   Vector prompt_replies,
                                   int timeoutMs,
                                   boolean inConfig)
        throws InteractiveSessionException {
      // Integer division: a timeout below 1000 ms gives 0, the loop never runs, and the command
      // fails right away.
      long remainingSeconds = timeoutMs / 1000;
      String userid;
      String password;

      TelnetSession wts = null;
      String lastTrap = null;
      String errmsg = null;
      int i;
      boolean expectLastTrap = false;

      reportIssueDspCommandArgs(hostname, command, expected_traps, error_traps, 
                            expected_prompts, prompt_replies, timeoutMs, inConfig);
      /*
       * No trap, so this is just a simple command to DSP
       */
      if (expected_traps.size() == 0) {
        issueDspCommand(hostname, command, expected_prompts, prompt_replies, timeoutMs, inConfig);
        return;
      }

      userid = properties.getProperty("patchpro.psx1000.userid", "root");
      try {
        password = getPassword(hostname);
      } catch (IOException exp) {
        throw new InteractiveSessionException("DSP password is not available", exp);
      }


      List waitingForTraps = expected_traps;

      /*
       * Check if we have to wait for the last message only.
       */
      Object lastElement = expected_traps.elementAt(expected_traps.size() - 1);
      // A trailing Boolean in expected_traps is a flag, not a trap. When it is true, only the last
      // real trap ends the wait, and order is checked afterwards. The copy keeps the flag out of
      // the caller's vector.
      if (lastElement instanceof Boolean) {
        expectLastTrap = ((Boolean)lastElement).booleanValue();

        waitingForTraps = new ArrayList(expected_traps);
        waitingForTraps.remove(waitingForTraps.size() - 1);
      }


      if (expectLastTrap) {
        // Throws if the flag was the only element, because there is then no trap left to wait for.
        lastTrap = (String) waitingForTraps.get(waitingForTraps.size() - 1);
        debugging("\n\nThe last trap to wait for is \"" + lastTrap + "\"");
      }

      /*
       * Execute the command in a dedicated telnet session.
       */
      resetBuffer();
      wts = getInstanceOfTelnetSession(hostname, userid, password);
      if (wts == null) {
        throw new InteractiveSessionException("Unable to establish a telnet session with host " + hostname);
      } else {
        // The page-mode failure is only a warning, so long output may pause for paging.
        if (!wts.expectedResponse("no page-mode\r", "# ", 30*1000)) {
          // Only warn about the failure to turn off page mode
          warning(this, "Unable to disable the page mode on DSP.");
        }
        /*
         * Register the replies for the expected prompts
         */
        for (i = 0; i < expected_prompts.size(); i++) {
          wts.expect((String) expected_prompts.elementAt(i),
                     (String) prompt_replies.elementAt(i) + "\r");
        }

        if (inConfig) {
          String configPrompt = "(config)#";
          // The result of trim() is discarded, so the prompt stays "(config)#".
          configPrompt.trim();
          if (!wts.expectedResponse("configure\r", configPrompt, 5 * 1000)) {
            errmsg = "DSP \"configure\" command completed unsuccessfully";
            debugging(errmsg);
            throw new InteractiveSessionException(errmsg);
          }
        }

        // No carriage return is added here, unlike the other commands sent, so the command text
        // must carry its own line ending.
        wts.send(command);

        /*
         * Check for expected trap message, abort command if DSP
         * responded with any error trap.
         */
        GregorianCalendar currentTimeStamp = new GregorianCalendar();
        GregorianCalendar futureTimeStamp = new GregorianCalendar();
        futureTimeStamp.add(GregorianCalendar.MILLISECOND, timeoutMs);

        boolean failed_to_detect_trap = true;

        // The loop ends on whichever comes first: the wall-clock deadline or the one-second
        // countdown. With timeoutMs of 90000 it runs at most about 90 passes, so time spent on
        // each pass beyond the sleep shortens the real wait below timeoutMs only through the clock
        // check.
        while (currentTimeStamp.before(futureTimeStamp) &&
               remainingSeconds > 0) {
          String sessmsgs = getSessionMessages();
          debugging("SESSMSG: " + sessmsgs);

          String trap = null;

          // Error traps are checked before success on every pass, so a buffer that holds both an
          // error trap and every expected trap still fails.
          for (i = 0; i < error_traps.size(); i++) {
            trap = (String) error_traps.elementAt(i);
            if (sessmsgs.indexOf(trap) != -1) {
              debugging("An error SNMP trap was detected...terminating");
              errmsg = "Error detected processing the \"" + command.trim() + "\" command. " +
                  '\n' + "SNMP error trap detected: " + trap +
                  '\n' + "SNMP traps caught in this session:" + '\n' + sessmsgs;
              throw new InteractiveSessionException(errmsg);
            }
          }

          // In this mode a successful match disconnects and returns at once, so the order check
          // below is skipped. It also means failed_to_detect_trap stays true
          // here, and running out of time always throws.
          if (expectLastTrap == false) {
            /*
             * Done as soon as every expected trap has been seen.
             */
            boolean all_traps_detected = true;
            for (i = 0; i < waitingForTraps.size(); i++) {
              if (sessmsgs.indexOf((String) waitingForTraps.get(i)) < 0) {  // no match for msg
                 all_traps_detected = false;
                 break;
              }
            }
            if (all_traps_detected) {
              try {
                wts.disconnect();
              } catch (InteractiveSessionException e) {

              }
              return;
            }
          } else {
            if (sessmsgs.indexOf(lastTrap) != -1) {
              failed_to_detect_trap = false; // found the last expected trap
              debugging("The last expected SNMP trap was detected ...");
              break;
            }
          }

          /*
           * Nap for a second
           */
          try {
            Thread.sleep(1000);
            remainingSeconds--;
          } catch (InterruptedException e) {
            throw new InteractiveSessionException("DSP firmware update was interrupted by another patch operation.", e);
          }
          currentTimeStamp = new GregorianCalendar();

          if (session_debug) {
            // This prints only when the count is a multiple of 100.
            if (remainingSeconds%100 == 0) {
              System.out.println("Seconds remaining is " + remainingSeconds);
            }
          }

        }

        if (failed_to_detect_trap) {
          errmsg = "Error detected processing the \"" + command.trim() + "\" command. " +
              "Expected SNMP traps were not detected within the specified time limit." +
              "\n\nSNMP traps related to this session:\n" + getSessionMessages();
          throw new InteractiveSessionException(errmsg);
        }


        /*
         * Verify that retrieved SNMP traps are in the expected order in which they were sent
         */
         int buffer_offset = 0;
         int buffer_index = 0;
         int trap_length = 0;
         String trap = null;
         String sessmsgs = getSessionMessages();

         if (session_debug) {
           System.out.println("Verify that the retrieved SNMP traps are in the expected " +
                              "order in which they were sent\n");
           System.out.println("The SNMP Traps receives are: ");
           System.out.println(sessmsgs);
           System.out.println("\n\n");
          }

          // Each trap is searched for from the end of the previous match. For example, with traps
          // "A" then "B" and a buffer "B..A", "A" is found at 3, the search for "B" starts at 4,
          // and it fails. With debugging on, the failure is only printed and does not throw.
          for (i = 0; i < waitingForTraps.size(); i++) {
            trap = (String) waitingForTraps.get(i);
            trap_length = trap.length();
            buffer_index = sessmsgs.indexOf(trap, buffer_offset);

            if (buffer_index == -1) {
              errmsg = "Error detected processing the \"" + command.trim() + "\" command. " +
                       "Expected SNMP trap \"" + trap + "\" was not detected" +
                       "\n\nSNMP traps related to this session:\n" + getSessionMessages();

              if (session_debug) {
                System.out.println(errmsg);
              } else {
                throw new InteractiveSessionException(errmsg);
              }

            } else {
              debugging("Expected Message : " + trap + " detected at offset " + buffer_offset);
              buffer_offset = buffer_index+trap_length;
            }
          }
      }

      // Disconnect errors are ignored. Every throw above skips this step, leaving the session
      // open.
      try {
        if (wts != null)
          wts.disconnect();
      } catch (InteractiveSessionException e) {

      }
    }

    /**
     * Issue command to DSP.
     * @param hostname hostname of DSP
     * @param command command to be issued
     * @param expected_prompts expected prompts (not used)
     * @param prompt_replies replies of expected prompts (not used)
     * @param timeoutMs timeout of the operation
     * @param inConfig true if the command should be issued in configure mode of DSP
     * @throws InteractiveSessionException if something wrong
     */
    protected void issueDspCommand(String hostname,
                                   String command,
                                   Vector expected_prompts,
                                   Vector prompt_replies,
                                   int timeoutMs,
                                   boolean inConfig)
    throws InteractiveSessionException {
      String userid   = null;
      String password = null;
      String prompt   = null;

      TelnetSession wts = null;
      String errmsg = null;

      userid = properties.getProperty("patchpro.psx1000.userid", "root");
      try {
        password = getPassword(hostname);
      } catch (IOException exp) {
        throw new InteractiveSessionException("DSP password is not available", exp);
      }

      wts = getInstanceOfTelnetSession(hostname, userid, password);
      if (wts == null) {
         throw new InteractiveSessionException("Unable to establish a telnet session with host " + hostname);
      }

      // This overload sends no prompt replies, despite its parameters, and judges completion only
      // by getting the prompt back.
      prompt = "# ";
      if (!wts.expectedResponse("no page-mode\r", prompt, 30*1000)) {
         // Only warn about the failure to turn off page mode
         warning(this, "Unable to disable the page mode on DSP.");
      }

      if (inConfig) {
        prompt = "(config)#";
         if (!wts.expectedResponse("configure\r", prompt, 5 * 1000)) {
            errmsg = "DSP \"configure\" command completed unsuccessfully";
            debugging(errmsg);
            throw new InteractiveSessionException(errmsg);
         }
         if (!wts.expectedResponse(command + "\r", prompt, timeoutMs)) {
            errmsg = "DSP \"" + command + "\" command completed unsuccessfully";
            debugging(errmsg);
            throw new InteractiveSessionException(errmsg);
         }
      } else {
         if (!wts.expectedResponse(command + "\r", prompt, timeoutMs)) {
            errmsg = "The \"" + command + "\" command did not complete " +
              "within the expected amount of time.";
            debugging(errmsg);
            throw new InteractiveSessionException(errmsg);
         }
      }

      try {
        if (wts != null)
          wts.disconnect();
      } catch (InteractiveSessionException e) {

      }
    }


    /**
     * Issue command to DSP. Waiting for up to timeout ms for command to return response
     * 
     * @param command command to be issued
     * @param timeout timeout in ms for this command.
     * @return the response of the command if command finishes execution
     *	within "timeout" ms.
     * @throw InteractiveSessionException for errors.
     */
    protected String execute(String command, int timeout)
                    throws InteractiveSessionException {
      return execute(command, null, timeout, false);
    }

    /**
     * Issue command to DSP. Waiting for up to timeout ms for command to return response
     *
     * @param command command to be issued
     * @param inputs prompt-input pairs needed if any.
     * @param timeout timeout in ms for this command.
     * @return the response of the command if command finishes execution
     *	within "timeout" ms.
     * @throw InteractiveSessionException for errors.
     */
    protected String execute(String command, CmdInput[] inputs, int timeout)
                    throws InteractiveSessionException {
      return execute(command, inputs, timeout, false);
    }

    /**
     * Issue command to DSP in configure mode. Waiting for up to timeout ms
     * for the command to return response.
     * 
     * @param command command to be issued
     * @param timeout timeout in ms for this command.
     * @return the response of the command if command finishes execution
     *	within "timeout" ms.
     * @throw InteractiveSessionException for errors.
     */
    protected String executeInConfig(String command, int timeout)
                    throws InteractiveSessionException {
      return execute(command, null, timeout, true);
    }

    /**
     * Issue command to DSP in configure mode. Waiting for up to timeout ms
     * for the command to return response.
     *
     * @param command command to be issued
     * @param inputs prompt-input pairs needed if any.
     * @param timeout timeout in ms for this command.
     * @return the response of the command if command finishes execution
     *	within "timeout" ms.
     * @throw InteractiveSessionException for errors.
     */
    protected String executeInConfig(String command, CmdInput[] inputs, int timeout)
                    throws InteractiveSessionException {
      return execute(command, inputs, timeout, true);
    }

    /**
     * Issue command to DSP. Waiting for up to timeout ms
     * for the command to return response.
     *
     * @param command command to be issued
     * @param inputs prompt-input pairs needed if any.
     * @param timeout timeout in ms for this command.
     * @param in_config true for configure mode.
     * @return the response of the command if command finishes execution
     *	within "timeout" ms.
     * @throw InteractiveSessionException for errors.
     */
    protected String execute(String command, CmdInput[] inputs, int timeout, boolean in_config)
                       throws InteractiveSessionException {
      return execute(command, inputs, timeout, in_config, true);
    }

    /**
     * Issue command to DSP. If "wait_response" is true then
     * waiting for up to timeout ms for the command to return response;
     * otherwise, just send the command without waiting for return.
     *
     * @param command command to be issued
     * @param inputs prompt-input pairs needed if any.
     * @param timeout timeout in ms for this command.
     * @param in_config true for configure mode.
     * @param wait_response wait for up to timeout ms for the command to return response.
     * @return the response of the command if command finishes execution
     *	within "timeout" ms.
     * @throw InteractiveSessionException for errors.
     */
    protected String execute(String command, CmdInput[] inputs, int timeout,
                             boolean in_config, boolean wait_response)
    throws InteractiveSessionException {
      String hostname   = null;
      String userid     = null;
      String password   = null;
      String ret_val    = "";
      boolean completed = true;

      // The DSP host name is its ip address
      hostname = getDSPIPAddr();
      // The userid used to log in to the DSP
      userid = getDSPUserName();
      entry("execute( " + command + " )");
      password = "";
      try {
        password = getDSPPassword();
      } catch (IOException exp) {
        throw new InteractiveSessionException("DSP password is not available", exp);
      }

      // establish the telnet session to DSP
      TelnetSession ts = TelnetSession.getInstance(hostname, userid, password);
      if (ts == null) {
         throw new InteractiveSessionException("Unable to establish a telnet session with DSP " + hostname);
      }

      // turn off the page mode of the DSP
      String prompt = "#";
      if (!ts.expectedResponse("no page-mode\r", prompt, 30*1000)) {
        // Only warn about the failure to turn off page mode
        warning(this, "Unable to disable the page mode on DSP");
      }

      // A null inputs array means no prompts get automatic replies.
      for (int i = 0; (inputs != null) && (i < inputs.length); i++) {
         ts.expect(inputs[i].getPrompt(), inputs[i].getReply() + "\r");
      }

      // put the DSP into configure mode if requested
      if (in_config) {
         prompt = "(config)#";
         // Unlike issueDspCommand, failing to enter configure mode is not checked here. The
         // command then waits for a "(config)#" prompt that may never appear.
         ts.expectedResponse("configure\r", prompt, 5 * 1000);
      }

      // issue the the DSP command
      if (wait_response) {
        // When wait_response is false, completed stays true, so the command is reported as
        // completed without any check. send adds no carriage return, so the command must include
        // it.
        completed = ts.expectedResponse(command + "\r", prompt, timeout);
      } else {
        ts.send(command);
      }
      // communicate result into PatchPro.
      reportCmdResult(command, completed);

      try {
        // trim surrounding whitespace from the session output.
        ret_val = ts.getSessionMessages().trim();
        // PSX1000 or DSP output message
        debugging("\nReturn message of the command " + command + "::\n" + ret_val);
        if (ts != null)
          ts.disconnect();
      } catch (Exception exp) {
      }
      exit("execute( " + command + " )");
      return ret_val;
    }

    /*
     *
     * This method is called to report the result of a DSP command to the user
     *
     */
    protected void reportCmdResult(String command, boolean completed)
    throws InteractiveSessionException {
      String msg = null;

      if (completed) {
         msg = "DSP \"" + command + "\" command completed.";
         debug(this, msg);
         debugging(msg);
      } else {
         msg = "DSP \"" + command + "\" command did NOT completed.";
         error(this, msg);
         debugging(msg);
         throw new InteractiveSessionException(msg);
      }
    }


    /**
     * Get the associated host to this manipulator
     *
     * @return DSP object is returned
     */
    protected DSP getDSP() {
      return dsp;
    }

    /**
     * Get the ip address of the DSP.
     * 
     * @return ip address of DSP.
     */ 
    protected String getDSPIPAddr() {
      return dsp.getAddress();
    }

    /**
     * Get the user name used to connect Host designated to DSP.
     * The default is "root"
     *
     * @return the use name
     */
    protected String getDSPUserName() {
      return getPatchProProperties().getProperty("patchpro.psx1000.userid", "root");
    }

    /*
     * Get the password used to connect to Host of DSP
     * 
     * @return password of the DSP
     * @throws IOException if password is not available
     * @see getPassword()
     */
    protected String getDSPPassword() throws IOException {
      return getPassword(getDSPIPAddr());
    }

    /**
     * Obtain the firmware version of the DSP
     *
     * @return firmware verison string
     */
    protected String getFirmwareVersion() {
      String firmware = null;
      if (dsp != null) {
        firmware = dsp.getSysLevelFirmware();
      }
      return firmware;
    }

    /**
     * Get the time taken to upload the firmware data to the DSP.
     * This value is obtained from the PatchPro properties.
     * A default is returned if the property is not there.
     *
     * @return number of ms for uploading firmware data to DSP
     */
    protected int getFWUploadTime() {
      // The property is in seconds and converted to milliseconds. The default of 1800 gives
      // 1,800,000.
      return StrUtil.toMillisec(getPatchProProperties().getProperty("patchpro.DSP.uploaddata.limit",
                                                      "1800")); // unit is second
    }

    /**
     * Get port number for listening SNMP traps.
     * 
     * @return port number to listen to the snmp traps.
     */
    protected int getSnmpTrapPort() {
      // Defaults to 162, the standard SNMP trap port.
      return convertStringToInteger(properties.getProperty("patchpro.DSP.snmp.port",
                                                       "162"));
    }

    //debugging method
    void reportIssueDspCommandArgs(String hostname, String command, List expected_traps, List error_traps,
                               List expected_prompts, List prompt_replies, int timeoutMs,
                               boolean in_config) {

      if (!isDebug()) return;

      System.out.println("DSP Manipulator.issueDspCommand() ... ");
      System.out.println("   Hostname: " + hostname);
      System.out.println("   Command : " + command);

      if (expected_traps.size() == 0) {
        System.out.println("\n\n   No traps expected");
      } else {
        System.out.println("\n\n   Expected Traps :");
        for (int i = 0; i < expected_traps.size(); i++) {
           // Non-String entries, such as the trailing Boolean flag, are not printed.
           Object object = expected_traps.get(i);
           if (object instanceof String) {
             System.out.println("\t    \"" + (String)object + "\"");
           }
        }
      }

      if (error_traps.size() == 0) {
        System.out.println("\n\n   No error traps expected");
      } else {
        System.out.println("\n\n   Expected Error Traps :");
        for (int i = 0; i < error_traps.size(); i++) {
           System.out.println("\t\t\"" + (String)error_traps.get(i) + "\"");
        }
      }

      if (expected_prompts.size() == 0) {
        System.out.println("\n\n   No prompts expected");
      } else {
        System.out.println("\n\n   Expected Prompts :");
        for (int i = 0; i < expected_prompts.size(); i++) {
          System.out.println("\t\t\"" + (String)expected_prompts.get(i) + "\"");
        }
      }

      if (prompt_replies.size() == 0) {
        System.out.println("\n\n   No replies to prompts expected ");
      } else {
        System.out.println("\n\n   Expected Replies :");
        for (int i = 0; i < prompt_replies.size(); i++) {
          System.out.println("\t\t\"" + (String)prompt_replies.get(i) + "\"");
        }
      }

      System.out.println("\n\nThe amount of time (milliseconds) to wait for command to complete is " + timeoutMs);
    }
}
