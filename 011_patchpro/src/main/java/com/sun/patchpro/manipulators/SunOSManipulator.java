/*
 * Runs a shell script under a two-minute deadline, polling once a second for its exit code. The
 * collected output is kept for getSessionMessage. The returned code is -1 when the script does not
 * finish in time or starting it throws. Log and property singletons are fetched at construction.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.CommandSession;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunOSManipulator
{
  PatchProLog log;
  protected PatchProProperties properties;
  private CommandSession scriptSession = null;
  private String sessionMessages = "";
  private GregorianCalendar currentTime = null;
  private GregorianCalendar expiredTime = null;

  private static final int TWO_MINUTES = 120000;
  public SunOSManipulator()
  {
    log = PatchProLog.getInstance();
    properties = PatchProProperties.getInstance();
  }

  /**
   * Output and deadline state are instance fields, so they reflect only the most recent call.
   * After a failure, getSessionMessage still returns the previous call's output.
   */
  public int executeScript(String scriptName)
  {
      int exitcode = -1;

    currentTime = new GregorianCalendar();
    expiredTime = new GregorianCalendar();
    expiredTime.add(Calendar.MILLISECOND,TWO_MINUTES);

    System.gc();
    scriptSession = new CommandSession();
    try
    {
      scriptSession.start("/sbin/sh " + scriptName);

      while (currentTime.before(expiredTime))
      {
        try
        {
          exitcode = scriptSession.getProcessExitValue();
          break;
        }

        catch(IllegalThreadStateException e)
        {
          try
          {
            Thread.sleep(1000);
          }

          catch(InterruptedException e1)
          {
          }

          currentTime = null;
          currentTime = new GregorianCalendar();
        }
      }

      sessionMessages = scriptSession.getAllSessionMessages();
      scriptSession.stop();
    }

    catch (Exception e1)
    {
      scriptSession.stop();
      log.printStackTrace(this, 2, e1);
    }
    // It's a good thing to do cleanup before exiting a method.
    finally{
        if (scriptSession != null){ 
            scriptSession.cleanup();
        }
    }

    return (exitcode);
  }

  public String getSessionMessage()
  {
    return (sessionMessages);
  }
}
