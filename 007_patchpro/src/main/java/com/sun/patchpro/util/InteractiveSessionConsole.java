package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Thread used by the interactiveSession objects to interact with command line programs.
 */
public class InteractiveSessionConsole extends Thread{

    // debugging flag
    private boolean debug = false;
    private PatchProLog log;
    //Interactive Session Objects
    private BufferedReader subProcessStdOut;
    private BufferedReader subProcessStdErr;
    private InteractiveSessionPrtl interactiveSession;
    private String currentLine = "";
    private ByteArrayOutputStream sessionBaos,sessionSummaryBaos;
    protected static final int BUFFERSIZE = 2048;
    private char[] charBuffer = new char[BUFFERSIZE];
    private Vector expectSessionList;
    private ExpectSession eS;
    private PatchProProperties properties;

    /** The ExpectSession consists of a pair of strings - pattern, response
     * <p>Any new text that appears in the stream is checked against the pattern string.
     * If the pattern appears, then we must respond with the response string.
     *  the following points should be noted:
     *  1.All information available to communicate between the application and this Thread is
     *    available from the InteractiveSession.
     *  2.This Thread is tailored to react to command line programs in an
     *    interactive mode. It will look at the output from the program and compare it against
     *    a table of expected sessions to react interactively with the program as if it was a
     *    human interaction.
     *  3.The output from the command line program is written to the ByteArrayOutputStreams
     *    provided by the InteractiveSession.
     *  4.Ready() buffer statements are used to check for returns from the subprocess output stream
     *    as well as the subprocess error stream.If some output is available, then the buffer is
     *    read, the information verified, and the response is transmited back to the command line
     *    program.
     *
     * @param interactiveSession the session this thread serves
     */
    public InteractiveSessionConsole(InteractiveSessionPrtl interactiveSession){
        this.interactiveSession = interactiveSession;
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        //Set to true if debug property is true
        debug =  properties.getProperty("patchpro.debug", "false").equals("true");
    }

     /**
      * Polls the subprocess output, records it and sends the expected
      * responses until the session requests termination.
      */
     public void run() {

           int i=0;
           try{
               expectSessionList = interactiveSession.getExpectSessionList();
               subProcessStdOut   = interactiveSession.getStdInputReader();
               subProcessStdErr   = interactiveSession.getStdErrorReader();
               sessionBaos        = interactiveSession.getArrayOutputStream();
               sessionSummaryBaos = interactiveSession.getSessionArrayOutputStream();

               while(true){
                   //prevent total CPU takeover.
                   this.sleep(100);
                   System.gc();
                   // Checked every 100 ms. This is the only normal way out of the loop.
                   if (interactiveSession.getTerminateStatus() == true) {
                       if (debug) {System.out.println("*** Request to terminate Interactive Session Console detected ***");}
                       return;
                   }
                   if (subProcessStdOut.ready()){
                        // If both streams are ready, the stderr chunk is appended after the
                        // stdout chunk.
                        int n = subProcessStdOut.read(charBuffer);
                        // The String takes only the characters that were read.
                        currentLine = new String(charBuffer, 0, Math.max(n, 0));
                  }
                  if (subProcessStdErr.ready()){
                        int n = subProcessStdErr.read(charBuffer);
                        currentLine = currentLine + new String(charBuffer, 0, Math.max(n, 0));
                  }
                  // Clears the buffer so that a shorter read later does not carry tail characters
                  // from an earlier one.
                  i = 0;
                  while ( i < BUFFERSIZE) charBuffer[i++] = 0;

                   // log whatever currently in the input buffer
                   if( currentLine != null ) {
                      if (currentLine.length() != 0 ){
                           if (debug) {System.out.print(currentLine);}
                           // The length counts chars but is used as a byte count, which assumes
                           // one byte per char.
                           sessionBaos.write(currentLine.getBytes(),0,currentLine.length());
                           sessionSummaryBaos.write(currentLine.getBytes(),0,currentLine.length());
                           // Every pattern found in the chunk sends its response, so one chunk can
                           // trigger several responses. An empty response means the match is only
                           // watched for.
                           for (int testString = 0 ; testString < expectSessionList.size();testString++){
                                eS = (ExpectSession)expectSessionList.elementAt(testString);
                                if (currentLine.indexOf(eS.getPattern()) != -1) {
                                    if ( !eS.getResponse().equals("") ){
                                        try {
                                            interactiveSession.send(eS.getResponse());
                                        }catch(InteractiveSessionException e) {}
                                    }

                                }
                           }
                           // Reset so the same chunk is not written or answered again on the next
                           // poll.
                           currentLine = "";
                      }
                  }
               }
        }catch(Exception e) {
            log.printStackTrace(this, 2, e);
            System.err.println("Error: " + e.getMessage());
		}
	}
}
