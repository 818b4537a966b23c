package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

/**
 *  This class launches a command line process in an interactive session.
 * This way allows to interact with a process during its execution.
 *
 */
public class CommandSession extends InteractiveSessionPrtl {

    /**
     *  This method launches a process with the command specified and starts a thread to monitor
     *  the session and respond to requests during execution if any.
     * @param command Command to execute in an interactive session
     *@exception throws InteractiveSessionException
     */
    public void start( String command) throws InteractiveSessionException {

       try{
            //  get all the tokens and put them into an array
            StringTokenizer st = new StringTokenizer(command);
            String[] cmdArray = new String[st.countTokens()];

            for (int i=0; i < cmdArray.length; i++) {
                cmdArray[i] = st.nextToken();
                log.println(this, 7, "Command to execute: \"" + cmdArray[i] +"\"");
            }
            // Get the runtime enviroment.
            runtime = Runtime.getRuntime();
            process = runtime.exec(cmdArray);

            setStdInputReader(new BufferedReader(new InputStreamReader(process.getInputStream()), INPUTBUFFERSIZE));
            setStdErrorReader(new BufferedReader(new InputStreamReader(process.getErrorStream()), INPUTBUFFERSIZE));
            setOutPutStreamWriter(new OutputStreamWriter(process.getOutputStream()));
            setArrayOutputStream(new ByteArrayOutputStream());
            setSessionArrayOutputStream(new ByteArrayOutputStream());
            // The console thread reads the process output into the buffers set just above, so it
            // has to start after them.
            interactiveSessionConsole = new InteractiveSessionConsole(this);
            interactiveSessionConsole.start();
            // Gives the process 10 seconds to produce output before the caller goes on to read the
            // session messages.
            waitfor(10000);
        }
        catch (IOException e) {
            cleanup(); //make sure to cleanup
            log.printStackTrace(this, 2,e);
            throw new InteractiveSessionException(e.getMessage());

        } catch ( Exception e ) {
           cleanup(); //make sure to cleanup
           log.printStackTrace(this, 2,e);
           throw new InteractiveSessionException(e.getMessage());
        }
    }

    /**
     * Cleanup system resources and wait for the Console thread to end
     */
     public void cleanup() {
        setTerminateStatus();
        if ( interactiveSessionConsole != null ) {
            try {
                interactiveSessionConsole.join();
            }catch(InterruptedException e) {}
        }
        if (process != null) {
            stop();
        }
        //Cleanup
        closeStdInputReader();
        closeStdErrorReader();
        closeOutPutStreamWriter();
        if (runtime != null) {
            runtime.gc();
        }
        // force garbage collection to clean up resources
        System.gc();

    }

  /**
   * Tell me when the process is done . Stop it after 5 seconds
   */
  public void stop() {
       if ( process !=null ) {
          try{
              Thread.sleep(5000);
              process.destroy();
              setReturnValue(process.exitValue());
              process = null;
          }catch (Exception e) {
              process = null;
              System.gc();
              setReturnValue(-9999);
          }

      }
  }

  private void setReturnValue(int value) {
      returnValue = value;
  }

  public int getReturnValue() {
      return returnValue;
  }

  ///*******Local data Members*******///

  private Runtime               runtime  = null;
  private Process               process  = null;
  InteractiveSessionConsole     interactiveSessionConsole = null;
  PatchProLog                   log = null;
  private static final int      INPUTBUFFERSIZE   = 64000;
  int                           returnValue       = -9999;


  /*
   * {@inheritDoc}
   */
  public int getProcessExitValue() throws IllegalThreadStateException {
     // Throws NullPointerException after stop has cleared the process.
     return process.exitValue();
  }

 /**
  * Constructor
  */
 public CommandSession() {
     log = PatchProLog.getInstance();
 }

}
