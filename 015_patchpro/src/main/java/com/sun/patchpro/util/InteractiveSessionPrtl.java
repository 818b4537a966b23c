package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * The InteractiveSessionPrtl class defines an abstract
 * class which probes a remote server and gets
 * a session with the remote server. All methods inside this
 * class are DISPLATY-INDEPENDENT.  They will fit into any system,
 * regardless of whether there is a GUI.
 *
 */
public abstract class InteractiveSessionPrtl  implements InteractiveSession {		
	protected static final String CR  ="\r";
	protected static final String NL  ="\n";

	public InteractiveSessionPrtl() {
		this.log=PatchProLog.getInstance();
		properties = PatchProProperties.getInstance();
		// set debug flag
		this.debug = properties.getProperty("patchpro.debug", "false").equals("true");
	}
			
	/**
	 * Tells the interactive session to send the following string.
	 * There is no response required.
	 *
	 */
	public void send(String sendString) throws InteractiveSessionException {
		try {
			// No buffer reset or wait happens here. Output arriving later goes to whatever is
			// already in byteArray.
			this.writer.write(sendString);
			this.writer.flush();
		} catch(IOException e) {
			log.printStackTrace(this,2, e);
			throw new InteractiveSessionException(e.getMessage());
		}
	}

	/**
	 * Tells the interactive session to send the following string, with the response expected.
	 * Timeout period is given.
	 *
	 */	
	public void send(String sendString, int timeout) throws InteractiveSessionException{
		try {
			resetBuffer();
			this.writer.write(sendString);
			this.writer.flush();
			// This waits up to the timeout for the first output byte, then waitUntilQuiesed waits for
			// the output to settle.
			long deadline=System.currentTimeMillis()+timeout;
			while(this.byteArray.size()==0 && System.currentTimeMillis()<deadline) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException ie) {
					System.out.println("Wait process interrupted ...");
					throw new InteractiveSessionException("Interactive Session Interrupted");
				}
			}
			// byte array has some stuff, or the wait timed out
			// now wait in increments until we quiese.
			this.waitUntilQuiesed(timeout);
		} catch(IOException e) {
			log.printStackTrace(this,2, e);
			throw new InteractiveSessionException(e.getMessage());
		}

	}
 
	/**
	 * waits for the string for default amount of time.
	 * Default time is 5seconds
	 *
	 */
	public boolean waitfor(String expString) {
		return waitfor(expString,5000);
	}
	
	/**
	 * Waits on the InputStream for the expString according to the timeout.
	 * Returns true if the stream is there before the timeout expires,
	 * else false.
	 *
	 */
	public boolean waitfor(String expString, int timeout) {
		boolean retVal=false;
		int dotCount=1;
		int ticks=1;
		GregorianCalendar cTime=new GregorianCalendar(); 
		GregorianCalendar tTime=new GregorianCalendar();

		// The deadline is absolute. The buffer is checked only about once a second, so a match may
		// be noticed up to a second late.
		tTime.add(Calendar.MILLISECOND,timeout);
		while(cTime.before(tTime)) {
			if(this.byteArray.toString().indexOf(expString)!=-1) {
				retVal=true;
				System.gc();
				break;
			}
			try {
				Thread.sleep(1000);
				System.gc();
				// A progress dot is printed every 10 ticks, and a new line starts after every 70
				// dots.
				if(ticks%10==0) {
					if(dotCount++%70==0) System.out.print("\n.");
					else System.out.print(".");
				}
				ticks++;
			} catch(Exception e) {}

			cTime=new GregorianCalendar();
		}
		return retVal;
	}
    
    /**
     * makes the thread sleep for the given amount of time
     * @param	interval	no.of milliseconds to sleep
     */
    public void waitfor(int interval)  
    {	   
	try {
		Thread.sleep(interval);
	} catch(InterruptedException e) {
		log.printStackTrace(this,2, e);
	}    
    	return;
    }
    
    /**
     * Sends a command and waits for the expected response
	 * from the server. The default timeout is 5 seconds.
     *
     * @param	sendString	command which needs to be sent to the server
     * @param	expString	for the expected response
     * @return  true		if the response is found in the stipulated time
     *          false		time out : resposne is not found
     */
    public boolean expectedResponse(String sendString, String expString) {
		return expectedResponse(sendString,expString,5000);
	}

  /**
     * Sends a command and waits for the expected response
	 * from the server. The third parameter is the timeout value in milli seconds
     *
     * @param	sendString	command which needs to be sent to the server
     * @param	expString	for the expected response
	 * @param	timeout		in 'milli seconds' to wait before the command times out
     * @return  true		if the response is found in the stipulated time
     *          false		time out : resposne is not found
     */
	public boolean expectedResponse(String sendString, String expString, int timeout) {
		boolean retVal=false;

		try {
			resetBuffer();
			// The buffer is reset before sending, so the match only looks at output produced after
			// this command.
			this.send(sendString);
			if(this.byteArray.size()==0) {
				// wait until the byte array has some stuff
				long deadline=System.currentTimeMillis()+timeout;
				while(this.byteArray.size()==0) {
					if(System.currentTimeMillis()>=deadline) return retVal;
					try {
						Thread.sleep(100);
					} catch(InterruptedException ie) {
						System.out.println("Wait process interrupted ...");
						return retVal;
					}
				}
			}
			retVal=this.waitfor(expString,timeout);
		} catch(InteractiveSessionException e) {
			return retVal;
		}
        
		return retVal;
	}
	
    /**
     * Tells the Interactive Session to expect the following string and responsd to it
     * whenever it encounters the pattern in it byteArray.
     *
     * @param	pattern		The pattern that will have to be expected
     * @param	response	The response to be made when the pattern is encountered. An empty
     *                      string indicates that no response is to be made.
     */
	public void expect(String pattern, String response)
	{
		// Patterns are unique. Registering an existing pattern again only replaces its response.
		for(int i=0;i<this.expectSessionList.size();i++) {
			ExpectSession eS=(ExpectSession)this.expectSessionList.elementAt(i);
			if(eS.getPattern().equals(pattern)) {
				eS.setResponse(response);
				return;
			}
		}
		this.expectSessionList.addElement(new ExpectSession(pattern,response));
		return;
	}
    /**
     * Deletes the pattern from the list.
     *
     * @param	pattern		The pattern that will have to be expected
     */
	public void expectRemove(String pattern) {
		int i;
		for(i=0;i<this.expectSessionList.size();i++) {
			ExpectSession eS=(ExpectSession)this.expectSessionList.elementAt(i);
			if(eS.getPattern().equals(pattern)) { break; }
		}
		// The loop leaves i equal to size() when the pattern is not found, and that case is only
		// logged.
		if(i<this.expectSessionList.size()) this.expectSessionList.removeElementAt(i);
		else log.println(this,4,"expectRemove(): Session pattern not registered"+pattern);
	}
	/** 
	 * Returns the messages received since the buffer was last reset
	 */
	public String getSessionMessages() {
		return this.byteArray.toString();
	}

	public String getAllSessionMessages() {
		return this.sessionByteArray.toString();
	}
  
    /**
     * Gets the BufferedReader object of the session
     *
     * @return        BufferedReader object
     */
	protected BufferedReader getStdInputReader() {
		return this.pStdOut;
	}
	
	public boolean getTerminateStatus() {
		return this.terminate;
	}
	
	public void setTerminateStatus() {
		this.terminate=true;
	}
	
    /**
     * Set the BufferedReader object of the session
     *
     * @param	in	BufferedReader for the connection
     */
	protected void setStdInputReader(BufferedReader in) {
		this.pStdOut = in;
	}
	
    /**
     * Closes the BufferedReader object
     */
	protected void closeStdInputReader() {
		try {
			if(this.pStdOut != null) 
				this.pStdOut.close();
		} catch(IOException ioe) {}
	}

    /**
     * Gets the error BufferedReader object of the session
     *
     * @return        BufferedReader object
     */
	protected BufferedReader getStdErrorReader() {
		return this.pStdErr;
	}
	
    /**
     * Set the error BufferedReader object of the session
     *
     * @param	err	BufferedReader for the connection
     */
	protected void setStdErrorReader(BufferedReader err) {
		this.pStdErr = err;
	}

    /**
     * Closes the BufferedReader object
     */
	protected void closeStdErrorReader() {
		try {
			if(this.pStdErr != null)
				this.pStdErr.close();
		} catch(IOException ioe) {}
	}
    
    /**
     * gets a ByteArrayOutputStream object of the session
     */
	protected ByteArrayOutputStream getArrayOutputStream() {
		return this.byteArray;
	}

    /**
     * sets a ByteArrayOutputStream object for the session
     */
	protected void setArrayOutputStream(ByteArrayOutputStream out) {
		this.byteArray=out;
	}
    
    /**
     * gets the ByteArrayOutputStream object holding all session output
     */
	protected ByteArrayOutputStream getSessionArrayOutputStream() {
		return this.sessionByteArray;
	}

    /**
     * sets the ByteArrayOutputStream object holding all session output
     */
	protected void setSessionArrayOutputStream(ByteArrayOutputStream out) {
		this.sessionByteArray=out;
	}

	protected void setOutPutStreamWriter(OutputStreamWriter out) {
		this.writer=out;
	}
    
    /**
     * Closes the OutputStreamWriter object
     */
	protected void closeOutPutStreamWriter() {
		try {
			if(this.writer != null)
				this.writer.close();
		} catch(IOException ioe) {}
	}
	
	protected Vector getExpectSessionList() {
		return this.expectSessionList;
	}
	
 	/**
     * Resets the byteArrayOutputStream.
     */
	private void resetBuffer() {
		// Only the per-command buffer is cleared. sessionByteArray keeps the whole history.
		byteArray.reset();	
	}
	
	/**
	* waits until the buffer has stayed unchanged over `div` waits of timeout/div each
	*/
	private void waitUntilQuiesed(int timeout) {
		int prevVal;
		int counter=0;
		int div=10;
		
		// counter is not reset when the size changes, so this returns after div unchanged
		// intervals in total, not div in a row. With timeout 5000 it waits at least 10 × 500 ms.
		do {
			prevVal=this.byteArray.size();
			this.waitfor(timeout/div);
			if(prevVal==this.byteArray.size()) counter++;
		} while (counter!=div);
		return;
	}

	// input stream
	private BufferedReader pStdOut=null;
	private BufferedReader pStdErr=null;
	private ByteArrayOutputStream byteArray=null;
	private ByteArrayOutputStream sessionByteArray=null;
	private Process process=null;
	private OutputStreamWriter writer=null;
	private Vector expectSessionList=new Vector();				
	private PatchProProperties properties;
	private PatchProLog log;				
	private boolean terminate=false;
	private boolean debug=false;
}
