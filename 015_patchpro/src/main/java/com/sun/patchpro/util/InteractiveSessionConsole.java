package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
* This class is used to capture subprcess outputs to STDERR and STDOUT
* the subprocess is the host machine which hosts the interactive session
*/

public class InteractiveSessionConsole extends Thread {
	
	protected static final int BUFFERSIZE=256;
	// holds the sub process out and error 
	private BufferedReader subProcessStdOut;
	private BufferedReader subProcessStdErr;
	
	// handle to interactive session which made this console
	private InteractiveSessionPrtl interactiveSession;
	
	// session output buffers
	private ByteArrayOutputStream sessionBaos;
	private ByteArrayOutputStream sessionSummaryBaos;
	
	// expected session list
	private Vector expectSessionList;
	private ExpectSession eS;
	private PatchProProperties properties;
	
	/**
	* Basic constructor for the Interactive Session Console class 
	*/
	public InteractiveSessionConsole(InteractiveSessionPrtl interactiveSession)  {
		this.interactiveSession=interactiveSession;
		log=PatchProLog.getInstance();
		properties = PatchProProperties.getInstance();
		// set debug flag
		this.debug = properties.getProperty("patchpro.debug", "false").equals("true");
		
	}

	/**
	 * Polls the session's stdout and stderr every 100 ms. Each chunk is added to both session
	 * buffers, and any expect patterns found in it are answered, until the session asks it to
	 * stop.
	 */
	public void run() {
		try {
			this.expectSessionList = interactiveSession.getExpectSessionList();
			
			// The readers and buffers are fetched when the thread runs, not in the constructor, so
			// the session must have set them before start().
			this.subProcessStdOut = interactiveSession.getStdInputReader();
			this.subProcessStdErr = interactiveSession.getStdErrorReader();
			this.sessionBaos=interactiveSession.getArrayOutputStream();
			this.sessionSummaryBaos=interactiveSession.getSessionArrayOutputStream();
		
			while(true) {
				// sleep for a 100 mil secs betwn ever poll
				sleep(100);
				System.gc();
				if(interactiveSession.getTerminateStatus()==true) {
					if(this.debug) 
						System.out.println("*** Request to terminate Interactive Session Console detected ***");
					break;
				}
				if(subProcessStdOut.ready()) {
					// A chunk read from stdout is followed by the stderr chunk if both are ready
					// in the same poll.
					int n = subProcessStdOut.read(charBuffer);
					// Only the characters actually read become the string. The buffer is cleared
					// after each poll so that old text does not show up in the next one.
					currentLine = new String(charBuffer, 0, Math.max(n, 0));
				} 
				if(subProcessStdErr.ready()) {
					int n = subProcessStdErr.read(charBuffer);
					currentLine = currentLine + new String(charBuffer, 0, Math.max(n, 0));
				}
				for(int i=0;i<BUFFERSIZE;i++) {
					charBuffer[i]='\0';
				}
				if(currentLine==null || currentLine.length()==0) 
					continue;
								
				if(this.debug) System.out.print(currentLine);
				
				this.sessionBaos.write(currentLine.getBytes(),0,currentLine.length());
				this.sessionSummaryBaos.write(currentLine.getBytes(),0,currentLine.length());
				
				for(int i=0;i<this.expectSessionList.size();i++) {
					eS =(ExpectSession)this.expectSessionList.elementAt(i);
					// The pattern is matched only inside a single chunk, so a pattern split across
					// two reads is not seen. An empty response means watch without answering.
					if(currentLine.indexOf(eS.getPattern())!=-1 && !eS.getResponse().equals("")) {
						try {
							this.interactiveSession.send(eS.getResponse());
						} catch(InteractiveSessionException e) {
						}

					}
				}
				// reset for the next poll
				currentLine ="";
			} // while condition
		} catch(Exception e) {
			log.printStackTrace(this,2, e);
			System.err.println("Error: "+e.getMessage());
		}					
	}
	private boolean debug = false;
	private PatchProLog log;
	private String currentLine="";
	private char[] charBuffer= new char[BUFFERSIZE];
}
