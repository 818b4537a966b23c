package com.sun.patchpro.util;

import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TelnetSession extends InteractiveSessionPrtl {

    // telnet command
    private static final String
	    COMMAND = "/usr/bin/telnet"; 	// telnet fully qualified pathname

  // Expect string for the login prompt
    private static final String   
	PATTERN_LOGIN = "ogin:";

    // Expect string for the username prompt
    private static final String   
	PATTERN_USERNAME = "Username";

    // Expect string for the login information on Solaris
    private static final String   
	PATTERN_LOGIN_INFO = "Sun Microsystems";

    // Expect string for the password prompt
    private static final String   
	PATTERN_PASSWORD = "Password";

    /**
     * Buffer size in characters, used for both the output and error readers.
     */
    private static final int INPUTBUFFERSIZE = 32000;
    

    /**************************************************************
     *  Default constructor
     ***************************************************************/
    public TelnetSession() {
	// If the log file cannot be set up, the error is ignored and the default logger stays.
	try {
	    String log_file = PatchProProperties.getInstance().getProperty(
									   "patchpro.log.file", "system" );
	    log.setLogger(new ApplicationLog(log_file));
	}
	catch (Exception ex) {
	}
    }

    /****************************************************************
     * <p>
     * 
     * Connect to a remote host using telnet protocol.
     *
     * This method will use the telnet protocol to open a telnet
     * session to the specified host.
     *
     * @param	host				remote host name or IP address
     * @param	username			remote host username
     * @param	password			remote host password
     *
     ***************************************************************/
    public void connect(String host,
			String username,
			String password) 
      throws InteractiveSessionException {
	
	// A null host is rejected, and so is one starting with "-", so that telnet cannot read it as
	// an option.
	if (host == null || host.startsWith("-"))
	    throw new InteractiveSessionException (
	      "Invalid host name \"" + host + "\".");

	rmCmd[0] = COMMAND;
	rmCmd[1] = "-r";
	rmCmd[2] = host;

	// The password is never written to the log, only asterisks.
	log.println(this, 7,
		    "Command: \"" + rmCmd[0] + "\", " +
		    "Command options: \"" + rmCmd[1] + "\", " +
		    "Host: \"" + rmCmd[2] + "\", " +
		    "Username: \"" + username + "\", " +
		    "Password: \"*****\"");

	try {
	    runtime = Runtime.getRuntime();
	    process = runtime.exec(rmCmd);
	    setStdInputReader(new BufferedReader (
	      new InputStreamReader(process.getInputStream()), INPUTBUFFERSIZE));
	    setStdErrorReader(new BufferedReader (
	      new InputStreamReader(process.getErrorStream()), INPUTBUFFERSIZE));
	    setOutPutStreamWriter(new OutputStreamWriter(process.getOutputStream()));
	  
	    setArrayOutputStream(new ByteArrayOutputStream());
	    setSessionArrayOutputStream(new ByteArrayOutputStream());

	    interactiveSessionProcess = new InteractiveSessionConsole(this);
	    interactiveSessionProcess.start();
	   
	    // "ogin:" matches both "login:" and "Login:". The "Username" prompt is waited for only if
	    // no login prompt came within 15 seconds, so reaching the failure can take up to 30
	    // seconds.
	    if (!waitfor(PATTERN_LOGIN, 15000) && 
		!waitfor(PATTERN_USERNAME, 15000))
		throw new InteractiveSessionException (
		  "Cannot establish connection to \"" + host +
		  "\". Verify that \"" + host + "\" is accessible within your network environment.");

	    // The username is sent with a carriage return, and a password prompt must follow within 15
	    // seconds.
	    if (!expectedResponse(username + "\r", PATTERN_PASSWORD, 15000))
		    throw new InteractiveSessionException (
			"Cannot establish connection to \"" + host + "\"" +
			" Was not prompted for password.");
		    
	    send(password + "\r", 5000);
	}
	catch(Exception e) {
	    // Stops the reader thread and the telnet process before rethrowing, so a failed attempt
	    // leaves neither behind.
	    cleanup();
	    throw new InteractiveSessionException(e.getMessage());	
	}

    } // connect
           
    /****************************************************************
     * <p>
     * 
     * Disconnect from a remote host
     *
     * This method will close the connection to the remote host.
     *
     ***************************************************************/
    public void disconnect() throws InteractiveSessionException {

	waitfor(5000);
	
	try {
	    send("exit\r");
	}
	catch (Exception e) {	// also a session disconnected before, which has no writer left
	}

	cleanup();

    } // disconnect

    private void cleanup() {
	// The terminate status is set before the join so the console thread can finish. The streams
	// are cleared and the process destroyed only after that wait.
	setTerminateStatus();

	if (interactiveSessionProcess != null) {
	    try {
		interactiveSessionProcess.join(120000L); // wait for 2 minutes max.
	    } catch (InterruptedException ex) {
	    }
	}
	
	System.gc();

	setStdInputReader(null);
	setStdErrorReader(null);
	setOutPutStreamWriter(null);
	if (process != null)
	    process.destroy();

	if (runtime != null)
	runtime.gc();

    }

    /***********************************************************
     * <p>
     * 
     * TelnetSession Factory
     * 
     ***************************************************************/
    public static TelnetSession getInstance(String host,
					    String username,
					    String password) {
	TelnetSession telnetSession = null;
	int tries = 0;
	int maxtries = 10;
	boolean debug = false;

	try {
	    String debug_val = PatchProProperties.getInstance().getProperty("patchpro.debug");
	    if ("true".equals(debug_val)) {
		debug = true;
	    }
	}
	catch (Exception ex) {
	}

	// Each attempt uses a new session, because a failed connect has already cleaned up its own.
	// After each failure the loop sleeps 20 seconds, even after the tenth. Ten failures return
	// null, so callers must check for it.
	while (true) {
	    try {
		telnetSession = new TelnetSession();
		telnetSession.connect(host, username, password);
		break;
	    }
	    catch (Exception e) {
                System.gc();
		// failed to connect to server
		tries++;
		if (debug) {
		    System.out.println("Number of attempts to connect to host: "
				       + host + " is " + tries);
		}

		// sleep for 20 seconds
		try {
		    Thread.sleep(20000);
		}
		catch (InterruptedException ex) {
		}

		if (tries >= maxtries) {
		    if (debug) {
			System.out.println("Number of attempts (" + tries + ") " +
					   "to connect to host " + host + " has been exceeded.");
		    }
		    return null;
		}
	    }
	} // outer while

	return telnetSession;

    } // getInstance

    private Process process = null;

    private InteractiveSessionConsole interactiveSessionProcess = null;

    private Runtime runtime = null;

    String rmCmd [] = new String[3];

    private PatchProLog log = PatchProLog.getInstance();

} // TelnetSession
