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
 * Drives an interactive command-line process: writes commands through writer and watches the
 * output captured in byteArray. Subclasses must set the writer and streams before any send or
 * wait.
 */
public abstract class InteractiveSessionPrtl implements InteractiveSession {
	
	protected static final String CR = "\r";
	protected static final String NL = "\n";
	
  /** Input stream */
  private BufferedReader pStdOut = null;
  private BufferedReader pStdErr = null;
  private ByteArrayOutputStream byteArray = null;
  private ByteArrayOutputStream sessionByteArray = null;
  private Process process = null;
  private OutputStreamWriter writer = null;
  private Vector expectSessionList = new Vector();
  private PatchProProperties properties;
  private PatchProLog log;
  private boolean terminate = false;
  private boolean debug = false;

  /**
   * Constructor
   */
  public InteractiveSessionPrtl() {
    log = PatchProLog.getInstance();
    properties = PatchProProperties.getInstance();
    debug = properties.getProperty("patchpro.debug", "false").equals("true");
  }
  
  /**
   * This method has been used for non expect session, which does not need to
   * process the output from  the cli.
   * @param path to script
   */
  public void send(String path) throws InteractiveSessionException {
    try {
      // Does not append a newline; callers must include one if the process needs it.
      writer.write(path);
      writer.flush();
    } catch(IOException io) {
      log.printStackTrace(this, 2, io);
      throw new InteractiveSessionException(io.getMessage());
    }
  } 
  
  /**
   * This method has been used for non expect session, which does not need to
   * process the output from  the cli. It waits until the output has settled.
   * @param path to script
   * @param timeout in ms until next poll
   */
  public void send(String path, int timeoutInMS) throws InteractiveSessionException {
    try {
      // Clearing first means the wait below sees only output produced by this command.
      resetBuffer();
      writer.write(path);
      writer.flush();
      // Waits up to timeoutInMS for the first byte to arrive.
      long firstByteDeadline = System.currentTimeMillis() + timeoutInMS;
      while(byteArray.size()==0 && System.currentTimeMillis() < firstByteDeadline) {
        try {
          Thread.sleep(100);
        } catch(InterruptedException intr) {
          System.out.println("Wait process interrupted ...");
          throw new InteractiveSessionException("Interactive Session Interrupted");
        }
      }
      waitUntilQuiesed(timeoutInMS);
    } catch(IOException io) {
      log.printStackTrace(this, 2, io);
      throw new InteractiveSessionException(io.getMessage());
    }
  }
  
  /**
   * This method would wait until a pattern string is found
   * in stdin/stdout or stderr
   * @param pattern a pattern 
   * @return true if the pattern is found else false; default 5 sec
   */
  public boolean waitfor(String pattern) {
    // Default timeout is 5000 ms.
    return waitfor(pattern, 5000);
  }

  /**
   * This method would wait until a pattern string is found
   * in stdin/stdout or stderr
   * @param pattern a pattern 
   * @param timeout in ms
   * @return true if the pattern is found else false
   */
  public boolean waitfor(String pattern, int timeoutInMS) {
    boolean pass = false;
    int loop = 0,countDot = 0; // countDot is for pretty print
    GregorianCalendar cal = new GregorianCalendar();
    GregorianCalendar timeout = new GregorianCalendar();
    timeout.add(Calendar.MILLISECOND,timeoutInMS); 
    // Polls every 100 ms until the deadline. The pattern may be anywhere in the buffer since the
    // last reset, not just new output.
    while(cal.before(timeout)) {
      String s = byteArray.toString();
      if(s.indexOf(pattern) != -1) {
        pass = true;
        s = null;
        System.gc();
        break;
      }
      // not found
      try {
        Thread.sleep(100);
        s = null;
        System.gc();
        // dots for pretty print
        if(loop%10 == 0) { 
          if(loop != 0) {
            if(countDot++%70 == 0)
              System.out.print("\n.");
            else
              System.out.print(".");
          } else
            System.out.print("\n.");
        }
        loop++;
      } catch(Exception any) {
        // ignore
      }
      cal = new GregorianCalendar();
    }
    return pass;
  }

  /**
   * This method would wait for the following msec.
   * in ms
   */
  public void waitfor(int msec) {
    try {
      Thread.sleep(msec);
    } catch(InterruptedException interrupt) {
      log.printStackTrace(this, 2, interrupt);
    }
  }

  /**
   * This method will send a command and wait 
   * until the response pattern arrived in the stdout/stderr; default 5 sec
   * @param path
   * @param response
   */
  public boolean expectedResponse(String path, String response) {
    return expectedResponse(path, response, 5000);
  }

  /**
   * This method will send a command and wait 
   * until the response pattern arrived in the stdout/stderr
   * @param path
   * @param response
   * @param timeout in ms
   */
  public boolean expectedResponse(String path, String response, int timeoutInMS) {
    try {
      resetBuffer();
      send(path);
      // wait for the ByteArrayOutputStream to get the data
      long firstByteDeadline = System.currentTimeMillis() + timeoutInMS;
      while(byteArray.size()==0 && System.currentTimeMillis() < firstByteDeadline) {
        try {
          Thread.sleep(100);
        } catch(InterruptedException intr) {
          System.out.println("Wait process interrupted ...");
          return false;
        }
      }
      return waitfor(response, timeoutInMS);
    } catch(InteractiveSessionException ise) {
      return false;
    }
  }

  /**
   * This method records the response to send when the pattern
   * is read from byteArray
   * @param pattern to wait
   * @param response to be sent
   */
  public void expect(String pattern, String response) {
    // Each pattern holds at most one entry; registering an existing pattern replaces its response.
    for(int i = 0; i < expectSessionList.size(); i++) {
      ExpectSession session = (ExpectSession)expectSessionList.elementAt(i);
      if(session.getPattern().equals(pattern)) {
        session.setResponse(response);
        return;
      }
    }
    expectSessionList.addElement(new ExpectSession(pattern, response));
  }

  /**
   * This method will remove the session with the given pattern from the list.
   */
  public void expectRemove(String pattern) {
    int i = 0;
    for(i = 0; i < expectSessionList.size(); i++) {
      ExpectSession session = (ExpectSession)expectSessionList.elementAt(i);
      if(session.getPattern().equals(pattern)) {
        break;
      }
    }
    // i equals size only when the loop ran to the end with no match.
    if(i < expectSessionList.size())  // match found
      expectSessionList.removeElementAt(i);
    else {
      log.println(this, 4, "expectRemove(): Session pattern not registered" + pattern);
    }
  }

 /**
  * This method returns partial session messages.
  * the messages been written byteArray.
  * @return a messages
  */
  public String getSessionMessages() {
    return byteArray.toString();
  }
  
 /**
  * This method returns all session messages.
  * the messages been written sessionbyteArray.
  * @return a messages
  */
  public String getAllSessionMessages() {
    return sessionByteArray.toString();
  }
  
  /**
   * This method should provide the means to get a handle to the
   * BufferedReader of the StdOut of the executed System command
   * @return BufferedReader 
   */
  protected BufferedReader getStdInputReader() {
   return pStdOut;
  }


  /** This method can be used by derived classes to 
   * give up the session if error persists
   */
  public boolean getTerminateStatus() {
    return terminate;
  }

  /** This method should shut down any interactive session
   */
  public void setTerminateStatus() {
    terminate = true;
  }

  /**
   * This method should provide the means to set a handle to the
   * BufferedReader of the StdOut of the executed System command
   * @param BufferedReader 
   * @return void
   */
  protected void setStdInputReader(BufferedReader pStdOut) {
   this.pStdOut = pStdOut;
  }

  /**
   * This method should provide the means to close BufferedReader
   * @param none
   * @return void
   */
  protected void closeStdInputReader() {
    try {
      if(pStdOut != null)
        pStdOut.close();
    } catch(java.io.IOException ioe) {
      //ignore
    }
  }
  
  /**
   * This method should provide the means to get a handle to the
   * BufferedReader of the StdErr of the executed System command
   * @return BufferedReader 
   */
  protected BufferedReader getStdErrorReader() {
   return pStdErr;
  }

  /**
   * This method should provide the means to set a handle to the
   * BufferedReader of the StdErr of the executed System command
   * @param BufferedReader 
   * @return void
   */
  protected void setStdErrorReader(BufferedReader pStdErr) {
   this.pStdErr = pStdErr;
  }

  /**
   * This method should provide the means to close BufferedReader
   * for StdErr
   * @param none
   * @return void
   */
  protected void closeStdErrorReader() {
    try {
      if(pStdErr != null)
        pStdErr.close();
    } catch(java.io.IOException ioe) {
      //ignore
    }
  }
  
  /**
   * This method should provide the means to get a handle to the
   * ByteArrayOutputStream of the executed System command
   * @return ByteArrayOutputStream 
   */
  protected ByteArrayOutputStream getArrayOutputStream() {
   return byteArray;
  }

  /**
   * This method should provide the means to set a handle to the ByteArrayOutputStream
   * of the Input of the executed System command
   * @param ByteArrayOutputStream
   * @return void
   */
  protected void setArrayOutputStream(ByteArrayOutputStream b) {
   this.byteArray = b;
  }
  
  /**
   * This method should provide the means to get a handle to the
   * session ByteArrayOutputStream of the executed System command
   * @return ByteArrayOutputStream 
   */
  protected ByteArrayOutputStream getSessionArrayOutputStream() {
   return sessionByteArray;
  }

  /**
   * This method should provide the means to set a handle to the ByteArrayOutputStream
   * of the Input of the executed System command
   * @param ByteArrayOutputStream
   * @return void
   */
  protected void setSessionArrayOutputStream(ByteArrayOutputStream b) {
   this.sessionByteArray = b;
  }
  
  /**
   * This method set the outputstreamwriter
   * @param Writer writer
   * @return void
   */
  protected void setOutPutStreamWriter(OutputStreamWriter writer) {
    this.writer = writer;
  }
  
  /**
   * This method closes the outputstreamwriter
   */
  protected void closeOutPutStreamWriter() {
    // close the output stream
    try {
      if(writer != null)
        writer.close();
    } catch(IOException io) {
      // ignore
    }
  }
  
  /**
   * This method returns sequence of commands to be executed
   * in an expected session
   */
  protected Vector getExpectSessionList() {
    return expectSessionList;
  }

  /**
   * This private method would reset the ByteArrayOutputStream
   * @param none
   * @return: void
   */
  private void resetBuffer() {
    byteArray.reset();
  }

  /**
   * This method peeks the byteArray output stream until its size has been
   * the same during ten intervals
   * @param timeout in ms
   */
  private void waitUntilQuiesed(int timeoutInMS) {
    // Returns only after 10 checks, not necessarily in a row, found the size unchanged, each check
    // waiting timeoutInMS/10. With 1000 ms that is at least 1 s. A process that keeps writing, or
    // a timeout under 10 ms, makes it spin.
    int repeat = 0, lastSize = 0;
    while(true) {
      lastSize = byteArray.size();
      waitfor(timeoutInMS/10);
      if(lastSize == byteArray.size())
        repeat++;
      if(repeat == 10)
        break;
    }
  }
}
