package com.sun.patchpro.manipulators;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.SoftwarePackage;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.CommandSession;
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.TelnetSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * <B>SunOSRmtT4InstallerPrtl</B>
 *
 * defines the behavior and data for an installer/patcher that installs a patch on a remote
 * storage array controller on a SunOS host.
 *
 **/

public abstract class SunOSRmtT4InstallerPrtl extends SunOSInstaller
{
    /** path to controller images */
    private static final String FIRMWARE_IMAGE_DIRECTORY = "/var/sadm/swimages/";

    /** default response to right after installing the firmware pkg */
    private static final String EXPECTED_PREFIX_MESSAGE = "Installation of <";

    /** prompt to detect, upon running the 6120 ftp fetch script */
    private static final String FIRMWARE_REPOSITORY_PROMPT = "Please Enter Patch Location Pathname";
    private static final String NETRC_DIRECTORY_PROMPT = "Enter Your Home Directory Path";
    private static final String FTP_USER_PROMPT = "Enter ftp user";
    private static final String FTP_PASSWORD_PROMPT = "Enter ftp password";
    private static final String LOGIN_INCORRECT_MSG = "Login failed";
    private static final String CLEANING_UP_MSG = "Cleaning Up Temporary Files...";
    /** file suffix */
    private static final String PASSWORD_FILE_SUFFIX = "pw";

    /** carriage return character */
    protected static final String CR="\r";

    /** new line character */
    protected static final String NL="\n";

    /** command line session prompt */
    protected static final String COMMAND_LINE_PROMPT=">";

    /** time increments in milliseconds */
    protected static final int ONE_SECOND = 1000;
    protected static final int FIVE_SECONDS = 5 * ONE_SECOND;
    protected static final int TEN_SECONDS = 2 * FIVE_SECONDS;
    protected static final int TWENTY_SECONDS = 4 * FIVE_SECONDS;
    protected static final int THIRTY_SECONDS = 6 * FIVE_SECONDS;
    protected static final int ONE_MINUTE = 60 * ONE_SECOND;
    protected static final int TWO_MINUTES = 120 * ONE_SECOND;
    protected static final int FIVE_MINUTES = 5 * ONE_MINUTE;
    protected static final int TEN_MINUTES = 10 * ONE_MINUTE;
    protected static final int TWENTY_MINUTES = 20 * ONE_MINUTE;
    protected static final int THIRTY_MINUTES = 30 * ONE_MINUTE;

    /** number of tries to get through to a Master controller */
    protected static final int RETRY_LIMIT = 100;

    /** the package session */
    private CommandSession commandSession   = null;

    /** host instance */
    private Host host=null;

    /** properties instance */
    protected PatchProProperties properties=null;

    /**
     * Create a new instance of a SunOS UNIX remote manipulator installer.
     * @param ownerIn the <code>Manipulator</code> that owns this installer
     * @param pppp the {@link PatchProProperties} to be used for configuration
     * @exception InstallFailedException caused by problems while creating the object
     */
    public SunOSRmtT4InstallerPrtl(Manipulator ownerIn, PatchProProperties pppp)
	throws InstallFailedException
    {
	super(ownerIn,pppp);
	this.properties = pppp;
	this.host = ownerIn.getHost();
    }

    /**
     * get the password stored in the password file of a repository
     * @param repositoryName name used to locate the password file
     * @return the first line of the password file, or an empty string
     */
    protected String getPassword(String repositoryName) throws IOException
    {
	String passwordDirectory;
	File pwFile=null;
	String faccess=null;
	BufferedReader br=null;
	FileReader fr=null;
	String password="";

	passwordDirectory = properties.getProperty("patchpro.password.directory",
						   properties.getProperty("patchpro.installdir.ppro",
									  "/opt/SUNWppro")
						   + "/lib");

	// The file name is a dot, then the repository name, then "pw". With default properties and
	// repository "fw" this gives "/opt/SUNWppro/lib/.fwpw".
	pwFile =  new File(passwordDirectory + "/." + repositoryName + PASSWORD_FILE_SUFFIX);

	if (! pwFile.exists() || ! pwFile.canRead())
	    {
		throw new IOException("Password file for \"" + repositoryName + "\" is not accessible");
	    }

	fr = new FileReader(pwFile);
	br = new BufferedReader(fr);
	// Only the first line is used. An empty file (readLine returns null) or an empty first line
	// both give "".
	password = br.readLine();

	if (password == null || password.length() == 0)
	    {
		password="";
	    }

	return password;
    }

    /**
     * Installs the firmware package delivered by the active patch and returns
     * the package that was installed.
     *
     * @exception InteractiveSessionException a problem occured trying to interact w/ the package
     */
    protected SoftwarePackage installFirmwarePackage() throws InteractiveSessionException
    {
	SoftwarePackage packageSeen=null;
	Exception packageInstallFailed=null;
	String installCommand=null;
	String patchDir=null;
	String patchID=null;

	String command=null;
	String command2=null;
	String msg=null;
	String msg2=null;

	installCommand = properties.getProperty("SunOS.command.install.package",
						"/usr/sbin/pkgadd -d");

	patchDir = properties.getProperty("patchpro.patch.install.directory",
					"/var/spool/pkg/patchpro");

	patchID = activePatch.getPatchID().getPatchID();

	command = installCommand + " " + patchDir + "/" + patchID + " " + "all";

	if (debug)
	    {
		System.out.println("Install command string: " + command);
	    }
	//install the fw pkgs now
	try
	    {
		commandSession = new CommandSession();
		// Every "[y,n,?,q]" question from pkgadd is answered "y" so the install runs unattended.
		// The handler is registered before start so that even the first question is answered.
		commandSession.expect("[y,n,?,q]","y\n");
		commandSession.start(command);
		commandSession.expectRemove("[y,n,?,q]");
		commandSession.stop();

		// A nonzero pkgadd exit is turned into an exception, so the same catch path logs it,
		// advances progress and rethrows.
		if (commandSession.getReturnValue() != 0)
		    {
			log.println(this, 2, "Unable to install the package that delivers the controller, loop card, L10N and web page files.");
			throw new Exception("pkgadd exit code: " + commandSession.getReturnValue()
					    + "\n\nSession output:\n"
					    + commandSession.getAllSessionMessages());
		    }

		/*
		 * How to figure out which package just got installed
		 *
		 * - This is an iteration where a comparison is made of each line in
		 *   the response to the command against the EXPECTED Prefix string
		 * - if a line startsWith a prefix string,
		 *   extract the substring following that prefix string up to the
		 *   following '>' character (example shown below)
		 * - the pkg name will be the substring up to the following '.' (again below)
		 */
		String packageName="";
		int bracketIndex=0;
		int dotIndex=0;
		// If no output line has this prefix, packageName stays "" and the lookups below fall back
		// to matching the bare prefix.
		String lookFor = "Installation of <";
		StringTokenizer st = new StringTokenizer(commandSession.getAllSessionMessages(), NL);

		// Installation of <SUNWsccs.controller> was successful.

		iterate:
		while (st.hasMoreElements())
		    {
			String eachLine = st.nextToken();
			if (eachLine.startsWith(lookFor))
			    {
				// This takes the text between "<" and the next ">". For "Installation of
				// <SUNWsccs.controller> was successful." x is "SUNWsccs.controller". If a matching
				// line has no ">", substring throws, and the catch below turns that into
				// InteractiveSessionException.
				String x = eachLine.substring(lookFor.length(),
							      eachLine.indexOf('>', lookFor.length()-1));
				// The package name is the part before the first dot: "SUNWsccs.controller" gives
				// "SUNWsccs". With no dot, the whole bracketed text is used.
				dotIndex = x.indexOf('.');
				if (dotIndex == -1)
				    {
					packageName = x;
				    }
				else
				    {
					packageName = x.substring(0 , dotIndex);
				    }
				break iterate;
			    }
		    }

		//
		// Finally, take the package name captured above and grab the version info
		// for that package.
		//
		// This iteration is very similar to the one immediately above
		//
		String versionOfConcern = "";
		String versionOfConcerns = "";
		String sub = "";
		String vers = "";
		int lastIndex = 0;
		StringTokenizer tokens = new StringTokenizer(commandSession.getAllSessionMessages(), NL);
		lookFor = "Installation of <" + packageName;

		getVersionOfConcern:
		while (tokens.hasMoreElements())
		    {
			String line = tokens.nextToken();
			if (line.startsWith(lookFor))
			    {
				lastIndex = line.indexOf('>', lookFor.length());

				// A ">" right after the package name means no suffix, so the version defaults to
				// "1".
				if (lastIndex == lookFor.length()) //there is no version info
				    {
					versionOfConcern = "1";
				    }
				else
				    {
					// This skips the one separator character after the name. For
					// "<SUNWsccs.controller>" the version becomes "controller".
					versionOfConcern = line.substring((lookFor.length() + 1 ), lastIndex );
				    }
				break getVersionOfConcern;
			    }
		    }

		String path = patchDir + "/" + patchID + "/" + packageName + "/" + "pkginfo";
		packageSeen = new SoftwarePackage(packageName, versionOfConcern, new File(path));
		return packageSeen;
	    }
	catch (Exception  pObject)
	    {
		packageInstallFailed = pObject;
		commandSession.stop();
		log.println(this, 2, "Problem encountered installing the package that delivers controller related files.");
		// Progress is advanced by 3 on failure so the overall step count still completes.
		incrementProgress(2 + 1);
		throw new InteractiveSessionException(packageInstallFailed.getMessage());
	    }
	finally
	    {
		if (commandSession != null)
		    {
			commandSession.cleanup();
		    }
	    }
    }

    /**
     * Runs the 6120.sh script of the firmware patch, answering its prompts,
     * to upload the firmware images over FTP.
     */
    protected void uploadFirmwareImages(String repositoryName)
	throws InteractiveSessionException
    {
	Exception uploadFailed=null;
	CommandSession cmdSession = null;
	String timeoutLimitPropertyValue=null;
	int timeoutLimit;
	String username, password;
	String patchID=null;
	String scriptPath=null;

	try
	    {


		//
		// The property "patchpro.uploaddata.storagearray.limit" limits how long
		// to wait for the script to finish.
		//
		// The property's default value is "1800" (seconds) which is equivalent to 30 min
		//
		// If the script hasn't ended at the end of this timeout limit, this will be
		// deemed as an error detected in the upload methodology.
		//
		timeoutLimitPropertyValue = properties.getProperty("patchpro.uploaddata.storagearray.limit",
								   "1800");
		// A non-numeric property value throws NumberFormatException here. It is caught below and
		// rethrown as InteractiveSessionException.
		timeoutLimit = convertToMilliseconds(convertStringToInteger(timeoutLimitPropertyValue));

		username = properties.getProperty("patchpro.userid", "root");

		password = getPassword(repositoryName);


		//
		// And get the patch ID -  needed to locate the script on the local host.
		//
		patchID = activePatch.getPatchID().getPatchID();
		scriptPath = FIRMWARE_IMAGE_DIRECTORY + patchID;

		//create a command session
		cmdSession = new CommandSession();

		//
		// run that script, per 6120.sh in fw patch
		//
		cmdSession.start("/sbin/sh " + scriptPath + "/6120.sh");


		// Prompts are answered in the order 6120.sh asks them. Each call sends the answer and
		// waits for the next prompt, so a missing prompt fails that step rather than a later one.
		if (! cmdSession.expectedResponse(repositoryName+NL, FIRMWARE_REPOSITORY_PROMPT, TEN_SECONDS))
		    {
			cmdSession.cleanup();
			log.println(this, 2, "Problem detected while running the " + scriptPath +
				    "/6120.sh script. The prompt for the firmware repository was not detected.");
			throw new Exception("Expected : \"" + FIRMWARE_REPOSITORY_PROMPT  + "\" response did not occur."
					    + "\n\nSession output:\n" + cmdSession.getAllSessionMessages());
		    }


		if (! cmdSession.expectedResponse(scriptPath+NL, NETRC_DIRECTORY_PROMPT, TWENTY_SECONDS))
		    {
			log.println(this, 2, "Problem detected while running the " +
				    scriptPath + "/6120.sh script. The prompt for specifying the directory where the .netrc file is to be created was not detected.");
			throw new Exception("Expected : \"" + NETRC_DIRECTORY_PROMPT  + "\" response did not occur."
					    + "\n\nSession output:\n" + cmdSession.getAllSessionMessages());
		    }


		if (! cmdSession.expectedResponse(NL, FTP_USER_PROMPT, FIVE_SECONDS))
		    {
			log.println(this, 2, "Problem detected while running the " + scriptPath +
				    "/6120.sh script. The prompt for the FTP username was not detected.");
			throw new Exception("Expected : \"" + FTP_USER_PROMPT  + "\" prompt not detected."
					    + "\n\nSession output:\n" + cmdSession.getAllSessionMessages());
		    }


		if (! cmdSession.expectedResponse(username+NL, FTP_PASSWORD_PROMPT, FIVE_SECONDS))
		    {
			log.println(this, 2, "Problem detected while running the " +
				    scriptPath + "/6120.sh script. The prompt for the FTP password was not detected.");
			throw new Exception("Expected : \"" + FTP_PASSWORD_PROMPT  + "\" prompt not detected."
					    + "\n\nSession output:\n" + cmdSession.getAllSessionMessages());
		    }


		// This check is inverted on purpose: seeing the login failure message within five seconds
		// is the error case, and not seeing it means the FTP login went ahead.
		if (cmdSession.expectedResponse(password+NL, LOGIN_INCORRECT_MSG, FIVE_SECONDS))
		    {
			log.println(this, 2, "Problem detected while running the " +
				    scriptPath + "/6120.sh script. Unable to establish an FTP connection with the username and password in effect.");
			throw new Exception("Expected : \"" + LOGIN_INCORRECT_MSG  + "\" message was detected."
					    + "\n\nSession output:\n" + cmdSession.getAllSessionMessages());
		    }
		// This scans the whole session output as well, so a login failure printed after the five
		// second window, or in the "Login incorrect" wording, still counts as an error.
		if (cmdSession.getAllSessionMessages().indexOf("Login incorrect")!= -1 || cmdSession.getAllSessionMessages().indexOf(LOGIN_INCORRECT_MSG) != -1)
		    {
			log.println(this, 2, "Problem detected while running the " +
				    scriptPath + "/6120.sh script. Unable to establish an FTP connection with the username and password in effect.");
			throw new Exception("\n\nSession output:\n" + cmdSession.getAllSessionMessages());
		    }


		// This waits up to the configured limit for the script's cleanup message. For example, the
		// default "1800" gives 1,800,000 ms, which is thirty minutes.
		if (! cmdSession.waitfor(CLEANING_UP_MSG, timeoutLimit))
		    {
			log.println(this, 2, "Problem detected while running the " +
				    scriptPath + "/6120.sh script. The time reserved for the upload process has elapsed.");
			throw new Exception("Expected : FTP \"" + CLEANING_UP_MSG  + "\" message was never detected"
					    + "\n\nSession output:\n" + cmdSession.getAllSessionMessages());
		    }

	    }
	catch (Exception pObject)
	    {
		// The failure is recorded so the finally block can clean up the session before the
		// exception is rethrown, carrying only the message.
		uploadFailed = pObject;
		incrementProgress(2);
		log.printStackTrace(this, 2, pObject);
	    }
	finally
	    {
		if (cmdSession != null)
		    {
			cmdSession.cleanup();
		    }
	    }

	if (uploadFailed != null)
	    {
		throw new InteractiveSessionException(uploadFailed.getMessage());
	    }
    }


    /**
     * given a particular constant string (cs), get the corresponding string parsed from
     * the whole string (ws)
     */
    protected String getLine(String cs, String ws)
    {
            String returnString=null;
            String ts=null;
            StringTokenizer st = new StringTokenizer(ws, NL);

            while (st.hasMoreTokens())
            {
                ts = st.nextToken();

                // The first line containing cs is returned whole. If no line contains it, or ws is
                // empty, the result is null.
                if (ts.indexOf(cs) != -1)
                {
                    returnString= ts;
                    break;
                }
            }
            return returnString;
    }


    protected int convertToMilliseconds(int value)
    {
	// Seconds are converted to milliseconds, for example 30 becomes 30000. Very large values
	// overflow int.
	int x = value * ONE_SECOND;
	return x;
    }/**
* convert String to an integer
*/
    protected int convertStringToInteger(String value)
    {
	return (new Integer(value).intValue());
    }/**
     * Repeatedly connects to the controller until it reports that all controllers
     * are online, or until the reconnect attempt limit is reached.
    */
    protected void waitForEstablishedConnection(String hostname,String uid, String pw)
	throws Exception
    {
	String parmValue=null;
	boolean offline=false;
	boolean controlLoopCard=false;
	int attempts=0;
	TelnetSession telnetSession = null;
	int maxattempts ;
	telnetSession = new TelnetSession();
	// A refused first connection is retried by the loop below.
	try
	    {
		telnetSession.connect(hostname,uid,pw);
	    }
	catch (Exception e)
	    {
	    }

	//
	// Determine the value of the RECONNECT attempt value ...
	//
	parmValue = properties.getProperty("patchpro.reconnect.controller.maxattempts",
					   "100");
	// The property value is used as the attempt count, so the default "100" allows 100 attempts.
	maxattempts = convertStringToInteger(parmValue);
	while (true)
	    {
		try
		    {
			telnetSession = new TelnetSession();
			telnetSession.connect(hostname,uid,pw);

			//
			// A controller reporting offline ends the wait with an error
			//
			if (telnetSession.expectedResponse("port list" + CR, "offline", FIVE_SECONDS))
			    {
				offline=true;
				telnetSession.disconnect();
				telnetSession=null;
				throw new Exception("The controller is not online.");
			    }

			//
			// If it can establish a session, then assume a success
			//
			log.println(this, 7, "All controllers are ONLINE");
			// The first pass that connects and sees no "offline" ends the method through the
			// return below.
			telnetSession.disconnect();
			telnetSession = null;
		    }
		catch (Exception e)
		    {
			// do nothing but disconnect .. if not m/c offline
			if (offline)
			    {
				throw new Exception(e.getMessage() + "\nSession:\n"
						    + (telnetSession == null ? "" : telnetSession.getAllSessionMessages()));
			    }
			else
			    {
				if (telnetSession != null)
				    {
					telnetSession.disconnect();
					telnetSession=null;
				    }
				System.gc();
			    }

			// Each failed attempt other than offline waits ten seconds before the next one. Once
			// attempts reach the limit, control falls through to the timeout exception.
			attempts++;
			log.println(this, 7, "Number of attempts to connect to master controller is " + attempts);
			Thread.sleep(TEN_SECONDS); //10 second sleep
			if (attempts < maxattempts)
			    {
				continue;
			    }
		    }
		//
		// Give up once the number of attempts reaches the limit
		//
		if (attempts >= maxattempts)
		    {
			throw new Exception("The amount of time reserved to reboot the storage array has expired."
					    + "\nSession:\n"
					    + (telnetSession == null ? "" : telnetSession.getAllSessionMessages()));
		    }
		return;
	    }	}
}
