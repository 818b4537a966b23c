package com.sun.patchpro.server.cli;

import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchPropertyException;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.GetOptException;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Command-line tool that edits the patch server's web.xml init-params in memory and writes the
 * file back; the XmlProcessor and message catalog are static, so every static Change* method
 * depends on a PatchServerSetup having been constructed first.
 */
public final class PatchServerSetup
{
    /**
     * GetOpt option string; letters followed by ':' take an argument, so p, c, x and s need a
     * value.
     */
    private static final String validArgs = "p:c:x:s:u;lhd";
    /**
     * Parallel to defaultInitParamValues: entry i of one pairs with entry i of the other, so both
     * arrays must keep the same length and order.
     */
    private static final String[] initParamNames = {
			"patchsvr.source.0.url",
			"patchsvr.cache.location",
			"patchsvr.database.cache.old.age",
			"patchsvr.database.cache.dead.age",
			"patchsvr.detectors.cache.old.age",
			"patchsvr.detectors.cache.dead.age",
			"patchsvr.use.cache",
			"patchsvr.patch.download.authenticate",
			"patchsvr.security.patch.signingcert",
			"patchsvr.security.kslocation",
			"patchsvr.security.crl.source.url",
			"patchsvr.proxyserver.host",
			"patchsvr.proxyserver.port"
    };
    /**
     * The proxy host default is a single space rather than an empty string, the same value -u uses
     * to clear the proxy user.
     */
    private static final String[] defaultInitParamValues = {
			"https://getupdates.sun.com/solaris/",
			"/var/sadm/spool/patchsvr",
			"1",
			"3",
			"1",
			"3",
			"true",
			"true",
			"patchsigning",
			"/usr/lib/patch/cacerts",
			"file:/usr/patch/lib/crl.jar",
			" ",
			"8080"
    };
    private static LocalizedMessages msgcat;
    private static PatchProProperties properties;
    private static XmlProcessor xmlp;
    private static boolean debug = false;
    PatchPro patchPro;

	/**
	* Constructor for the Patch Server Set-up Utility.
	*/
    public PatchServerSetup() throws PatchProException
    {
        properties = PatchProProperties.getInstance();
		// Throws NullPointerException if the patchpro.debug property is absent.
		debug = properties.getProperty("patchpro.debug").equals("true");
		PatchProAccessor patchProAccessor = new PatchProAccessor();
		// Parsing happens here, so a missing or invalid web.xml ends the process inside this
		// constructor.
		xmlp = new XmlProcessor("/var/patchsvr/solaris/WEB-INF/web.xml");
		// The catalog is created once and shared by all instances through the static field.
		if (msgcat == null) {
			msgcat = new LocalizedMessages(properties.getLocale());
		}
		
		// Create the patchPro
		try {
			patchPro = patchProAccessor.getPatchPro();
		}
		catch (PatchProException psex) {
			throw psex;
		}
    }

	/**
	* Main method for the Patch Server Set-up Utility.
	* @param args Array of input arguments sent to the Patch Server 
	*	   Utility.  The values of args are:
	<table cellpadding="6" cellspacing="0">
	<tr><th align="left">Option <th align="left">Action
	<tr><td><tt>-p <i>patch location</i></tt>
	<td>Sets the patch source URL to the value of <i>patch  
	location</i>.
	<tr><td valign="top"><tt>-c <i>cache location</i></tt>
	<td>Sets the patch server cache location to the value of <i>cache 
	location</i>.
	<tr><td><tt>-x <i>web-proxy-host:port</i></tt>
	<td>Sets the patch server web proxy host name to the value of 
	<i>web-proxy-host</i> and the port number to the value of 
	<i>port</i>.
	<tr><td><tt>-s <i>proxy-password-location</i></tt>
	<td>Sets the proxy password from the first line of the file at 
	<i>proxy-password-location</i>.
	<tr><td><tt>-u <i>proxy-user-name</i></tt>
	<td>Sets the web proxy user to the value of <i>proxy-user-
	name</i>.
	<tr><td><tt>-d </tt>
	<td>Sets the patch server to Default Values which include:
	<table>
	<tr><td>Patch source URL - <tt>https://getupdates.sun.com/solaris/</tt>
	<tr><td>Cache Location - <tt>/var/sadm/spool/patchsvr</tt>
	<tr><td>Cache Database Age - <tt>1</tt>
	</table>
	<tr><td><tt>-l </tt>
	<td>List your current patch server settings.
	<tr><td><tt>-h </tt>
	<td>Display the usage message.
	</table>
	*/
    public static void main(String[]  args)
    {
		// The order of options on the command line does not matter; later code applies them in a
		// fixed order.
		GetOpt        getopt = new GetOpt(args, validArgs);
		int           nextOption;
		boolean       optionsProcessed = false;
		LocalizedMessages  localizedMessages = null;
		PatchServerSetup psu = null;
		// When set, main returns instead of calling System.exit
		boolean returnInsteadOfExit = false;
    
		// Option Flags
		String patchUrl = null;
		String patchServerAuth = null;
		String signingCert = null;
		String keyStoreLoc = null;
		String crl = null;
		String cacheLoc = null;
		String proxyHost = null;
		String proxyUser = null;
		String proxyPwd  = null;
		String useCache  = null;
		boolean aFlag = false;
		boolean dFlag = false;
		boolean hFlag = false;
		boolean lFlag = false;
		boolean uFlag = false;
    
		try {
			PatchProProperties ppp = PatchProProperties.getInstance();
			localizedMessages = new LocalizedMessages(ppp.getLocale());
			// A repeated option overwrites the earlier value, so the last one given wins.
			while ((nextOption = getopt.getNextOption()) != -1) {
				optionsProcessed = true;
			
			switch(nextOption) {
				case 'p':
					patchUrl = getopt.getOptionArg();
					break;
				case 'c':
					cacheLoc = getopt.getOptionArg();
					break;
				case 'd':
					// set defaults values
					dFlag = true;
					break;
				case 'h':
					// Display Help (Usage)
					hFlag = true;
					break;
				case 'x':
					proxyHost = getopt.getOptionArg();
					break;
				case 'l':
					// list
					lFlag = true;
					break;
				case 's':
					proxyPwd = getopt.getOptionArg();
					break;
				case 'u':
					proxyUser = getopt.getOptionArg();
					uFlag = true;
					break;
				default:
					System.err.println(localizedMessages.getMessage("invalidOption", "Ignoring invalid option."));
					break;
			}
			} // end while

			// Construction comes after option parsing so that a bad option is reported before
			// web.xml is read.
			try {
				// Instantiate the new Patch Server Utility
				psu = new PatchServerSetup();
			}
			catch (PatchProException ppex) {
				System.err.println(ppex.getLocalizedMessage());
				if (returnInsteadOfExit) {
					System.err.println("System.exit(1)");
					return;
				}
				System.exit(1);
			}

			// Running with no options prints usage and exits without touching web.xml.
			if (optionsProcessed == false) {
				usage(localizedMessages);
				System.exit(0);
			}

			// display Help menu
			if (hFlag) {
				usage(localizedMessages);
				System.exit(0);
			}

			// Nothing in the option loop sets aFlag, so this branch is never taken.
			if (aFlag) {
				usage(localizedMessages);
				System.exit(0);
			}

			// Change the patch source URL
			if (patchUrl != null) {
				psu.ChangeSvrUrl(patchUrl);
			}

			// Change the authentication of the patch server
			if (patchServerAuth != null) {
				psu.ChangeSvrAuthenticate(patchServerAuth);
			}
        
			// Change the signing certificate of the patch server
			if (signingCert != null) {
				psu.ChangeSvrSigningCert(signingCert);
			}
        
			// Change the keystore location of the patch server
			if (keyStoreLoc != null) {
				psu.ChangeSvrKestoreLoc(keyStoreLoc);   
			}
        
			// Change the Certificate Revocation List of the patch server
			if (crl != null) {
				psu.ChangeCrlLoc(crl);
			}

			// Change the location of the patch server's cache
			if (cacheLoc != null) {
				psu.ChangeCacheLoc(cacheLoc);
			}

			// display patch server settings
			if (lFlag) {
				psu.listSettings();
			}

			// Change the Proxy of the patch server
			if (proxyHost != null) {
				if (!psu.ChangeSvrProxy(proxyHost)) {
					System.err.println(localizedMessages.getMessage("invalidProxy", "Proxy server format is incorrect"));
				}
			}
        
			// Change if we should be using the cache on the patch server
			if (useCache != null) {
				psu.ChangeSvrUseCache(useCache);
			}
        
			// Change patch server to default settings
			if (dFlag) {
				psu.setDefaultValues();
			}
         
			// Set the proxy user; -u without a value clears it
			if (proxyUser != null) {
				psu.ChangeProxyUser(proxyUser);
			}
			else if (uFlag) {
				psu.ChangeProxyUser(" ");
			}

			// Set the proxy password from a file
			if (proxyPwd != null) {
				// The password goes to PatchProProperties, not to web.xml.
				if (!psu.ChangeProxyPassword(proxyPwd)) {
					System.err.println(localizedMessages.getMessage("proxy.passwd.update.failed", "Unable to establish a proxy password."));
				}
			}

			// With -l alone the file is not rewritten; changes given together with -l are saved.
			if (!lFlag || args.length > 1) {
				xmlp.writeXmlFile("/var/patchsvr/solaris/WEB-INF/web.xml");
			}
		}
		catch (GetOptException goex) {
			System.err.println(goex.getMessage());
			if (localizedMessages != null) {
				usage(localizedMessages);
			}
			if (returnInsteadOfExit) {
				System.err.println("System.exit(1)");
				return;
			}
			System.exit(1);
		}
		if (returnInsteadOfExit) {
			return;
		}
		System.exit(0);
    }

	/**
	* Prints Usage.
	* @param localizedMessages The LocalizedMessages object.
	*/
    private static void usage(LocalizedMessages localizedMessages)
    {
		System.err.println(localizedMessages.getMessage("psvrsetupUsage","usage:\t [-p patch-source-url] [-c cache-location]\n\t[-h] [-l] [-x web-proxy-host:port] [-d]\n[-u proxy-user] [-s proxy-password-location]\n"));
    }

    public static void ChangeSvrUrl(String newUrl)
    {
		xmlp.modifyDOMnodeValue("patchsvr.source.0.url",newUrl); 
    }

    public static void ChangeSvrAuthenticate(String newAuth)
    {
		xmlp.modifyDOMnodeValue("patchsvr.patch.download.authenticate",newAuth);
    }

    public static void ChangeSvrSigningCert(String signingCert)
    {
		xmlp.modifyDOMnodeValue("patchsvr.security.patch.signingcert",signingCert);
    }

    public static void ChangeSvrKestoreLoc(String newKLoc)
    {      
		xmlp.modifyDOMnodeValue("patchsvr.security.kslocation",newKLoc);      
    }

    public static void ChangeCrlLoc(String crl)
    {
		xmlp.modifyDOMnodeValue("patchsvr.security.crl.source.url",crl);
    }

    public static void ChangeCacheLoc(String cacheLoc)
    {
		xmlp.modifyDOMnodeValue("patchsvr.cache.location",cacheLoc);
    }

    /**
     * Accepts "host:port" with exactly one colon and a numeric port, for example "proxy:8080"
     * gives host "proxy" and port "8080". "a:b:c" or a value with no colon returns false and
     * leaves both params unchanged. A null or empty value writes empty strings for both.
     */
    public static boolean ChangeSvrProxy(String proxy)
    {
		String proxyHost = "";
		String proxyPort = "";
		boolean retval = false;
		int colonIx = 0;
		
		if (proxy != null && !proxy.equals("")) {
			colonIx = proxy.indexOf(':');
			if (colonIx != -1 && colonIx == proxy.lastIndexOf(':')) {
				proxyHost = proxy.substring(0, colonIx);
				proxyPort = proxy.substring(colonIx+1);
				retval = true;
				try {
					// Only checks that the port parses as a long; it does not check the range.
					Long.parseLong(proxyPort);
				} 
				catch (NumberFormatException nfex) {
					System.err.println(nfex.getLocalizedMessage());
					retval = false;
				}
			}
		}
		else {
				  // A null or empty field is allowed.
				  retval = true;
		}
		
		if (retval == true) {
			xmlp.modifyDOMnodeValue("patchsvr.proxyserver.host",proxyHost);
			xmlp.modifyDOMnodeValue("patchsvr.proxyserver.port",proxyPort);
		}
		
		return retval;
    }

    public static void ChangeSvrUseCache(String useCache)
    {
		xmlp.modifyDOMnodeValue("patchsvr.use.cache",useCache);
    }

    public static void listSettings()
    {
		xmlp.listParamValues();
    }

    /**
     * Writes each entry of initParamNames with its paired default.
     */
    public void setDefaultValues()
    {
		for (int i=0;i<initParamNames.length;i++) {
			xmlp.modifyDOMnodeValue(initParamNames[i],defaultInitParamValues[i]);
		}

		System.out.println(msgcat.getMessage("defaultValueSet", "All parameters have been set to their default values"));
    }

    public static void ChangeProxyUser(String proxyUser)
    {
		xmlp.modifyDOMnodeValue("patchsvr.proxy.user",proxyUser);
    }

    /**
     * Only the first line of the file is used. An empty file removes the stored password and still
     * counts as success.
     */
    public static boolean ChangeProxyPassword(String filename)
    {
		boolean retVal = false;
		BufferedReader bf = null;
		PatchProProperties properties = PatchProProperties.getInstance();
		File passwordFile = new File(filename);
		if (passwordFile.exists()) {
			try {
				if (passwordFile.canRead()) {
					// The reader is never closed.
					bf = new BufferedReader(new FileReader(passwordFile));
					String passwordRead = bf.readLine();
					if (passwordRead != null) {
						properties.update("patchsvr.proxy.passwd", passwordRead);
					}
					else {
						// we don't have a password to set
						properties.unUpdateProperty("patchsvr.proxy.passwd");
					}
					retVal = true;
				}
				else {
					System.err.println(msgcat.getMessage("proxy.passwd.file.notaccessible","Not able to read the proxy password file."));
				}
			}
			catch (FileNotFoundException fnfex) {
				System.err.println(msgcat.getMessage("proxy.passwd.file.notfound","The proxy password file does not exist."));
				System.err.println(fnfex.getMessage());
			}
			catch (IOException | PatchPropertyException ioex) {
				System.err.println(msgcat.getMessage("proxy.passwd.file.ioerror","An I/O error was detected processing the proxy password file."));
				System.err.println(ioex.getMessage());
			}
		}
		else {
			System.err.println(msgcat.getMessage("proxy.passwd.file.notfound","The proxy password file does not exist."));
		}
		return (retVal);
    }
}
