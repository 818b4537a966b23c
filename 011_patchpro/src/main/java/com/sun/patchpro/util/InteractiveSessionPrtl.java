/*
 * Drives an interactive child process by watching its output. Subclasses such as CommandSession
 * supply readers for the process output, a writer to its input, and two byte buffers that a
 * console thread fills. The timed send and expectedResponse clear the per-request buffer, write,
 * then poll it every 100 ms until output appears, a pattern shows up or output stops growing.
 * expect and expectRemove keep a list of pattern and reply pairs keyed on exact pattern text.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.GregorianCalendar;
import java.util.Vector;

public abstract class InteractiveSessionPrtl implements InteractiveSession  {

	protected static final String CR = "\r";
	protected static final String NL = "\n";
	
	/**
	 * Debug mode is on only when patchpro.debug is exactly "true"; a missing property counts as
	 * "false".
	 */
	public InteractiveSessionPrtl() {
		log = PatchProLog.getInstance();
		properties = PatchProProperties.getInstance();
		debug = properties.getProperty("patchpro.debug", "false").equals("true");
	}
	
	/**
	 * Writes and flushes at once without clearing the buffer or waiting, so earlier output stays
	 * visible; the writer must already be set.
	 */
	public void send(String message) throws InteractiveSessionException {
		try {
			writer.write(message);
			writer.flush();
		} catch ( IOException e ) {
			throw new InteractiveSessionException("Communication to the remote host failed.", e);
		}
		return;
	}

	public void send(String message, int timeoutSure) throws InteractiveSessionException {
		try {
			// Clearing first means the waits below see only output produced after this message.
			resetBuffer();
			writer.write(message);
			writer.flush();
			/* Let sufficient time elapse for process to respond to our request */
			long deadline = System.currentTimeMillis() + timeoutSure;
			while ( byteArray.size() == 0 && System.currentTimeMillis() < deadline ) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new InteractiveSessionException("Interactive Session Interrupted", e);
				}
			}
			/* Now wait until process is quiesced, or no change is observed in what it outputs
			   over the milliseconds indicated in timeoutSure
			*/
			waitUntilQuiesed(timeoutSure);
			return;
		} catch ( IOException e ) {
			throw new InteractiveSessionException("Communication to the remote host failed.", e);
		}
	}

	public boolean waitfor(String string) {
		return waitfor(string, 5000);
	}

	/**
	 * Polls the per-request buffer every 100 ms until the text appears, or returns false once the
	 * timeout passes. The buffer is searched from its last reset, so output from before the latest
	 * request can also match.
	 */
	public boolean waitfor(String string, int timeout) {
		boolean result = false;
		int timeCountable = 0, currentCharacterPosition = 0;
		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar end = new GregorianCalendar();
		end.add(GregorianCalendar.MILLISECOND, timeout);
		while ( now.before(end) ) {
			/* Check for presence of target string */
			if ( byteArray.toString().indexOf(string) != -1 ) {
				result = true;
				System.gc();
				break;
			} else {
				/* String not found - sleep and try again till timeout expires */
				try {
					Thread.sleep(100);
					System.gc();
				} catch (Exception e) {	}
			}
			now = new GregorianCalendar();
		}
		
		return result;
	}

	/**
	 * Plain sleep; an interrupt is logged and the method returns early.
	 */
	public void waitfor(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch ( InterruptedException e ) {
			log.printStackTrace(this, 2, e);
		}
	}

	public boolean expectedResponse(String reply, String expect) {
		return expectedResponse(reply, expect, 5000);
	}

	/**
	 * Waits in two stages, each given the full timeout: first for any output, then for the
	 * expected text. With 5000 ms, a call can take about ten seconds. A send failure also yields
	 * false.
	 */
	public boolean expectedResponse(String reply, String expect, int timeout) {
		try {
			resetBuffer();
			send(reply); 
			/* Loop until reply is received from process */
			long deadline = System.currentTimeMillis() + timeout;
			while ( byteArray.size() == 0) {
				if ( System.currentTimeMillis() >= deadline ) {
					return false;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					System.out.println("Wait process interrupted ...");
					return false;
				}
			}				
			return waitfor(expect, timeout);
		} catch ( InteractiveSessionException e ) {
			return false;
		}
	}

	/**
	 * Registering an existing pattern replaces its reply rather than adding a second entry.
	 */
	public void expect(String input, String reply) {
		for ( int i = 0; i < expectSessionList.size(); i++ ) {
			ExpectSession es = (ExpectSession) expectSessionList.elementAt(i);
			/* Find if session is registered */
			if ( es.getPattern().equals(input) ) {
				/* Session pattern already registered - Update with current response */
				es.setResponse(reply);
				return;
			}
		}
		/* Not found, this is the first time this pattern is being registered */
		expectSessionList.addElement(new ExpectSession(input, reply));
	}


	/**
	 * Removes the first entry whose pattern equals the input; an unknown pattern is only logged.
	 */
	public void expectRemove(String input) {
		int i; 
		for (i = 0; i < expectSessionList.size(); i++ ) {
			ExpectSession es = (ExpectSession) expectSessionList.elementAt(i);
			/* Find if session is registered */
			if ( es.getPattern().equals(input) ) {
				break;
			}
		}
		/* If session not found, return */
		if ( i >= expectSessionList.size() ) {
			log.println(this, 4, "expectRemove(): Session pattern not registered"+input);
			return;
		}
		expectSessionList.removeElementAt(i);
		return;
	}


	/**
	 * Returns output gathered since the latest reset, while getAllSessionMessages reads the
	 * whole-session buffer, which this class never clears.
	 */
	public String getSessionMessages() {
		return byteArray.toString();
	}

	public String getAllSessionMessages() {
		return sessionByteArray.toString();
	}

	protected BufferedReader getStdInputReader() {
		return pStdOut;
	}

	public boolean getTerminateStatus() {
		return terminate;
	}

	/**
	 * One-way flag: nothing here clears it, and CommandSession.cleanup sets it before joining the
	 * console thread.
	 */
	public void setTerminateStatus() {
		terminate = true;
	}

	protected void setStdInputReader(BufferedReader in) {
		pStdOut = in;
	}
	
	protected void closeStdInputReader() {
		try {
			if ( pStdOut != null ) pStdOut.close();
		} catch ( IOException e ) { }
	}

	protected BufferedReader getStdErrorReader() {
		return pStdErr;
	}

	protected void setStdErrorReader(BufferedReader err) {
		pStdErr = err;
	}
	
	protected void closeStdErrorReader() {
		try {
			if ( pStdErr != null ) pStdErr.close();
		} catch ( IOException e ) {}
	}

	protected ByteArrayOutputStream getArrayOutputStream() {
		return byteArray;
	}
	
	protected void setArrayOutputStream(ByteArrayOutputStream out) {
		byteArray = out;
	}

	protected ByteArrayOutputStream getSessionArrayOutputStream() {
		return sessionByteArray;
	}
	
	protected void setSessionArrayOutputStream(ByteArrayOutputStream out) {
		sessionByteArray = out;
	}

	protected void setOutPutStreamWriter(OutputStreamWriter osw) {
		writer = osw;
	}
	
	protected void closeOutPutStreamWriter() {
		try {
			if ( writer != null ) writer.close();
		} catch ( IOException e ) {	}
	}

	protected Vector getExpectSessionList() {
		return expectSessionList;
	}

	/* private Methods */
	
	private void resetBuffer() {
		byteArray.reset();
	}

	/**
	 * Sleeps a tenth of timeoutSure per round and counts rounds in which the buffer size did not
	 * change, stopping at ten, consecutive or not. With 2000 ms, each round lasts 200 ms, so the
	 * call takes at least 2000 ms.
	 */
	private void waitUntilQuiesed(int timeoutSure) {
		int timeCountable = 0, currentCharacterPosition = 0;
		while ( true ) {
			int size = byteArray.size();
			waitfor(timeoutSure/10);
			/* Count the intervals in which the output did not grow */
			if ( size == byteArray.size()) {
				timeCountable++;
			}
			if ( timeCountable == 10) {
				break;
			}
		}
		return;
	}

	/* Private Members */
	
	private BufferedReader pStdOut = null;
	private BufferedReader pStdErr = null;
	private ByteArrayOutputStream byteArray = null; // Stream used by InteractiveSessionConsole Thread to send session content
	private ByteArrayOutputStream sessionByteArray = null; // Stream used by InteractiveSessionConsole Thread to send all session content
	private Process process = null;
	private OutputStreamWriter writer = null;
	private Vector expectSessionList = new Vector();
	
	private PatchProProperties properties;
	private PatchProLog log;
	private boolean terminate = false;
	private boolean debug = false;

}
