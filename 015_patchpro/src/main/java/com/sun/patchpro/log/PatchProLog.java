package com.sun.patchpro.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <p>A wrapper class that abstracts the process of printing to a log via a logger.
 * It can print to the <code>System.out</code> print stream.
 * </p>
 * @see Log
 * @see ApplicationLog
 * @see LogEverything
 */
public class PatchProLog {

   /**
    * Defines a severity level of EMERGENCY.
    */
   public static final int EMERGENCY   = 0;

   /**
    * Defines a severity level of ALERT.
    */
   public static final int ALERT       = 1;

   /**
    * Defines a severity level of CRITICAL.
    */
   public static final int CRITICAL    = 2;

   /**
    * Defines a severity level of ERROR.
    */
   public static final int ERROR       = 3;

   /**
    * Defines a severity level of WARNING.
    */
   public static final int WARNING     = 4;

   /**
    * Defines a severity level of NOTICE.
    */
   public static final int NOTICE      = 5;

   /**
    * Defines a severity level of INFO.
    */
   public static final int INFO        = 6;

   /**
    * Defines a severity level of DEBUG.
    */
   public static final int DEBUG       = 7;

   /**
    * Gets the singleton instance.
    *
    * @return log this is the instance.
    */
   public static synchronized PatchProLog getInstance() {
      // getInstance is synchronized so that concurrent first callers share a single instance.
      if (log == null)
         log = new PatchProLog();
      return log;
   }

   /**
    * Sets the log stream logger.  All forms of the print method will
    * always print to the logger specified here.
    *
    * @param logger this is the log.
    */
   public synchronized void setLogger(Log logger) {
      // Replacing the logger affects every caller of the singleton; the error handlers in the
      // loggers switch it to standard output.
      this.logger = logger;
   }
   
   /**
    * Formats the incoming object and level and prints it through to the set logger.
    *
    * @param from this is the from file.
    * @param level this is the log level.
    * @param message this is the message string.
    */
   public void print(Object from, int level, String message) {
      // Messages are dropped without notice until a logger is set.
      if (logger != null)
         logger.print(from, level, message);
   }

   /**
    * Formats the incoming object and level and prints it through to the set logger.
    * This method is identical to the <code>print</code> method, except for that it
    * appends a '\n' to the end of message.
    *
    * @param from this is the from file.
    * @param level this is the log level.
    * @param message this is the message string.
    */
   public void println(Object from, int level, String message) {
      // The newline is added here because loggers such as LogEverything do not add one themselves.
      print(from, level, message + "\n");
   }

   /**
    * Appends the values of file, level and printStackTrace to the set logger.
    *
    * @param from this is the from file.
    * @param level this is the log level.
    * @param printStackTrace represents the stack trace.
    */
   public void printStackTrace(Object from, int level, Throwable printStackTrace) {
      if (logger != null) {
         // The stack trace is captured as text so that it goes through the logger like any other
         // message.
         StringWriter w = new StringWriter();
         printStackTrace.printStackTrace(new PrintWriter(w));
         logger.print(from, level, w.toString());
      }
   }

   /**
    * Appends the values of level and message.
    *
    * @param level this is the log level.
    * @param message a String that represents the message.
    * @return a concatenated String consisting of level and message.
    */
   public static String createMessage(int level, String message) {
      String tmp = "";

      // Levels 0 and 7 and any unknown value get no prefix; only levels 1 to 6 are labelled.
      switch (level) {
         case 1:
            tmp = tmp + "ALERT: ";
            break;
         case 2:
            tmp = tmp + "CRITICAL: ";
            break;
         case 3:
            tmp = tmp + "ERROR: ";
            break;
         case 4:
            tmp = tmp + "WARNING: ";
            break;
         case 5:
            tmp = tmp + "NOTICE: ";
            break;
         case 6:
            tmp = tmp + "INFO: ";
            break;
      }

      return tmp + message;
   }

   /**
    * This is a default constructor.
    */
   private PatchProLog() {
   }

   /*
    * The singleton.
    */
   private static PatchProLog log;

   /*
    * The logger.
    */
   private Log logger;
}
