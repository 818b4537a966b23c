package com.sun.patchpro.mail;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

//--------------------------------------------------------------------

/**
 * Sends e-mail with the use of /usr/bin/mailx.
 *
 */
public class SunOSMailer implements Mailer {

    //----------
    // Variables
    //----------

    public static final String className = "com.sun.patchpro.mail.SunOSMailer";

    /**
     * PatchProLog is a wrapper for Logger
     */
    PatchProLog log = PatchProLog.getInstance();
    
    /**
     * The PatchPrProperties instance.
     */
    protected PatchProProperties properties = PatchProProperties.getInstance();

    //---------------
    // Support methods
    //---------------

    /**
     * Wraps a value in single quotes so the shell takes it literally.
     */
    private static String shellQuote(String value) {
        // Inside single quotes the shell expands nothing, so each embedded quote becomes '\''
        // (close, escaped quote, reopen). For example, it's becomes 'it'\''s'. A null value
        // becomes the text "null".
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Quotes each whitespace-separated word of the value on its own.
     */
    private static String shellQuoteEach(String values) {
        StringBuffer quoted = new StringBuffer();
        // Splitting on whitespace turns a space-separated recipient string into separate mailx
        // arguments, each quoted on its own. Input with no words yields an empty string.
        StringTokenizer tokens = new StringTokenizer(String.valueOf(values));
        while (tokens.hasMoreTokens()) {
            if (quoted.length() > 0) {
                quoted.append(" ");
            }
            quoted.append(shellQuote(tokens.nextToken()));
        }
        return quoted.toString();
    }

    /**
     * Method to Send mail using /usr/bin/mailx for Solaris.
     *
     * @param subject The Subject line for the e-mail message.
     * @param ccList The CC list of the email list.
     * @param to The email address of the recipients.
     * @param message The message to be mailed.
     *
     * @throws ErrorSendingEmailException If an error occurs when sending the
     *                                    email.
     */
    public void send(String subject, String[] ccList, String to, String message)
                     throws ErrorSendingEmailException {

	//Create a temp file to write out string
	//Generate the actual file path.
	String systemTempDir = "/tmp";
	String sunOSMailerFileName = 
	    systemTempDir + "/" + 
	    className + ".txt";
	
	//Format the date
	DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd@kk:mm:ss:z");
	Date currentTime = new Date(System.currentTimeMillis());
	// The timestamp goes after ".txt" and forms the prefix of the temporary file name, e.g.
	// com.sun.patchpro.mail.SunOSMailer.txt2004.05.01@13:05:09:PST followed by random digits. kk counts hours 1-24.
	sunOSMailerFileName += fmt.format(currentTime);
        String mailCcList = "";

	//Get cclist as string
	if (ccList.length > 0 ) {
	    StringBuffer strBuffCcList = new StringBuffer();

	    //Now append each item to string buffer.
	    for (int i = 0; i < ccList.length; i++) {
		if (i > 0) {
		    strBuffCcList.append(",");
		}
		strBuffCcList.append(ccList[i]);
	    }

	    //Convert to String
	    mailCcList = strBuffCcList.toString();
	}//end of if

	// The file is created here, outside the try below, so a failure at this point leaves nothing
	// for the finally block to delete.
	File file = null;
	try {
	    file = Files.createTempFile(Paths.get(systemTempDir),
		new File(sunOSMailerFileName).getName(), null,
		PosixFilePermissions.asFileAttribute(
		    PosixFilePermissions.fromString("rw-------"))).toFile();
	    sunOSMailerFileName = file.getPath();
	} catch (IOException ioException) {
		log.println(this, PatchProException.ERROR,
		    "Error: IOException.\n" +
		    ioException.getMessage());
		ioException.printStackTrace();
		throw new ErrorSendingEmailException(ioException.toString());
	} //end of catch
	
	// FileOutputStream truncates any existing file of the same name before the message is written.
	PrintWriter co = null;
	try {
	    co = new PrintWriter(
	            new FileOutputStream(sunOSMailerFileName));
	} catch (FileNotFoundException fnfException) {
	    log.println(this, PatchProException.ERROR,
		"Error: File Not found.\n" +
		fnfException.getMessage());
	    fnfException.printStackTrace();
	    throw new ErrorSendingEmailException(fnfException.toString());
	}//end of catch

	// The message must be written and the writer closed before mailx reads the file through the
	// redirection.
	co.println(message);
	co.close();
	
	String mailCmdStr =
	    "/usr/bin/mailx " +
	    "-s " +  shellQuote(subject) +
	    " " +
	    "-c " +
	    shellQuote(mailCcList) +
	    " " +
	    shellQuoteEach(to) + 
	    " " +
	    "< " + shellQuote(sunOSMailerFileName);	
	log.println(this, PatchProException.DEBUG,
	        "com.sun.patchpro.mail.SunOSMailer: mailCmdStr: " 
		+ mailCmdStr);
	
	// Running through sh -c is what makes the quoting and the "<" redirection take effect; exec of
	// the bare string would split on spaces and pass "<" literally.
	String args[] = { "/usr/bin/sh", "-c", mailCmdStr };
	
        Runtime runtime = Runtime.getRuntime();
	Process process = null;
	try {
	    process = runtime.exec(args);
            // This blocks until the shell exits. The exit status is not read, so only a failed
            // launch or an interrupt raises an error here.
            process.waitFor();
	} catch (IOException ioException) {
	    log.println(this, PatchProException.ERROR,
	        "Error: with runtime.exec.\n" +
		ioException.getMessage());
	    ioException.printStackTrace();
	    throw new ErrorSendingEmailException(ioException.toString());
	} catch (InterruptedException intrException) {
	    log.println(this, PatchProException.WARNING, "Warning: E-Mail may not " +
	        "have been sent since the process " +
		"spawned to send e-mail was interrupted.");
	    intrException.printStackTrace();
	    throw new ErrorSendingEmailException(intrException.toString());
	} finally {
            // Runs on success and on both failure paths, so the temporary file is removed once the
            // process has finished or could not start.
            file.delete();
	}//end of finally

	return;
    }//end of method
}//end of class
