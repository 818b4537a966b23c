package com.sun.patchpro.log;

import java.io.PrintStream;

/**
 * Logs all incoming messages to the specified print stream.  Each print
 * statement is sent to a single buffered output unit of work.  No
 * attempt to compress or condense the output stream is made.
 *@see Log
 *@see ApplicationLog
 *@see PatchProLog
 */
public class LogEverything implements Log {

   /**
    * Creates a logger that writes to the given stream.
    *
    * @param out a PrintStream object.
    */
   public LogEverything(PrintStream out) {
      // The stream is kept and written to on every call; this class never closes it.
      this.out = out;
   }

   /**
    * Prints the message to the stream, prefixed with the date and the
    * severity level.
    *
    * @param from a from object.
    * @param level this is the logging level.
    * @param message a message string.
    */
   public synchronized void print(Object from, int level, String message)
   {
      // Levels outside 0 to 7 are still printed, labelled "<unknown>".
      String levelString = "<unknown>";

      switch (level) {
         case PatchProLog.EMERGENCY:
            levelString = "EMERGENCY";
            break;
         case PatchProLog.ALERT:
            levelString = "ALERT";
            break;
         case PatchProLog.CRITICAL:
            levelString = "CRITICAL";
            break;
         case PatchProLog.ERROR:
            levelString = "ERROR";
            break;
         case PatchProLog.WARNING:
            levelString = "WARNING";
            break;
         case PatchProLog.NOTICE:
            levelString = "NOTICE";
            break;
         case PatchProLog.INFO:
            levelString = "INFO";
            break;
         case PatchProLog.DEBUG:
            levelString = "DEBUG";
            break;
      }
      // This uses print and not println, so a line break comes only from the message itself, as
      // PatchProLog.println adds.
      out.print((new java.util.Date()).toString() + "(" + levelString + ")=> " +
                from.toString() + " <=" + message);
   }
   private PrintStream out;
}
