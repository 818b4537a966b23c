package com.sun.patchpro.log;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.IOException;
import java.io.InputStream;

/**
 * The operating system informant that Sun Solaris hosts are to use
 * to log messages.
 *@see ApplicationLog
 *@see Log
 *@see LogEverything
 *@see PatchProLog
 *
 */
public class SunOSSystemLogger implements Log {

   /**
    * A default constructor that is used to initialize some class members.
    */
   public SunOSSystemLogger() {
	  // The level and facility are read once, here, so later property changes do not affect an
	  // existing logger.
	  properties = PatchProProperties.getInstance();
      msgcat = new LocalizedMessages(properties.getLocale());
          // Initialize the logging level.
      logLevel = (new Integer(properties.getProperty("patchpro.log.level", TRACEOFF))).intValue();
      syslog_facility = properties.getProperty("patchpro.syslog.facility");
      // A missing or empty facility falls back to "user".
      if ( (syslog_facility == null) || (syslog_facility.length() == 0)) {
         syslog_facility = DEFAULT_SYSLOG_FACILITY;
      }

      runTime = Runtime.getRuntime();
   }

   /**
    * Writes the message to the syslog through /usr/bin/logger, using the
    * configured syslog facility and the severity mapped from the level.
    *
    * @param from an Object representing where this log message originates.
    * @param level an int representing the log level.
    * @param message the actual log statements to write.
    */
   public synchronized void print(Object from, int level, String message)
   {
      // An unmapped level leaves the priority as just "facility.", which logger is given as it is.
      String levelString = "";

      // Map the severity level to a symbolic (syslog) severity level that result
      // in the desired logging behavior.
      switch (level) {
           case PatchProLog.EMERGENCY:
               levelString = SYSLOG_SEVERITY_LEVEL_0;
               break;
           case PatchProLog.ALERT:
               levelString = SYSLOG_SEVERITY_LEVEL_1;
               break;
           case PatchProLog.CRITICAL:
               levelString = SYSLOG_SEVERITY_LEVEL_2;
               break;
           case PatchProLog.ERROR:
               levelString = SYSLOG_SEVERITY_LEVEL_3;
               break;
           case PatchProLog.WARNING:
               levelString = SYSLOG_SEVERITY_LEVEL_4;
               break;
           case PatchProLog.NOTICE:
               levelString = SYSLOG_SEVERITY_LEVEL_5;
               break;
           case PatchProLog.INFO:
               levelString = SYSLOG_SEVERITY_LEVEL_6;
               break;
           case PatchProLog.DEBUG:
               levelString = SYSLOG_SEVERITY_LEVEL_7;
               break;
      }

         // Determine whether we need to print this out or not
      if ( (level <= logLevel) ) {
         try {
            String logMessage = " => " + from.toString() +" <=" + message;

            // The message is passed as its own argument array element, so it is not split or
            // interpreted by a shell.
            String[] cmd = {"/usr/bin/logger","-p",syslog_facility + "." + levelString,logMessage};

            process = runTime.exec(cmd);

            try {
               InputStream stdout = null;
               InputStream stderr = null;
               // Waiting for the process makes each call block until logger exits, which keeps the
               // exitValue check below valid.
               process.waitFor();
               stdout = process.getInputStream();
               stderr = process.getErrorStream();
               if (stdout != null)
                  stdout.close();
               if (stderr != null)
                  stderr.close();
            } catch (InterruptedException ie) {
               System.out.println("Warning: Process to log a SYSLOG message was interrupted.");
               Thread.currentThread().interrupt();
               return;
            } catch (Exception e) {
               System.out.println("Warning: Unknown failure to log a SYSLOG message.");
            }

            // An interrupted wait returns above, so exitValue is only reached once logger has finished.
            if (process.exitValue() != 0) {
               // The process exited with a nonzero exit status, indicating an error.
               System.err.println(msgcat.getMessage("syslogWriteError", "An error was detected writing to the SYSLOG file -") + " " + process.exitValue());
            }
         } catch (IOException ne) {
            // A failure to start logger sends the shared PatchProLog singleton to standard output
            // from then on.
            try {
               PatchProLog log = PatchProLog.getInstance();
               log.setLogger(new LogEverything(System.out));
               log.println(this, log.ERROR, "Error: Unable to write to syslog file");
               log.printStackTrace(this, log.ERROR, ne);
            } catch (Exception e) {
               System.err.println("ERROR: " + e.getMessage());
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Allow for configuration of the logging facility.
    */
   private String syslog_facility = "";
   private int logLevel = 0;
   private Process process = null;
   private Runtime runTime = null;
   private PatchProProperties properties = null;

   /**
    * The message catalogue is static but is reassigned each time an instance is constructed.
    */
   private static LocalizedMessages msgcat;

   /*
    * Syslogging severity levels and facilities
    */
   private static final String TRACEOFF = "0";
   private static final String TRACEON  = "1";
   private static final String DEFAULT_SYSLOG_FACILITY = "user";
   private static final String SYSLOG_SEVERITY_LEVEL_0 = "emerg";
   private static final String SYSLOG_SEVERITY_LEVEL_1 = "alert"; 
   private static final String SYSLOG_SEVERITY_LEVEL_2 = "crit"; 
   private static final String SYSLOG_SEVERITY_LEVEL_3 = "err"; 
   private static final String SYSLOG_SEVERITY_LEVEL_4 = "warning"; 
   private static final String SYSLOG_SEVERITY_LEVEL_5 = "notice"; 
   private static final String SYSLOG_SEVERITY_LEVEL_6 = "info"; 
   private static final String SYSLOG_SEVERITY_LEVEL_7 = "debug"; 

}
