package com.sun.patchpro.manipulators;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.CommandSession;

import java.util.GregorianCalendar;

// Base class for all manipulators on the SunOS system.  This currently is used
// to provide functionality such as command line executions.
public class SunOSManipulator
{
    PatchProLog log;
    protected PatchProProperties properties;

    // Access to shell session messages and state variables.
    private CommandSession scriptSession = null;
    private String sessionMessages = "";
    private GregorianCalendar currentTime = null;
    private GregorianCalendar expiredTime = null;

    // Amount of time we wait for a script to complete.
    private static final int TWO_MINUTES = (60 * 2 * 1000); // milliseconds

    // Constructor sets up standard variables used by all manipulators.
    public SunOSManipulator()
    {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
    }

    // Execute a shell script.  A pathname is assumed.
    //
    public int executeScript(String scriptName)
    {
        int exitCode = -1; 

        // These fields are shared, so concurrent calls on one instance would mix their deadlines.
        currentTime = new GregorianCalendar();
        expiredTime = new GregorianCalendar();
        expiredTime.add(expiredTime.MILLISECOND, TWO_MINUTES); 

        scriptSession = new CommandSession();
        try {
            // Execute the script in a Bourne shell.
            scriptSession.start("/sbin/sh " + scriptName);
            while (currentTime.before(expiredTime))
            {
                try
                {
                    // If the script does not finish within two minutes, exitCode stays -1.
                    exitCode = scriptSession.getProcessExitValue();
                    break;
                } catch (IllegalThreadStateException e) 
                {
                    // The session is still running.  Exception is thrown.
                }
        
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
                currentTime = null;
                currentTime = new GregorianCalendar();
            }
        
            sessionMessages = scriptSession.getAllSessionMessages();

            scriptSession.stop();
        } catch (Exception e) {
            // Stopped here because the normal stop was skipped by the exception; cleanup in
            // finally runs on both paths.
            scriptSession.stop();
            log.printStackTrace(this, 2, e);
        } finally {
            if(scriptSession!=null) {
                scriptSession.cleanup();
            }
        }
        // -1 means a timeout or an error while running the script; otherwise it is the script's
        // own exit code.
        return exitCode;
    }

    // Returns the messages from the last executed shell script.  The message
    // can be incomplete if the script did not finish.
    public String getSessionMessage()
    {
        return sessionMessages;
    }
}
