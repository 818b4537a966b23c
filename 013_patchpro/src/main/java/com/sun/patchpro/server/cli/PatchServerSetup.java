/*
 * Command-line tool that edits the patch server's init parameters in the web application's
 * web.xml. main parses every option first. The constructor then loads the XML into the static
 * XmlProcessor that every Change* method, listSettings and setDefaultValues use, so no change can
 * be made before an instance is built. Each requested change rewrites matching init-param values
 * in the in-memory DOM, and the document is written back to the same path at the end. The
 * parameter names used here are the servlet init parameter names that PatchServerServletProperties
 * reads.
 */
package com.sun.patchpro.server.cli;

import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.GetOpt;
import com.sun.patchpro.util.LocalizedMessages;

/**
* This class is used for updating patch server attributes, using information
* provided on the command line.
*/
public final class PatchServerSetup
{
	/* Options accepted on the command line */
	private static final String validArgs = "p:a:c:x:u:lh";
	/**
	 * Parallel to defaultInitParamValues: setDefaultValues pairs the two arrays by index, so both
	 * must keep the same length and order (thirteen entries each).
	 */
	private static final String[] initParamNames =
	{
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
	 * Values for the names above, by position; the proxy host and port default to empty strings.
	 */
	private static final String[] defaultInitParamValues = 
	{
		"https://patchserver.example/servlet/com.sun.patchpro.server.PatchProServerServlet",
		"/var/spool/patch/server",
		"1",
		"3",
		"1",
		"3",
		"true",
		"true",
		"patchsigning",
		"/etc/opt/SUNWppro/security/cacerts",
		"file:/opt/SUNWppro/lib/crl.jar",
		"",
		""
	};

	/**
	 * The subset of parameters that -l prints. listParamValues prints them in web.xml order and
	 * takes each label from the message catalogue by parameter name.
	 */
	private static final String [] displayParams =
	{
		"patchsvr.source.0.url",
		"patchsvr.cache.location",
		"patchsvr.use.cache",
		"patchsvr.patch.download.authenticate",
		"patchsvr.proxyserver.host",
		"patchsvr.proxyserver.port"
	};


    private LocalizedMessages msgcat;
    private PatchProProperties m_properties = PatchProProperties.getInstance();
    //Define the XmlProcessor to parse the configure file.
    private static XmlProcessor xmlp;
    PatchPro patchPro;

	public PatchServerSetup() throws PatchProException
	{
		PatchProAccessor patchProAccessor = new PatchProAccessor();
		// The static xmlp is assigned here, so the static Change* methods and listSettings depend
		// on this constructor having run first. A parse or I/O failure inside XmlProcessor ends
		// the process with exit status 1.
		xmlp = new XmlProcessor("/var/apache/tomcat/webapps/solaris/WEB-INF/web.xml");
		msgcat = new LocalizedMessages(m_properties.getLocale());
		try
		{
			// Any failure to obtain PatchPro is rethrown unchanged; main prints its message and
			// exits with status 1.
			patchPro = patchProAccessor.getPatchPro();
		}
		catch (PatchProException e)
		{
			throw e;
		}
	}

	/**
	 * Options are all parsed before setup is built; msgcat is created from the properties before
	 * parsing so that an unknown option can be reported.
	 */
	public static void main(String args[])
	{
		// The switch below reads an argument with getOptionArg for p, a, c, x and u, the letters
		// followed by a colon in validArgs; l and h are plain flags.
		GetOpt go = new GetOpt(args, validArgs);
		LocalizedMessages msgcat = null;
        PatchServerSetup patchServerSetup =null;
		int c = -1;
		String newSourceUrl = null;
		String newSourceAuth = null;
		String newCacheLocation = null;
                String newSvrSigningCert = null;
                String newSvrKestoreLoc = null;
                String newSvrCRLLoc = null;
                String newSvrProxy = null;
                String newSvrUseCache = null;
		int noExit = 0;
		// Stays true only if getNextOption yields no option at all; usage is then printed and the
		// tool exits with status 0 before any change is made.
		boolean noOptions = true;
		boolean list = false;
                boolean defaults = false;
                boolean help = false;

		// create the properties so we know what the locale settings are
		try
		{
			PatchProProperties properties = PatchProProperties.getInstance();
			msgcat = new LocalizedMessages(properties.getLocale());

			while ((c = go.getNextOption()) != -1)
			{
				noOptions = false;
				switch(c)
				{
					case 'a':
						newSourceAuth = go.getOptionArg();
						break;
					case 'c':
						newCacheLocation = go.getOptionArg();
						break;
					case 'l':
						list = true;
						break;
					case 'p':
						newSourceUrl = go.getOptionArg();
						break;
					case 'u':
						newSvrUseCache = go.getOptionArg();
						break;
					case 'x':
						newSvrProxy = go.getOptionArg();
						break;
					case 'h':
						help=true;
						break;
					// An unknown option is reported and skipped, and parsing continues with the
					// remaining arguments.
					default:
						System.err.println(msgcat.getMessage(
						    "invalidOption", "Ignoring invalid option."));
						break;
				}
			}

                        try
			{
			   // Built only after parsing. This loads web.xml into the static xmlp that every
			   // change and listing step below uses.
			   patchServerSetup = new PatchServerSetup();
                           msgcat = new LocalizedMessages (properties.getLocale());
			}
			catch (PatchProException e)
			{
				System.err.println(e.getLocalizedMessage());
				if (noExit == 1)
				{
					System.err.println("System.exit(1)");
					return;
				}
				System.exit(1);
			}

			// Help and the no-option case exit before any change, so -h combined with other
			// options changes nothing in web.xml.
			if ((help) || (noOptions))
			{
				usage(msgcat);
				System.exit(0);
			}

			// Changes are applied to the in-memory DOM in this fixed order, not in the order the
			// options were given on the command line.
			if (newSourceUrl != null)
			{
                        	ChangeSvrUrl(newSourceUrl);
			}
			if (newSourceAuth != null)
			{
                        	ChangeSvrAuthenticate(newSourceAuth);
			}
			if (newSvrSigningCert != null)
		        {
 		                ChangeSvrSigningCert(newSvrSigningCert);
                        }


			if (newSvrKestoreLoc!= null) 
			{
 		                 ChangeSvrKestoreLoc(newSvrKestoreLoc);
                        }
			if (newSvrCRLLoc!= null) 
			{
 		                 ChangeCrlLoc(newSvrCRLLoc);
                        }
			if (newCacheLocation != null)
			{
                        	ChangeCacheLoc(newCacheLocation);
		        }	
                        // Listing runs after the URL, authentication and cache-location changes
                        // but before the proxy and use-cache changes. So with -l -x host:port the
                        // listing still shows the old proxy values, while the written file has the
                        // new ones.
                        if (list)
			{
                                listSettings (msgcat) ;
                        }

                        if (newSvrProxy != null)
 			{
                        	ChangeSvrProxy (newSvrProxy);
                        }	
                        if (newSvrUseCache != null)
 			{
                        	ChangeSvrUseCache (newSvrUseCache);
                        }	
			if (defaults)
			{
				patchServerSetup.setDefaultValues();
			}
                        
                        // The file is written back unless -l is the only option, so changes
                        // passed with -l are saved as well.
                        if (!list || args.length > 1) 
			{
                                xmlp.writeXmlFile("/var/apache/tomcat/webapps/solaris/WEB-INF/web.xml");
                        }
		}
		catch (IllegalArgumentException iae)
		{
			// Reached for an IllegalArgumentException, for example from listParamValues when it is
			// given no message catalogue. It prints the message and the usage text, then exits
			// with status 1.
			System.err.println(iae.getMessage());
			if (msgcat != null)
			{
				usage(msgcat);
			}
			if (noExit == 1)
			{
				System.err.println("System.exit(1)");
				return;
			}
			System.exit(1);
		}
		if (noExit == 1)
		{
			return;
		}

		System.exit(0);
	}
	
	/**
	 * Prints to standard error. Each description is looked up in the catalogue by key, with the
	 * English text used as the fallback.
	 */
	private static void usage(LocalizedMessages msgcat)
	{
		/* print proper descriptions for the options. use
		   english when you don't know. this as a basis the translators
		   will translate for them */
		System.err.println(msgcat.getMessage("psvrsetupUsage", 
						     "usage:\tpsvrsetup [-a true|false] [-c cache-location]\n"
						     + "\t[-h] [-l] [-p patch-server-url] [-u true | false]\n"
						     + "\t[-x web-proxy-host:port]\n\n\tWhere:\n"));
		System.err.println("\t-a\t" + msgcat.getMessage("usageAuthentication",
								    "Specifies whether patch authentication is required\n"+
								    "\t\tduring patch download"));

		System.err.println("\t-c\t" + msgcat.getMessage("usageCacheLocation",
								    "Specifies the directory in which patches are cached"));

		System.err.println("\t-h\t" + msgcat.getMessage("usageHelp",
								    "Displays command usage statement"));

		System.err.println("\t-l\t" + msgcat.getMessage("usageListProperties",
								    "Displays the configuration properties that can be updated\n"+
								    "\t\tby users"));

		System.err.println("\t-p\t" + msgcat.getMessage("usagePatchServer",
								    "Specifies the URL of the server that provides the patches"));

		System.err.println("\t-u\t" + msgcat.getMessage("usageCacheUse",
								    "Specifies if the downloaded patches should be cached"));

		System.err.println("\t-x\t" + msgcat.getMessage("usageProxyServer",
								    "Specifies the local web proxy server to use where host is\n"+
								    "\t\tthe host name and port is the port number"));

	}

	/**
	 * Each Change* method sets the value of every init-param whose param-name matches; a name
	 * absent from web.xml changes nothing.
	 */
	public static void ChangeSvrUrl(String newSourceUrl)
	{
		xmlp.modifyDOMnodeValue("patchsvr.source.0.url", newSourceUrl);
	}

	public static void ChangeSvrAuthenticate(String newSourceAuth)
	{
		xmlp.modifyDOMnodeValue("patchsvr.patch.download.authenticate", newSourceAuth);
	}

	public static void ChangeSvrSigningCert(String newSvrSigningCert)
	{
		xmlp.modifyDOMnodeValue("patchsvr.security.patch.signingcert", newSvrSigningCert);
	}


	public static void ChangeSvrKestoreLoc(String newSvrKestoreLoc)
	{
		xmlp.modifyDOMnodeValue("patchsvr.security.kslocation", newSvrKestoreLoc);
	}
	
	public static void ChangeCrlLoc(String newSvrCRLLoc)
	{
		xmlp.modifyDOMnodeValue("patchsvr.security.crl.source.url", newSvrCRLLoc);
	}

	public static void ChangeCacheLoc(String newCacheLocation)
	{
		xmlp.modifyDOMnodeValue("patchsvr.cache.location", newCacheLocation);
	}

	/**
	 * Accepts host:port only when there is exactly one colon and the port parses as a long, and
	 * then sets host and port together. For example, "proxy:8080" gives host "proxy" and port
	 * "8080". "a:b:80" (two colons) or "proxy:abc" (NumberFormatException, whose message is
	 * printed) leaves both values unchanged.
	 */
	public static void ChangeSvrProxy(String newSvrProxy)
	{
            String host = "";
            String port = "";
            boolean passed = false;
	    boolean isPortValid = false;

	    if (newSvrProxy != null && !newSvrProxy.equals(""))
			{
				int index = newSvrProxy.indexOf(':');
				if (index != -1 && index == newSvrProxy.lastIndexOf(':'))
				{
					passed = true;
					host = newSvrProxy.substring(0,index);
					port = newSvrProxy.substring(index + 1);
					try
					{
						long parseint = Long.parseLong(port);
						isPortValid = true;
					}
					catch (NumberFormatException nfe)
					{
						System.err.println(nfe.getLocalizedMessage());
					}
				}
	    }
			else
			{
				// An empty or null argument clears the proxy: both flags are set, so host and port
				// are written as empty strings.
				passed = true;
				isPortValid = true;
			}

	    if(passed && isPortValid)
            {
                xmlp.modifyDOMnodeValue("patchsvr.proxyserver.host", host);
                xmlp.modifyDOMnodeValue("patchsvr.proxyserver.port", port);
	    }
	
	}
	public static void ChangeSvrUseCache(String newSvrUseCache)
	{
		xmlp.modifyDOMnodeValue("patchsvr.use.cache", newSvrUseCache);
	}
   
 	public static void listSettings(LocalizedMessages msgcat)
	{
           xmlp.listParamValues(displayParams, msgcat);
	}
	/**
	 * Overwrites all thirteen parameters by index, including the proxy host and port, then
	 * confirms on standard output using this instance's msgcat.
	 */
	public void setDefaultValues()
	{
		for (int i=0; i<initParamNames.length; i++)
		{
			xmlp.modifyDOMnodeValue (initParamNames[i], defaultInitParamValues[i]);
		}
		System.out.println (
			msgcat.getMessage("defaultValueSet", 
				"All parameters have been set to their default values"));
	}
}
