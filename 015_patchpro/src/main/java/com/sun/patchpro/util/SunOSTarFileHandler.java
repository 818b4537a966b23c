package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

//----------------------------------------------------------------
public final class SunOSTarFileHandler
{

  PatchProLog log = PatchProLog.getInstance();

  public SunOSTarFileHandler() 
  {
  } 


  //----------------------------------------------------------------
  /**
  * Extract contents of a tar file from one directory to another.
  *
  * @param sourceDir  directory containing tar file
  * @param targetDir  to location to place the extracted contents
  * @param tarName  name of the tar file
  * @param useZip  if set, will use <code>zcat</code> to uncompress
  * the tar archive before unpacking it
  * @exception TarFileHandlerFailedException  thrown if any error 
  * is encountered during the extraction process
  */
  public void extract(String sourceDir,
                      String targetDir,
                      String tarName,
                      boolean useZip)
    throws TarFileHandlerFailedException
  { 
    // Check if source file exists.

    File sourceFileName = new File(sourceDir +  "/" + tarName);

    // Only the archive's existence is checked. A missing targetDir makes cd fail in the shell,
    // which is reported on stderr.
    if (sourceFileName.exists() != true) 
    {
      throw new TarFileHandlerFailedException(
          "The specified tar file does not exists.");
    }

    
    // Construct commands.
    String[]           exCmdStrings; 
    Runtime            rtime = Runtime.getRuntime();
    String             options = "";  


    
    if (useZip)
    {
        // Run through the shell so the output of zcat can be piped to tar.
        exCmdStrings = new String[6];

        exCmdStrings[0] = "/usr/bin/sh";
        exCmdStrings[1] = "-c";
        // Paths are passed as positional arguments ("sh" becomes $0, targetDir $1, archive $2), so
        // the shell never parses them as script text. The paired empty quotes at each end
        // concatenate to nothing.
        exCmdStrings[2] = "\"\"cd \"$1\"; " + 
                          "/usr/bin/zcat < \"$2\" | " +
                          "/usr/bin/tar xvf -\"\"";
        exCmdStrings[3] = "sh";
        exCmdStrings[4] = targetDir;
        exCmdStrings[5] = sourceDir + "/" + tarName;
    
    }
    else
    {
        exCmdStrings = new String[6];

        exCmdStrings[0] = "/usr/bin/sh";
        exCmdStrings[1] = "-c";
        exCmdStrings[2] = "\"\"cd \"$1\";" +
                          " /usr/bin/tar xvf \"$2\"\"\"";
        exCmdStrings[3] = "sh";
        exCmdStrings[4] = targetDir;
        exCmdStrings[5] = sourceDir +  "/" + tarName;

    }

    log.println(this, 7,
                    "ExtractCmdStr: " + exCmdStrings[2]);

    Process rtimeproc = null; 

    try 
    {
      rtimeproc = rtime.exec(exCmdStrings);
    
    } catch (IOException e) { 

        throw new TarFileHandlerFailedException(e.toString()); 
    } 

    BufferedReader stdout = new BufferedReader (   
                                      new InputStreamReader (
                                             rtimeproc.getInputStream()));
    BufferedReader stderr = new BufferedReader (   
                                      new InputStreamReader (
                                             rtimeproc.getErrorStream()));
    String stdoutLine = null;
    String stderrLine = null;
    boolean seenError = false;
    // Standard output is drained on its own thread while this thread reads stderr. This keeps
    // either pipe from filling up and stalling tar, which prints every file name with v.
    final BufferedReader stdoutReader = stdout;
    final IOException[] stdoutFailure = new IOException[1];
    Thread stdoutDrainer = new Thread()
    {
      public void run()
      {
        try
        {
          while (stdoutReader.readLine() != null)
          {
          }
          stdoutReader.close();
        } catch (IOException e)
          {
            stdoutFailure[0] = e;
          }
      }
    };

    try 
    {
      stdoutDrainer.start();

      // Any stderr output at all, even a warning, marks the extraction as failed once the process
      // ends.
      while ((stderrLine = stderr.readLine()) != null) 
      {
        log.println(this, 7,
                        ": On stderr, read: " + stderrLine);

        seenError = true;
      }
      stderr.close();

      // Joining before reading stdoutFailure makes the drainer's write visible to this thread.
      stdoutDrainer.join();
      if (stdoutFailure[0] != null)
      {
        throw stdoutFailure[0];
      }

    } catch (IOException e) 
      {
        throw new TarFileHandlerFailedException(e.toString()); 
      }
      catch (InterruptedException e)
      {
        throw new TarFileHandlerFailedException(e.toString());
      }

      int exit;

    try 
    {
      // The exit status is checked first. A zero exit that still printed to stderr fails below.
      if ((exit = rtimeproc.waitFor()) != 0) 
      {
        throw new TarFileHandlerFailedException (
                    "The untar process terminated with an error");
      }

    } catch (InterruptedException e) 
        {
          throw new TarFileHandlerFailedException (e.toString());
        }

    if (seenError)
    {
        throw new TarFileHandlerFailedException (
                      "The untar process terminated with an error");
    }

  } // end of extract

} // end of class
