/*
 * Runs an external command as a child process, wires its standard output, error and input to the
 * inherited session readers and writer, and starts a console thread on this session. start() must
 * come first. cleanup() ends the session: it sets the terminate status, joins the console thread,
 * destroys the process through stop() and closes the streams. The exit value, or -9999 when none
 * was obtained, is kept for getReturnValue().
 */
package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

public class CommandSession extends InteractiveSessionPrtl {
    
    /**
     * Size, in characters, of the buffers for the stdout and stderr readers.
     */
    private static final  int  INPUTBUFFERSIZE      = 64000; 
    
    public CommandSession() {
	log                                     = PatchProLog.getInstance();
    }
    
    /**
     * Starts an interactive command session.

     * @param command a shell command to be executed
     * @throws InteractiveSessionException if an error occurs
     */
    public void start(String command) throws InteractiveSessionException {
	try {
	    //Parse the command line into a list of strings space separated
	    StringTokenizer t = new StringTokenizer(command);
	    // StringTokenizer splits on whitespace only, so quotes are not honoured: echo "a b" yields
	    // the three arguments echo, "a and b".
	    String[] args   = new String[t.countTokens()];
		
	    for (int i = 0; i < args.length;i++ ){
		args[i] = t.nextToken();			
	    }
			
	    log.println(this, 7,
			"Command to execute: \""+command+"\"");
			

	    runtime                             = Runtime.getRuntime();
	    // exec(String[]) starts the program directly with no shell, so pipes or redirections in
	    // the command reach it as plain arguments.
	    process                             = runtime.exec(args);


	    // getInputStream() is the child's standard output; getOutputStream() below feeds the
	    // child's standard input.
	    setStdInputReader(new BufferedReader(
		new InputStreamReader(process.getInputStream()),INPUTBUFFERSIZE));
         
	    setStdErrorReader(new BufferedReader(
		new InputStreamReader(process.getErrorStream()),INPUTBUFFERSIZE));
	    setOutPutStreamWriter(new OutputStreamWriter(
		process.getOutputStream()));
             
	    setArrayOutputStream(new ByteArrayOutputStream());
	    setSessionArrayOutputStream(new ByteArrayOutputStream());
             
	    interactiveSessionConsole = new InteractiveSessionConsole(this);
  	    interactiveSessionConsole.start();
		
	    waitfor(5000);

	} catch (java.io.IOException e) {
	    cleanup();
	    log.printStackTrace(this, 2, e);
	    throw new InteractiveSessionException(e.getMessage());				
	} catch (Exception e) {
	    // Any failure tears down what was already set up before rethrowing; cleanup() checks each
	    // part for null.
	    cleanup();
	    log.printStackTrace(this, 2, e);
	    throw new InteractiveSessionException(e.getMessage());						
	}
    }
    
    public void cleanup() {
	
	setTerminateStatus();
	if (interactiveSessionConsole != null) {			 
	    try { 	
		// join has no timeout, so cleanup blocks until the console thread ends; an interrupt just
		// skips the wait.
		interactiveSessionConsole.join();
	    } catch (InterruptedException e) {
	    }
	}
		
	if (process != null) {
	    stop();
	}

        closeStdInputReader();
        closeStdErrorReader();
        closeOutPutStreamWriter();
        if (runtime != null) 
            runtime.gc();	   
	System.gc();
   }

	
    /** Waits, then destroys the process and records its exit value. */
   public void stop() {
		
        if (process != null) {
	    try {
		// Each call with a live process sleeps 5 seconds before destroying it.
		Thread.sleep(5000);
		process.destroy();
		// exitValue throws if the destroyed process has not exited yet; the catch then records
		// -9999.
		setReturnValue(process.exitValue());
		process = null;
	    } catch (Exception e) {
		process                         = null;
		System.gc();
		setReturnValue(-9999);
	    }
         }      
    } 

    private void setReturnValue(int value) {
	returnValue                             = value;
    }


    public int getReturnValue() {
	return returnValue;
    }
	

    /** runtime to execute a shell command */
    private Runtime runtime                     = null;
    
    /** process object */
    private Process process                     = null;

    /** interactive console */
    InteractiveSessionConsole interactiveSessionConsole = null;

    /** logging */
    PatchProLog log                             = null;

    /** Process return value */
    int returnValue                             = -9999;

}
