package com.sun.patchpro.log;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.InstallationParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *A wrapper class that can be used to decide whether to send the log message to
 * a log file or to the syslog.  It is determined by the desired filename.
 *
 * The "file" name which is passed in to the ApplicationLog
 * constructor determines this.  Specifically, when that parameter is:
 *		NULL, "system", or empty (""), route log messages to OS logging
 *		facility
 *		<filename>, route log messages to an application file.
 *@see Log
 *@see LogEverything
 *@see PatchProLog
 */
public class ApplicationLog implements Log {

    /**
     * Loads the appropriate log mechanism, (App vs OS)
     * @param fileName a String representing the file name.
     */
    public ApplicationLog(String fileName) {
	// A null name is kept as a null file, which the check below treats the same as "system" or an
	// empty name.
	if (fileName != null) {
	    file = new File(fileName);
	} else {
	    file = null;
	}
	// Create the installation parameters singleton.
	instParms = InstallationParameters.getInstance();

	try {
	    // The OS logger class is looked up by name from the host OS name, so a host such as SunOS
	    // loads SunOSSystemLogger; an unknown OS name lands in the generic catch.
	    if (file == null || file.getPath().equals("system") || file.getPath().equals("")) {
		String osName = Host.getOSName();
		String fqName = "com.sun.patchpro.log."+osName+"SystemLogger";
		OSSystemLogger = (Log)Class.forName(fqName).newInstance();
	    }
	    else {
		properties = PatchProProperties.getInstance();

		// Set up the log file now.
		File parent = file.getParentFile();
		// Missing parent directories are created before the file itself so that createNewFile does
		// not fail on a fresh installation.
		if (parent != null && parent.exists() == false)
		    parent.mkdirs();
		file.createNewFile();

		// Try to get permissions on the file.
		if (file.canWrite()) {
		    // Opening with "rw" keeps the file for the whole life of this object; print seeks to
		    // the end before each append.
		    raFile = new RandomAccessFile(file, "rw");
		    // Initialize the log file size.
		    logSize = (new Integer(properties.getProperty("patchpro.log.size",
			DEFAULTLOGSIZE))).intValue();
		    wrap = false;
		    writeToStdOut = false;
		} else {
		    // Without write access, log records go to standard output instead, and logSize stays
		    // at zero.
		    System.out.println("WARNING: Cannot access patchpro log facilities. Messages shall be redirected " +
				       "to stdout.");
		    writeToStdOut = true;
		}

		// Initialize the logging level.
		logLevel = (new Integer(properties.getProperty("patchpro.log.level", TRACEOFF))).intValue();
	    }
	} catch (FileNotFoundException fne) {
	    // On any setup failure the shared PatchProLog singleton is switched over to standard
	    // output so the error is reported somewhere.
	    try {
		PatchProLog log = PatchProLog.getInstance();
		log.setLogger(new LogEverything(System.out));
		log.printStackTrace(this, log.ERROR, fne);
	    } catch (Exception e) {
		System.err.println("ERROR: " + e.getMessage());
		e.printStackTrace();
	    }
	} catch (IOException ioe) {
	    writeToStdOut = true;
	    try {
		PatchProLog log = PatchProLog.getInstance();
		log.setLogger(new LogEverything(System.out));
		log.printStackTrace(this, log.ERROR, ioe);
	    } catch (Exception e) {
		System.err.println("ERROR: " + e.getMessage());
		e.printStackTrace();
	    }
	} catch (Exception t) {
	    try {
		PatchProLog log = PatchProLog.getInstance();
		log.setLogger(new LogEverything(System.out));
		log.printStackTrace(this, log.ERROR, t);
	    } catch (Exception e) {
		System.err.println("ERROR: " + e.getMessage());
		e.printStackTrace();
	    }
	}
    }

 	 /**
	 * Used when a message containing one or more "\n" characters needs
	 * to be broken up into multiple lines.  If maxRecordSize is non-zero,
	 * the method will construct an array of lines where each line
	 * has maxRecordSize number of lines of the message.
	 *
	 * @param message a String containing the log message.
	 * @param maxRecordSize the max number of lines to put into a log record.
	 */
	private String[] breakUp(String message, int maxRecordSize) {
	  /*
	   * Convert the message string into an enumeration of strings where
	   * each string is separated by an eol.
	   */
	  StringTokenizer st = new StringTokenizer(message, "\n");
	  // Empty lines produce no tokens, so size counts only the non-empty lines.
	  int size = st.countTokens();

	  // Skip the following for if we are printing all message records.
	  if ((maxRecordSize > 0) && (size > maxRecordSize)) {

	    /*
	     * If maxRecordSize is non-zero, calculate how many lines we need
	     * to represent the message.
	     */
	    int num = 0;
	    // This is a ceiling division: 12 lines in chunks of 5 give 3 records holding 5, 5 and 2
	    // lines.
	    if (size % maxRecordSize == 0) {
	      num = size / maxRecordSize;
	    } else {
	      // The remaining lines need one extra record.
	      num = (size / maxRecordSize) + 1;
	    }

	    String[] retString = new String[num];

	    /*
	     * For each strings[i], iterate through the token string and
	     * replace eoln.
	     */
	    for (int i = 0; i < retString.length; i++) {
	      // size counts the lines still unread; only the last record can hold fewer than
	      // maxRecordSize lines.
	      if (size >= maxRecordSize) {
	        retString[i] = "";

		/*
		 * Retrieve 'max' number of lines of tokens from the
		 * enumeration.
		 */
	        for (int j = 0; j < maxRecordSize; j++) {
	          retString[i] += (String)st.nextElement() + "\n";
		    size--;
	       }
	     } else {
	       retString[i] = "";
	       for (int j = 0; j < size; j++) {
	         retString[i] += (String)st.nextElement() + "\n";
	       }
	     }
	   }
	    return retString;
	  } else {
	    /*
	     * Simply return the original message if we are printing out
	     * all of its records in a single write.
	     */
	    String[] retString = new String[1];
	    // A short message is kept as it is, including its empty lines and trailing newline.
	    retString[0] = message;
	    return retString;
	  }
	}

    /**
     * Decides which print facility to use.
     *
     * @param from an Object representing where this log message
     *              originates.
     * @param level an int representing the level of this log message.
     * @param message a String containing the log message.
     */
    public synchronized void print(Object from, int level, String message)
    {
	// Break up this String into lines of 5 "\n" chunks at a time.
	String[] records = breakUp(message, LINES_PER_RECORD);

        // Try to use the OS informant first.
        if (OSSystemLogger != null) {
	  // Each chunk becomes its own OS log call, so a long message turns into several syslog
	  // entries.
	  for (int i=0; i<records.length; i++)
            OSSystemLogger.print(from, level, records[i]);
        } else {
          // Cannot use OS informant right now, do the filewriter thing.
	  String levelString = "<unknown>";

          // Determine what logging severity was passed in.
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

          // Send to log file only if we are at the appropriate logging severity level.
          if ((level <= logLevel)) {

	    // Split up the message into multiple records if needed.
	    if (writeToStdOut == false) {
	      for (int i=0; i<records.length; i++) {
                StringBuffer rec = new StringBuffer((new java.util.Date()).toString() + "(" + levelString + ")=> " + from.toString() + " <=" + records[i]);

                try {
                  // Get the size of current log file
                  long fSize = raFile.length();

                  // Check to see if we need to wrap existing log file data.
                  if (wrap == false && (fSize + rec.length()) > logSize) {
                    wrap = true;
                  }

                  // If we are wrapping, then figure out the what lines will be removed from the original log file.
                  if (wrap) {
                    RandomAccessFile inFile = null;
                    RandomAccessFile outFile = null;
                    File tempFile = null;
                    String fileName = file.getAbsolutePath();

                    // The new record's line count decides how many of the oldest lines get dropped
                    // from the front of the file.
                    StringTokenizer st = new StringTokenizer(rec.toString(), "\n");
                    int doneSize, byteSize, size = 0;

	            try {
	              while (st.hasMoreElements()) {
	                st.nextElement();
			size++;
		      }
                    } catch (NoSuchElementException e) {
                      System.err.println("ERROR: " + e.getMessage());
	              e.printStackTrace();
	            }
	            // Determine the size of data that will need to be rewritten again in the new file.
                    byteSize=0;
                    doneSize=0;
		    raFile.seek(0);
                    // Each line read is counted as its length plus one newline byte; doneSize ends
                    // up as the byte offset where the kept data begins.
                    for (int j=0; j<size; j++) {
                      String str = raFile.readLine();
                      if (str != null)
	                byteSize += (str.length() + 1);
                      doneSize = byteSize;
		      raFile.seek(doneSize);
		    }

                    // Create a buffer according to the amount of data that needs to be transferred.
                    byte[] original = new byte[(int)fSize - doneSize];

                    // File copying to a temp file goes here!
                    tempFile = new File(fileName + ".tmp");
                    tempFile.createNewFile();
		    RandomAccessFile tmpRAFile = new RandomAccessFile(tempFile, "rw");
		    raFile.readFully(original);
		    tmpRAFile.write(original, 0, original.length);
                    tmpRAFile.writeBytes(rec.toString());
                    tmpRAFile.close();
                    // The live file is closed before the rename so the temp file can take its
                    // place, and it is then reopened for later writes.
                    raFile.close();

		    // The archived file is now complete.  Copy this back to the original file.
		    tempFile.renameTo(new File(fileName));
		    file = new File(fileName);
		    if (file.exists() == false)
		      file.createNewFile();
		    raFile = new RandomAccessFile(file, "rw");
                    original = null;
                    tmpRAFile = null;
                  } else {
		    // No file wrapping needed, plain old file write now.
		    raFile.seek(raFile.length());
                    raFile.writeBytes(rec.toString());
                  }
  		} catch (IOException ioe) {
		  try {
		     PatchProLog log = PatchProLog.getInstance();
		     log.setLogger(new LogEverything(System.out));
		     log.printStackTrace(this, log.ERROR, ioe);
	          } catch (Exception e1) {
		     System.err.println("ERROR: " + e1.getMessage());
		     e1.printStackTrace();
	          }
		}
	      }

	    } else {
              // The stdout route prints the whole message in one record and ignores the chunking
              // done above.
              StringBuffer rec = new StringBuffer( (new java.util.Date()).toString() + "(" + levelString + ")=> " +
                                from.toString() + " <=" + message);

              // Write the message to stdout.
              System.out.println(rec.toString());
            }
          }
        }
    }

    // The following class members are for the OS Informant Log
    private Log OSSystemLogger = null;

    // The following class members are for log file processing
    private PatchProProperties properties;
    private int logSize;
    private int logLevel;
    private boolean wrap;
    private boolean writeToStdOut;
    private File file;
    private RandomAccessFile raFile;

    private InstallationParameters instParms = null;

    private static final String TRACEOFF = "0";
    private static final String TRACEON  = "1";
    /**
     * This is the default upper limit on the log file size in bytes before old lines are rotated
     * out.
     */
    private static final String DEFAULTLOGSIZE = "50000";

    /*
     * The number of lines to record into a single log record.
     */
    private static final int LINES_PER_RECORD = 5;
}
