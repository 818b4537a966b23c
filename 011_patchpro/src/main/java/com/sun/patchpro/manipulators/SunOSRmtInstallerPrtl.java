/*
 * Shared logic for installers that update remote device firmware from a host. It reads a per-user
 * password file, adds the firmware package with pkgadd and derives that package's name and
 * version, opens a telnet session with retries, looks up the patch that delivered an installed
 * package version, and builds the audit record. The constructor copies the manipulator's target
 * hardware into hardwareComponentsToUpdate, which later drives reporting. setAuditRecordData
 * should run before getAuditRecord on a non-SunOS host; otherwise the firmware audit record gets
 * null components and a null prior patch.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.database.DspFirmwareImageAuditRecord;
import com.sun.patchpro.database.FirmwareImageAuditRecord;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LineParser;
import com.sun.patchpro.util.RuntimeStreamReader;
import com.sun.patchpro.util.TelnetSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class SunOSRmtInstallerPrtl extends SunOSInstaller {
	private  static final String EXPECTED_PREFIX_MESSAGE = "Installation of <";
	/**
	 * Appended after "." and the user name to form the hidden password file name, e.g. user
	 * "admin" gives ".adminpw".
	 */
	private static final String PASSWORD_FILE_SUFFIX = "pw";

    protected static final String CR = "\r";
    protected static final String NL = "\n";
    /**
     * All durations are in milliseconds, the unit expected by Thread.sleep and Thread.join.
     */
    protected static final int  ONE_SECOND        =   1 * 1000;
    protected static final int  FIVE_SECONDS      =   5 * 1000;
    protected static final int  TEN_SECONDS       =  10 * 1000;
    protected static final int  TWENTY_SECONDS    =  20 * 1000;
    protected static final int  THIRTY_SECONDS    =  30 * 1000;
    protected static final int  FIFTY_SECONDS     =  50 * 1000;
    protected static final int  ONE_MINUTE        =  60 * 1000;
    protected static final int  TWO_MINUTES       = ONE_MINUTE * 2;
    protected static final int  FIVE_MINUTES      = ONE_MINUTE * 5;
    protected static final int  TEN_MINUTES       = ONE_MINUTE * 10;
    protected static final int  TWENTY_MINUTES    = ONE_MINUTE * 20;
    protected static final int  THIRTY_MINUTES    = ONE_MINUTE * 30;
    protected static final int  RETRY_LIMIT       = 100;

/**
 * Created fresh by each installFirmwarePackage call and cleaned up in that method's finally block.
 */
private CommandSession commandSession = null;
private Host host = null;
/**
 * Set only by setAuditRecordData and passed to the firmware audit records as the previously
 * installed patch.
 */
private PatchID oldPatch;
/**
 * Stays null until setAuditRecordData runs; after that it is never null, only possibly empty.
 */
private HardwareComponent[] components = null; 
/**
 * Filled once by the constructor from the manipulator's target hardware.
 */
private Vector hardwareComponentsToUpdate = new Vector();

protected PatchProProperties properties = null;


    public SunOSRmtInstallerPrtl(Manipulator manipulator, PatchProProperties props) throws InstallFailedException {
        super(manipulator, props);

        this.properties = props;
        host = manipulator.getHost();
        initializeHardwareList();
    }

    /**
     * The directory comes from patchpro.password.directory, else the install directory
     * (patchpro.installdir.ppro or its default) plus "/lib". With default properties, user "admin"
     * maps to <installdir>/lib/.adminpw. Only the first line is read; a missing or unreadable file
     * throws IOException.
     */
    protected String getPassword(String userName) throws IOException {

	String returnPW = null;
 	File pwFile = new File(properties.getProperty("patchpro.password.directory", 
	    properties.getProperty("patchpro.installdir.ppro", "/opt/SUNWppro") + "/lib") + "/." + 
		userName + PASSWORD_FILE_SUFFIX);

    if (pwFile.exists() && pwFile.canRead()) {
		BufferedReader buffRead = new BufferedReader(new FileReader(pwFile));
		try {
		    returnPW = buffRead.readLine();
		} finally {
		    buffRead.close();
		}
		// readLine returns null for an empty file, and this turns it into "", so a readable file
		// never yields null.
		if (returnPW == null || returnPW.length() == 0) {
		    returnPW = "";
		} 
	} else {
	    throw new IOException("Password file for \"" + userName + "\" is not accessible");
	}

	return returnPW;
    }

    /**
     * Runs "pkgadd -d <downloadDir>/<patchID> all" through a CommandSession that answers prompts
     * with y. On exit 0 it lists the patch directory and takes the package name from the listing,
     * then runs showrev -p to take the version. It builds a SoftwarePackage from that package's
     * pkginfo file. Every failure inside the try, including a nonzero exit code, ends as an
     * InteractiveSessionException carrying the original message.
     */
    protected SoftwarePackage installFirmwarePackage() throws InteractiveSessionException {
	String patchDirStr = null;
	String packageNameStr = null;
	String packageVersionStr = null;
	SoftwarePackage softPkg = null;
    	String line = null;
	String output1 = null; 
	String command = null;
	String patchIDStr = null;
	String command1  = null;
	StringBuffer stdoutBuffer = new StringBuffer();  
	LineParser lineParser = null;
	StringTokenizer token = null;
	int exitCode;
	InputStream stdin = null;
	Runtime commandRuntime = null;
	Process process = null;
	RuntimeStreamReader stdInReader = null;
    
	command = properties.getProperty("SunOS.command.install.package", 
		       "/usr/sbin/pkgadd -d");
        patchDirStr = properties.getProperty("patchpro.download.directory", "/var/sadm/spool");
	patchIDStr = activePatch.getPatchID().getPatchID();
      	// Example: download directory /var/sadm/spool and patch id 123456-01 give
      	// "/usr/sbin/pkgadd -d /var/sadm/spool/123456-01 all".
      	command = command + " " + patchDirStr + "/" + patchIDStr + " " + "all";
	
	if (debug) {
	    System.out.println("Install command string: " + command);
        }
	    try {
		System.gc();    
		commandSession = new CommandSession();
		// Responses are registered before start so each prompt is answered as it appears; the two
		// patterns cover prompts with and without the q choice.
		commandSession.expect("[y,n,?,q]", "y" + NL);
		commandSession.expect("[y,n,?]", "y" + NL);
		commandSession.start(command);
		commandSession.expectRemove("[y,n,?,q]");
	 	commandSession.expectRemove("[y,n,?]");
		commandSession.stop();
		// A nonzero pkgadd exit skips both parsing steps and throws with the full session output
		// attached.
		int x = commandSession.getReturnValue();
		if (x == 0) {
		    command1 = "ls -lta " + patchDirStr + "/" + patchIDStr; 
		    stdoutBuffer = new StringBuffer("");
		    System.gc();
		    commandRuntime = Runtime.getRuntime();
		    if (debug) {
			System.out.println("Install command string: " + command1);
		    }
		    process = commandRuntime.exec(command1);
		    stdin = process.getInputStream();
		    // Output is drained on its own thread into stdoutBuffer so the child process is not
		    // stalled on a full pipe while waitFor blocks.
		    stdInReader = new RuntimeStreamReader(stdin, stdoutBuffer);
		    stdInReader.start();
		    exitCode = process.waitFor();
		    if (debug) {
			System.out.println("exitCode: " + exitCode);
		    }
		    // Waits at most five seconds after exit for the reader to finish filling the buffer
		    // before it is parsed.
		    stdInReader.join(FIVE_SECONDS);
		    if (exitCode == 0) {
		    	if (debug) {
			    System.out.println("START OUTPUT for command : "  + 
				command1);
			    System.out.println(stdoutBuffer.toString());
			    System.out.println("END OUTPUT for command : "  + 
				command1);
			}
		    	lineParser = new LineParser();
			packageNameStr = "";
			output1 = "";
       	                token = new StringTokenizer(stdoutBuffer.toString(), NL);
			while (token.hasMoreElements()) {
                                line = token.nextToken();
				// The first listing line containing this literal decides the package name; later
				// matches are ignored.
				if (line.indexOf("SUNW") != -1) {
                                    lineParser.setLine(line);
                                    packageNameStr =
                                          lineParser.getTokenNumberFromRight(0);
                                    break;
                                 }
                            }
			    packageNameStr = packageNameStr.trim();
                            // If no line matched, the name stays "" and installation aborts with
                            // the notice below.
                            if (packageNameStr.length() != 0) {
                                if (debug) {
                                    System.out.println("PACKAGE NAME FOUND IS : "
							+ packageNameStr);
                                }
                            } else {
                                 log.println(this, 4,
				"Required package information cannot be determined to update the device at this time. Please use Revision Maintenance again to update this device.");
				throw new InteractiveSessionException("\nNotice: Required package information cannot be determined to update the device \nat this time. Please use Revision Maintenance again to update this device.");
                            }
			    command1 = "/usr/bin/showrev -p";
			    stdoutBuffer = new StringBuffer("");
			    System.gc();
                            commandRuntime = Runtime.getRuntime();
			    if (debug)  {
			        System.out.println("showrev -p command string: " + command1);
			    }
			    process = commandRuntime.exec(command1);
                            stdin = process.getInputStream();
                            stdInReader = new RuntimeStreamReader(stdin, stdoutBuffer);
                            stdInReader.start();
                            exitCode = process.waitFor();
			    if (debug) {
                                System.out.println("exitCode: " + exitCode);
                            }
                            stdInReader.join(FIVE_SECONDS);
			    if (exitCode == 0) {
				line = "";
				packageVersionStr = "";
				try {
                                    // Uses the first showrev line containing "Patch: <id>" and
                                    // keeps its last token; a StringIndexOutOfBoundsException is
                                    // printed and leaves the version empty.
                                    lineParser.setLine(getLine("Patch: " + patchIDStr, stdoutBuffer.toString()));
                                    packageVersionStr =
						lineParser.getTokenNumberFromRight(0);
			        } catch (StringIndexOutOfBoundsException stringbounds) {
				    System.out.println(stringbounds.getMessage());
				    stringbounds.printStackTrace();
				}
				line = "";
				output1 = "";
				// Keeps only the text after the first dot, e.g. last token "1.05" gives version
				// "05"; a token without a dot, or an empty one, gives "1".
				int dotIndex = packageVersionStr.indexOf('.');
                                if (dotIndex != -1) {
				    output1 = packageVersionStr.substring(dotIndex + 1);
				} else {
				    output1 = "1"; 
				}
	                        packageVersionStr = output1.trim();
				if (debug) {
				    System.out.println("PACKAGE VERSION: " + packageVersionStr);
				}
				// Example: /var/sadm/spool/123456-01/<package>/pkginfo.
				output1 = patchDirStr + "/" + patchIDStr + "/" + packageNameStr + "/" + "pkginfo";
				try {
				    softPkg = new SoftwarePackage(packageNameStr, packageVersionStr, new File(output1));
                                } catch (FileNotFoundException e) {
                                     log.println(this, 4,
				     	"Required package information cannot be determined to update the device at this time. Please use Revision Maintenance again to update this device.");
			             throw new Exception("\nNotice: Required package information cannot be determined to update the device \nat this time. Please use Revision Maintenance again to update this device.");
                                } catch (Exception e) {
                                    log.println(this, 4,
				"Required package information cannot be determined to update the device at this time. Please use Revision Maintenance again to update this device.");
			            throw new Exception("\nNotice: Required package information cannot be determined to update the device \nat this time. Please use Revision Maintenance again to update this device.");

                                }
			    } else {
				   System.out.println("showrev -p failed with exit code : " + exitCode);
                                   log.println(this, 2, "showrev -p failed with exit code : " + exitCode);
                                   throw new Exception("showrev -p failed with exit code : " + exitCode);

			    }
		   } else {
                         log.println(this, 2,  "Unable to perform ls -lta on " + patchDirStr + "/" + patchIDStr);
			 throw new Exception("ls -lta exit code: " + exitCode +
			    "\n\n" + "stdoutBuffer:\n" + stdoutBuffer.toString());
	          }  
               } else {
		  log.println(this, 2,  "Unable to install the package that delivers the controller, loop card, L10N and web page files.");
                  throw new Exception("pkgadd exit code: " + x +
                    "\n\nSession output:\n" + commandSession.getAllSessionMessages());
	           
               }
	    } catch (Exception e) {
		// Stops the session on any failure before the exception is rethrown; the finally block
		// still runs cleanup afterwards.
		commandSession.stop();
                log.println(this, 2, "Problem encountered installing the package that delivers controller related files.");
   		throw new InteractiveSessionException(e.getMessage());
	    }
      finally {
	   // Cleanup runs on both success and failure.
	   if (commandSession != null) {
	       commandSession.cleanup();
	   }
       }
       // Reached only when every command and parse step succeeded.
       return softPkg;
     }

     /**
      * Returns the first line of stringOfLines containing stringToMatch, or null if none does.
      * Lines are split on "\n" only, so a trailing "\r" stays on the returned line.
      */
     protected String getLine(String stringToMatch, String stringOfLines) {
              java.util.StringTokenizer token = new java.util.StringTokenizer(stringOfLines, NL);
              String line = null, returnString = null;
                        while (token.hasMoreTokens()) {
                                line = token.nextToken();
                                if (line.indexOf(stringToMatch) != -1) {
                                        returnString = line;
                                        break;
                                }
                        }
              return returnString;
      }
     protected int convertToMilliseconds(int seconds) {
        return seconds * 1000;
     }

     /**
      * Throws NumberFormatException for null or non-numeric text, e.g. "12a".
      */
     protected int convertStringToInteger(String value)
     {
	     Integer integerInstance;
	     integerInstance = new Integer(value);
	     return integerInstance.intValue();
     }

     /**
      * Scans the packages of the host, or of its primary host when the host is an associate, for
      * one whose basecode and version both match. A positive instance number is appended, e.g.
      * basecode "X" with instance 2 gives "X.2". The loop does not break, so the last match wins.
      * That package's installed pkginfo is then loaded and its SUNW_PATCHID is parsed. Null is
      * returned when nothing matches or the property is absent.
      */
     public PatchID getPatchIDByFWVersion(String basecode, String version)
                                                  throws InteractiveSessionException
     {
	PatchID patchId = null;
    	// The packages are those of the host itself when it is no associate (firewall, NTC).
    	Enumeration targetsPackages = (host.isAssociate() ? host.getPrimaryHost() : host).getSoftwarePackages();
    	String packBasecode = null;
    	while (targetsPackages.hasMoreElements()) 
    	{
         	SoftwarePackage targetPkg = (SoftwarePackage) targetsPackages.nextElement();
		if (targetPkg.getBasecode().equals(basecode) && targetPkg.getVersion().equals(version))
		{
			if (targetPkg.getInstance() > 0) 
				packBasecode = basecode + "." + targetPkg.getInstance();
			else
				packBasecode = basecode;
		}
	} //while
	
	if (packBasecode == null)
		return patchId;

    	SoftwarePackage reloadPackage = new SoftwarePackage(packBasecode, version);
    	if (reloadPackage == null)
		return patchId;

    	try{
            // Any failure loading the installed pkginfo is rethrown as InteractiveSessionException
            // with the same message.
            reloadPackage.populateInstalledPkginfo();
    	} catch (Exception e) {
            throw new InteractiveSessionException(e.getMessage());
    	}
 
    	if (debug) 
		System.out.println("Retrieving the package instance for package " + basecode + " which provides version " + version);

    	// A pkginfo without SUNW_PATCHID yields "none", and no patch id is returned.
    	String oldPatchIDStr = reloadPackage.getPkginfo().getProperty("SUNW_PATCHID", "none");
    	if ("none".equals(oldPatchIDStr))
		return patchId;
    	if (debug) 
    	{
        	System.out.println("The old patch that must be reinstalled is " + oldPatchIDStr);
    	}
	
    	try {
    	    // An unparsable SUNW_PATCHID value becomes an InteractiveSessionException rather than
    	    // a null result.
    	    patchId = new PatchID(oldPatchIDStr);
    	} catch (MalformedPatchException patchMalformed) {
    	    throw new InteractiveSessionException(patchMalformed.getMessage());
    	}
    	return patchId;

    }


	
    /*
     *  This method is needed to populate the components array
     *   used to populate the components section of the
     *   AuditRecord.
     */
    public void setAuditRecordData(PatchID patchedId, Enumeration targetHardwareList) {
    	// Consumes the enumeration, so the caller cannot iterate it again. A null or empty
    	// enumeration gives a zero-length array rather than null.
    	Vector list = null;
    	list = new Vector();
        oldPatch = patchedId;
        if (targetHardwareList != null) {
            while (targetHardwareList.hasMoreElements()) {
                list.addElement(targetHardwareList.nextElement());
            }
        }
        if (list.size() == 0) {
            components = new HardwareComponent[0];
        } else {
            components = new HardwareComponent[list.size()];
            // copyInto needs an array at least as long as the vector, which is why the array is
            // sized from list.size().
            list.copyInto((Object[])components);
        }
    }

    /**
     * Returns the field itself, so changes to the array are seen by this installer.
     */
    private HardwareComponent[] getTargetComponents()
    {
            return components;
    }

    /**
     * Chooses the record type from the host type string. "SunOS" gives a plain AuditRecord, "DSP"
     * gives a DSP firmware record, and any other type gives a firmware image record. Only the last
     * two receive components and oldPatch.
     */
    public AuditRecord getAuditRecord()
    {
        if (manipulator.getHost().getType().compareTo("SunOS") == 0)
        {
            return new AuditRecord(manipulator.getHost(),manipulator.getPatch());
        }
        else if ((manipulator.getHost().getType().compareTo("DSP") == 0))
        {
            return new DspFirmwareImageAuditRecord(manipulator.getHost(), manipulator.getPatch(), components, oldPatch);
        }
        else
        {
            return new FirmwareImageAuditRecord(manipulator.getHost(), manipulator.getPatch(), components, oldPatch);
        }
    }

    /**
     * Creates a new TelnetSession for each attempt, up to ten. It sleeps twenty seconds after
     * every failure and ignores interrupts. After the tenth failure it returns null, so the worst
     * case adds about 200 seconds of sleeping.
     */
    public TelnetSession getInstanceOfTelnetSession(String host, String userName, String userPassword) {
        int numberOfAttempts = 0; int connectionAttemptLimits = 10;
        TelnetSession firmTelnet = null;
        while (true) {
            try {
		System.gc();
                firmTelnet = new TelnetSession();
                firmTelnet.connect(host, userName, userPassword);
                break;
            } catch (Exception e) {
                System.gc();
                numberOfAttempts++;
  	        debugging("Number of attempts to connect to host: " + host + " is " + numberOfAttempts);
                try {
                    Thread.sleep(TWENTY_SECONDS);
                } catch (InterruptedException ix) {
                    //do nothing
                }
                // The limit is checked after the sleep, so the tenth failure still waits twenty
                // seconds before giving up.
                if (numberOfAttempts >= connectionAttemptLimits) {
		    if (debug) {
			System.out.println("Number of attempts (" + numberOfAttempts + ") to connect to host " + host + " has been exceeded.");
		    }
		    firmTelnet = null;
                    break;
                }
            }
        } //while 
        return firmTelnet;
     } //getInstanceOfTelnetSession

    /**
     * Plain substring test; an empty comparingValue always matches because indexOf("") returns 0.
     */
    public boolean isPatternFound(String comparingValue, String lineStr) {
	boolean flag = false;
	if ((lineStr.indexOf(comparingValue)) != -1) {
	    flag = true;
	} 
	return flag;
    } //isPatternFound


    /**
     * Appends without clearing, so each extra call adds the target components again; the
     * constructor calls it once.
     */
    protected void initializeHardwareList() {
	HardwareComponent candidate = null;

	Enumeration targetHardwareComponents=null;

	targetHardwareComponents=manipulator.getTargetHardware();
    	while (targetHardwareComponents!=null &&
		targetHardwareComponents.hasMoreElements()) {
		candidate = (HardwareComponent) targetHardwareComponents.nextElement();
	    	hardwareComponentsToUpdate.addElement(candidate);
    		}
    } //initializeHardwareList

    /**
     * Each call returns a new enumeration over the vector, so callers can iterate independently.
     */
    protected Enumeration getHardwareComponentsToUpdate () {
    		return (hardwareComponentsToUpdate.elements());
    } //getHardwareComponentsToUpdate

    /**
     * Returns the revision of the first host component whose product equals matchProduct. It
     * returns "" when none matches, when the host has no component enumeration, or when an
     * exception occurs; an exception is logged at level 4.
     */
    protected String getFirmwareVersion(String matchProduct) {
	Enumeration currentHardwareComponents = null;
	HardwareComponent candidate = null;

	currentHardwareComponents=manipulator.getHost().getHardwareComponents();

    	if (currentHardwareComponents!=null) {
	    try {
            	while (currentHardwareComponents.hasMoreElements()) {
		    candidate = (HardwareComponent) currentHardwareComponents.nextElement();
		    if ((candidate!=null) &&
		    candidate.getProduct().equals(matchProduct)) {
			return candidate.getRevision();
		    }
    	    	}
	    } catch(Exception e){
            	log.println(this, 4, e.getMessage());
	    }
	}
    	return "";
    }

    /**
     * Prints three lists to standard output: the manipulator's target hardware, all host
     * components, and the components queued for update.
     */
    protected void reportHardwares() {
	Manipulator manipulator=this.getManipulator();
	HardwareComponent candidate = null;
	Enumeration hardwareComponents = null;

	System.out.println("\nTarget Hardware: ");
	hardwareComponents=manipulator.getTargetHardware();

	while (hardwareComponents!=null &&
		hardwareComponents.hasMoreElements()) {
		candidate = (HardwareComponent) hardwareComponents.nextElement();
		System.out.println("COMPONENT: " + candidate.toString());
    	    	}

	System.out.println("\nHost: " + manipulator.getHost());
	System.out.println("Host Components:" );

	hardwareComponents = null;
	candidate = null;

	hardwareComponents = manipulator.getHost().getHardwareComponents();
	while (hardwareComponents!=null &&
		hardwareComponents.hasMoreElements()) {
		candidate = (HardwareComponent) hardwareComponents.nextElement();
		System.out.println("COMPONENT: " + candidate.toString());
    	    	}

	System.out.println("\nHW Components to update: ");

	hardwareComponents = null;
	candidate = null;

	hardwareComponents = getHardwareComponentsToUpdate();
	while (hardwareComponents!=null &&
		hardwareComponents.hasMoreElements()) {
		candidate = (HardwareComponent) hardwareComponents.nextElement();
		System.out.println("COMPONENT: " + candidate.toString());
    		}
    	}
}
