/*
 * Runs /usr/bin/telnet against a host as a child process, passes its output, error and input
 * streams to the inherited session methods, and starts an InteractiveSessionConsole thread on this
 * object before driving the login dialogue. connect must succeed before disconnect is used. In
 * connect, any exception, including those it throws itself, is caught, resources are released
 * through cleanup, and the error is rethrown as an InteractiveSessionException that keeps only the
 * message. cleanup sets the terminate status, waits a bounded time for the console thread, drops
 * the streams and destroys the process.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/** TelnetSession provides an interface to run telnet command on localhost to
 * a remote hosts.
 *  Currently only supports Sun Solaris platforms.
 *
 */

public class TelnetSession extends InteractiveSessionPrtl
{

  /** Telnet executable
   */

  private final static String COMMAND = "/usr/bin/telnet";

  /** Telnet login prompt
   */

  private final static String PATTERN_LOGIN = "ogin:";

  /** Telnet login information
   */
  private final static String PATTERN_LOGIN_INFO = "Sun Microsystems";

  /** Telnet password prompt
   */

  private final static String PATTERN_PASSWORD = "Password"; 

  /** The Input buffer size
   */

  private static final int INPUTBUFFERSIZE = 32000;
  
  /** Process instance
   */

  private Process                  process                 = null;

  /** InteractiveSessionConsole instance.
   */

  private InteractiveSessionConsole interactiveSessionProcess = null;

  /** Runtime instance
   */

  private Runtime runtime = null;

  /** Command plus command options
   */

  String rmCmd[] = new String[3];
  
  /** The global handler for the PatchProLog instance.
   */

  private PatchProLog log = PatchProLog.getInstance();

  
  //----------------------------------------------------------
  // Instance methods.
  //----------------------------------------------------------

  /** TelnetSession constructor
   */
  
  public TelnetSession()
  {
  }

  //----------------------------------------------------------
  /* Open a telnet session with a remote host */

  public void connect( String host, 
                       String username, 
                       String password )
    throws InteractiveSessionException
  {


    rmCmd[0] = COMMAND;
    rmCmd[1] = new String("-r");
    rmCmd[2] = host;

    // The password is never logged; only a fixed mask appears, while the host and username are
    // written in clear at level 7.
    log.println(this, 7,
                "Command: \"" + rmCmd[0] + "\", " +
                "Command options: \"" + rmCmd[1] + "\", " +
                "Host: \"" + rmCmd[2] + "\", " +
                "Username: \"" + username + "\", " +
                "Password: \"" + "********" + "\"");


    try 
    {
      runtime = Runtime.getRuntime();

      // construct telnet command
      process = runtime.exec(rmCmd);

      // Both readers wrap the child's streams with a 32000-character buffer, and all streams are
      // set before the console thread is created with this object.
      setStdInputReader(
                  new BufferedReader(
                          new InputStreamReader (process.getInputStream()),
                          INPUTBUFFERSIZE)); 
 
      setStdErrorReader(
                  new BufferedReader(
                          new InputStreamReader(process.getErrorStream()),
                          INPUTBUFFERSIZE));

      setOutPutStreamWriter(
                  new OutputStreamWriter(process.getOutputStream()));

      setArrayOutputStream( new ByteArrayOutputStream() );

      setSessionArrayOutputStream( new ByteArrayOutputStream() );


      interactiveSessionProcess = new InteractiveSessionConsole(this);
      interactiveSessionProcess.start();

      // Matching "ogin:" accepts both a "login:" and a "Login:" prompt; a false result within
      // 15000 ms ends the attempt.
      if (!waitfor(PATTERN_LOGIN, 15000))
      {
        throw new InteractiveSessionException 
                                  ( "Cannot establish connection to " +
                                    "\"" + host + "\"." +
                                    " Verify that " + "\"" + host + "\"" +
                                    " is accessible within your network " +
                                    "environment.");
      }
  
      // Each reply ends in a carriage return, and each step has its own 15000 ms limit, so a full
      // login can take up to 45 seconds before failing.
      if ( !expectedResponse((username + "\r"), 
                            PATTERN_PASSWORD,
                            15000 ))

      {
        throw new InteractiveSessionException 
                                  ( "Cannot establish connection to " +
                                    "\"" + host + "\"" +
                                    " Was not prompted for password.");
      }
           
      // Login counts as successful only if the text after the password contains
      // PATTERN_LOGIN_INFO, so a banner without it is reported as a failed login.
      if ( !expectedResponse((password + "\r"),
                            PATTERN_LOGIN_INFO,
                            15000 ))
      {
        throw new InteractiveSessionException
                                  ( "Cannot establish connection to " +
                                    "\"" + host + "\"" +
                                    " Login failed.");
      }
    } 

    catch (Exception e)
    {
      // cleanup runs before the rethrow so the telnet process and console thread do not outlive a
      // failed connect; the original exception type is lost, and its message may be null.
      cleanup();
      throw new InteractiveSessionException(e.getMessage());   
    }
  }

  //----------------------------------------------------------
  /* Close a telnet session with a remote host */

  public void disconnect ()
    throws InteractiveSessionException
  {
    // The fixed 5000 ms pause comes before sending exit, which ends with a carriage return like
    // the login replies.
    waitfor(5000);
    send("exit\r");
    cleanup();
  }

  //----------------------------------------------------------
  /* Perform house keeping stuff, i.e. release resources. */

  private void cleanup ()
  {
    this.setTerminateStatus();

    if (interactiveSessionProcess != null)
    {
      try
      {
        // The join waits at most 120000 ms (two minutes); an interrupt just ends the wait early
        // and cleanup continues.
        interactiveSessionProcess.join(120000L);
      }
      catch (InterruptedException e)
      {
        // Ignore.
      }
    }

    System.gc();

    setStdInputReader(null);
    setStdErrorReader(null);
    setOutPutStreamWriter(null);

    // The null check covers cleanup after a connect that failed before exec returned a process.
    if (process != null)
    {
      process.destroy();
    }

    if (runtime != null)
    {
      runtime.gc();
    }

    return;
  }
}
