package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

/**
 * Runs an external command and exposes its stdout, stderr and stdin through the session streams,
 * with a console thread copying output into the byte arrays.
 */
public class CommandSession extends InteractiveSessionPrtl {
	
	private static final int INPUTBUFFERSIZE = 64000; 

	public CommandSession() {
		log = PatchProLog.getInstance();
	}
	
	public void start(String command) throws InteractiveSessionException { 

		try {
			
			// The command is split on whitespace only, so an argument cannot contain spaces and
			// quote characters are passed through literally.
			StringTokenizer st = new StringTokenizer(command);
			String[] cmdArray = new String[st.countTokens()];
			for ( int i = 0; i < cmdArray.length; i++ ) {
				cmdArray[i] = st.nextToken();
			}
			log.println(this, 7, "Command to execute: \""+ command+"\"");
			
			runtime = Runtime.getRuntime();
			process = runtime.exec(cmdArray);
			
			// process's stdout becomes this class input
			setStdInputReader(new BufferedReader(new InputStreamReader(process.getInputStream()), INPUTBUFFERSIZE));
			
			setStdErrorReader(new BufferedReader(new InputStreamReader(process.getErrorStream()), INPUTBUFFERSIZE));
			
			setOutPutStreamWriter(new OutputStreamWriter(process.getOutputStream()));
			
			// Create an empty byte array to retrieve session content from InteractiveSessionConsole Thread
			setArrayOutputStream(new ByteArrayOutputStream());
			
			// Create an empty byte array to retrieve all session content
			setSessionArrayOutputStream(new ByteArrayOutputStream());
			
			// pass control to InteractiveSessionConsole Object which encapsulates a Console specific interaction
			interactiveSessionConsole = new InteractiveSessionConsole(this);
			interactiveSessionConsole.start();

			/* Give the interactiveSessionConsole thread time to get going before returning */
		    waitfor(5000);
		} catch (IOException e) {
			// Any failure tears down the partly built session, including the console thread and
			// process, before being rethrown as InteractiveSessionException.
			cleanup();
			log.printStackTrace(this, 2, e);
			throw new InteractiveSessionException(e.getMessage());
		} catch (Exception e) {
			cleanup();
			log.printStackTrace(this, 2, e);
			throw new InteractiveSessionException(e.getMessage());
		}
	}

	/**
	 * Order matters: the terminate flag is set first so the console thread can leave its loop,
	 * then the join lets it finish before its streams are closed.
	 */
	public void cleanup() {
		setTerminateStatus();
		
		// Add a join to the InteractiveSessionConsole thread to ensure that it can make use of
		// a session object public variable before the session object is closed down.
        if (interactiveSessionConsole != null) {
            try {
                interactiveSessionConsole.join();
            } catch (InterruptedException e) {
            }
        }
        
		/* Ensure process are destroyed before GC does it.*/
		if ( process != null) {
			// stop() sleeps 5000 ms before destroying the process, so cleanup takes at least five
			// seconds whenever a process exists.
			stop();
		}
		closeStdInputReader();
		closeStdErrorReader();
		closeOutPutStreamWriter();
		if ( runtime != null) {
			runtime.gc();
		}
		System.gc();
	}

	/**
	 * Force process to end immediately.
	 */
	public void stop() {
		if ( process != null) {
			try {
				/* Stop process only after delaying to allow for some dust to settle */
				Thread.sleep(5000);
				// If the process has not exited yet, exitValue() throws and the return value is
				// set to -9999 instead.
				process.destroy();
				// exitValue() will throw IllegalThreadStateException if process has not terminated
				setReturnValue(process.exitValue());
				process = null;
			} catch (Exception e) {
				process = null;
				System.gc();
				
				/* No exit value could be obtained, so fall back to the unset marker value */
				setReturnValue(-9999);
				
			}
		}
	}
	
	private void setReturnValue(int i) {
		returnValue = i;
	}
	
	public int getReturnValue() {
		return returnValue;
	}
	
	private Runtime runtime = null;
	private Process process = null;
	InteractiveSessionConsole interactiveSessionConsole = null;
	PatchProLog log = null;
	/**
	 * -9999 means no exit value was obtained, either because stop() never ran or because
	 * exitValue() failed.
	 */
	int returnValue = -9999; /* Set arbitrary value so we can be sure that exitValue was actually set */
	
	/**
	 * Throws NullPointerException after stop() has cleared process, and
	 * IllegalThreadStateException while the process is still running.
	 */
	public int getProcessExitValue() throws java.lang.IllegalThreadStateException {
		return process.exitValue();
	}

}
