/*
 * Manages the desktop notification agent for the current user by driving external Solaris-style
 * commands and files under $HOME/.softwareupdate/<id>/, where <id> is the asset id or, when that
 * is empty, the output of hostid. The shared static assetId is refreshed by readAssetId, which
 * each public entry point calls first so that getFullyQualifiedLocalCachePath can build the
 * directory; on an id change it copies the pid file into the new directory. A flag file named
 * disableNotification controls enablement, and a pid file lists agent process ids that are checked
 * with ps or killed. Debug output is governed by UMData.getDebug(), not by the debug arguments.
 */
package com.sun.swup.client.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

/**
 * NotApp Utilities
 *
 * Misc methods meant to help us in managing NotApp.
 */

public class NAUtils {

        // our local constants
        static final String PS_CMD = "/usr/bin/ps -p";
	/**
	 * Each command constant holds a program path, sometimes with flags; callers append a space and
	 * the file path or pid before handing the string to execCmd.
	 */
	static final String TOUCH_CMD = "/usr/bin/touch";
	static final String REMOVE_CMD = "/usr/bin/rm -f";
	static final String KILL_CMD = "/usr/bin/kill -9";
	static final String SWUPNOT = "/usr/bin/swupnot";
	static final String CP_CMD = "/usr/bin/cp";
	static final String LOCALANALYSIS_DIR = ".softwareupdate";
	static final String PID_FILE = "pid";
	static final String DISABLENOTIFICATION_FLAG = "disableNotification";
	
	// assetId 
	static String assetId = null;
	
	// localCacheDir is the directory where NA puts the data in client.
	static String localCacheDir = null;
	
	
  /**
   * Return the current asset id
   *
   */
        public static String getAssetId(boolean debug)
        {
               // Returns whatever readAssetId last stored; it is null until readAssetId has run at
               // least once.
               return assetId;
	}

  /**
   * Build the local cache directory path from the asset id, or from the
   * host id when there is no asset id
   */
        public static String getFullyQualifiedLocalCachePath(boolean debug)
        {
                if (UMData.getDebug()) System.out.println("assetId=" + assetId + "|");
                // Calls assetId.length(), so readAssetId must have set assetId beforehand. For
                // example, with home /home/u and an empty asset id, the result is
                // /home/u/.softwareupdate/<hostid>/; the trailing separator lets callers append
                // "pid" or the flag name directly.
                if (assetId.length() == 0) { // no assetid initially
                localCacheDir = new String(getHomeDirectory(debug) + File.separator
                     + ".softwareupdate" + File.separator + getHostID(debug) + File.separator);
                } else {
                        localCacheDir = new String(getHomeDirectory(debug) + File.separator
                     + ".softwareupdate" + File.separator + assetId + File.separator);
                }
                if (UMData.getDebug()) System.out.println("localCacheDir=" + localCacheDir + "|");
                return localCacheDir;
        }




  /**
   * Disable the NotApp interactive agent
   *
   * Creates the disableNotification flag file and kills the processes
   * listed in the pid file.
   */
        public static void disableNotApp(boolean debug)
        {
                // Collects one pid string per line of the pid file, to be killed afterwards.
                Vector v = new Vector();
                BufferedReader file = null;

                if (UMData.getDebug()) System.out.println("---->disableNotApp()");
                readAssetId(debug);
                // create an empty file called disableNotification
                execCmd(REMOVE_CMD + " " + getFullyQualifiedLocalCachePath(debug) + DISABLENOTIFICATION_FLAG, debug);
                execCmd(TOUCH_CMD + " " + getFullyQualifiedLocalCachePath(debug) + DISABLENOTIFICATION_FLAG, debug);

                // get the PID of the App
            try {
                 // The pid file is read from the same directory as the flag. If it cannot be
                 // opened or read, the error is printed, and only the lines read so far are
                 // killed.
                 file  =
                    new BufferedReader(
                        new FileReader(getFullyQualifiedLocalCachePath(debug) + "pid"));

                 String line;
                 while ((line = file.readLine()) != null)
                 {
                      v.addElement(line);
                 }
            } catch (IOException e) {
                    System.out.println("IO Exception occurs while readline.");
            }
            try {
                if (file!=null) {
                    file.close();
                }
            } catch (IOException e) {
                    System.out.println("IO Exception occurs while closing file.");
                    e.printStackTrace();
            }

                // Each line, untrimmed, is appended to "kill -9" as a separate command; a missing
                // pid file leaves v empty and nothing is killed.
                for( int i = 0; i < v.size(); i++ ) {
                        execCmd(KILL_CMD + " " + (String)v.elementAt(i), debug);
                }

	}

  /**
   * Is the NotApp interactive agent enabled
   *
   */
        public static boolean isNotAppEnabled(boolean debug)
        {
                boolean enabled;
                BufferedReader d;
                String line;

                if (UMData.getDebug())  System.out.println("---->isNotAppEnabled()");
                // readAssetId runs first, so the flag path reflects the current asset id and any
                // pid-file migration has already happened.
                readAssetId(debug);
                String disNotAppFlag = new String (getFullyQualifiedLocalCachePath(debug) +
                                         DISABLENOTIFICATION_FLAG);
                if (UMData.getDebug())  System.out.println("isNotAppEnabled(): disNotAppFlag=" + disNotAppFlag);
	        try {
                       File disNotAppFile = new File(disNotAppFlag);
				// An absent flag file means enabled. A present file means disabled unless its
				// first line is exactly "false", so an empty file or one holding any other text
				// reads as disabled.
				if (!disNotAppFile.exists()) {
			    // no flag file, notification is enabled
			    	enabled = true;
			    } else {
			    	enabled = false;
			    	// the flag file holding "false" means enabled
			    	d = new BufferedReader(new InputStreamReader(new FileInputStream(disNotAppFlag)));
			    	if (((line = d.readLine()) != null) && (line.equals("false"))) {
			    		enabled = true;
			    	}
			    	d.close();
			    }
                        } catch (FileNotFoundException fnfe) {
                                System.out.println("Exception occured while opening: " + getFullyQualifiedLocalCachePath(debug)
                                                   + DISABLENOTIFICATION_FLAG);
                                fnfe.printStackTrace();
                                return false;
                        } catch (IOException ioe) {
                                System.out.println("Exception occured while reading: " + getFullyQualifiedLocalCachePath(debug)
                                                   + DISABLENOTIFICATION_FLAG);
                                ioe.printStackTrace();
                                return false;
                        }
			return(enabled);
	}

/**
 * Check with ps whether the NotApp interactive agent is running
 *
 */
        public static boolean isNotAppRunning(boolean debug)
        {
                boolean naRunning = false;
                Vector v = new Vector();
                BufferedReader file = null;

                if (UMData.getDebug()) System.out.println("---->isNotAppRunning()");

                readAssetId(debug);
                // The save directory is ensured before the pid file is looked up in it.
                LocalCache.testAndCreateSaveDir(debug);

                // get the PID of the App
                try {
                        file  =
                            new BufferedReader(
                               new FileReader(getFullyQualifiedLocalCachePath(debug) + "pid"));
                        String line;
                        while ((line = file.readLine()) != null) {
                                v.addElement(line);
                        }
                } catch (FileNotFoundException e) {
                    if (UMData.getDebug()) {
                        System.out.println("File Not Found Exception while reading pid file.");
                    }
                    return false;
                } catch (IOException err) {
                    System.out.println("IO Exception while reading pid file.");
                    err.printStackTrace();
                }
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (IOException err) {
                    System.out.println("IO Exception while closing pid file.");
                    err.printStackTrace();
                }

                // check each pid with ps
                for (int i = 0; i < v.size(); i++) {
                        // "ps -p <pid>" is run for every listed pid; its exit status, not its
                        // output, decides the result.
                        String cmd = PS_CMD + " " + (String)v.elementAt(i);
                        if (UMData.getDebug()) System.out.println("string=" + cmd + "|");

                        ExecuteCommand exCmd = new ExecuteCommand(cmd);
                        exCmd.setCollectOutput(true);
                        exCmd.setOutputType(1);

                        String cmdOut = null;
                        int cmdRes = 0;
                        try {
                                exCmd.execute();
                                cmdOut = exCmd.getOutput();
                                cmdRes = exCmd.getResult();
                                if (UMData.getDebug()) System.out.println("cmdOut=" + cmdOut + "|");
                                if (UMData.getDebug()) System.out.println("cmdRes=" + cmdRes + "|");
                        } catch (InterruptedException ie) {
                        };
			// A zero exit status for any one pid sets naRunning; later non-zero results do not
			// clear it.
			if (cmdRes == 0) {
				naRunning = true;
                                if (UMData.getDebug()) System.out.println("found the NotApps process.");
			} else
                                if (UMData.getDebug()) System.out.println("find no NotApps process.");


                } // for
		return(naRunning);
	}


  /**
   * Utility to execute a command
   *
   */
        public static boolean execCmd(String cmd, boolean debug)
        {
                if (UMData.getDebug())  System.out.println("execCmd: cmd = " + cmd);
                try {
                	// Runtime.exec(String) splits the string on whitespace into arguments and
                	// returns once the process is started, without waiting for it to finish. The
                	// true result therefore only means the launch succeeded, not that the command
                	// did its work.
                	Runtime.getRuntime().exec(cmd);
		} catch (Exception err) {
                         System.out.println("error executing " + cmd);
                	err.printStackTrace();
                         return false;
		}
		return true;
	}

  /**
   * Enable the NotApp interactive agent
   *
   */
        public static void enableNotApp(boolean debug)
        {
                if (UMData.getDebug())  System.out.println("---->enableNotApp()");
                readAssetId(debug);
                // set up our ENABLE file
                execCmd(REMOVE_CMD + " " + getFullyQualifiedLocalCachePath(debug) + DISABLENOTIFICATION_FLAG, debug);
                execCmd(TOUCH_CMD + " " + getFullyQualifiedLocalCachePath(debug) + DISABLENOTIFICATION_FLAG, debug);
                try{
                        PrintStream  p = new PrintStream (
                          new FileOutputStream(getFullyQualifiedLocalCachePath(debug)
                          + DISABLENOTIFICATION_FLAG));
                        p.println("false");
                        p.close();
                } catch (FileNotFoundException fnfe) {
                        System.out.println("File not found: " + getFullyQualifiedLocalCachePath(debug) + DISABLENOTIFICATION_FLAG);
		}
		startNotApp(debug);
	}

  /**
   * Start up the interactive NotApp
   *
   */
        public static void startNotApp(boolean debug)
        {
                if (UMData.getDebug()) System.out.println("---->startNotApp()");
                       // Launches the agent program with no arguments and does not wait for it.
                       execCmd(SWUPNOT, debug);
	}

  /**
   * Get the user home directory
   *
   */
        public static String getHomeDirectory(boolean debug) {
                String hDir;

                // Used as the root for every .softwareupdate path built in this class.
                hDir = System.getProperty("user.home");
                if (UMData.getDebug()) System.out.println("$HOME Directory=" + hDir);
	        return (hDir);
	}

  /**
   * Get the host id
   *
   */
        public static String getHostID(boolean debug) {
                // The trimmed output of hostid names the fallback cache directory used when no
                // asset id is set. The method returns null if waiting for the command is
                // interrupted.
                ExecuteCommand ec = new ExecuteCommand("/usr/bin/hostid");
                String cmdOutput;

                ec.setCollectOutput(true);

                try {
                        ec.execute();
                } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        return null;
		}
                cmdOutput = ec.getOutput();
                ec.getResult();
                if (UMData.getDebug()) System.out.println("cmdOutput=" + cmdOutput);
		return(cmdOutput.trim());
	}

  
        /**
         * Copies the pid file from the host-id directory into the asset-id directory, creating the
         * target directory first. It does nothing but print a message when the asset id is empty.
         */
        public static void copyPidFromHost2AssetidDir(boolean debug) {
		String  fromDir;
		String  toDir; 

                readAssetId(debug);
		if (assetId.length() != 0) {
			fromDir = new String(getHomeDirectory(debug) + File.separator
                                + ".softwareupdate" + File.separator + getHostID(debug)
				+ File.separator);

			toDir = new String(getHomeDirectory(debug) + File.separator
                                + ".softwareupdate" + File.separator + assetId
				+ File.separator);

			if (LocalCache.testAndCreateDir(toDir, debug) == true) {
				execCmd(CP_CMD + " " + fromDir + "pid " +
                                    toDir + "pid", debug);
			}
		} else {
    			System.out.println("copyPidFromHost2AssetidDir: something wrong here, no assetId");
		}
	}
	
        /**
         * Works in the reverse direction from the host-to-asset copy, using the asset id passed as
         * a parameter rather than the static field, and without calling readAssetId. The parameter
         * hides the static assetId inside this method.
         */
        public static void copyPidFromAssetid2HostDir(String assetId, boolean debug) {
		String  fromDir;
		String  toDir; 

		if (assetId.length() != 0) {
			fromDir = new String(getHomeDirectory(debug) + File.separator
                                + ".softwareupdate" + File.separator + assetId
				+ File.separator);

			toDir = new String(getHomeDirectory(debug) + File.separator
                                + ".softwareupdate" + File.separator + getHostID(debug)
				+ File.separator);

			if (LocalCache.testAndCreateDir(toDir, debug) == true) {
				execCmd(CP_CMD + " " + fromDir + "pid " +
                                    toDir + "pid", debug);
			}
		} else {
    			System.out.println("copyPidFromAssetid2HostDir: something wrong here, no assetId");
		}
	}
    	
        /**
         * Does the same copy from the asset-id directory to the host-id directory, but first
         * refreshes the static assetId through readAssetId and then uses it.
         */
        public static void copyPidFromAssetid2HostDir(boolean debug) {
		String  fromDir;
		String  toDir; 

                readAssetId(debug);
		if (assetId.length() != 0) {
			fromDir = new String(getHomeDirectory(debug) + File.separator
                                + ".softwareupdate" + File.separator + assetId
				+ File.separator);

			toDir = new String(getHomeDirectory(debug) + File.separator
                                + ".softwareupdate" + File.separator + getHostID(debug)
				+ File.separator);

			if (LocalCache.testAndCreateDir(toDir, debug) == true) {
				execCmd(CP_CMD + " " + fromDir + "pid " +
                                    toDir + "pid", debug);
			}
		} else {
			System.out.println("copyPidFromAssetid2HostDir: something wrong here, no assetId");
		}
	}
    	
  /**
   * Read the asset id
   *
   * NOTE: we need to cp .pid from $HOME/.softwareupdate/$HOSTID to
   * $HOME/.softwareupdate/$ASSETID once the assetid arrives
   */
        public static void readAssetId(boolean debug) {
                // Keeps the previous id so a change can be detected after the new value is
                // fetched.
                String pAssetId = null;

                if (assetId != null) {
                pAssetId = assetId;
                if (UMData.getDebug()) System.out.println("readAssetId: pAssetId=" + pAssetId);
                }
                // Calls assetId.length() on the fetched value right after this, so the returned
                // value must not be null.
                assetId = CCRUtils.getCCRValue("cns.assetid");
                if (UMData.getDebug()) System.out.println("readAssetId: new assetId=" + assetId);
		// a leading '-' in the asset id is replaced by 'N'

		if (assetId.length() > 0 && assetId.charAt(0) == '-') {
			// Swaps only the first character. For example, "-123" becomes "N123", and later ids
			// are compared in this rewritten form.
			assetId = new String("N" + assetId.substring(1, assetId.length()));
	                if (UMData.getDebug()) System.out.println("NEGATIVE ASSETID, new assetId=" + assetId);
		}
		String preDir = null;
		String newDir = null;
		String preLoc, newLoc;
		// On the first call there is nothing to compare against, so the id is only stored and no
		// copy is made.
		if (pAssetId == null) {
			return;
		} else if (pAssetId.length() != 0) {
			// When the previous id was non-empty and has changed, the pid file moves from the old
			// id directory to the new id directory. If the new id is empty, it moves to the
			// host-id directory instead. For example, a change from "A1" to "" copies from
			// .softwareupdate/A1/ to .softwareupdate/<hostid>/.
			if (!pAssetId.equals(assetId)) {
				preDir = pAssetId;
				if (assetId.length() != 0) {
					newDir = assetId;
				} else {
					newDir = getHostID(debug);
				}
			}
		} else {	// previous asset id was empty
			// When the previous id was empty, the old directory is the host-id one, and a copy
			// happens only if an id has now arrived. For example, a change from "" to "N123"
			// copies from .softwareupdate/<hostid>/pid to .softwareupdate/N123/pid. If both ids
			// are empty, newDir stays null and nothing is copied.
			preDir = getHostID(debug);
			if (assetId.length() != 0) {
				newDir = assetId;
			}
		}
		if (preDir != null && newDir != null) {
                if (UMData.getDebug()) System.out.println("readAssetId: detects a change, pAssetId=" + pAssetId +
					" nAssetId=" + assetId + "|" + "newDir=" + newDir
					+ "|preDir=" + preDir);
				preLoc = new String(getHomeDirectory(debug) + File.separator
					+ ".softwareupdate" + File.separator + preDir
					+ File.separator);

				newLoc = new String(getHomeDirectory(debug) + File.separator
					+ ".softwareupdate" + File.separator + newDir
					+ File.separator);

				// The copy runs only when the target directory exists or could be created.
				if (LocalCache.testAndCreateDir(newLoc, debug) == true) {
					execCmd(CP_CMD + " " + preLoc + "pid " +
		                		newLoc + "pid", debug);
              			  if (UMData.getDebug()) System.out.println("readAssetId: just copy from " +
						preDir + " to " + newDir);
				} else {
              			        if (UMData.getDebug()) System.out.println("readAssetId: cannot create newDir=" + newDir);
				}
		} else {
                        if (UMData.getDebug()) System.out.println("readAssetId: no change  pAssetId=" + pAssetId +
				" nAssetId=" + assetId);
		}
	}



}
