package com.sun.patchpro.server;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.BadHttpResponseException;
import com.sun.patchpro.model.DownloadPatchEvent;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.InvalidPatchDownloadDirectoryException;
import com.sun.patchpro.model.Messagable;
import com.sun.patchpro.model.PatchDownloadDirectoryAccessException;
import com.sun.patchpro.model.PatchDownloadIOException;
import com.sun.patchpro.model.PatchDownloadResponseException;
import com.sun.patchpro.model.PatchNotFoundException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchSignatureValidationException;
import com.sun.patchpro.model.ServerConnectionException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.ManifestFileNotFoundException;
import com.sun.patchpro.security.NotSignedByKnownCertificateException;
import com.sun.patchpro.security.SignatureCheckFailedException;
import com.sun.patchpro.security.SignatureValidationException;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.Downloader;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

//
// Client Download Patches Service Provider
//
public class ServerPatchServiceProvider implements PatchServiceProvider, Messagable{
	//
	public ServerPatchServiceProvider() throws ServerPatchServiceProviderException {
		//
		// Create a properties object and configure with ourselves
		//
		properties = PatchProProperties.getInstance();
		//
		// Instantiate a Logger
		//
		log = PatchProLog.getInstance();
		//
		// Allocate a Vector to use to maintain the set of listeners
		//
		listeners = new Vector();
		//
		// Apply Java properties
		//
		this.configure(properties);
		//
		// Instantiate a message catalog.
		//
		msgcat = new LocalizedMessages(properties.getLocale());
		//
		// Determine if the download should be authenticated
		//
		downloadAuthenticate = properties.getProperty("patchpro.patch.download.authenticate","true").equals("true");
		//
		//
		if (downloadAuthenticate) {
			// The keystore is required only for authenticated downloads. It serves both for
			// signature validation and, below, as the SSL truststore.
			keystoreLocation = properties.getProperty("patchpro.security.kslocation");

			if (keystoreLocation == null) {
				log.println(this, 2, KEYSTORE_LOCATION_NOT_SPECIFIED);

				throw new ServerPatchServiceProviderException(1);
			}

			//
			// Determine the alias of the certificate signing patch bundles
			//
			signingCertAlias = properties.getProperty("patchpro.security.patch.signingcert.alias","patchsigning");

			//
			// Instantiate the signature validation utility
			//
			try {
				// If the validation utility cannot be created, construction fails. validationUtil
				// is therefore never null for an authenticated provider built by this constructor.
				validationUtil = new SignatureValidationUtil(keystoreLocation,signingCertAlias);
			} catch (SignatureValidationException e) {
				String errorMsg = "Failed to create the signature valiation utility. " + e.getMessage();

				log.printStackTrace(this, 2, e);
				log.println(this, 3, errorMsg);

				// Listeners are notified here, but none can have registered yet while the
				// constructor runs.
				this.dispatchFailedEvent(PatchProLog.createMessage(2, FAILED_TO_CREATE_VALIDATION_UTIL));

				throw new ServerPatchServiceProviderException(2);
			}
		}

		//
		// Determine the name of the server
		//
		serverURLString = properties.getProperty("patchpro.patch.server.url");

		log.println(this,7,"serverURLString: " + serverURLString);

		if (serverURLString == null) {
			log.println(this, 2, SERVER_NOT_SPECIFIED);

			throw new ServerPatchServiceProviderException(3);
		}

		//
		// The local data directory is assumed to be on the local host. When not authenticating, set the server URL to file
		// so that the download is virtually equivalent to creating a File instance.
		//
		serverURL = null;

		// Without authentication, downloads read local data, so the server URL becomes a file URL
		// for the root of the file system.
		if (!downloadAuthenticate) {
			try {
				serverURL = new URL(new String("file:" + File.separator));
			} catch (MalformedURLException e) {
				log.printStackTrace(this,2,e);
			}
		}
		else {
			//
			// Check for SSL
			//
			if (serverURLString.indexOf("https") != 0) {
				log.println(this,2,SERVER_NOT_SSL_ENABLED + " " + serverURLString);

				throw new ServerPatchServiceProviderException(4);
			}

			//
			// Enable SSL
			//
			java.lang.System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

			java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());

			//
			// Assume JSSE (Java Secure Socket Extension) is in the classpath.
			//

			//
			// Set the truststore to the keystore
			//
			java.lang.System.setProperty("javax.net.ssl.trustStore",keystoreLocation);

			try {
				serverURL = new URL(serverURLString);
			} catch (MalformedURLException e) {
				log.printStackTrace(this,2,e);

				throw new ServerPatchServiceProviderException(8);
			}
		}

		//
		// Only when both the proxy server and the proxy port are specified are they
		// passed on to java.net.URL as system properties.
		//
		String proxyserver = properties.getProperty("patchpro.proxyserver.host");
		String proxyport = properties.getProperty("patchpro.proxyserver.port");

		// The proxy is set for both http and https, and only when both host and port are
		// configured. A lone host or a lone port is ignored.
		if ((proxyserver != null) && (proxyport != null)) {
			java.lang.System.setProperty("https.proxyHost",proxyserver);
			java.lang.System.setProperty("https.proxyPort",proxyport);
			java.lang.System.setProperty("http.proxyHost",proxyserver);
			java.lang.System.setProperty("http.proxyPort",proxyport);
		}

		//
		// Allocate the exception repository
		//
		exceptionRepository = new Vector();
	}


	/*******************************************************************************************************
	/* PatchPro API
	/*******************************************************************************************************/

	//
	// Download the patch matchbox DB
	//
	public void downloadPatchDB()
	throws DownloadPatchDBException, NotSupportedException {
	}

	//
	// Download all realization detectors
	//
	public void downloadRealizationDetectors()
	throws DownloadRealizationException, NotSupportedException {
	}

	//
	// Download the specified PatchList
	//
	public PatchList downloadPatches(PatchList plist, Object destination)
	throws DownloadPatchException, NotSupportedException {
		// A null or empty list is returned as given, which may be null, after listeners are told
		// the list is empty.
		if ((plist == null)||(plist.size() <= 0)) {
			dispatchFailedEvent(PatchProLog.createMessage(3, EMPTY_PATCH_LIST));

			log.println(this,3,EMPTY_PATCH_LIST);

			return plist;
		}

		boolean validate = false;

		// The online path goes further only if the signing certificate's serial number can be read
		// from the keystore and the revocation check says it is not revoked. Otherwise an
		// exception is thrown with reason 5 or 6.
		if (downloadAuthenticate && this.connectingServer()) {
			log.println(this,7,"Network connected.");

			String serialNumber = getCertSerialNumber(keystoreLocation,signingCertAlias);

			if (serialNumber == null) {
				throw new DownloadPatchException(5);
			}

			// Check CRL to see if the signing certificate has been revoked
			try {
				if (isCertificateRevoked(serialNumber)) {
					log.println(this,2,SIGNING_CERT_REVOKED + ": " + serialNumber);

					throw new DownloadPatchException(6);
				}
			} catch (NotSupportedException e) {
				log.printStackTrace(this,2,e);

				throw e;
			}

			// Offline, validate stays false, and the request is answered from bundles already on
			// disk.
			validate = true;
		}
		else {
			log.println(this,7,"Network not connected.");

			System.out.println(
				"... " + msgcat.getMessage("using_local_data","Using local data to service request.") + "\n"
			);
		}

		//
		// Make sure the destination (e.g., directory name) is String
		//
		if (destination instanceof String) {
			String path = (String)destination;

			//
			// If there's a percent sign in it, look for date/time tokens that we fill in
			//
			if (path.indexOf("%") != -1) {
				// A "%" in the path marks date and time tokens, which are expanded before use. A
				// trailing separator is always added to the prefix.
				setPatchBundlePrefix(PatchServiceUtil.generateTimeStampedString(path) + File.separator);
			}
			else {
				setPatchBundlePrefix(path + File.separator);
			}

			//
			// Download from the server when it is reachable, otherwise validate the local bundles
			//
			if (validate == true) {
				log.println(this,7,"Invoking performDownloadPatches.");

				return performDownloadPatches(plist);
			}
			else {
				log.println(this,7,"Invoking performValidationOnDownloadedPatches.");

				return performValidationOnDownloadedPatches(plist);
			}
		}
		else {
			//
			// Toss an exception
			//
			dispatchFailedEvent(PatchProLog.createMessage(2, INVALID_DESTINATION_TYPE));

			log.println(this,2,INVALID_DESTINATION_TYPE);

            InvalidPatchDownloadDirectoryException e =
                new InvalidPatchDownloadDirectoryException(
                    "InvalidPatchDownloadDirectoryException",
                    "InvalidPatchDownloadDirectoryException.MESSAGE",
                    "InvalidPatchDownloadDirectoryException.REMEDY",
                    2
                );

            // The repository holds each kind of exception once. The check relies on the
            // exception's equals, so repeated failures do not pile up.
            if (!exceptionRepository.contains(e)) {
                exceptionRepository.add(e);
            }

			throw new DownloadPatchException(INVALID_DESTINATION_TYPE);
		}
	}

	//
	// Get the exception repository
	//
	public Collection getPatchProExceptions() {
		return this.exceptionRepository;
	}

	//
	// Convenience functions to get and set the bundle prefix.
	//
	public String getPatchBundlePrefix() {
		return patchBundlePrefix;
	}

	private void setPatchBundlePrefix(String s) {
		patchBundlePrefix = s;
	}


	/*******************************************************************************************************
	/* DownloadPatchServiceProvider API
	/*******************************************************************************************************/
	//
	// Return a list of downloaded patch bundles (if any exist)
	//
	public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList plist) {
		// The array has one slot per patch. A slot stays null when its patch cannot be fetched.
		// Size is always reported as 0.
		PatchBundleInfo[] pbsi = new PatchBundleInfo[plist.size()];

		for (int i = 0; i < plist.size(); ++i) {
			try {
				Patch p = plist.getPatchAt(i);

				//
				// The bundle name is derived from the patch ID; the size is not determined
				//
				String pn = p.getPatchID().getPatchID();

				pbsi[i] = new PatchBundleInfo(pn,pn + ".jar",0);
			} catch (NoSuchPatchException e) {
				log.printStackTrace(this,2,e);

				continue;
			}
		}

		return pbsi;
	}

	//
	// Get the type of variable necessary to be
	// used as the destination variable for download patches.
	//
	public Object getDownloadDestination() {
		return (Object)getPatchBundlePrefix();
	}

	//
	// Add the specified listener to the set of listeners
	//
	public void addDownloadPatchListener(DownloadPatchListener l) {
		synchronized (listeners) {
			listeners.addElement(l);
		}
	}

	//
	// Remove the specified listener from the set of listeners
	//
	public void removeDownloadPatchListener(DownloadPatchListener l) {
		synchronized (listeners) {
			listeners.removeElement(l);
		}
	}


	/*******************************************************************************************************
	/* Public Support Method for this class
	/*******************************************************************************************************/
	//
	// Reconfigure the defaults
	//
	public void configure(Properties configProps) {
		//
		// Capture our preferences
		//
		sunSolveUser = configProps.getProperty("patchpro.sunsolve.identity","");
		sunSolvePasswd = configProps.getProperty("patchpro.sunsolve.passwd","");

		log.println(
			this,
			7,
			"SunSolve user: " + sunSolveUser + "\tpasswd: ********"
		);
	}

	/**
	 * The serial number is POSTed to the server URL. A failure to send or a non-200 reply returns
	 * true. With a 200 reply, the result depends on the patchproServiceCompletionCode header, and
	 * an absent header counts as 200.
	 */
	public boolean isCertificateRevoked(String sn)
	throws NotSupportedException {
		//
		// The CRL check is sent to the patch server as a POST request.
		//
		int resp = -1;

		URLConnection conn = null;
		StringBuffer sb = new StringBuffer();
		sb.append("action=isCertificateRevoked");
		// This URLEncoder.encode overload uses the platform default encoding.
		sb.append("&serialNumber=").append(URLEncoder.encode(sn));

		log.println(
			this,
			7,
			"CRL checking post string: " + sb
		);

		try {
			conn = serverURL.openConnection();

			// Enable output so the request body can be written.
			conn.setDoOutput(true);

			PrintWriter pw = new PrintWriter(conn.getOutputStream());

			pw.print(sb);
			pw.close();
		} catch (IOException e) {
			log.printStackTrace(this,2,e);

			return true;
		}

		try {
			// If the response code cannot be read, resp stays -1 and the non-200 branch is taken.
			resp = ((HttpURLConnection)conn).getResponseCode();
		} catch (IOException e) {
			log.printStackTrace(this,2,e);
		}

		if (resp != HttpURLConnection.HTTP_OK) {
			//
			// Error
			//
			String errMsg = httpResponseCode2Str(resp);

			log.println(this,2,errMsg);

			return true;
		}
		else {
			int sc = conn.getHeaderFieldInt("patchproServiceCompletionCode",HttpURLConnection.HTTP_OK);

			if (sc == HttpURLConnection.HTTP_OK) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	//
	// Support methods
	//
	private String httpResponseCode2Str(int rcode) {
		String s = "";

		switch (rcode) {
			case HttpURLConnection.HTTP_PARTIAL:
				s = HTTP_PARTIAL_CONTENT;
				break;

			case HttpURLConnection.HTTP_BAD_REQUEST:
				s = HTTP_BAD_REQUEST;
				break;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				s = HTTP_UNAUTHORIZED;
				break;

			case HttpURLConnection.HTTP_FORBIDDEN:
				s = HTTP_FORBIDDEN;
				break;

			case HttpURLConnection.HTTP_NOT_FOUND:
				s = HTTP_NOT_FOUND;
				break;

			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				s = HTTP_INTERNAL_SERVER_ERROR;
				break;

			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				s = HTTP_NOT_IMPLEMENTED;
				break;

			default:
				s = HTTP_UNKNOWN_ERROR;
				break;
		}

		return s;
	}

	//
	// Private method to download the specified patch list.
	// The list is split into segments which are requested from the server one by one,
	// and the patches reported back by each request are collected.
	//
	private PatchList performDownloadPatches(PatchList plist)
	throws DownloadPatchException, NotSupportedException {
		//
		// Make sure the download directory is writable
		//
		File dir = new File(this.getPatchBundlePrefix());

		// mkdirs can fail silently. The canWrite check below catches a directory that still does
		// not exist.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (!dir.canWrite()) {
			dispatchFailedEvent(PatchProLog.createMessage(2, DOWNLOAD_DIR_NOT_WRITABLE));
			log.println(this,2,DOWNLOAD_DIR_NOT_WRITABLE);

            PatchDownloadDirectoryAccessException e =
                new PatchDownloadDirectoryAccessException(
                    "PatchDownloadDirectoryAccessException",
                    "PatchDownloadDirectoryAccessException.MESSAGE",
                    "PatchDownloadDirectoryAccessException.REMEDY",
                    2
                );

            if (!exceptionRepository.contains(e)) {
                exceptionRepository.add(e);
            }

			throw new DownloadPatchException(DOWNLOAD_DIR_NOT_WRITABLE);
		}

		//
		// Cut up the patch list into smaller pieces
		//
		int psz = plist.size();
		Vector spl = new Vector();
		PatchListImpl sp = new PatchListImpl();
		int spl_idx = 0;

		for (int i = 0; i < psz; ++i) {
			//
			// Populate the working object with patches from the list,
			// keeping the selection status of each patch.
			//
			try {
				sp.addIPatch(new IPatch(plist.getPatchAt(i)));
				sp.setSelectionStatus(spl_idx,plist.getSelectionStatus(i));
				spl_idx++;
			} catch (NoSuchPatchException e) {
				log.printStackTrace(this,3,e);
			}

			//
			// After 10 entries, place this working object into the Vector.
			//
			if (((i + 1) % SEGMENTED_PATCHLIST_SIZE) == 0) {
				spl.addElement(sp);

				sp = new PatchListImpl();
				spl_idx = 0;
			}
		}

		//
		// If we're not on an even boundary. Catch remainder...
		//
		if ((psz % SEGMENTED_PATCHLIST_SIZE) != 0) {
			//
			// Make sure we catch any remainder...
			//
			spl.addElement(sp);
		}

		//
		// Declare the fully downloaded PatchList
		//
		PatchListImpl fdpl = new PatchListImpl();

		//
		// Request the download on our broken-up lists.
		//
		for (int i = 0; i < spl.size(); ++i) {
			//
			// On a DownloadPatchException, fall back to the segment itself
			//
			PatchListImpl zpl2 = null;

			try {
				// Each segment gets its own POST request. Its result holds the patches the server
				// did not return or whose bundles failed validation.
				zpl2 = requestDownload((PatchList)spl.elementAt(i));
			} catch (DownloadPatchException e) {
				log.printStackTrace(this,4,e);

				// If a segment's request fails outright, the segment's own patches are carried
				// into the result, so they are reported instead of silently dropped.
				zpl2 = (PatchListImpl)spl.elementAt(i);
			}

			//
			// Go through the results and add the patches to the collected list.
			//
			for (int j = 0; j < zpl2.size(); ++j) {
				try {
					fdpl.addIPatch((IPatch)zpl2.getPatchAt(j));
				} catch (NoSuchPatchException e) {
					log.printStackTrace(this,3,e);
				}
			}
		}

		//
		// Be sure to push this last progress message leveraging the listener architecture
		//
		dispatchDoneEvent(PatchProLog.createMessage(7, PATCH_DOWNLOAD_DONE));

		//
		// Create the download summary file
		//
		createDownloadSummaryFile(plist,fdpl,this.getPatchBundlePrefix());

		return fdpl;
	}

	//
	// Validate patches on disk and construct an IPatch
	// based list for all patches that fail validation.
	//
	private PatchList performValidationOnDownloadedPatches(PatchList plist)
    throws DownloadPatchException, NotSupportedException {
		// smpatch here only chooses the message keys of the recorded exception.
		smpatch = properties.getProperty("smpatch.request","false").equals("true");

		//
		// Declare the list of patches failing validation
		//
		PatchListImpl fdpl = new PatchListImpl();

		//
		// Make sure the download directory exists
		//
		File dir = new File(this.getPatchBundlePrefix());

		// Local validation requires the directory to exist already. It is never created on this
		// path.
		if (!dir.exists()) {
			log.println(this,2,DOWNLOAD_DIR_NOT_EXIST);

            PatchDownloadDirectoryAccessException e =
                new PatchDownloadDirectoryAccessException(
                    "PatchDownloadDirectoryAccessException",
                    "PatchDownloadDirectoryAccessException.MESSAGE",
                    "PatchDownloadDirectoryAccessException.REMEDY",
                    2
                );

            if (!exceptionRepository.contains(e)) {
                exceptionRepository.add(e);
            }

			throw new DownloadPatchException(DOWNLOAD_DIR_NOT_EXIST);
		}

		//
		// Go through each patch and determine if it validates.  If it does not,
		// log it in the failed patch list.
		//
		int psz = plist.size();
		String prefix = new String("");

		for (int i = 0; i < psz; ++i) {
			//
			// Populate the working object with patches from the list.
			//
			String patchID = null;

			try {
				Patch thisPatch = plist.getPatchAt(i);
				patchID = thisPatch.getPatchID().getPatchID();
			} catch (NoSuchPatchException e) {
				log.printStackTrace(this,3,e);

				continue;
			}

			// The prefix already ends with a separator, so the path contains a doubled separator,
			// which File tolerates.
			String bundleName = getPatchBundlePrefix() + File.separator + patchID + ".jar";

			//
			// For each patch in the list, validate the integrity of the patch bundle
			//
			boolean pvalid = false;

            // With authentication off, pvalid stays false, so every local patch is put into the
            // failed list.
            if (downloadAuthenticate) {
                pvalid = validatePatchBundle(bundleName);

				log.println(this,7,"Validation of local patch " + bundleName + " is done");
            }

			if (pvalid) {
				log.println(this,7,"The patch " + bundleName + " has been validated");
			}
			else {
				//
				// Append the patch to the failed List
				//
				try {
					// Failed patches are returned as copies with the signature error set, in input
					// order.
					Patch thisPatch = plist.getPatchByPatchID(new PatchID(patchID));
					IPatch p = new IPatch(thisPatch);
						 prefix = FAILED_TO_VALIDATE_SIGNATURE;
						 p.setError(prefix);

					fdpl.addIPatch(p);

					log.println(
						this,
						7,
						"Added patch " + thisPatch.getPatchID().getPatchID() + " to the list. ErrString: " + prefix
					);

                    PatchSignatureValidationException e;

                    if (smpatch) {
                        e =
                        new PatchSignatureValidationException(
                            "PatchSignatureValidationException",
                            "PatchSignatureValidationException.SMPATCH_MESSAGE",
                            "PatchSignatureValidationException.SMPATCH_REMEDY",
                            2
                        );
                    }
                    else {
                        e =
                            new PatchSignatureValidationException(
                                "PatchSignatureValidationException",
                                "PatchSignatureValidationException.MESSAGE",
                                "PatchSignatureValidationException.REMEDY",
                                2
                            );
                    }

                    if (!exceptionRepository.contains(e)) {
                        exceptionRepository.add(e);
                    }
				} catch (NoSuchPatchException e) {
					log.println(this,2,"There exists no patch failing signaturevalidation");
					log.printStackTrace(this,3,e);
				} catch (MalformedPatchException e) {
					log.println(this,4,"PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + e.getMessage());
					log.printStackTrace(this,3,e);
				}
			}
		}

		//
		// Be sure to push this last progress message leveraging the listener architecture
		//
		dispatchDoneEvent(PatchProLog.createMessage(7, PATCH_DOWNLOAD_DONE));

		//
		// Create the download summary file
		//
		createDownloadSummaryFile(plist,fdpl,dir.getPath());

		return fdpl;
	}

	private PatchListImpl requestDownload(PatchList plist)
    throws DownloadPatchException, NotSupportedException {
		int resp = -1;

		//
		// Construct the POST request.
		//
		StringBuffer plist_sb = new StringBuffer();
		StringBuffer postInfo = new StringBuffer();

		postInfo.append("action=patchDownload");
		postInfo.append("&version=2.1");

		int psz = plist.size();

		for (int x = 0; x < psz; ++x) {
			try {
				if (plist.getSelectionStatus(x)) {
					Patch p = plist.getPatchAt(x);
					String pn = p.getPatchID().getPatchID();

					log.println(
						this,
						7,
						"Adding " + pn + " to the POST list..."
					);

					plist_sb.append(pn).append(" ");

					postInfo.append('&');
					postInfo.append("patchId=").append(URLEncoder.encode(pn));
				}
			} catch (NoSuchPatchException e) {
				log.printStackTrace(this,2,e);

				continue;
			}
		}

		log.println(this,7,"Post String: " + postInfo);

		BufferedInputStream bin = null;

        Downloader downloader = null;

        try {
			downloader = sendPatchDownloadPostRequest(
                serverURL,
                postInfo.toString(),
                sunSolveUser,
                sunSolvePasswd
            );

            resp = downloader.getResponseCode();
        } catch (DownloadPatchException e) {
            // Reason code 4 is what sendPatchDownloadPostRequest throws when the connection
            // reports FileNotFoundException. Here it becomes a 500 so it goes through the normal
            // bad-response handling rather than propagating.
            if (e.getReasonCode() == 4) {
                resp = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            else {
                throw e;
            }
        }

		//
		// If SunSolve authentication failed, try public access
		//
		if (resp == HttpURLConnection.HTTP_UNAUTHORIZED) {

			String str = msgcat.getMessage(AUTHENTICATION_FAILED,"The patch server failed to authenticate the request based on the current SunSolve user/password setting. Only public (non-contract) patches will be downloaded.");
			dispatchFailedEvent(PatchProLog.createMessage(4, str));
			log.println(this,4,"Current SunSolve credential setting caused 401 response.");

			//
			// Make the post request again without SunSolve identity
			//
			try {
				downloader = sendPatchDownloadPostRequest(serverURL,postInfo.toString(),"","");

				//
				// Get the response code here, to trap response code >= 400.
                // When this happens, assume 500.
				//
                resp = downloader.getResponseCode();
			} catch (DownloadPatchException e) {
				if (e.getReasonCode() == 4) {
                    resp = HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
                else {
                    throw e;
                }
			}
		}

		log.println(this,7,"HTTP response code: " + resp);

		//
		// Make sure we got a good response
		//
		if ((resp != HttpURLConnection.HTTP_OK)&&(resp != HttpURLConnection.HTTP_PARTIAL)) {
			//
			// Error
			//
			String errString = httpResponseCode2Str(resp);

			log.println(this,4,errString);

            BadHttpResponseException e =
                new BadHttpResponseException(
                  "BadHttpResponseException",
                  BadHttpResponseException.getBadHttpResponseExceptionMessage(resp),
                  BadHttpResponseException.getBadHttpResponseExceptionRemedy(resp),
                  2
                );

			if (!exceptionRepository.contains(e)) {
                exceptionRepository.add(e);
            }

			throw new DownloadPatchException(errString);
		}

		//
		// The returned patch bundles, the rejects and the required sizes
		// are reported in the response headers.
		//
		String patchList = downloader.getHeaderField("patchFiles");
		String patchRejects = downloader.getHeaderField("rejects");
		String patchSizes = downloader.getHeaderField("requiredSize");

		log.println(this,7,"Patches returned: " + patchList);
		log.println(this,7,"Patches rejected: " + patchRejects);
		log.println(this,7,"Patches required sizes: " + patchSizes);

		bin  = new BufferedInputStream(downloader);

		if (patchList == null) {
			log.println(this,4,"patchFiles is null.");
			patchList = "";
		}

		//
		// Parse out the patch IDs
		//
        StringTokenizer cmt = new StringTokenizer(patchList,"|");

		//
		// Store the following elements in the following arrays
		//
		String[] patchIDs = new String[cmt.countTokens()];
		String[] patchNamePaths = new String[cmt.countTokens()];
		String[] patchNameNoPath = new String[cmt.countTokens()];
		int[] patchSizes2 = new int[cmt.countTokens()];

		StringTokenizer patch_cmt = null;

		//-------------------------------------------------------------------------------------------
		// Each entry holds the patch bundle name and its size joined by a "&"
		int patchArrayIndex = 0;

		while (cmt.hasMoreTokens()) {
            String nit = (String)cmt.nextToken();
			patch_cmt = new StringTokenizer(nit,"&");

			//
			// [patchbundle-name]&[size]
			//
			String pn = (String)patch_cmt.nextToken();

			// Each entry has the form "name.jar&size". For "abc.jar&20480" the ID is "abc", the
			// bundle is written as prefix + "abc.jar", and 20480 bytes are taken from the stream
			// for it. The index only advances with the size so the four arrays stay aligned.
			patchIDs[patchArrayIndex] = pn.substring(0,pn.indexOf(".jar"));
			patchNamePaths[patchArrayIndex] = getPatchBundlePrefix() + pn;
			patchNameNoPath[patchArrayIndex] = pn;
			patchSizes2[patchArrayIndex++] = Integer
				.parseInt((String)patch_cmt.nextToken());
		}

		patch_cmt = null;

		log.println(this,7,"Number of patches returned: " + patchIDs.length);

		for (int i = 0; i < patchIDs.length; ++i) {
			log.println(
				this,
				7,
				"PatchID: " + patchNamePaths[i] + "\tSize: " + patchSizes2[i]
			);

			log.println(
				this,
				7,
				"The patch returned by server is PatchID: " + patchNamePaths[i] + "\tSize: " + patchSizes2[i]
			);
		}

		//--------------------------------------------------------------------------------------------
		// Here we should start to build warning array
		//
		String prefix = null;

		Patch thisPatch = null;

		PatchListImpl warningList = new PatchListImpl();

		//
		// Handle the case where none of the patches selected by the user were returned by the server
		//
		if (patchIDs.length == 0)  {
			//
			// Here, we're basically copying everything in the inputList to the output
			//
			IPatch zp;

			for (int i = 0; i < psz; ++i) {
				try {
					thisPatch = (Patch)plist.getPatchAt(i);

					zp = new IPatch(thisPatch);
					zp.setError(PATCH_NOT_FOUND);

					warningList.addIPatch(zp);
				} catch (NoSuchPatchException e) {
					log.printStackTrace(this,2,e);
				}
			}

			try {
				bin.close();
			} catch (IOException e) {
				log.printStackTrace(this,2,e);
			}

			return warningList;
		}

		//--------------------------------------------------------------------------------------------
		// Here we look at patchID and compare with input_patchlist and get the patch which
		// is missed by Server.
		for (int i = 0; i < psz; ++i) {
			try {
				thisPatch = (Patch)plist.getPatchAt(i);
			} catch (NoSuchPatchException e) {
				log.printStackTrace(this,2,e);

				continue;
			}

			//
			// Loop through the list of returned patch bundles, and determine
			// which ones were not returned by the server.
			//
			String patchID = thisPatch.getPatchID().getPatchID();
			String patchNameNoPath2 = patchID + ".jar";

			int k = 0;

			// The inner loop breaks on the first bundle whose name equals the patch ID plus
			// ".jar". Reaching the last index without a match marks the patch as not found.
			// patchIDs is known to be non-empty here, so the last-index test is always reached for
			// unmatched patches.
			for (; k < patchIDs.length;++k) {
				if (patchNameNoPath2.equals(patchNameNoPath[k])) {
					break;
				}

				//
				// The patch is not among the bundles returned by the server.
				//
				if (k + 1 == patchIDs.length) {
					IPatch zp = null;

					try {
						// The patch is looked up again by ID. It is added to warningList as a copy
						// carrying a PATCH_NOT_FOUND error, so the caller can tell it apart from
						// downloaded ones.
						thisPatch = (Patch)plist.getPatchByPatchID(new PatchID(patchID));
						zp = new IPatch(thisPatch);
						zp.setError(PATCH_NOT_FOUND);

						warningList.addIPatch(zp);

						log.println(this, 3, PATCH_NOT_FOUND);

                        PatchNotFoundException pe =
                            new PatchNotFoundException(
                                "PatchNotFoundException",
                                "PatchNotFoundException.MESSAGE",
                                "PatchNotFoundException.REMEDY",
                                2
                            );

                        if (!exceptionRepository.contains(pe)) {
                            exceptionRepository.add(pe);
                        }
					} catch (NoSuchPatchException e) {
						log.println(
							this,
							3,
							"There exists no patch in the patch listto be downloaded."
						);

						log.println(this,3,e.getMessage());
						log.printStackTrace(this,3,e);
					} catch (MalformedPatchException e) {
						log.println(
							this,
							4,
							"ServerPatchServiceProvider.requestDownload(): Malformed patch ID on appliedPatch. " + e.getMessage()
						);

						log.printStackTrace(this,4,e);
					}
				}
			}
		}

		//
		// If the content type matches what we expect, unpack
		//
		if (downloader.getContentType().compareTo("application/octet-stream") == 0) {
			//
			// Content is what we expect
			//
			int totalread = 0;

			int bufferLen  = downloader.getBufferLength();

			// If the downloader reports no usable buffer length, 8192 bytes are used.
			if (bufferLen <= 0) {
				bufferLen  = 8192;
			}

			byte[] chunk = new byte[bufferLen];

			//------------------------------------------------------------------------------------
			// Write out the Patch bundle, and confirm they are valid
			//
			String patchName = null;
			String path = patchBundlePrefix;
			File fPath = new File(path);

			if (!fPath.exists()) {
				fPath.mkdirs();
			}

			FileOutputStream fos = null;

            // smpatch only chooses which message and remedy keys the recorded signature exception
            // uses.
            smpatch = properties.getProperty("smpatch.request","false").equals("true");

			for (int i = 0; i < patchIDs.length; ++i) {
				patchName = (String)patchNamePaths[i];
				log.println(this,7,patchName);

				try {
					File fName = new File(patchName);
					// Bundle names come from the server, so a name that resolves outside the
					// download directory is refused. It is raised as FileNotFoundException so that
					// it takes the invalid-file-name path below and that bundle is skipped.
					if (!isInsideDirectory(fPath, fName)) {
						throw new FileNotFoundException(patchName);
					}
					if(!fName.exists()){
						fName.createNewFile();
						log.println(this,7,"Created " + patchName);
					}

					fos = new FileOutputStream(patchName);
					totalread = 0;
					int bytesRead = 0;
					int pushSize = patchSizes2[i];
					int diff = pushSize - totalread;

					// Every returned bundle arrives back to back in one response stream, so each
					// file must take exactly its advertised size before the next begins. Full
					// buffers are read while at least bufferLen bytes remain, then the rest is
					// read. For example, a size of 20000 with an 8192 buffer gives two full
					// reads (16384 bytes) and then reads of the remaining 3616.
					while (diff >= bufferLen) {
						bytesRead = bin.read(chunk,0,bufferLen);

						// End of stream stops the loop early. The file is then written with
						// whatever was read so far.
						if (bytesRead == -1) {
							break;
						}

						totalread += bytesRead;
						diff = pushSize - totalread;

						fos.write(chunk,0,bytesRead);
					}

					// Unless the stream has ended, diff is below bufferLen here, so the remainder
					// fits in chunk.
					while (diff > 0 && bytesRead != -1) {
						bytesRead = bin.read(chunk,0,diff);

						if (bytesRead == -1) {
							break;
						}

						totalread += bytesRead;
						diff = pushSize - totalread;

						fos.write(chunk,0,bytesRead);
					}

					fos.close();

					boolean pvalid = true;

					// When downloads are not authenticated, every written bundle counts as valid.
					if (downloadAuthenticate) {
						pvalid = validatePatchBundle(patchNamePaths[i]);
						log.println(this,7,"The downloader validation is done");
					}

					prefix = null;

					if (pvalid) {
						log.println(this,7,"The patch bundle is validated");
					}
					else {
						//
						// Append the patch to the failed List
						//
						try {
							thisPatch = (Patch)plist.getPatchByPatchID(new PatchID(patchIDs[i]));

							IPatch ip = new IPatch(thisPatch);
							prefix = FAILED_TO_VALIDATE_SIGNATURE;
							ip.setError(prefix);

							warningList.addIPatch(ip);

							log.println(
								this,
								7,
								"Added patch " + thisPatch.getPatchID().getPatchID() + " to the list. ErrString: " + prefix
							);

							//
							// Here the validation fails or signature checking fails, delete this patch
							//
							File del_file = new File(patchNamePaths[i]);
							// A bundle that fails validation is deleted so it cannot be mistaken
							// for a good download later.
							del_file.delete();

							log.println(this,3,FAILED_TO_VALIDATE_SIGNATURE);

							//
							// Record the exception to flush to the user
							//
                            PatchSignatureValidationException pe;

                            if (smpatch) {
                                pe =
                                new PatchSignatureValidationException(
                                    "PatchSignatureValidationException",
                                    "PatchSignatureValidationException.SMPATCH_MESSAGE",
                                    "PatchSignatureValidationException.SMPATCH_REMEDY",
                                    2
                                );
                            }
                            else {
                                pe =
                                    new PatchSignatureValidationException(
                                        "PatchSignatureValidationException",
                                        "PatchSignatureValidationException.MESSAGE",
                                        "PatchSignatureValidationException.REMEDY",
                                        2
                                    );
                            }

                            if (!exceptionRepository.contains(pe)) {
                                exceptionRepository.add(pe);
                            }
						} catch (NoSuchPatchException e) {
							log.println(this,2,"There exists no patch failing signaturevalidation");
							log.printStackTrace(this,3,e);
						} catch (MalformedPatchException e) {
							log.println(this,4,"PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + e.getMessage());
							log.printStackTrace(this,3,e);
						}
					}

					// This logs whether the downloader was cancelled. It does not stop the loop.
					if (!downloader.isCancelEnabled()) {
						log.println(this, 6, "Downloading done.");
					} else {
						log.println(this, 6, "Downloading canceled.");
					}
				} catch (FileNotFoundException e) {
					//
					// If FileNotFoundException is trapped, it might because
					// the patchBundlePrefix gotta a bad file name.
					//
					prefix = INVALID_PATCH_BUNDLE_FILE_NAME + ": " + patchName;

					log.printStackTrace(this,3,e);
					log.println(this,3,prefix);

					this.dispatchFailedEvent(PatchProLog.createMessage(3, INVALID_PATCH_BUNDLE_FILE_NAME));
				} catch (SecurityException e) {
					//-----------------------------------------------------------------------------------
					// If SecurityException is trapped, it might because
					// the filePrefix does not have write permission
					//
					prefix = INVALID_FILE_PERMISSION + ": " + patchName;

					log.printStackTrace(this,3,e);
					log.println(this,3,prefix);

					this.dispatchFailedEvent(PatchProLog.createMessage(3, INVALID_FILE_PERMISSION));

					e.printStackTrace();
				} catch (IOException e) {
                    log.printStackTrace(this,3,e);

                    PatchDownloadIOException pe =
                        new PatchDownloadIOException(
                            "PatchDownloadIOException",
                            "PatchDownloadIOException.MESSAGE",
                            "PatchDownloadIOException.REMEDY",
                            2
                        );

                    if (!exceptionRepository.contains(pe)) {
                        exceptionRepository.add(pe);
                    }
				}
                catch (Exception e) {
					//
					// Catch generic exception
					//
					log.printStackTrace(this,3,e);

					PatchDownloadIOException pe =
                        new PatchDownloadIOException(
                            "PatchDownloadIOException",
                            "PatchDownloadIOException.MESSAGE",
                            "PatchDownloadIOException.REMEDY",
                            2
                        );

                    if (!exceptionRepository.contains(pe)) {
                        exceptionRepository.add(pe);
                    }

					// The generic failure is reported to listeners as well as recorded, unlike the
					// IOException branch, which only records it.
					prefix = PatchProLog.createMessage(3, "PatchDownloadIOException.MESSAGE\nPatchDownloadIOException.REMEDY");

					dispatchFailedEvent(prefix);
				}
			}

			//
			// Close down the connection to the server
			//
			try {
				// The stream is closed once, after all bundles are processed, because every bundle
				// shares it.
				bin.close();
			} catch (IOException e) {
				log.printStackTrace(this,2,e);
			}
		}
		else {
			//
			// Unexpected content type
			//
			String errString = UNKNOWN_CONTENT_TYPE;

			log.println(this,4,errString);
			dispatchFailedEvent(PatchProLog.createMessage(4, errString));

            PatchDownloadResponseException pe =
                new PatchDownloadResponseException(
                    "PatchDownloadResponseException",
                    "PatchDownloadResponseException.MESSAGE",
                    "PatchDownloadResponseException.REMEDY",
                    2
                );

            if (!exceptionRepository.contains(pe)) {
                exceptionRepository.add(pe);
            }

			//
			// Close down the connection to the server
			//
			try {
				bin.close();
			} catch (IOException e) {
				log.printStackTrace(this,2,e);
			}
		}

		return warningList;
	}

	//
	// Determine whether the given file resolves to a location within the given directory
	//
	private boolean isInsideDirectory(File dir, File file) throws IOException {
		// Both paths are made canonical so that ".." segments and symbolic links are resolved
		// before comparing.
		String base = dir.getCanonicalPath();

		// The trailing separator keeps a sibling such as "/a/dl2/x" from matching the base
		// "/a/dl". A file whose canonical path equals the directory itself is not inside it.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}

		return file.getCanonicalPath().startsWith(base);
	}

	private Downloader sendPatchDownloadPostRequest(URL sURL,String postInfo,String user,String passwd)
    throws DownloadPatchException {
		//
		// Authenticate only when both user and password are given
		//
		boolean authenticate = false;

		// Authentication is used only when both user and password are non-null and non-empty. A
		// user without a password is sent unauthenticated.
		if ((user != null)&&(user.compareTo("") != 0)&&(passwd != null)&&(passwd.compareTo("") != 0)) {
			authenticate = true;
		}

		String username = "";
		String userpass = "";

		if (authenticate) {
			username = user;
			userpass = passwd;
		}

		log.println(this,7,"authentication: " + authenticate);

		//
		// Make the post request
		//
        Downloader downloader = null;

		try {
			downloader = new Downloader(sURL,postInfo,authenticate,username,userpass);

            downloader.connectToURL();
        } catch (FileNotFoundException e) {
			log.println(
				this,
				2,
				"It's possible that " + serverURLString + " does not have \"/\" at the end."
			);

			log.println(this,2,"Returning HTTP response code is > 400. Assume 500.");
			log.printStackTrace(this,2,e);

			throw new DownloadPatchException(4);
		} catch (IOException e) {

			log.printStackTrace(this,2,e);

			// An IOException thrown after the Downloader was constructed does not abort here. The
			// partly set up downloader is still returned to the caller.
			if(downloader == null){
                dispatchFailedEvent(PatchProLog.createMessage(2, FAILED_TO_CREATE_DOWNLOADER));

                ServerConnectionException pe =
                    new ServerConnectionException(
                        "ServerConnectionException",
                        "ServerConnectionException.MESSAGE",
                        "ServerConnectionException.REMEDY",
                        2
                    );

                if (!exceptionRepository.contains(pe)) {
                    exceptionRepository.add(pe);
                }

				throw new DownloadPatchException(FAILED_TO_CREATE_DOWNLOADER);
			}
		}

		return downloader;
	}

	//
	// Create the download notes file upon completion
	//
	private void createDownloadSummaryFile(PatchList plist,PatchList fdpl,String targetDir) {
		int patchcount = 0;
		int psz = plist.size();
		Patch dp; // requested patch
		String patchID;

		try {
			// If the target directory is not writable, the summary goes to /var/tmp/ instead.
			if (!(new File(targetDir)).canWrite()) {
				targetDir = "/var/tmp/";
			}

			// The file name carries a timestamp. Any existing file with the same name is replaced.
			File file = new File(targetDir + File.separator + PatchServiceUtil.generateTimeStampedString("patchpro_dnld_'%Y.%m.%d@%T:%Z'") + ".txt");

			log.println(this,7,"Dnld summary file: " + file.getPath());

			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();

            FileOutputStream fo = new FileOutputStream(file);
            PrintStream fps = new PrintStream(fo);
            String installation = msgcat.getMessage("readmeHeader", "This patch bundle was generated by PatchPro.\n\nPlease refer to the README file within each patch for installation\ninstructions.  To properly patch your system, the following patches\nshould be installed in the listed order:\n\n");

            fps.println(installation);

			//
			// List every selected patch that is not in the failed list; nonstandard or
			// interactive patches get a README warning.
			//
			for (int k = 0; k < psz; ++k) {
				//skip if the patch is not selected
				if (!plist.getSelectionStatus(k)) {
					continue;
				}

				try {
					dp = (Patch)plist.getPatchAt(k);
				} catch (NoSuchPatchException e) {
					log.printStackTrace(this,2,e);

					continue;
				}

				patchID = dp.getPatchID().getPatchID();
				log.println(this,7,"Checking if " + patchID + " is available...");

				try {
					fdpl.getPatchByPatchID(new PatchID(patchID));
				} catch (NoSuchPatchException e) {
					PatchProperties patchProps = null;
					patchProps = dp.getPatchInfo().getProperties();

					patchcount++;

					// Nonstandard or interactive patches are flagged so the user reads their
					// README before installing.
					if ((patchProps.isNonstandard())||(patchProps.isInteractive())) {
						fps.println(patchcount + ") " + patchID + " " + msgcat.getMessage("seeReadmeWarning", "!!! SEE README !!!"));
					}
					else {
						fps.println(patchcount + ") " + patchID);
					}
				}
			}

			fo.close();
			fps.close();
		} catch (Exception e) {
			System.out.println("Problems creating download summary file. " + e.getMessage());

			log.println(this,7,"Unable to create the download summary file. " + e.getMessage());
			log.printStackTrace(this,4,e);
		}
	}

	//
	// Method to use to validate the patch bundle (JAR)
	// once downloaded.
	//
    private boolean validatePatchBundle(String bundle) {

        // The result starts as valid, and each validation failure below clears it.
        boolean pvalid = true;  // Assume the result is true

        log.println(this,7,"Entered downloader validatePatchBundle()");

        //
        // Return immediately if the utility could not be created
        //
        if (validationUtil == null) {
            log.println(this,3,FAILED_TO_CREATE_VALIDATION_UTIL);

            this.dispatchFailedEvent(
                PatchProLog.createMessage(
                    3,
                    FAILED_TO_CREATE_VALIDATION_UTIL
                )
            );

            return false;
        }

        //
        // Catch failed validations
        //
        try {
            validationUtil.validateJarFile(bundle);
        }
        catch (ManifestFileNotFoundException e) {
            pvalid = false;

            String errString = FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundle + ": " + e.getMessage();

            log.printStackTrace(this,3,e);
            log.println(this,3,errString);

            dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
        }
        catch (SignatureCheckFailedException e) {
            pvalid = false;

            String errString = FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundle + ": " + e.getMessage();

            log.printStackTrace(this,3,e);
            log.println(this,3,errString);

            dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
        }
        catch (NotSignedByKnownCertificateException e) {
            pvalid = false;

            String errString = FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundle + ": " + e.getMessage();

            log.printStackTrace(this,3,e);
            log.println(this,3,errString);

            dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
        }
        catch (SignatureValidationException e) {
            pvalid = false;

            String errString = FAILED_TO_VALIDATE_SIGNATURE + " for: " + bundle + ": " + e.getMessage();

            log.printStackTrace(this,3,e);
            log.println(this,3,errString);

            dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
        }

        System.out.println("");

        if (pvalid) {
            System.out.println(bundle + " has been validated.");
        }
        else {
            System.out.println(bundle + " cannot be validated.");
            System.out.print("\n\n");
        }

        return pvalid;
    }

	//
	// Get the serial number of the specified alias in the keystore
	//
    private String getCertSerialNumber(String location,String alias) {
        String serialNumber = null;

        try {
            FileInputStream fis = new FileInputStream(location);
            // This requires the "SUN" provider and a JKS-format keystore.
            KeyStore keyStore = KeyStore.getInstance("JKS","SUN");

            // Loading with a null password skips the keystore integrity check, but the
            // certificates can still be read.
            keyStore.load(fis,null);
            X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
            cert.getPublicKey();
            serialNumber = String.valueOf(cert.getSerialNumber());
        } catch (Exception e) {
            log.printStackTrace(this,3,e);
        }

        return serialNumber;
    }


	/**
	 * Reachability is judged only by opening and connecting to the server URL. No request is sent.
	 */
	private boolean connectingServer() {
		//
        // Open a connection to the patch server and go no further if an exception is trapped.
        //
        try {
            //
            // Hit the patch server
            //
            URLConnection conn = serverURL.openConnection();

            //
            // Just establish a connection to the patch server.
            //
            conn.connect();

            //
			// Made it through...
            //
		} catch (IOException e) {
			//
			// No Patch bundles can be downloaded; return immediately.
			//
			log.printStackTrace(this,2,e);
			dispatchFailedEvent(
				PatchProLog.createMessage(
					3,
					msgcat.getMessage("not_connected","Cannot establish a network connection with the patch server.")
				)
			);

			return false;
		} catch (Exception e) {
			//
			// For unexpected errors, still bail out.
			//
			log.printStackTrace(this,2,e);

			return false;
		}

		return true;
	}

	/*******************************************************************************************************
	/* Private Support Methods for this class
	/*******************************************************************************************************/
	private void dispatchProgressEvent(String msg) {
        // These dispatchers notify every listener in registration order, and each gets its own
        // event object.
        for (Enumeration enm = listeners.elements(); enm.hasMoreElements();) {
			((DownloadPatchListener)enm.nextElement()).downloadPatchProgress(new DownloadPatchEvent(this,msg));
		}
	}

	private void dispatchDoneEvent(String msg) {
        for (Enumeration enm = listeners.elements(); enm.hasMoreElements();) {
			((DownloadPatchListener)enm.nextElement()).downloadPatchDone(new DownloadPatchEvent(this,msg));
		}
	}

	private void dispatchFailedEvent(String msg) {
        for (Enumeration enm = listeners.elements(); enm.hasMoreElements();) {
			((DownloadPatchListener)enm.nextElement()).downloadPatchFailed(new DownloadPatchEvent(this,msg));
		}
	}


	/*******************************************************************************************************
	/* Private Variables for this class
	/*******************************************************************************************************/
	boolean downloadAuthenticate = true;
	Vector exceptionRepository;
	PatchProProperties properties;
	PatchProLog log;
	SignatureValidationUtil validationUtil;
	String keystoreLocation;
	String patchBundlePrefix = "";
	String serverURLString;
	String signingCertAlias;
	String sunSolvePasswd = "";
	String sunSolveUser = "";
	String targetLocation; // directory
	URL serverURL;
	Vector listeners;
	boolean smpatch = false;
	private LocalizedMessages msgcat;
	//
	// Constants for this class
	//
	static final int SEGMENTED_PATCHLIST_SIZE = 10;
	static final String AUTHENTICATION_FAILED = "ServicePatchServiceProvider.AUTHENTICATION_FAILED";
	static final String DOWNLOAD_DIR_NOT_EXIST = "Patch download directory does not exist.";
	static final String DOWNLOAD_DIR_NOT_WRITABLE = "Patch download directory is not writable.";
	static final String FAILED_TO_CREATE_DOWNLOADER = "Failed to create a downloader to download patches.";
	static final String FAILED_TO_CREATE_VALIDATION_UTIL = "Failed to create the signature valiation utility.";
	public static final String FAILED_TO_VALIDATE_SIGNATURE = "Failed to validate the digital signature(s).";
	static final String HTTP_PARTIAL_CONTENT = "Status code 206 returned.  The client's request was only partially fulfilled.";
	static final String HTTP_BAD_REQUEST = "Status code 400 returned. The server could not understand the request, probably due to a syntax error in the HTTP request.";
	static final String HTTP_UNAUTHORIZED = "Status code 401 returned. The request lacked proper authorization.";
	static final String HTTP_FORBIDDEN = "Status code 403 returned. The request was understood, but the server is not willing to fulfill it.";
	static final String HTTP_NOT_FOUND = "Status code 404 returned. The requested resource was not found or is not available.";
	static final String HTTP_INTERNAL_SERVER_ERROR = "Status code 500 returned. An unexpected error occurred inside the server that prevented it from fulfilling the request.";
	static final String HTTP_NOT_IMPLEMENTED = "Status code 501 returned. The server does not support the functionality needed to fulfill the request.";
	static final String HTTP_UNKNOWN_ERROR = "Unknown HTTP status code returned.";
	static final String PATCH_NOT_FOUND = "Patch cannot be found by server.";
	static final String INCORRECT_URL = "Incorrect downloading URL specified.";
	static final String INVALID_DESTINATION_TYPE = "Download destination is not a String object that indicates  the download location.";
	static final String INVALID_FILE_PERMISSION = "The write permission is not set.";
	static final String INVALID_PATCH_BUNDLE_FILE_NAME = "Invalid patch bundle file name.";
	static final String KEYSTORE_LOCATION_NOT_SPECIFIED = "patchpro.security.kslocation is not specified.";
	static final String NOT_ABLE_TO_DETERMINE_SIGNING_CERT_SN = "Cannot determine signing certificate serial number.";
	static final String PATCH_DOWNLOAD_DONE = "Patch download is done.";
	static final String SERVER_NOT_SSL_ENABLED = "This server is not SSL-enabled. ";
	static final String SERVER_NOT_SPECIFIED = "patchpro.patch.server.url is not specified.";
	static final String SIGNING_CERT_REVOKED = "Signing certificate has been revoked.";
	static final String UNKNOWN_CONTENT_TYPE = "Unknown content-type returned from the server.";
	static final String EMPTY_PATCH_LIST = "Empty Patch List.";
}
