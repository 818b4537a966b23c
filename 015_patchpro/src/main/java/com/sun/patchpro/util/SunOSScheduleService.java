package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manage the crontab on a Solaris systems.
 */ 
public class SunOSScheduleService implements ScheduleService
{

  /**
   * Command whose standard output both getSchedules methods parse as crontab lines. It is not
   * final, so the test subclass can replace it.
   */
  protected static String GETSCHEDULESCMD = "/usr/bin/crontab -l";

  /**
   * Additional messages to report to UI from within this class
   */
  private static final String CANNOTCLEARJOB =
      "Cannot clear scheduled job.";


  /*
   * Local strings not intended for user
   */
  private static final String COMMANDFILEPREFIX = "pprosched";
  private static final String COMMANDFILESUFFIX = "";

  /*
   * Local data
   */
  private String command;       
  /**
   * The library directory joined with the script named by patchpro.command.schedule.script. It is
   * used to install entries and, with -r, to remove them.
   */
  private String scheduleCommandPath;
  /**
   * Directory that execute() creates its temporary files in. File.createTempFile throws
   * IOException if it does not exist.
   */
  private File commandDirFile;
  
  private String schedScript;

  private PatchProProperties properties = PatchProProperties.getInstance();

  /**
   * Static, so it is shared by every instance. Each constructor resets it from patchpro.debug, and
   * the test subclass sets it afterwards. When true, commands are printed instead of run.
   */
  protected static boolean inTest = false;

  private InstallationParameters instParms = null;

  private PatchProLog log = PatchProLog.getInstance();


  //----------------------------------------------------------
  // Class methods.
  //----------------------------------------------------------
  /**
   * SunOSScheduleService constructor.
   */
  public SunOSScheduleService()
  {
    instParms = InstallationParameters.getInstance();
      
    this.command = "";

    String value = properties.getProperty("patchpro.debug");
   
    // True only when the property is exactly "true", because compareTo is case-sensitive.
    inTest = ((value.compareTo("true")) == 0);

    schedScript = properties.getProperty("patchpro.command.schedule.script");
       
    String installDirectory = instParms.getLibraryDirectoryPath();
    scheduleCommandPath = installDirectory + File.separator + schedScript;

    commandDirFile = new File(installDirectory);
      
    if (inTest)
    {
      System.out.println("SunOSScheduleService: installDirectory = " +
                         instParms.getLibraryDirectoryPath());

      System.out.println("SunOSScheduleService: schedScript = " +
                         schedScript);
    }
  }
  
 
  //----------------------------------------------------------
  /**
   * Retrieve an enumeration containing all the existing
   * system level schedules on this system.  Both those
   * created by this application and those created by
   * others are found.
   *
   * @return   An Enumeration containing all system level
   *           schedules.  If no schedules exist return an
   *           empty Enumeration.
   */
  public Enumeration getSchedules() throws IOException
  {
    Process         schedproc;
    InputStream     stdoutstm;
    InputStream     stderrstm;
    BufferedReader  stdoutrdr;
    Vector          schedules;

    // Get current schedules -------------------------------
    schedproc = Runtime.getRuntime().exec(GETSCHEDULESCMD);

    stdoutstm = schedproc.getInputStream();
    stderrstm = schedproc.getErrorStream();

    stdoutrdr = new BufferedReader( new InputStreamReader(stdoutstm) );

    // -----------------------------------------------------
    // Read the current schedules, parse each line, and
    // add each as an element of the vector of schedules to
    // return.
    // -----------------------------------------------------
    String                    readstr;
    schedules = new Vector();
    SunOSSchedule             tempsched;

    int line_counter = 0;

    // Reads until crontab -l closes its output. line_counter is the 1-based line number and only
    // appears in the log messages.
    while ( (readstr = stdoutrdr.readLine()) != null ) 
    {

      line_counter++;

      // If exceptions occur ignore the entry

      try
      {
        tempsched = new SunOSSchedule(readstr);

        // Lines that parse but are not complete are dropped without a log entry. Lines that fail
        // to parse are logged at level 4 and skipped.
        if (tempsched.isComplete())
        {
          schedules.add(tempsched);
        }
      }
      catch(NumberOutOfRangeException noore)
      {
        log.println(this, 4,
                    "Crontab line " +
                    line_counter 
                    + " contains an out-of-range number");
      }
      catch(IllegalArgumentException iae)
      {
        log.println(this, 4,
                    "Crontab line " +
                    line_counter 
                    + " is corrupt");
      }
      
    }

    // Close streams.
    stdoutstm.close();
    stderrstm.close();

    // Returns an empty enumeration when no line yields a complete schedule. The process is never
    // waited on, so its exit status plays no part.
    return( schedules.elements() );
  }


  //----------------------------------------------------------
  /**
   * Retrieve an enumeration containing all the existing
   * system level schedules on this system that reference the
   * specified command.
   *
   * @return   An Enumeration containing all system level
   *           schedules.  If no schedules exist return an
   *           empty Enumeration.
   */
  public Enumeration getSchedules(String command) throws IOException
  {
    Process         schedproc;
    InputStream     stdoutstm;
    InputStream     stderrstm;
    BufferedReader  stdoutrdr;
    Vector          schedules;

    // Get current schedules -------------------------------
    schedproc = Runtime.getRuntime().exec(GETSCHEDULESCMD);

    stdoutstm = schedproc.getInputStream();
    stderrstm = schedproc.getErrorStream();

    stdoutrdr = new BufferedReader( new InputStreamReader(stdoutstm) );

    // -----------------------------------------------------
    // Read the current schedules, parse each line, and
    // add each as an element of the vector of schedules to
    // return.
    // -----------------------------------------------------
    String                    readstr;
    SunOSSchedule              tempsched;
    schedules = new Vector();

    int line_counter = 0;

    while ( (readstr = stdoutrdr.readLine()) != null ) 
    {
      line_counter++;

      try 
      {
        tempsched = new SunOSSchedule(readstr);

        if ( tempsched.isComplete() )
        {
          // Plain substring test, so "foo" also matches an entry running "/opt/foo/bin/x". An
          // empty command matches every entry.
          if ( tempsched.getCommand().indexOf(command) >= 0 )
          {
            schedules.add(tempsched);
          }
        }
      }
      catch(NumberOutOfRangeException noore)
      {
        log.println(this, 4,
                    "Crontab line " +
                    line_counter 
                    + " contains an out-of-range number");
      }
      catch(IllegalArgumentException iae)
      {
        log.println(this, 4,
                    "Crontab line " +
                    line_counter 
                    + " is corrupt");
      }

    }

    // Close streams.
    stdoutstm.close();
    stderrstm.close();

    return( schedules.elements() );
  }


  //----------------------------------------------------------
  /**
   * Add an entry to the existing system level schedules.
   *
   * @param    schedule         the Schedule that will be added to the system.
   */
  public void add(Schedule schedule)
      throws IOException, IllegalArgumentException
  {
    // Just call the internal method that uses the SunOS specific
    // Schedule class.
    execute((SunOSSchedule)schedule);
  }


  //----------------------------------------------------------
  /**
   * Add a basic daily schedule entry to the existing
   * system level schedules.  General or redundant schedule
   * information need not be specified.
   *
   * @param    cmd      The command substituted into the new
   *                    schedule.
   * @param    time     The time the command will be run
   *                    (i.e., hh:mm).
   */
  public void daily(String cmd, String time)
  {

    SunOSSchedule tempsched = new SunOSSchedule();
    // this.command is set before the time is parsed, so it changes even when the input is then
    // rejected.
    this.command = cmd;
    tempsched.setCommand( command );

    try
    {
      // Frequency codes used by these helpers: 1 one time, 2 daily, 3 weekly, 4 monthly. execute()
      // treats 1 specially.
      tempsched.setFrequency(2);

      setTime(time, tempsched);

      add(tempsched);
    }
    catch (Exception e)
    {
      // Every failure, including an IOException from updating the crontab, becomes an
      // IllegalArgumentException that carries only the message.
      throw new IllegalArgumentException(e.getMessage());
    } 

  }


  //----------------------------------------------------------
  /**
   * Add a basic weekly schedule entry to the existing
   * system level schedules.  General or redundant schedule
   * information need not be specified.
   *
   * @param    cmd      The command substituted into the new
   *                    schedule.
   * @param    time     The time the command will be run
   *                    (i.e., hh:mm).
   * @param    dow      The day of the week to run, as a number.
   */
  public void weekly(String cmd, String time, String dow)
  {
    SunOSSchedule tempsched = new SunOSSchedule();
    this.command = cmd;
    tempsched.setCommand( command );

    try
    {
      tempsched.setFrequency(3);

      // A non-numeric dow throws NumberFormatException, which the catch below turns into
      // IllegalArgumentException.
      tempsched.setDayOfWeek( Integer.parseInt(dow) );

      setTime(time, tempsched);

      add(tempsched);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e.getMessage());
    } 
  }


  //----------------------------------------------------------
  /**
   * Add a basic monthly schedule entry to the existing
   * system level schedules.  General or redundant schedule
   * information need not be specified.
   *
   * @param    cmd      The command substituted into the new
   *                    schedule.
   * @param    time     The time the command will be run
   *                    (i.e., hh:mm).
   * @param    dom      The day of the month to run.
   */
  public void monthly(String cmd, String time, String dom)
  {
    SunOSSchedule tempsched = new SunOSSchedule();
    this.command = cmd;
    tempsched.setCommand( command );

    try
    {
      tempsched.setFrequency(4);

      tempsched.setDayOfMonth( Integer.parseInt(dom) );

      setTime(time, tempsched);

      add(tempsched);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e.getMessage());
    } 
  }


  //----------------------------------------------------------
  /**
   * Add a one time schedule entry to the existing
   * system level schedules.  General or redundant schedule
   * information need not be specified.
   *
   * @param    cmd      The command to run.
   * @param    time     The time the command will be run
   *                    (i.e., hh:mm).
   */
  public void begin(String cmd, String time)
  {
    SunOSSchedule tempsched = new SunOSSchedule();
    this.command = cmd;
    tempsched.setCommand( this.command );

    try
    {
      // Frequency 1 makes execute() also write a second entry that removes this one.
      tempsched.setFrequency(1);

      setTime(time, tempsched);

      add(tempsched);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e.getMessage());
    } 
  }


  //----------------------------------------------------------
  /**
   * Remove any occurrences of a particular entry from the
   * existing system level schedules.
   *
   * @param    schedule   The schedule to remove, Modified
   *                      schedule information is ignored.
   */
  public void clear(Schedule schedule) throws IOException
  {
    // Get Command field of specified schedule to clear.
    command = schedule.getCommand();

    Process   removeschedproc;  
    String[]  exCmdStrings;

    // Remove schedule with -r flag ------------------------
    try 
    {
      // exec with an array bypasses the shell, so the script receives these three strings exactly
      // as built, spaces and quote characters included.
      exCmdStrings = new String[3];

      exCmdStrings[0] = scheduleCommandPath;
      exCmdStrings[1] = " -r ";
      exCmdStrings[2] = "\"" + command + "\"";

      if (inTest)
      {
        System.out.println("executing " + exCmdStrings[0] +
                           exCmdStrings[1] + 
                           exCmdStrings[2]);
      }
      else
      {
        removeschedproc = Runtime.getRuntime().exec(exCmdStrings);

        InputStream stdoutstm = removeschedproc.getInputStream();
        InputStream stderrstm = removeschedproc.getErrorStream();

        // Waits for the script before closing its streams. Its exit status is not checked. Only
        // exceptions from exec or waitFor lead to an IOException.
        removeschedproc.waitFor();

        // Close streams.
        if (stdoutstm != null)
        {
          stdoutstm.close();
        }
        if (stderrstm != null)
        {
          stderrstm.close();
        }
      }
    }
    catch (Exception e)
    {
        // Any failure, including an interrupted waitFor, is reported as the fixed CANNOTCLEARJOB
        // message. The command appears only in the level-4 log.
        log.println(this,        
                    4,
                    "Could not clear job containing \"" +
                    command + "\""); 
        throw new IOException(CANNOTCLEARJOB);
    }
  }



  //----------------------------------------------------------
  /**
   * Remove any occurrences of a particular command from the
   * existing system level schedules.
   *
   * @param    command  The command to remove.
   */
  public void clear(String command) throws IOException
  {
    this.command = command;

    Process   removeschedproc;  

    // Remove schedule with -r flag ------------------------
    try 
    {
      // Runtime.exec splits this single string on whitespace, so a command containing spaces
      // reaches the script as several arguments after -r.
      String exCmdStrings = scheduleCommandPath +
                            " -r " +
                            command;

      if (inTest)
      {
        System.out.println("executing " + exCmdStrings);
      }
      else
      {
        removeschedproc = Runtime.getRuntime().exec(exCmdStrings);

        InputStream stdoutstm = removeschedproc.getInputStream();
        InputStream stderrstm = removeschedproc.getErrorStream();

        removeschedproc.waitFor();

        // Close streams.
        if (stdoutstm != null)
        {
          stdoutstm.close();
        }
        if (stderrstm != null)
        {
          stderrstm.close();
        }
      }
    }
    catch (Exception e)
    {
        log.println(this,        
                    4,
                    "Could not clear job containing \"" +
                    command + "\""); 
        throw new IOException(CANNOTCLEARJOB);
    }
  }



  //----------------------------------------------------------
  /**
   * Update the system level schedules with the given entry
   * by handing a temporary file to the schedule script.  A
   * one time entry also gets an entry that removes it again.
   *
   * This is a helper function for the add methods.
   */
  private void execute(SunOSSchedule schedule)
      throws IOException, IllegalArgumentException
  {
    // Get crontab entry.
    String newcrontabentry = schedule.getCrontabEntry();

    // Stays empty unless the schedule is one time. It is only used in the test-mode printout.
    String resetcrontabentry = "";

    // Create a temporary disk file that will hold the new entries.
    File tempfile = File.createTempFile(COMMANDFILEPREFIX,
                                        COMMANDFILESUFFIX,
                                        commandDirFile);

    // Create a PrintStream that will be used to write the entries.
    FileOutputStream tempfilestrm = new FileOutputStream(tempfile); 
    // The file holds one crontab line, or two for a one-time schedule. The script gets the file's
    // path as its only argument.
    PrintStream tempfileprntstrm = new PrintStream(tempfilestrm);

    // Write out entry into temporary file.
    tempfileprntstrm.println(newcrontabentry);

    // Make sure temporary file will be deleted when VM
    // closes down.
    tempfile.deleteOnExit();

    // If this is a one time entry then add resetter.
    if ((schedule.getFrequency()) == 1)
    {
      // The reset entry is built from cloneSunOSSchedule with only its command replaced. It runs
      // the schedule script with -r and the original command.
      SunOSSchedule clonesched = schedule.cloneSunOSSchedule();

      // Get command. 
      String resetcmd = schedule.getCommand(); 

      // Set command.
      clonesched.setCommand(scheduleCommandPath + " -r " + resetcmd);

      // get crontab entry.
      resetcrontabentry = clonesched.getCrontabEntry();

      // Write out entry to temporary file.
      tempfileprntstrm.println(resetcrontabentry);
    }

    // Close output stream.
    tempfileprntstrm.close();

    Process tempschedproc;
    // Split on whitespace by Runtime.exec. The first word is the program and the temp file path is
    // its argument.
    String exec_cmd = scheduleCommandPath + " " + tempfile.getPath(); 
    if (inTest)
    {
      System.out.println("stored    " + newcrontabentry);
      System.out.println("   and    " + resetcrontabentry);
      System.out.println("executing " + exec_cmd);
    }
    else
    {
      // Unlike clear(), a non-zero exit status here raises IOException. When this throws, the temp
      // file is left to deleteOnExit.
      tempschedproc = Runtime.getRuntime().exec(exec_cmd);

      try
      {
        tempschedproc.waitFor();
      }
      catch (InterruptedException ie)
      {
        throw new IOException("Crontab edit was interrupted.");
      }
      // exitValue is safe to read here because waitFor has already returned.
      if (tempschedproc.exitValue() != 0)
      {
        throw new IOException("Failed to process crontab");
      }
    }

    // remove temporary file
    try
    {
      // File.delete reports failure by returning false rather than throwing. The exists() check in
      // finally is what detects a failed delete.
      tempfile.delete();
    }
    catch(Exception e)
    {
      log.println(this, 7,
                  "Exception thrown trying to delete \"" +
                  tempfile.getPath() + "\"");
    }
    finally
    {
      // delete did not work, try to delete using /usr/bin/rm command
      if (tempfile.exists())
      {
        // Fallback removal with rm. Its exit status is ignored, and deleteOnExit stays registered
        // either way.
        String rmcmdline = "/usr/bin/rm " + tempfile.getPath();

        Process rmcmdproc = Runtime.getRuntime().exec(rmcmdline);

        try
        {
          rmcmdproc.waitFor();
        }
        catch (InterruptedException ie)
        {
          log.println(this, 7,
              "Could not rm \"" + tempfile.getPath() + "\"");
        }
      }
    }
  }


  //---------------------------------------------------------
  /**
   * Set hour and minute of the schedule from a time of the
   * form hh:mm.
   */
  protected void setTime(String time, Schedule tempsched)
    throws Exception
  {
    String colon = ":";
    StringTokenizer stringtokenizer;
    String token; 

    // Both index tests together require exactly one colon. For example, "23:05" sets hour 23 and
    // minute 5, while "1:2:3" is rejected.
    if (    (time.indexOf(colon) != -1)
         && (time.indexOf(colon) == time.lastIndexOf(colon)) )
    {
      stringtokenizer = new StringTokenizer(time, colon);
      // StringTokenizer skips empty tokens, so ":30" or "12:" yields one token and the second
      // nextToken throws NoSuchElementException. Range checks are left to setHour and setMinute.
      token = stringtokenizer.nextToken();
      tempsched.setHour(Integer.parseInt(token));
      token = stringtokenizer.nextToken();
      tempsched.setMinute( Integer.parseInt(token) );
    }
    else
    {
      throw new Exception("Start time format is incorrect");
    }
  }
}
