/*
 * Implements the pprosetup command line. main parses every option once into local flags and
 * values, rejects duplicate options and conflicting D, W and M choices, and then applies the
 * requested changes in a fixed order through one PatchProSetup instance. Most change methods
 * compare the new value with the one held by the shared PatchProProperties object, and when the
 * two differ they call setProperty and then update for each key they touch. changeSchedule loads
 * an OS-specific scheduler class by reflection. changeHardware registers this object as a
 * listener, waits on the done flag that the listener callbacks set, and then walks the interactive
 * detectors with the user.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * <b><i>PatchPro Setup</i></b>
 * </p>
 * 
 * <p>
 * PatchProSetup is responsible for handling the "pprosetup" CLI.
 * </p>
 */

public final class PatchProSetup implements PatchProListener {

   
    /**
     * Properties object from PatchProProperties.getInstance(); every change method reads current
     * values from it and writes new ones back to it.
     */
    private PatchProProperties   properties;

    /**
     * Message catalog for the properties' locale, used by the instance methods; main builds its
     * own catalog because it is static.
     */
    private LocalizedMessages    msgcat;

    
    /**
     * Cleared by changeHardware before the host analysis starts and set to true by patchproDone or
     * patchproFailed; changeHardware polls it to know when the analysis has finished.
     */
    boolean done = false;
    

    /**
     * Obtained from PatchProAccessor in the constructor; only changeHardware uses it.
     */
    PatchPro  patchPro;
    
	/**
	 * Set by each constructor call from the configuration-file property, and only used for the
	 * existence and writability checks there.
	 */
	static private File defaultConfFile;
    
    /**
     * Fetches the shared properties, the message catalog and the patchPro object, then checks the
     * configuration file. If that check fails, the process exits with status 1 before the
     * constructor returns.
     */
    public PatchProSetup() throws PatchProException {
        
    	
        properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
        
        try {
            // The exception is rethrown unchanged, so main prints its localized message and exits
            // with status 1.
            this.patchPro = new PatchProAccessor().getPatchPro();
        } catch(PatchProException pe) {
            throw pe;
        } 
        
        // The default path is relative, so it is resolved against the process's working directory.
        String confname=properties.getProperty("patchpro.default.conf.file",
        		"etc/patchpro.conf");
        
        defaultConfFile = new File(confname);
   
        // if file doesn't exist or can't write to it, we have a problem.
        
        if(! defaultConfFile.exists()) {
			System.err.println(
				msgcat.getMessage(
					"noConfigurationFile",
					"Configuration file was not found -")
						+ " " + confname);
            // Exiting here means main never receives an instance when the configuration file is
            // missing.
            System.exit(1);
        } else if(!defaultConfFile.canWrite()){    
			System.err.println(
				msgcat.getMessage(
					"cantWriteConfigurationFile",
					"Configuration file is not writable -")
					+" "+ confname);

            System.exit(1);
        }
      
    }


    /**
     * Parses the whole argument list first, then performs the requested changes. Exit status is 0
     * on success and 1 on errors, unless -z true was given: in that case the two paths that would
     * exit on success or on an argument error print the exit text and return instead.
     */
    public static void main(String args[]) {
					
        PatchProProperties properties = PatchProProperties.getInstance();
        // The option letters and their markers are passed to GetOpt, which interprets them and
        // returns one option per getNextOption call.
        String opts = "DW:M:s:Cd:q:P:a;mp;Hx;c:z:u;hy:i:";
        GetOpt go = new GetOpt(args, opts);
        
        
        LocalizedMessages msgcat = new LocalizedMessages(
		        properties.getLocale());

        PatchProSetup ppconf = null;
        
        try {
            // Constructing the instance performs the configuration-file check before any option is
            // looked at.
            ppconf = new PatchProSetup();
        } catch(PatchProException ppe) {
            System.err.println(ppe.getLocalizedMessage());
            System.exit(1);
        }
        
        // In order to cut down the number of times we're writing out
        // the config file, we're going to first parse all options and 
        // then act on them in a more or less pre-defined order
        
        Vector wmDStrings = new Vector();
        // wmDStrings collects the schedule letter D, W or M, followed by the day argument for W
        // and M. sDStrings is replaced by the -s time, or by "none" after -C.
        String sDStrings = "00:00";
        
        
        String adminEmail = null;
        String directoryLoc = null;
        String sequesterLoc = null;
        String patchServer = null;
        String patchType = null;
        String interactivePatchType = null;
        String newConfFile = null;
        String proxyServer = null;
        String userName = null;
        String lockSession = null;
        
        
        int option;
        Character optChar;

        // Each flag stays 0 until its option is first seen; a second occurrence sets dupSettings
        // instead of overwriting the stored value.
        int daySet = 0;
        int weekSet = 0;
        int monthSet = 0;
        int runTimeSet = 0;
        int timeSet = 0;
        int helpSet = 0;
        int pprodSet = 0;
        int adminSet = 0;
        int directorySet = 0;
        int patchTypeSet = 0;
        int hardwareSet = 0;
        // Becomes 1 on any repeated option; the program checks it and exits only after the whole
        // list has been parsed.
        int dupSettings = 0;
        // True only when -z is given the argument "true"; it switches the exit paths below from
        // System.exit to printing and returning.
        boolean returnSet = false;
        
        int mediaSet = 0;
        int runTimeNone = 0;
        int sequesterSet = 0;
        int patchserverSet = 0;
        int configSet = 0;
        int proxySet  = 0;
        int userSet = 0;
        int lockSessionSet = 0;
        int returnSetFlag = 0;
        
       
        try {    
            // getNextOption returns -1 once the arguments are exhausted.
            while((option = go.getNextOption()) != -1) {
                // The option letter is kept as a Character so that it can be stored as a String in
                // wmDStrings.
                optChar = new Character((char) option);

                switch((char) option) {
                // PatchProPreferences schedule: daily, weekly or monthly
                case 'D':
                    // -D takes no argument, so only the letter goes into wmDStrings and
                    // changeSchedule sees a one-element array.
                    if (daySet != 0) {
                        dupSettings = 1;
                        break;
                    }
                    wmDStrings.addElement(optChar.toString());
                    daySet = 1;
                    break;

                case 'W':
                    if (weekSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        wmDStrings.addElement(optChar.toString());
                        // The day argument follows its letter, which is why changeSchedule reads
                        // it as params[1]; for example "-W 3" stores ["W", "3"].
                        String daystr = go.getOptionArg();
                        wmDStrings.addElement(daystr);
                        weekSet = 1;
                    }
                    break;

                case 'M':
                    if (monthSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        wmDStrings.addElement(optChar.toString());
                        String daystr = go.getOptionArg();
                        wmDStrings.addElement(daystr);
                        monthSet = 1;
                    }
                    break;

                // -C marks the schedule for clearing and counts as a run-time setting, so
                // changeSchedule is called even without -s.
                case 'C':
                    if (runTimeNone != 0) {
                        dupSettings = 1;
                        break;
                    }
                    sDStrings = "none";
                    runTimeSet = 1;
                    runTimeNone = 1;
                    break;

                case 's':
                    if (timeSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        // When -C came earlier, -s is skipped and timeSet stays 0; "-C -s 02:00"
                        // therefore still clears, while "-s 02:00 -C" ends with "none" because -C
                        // overwrites the time.
                        if ( sDStrings.compareTo("none") != 0) {
                            sDStrings = go.getOptionArg();
                            runTimeSet = 1;
                            timeSet = 1;
                        }
                    }
                    break;

                case 'd':
                    if (directorySet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        directoryLoc = go.getOptionArg();
                        directorySet = 1;
                    }
                    break;

		case 'q':
		    if (sequesterSet !=0) {
		      dupSettings = 1;
		      break;
		    } else {
		        sequesterLoc = go.getOptionArg();
			sequesterSet = 1;
		    }
		    break;

		case 'P':
		    if (patchserverSet != 0) {
		      dupSettings = 1;
		      break;
		    } else {
			patchServer=go.getOptionArg();
			patchserverSet = 1;
		    }
		    break;

                case 'h':
                    if (helpSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        helpSet = 1;
                    }
                    break;

                case 'a':
                    if (adminSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                      // A missing argument becomes "" so that changeAdminEmail is still called,
                      // which the non-null test further down requires.
                      adminEmail = (java.lang.String) go.getOptionArg();
		      if (adminEmail == null) {
			adminEmail = "";
		      }
                      adminSet = 1;
                    }
                    break;
                   
                case 'm':
                    if (mediaSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        mediaSet = 1;
                    }
                    break;

                case 'p':
                    if (patchTypeSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        patchType = go.getOptionArg();
                        patchTypeSet = 1;
                    }
                    break;

                case 'i':
                    if (pprodSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        interactivePatchType = go.getOptionArg();
                        pprodSet = 1;
                    }
                    break;

                case 'H':
                    if (hardwareSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        hardwareSet = 1;
                    }
                    break;
                    
                case 'z':
                    if (returnSetFlag != 0) {
		      dupSettings = 1;
		      break;
		    } else {
		      returnSetFlag = 1;
		      // Any argument other than exactly "true" leaves returnSet false.
		      returnSet = go.getOptionArg().equals("true") ? true : false;
		    }
		    break;
		    
                case 'c':
                  if (configSet != 0) {
		    dupSettings = 1;
		    break;
		  } else {
		    newConfFile = go.getOptionArg();
		    configSet = 1;
		  }
		  break;

                case 'x':
                    if (proxySet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        proxyServer = go.getOptionArg();
                        proxySet = 1;
                    }
                    break;

                case 'u':
                    if (userSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        userName = go.getOptionArg();
			// As with -a, a missing argument becomes "" so that changeUserName still runs.
			if (userName == null) {
			  userName = "";
			}
                        userSet = 1;
                    }
                    break;
                    
                case 'y':
                    if (lockSessionSet != 0) {
                        dupSettings = 1;
                        break;
                    } else {
                        lockSession=go.getOptionArg();
			lockSessionSet=1;
                    }
                    break;
                    
                    
                // Unknown letters are reported and skipped; parsing continues with the next
                // option.
                default:
					System.err.println(
						ppconf.msgcat.getMessage(
							"invalidOption",
							"Ignoring invalid option."));
                }

            }
            
            
            // Because every option is read before this test, a duplicate anywhere in the list
            // stops the program before any setting is changed.
            if (dupSettings != 0) {
				System.err.println(
					msgcat.getMessage(
						"errDuplicateDetected",
						"Error: One or more duplicate options were detected."));
                System.exit(1);
            }

            // With -h, or with -y when fewer than two command-line words were given, only the
            // usage text is printed and the program exits with status 0.
            if (helpSet !=0 || ((args.length < 2) && lockSessionSet != 0)) {
                usage(msgcat);
                System.exit(0);
            }

            // Each flag can be set only once, so this condition is true exactly when at least two
            // of D, W and M were given.
            if ((daySet != 0 && (weekSet != 0 || monthSet != 0)) ||
	       (weekSet != 0 && (daySet != 0 || monthSet != 0)) ||
	       (monthSet != 0 && (daySet != 0 || weekSet != 0))) {
	       
	      System.err.println(
			msgcat.getMessage(
				"pprosetupmutexDWM", "Options D, W and M are mutually exclusive"));
	    
	      usage(msgcat);
	      System.exit(1);
	    }
				
	    // The lock is requested before any change is applied; lockSession is null when -y was
	    // absent. Any later exception whose message contains "in use" is reported by the handler
	    // below as the program being busy.
	    properties.lock(lockSession);
	
	    // From here on, changes run in this fixed order whatever order they had on the command
	    // line; the -c configuration load comes after every change except the user name.
	    if (mediaSet != 0) {
		ppconf.changeMediaType();
	    }
	
	    if (hardwareSet != 0) {
		    // scan hardware - interactive UI
	        ppconf.changeHardware();
	    }
	
	
	    if (patchTypeSet != 0) {
		    // patch type
	         ppconf.changePatchType(patchType);
	    }
	
	    if (pprodSet != 0) {
		    // interactive patch type
	        ppconf.changeInteractivePatchType(interactivePatchType);
	    }
	
	    if (proxySet != 0) {
		    // proxy server
	        ppconf.changeProxyServer(proxyServer);
	    }
	
	    // runTimeSet is set only by -s or -C, so "-W 3" on its own schedules nothing. "-W 3 -s
	    // 02:30" reaches changeSchedule("02:30", ["W", "3"]).
	    if (runTimeSet != 0) {
	        String[] wmDParam = new String[wmDStrings.size()];
	    
	        for (int i = 0; i < wmDParam.length; i++) {
		    wmDParam[i] = (String) wmDStrings.elementAt(i);
	        }
	    
	        ppconf.changeSchedule(sDStrings, wmDParam);
	    }
	
	    // adminEmail is non-null whenever -a appeared, even without an argument, because the
	    // parser replaced null with "".
	    if(adminEmail != null) {
	        ppconf.changeAdminEmail(adminEmail);
	    }
	
	    if (directoryLoc != null) {
	        ppconf.changeDirectoryLocation(directoryLoc);
	    }
	
	    if (sequesterLoc !=null) {
	        ppconf.changeSequesterLocation(sequesterLoc);
	    }
	
	    if (patchServer !=null) {
	        ppconf.changePatchServer(patchServer);
	    }
	
	    if (newConfFile != null) {
	      ppconf.changeConfigFile(newConfFile);
	    }
	
	    if (userName != null) {
	        ppconf.changeUserName(userName);
	    }

        } catch (IllegalArgumentException iae) {
            // Reached, for example, when changeSchedule rejects "-C" combined with D, W or M.
            System.err.println(iae.getMessage());
            usage(msgcat);
            // Under -z true the exit is only printed as text and main returns, so the caller's
            // process keeps running.
            if (returnSet){
                System.err.println("System.exit(1)");
                return;
            } else {
                System.exit(1);
            } 
        } catch (Exception e) {
            // A busy lock is recognised only by the words "in use" in the exception message; every
            // other exception is printed with an "Error: " prefix.
            if (e.getMessage().indexOf("in use") != -1) {
                System.err.println(msgcat.getMessage("inuse",
				   "Error - PatchPro is in use by another process. Please try again later ..."));
            } else {
                System.err.println("Error: " + e.getMessage());
            }
            System.exit(1);
        }
	
	// The same -z switch applies on success: print "System.exit(0)" instead of exiting.
	if (returnSet) {
            System.out.println("System.exit(0)");
	} else {
            System.exit(0);
        }
    }


    	/**
      * 
      * <p>
      * usage
      * </p>
	  * @param msgcat 
         
      * <p>This is used to provide the user with the available
      * command line options. The options are provided based on the locale </p> .
      */
     
    private static void usage(LocalizedMessages msgcat) {
        
			// Writes the localized summary and then one line per option to standard error; each
			// line pairs a fixed option text with its localized description.
			System.err.println(
				msgcat.getMessage(
					"pprosetupUsage",
					"usage:  pprosetup [[[D | W <day_of_week> | M <day_of_month> ]-s <hh:mm>] | -C] -d <download_directory> -q <sequester_directory> -P <patch_server_url> -a <admin_email_address> -p [none | standard] -i [none|<patch_type_list>]-H -x [host:port] -u <user_name> -h where:"));

			System.err.println(
				new StringBuffer()
					.append(
						"   [[[D | W <day_of_week> | M <day_of_month>] s <hh:mm>] | -C] ")
					.append(
						msgcat.getMessage("usageSchedulePatchService", "create or clear an existing schedule for patch service."))
					.toString());
							
			System.err.println(
				new StringBuffer()
					.append("   d <download_directory> ")
					.append(
						msgcat.getMessage(
							"usageDownloadDirectory",
							"directory where patches are downloaded."))
					.toString());

		    System.err.println(
				new StringBuffer()
					.append("   q <sequester_directory> ")
					.append(
						msgcat.getMessage(
							"usageSequesterDirectory",
							"directory where uninstallable patches are stored."))
					.toString());

		    System.err.println(
				new StringBuffer()
					.append("   P <patch_server_url> ")
					.append(
						msgcat.getMessage(
							"usagePatchServer",
							"The URL of the server providing patches. For example: \"https://updates.example/server\""))
					.toString());

			System.err.println(
				new StringBuffer()
					.append("   a <admin_email_address> ")
					.append(
						msgcat.getMessage(
							"usageAdminEmail",
							"an administrator's e-mail address to use for event notification."))
					.toString());
						  			
		    System.err.println(
				new StringBuffer()
					.append("   p <patch_type> ")
					.append(
						msgcat.getMessage(
							"usagePatchType",
							"patch type allowed to be scheduled for automatic installation."))
					.toString());
			
			System.err.println(
			        new StringBuffer()
			                .append("   i [none|<patch_type_list>] ")
			                .append(
			                        msgcat.getMessage(
			                                "usageInteractivePatchType",
			                                "Either \"none\" or one or more of the following\n patch types delimited by the colon ':' Character\n\t\"clientroot\"\n\t\"clientusr\"\n\t\"interactive\"\n\t\"noncontract\"\n\t\"rebootafter\"\n\t\"reconfigafter\"\n\t\"singleuser\"\n\t\"standard\""))
					.toString());

		    System.err.println(
				new StringBuffer()
					.append("   H ")
					.append(
						msgcat.getMessage(
							"usageHardware",
							"establish interactive dialog to determine hardware attached to host."))
					.toString());

			System.err.println(
				new StringBuffer()
					.append("   x ")
					.append(
						msgcat.getMessage(
							"usageProxyServer", 
							"local proxy server [host:port]."))
					.toString());
			System.err.println(
				new StringBuffer()
					.append("   u ")
					.append(
							msgcat.getMessage(
									"usageUserName",
									"Sunsolve account id (user name) to use for accessing contract patches."))
								.toString());
			System.err.println(
				new StringBuffer()
					.append("   h ")
					.append (
						msgcat.getMessage(
							"usageHelp",
							"display usage information."))
					.toString());
				
			}

		

	/**
     * <p>
     * changeSchedule
     * </p>
     * 
	 * @param times
	 * @param params
	 * @throws java.lang.IllegalArgumentException
     * <p>
	 * The changeSchedule method takes two args. - String times which is always either the word
	 * "none" or contains the time value provided by a user. The second argument holds the
	 * D, W or M option and its day argument, if any. Then, depending
	 * on what gets passed in here, schedule a repeating PatchPro run or remove all traces of one 
	 * (that is the reason this method is called changeSchedule rather than setSchedule).</p>
	 */
     
    public void changeSchedule(String times, String[] params) 
        throws IllegalArgumentException {
       	
		// A non-empty install-directory property is turned into the bin directory prefix of the
		// service command.
		String installdir = properties.getProperty("patchpro.installdir.ppro");
		
		 if (installdir != null && !installdir.equals("")) {
			// For example "/opt/pp" becomes "/opt/pp/bin/" on a system whose separator is "/".
			installdir=installdir+File.separator+"bin"+File.separator;
		  } else {
			installdir="";
		  } 
		  properties.getProperty("patchpro.patch.install.patchtype");
		   // The scheduled command is the service program with "-n -i", for example
		   // "/opt/pp/bin/pprosvc -n -i"; when the property is empty it is a bare "pprosvc -n -i".
		   String args = installdir+"pprosvc"+" "+ "-n -i";
		   
		   int len = params.length;
		   
	        ScheduleService schedule;
	        // The scheduler implementation is chosen at run time by prefixing "ScheduleService"
	        // with the host OS name, inside the util package.
	        String className = new String("com.sun.patchpro.util."+ 
				Host.getOSName()+"ScheduleService");
	  try {
	    // newInstance requires the class to have an accessible no-argument constructor; failures
	    // land in the reflection handlers below.
	    schedule = (ScheduleService) Class.forName(className).newInstance();
	    
	    // len is nonzero only when main collected D, W or M, and then params[0] holds that letter.
	    if (len != 0) {
		// we only allow PatchPro -n to be scheduled at this point
		
		if (times.compareTo("none") == 0) {
		    // This exception is caught by the general handler at the end of the method and
		    // rethrown with the same message, so main still receives an IllegalArgumentException.
		    throw new IllegalArgumentException(
		        "\"-C\" is incompatible with other schedule arguments.");
		}
		
		switch (params[0].charAt(0)) {
		
		case 'D':
		    schedule.daily(args, times);
		    break;
		case 'W':
		    // params[1] is the day argument stored right after "W" or "M" during parsing.
		    schedule.weekly(args, times, params[1]);
		    break;
		case 'M':
		    schedule.monthly(args, times, params[1]);
		    break;
		default :
		    throw new IllegalArgumentException();
		}
		
	    } else { // no D, W, or M parameters specified
		
	      // With no D, W or M, a time starts a schedule through begin; "none" (from -C) clears the
	      // job registered under the name "pprosvc".
	      if(times.compareTo("none") != 0) {
		schedule.begin(args, times);
	      } else {
		schedule.clear("pprosvc");
	      }
	    }
	  
        } catch (ClassNotFoundException cnfe) {
	  // Reflection failures are only printed; the method returns normally and main goes on with
	  // the remaining changes.
	  System.err.println("ClassNotFoundException "+cnfe.getMessage());
        } catch (InstantiationException ie) {
	    System.err.println("InstantiationException "+ie.getMessage());
        } catch (IllegalAccessException iae) {
            System.err.println("IllegalAccessException "+iae.getMessage());
        } catch (Exception e) {
	    // Any other failure, including the two thrown above, is turned into an
	    // IllegalArgumentException carrying the original message, which main reports together with
	    // the usage text.
	    throw new IllegalArgumentException(e.getMessage());
	}
    }

	/**
     * <p>
     * changeDirectoryLocation 
     * </p>
     * 
     * @param dirName the new download directory
     * <p>
     * Change the location of the download directory (the top-level directory, not the /bin
     * subdir).  </p>
     */
    public void changeDirectoryLocation(String dirName) {
    	
    	String dwnldir = "patchpro.patch.download.directory";
    	String inst = "patchpro.patch.install.directory"; 
        
        try {
		
	  File placeholder = new File(dirName);
	  
      // If the download-directory property is unset, this comparison throws, and the outer handler
      // prints the localized "failed to change" message.
      if((properties.getProperty(dwnldir).compareTo(dirName)) != 0) {    					
	    	
					
	     // The in-memory value is set first, then update is called for the same key and value;
	     // errors from update are printed and the method continues.
	     properties.setProperty(dwnldir, dirName);
	     
	     try {
		
		properties.update(dwnldir, dirName);

        // Keep the install directory in step with the download directory.
		
       		   	
		properties.setProperty(inst,dirName);
					properties.update(inst,dirName);
                                        
		
             } catch (FileNotFoundException fne) {
		 System.err.println(fne.getMessage());
	     } catch (IOException io) {
		 System.err.println(io.getMessage());
	     } catch (Exception e) {
		 System.err.println(e.getMessage());
	     }
				
      } else {
		  
				// An identical path is reported as needing no action, and nothing is written.
				System.out.println(
					msgcat.getMessage(
						"isIdenticleDownloadDirectory",
						"Specified download directory is identicle to the one in effect - No action necessary."));
			
      }
        } catch(Exception e) {
					// Catches failures outside the update calls, such as an unset property, and
					// reports them in localized form.
					System.err.println(
						msgcat.getMessage(
							"errChangeDownloadDirectory",
							"Error - failed to change download directory location"));
	}
    }



	/**
     * <p>
     * changeSequesterLocation
     * </p>
     * 
     * @param dirName the new sequester directory
     * <p>
     * Change the location of the sequester directory.  </p>
     */
    public void changeSequesterLocation(String dirName) {

    	// Follows the same compare, set and update sequence as the download directory, but for the
    	// sequester key only.
    	String sequesterdir = "patchpro.patch.sequester.directory";
        
       
        try {
		
	  File placeholder = new File(dirName);
	  
      // An unset sequester property makes this comparison throw, which the outer handler reports
      // with the localized error.
      if((properties.getProperty(sequesterdir).compareTo(dirName)) != 0) {    					
	    	
					
	     properties.setProperty(sequesterdir, dirName);
	     
	     try {
		properties.update(sequesterdir, dirName);
		
	     } catch (FileNotFoundException fne) {
		 System.err.println(fne.getMessage());
	     } catch (IOException io) {
		 System.err.println(io.getMessage());
	     } catch (Exception e) {
		 System.err.println(e.getMessage());
	     }
				
      } else {
		  
				System.out.println(
					msgcat.getMessage(
						"isIdenticleSequesterDirectory",
						"Specified sequester directory is identicle to the one in effect - No action necessary."));
			
      }
        } catch(Exception e) {
					System.err.println(
						msgcat.getMessage(
							"errChangeSequesterDirectory",
							"Error - failed to change sequester directory location"));
	}
    }

	/**
     * <p>
     * changePatchServer
     * </p>
     * 
     * @param url the new patch server url
     * <p>
     * Change the patch server URL. Only http and https URLs are accepted.  </p>
     */
    public void changePatchServer(String url) {

		String patchserver = "patchpro.patch.server.url";
        
       
        try {

	  // An unset server property is treated as "", so any valid new URL counts as a change.
	  String oldURL = properties.getProperty(patchserver);
	  if (oldURL == null) {
	    oldURL = "";
	  }

	  try {
	   String subString;

	    int indx = url.indexOf(':');
	    if(indx == -1) {
		System.err.println(
		msgcat.getMessage("PatchProSetup.MALFORMED_URL",
				  "Failed to change patch server URL - malformed URL.)"));

		System.exit(1);
	    } else {
		subString="";
		subString = url.substring(0,indx);
		/**
		 * if protocol is not http or https, we can't handle the patch
		 **/
		if (subString.compareTo("https") != 0 &&
		    subString.compareTo("http") != 0) {
		    System.err.println(
				       msgcat.getMessage("PatchProSetup.UNSUPPORTED_PROTOCOL",
							 "Failed to change patch server URL - specified protocol not supported.)"));

		    System.exit(1);

		} else {
		    /**
		     * now that we know the protocol is ok, let's check
		     * for the double "//" after the ':'
		     **/
		    subString = url.substring(indx+1,indx+3);
		    // The two characters after the colon must be "//". For "http:/x" substring(5, 7) is
		    // "/x", so the process exits.
		    if (subString.compareTo("//") != 0) {
			System.err.println(
			     msgcat.getMessage("PatchProSetup.MALFORMED_URL",
					       "Failed to change patch server URL - malformed URL.)"));

			System.exit(1);
		    }
		}
	    }

	  } catch (Exception e) {
	      // A URL too short for the "//" check, such as "http:", makes substring throw and ends up
	      // here, which exits with status 1.
	      System.err.println(
	          msgcat.getMessage("PatchProSetup.FAILED_CHANGING_PATCH_SERVER",
				"Failed to change patch server URL.)"));
	      System.exit(1);
	  }

	  int last = url.length();
	  
	  /**
	   * make sure the patch server url ends in a "/" so that it
	   * denotes a directory.
	   **/

	  if((url.substring(last - 1, last)).compareTo("/") != 0) {
	    url = url+"/";
	  }
          
          // The comparison uses the URL after the slash was appended, so giving the current value
          // with or without a trailing slash counts as no change.
          if(oldURL.compareTo(url) != 0) {
	     properties.setProperty(patchserver, url);
	     
	     try {
		properties.update(patchserver, url);
	     } catch (FileNotFoundException fne) {
		 System.err.println(fne.getMessage());
	     } catch (IOException io) {
		 System.err.println(io.getMessage());
	     } catch (Exception e) {
		 System.err.println(e.getMessage());
	     }
				
	  } else {
	    System.out.println(
			       msgcat.getMessage(
						 "isIdenticlePatchServer",
					"Specified patch server is identicle to the one in effect - No action necessary."));
	  }
        } catch(Exception e) {
		// Only failures outside the inner handlers reach this point; they are printed as a stack
		// trace rather than as a localized message.
		e.printStackTrace();
	}
    }

	/**
     * <p>
     * changeAdminEmail
     * </p>
     * @param adminEmail the new admin email address
     * <p> Change the e-mail address. If the address is the empty string, clear out the
     * property.  </p>.
     */
    
    public void changeAdminEmail(String adminEmail) {
    	String demail = "patchpro.error.email";
    	  
        try { 
	  
		   // The address is changed only when the error-email property already exists; if it is
		   // unset, the method prints the error and writes nothing.
		   String origAdmail = properties.getProperty(demail);
		   if(origAdmail != null) {
		     if(origAdmail.compareTo(adminEmail) != 0) {
			   try {                                     
			       
			       properties.setProperty(demail, adminEmail);			
				
			       // The same value is then written to the download and install email keys, so all
			       // three notification addresses stay equal.
			       properties.update(demail, adminEmail);
			       
				/**
				 * Also update the download and install emails 
				 **/
				    
			       String dname = "patchpro.download.email";
				properties.setProperty(dname, adminEmail); 
				properties.update(dname, adminEmail);   
			    
				String iname = "patchpro.install.email";
				properties.setProperty(iname, adminEmail);
				properties.update(iname, adminEmail);         
			    
			    } catch (FileNotFoundException fne) {
				    System.err.println(fne.getMessage());
				}
				catch (IOException io) {
				    System.err.println(io.getMessage());
				}
				catch (Exception e) {
				    System.err.println(e.getMessage());
				}
				    
			} else {
				// An address equal to the current error email is reported as no action, and the
				// download and install keys are left untouched as well.
				System.out.println(
					msgcat.getMessage(
						"isIdenticleAdminEmail",
						"Specified admin email address is identicle to the one in effect - No action necessary."));
			}
		  } else {
				System.err.println(
					msgcat.getMessage(
						"errChangeAdminEmail",
						"Error - failed to change admin E-Mail."));
		  }
        } catch(Exception e2) {
			e2.printStackTrace(); 
	}
    }
    
    /**
     * <p>
     * TBD - Change Media type
     * </p>
     * <p> Change the type of media. Not implemented yet.</p>
     */
    
    public void changeMediaType() {
		// Only prints a localized notice; no property is read or written.
		System.out.println(msgcat.getMessage("media", "TBD - Change media type"));    	
    }
    /**
     * The accepted -p values; "" and "none" are both stored as the empty string.
     */
    static final private String[] validPatchTypes = {
        "", 
        "none",
        "standard"
    };
    /**
     * <p>
     * changePatchType 
     * </p>
     * @param patchType the new patch type
     * <p> Change the patch type </p>
     */
    
    public void changePatchType(String patchType) {
        
        String ptname = "patchpro.patch.install.patchtype";
    	// Read before validation so that it can be compared with the translated value further
    	// down.
    	String origPatchType = properties.getProperty(ptname);
    	
		// Validation uses the raw argument, so an invalid type prints the error and the list of
		// valid types, then returns without writing.
		if (! isValidPatchType(patchType)) {
		  System.err.println(
				     msgcat.getMessage(
						       "errChangePatchType",
						       "Error - failed to change patch type."));
		  System.err.println(
				     msgcat.getMessage(
						       "validPatchTypes",
						       "Valid patch types : "));
		  // Each valid value is printed in quotes, which makes the empty-string entry visible as
		  // "".
		  for (int i=0; i< validPatchTypes.length; i++)
		    System.err.println("\t\""+validPatchTypes[i]+"\"");
		  return;			      
		}

	/**
	 * Note - a null or "none" patch type is translated into an empty string,
	 * all other patch types remain unchanged
	 **/
        if (patchType == null || patchType.equals("none")) {
	  patchType = "";
	}
    
        // origPatchType is null when the property is not yet set, and the value is then written.
        // The comparison uses the already translated value, so "none" and "" compare as the same
        // request.
        if(origPatchType == null || origPatchType.compareTo(patchType) != 0) {
            properties.setProperty(ptname, patchType);
            try {
                properties.update(ptname, patchType);
            } catch (FileNotFoundException fne) {
                System.err.println(fne.getMessage());
            } catch(IOException ie) {
                System.err.println(ie.getMessage());
            } catch(Exception e) {
                System.err.println(e.getMessage());
            } 
        } else {
            System.out.println(
			       msgcat.getMessage(
						 "isIdenticlePatchType",
						 "Specified patch type is identicle to the one in effect - No action necessary."));
    	}
    }

    /**
     * The accepted tokens for -i; "none" is accepted only when it is the whole argument.
     */
    static final private String[] validInteractivePatchTypes = {
        "none",
        "standard",
        "rebootafter",
        "reconfigafter",
        "singleuser",
        "clientroot",
        "clientusr",
        "noncontract",
        "interactive"
        };
    /**
     * <p>
     * changeInteractivePatchType 
     * </p>
     * @param pprodList the new interactive patch type list
     * <p> Change the interactive patch type </p>
     */
    
    public void changeInteractivePatchType(String pprodList) {
        
        String ptname = "patchpro.patch.interactive.patchtype";
        // Read before validation and compared with the translated list below; null means the key
        // is unset and the list is always written.
        String origInteractivePatchTypeList =properties.getProperty(ptname);
        
        // An invalid list prints the same error text and valid-type listing as changePatchType,
        // then returns without writing.
        if (! isValidInteractivePatchType(pprodList)) {
          System.err.println(
	      msgcat.getMessage("errChangePatchType", 
		      "Error - failed to change patch type."));
          System.err.println(
	      msgcat.getMessage("validPatchTypes", 
		      "Valid patch types : "));
          for (int i=0; i< validInteractivePatchTypes.length; i++)
            System.err.println("\t\""+validInteractivePatchTypes[i]+"\"");

          return;
         }

    /**
     * Note - a null or "none" patch type is translated into an empty string,
     * all other patch types remain unchanged
     **/
        if (pprodList == null || pprodList.equals("none")) {
      pprodList = "";
    }
    
        // The stored list is compared as a whole string, so "standard:singleuser" and
        // "singleuser:standard" count as different values.
        if(origInteractivePatchTypeList == null || origInteractivePatchTypeList.compareTo(pprodList) != 0) {
            properties.setProperty(ptname, pprodList);
            try {
                properties.update(ptname, pprodList);
            } catch (FileNotFoundException fne) {
                System.err.println(fne.getMessage());
            } catch(IOException ie) {
                System.err.println(ie.getMessage());
            } catch(Exception e) {
                System.err.println(e.getMessage());
            } 
        } else {
            System.out.println(
                   msgcat.getMessage(
                             "isIdenticlePatchType",
                             "Specified patch type is identicle to the one in effect - No action necessary."));
        }
    }
    
    /**
     * A null type is accepted. Any other value must match an entry in validPatchTypes exactly,
     * including case.
     */
    private boolean isValidPatchType(String pt) {
	boolean isValid = false;
	
	if (pt != null) {
	for (int i = 0; i < validPatchTypes.length; i++) {
	    if (pt.equals(validPatchTypes[i])) 
		return true;
	     }
	} else
	    isValid = true;
	
	return isValid;
    }

    /**
     * Checks a colon-separated list against validInteractivePatchTypes. The "none" rule is applied
     * first, then each token must appear in the list; an empty string has no tokens and passes.
     */
    private boolean isValidInteractivePatchType(String pt) {
        boolean isValid = true;
        Vector helper = new Vector ();
        
        //If none is specified, no other tokens must be specified
        if(pt.indexOf("none") == -1) {
            //It's not None
        } else {
            //not valid unless "none" is all that's specified
            if(!pt.equals("none")) {
                // For example "standard:none" is rejected here, while "none" on its own passes on
                // to the token check.
                System.out.println(
                   msgcat.getMessage("nonetypeusage", "\"none\" cannot be specified with other patch types."));
                return false;
            }
        }
        
        StringTokenizer tk = new StringTokenizer(pt, ":");
        if (pt != null) {

            // The valid names are copied into a Vector so that each token can be tested with
            // contains.
            for(int i=0; i< validInteractivePatchTypes.length; i++){
                helper.addElement(validInteractivePatchTypes[i]);
            }

            // get tokens from the string passed in and check to see if they're in the vector().. 
            tk = new StringTokenizer(pt, ":");

            // "standard:rebootafter" yields two tokens, both found, so the list is valid;
            // "standard:foo" fails on "foo".
            while(tk.hasMoreTokens()) {
                String type = tk.nextToken();

                if (type != null) {
                    // determine if type is in helper vector
                    if (! helper.contains(type)) {
                        return false;
                    }
                }
            }
        }else {
            isValid = true;
        }
        
        return isValid;
    }
    /**
     * <p>
     * changeHardware
     * </p>
     * <p> Change the hardware (launch an interactive session). </p>.
     */
    
    public void changeHardware() {
	// Runs the interactive hardware dialog. It first waits for the host analysis to finish, then
	// hands each interaction set from nextInteractiveDetector to the renderer and back to
	// patchPro, until the detectors run out.
	System.out.println(
		msgcat.getMessage(
			"changeHwConfiguration",
			"Change Hardware Configuration"));
	                
        // Renders each interaction set so that the user can answer it before it is returned to
        // patchPro.
        RenderInteractionSetImpl renderInteractionSet= new RenderInteractionSetImpl();

        InteractionSet xnset;
        
            try {

                       // Registering before the analysis starts ensures that patchproDone or
                       // patchproFailed can reach this object and end the wait.
                       this.patchPro.addListener(this);
	       
                       // Reset before starting, so that a done value left from an earlier run
                       // cannot skip the wait.
                       this.done = false;
	       
                       this.patchPro.generateAbbreviatedHost();
	       
                       System.out.println(
			       msgcat.getMessage(
				      "analyzingComputer",
				      "Analyzing this computer."));
	       
                       // wait for the host analysis to finish, printing a dot now and then
                       while (this.done ==false) {
                           // Polls every two seconds; the loop ends only when a listener callback
                           // sets done, whether the analysis succeeded or failed.
                           Thread.sleep(2000L);
                           System.out.print(".");
		  }
		  System.out.println("");
		  
		  // Must follow the completed host analysis; the detectors are then drawn one at a time
		  // from nextInteractiveDetector.
		  this.patchPro.initializeInteractiveDetectors();
		     
		  // runs until there are no more interactive detectors
		  while(true)  
		  {
                      // NoMoreDetectorsException is not caught inside these loops, so it escapes
                      // both of them to the outer handler, which ends the method quietly.
                      try
                      {
                            while(true)
                            {
                                // Each non-null set is rendered and handed back before the next
                                // detector is requested.
                                xnset = this.patchPro.nextInteractiveDetector();
                                if ( xnset == null )
                                {
                                   System.out.println(
                                       msgcat.getMessage(
                                           "nullXnSet", "Null Interaction Set."));
                                   // A null set is reported and the loop asks for the next
                                   // detector.
                                   continue;
                                }

                                /* 
                                 * Let the user answer the InteractionSet, then
                                 * hand it back to PatchPro.
                                 */
                                renderInteractionSet.render(xnset);

                                this.patchPro.setInteractionSet(xnset);
                            }
                      }
                      catch(DetectorFailedException detectorex)
	              {
                          // A failed detector is reported with its stack trace, and the outer loop
                          // restarts the inner one to continue with the following detector.
                          System.err.println(
			       msgcat.getMessage(
				      "noHardware",
				      "No hardware on your system."));
                          detectorex.printStackTrace();
	              }
                  }
                 
	      }
              catch(NoMoreDetectorsException nomore)
	      {
		  //We're all done.
	      }
	      catch (Exception ex)
	      {
		  ex.printStackTrace();
	      }
    }
    
    
    /**
     * <p>
     * changeProxyServer 
     * </p>
     * @param proxyServer the proxy server as host:port, or empty to clear it
     * <p> Change the proxyServer </p>.
     */
    
    public void changeProxyServer(String proxyServer) {

	// Host and port start empty, so an empty or null argument writes "" to both keys and clears
	// the proxy setting.
	String hostname = "";
	String port = "";	
	String portName = "patchpro.proxyserver.port";
	String hostName = "patchpro.proxyserver.host";	
	String origProxyHost = null;
	String origProxyPort = null;
	boolean doProxyServer = false;
	long pnum = 0;	
	
	if (proxyServer != null && ! proxyServer.equals("")) {
	  int idx = proxyServer.indexOf(':');

	  // Exactly one colon is required: "proxy:8080" gives host "proxy" and port "8080", while
	  // "a:b:8080" or "proxy" leave doProxyServer false.
	  if (idx != -1 && idx == proxyServer.lastIndexOf(':')) {
	    hostname = proxyServer.substring(0,idx);	    
	    port = proxyServer.substring(idx+1);	    
	    doProxyServer = true;	    
	    try {
	      // The port must parse as a long; "proxy:abc" fails here and is reported as a format
	      // error.
	      pnum = Long.parseLong(port);
	    } catch (NumberFormatException e) {
	      doProxyServer = false;
	    }
	  }
	} else {
	  doProxyServer = true;
	}
	
	if (doProxyServer == true) {		
	  origProxyHost = properties.getProperty(hostName);
	  origProxyPort = properties.getProperty(portName);
	  // Both keys are set and then updated in the same order: host first, then port.
	  properties.setProperty(hostName,hostname);
	  properties.setProperty(portName, port);
	  try {
	    properties.update(hostName, hostname);	
	    properties.update(portName, port);
	  } catch (FileNotFoundException fne) {
	    System.err.println(fne.getMessage());
	  } catch (IOException e) {
	    System.err.println(e.getMessage());
	  } catch (Exception ep) {
	    System.err.println(ep.getMessage());
	  }		      
	} else {
	  // Nothing is written when the format check fails.
	  System.err.println(
	        msgcat.getMessage("wrongProxyServerFormat", 
			      "Proxy server format is incorrect."));
	}
    }
    
    // implement Patch Pro listener
    
    /**
     * <p>
     * patchproProgress
     * </p>
     * <p>
     * Implements the PatchProListener method for this class.
     * This is a "do-nothing" instance for PatchProSetup.
     * </p>
     */
    
    public void patchproProgress(PatchProEvent event) {
    }
    
    /**
     * <p>
     * patchproDone 
     * </p>
     * <p>
     * Implements the PatchProListener method for this class.
     * This is a method to show that PP Run is complete </p>.
     */
    
    public void patchproDone(PatchProEvent event) {
        // Ends the polling loop in changeHardware after a successful analysis.
        done = true;
    }
    
    /**
     * <p>
     * patchproFailed
     * </p>
     * <p>
     * Implements the PatchProListener method for this class.
     * Method invoked when PP Run fails. </p>
     */
    
    public void patchproFailed(PatchProEvent event) {
        Object eventObject = event.getSource();
        Throwable reason = null;
       
         // The failure reason can be read only when the event source is the model; any other
         // source gets a fixed English message.
         if (eventObject instanceof PatchProModel) {
            PatchProModel ppModel = (PatchProModel) eventObject;
            reason = ppModel.getPatchProFailure();
            System.err.println(
			       msgcat.getMessage("patchProFailed",
						 "Error: PatchPro failed: ")+ reason.getMessage());

        } else System.err.println("Error: Event source not PatchProModel");
        // Set on failure too, so that changeHardware stops waiting and goes on to the detectors.
        done = true;
    }

      /**
     * <p>
     * changeConfigFile
     * </p>
     * @param confFile path to the new config file
     * <p> Load the properties from the given configuration file. </p>
     */
       
    public void changeConfigFile(String confFile) {
     
      // Loads the named file into the shared properties; defaultConfFile is not changed, and main
      // runs this after every other change except the user name.
      File newPath = new File(confFile);
      
      try {
	System.out.println(
			   msgcat.getMessage("changeConfigFile", 
					     "Changing Configuration File."));      
	// An unreadable or missing file is reported and the properties remain as they were before the
	// call.
	properties.load(new FileInputStream(newPath));
	System.out.println(
				   msgcat.getMessage("newConfigFile", 
						     "Using specified new config file ")+confFile);
      } catch (FileNotFoundException fne) {
	System.err.println(fne.getMessage());
      } catch (IOException io) {
	System.err.println(io.getMessage());
      }
    }
      /**
     * <p>
     * changeUserName
     * </p>
     * @param userName the new user name 
     * <p> SunSolve account to use for accessing contract patches. </p>
     */
    
    public void changeUserName(String userName) {
        
	String usid = "patchpro.sunsolve.identity";
	// As with the admin email, the account is changed only when the identity property already
	// exists; otherwise the method prints an error.
	String origUserName = properties.getProperty(usid);
    	
	if(origUserName != null) {
	  // An equal value is reported as no action and nothing is written.
	  if(origUserName.compareTo(userName) != 0) {
            properties.setProperty(usid, userName);
            try {
	      properties.update(usid, userName);
            } catch (FileNotFoundException fne) {
	      System.err.println(fne.getMessage());
	    }
            catch(IOException ie) {
	      System.err.println(ie.getMessage());
	    }
            catch(Exception e) {
	      System.err.println(e.getMessage());
	    } 
	  } else {
	    System.out.println(
			       msgcat.getMessage(
						 "isIdenticleUserName",
					"Specified user name is identicle to the one in effect - No action necessary."));
	  }
	} else {
	  System.err.println(
	        msgcat.getMessage("errChangeUserName", 
				  "Error - failed to change user name."));
	}			   
    }
}
