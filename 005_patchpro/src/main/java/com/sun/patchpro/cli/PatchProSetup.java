/*
 * Command-line setup tool that reads options, then changes patch configuration properties, sets or
 * clears a recurring schedule for the pprosvc command, or walks interactive hardware detectors.
 * main parses every option into local flags and values. It then rejects duplicates and conflicting
 * D/W/M choices, may reload properties from a -c file, takes a lock named by -y, and calls the
 * change methods in a fixed order. Those methods share one instance's properties and message
 * catalog, and they write through setAppropriateProperty. That method scopes each key to the -o
 * host when hasAssociate is set, so the -o fields must be filled before any change method runs.
 * The class also listens to PatchPro events so that changeHardware can wait for host analysis to
 * finish.
 */
package com.sun.patchpro.cli;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.ScheduleService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Acts both as the command driver and as a PatchPro listener; the listener callbacks matter only
 * while changeHardware waits on done.
 */
public final class PatchProSetup implements PatchProListener {
  /**
   * Option letters handed to GetOpt; every letter listed here has a case in main's switch, and the
   * punctuation after a letter is interpreted by GetOpt itself.
   */
  private static final String validArgs 
    = "o:DW:M:s:Cd:b:q:P:a;mp;Hx;c:z:u;hy:i:";
  /**
   * Exact values accepted for -p; the empty entry lets an empty argument through, while a colon
   * list such as "standard:singleuser" matches no entry and is rejected.
   */
  private static final String[] validPatchTypes =
      { "", "none", "standard", "rebootafter", "reconfigafter", "singleuser" };
  /**
   * Tokens accepted in a colon-separated -i list; "none" is listed too, but
   * isValidInteractivePatchType allows it only on its own.
   */
  private static final String[] validInteractivePatchTypes =
      { "none", "standard", "rebootafter", "reconfigafter", "singleuser", 
        "rebootimmediate", "reconfigimmediate", "interactive" };
  /**
   * Static, but reassigned by every constructor call and used only there for the existence and
   * writability checks.
   */
  private static File defaultConfFile;
  private PatchProProperties properties;
  private LocalizedMessages msgcat;
  /**
   * Cleared by changeHardware before host analysis starts and set by patchproDone or
   * patchproFailed; changeHardware polls it every two seconds.
   */
  boolean done = false;
  /**
   * Obtained once in the constructor; changeHardware registers this object as its listener and
   * drives host analysis and the detectors through it.
   */
  PatchPro patchPro;
  /**
   * Filled from -o by main before any property-writing change method runs; while hasAssociate is
   * true, setAppropriateProperty stores values under this host or host type instead of globally.
   */
  String associateStr = null;
  boolean hasAssociate = false;
  
  /**
    Create a class for setting patchpro configuration options.
   */
  public PatchProSetup () throws PatchProException {
    // main swaps the properties instance for a -c file before constructing this object, so this
    // call comes after any such reload.
    properties = PatchProProperties.getInstance();
    msgcat = new LocalizedMessages ( properties.getLocale() );

    try {
      // The catch only rethrows, so a failure to get the model reaches main, which prints it and
      // exits with status 1 or returns under -z true.
      patchPro = PatchProAccessor.getPatchPro();
    } catch (PatchProException ppx) {
      // re-throw it; the caller is responsible for handling
      throw ppx;
    }
    
    // The default is a relative path, which File resolves against the process working directory.
    String defaultConfFileName = 
      properties.getProperty("patchpro.default.conf.file", "etc/patchpro.conf");
    defaultConfFile = new File(defaultConfFileName);
    // Both failures end the process with status 1 right here, before main's own error handling or
    // debug return can run. Because main builds this object before checking -h, a missing or
    // read-only configuration file stops every option, help included.
    if (!defaultConfFile.exists()) {
      System.err.println(msgcat.getMessage("noConfigurationFile",
                                           "Configuration file was not found -") +
                         " " + defaultConfFileName);
      System.exit (1);
    } else if (!defaultConfFile.canWrite()) {
      System.err.println(msgcat.getMessage("cantWriteConfigurationFile",
                                           "Configuration file is not writable -") +
                         " " + defaultConfFileName);
      System.exit (1);
    }
  }
  
  /**
   * Runs in three phases: parse every option into locals, validate duplicates and conflicts, then
   * apply the changes. Each option may appear once; a repeat sets gotOption and is reported only
   * after parsing ends. Under -z true several exit points print the System.exit call they would
   * make and return instead.
   */
  public static void main(String[] args) {
    GetOpt go = new GetOpt ( args, validArgs );
    int next;
    LocalizedMessages msgCat = null;
    PatchProSetup pps = null;
    
    // Holds the schedule letter and its argument in command-line order, e.g. -W 3 adds "W" then
    // "3"; changeSchedule reads element 0 for the kind and element 1 for the day.
    Vector schedule = new Vector();
    // Default time, used only when gotSchedule is set, which needs -s or -C.
    String scheduleType = "00:00";
    String adminEmail = null;
    String downloadDirectory = null;
    String hostType = null;
    String backoutDirectory = null;
    String sequesterDirectory = null;
    String patchServerUrl = null;
    String patchType = null;
    String interactivePatchType = null;
    String confFile = null;
    String proxyServer = null;
    String userName = null;
    String lockName = null;
    // Set by -s or -C and decides whether changeSchedule runs at all; -D, -W or -M without -s
    // leave it false and so change nothing.
    boolean gotSchedule = false;
    // set when an option is given more than once
    boolean gotOption = false;
    boolean emailSpecified = false;
    boolean backoutDirSpecified = false;
    boolean confFileSpecified = false;
    boolean downloadDirSpecified = false;
    boolean isClear = false;
    boolean isDaily = false;
    boolean isWeekly = false;
    boolean isMonthly = false;
    boolean changeHw = false;
    boolean isHelp = false;
    boolean isInteractivePatchType = false;
    boolean specifyMedia = false;
    boolean specifyHost = false;
    boolean specifyPatches = false;
    boolean specifyPatchServerUrl = false;
    boolean specifySchedule = false;
    boolean specifySequesterDirectory = false;
    boolean specifyUserName = false;
    boolean specifyProxyServer = false;
    boolean specifyLockName = false;
    boolean hasDebug = false;
    // Comes from -z; when true, several exit points return from main instead of calling
    // System.exit.
    boolean dbg = false;

    try {
      // GetOpt returns -1 once options are exhausted; a value matching no case below simply falls
      // through the switch.
      while ((next = go.getNextOption()) != -1) {
        // Boxed so the letter can be queued in schedule as a one-character string.
        Character argStr = new Character ( (char) next );
        switch ((char) next) {
          case 'D':
            if (isDaily)
              gotOption = true;
            else {
              // -D takes no argument, so only "D" is queued.
              schedule.addElement ( argStr.toString() );
              isDaily = true;
            }
            break;
          case 'W':
            if (isWeekly)
              gotOption = true;
            else {
              schedule.addElement ( argStr.toString() );
              schedule.addElement ( go.getOptionArg() );
              isWeekly = true;
            }
            break;
          case 'M':
            if (isMonthly)
              gotOption = true;
            else {
              schedule.addElement ( argStr.toString() );
              schedule.addElement ( go.getOptionArg() );
              isMonthly = true;
            }
            break;
          case 's':
            if (specifySchedule)
              gotOption = true;
            else {
              // Once -C has set scheduleType to "none", a later -s is ignored, so "-C -s 02:00"
              // keeps "none"; "-s 02:00 -C" also ends with "none" because -C overwrites the time.
              if (scheduleType.compareTo("none") != 0) {
                scheduleType = go.getOptionArg();
                gotSchedule = true;
                specifySchedule = true;
              }
            }
            break;
          case 'C':
            if (isClear)
            {
              gotOption = true;
              break;
            }
            else {
              // Clearing is expressed as the schedule type "none"; changeSchedule later rejects it
              // if D, W or M also queued entries.
              scheduleType = "none";
              gotSchedule = true;
              isClear = true;
            }
            break;
          case 'd':
            if (downloadDirSpecified)
              gotOption = true;
            else {
              downloadDirectory = go.getOptionArg();
              downloadDirSpecified = true;
            }
            break;
          case 'b':
            if (backoutDirSpecified)
              gotOption = true;
            else {
              backoutDirectory = go.getOptionArg();
              backoutDirSpecified = true;
            }
            break;
          case 'q':
            if (specifySequesterDirectory)
              gotOption = true;
            else {
              sequesterDirectory = go.getOptionArg();
              specifySequesterDirectory = true;
            }
            break;
          case 'P':
            if (specifyPatchServerUrl)
              gotOption = true;
            else {
              patchServerUrl = go.getOptionArg();
              specifyPatchServerUrl = true;
            }
            break;
          case 'c':
            if (confFileSpecified)
              gotOption = true;
            else {
              confFile = go.getOptionArg();
              confFileSpecified = true;
            }
            break;
          case 'h': // usage is printed once all options are parsed
            if (isHelp)
              gotOption = true;
            else {
              isHelp = true;
            }
            break;
          case 'o':
            if (specifyHost)
              gotOption = true;
            else {
              hostType = go.getOptionArg();
              specifyHost = true;
            }
            break;
          case 'a':
            if (emailSpecified)
              gotOption = true;
            else {
              // A missing argument becomes an empty address, so the non-null test after parsing
              // still calls changeAdminEmail with "".
              adminEmail = go.getOptionArg();
              
              if (adminEmail == null)
                adminEmail = "";
              
              emailSpecified = true;
            }
            break;
          case 'm':
            if (specifyMedia)
              gotOption = true;
            else 
              specifyMedia = true;
            break;
          case 'p':
            if (specifyPatches)
              gotOption = true;
            else {
              patchType = go.getOptionArg();
              specifyPatches = true;
            }
            break;
          case 'i':
            if (isInteractivePatchType)
              gotOption = true;
            else {
              interactivePatchType = go.getOptionArg();
              isInteractivePatchType = true;
            }
            break;
          case 'H':
            if (changeHw)
              gotOption = true;

            else
              changeHw = true;
            break;
          case 'x':
            if (specifyProxyServer)
              gotOption = true;
            else {
              proxyServer = go.getOptionArg();
              specifyProxyServer = true;
            }
            break;
          case 'u':
            if (specifyUserName)
              gotOption = true;
            else {
              userName = go.getOptionArg();
              // As with -a, a missing argument becomes "", so changeUserName still runs with an
              // empty name.
              if (userName == null)
                userName = "";
              specifyUserName = true;
            }
            break;
          case 'y':
            if (specifyLockName)
              gotOption = true;
            else {
              lockName = go.getOptionArg();
              specifyLockName = true;
            }
            break;
          case 'z':
            if (hasDebug)
              gotOption = true;
            else {
              // Only the exact text "true" turns debug on; any other argument leaves dbg false but
              // still marks -z as seen.
              dbg = ((go.getOptionArg()).equals("true")?true:false);
              hasDebug = true;
            }
            break;
        }
      }

      PatchProProperties props;
      // The properties instance is swapped before the PatchProSetup is built, so the constructor's
      // own getInstance call comes after the reload.
      if (confFile != null) {
        PatchProProperties.freeInstance();
        props = PatchProProperties.getInstance(confFile);
      } else {
        props = PatchProProperties.getInstance();
      }

      try {
        pps = new PatchProSetup();
        // msgCat is built from props, the instance chosen above, while the constructor builds its
        // own catalog from getInstance().
        msgCat = new LocalizedMessages(props.getLocale());
      } catch (PatchProException ppx) {
        System.err.println(ppx.getLocalizedMessage());
        if (dbg) {
          System.err.println("System.exit(1)");
          return;
        } else {
          System.exit(1);
        }
      }

      // Duplicates are checked only after construction, so the constructor's configuration-file
      // checks run first.
      if (gotOption) {
        System.err.println(msgCat.getMessage("errDuplicateDetected",
                                             "Error: One or more duplicate options were detected."));
        if (dbg) {
          System.err.println("System.exit(1)");
          return;
        } else {
          System.exit(1);
        }
      }

      // && binds tighter than ||, so this reads isHelp || (args.length < 2 && specifyLockName): -h
      // always prints usage, and so does a -y given with fewer than two arguments. Both exit with
      // status 0.
      if (isHelp || args.length < 2 && specifyLockName) {
        usage (msgCat);
        System.exit(0);
      }

      // Any two of D, W and M together trip this check; each flag can be true only once, because
      // repeats were already rejected as duplicates.
      if (isDaily && (isWeekly || isMonthly) || isWeekly && (isDaily || isMonthly)
          || isMonthly && (isDaily || isWeekly)) {
        System.err.println(msgCat.getMessage("pprosetupmutexDWM",
                                             "Options D, W and M are mutually exclusive"));
        usage (msgCat);
        System.exit (1);
      }

      // Because the lock comes after all validation, help, duplicate and conflict errors exit
      // without touching it; a lock failure whose message contains "in use" gets the busy message
      // in the final catch.
      props.lock(lockName);

      // changeMediaType only prints a message, so running it before the -o fields are set has no
      // effect on stored properties.
      if (specifyMedia)
        pps.changeMediaType();
      // Must come before every change method that writes properties, since setAppropriateProperty
      // reads hasAssociate at call time.
      if (specifyHost) {
        pps.associateStr = hostType;
        pps.hasAssociate = true;
      }
      // Blocks until host analysis signals done and the detector walk ends.
      if (changeHw)
        pps.changeHardware();
      if (specifyPatches)
        pps.changePatchType(patchType);
      if (isInteractivePatchType)
        pps.changeInteractivePatchType(interactivePatchType);
      if (specifyProxyServer)
        pps.changeProxyServer(proxyServer);
      if (gotSchedule) {
        // Copies the Vector into an array, e.g. -M 15 -s 03:30 gives type "03:30" and cmdArgs
        // {"M","15"}, while -s 03:30 alone gives an empty array.
        String[] cmdArgs = new String[schedule.size()];
        for (int i = 0; i < cmdArgs.length; i++)
          cmdArgs[i] = (String) schedule.elementAt(i);
        pps.changeSchedule(scheduleType, cmdArgs);
      }
      // These changes run whenever their value is non-null, which for -a and -u includes the empty
      // string produced by a missing argument.
      if (adminEmail != null)
        pps.changeAdminEmail(adminEmail);
      if (downloadDirectory != null)
        pps.changeDirectoryLocation(downloadDirectory);
      if (backoutDirectory != null)
        pps.changeBackoutLocation(backoutDirectory);
      if (sequesterDirectory != null)
        pps.changeSequesterLocation(sequesterDirectory);
      if (patchServerUrl != null)
        pps.changePatchServer(patchServerUrl);
      if (userName != null)
        pps.changeUserName(userName);
    } catch (IllegalArgumentException iax) {
      // Reached from option parsing or from changeSchedule, which reports bad schedule
      // combinations as IllegalArgumentException.
      System.err.println(iax.getMessage());
      usage ( msgCat );
      if (dbg) {
        System.err.println("System.exit(1)");
        return;
      } else {
        System.exit(1);
      }
    }    
    catch (Exception e)
    {
		// A lock held by another process is recognised only by the text "in use" in the message;
		// any other failure is echoed with an "Error:" prefix. Both paths exit with status 1 even
		// under -z true.
		if (e.getMessage().indexOf("in use")!=-1)
		{
			System.err.println(msgCat.getMessage("inuse" , "Error - PatchPro is in use by another process. Please try again later ..."));
		}
		else
			System.err.println("Error: " + e.getMessage());
		System.exit(1);
    }

    // Normal completion: status 0, or under -z true a return after printing the call that would
    // have run.
    if (dbg) {
      System.out.println("System.exit(0)");
      return;
    } else {
      System.exit(0);
    }
  }
  
    /**
      Prints the usage message
     */
  private static void usage (LocalizedMessages msgCat) {
    // Each line pairs a fixed option synopsis with a catalog message whose default text is the
    // English fallback.
    System.err.println(msgCat.getMessage("pprosetupUsage", 
                                         "usage:  pprosetup -o <host_type or ip_address> [[[D | W <day_of_week> | M <day_of_month> ]-s <hh:mm>] | -C] -d <download_directory> -b <backout_directory>" +
                                         "-q <sequester_directory> -P <patch_server_url> -a <admin_email_address> -p [none | standard] -i [none|<patch_type_list>]" +
                                         "-H -x [host:port] -u <user_name> -h where:"));
    System.err.println( "   o <host_type or ip_address> " + 
                        msgCat.getMessage("usageHostType",
                                          "Host or host type to which the property applies. Valid host types include:\n" +
                                          "T3\tT3 Storage Array\n" +
                                          "T3PP\tT3B partner pair\n6120\t6120 storage array\n6120PP\t6120 partner pair\n") ); 
    System.err.println( "   [[[D | W <day_of_week> | M <day_of_month>] s <hh:mm>] | -C] " + 
                        msgCat.getMessage("usageSchedulePatchService",
                                          "create or clear an existing schedule for patch service." ) ); 
    System.err.println( "   d <download_directory> " +
                        msgCat.getMessage("usageDownloadDirectory",
                                          "directory where patches are downloaded." ) ); 
    System.err.println( "   b <backout_directory> " + 
                        msgCat.getMessage("usageBackoutDirectory",
                                          "directory where patch backout data will be kept." ) ); 
    System.err.println( "   q <sequester_directory> " + 
                        msgCat.getMessage("usageSequesterDirectory",
                                          "directory where uninstallable patches are stored." ) );
    System.err.println( "   P <patch_server_url> " + 
                        msgCat.getMessage("usagePatchServer",
                                          "The URL of the server providing patches. For example: \"https://updates.example/service\"") );
    System.err.println( "   a <admin_email_address> " + 
                        msgCat.getMessage("usageAdminEmail",
                                          "an administrator's e-mail address to use for event notification.") );
    System.err.println( "   p <patch_type> " + 
                        msgCat.getMessage("usagePatchType",
                                          "patch type allowed to be scheduled for automatic installation. Either \"none\" or one or more of the following\n patch types delimited by the colon ':' Character\n" +
                                          "\t\"rebootafter\"\n\t\"reconfigafter\"\n\t\"rebootimmediate\"\n\t\"reconfigimmediate\"\n\t\"singleuser\"\n\t\"standard\"") );
    System.err.println( "   i [none|<patch_type_list>] " + 
                        msgCat.getMessage("usageInteractivePatchType",
                                          "Either \"none\" or one or more of the following\n patch types delimited by the colon ':' Character\n" +
                                          "\t\"interactive\"\n\t\"rebootafter\"\n\t\"reconfigafter\"\n\t\"rebootimmediate\"\n\t\"reconfigimmediate\"\n\t\"singleuser\"\n\t\"standard\"") );
    System.err.println( "   H " + 
                        msgCat.getMessage("usageHardware",
                                          "establish interactive dialog to determine hardware attached to host.") );
    System.err.println( "   x " + 
                        msgCat.getMessage("usageProxyServer",
                                          "local proxy server [host:port].") );
    System.err.println( "   u " + 
                        msgCat.getMessage("usageUserName",
                                          "Sunsolve account id (user name) to use for accessing contract patches.") );
    System.err.println( "   h " + 
                        msgCat.getMessage("usageHelp",
                                          "display usage information.") );
  }
  
  /*
    Sets or clears the pprosvc schedule through the OS specific
    ScheduleService.
   */
  public void changeSchedule(String type, String[] cmdArgs) throws IllegalArgumentException{
    
    // Builds the command the scheduler will run. With an install directory of /opt/pp and '/' as
    // separator it becomes "/opt/pp/bin/pprosvc -n -i"; with no directory set, the bare "pprosvc
    // -n -i" is scheduled.
    String patchProInstallDir = properties.getProperty("patchpro.installdir.ppro");
    
    String scriptPath = "";
    if (patchProInstallDir != null && !patchProInstallDir.equals(""))
      scriptPath = patchProInstallDir + File.separator + "bin" + File.separator;
    
    String patchType = properties.getProperty("patchpro.patch.install.patchtype");
    
    String pprosvc = scriptPath + "pprosvc -n -i" ;
    
    int length = cmdArgs.length;
    String os = Host.getOSName ();
    // The scheduler implementation is chosen by OS name; an OS name of Linux loads
    // LinuxScheduleService from the util package. That class needs an accessible no-argument
    // constructor for newInstance to succeed.
    String schedClassName = new String ( "com.sun.patchpro.util." + os + "ScheduleService" );
    
    try {
      ScheduleService schedService = (ScheduleService) Class.forName(schedClassName).newInstance();
      
      // A non-empty cmdArgs means D, W or M was given, and that cannot be combined with the "none"
      // type set by -C.
      if (length != 0) {
        {
          if (type.compareTo("none") == 0)
            throw new IllegalArgumentException ("\"-C\" is incompatible with other schedule arguments.");
          
          // Dispatches on the letter main queued; W and M also pass the day argument that followed
          // the letter.
          switch ( cmdArgs[0].charAt(0) ) {
            case 'D':
              schedService.daily( pprosvc, type );
              break;
            case 'W':
              schedService.weekly( pprosvc, type, cmdArgs[1] );
              break;
            case 'M':
              schedService.monthly( pprosvc, type, cmdArgs[1] );
              break;
            default:
              // This exception has no message; the catch below rewraps it, so main prints whatever
              // message text it carries.
              throw new IllegalArgumentException();
          }
        }
      }
      else
      {
        // Only -s or only -C was given: -s schedules at that time through begin, and -C removes
        // the entry by the fixed name "pprosvc".
        if (type.compareTo("none") != 0) // Schedule at the given time
          schedService.begin( pprosvc, type );
        else                              // Clear Invocation
          schedService.clear("pprosvc");
        
      }
    } catch (java.lang.ClassNotFoundException cnfx) {
      // Reflection failures are printed and swallowed, so main goes on with the remaining changes
      // and still exits with status 0.
      System.err.println ( "ClassNotFoundException " + cnfx.getMessage() );
    } catch (java.lang.InstantiationException iex) {
      System.err.println ( "InstantiationException " + iex.getMessage() );
    } catch (java.lang.IllegalAccessException ex) {
      System.err.println ( "IllegalAccessException " + ex.getMessage() );
    } catch (Exception e) {
      // Every other exception becomes an IllegalArgumentException with the same message; this
      // covers the ones thrown above and any from the scheduler. main turns it into usage output
      // and exit status 1.
      throw new IllegalArgumentException(e.getMessage());
    }
  }
  
  /*
    Changes the download property ("patchpro.patch.download.directory")
    and the install property ("patchpro.patch.install.directory") to the
    given directory if it differs from the download directory in effect.
   */
  
  public void changeDirectoryLocation(String directory) {
    // The current download value must exist, or the outer catch prints the generic failure. When
    // the new path differs, both the download and the install directory are set to it.
    String directoryProperty = "patchpro.patch.download.directory"; // Kwd that denotes download directory
    try {
      new File(directory);
      if (properties.getProperty(directoryProperty).compareTo(directory) != 0) {
        // setAppropriateProperty may scope the key to the -o host, but update is always given the
        // plain key and value.
        setAppropriateProperty(directoryProperty, directory);
        
        try {
          properties.update(directoryProperty, directory);
          // Update the installer property as well.
          String installDirectoryProperty = "patchpro.patch.install.directory";
          
          // The install directory follows the download directory, so after a change both name the
          // same path; if the first update throws, this second pair is skipped.
          setAppropriateProperty(installDirectoryProperty, directory);
          properties.update(installDirectoryProperty, directory);
        }
        
        
        catch (FileNotFoundException fnfe) {
          System.err.println(fnfe.getMessage());
        }
        catch (IOException ioe) {
          System.err.println(ioe.getMessage());
        }
        catch (Exception e) {
          System.err.println(e.getMessage());
          
        }
      } else {
        // Paths are compared as exact strings, so "/a/b" and "/a/b/" count as different and the
        // second would be written.
        System.out.println(msgcat.getMessage("isIdenticalDownloadDirectory", "Specified download directory is identical to the one in effect - No action necessary."));
      }
    }
    catch (Exception e) {
      System.err.println(msgcat.getMessage("errChangeDownloadDirectory", "Error - failed to change download directory location"));
    }
  }
  
    /*
      Changes the backout property ("patchpro.patch.backout.directory")
      to the given directory if it differs from the one in effect.
    */
  public void changeBackoutLocation(String directory) {
    // Same pattern as changeDirectoryLocation for one key: the current value must exist, exact
    // string comparison decides, and an update failure is printed without stopping main.
    String backoutDirectoryProperty = "patchpro.patch.backout.directory"; // Kwd to denote backout property
    try {
      new File(directory);
      if (properties.getProperty(backoutDirectoryProperty).compareTo(directory) != 0) {
        setAppropriateProperty(backoutDirectoryProperty, directory);
        
        try {
          properties.update(backoutDirectoryProperty, directory);
        }
        
        catch (FileNotFoundException fnfe) {
          System.err.println(fnfe.getMessage());
        }
        catch (IOException ioe) {
          System.err.println(ioe.getMessage());
        }
        catch (Exception e) {
          System.err.println(e.getMessage());
          
        }
      } else {
        System.out.println(msgcat.getMessage("isIdenticalBackoutDirectory", "Specified backout directory is identical to the one in effect - No action necessary.")); 
      }
    }
    catch (Exception e) {
      System.err.println(msgcat.getMessage("errChangeBackoutDirectory", "Error - failed to change backout directory location")); 
    }
  }
  
    /*
      Changes the sequester property ("patchpro.patch.sequester.directory")
      to the given directory if it differs from the one in effect.
     */
  public void changeSequesterLocation(String directory) {
    // Same rules as the backout change: an existing value is required, an equal string is reported
    // as no change, and failures are printed only.
    String sequesterDirectoryProperty = "patchpro.patch.sequester.directory"; // Kwd that denotes current sequester directory
    try {
      new File(directory);
      if (properties.getProperty(sequesterDirectoryProperty).compareTo(directory) != 0) {
        setAppropriateProperty(sequesterDirectoryProperty, directory);
        try {
          properties.update(sequesterDirectoryProperty, directory);
        }
        catch (FileNotFoundException fnfe) {
          System.err.println(fnfe.getMessage());
        }
        catch (IOException ioe) {
          System.err.println(ioe.getMessage());
        }
        catch (Exception e) {
          System.err.println(e.getMessage());
          
        } 
      } else {
        System.out.println(msgcat.getMessage("isIdenticalSequesterDirectory", "Specified sequester directory is identical to the one in effect - No action necessary.")); 
      }
    }
    catch (Exception e) {
      System.err.println(msgcat.getMessage("errChangeSequesterDirectory", "Error - failed to change sequester directory location")); 
    } 
  }
  
    /*
      Makes sure that the patch server url is properly formed and
      changes the patch server property ("patchpro.patch.server.url")
      if it differs from the one in effect.
    */
  public void changePatchServer(String patchserverUrl) {
    // Unlike the directory changes, a missing current URL is treated as empty, so the first URL
    // given is always written.
    String patchServerProperty = "patchpro.patch.server.url"; // Kwd to denote patch server property    
    try {
      // The current patch server url, empty if none is set.
      String oldPatchServerUrl = 
          properties.getProperty(patchServerProperty);
      if (oldPatchServerUrl == null)
        oldPatchServerUrl = "";
      
      // Test the form of the url before assigning it.
      try {
        String cannonicalProtocol;
        String currentProtocol;
        String slashes;
        int protocolMark = patchserverUrl.indexOf (':');
        if (protocolMark == -1) {
          // Every validation failure ends the whole process with status 1, so a user name change
          // that main would apply afterwards never runs.
          System.err.println(msgcat.getMessage("PatchProSetup.MALFORMED_URL",  "Failed to change patch server URL - malformed URL.)"));
          System.exit (1);
        } else {
          cannonicalProtocol = "";
          currentProtocol = patchserverUrl.substring(0, protocolMark);
          if ((currentProtocol.compareTo("https") == 0) || (currentProtocol.compareTo("http") == 0)) {
            slashes = patchserverUrl.substring(protocolMark + 1, protocolMark + 3);
            if (slashes.compareTo("//") != 0) {
              System.err.println(msgcat.getMessage("PatchProSetup.MALFORMED_URL",  "Failed to change patch server URL - malformed URL.)"));
              System.exit (1);
            }
          }
          else {
            System.err.println(msgcat.getMessage("PatchProSetup.UNSUPPORTED_PROTOCOL",  "Failed to change patch server URL - specified protocol not supported.)"));
            System.exit(1);
          }
        }
      }
      catch (Exception fcpse) {
        // Also reached when the URL is too short to hold the slashes: for "http:" protocolMark is
        // 4 and substring(5, 7) runs past the end.
        System.err.println(msgcat.getMessage("PatchProSetup.FAILED_CHANGING_PATCH_SERVER",  "Failed to change patch server URL.)"));
        System.exit (1);
      }
      
        /* Append a '/' to the patch server url if one is not already
           appended.
         */
      int length = patchserverUrl.length();
      if (patchserverUrl.substring(length - 1, length).compareTo("/") != 0)
        patchserverUrl += "/";
      
      if (oldPatchServerUrl.compareTo(patchserverUrl) != 0) {
        setAppropriateProperty(patchServerProperty, patchserverUrl);
        try {
          properties.update(patchServerProperty, patchserverUrl);
        }
        
        catch (FileNotFoundException fnfe) {
          System.err.println(fnfe.getMessage());
        }
        catch (IOException ioe) {
          System.err.println(ioe.getMessage());
        }
        catch (Exception e) {
          System.err.println(e.getMessage());
          
        } 
      } else {
        System.out.println(msgcat.getMessage("isIdenticalPatchServer", "Specified patch server is identical to the one in effect - No action necessary."));
      }
      
    }
    catch (Exception e) {
        /* Anything could be thrown here --- including null pointer
           exceptions.
         */
      e.printStackTrace();
    }
  }
  
  /*
    Changes the "patchpro.error.email", "patchpro.download.email" and
    "patchpro.install.email" properties to the given address if it
    differs from the current error email address.
    */
  public void changeAdminEmail(String email) {
    // Only the error address is compared. When it differs, the error, download and install
    // addresses are set in that order, and an exception part-way leaves the later ones unchanged.
    String errorEmailProperty = "patchpro.error.email"; // Kwd that denotes error email property
    try {
      String orgEmail = properties.getProperty(errorEmailProperty);
      // An unset error address is reported as a failure rather than written, so -a can only
      // replace an existing setting.
      if (orgEmail != null) {
        if (orgEmail.compareTo(email) != 0) {
          try {
            setAppropriateProperty(errorEmailProperty, email);
            properties.update(errorEmailProperty, email);
            String downloadEmailProperty = "patchpro.download.email";
            setAppropriateProperty(downloadEmailProperty, email);
            properties.update(downloadEmailProperty, email);
            String installEmailProperty = "patchpro.install.email";
            setAppropriateProperty(installEmailProperty, email);
            properties.update(installEmailProperty, email);
          }
          
          catch (FileNotFoundException fnfe) {
            System.err.println(fnfe.getMessage());
          }
          catch (IOException ioe) {
            System.err.println(ioe.getMessage());
          }
          catch (Exception e) {
            System.err.println(e.getMessage());
            
          }
        } else {
          System.out.println(msgcat.getMessage("isIdenticalAdminEmail", 
                                               "Specified admin email address is identical to the one in effect - No action necessary."));
        }
      }
      else {
        System.err.println(msgcat.getMessage("errChangeAdminEmail", 
                                             "Error - failed to change admin E-Mail."));
      }
    }       
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
    /*
      Method changeMediaType - to be implemented.
     */
  public void changeMediaType() {
    // Prints a placeholder message only; -m changes no property.
    System.out.println(msgcat.getMessage("media", "TBD - Change media type"));
  }
  
    /* Changes the install patch type to the given one if it is valid
       and differs from the one in effect. null and "none" are stored
       as an empty patch type.
       */
  public void changePatchType(String patchtype) {
    // Validation runs before normalisation, so "none" is checked against the list, where it
    // appears, and only afterwards stored as an empty string.
    String patchTypeProperty = "patchpro.patch.install.patchtype"; // Kwd that denotes patchtype property
    
    String currentPatchtype = properties.getProperty(patchTypeProperty);
    
    // An invalid type prints the error and the full list, where the empty entry shows as "".
    if (!isValidPatchType(patchtype)) {
      System.err.println(msgcat.getMessage("errChangePatchType", "Error - failed to change patch type."));
      System.err.println(msgcat.getMessage("validPatchTypes", "Valid patch types : "));
      for (int i = 0; i < validPatchTypes.length; i++)
        System.err.println("\t\"" + validPatchTypes[i] + "\"");
      return;
    }
    // After this, "none", "" and null all store the same empty value, so switching between them is
    // reported as identical.
    if (patchtype == null || patchtype.equals("none"))
      patchtype = "";
    // A property that is not set makes currentPatchtype null, and the given value is then written.
    if (currentPatchtype == null || currentPatchtype.compareTo(patchtype) != 0) {
      setAppropriateProperty(patchTypeProperty, patchtype);
      try {
        properties.update(patchTypeProperty, patchtype);
      }
      
      catch (FileNotFoundException fnfe) {
        System.err.println(fnfe.getMessage());
      }
      catch (IOException ioe) {
        System.err.println(ioe.getMessage());
      }
      catch (Exception e) {
        System.err.println(e.getMessage());
        
      } 
    } else {
      System.out.println(msgcat.getMessage("isIdenticalPatchType", "Specified patch type is identical to the one in effect - No action necessary.")); 
    }
  }
  
  /**
   * Same flow as changePatchType for the interactive key, but the value may be a colon list such
   * as "rebootafter:interactive". The list is stored as given, with only "none" mapped to an empty
   * string.
   */
  public void changeInteractivePatchType(String patchtype) {
    String patchTypeProperty = "patchpro.patch.interactive.patchtype"; // Kwd that denotes patchtype property
    
    String currentPatchtype = properties.getProperty(patchTypeProperty);
    
    // isValidInteractivePatchType prints its own message for a "none" combination before this
    // generic error and list appear.
    if (!isValidInteractivePatchType(patchtype)) {
      System.err.println(msgcat.getMessage("errChangePatchType", "Error - failed to change patch type."));
      System.err.println(msgcat.getMessage("validPatchTypes", "Valid patch types : "));
      for (int i = 0; i < validInteractivePatchTypes.length; i++)
        System.err.println("\t\"" + validInteractivePatchTypes[i] + "\"");
      return;
    }
    if (patchtype == null || patchtype.equals("none"))
      patchtype = "";
    if (currentPatchtype == null || currentPatchtype.compareTo(patchtype) != 0) {
      setAppropriateProperty(patchTypeProperty, patchtype);
      try {
        properties.update(patchTypeProperty, patchtype);
      }
      
      catch (FileNotFoundException fnfe) {
        System.err.println(fnfe.getMessage());
      }
      catch (IOException ioe) {
        System.err.println(ioe.getMessage());
      }
      catch (Exception e) {
        System.err.println(e.getMessage());
        
      } 
    } else {
      System.out.println(msgcat.getMessage("isIdenticalPatchType", "Specified patch type is identical to the one in effect - No action necessary.")); 
    }
  }
  
  /**
   * Exact, case-sensitive match against validPatchTypes; null is accepted and changePatchType
   * later maps it to the empty value.
   */
  private boolean isValidPatchType(String patchType) {
    boolean returnValue = false;
    // A patch type of null or "" is OK
    if (patchType != null) {
      // Compares the given patch type with the list of valid patch types
      // and if it matches one of them, returns true.
      for (int i = 0; i < validPatchTypes.length; i++) {
        if (patchType.equals(validPatchTypes[i])) {
          returnValue = true;
          break;
        }
      }
    } else returnValue = true;
    return returnValue;
  }
  
  /**
   * Starts true and turns false at the first token outside the list: "standard:foo" fails on
   * "foo", while "singleuser:standard" passes, and an empty string yields no tokens and passes.
   */
  private boolean isValidInteractivePatchType(String patchType) {
    boolean         returnValue = true;
    Vector          myvalidipTypes;
    
    myvalidipTypes = new Vector();
    
    // Substring test: any argument containing "none" must be exactly "none", so "none:standard" is
    // refused with its own message.
    if (patchType.indexOf("none") != -1) {
      if (!patchType.equals("none")) {
        System.out.println(msgcat.getMessage("nonetypeusage", "\"none\" cannot be specified with other patch types."));
        return false;
      }
    }
    
    // Colon is the only delimiter, and StringTokenizer skips empty tokens, so
    // "standard::interactive" is checked like "standard:interactive".
    StringTokenizer tokens = new StringTokenizer(patchType, ":");
    
    // An empty patch type has no tokens and is OK
    if (patchType != null) {
      // Every colon separated token has to be one of the valid patch types.
      for (int i = 0; i < validInteractivePatchTypes.length; i++) myvalidipTypes.addElement(validInteractivePatchTypes[i]);
      
      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken();
        if (token != null) if (!myvalidipTypes.contains(token)) {
          returnValue = false;
          break;
        } 
      } 
    } else returnValue = true;
    return returnValue;
  }
    
    /* Analyzes this host, waiting for the done callback of this
       listener, and then runs the interactive detectors to determine
       the hardware attached to the host.
       */
  
  public void changeHardware() {
    // Two phases: start host analysis and wait for a done or failed callback, then pull
    // interaction sets from the detectors one by one, render each for the user and pass it back to
    // the model.
    System.out.println(msgcat.getMessage("changeHwConfiguration", "Change Hardware Configuration"));
    RenderInteractionSetImpl rxns = new RenderInteractionSetImpl();
    
    try {
      patchPro.addListener(this);
      // Reset before generateAbbreviatedHost so a done flag left by an earlier run cannot end the
      // wait early.
      done = false;
      patchPro.generateAbbreviatedHost();
      System.out.println(msgcat.getMessage("analyzingComputer", "Analyzing this computer."));
      
      // Polls with a two-second sleep and prints a progress dot each round; patchproFailed also
      // sets done, so a failed analysis still moves on to the detectors.
      while (!done) {
        Thread.sleep(2000);
        System.out.print(".");
      }
      System.out.println("");
      patchPro.initializeInteractiveDetectors();
      
      // This loop has no exit condition; it ends when nextInteractiveDetector throws
      // NoMoreDetectorsException, caught below as the normal finish, or when another exception
      // leaves the try.
      while (true) {
        try {
          InteractionSet is = patchPro.nextInteractiveDetector();
          if (is == null) {
            System.out.println(msgcat.getMessage("nullXnSet", "Null Interaction Set."));
          }
          else {
            // The set is rendered for the user first and only then handed back to the model.
            rxns.render(is);
            patchPro.setInteractionSet(is);
          }
        }
        catch (DetectorFailedException dfx) {
          // A failing detector is reported and the loop goes on to the next one rather than ending
          // the walk.
          System.err.println(msgcat.getMessage("noHardware", "No hardware on your system."));
          dfx.printStackTrace();
        }
      }
    }
    catch (NoMoreDetectorsException nmdx) {
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
    /**
      Change Proxy server.  
      The argument is of the format "hostname:portnumber" as follows
      proxy.example:8080
      An empty argument clears the proxy server.
     */
  public void changeProxyServer(String proxyArg) {
    // Accepts "host:port" with exactly one colon and a port that Long.parseLong accepts.
    // "proxy.example:8080" gives host "proxy.example" and port "8080", while "a:b:c" and "host:"
    // are rejected. A null or empty argument leaves both parts empty, so the write below clears
    // them.
    String proxyHost = "";
    String proxyPort = "";
    String proxyHostProp = "patchpro.proxyserver.host";
    String proxyPortProp = "patchpro.proxyserver.port";
    boolean badFormat = false;
    boolean emptyArg = false;
    
      // let's parse the argument
    if (proxyArg != null && !proxyArg.equals("")) {
      int colonLocation = proxyArg.indexOf (':');
      if (colonLocation == -1 ||
          colonLocation != proxyArg.lastIndexOf(':')) {
        badFormat = true;
      } else {
        proxyHost = proxyArg.substring(0, colonLocation);
        proxyPort = proxyArg.substring(colonLocation+1);
        try {
            // make sure the argument is a valid number
          long portVal = Long.parseLong(proxyPort);
        } catch (NumberFormatException nfe) {
          badFormat = true;
        }
      } 
    } else {
      emptyArg = true;
      badFormat = false;
    }
    
      // now let's actually change the properties
    if (!badFormat) {
      String oldProxyHost = properties.getProperty(proxyHostProp);
      String oldProxyPort = properties.getProperty(proxyPortProp);
      // Host and port are always set together, including when clearing; if updating the host
      // throws, the port update is skipped.
      setAppropriateProperty(proxyHostProp, proxyHost);
      setAppropriateProperty(proxyPortProp, proxyPort);
      try {
        properties.update(proxyHostProp, proxyHost);
        properties.update(proxyPortProp, proxyPort);
      }
      catch (FileNotFoundException fnfe) {
        System.err.println(fnfe.getMessage());
      }
      catch (IOException ioe) {
        System.err.println(ioe.getMessage());
      }
      catch (Exception e) {
        System.err.println(e.getMessage());
      } 
    } else {
      System.err.println(msgcat.getMessage("wrongProxyServerFormat",
                                           "Proxy server format is incorrect."));
    }
  }
  
    /*
      Method patchproProgress - progress events are ignored.
     */
  
  public void patchproProgress (PatchProEvent patchProEvent) {
    return;
  }
  
    /*
      Method patchproDone - marks the running operation as done.
     */
  
  public void patchproDone (PatchProEvent patchProEvent) {
    // Read by the polling loop in changeHardware; patchproFailed is the only other place that ends
    // that wait.
    this.done = true;
  }
  
    /*
      Method patchprofailed
      Respond to a failure
     */
  
  public void patchproFailed (PatchProEvent patchProEvent) {
    // Prints the model's stored failure when the event comes from a PatchProModel, then marks done
    // either way so changeHardware stops waiting.
    Object source = patchProEvent.getSource ();
    Throwable t = null;
    if (source instanceof PatchProModel) {
      t = ((PatchProModel)source).getPatchProFailure();
      System.err.println(msgcat.getMessage("patchProFailed", 
                                           "Error: PatchPro failed: ") + t.getMessage());
    } else {
      System.err.println ("Error: Event source not PatchProModel");
    }
    done = true;
  }
  
  /*
    Method changeUserName
   */
  public void changeUserName(String userName) {
    // Same rule as the admin email: the current identity must already be set, or an error is
    // printed and nothing is written. An empty name from a bare -u is compared and stored like any
    // other value.
    String sunSolveProperty = "patchpro.sunsolve.identity";
    // retrieve current Sunsolve ID
    String oldUserName = properties.getProperty(sunSolveProperty);    
    if (oldUserName != null) {
      if (oldUserName.compareTo(userName) != 0) {
        setAppropriateProperty(sunSolveProperty, userName);
        try {
          properties.update(sunSolveProperty, userName);
        }
        catch (FileNotFoundException fnfe) {
          System.err.println(fnfe.getMessage());
        }
        catch (IOException ioe) {
          System.err.println(ioe.getMessage());
        }
        catch (Exception e) {
          System.err.println(e.getMessage());
          
        } 
      } else {
        System.out.println(msgcat.getMessage("isIdenticalUserName", "Specified user name is identical to the one in effect - No action necessary."));
      }
    }
    else {
      System.err.println(msgcat.getMessage("errChangeUserName", "Error - failed to change user name."));
    }
  }
  
  /**
    takes argument of proper property name, and determines which is the most
    specific property reference to use based on whether we have
    been passed a -o argument.
   */
  private void setAppropriateProperty (String property, String value) {
    // The choice is made on each call from the current hasAssociate: with -o, the three-argument
    // setProperty scopes the key to associateStr, and otherwise the plain key is set.
    if (hasAssociate) {
      properties.setProperty (associateStr, property, value);
    } else {
      properties.setProperty (property, value);
    }
  }
  
}
