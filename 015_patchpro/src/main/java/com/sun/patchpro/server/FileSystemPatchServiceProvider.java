/*
 * Serves patch files, the patch database and detector files out of a directory on the local file
 * system, and checks certificate serial numbers against a signed revocation list. The constructor
 * reads the shared properties and calls configure. configure picks the source directory from a
 * file: URL and then loads the revocation list, which only counts as loaded after its signer
 * matches a certificate in a keystore. Download calls resolve each requested patch ID to the
 * highest revision that exists under the directory's "Patches" folder. They then stream or copy
 * that jar and record the outcome in the optional SessionData.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.PatchNotAvailableException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.SecurePatchListImpl;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Download calls write instance fields (patchBundlePrefix, downloadDestination, properties,
 * updateSessionData), so overlapping calls on one instance see each other's values.
 */
public class FileSystemPatchServiceProvider implements PatchServiceProvider {

    /**
     * The defaults, the revocation table and the crlLoaded flag are set before configure runs,
     * because configure calls loadCRL, which fills that table and sets that flag.
     */
    public FileSystemPatchServiceProvider() throws FileSystemPatchServiceProviderException{

	// Set up the logger.
	log = PatchProLog.getInstance();

        PatchProProperties ppp = PatchProProperties.getInstance();
	msgcat = new LocalizedMessages(ppp.getLocale());

	// Only the exact string "true" turns debugging on; "TRUE" or "yes" leave it off.
	String debugStr = ppp.getProperty("patchpro.debug", "false");
	debug = debugStr.equals("true");

	if (debug) {
	    String logFile = ppp.getProperty("patchpro.log.file", "system");
	    try {
		// If the application log cannot be created, the stack trace is logged and construction
		// goes on with the existing logger.
		log.setLogger(new ApplicationLog(logFile));
	    }
	    catch (Exception e) {
		log.printStackTrace(this, 3, e);
	    }
	}

        patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
        crlSourceLocation = DEFAULT_CRL_SOURCE_LOCATION;

        certificateRevokeList = new Hashtable();
        crlLoaded = false;

	listeners= new Vector();

	configure(ppp);
    }

    /**
     * Can be called again after construction: it re-resolves the source directory and reloads the
     * revocation list. The revocation table is not cleared first, so serial numbers from earlier
     * loads stay in it.
     */
    public void configure(PatchProProperties ppp){
	// Determine whether we are a client or a server.
	isPatchServer = ppp.getProperty("patchpro.ispatchserver").equals("true");

	// Get the appropriate key, based on whether we are a client or a server.
	String srcKey = null;
	// A patch server reads its first configured source URL, while a client reads its single patch
	// source property.
	if (isPatchServer) {
	    srcKey = "patchsvr.source.0.url";
	}
	else {
	    srcKey = "patchpro.patch.source";
	}

        String patchSourceLocationURLStr = ppp.getProperty(srcKey);

        if (patchSourceLocationURLStr == null) {
            patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
        }
        else {
            URL url = null;

            try {
                url = new URL(patchSourceLocationURLStr);

                // Only file: URLs are used, and their path becomes the directory. For example,
                // "file:/export/patches" gives "/export/patches". Any other protocol, a missing
                // property or a malformed URL falls back to "/tmp".
                if (url.getProtocol().compareTo("file") == 0)
                    patchSourceLocation = url.getPath();
                else
                    patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
            }
            catch (MalformedURLException e) {
                log.printStackTrace(this, 4, e);
                patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
            }
        }

        loadCRL(ppp);

	log.println(this, 6, "");
	log.println(this, 6, "FileSystemPatchServiceProvider.configure is done:");
	log.println(this, 6, "patchSourceLocation: " + patchSourceLocation);
	log.println(this, 6, "");
    }

    /**
     * Nothing is copied. The method resolves "Misc/<dbName>.zip" under the source directory,
     * proves the file can be opened, and returns that same source file.
     */
    public File downloadPatchDB(String dbName) throws DownloadPatchDBException, NotSupportedException {
	File sourceFile;
	FileInputStream input;

        String dbFileName= mapDBName2DBFileName(dbName);
        sourceFile = new File(patchSourceLocation, dbFileName);

        try {
            // Both paths are canonicalised, so a name containing ".." that leads outside "Misc" is
            // reported as not found instead of being opened.
            if (!isWithinDirectory(patchSourceLocation + File.separator + "Misc", sourceFile)) {
                throw new FileNotFoundException(sourceFile.getPath());
            }
            // The stream is opened only to prove the file exists and is readable, then closed at
            // once. Any IOException, including not found, is wrapped in DownloadPatchDBException.
            input = new FileInputStream(sourceFile);
            input.close();
            input = null;
        }
        catch (IOException e) {
            throw new DownloadPatchDBException(e);
        }

	log.println(this, 7, "requested DB file name: " + sourceFile);
        return sourceFile;
    }

    /**
     * Works like downloadPatchDB but for "Misc/<detectorsName>.jar", and wraps failures in
     * DownloadRealizationException.
     */
    public File downloadRealizationDetectors(String detectorsName) throws DownloadRealizationException, NotSupportedException {
	File sourceFile = getDetectorCacheFile(detectorsName);
	FileInputStream input;

        try {
            if (!isWithinDirectory(patchSourceLocation + File.separator + "Misc", sourceFile)) {
                throw new FileNotFoundException(sourceFile.getPath());
            }
            input = new FileInputStream(sourceFile);
            input.close();
            input = null;
        }
        catch (IOException e) {
            throw new DownloadRealizationException(e);
        }

	log.println(this, 7, "requested detectors file name: " + sourceFile);
        return sourceFile;
    }

    /**
     * Only builds the path; unlike the download methods it does not check that the file exists or
     * stays inside "Misc".
     */
    public File getDetectorCacheFile(String detectorsName) {
	File sourceFile;
        String detectorsFileName= mapDetectorsName2DetectorsFileName(detectorsName);
        sourceFile = new File(patchSourceLocation, detectorsFileName);
	return sourceFile;
    }

    public void downloadPatches(PatchList patchList, Object dloadDestination) throws DownloadPatchException, NotSupportedException {
        // The two-argument form turns off session updates on this instance for this call only.
        updateSessionData = false;
        try {
            downloadPatches(patchList, dloadDestination, (SessionData)null);
        } finally {
            updateSessionData = true;
        }
    }

    /**
     * The destination chooses the mode: an OutputStream receives every allowed patch jar written
     * one after another, and a String names a directory to copy jars into. Any other type marks
     * the whole list unavailable and throws. A null sd, or updateSessionData set to false, means
     * no outcome is recorded.
     */
    public void downloadPatches(PatchList patchList, Object downloadDestination, SessionData sd) throws DownloadPatchException, NotSupportedException {
	log.println(this, 7, "Entered FileSystemPatchServiceProvider: downloadPatches");
	SecurePatchListImpl securePatchList;
	String user = null;
	String password = null;

	// Credentials are only taken from a secure list; for a plain list both stay null, and
	// allowDloadPatch then refuses any patch that needs a contract.
	if (patchList instanceof SecurePatchListImpl) {
	    securePatchList = (SecurePatchListImpl) patchList;
            user = securePatchList.getUser();
            password = securePatchList.getPassword();
        }

        // The properties field is overwritten on every call.
        if (sd != null)
            properties = sd.getProperties();
        else
            properties = PatchProProperties.getInstance();

	String PatchFileName = null;

        // The stream is only written to; this method neither flushes nor closes it, so the caller
        // owns it.
        if (downloadDestination instanceof OutputStream) {
	    this.downloadDestination = downloadDestination;

	    final int BUFFER_SIZE = 100*1024;
	    String deliveredPatchName = null;
	    byte[] buffer = new byte[BUFFER_SIZE];
	    FileInputStream input;
	    int n;
	    for (int i = 0 ; i < patchList.size() ; i++) {
		Patch nextPatch = null;
		try {
		    nextPatch = patchList.getPatchAt(i);
		}
		catch (NoSuchPatchException e) {
		    log.printStackTrace(this, 2, e);
		    continue;
		}

		// A patch refused by the contract check is skipped silently, with no entry in the session
		// data.
		if (allowDloadPatch(nextPatch.getPatchID().getPatchID(), user, password) == false) {
		    continue;
		}

		try {
		    // The requested ID is replaced by the newest revision on disk; for example, a request
		    // for 123456-03 may deliver 123456-07.jar.
		    PatchFileName = findLatestPatch(nextPatch.getPatchID().getPatchID());
		    deliveredPatchName = patchSourceLocation + File.separator +
			"Patches" + File.separator + PatchFileName + ".jar";
		}
		catch (NoSuchPatchException e) {
		    log.println(this, 4, e.getMessage() + " " + PatchFileName);
		    if (sd != null && updateSessionData) {
			sd.addPatchUnavailable(new IPatch(nextPatch));
			sd.addPatchProException((new PatchNotAvailableException("PatchNotAvailableException",
							 "PatchNotAvailableException.MESSAGE",
							 "PatchNotAvailableException.REMEDY",
							 3)));
		    }
		    continue;
		}

		// write patch to the output stream
		try {
		    // The jar is copied in chunks of up to 100 KB. An IOException here is only logged, and
		    // any bytes already written stay in the caller's stream.
		    input = new FileInputStream(deliveredPatchName);

		    while ((n = input.read(buffer)) != -1) {
			((OutputStream) this.downloadDestination).write(buffer, 0, n);
		    }
		    input.close();

		    try {
			if (sd != null && updateSessionData) {
			    // In this mode the session records an ID built from the delivered revision, while
			    // the directory mode records the requested patch object.
			    sd.addPatchDownloaded(new IPatch(new PatchImpl(new PatchID(PatchFileName))));
			}
			log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: The patch added to returning resultantPatchList." + PatchFileName);
		    }
		    catch (MalformedPatchException e) {
			log.println(this, 4, "ServerPatchServiceProvider: A patch was found to be incorrectly formed " + e.getMessage());
			log.printStackTrace(this, 3, e);
		    }
		}
		catch (FileNotFoundException e) {
		    if (sd != null && updateSessionData) {
			sd.addPatchUnavailable(new IPatch(nextPatch));
			sd.addPatchProException((new PatchNotAvailableException("PatchNotAvailableException",
							 "PatchNotAvailableException.MESSAGE",
							 "PatchNotAvailableException.REMEDY",
							 3)));
		    }
		    log.println(this, 4, "Patch cannot be found.  " + PatchFileName);
		    log.println(this, 4, deliveredPatchName);
		    log.printStackTrace(this, 4, e);
		}
		catch (IOException e) {
		    log.println(this, 4, FAIL_TO_DOWNLOAD);
		    log.printStackTrace(this, 4, e);
		}
	    }
	} else if (downloadDestination instanceof String) {
	    String filename = (String) downloadDestination;
	    // A destination containing "%" is expanded by PatchServiceUtil into a time-stamped path
	    // that is used as it comes back. Any other name gets the platform file separator appended,
	    // because jar names are joined directly onto this prefix.
	    if (filename.indexOf("%") != -1) {
		String timeStampedPath = PatchServiceUtil.generateTimeStampedString(filename);
		patchBundlePrefix = timeStampedPath;
	    } else
		patchBundlePrefix = new String(filename + System.getProperty("file.separator"));

	    // The resolved prefix is kept both here and in patchBundlePrefix, so getPatchBundlePrefix
	    // reports where the last copy went.
	    this.downloadDestination = getPatchBundlePrefix();
	    File downloadDestFile = new File(patchBundlePrefix);
	    // The destination directory is created with any missing parents before the loop starts.
	    if( !downloadDestFile.exists()) {
		downloadDestFile.mkdirs();
	    }


	    final int BUFFER_SIZE = 100*1024;
	    byte[] buffer = new byte[BUFFER_SIZE];

	    String deliveredPatchName = null;
	    String downloadedPatchName = null;

	    int n;
	    FileOutputStream output = null;
	    FileInputStream input = null;
	    for (int i = 0 ; i < patchList.size() ; i++) {
		Patch nextPatch = null;

		try {
		    nextPatch = patchList.getPatchAt(i);
		}
		catch (NoSuchPatchException e) {
		    log.printStackTrace(this, 2, e);
		    continue;
		}

		if (allowDloadPatch(nextPatch.getPatchID().getPatchID(), user, password) == false) {
		    continue;
		}

		try {
		    PatchFileName = findLatestPatch(nextPatch.getPatchID().getPatchID());
		}
		catch (NoSuchPatchException e) {
		    log.println(this, 4, e.getMessage() + " " + PatchFileName);
		    if (sd != null && updateSessionData) {
			sd.addPatchUnavailable(new IPatch(nextPatch));
			sd.addPatchProException((new PatchNotAvailableException("PatchNotAvailableException",
							 "PatchNotAvailableException.MESSAGE",
							 "PatchNotAvailableException.REMEDY",
							 3)));
		    }
		    continue;
		}

		deliveredPatchName = patchSourceLocation + File.separator +
		    "Patches" + File.separator + PatchFileName + ".jar";
		// For example, the prefix "/var/pp/" and the latest revision "123456-07" give
		// "/var/pp/123456-07.jar".
		downloadedPatchName = patchBundlePrefix + PatchFileName + ".jar";

		try {
		    File downloadedFile = new File(downloadedPatchName);
		    // An existing file at the destination counts as already present and is never
		    // overwritten. The source is opened before the file is created, and a copy that fails
		    // part-way removes the partial jar.
		    if (!downloadedFile.exists()) {
			input = new FileInputStream(deliveredPatchName);
			downloadedFile.createNewFile();
			output = new FileOutputStream(downloadedPatchName);

			// Copy the patch bundle to the destination file.
			while ((n = input.read(buffer)) != -1) {
			    output.write(buffer, 0, n);
			}

			output.close();
			output = null;
			input.close();
			input = null;
			log.println(this, 7, "FileSystemPatchServiceProvider: Transferred patch from "+deliveredPatchName+" to "+downloadedPatchName);
			if (sd != null && updateSessionData) {
			    sd.addPatchDownloaded(new IPatch(nextPatch));
			}
			log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: The patch added to returning resultantPatchList." + PatchFileName);
		    }
		    else {
			if (sd != null && updateSessionData)
			    sd.addPatchAlreadyPresent(new IPatch(nextPatch));
		    }
		}
		catch (FileNotFoundException e) {
		    if (sd != null && updateSessionData) {
			sd.addPatchUnavailable(new IPatch(nextPatch));
			sd.addPatchProException((new PatchNotAvailableException("PatchNotAvailableException",
							 "PatchNotAvailableException.MESSAGE",
							 "PatchNotAvailableException.REMEDY",
							 3)));
		    }


		    log.println(this, 4, "Patch cannot be found.  " + PatchFileName);
		    log.println(this, 4, deliveredPatchName);
		    log.printStackTrace(this, 4, e);
		}
		catch (IOException e) {
		    // output is only non-null while a copy is in progress, so this deletes just a partly
		    // written jar and never a file that was already present.
		    if (output != null) {
			try { output.close(); } catch (IOException ce) { }
			output = null;
			new File(downloadedPatchName).delete();
		    }
		    if (sd != null && updateSessionData) {
			sd.addPatchUnavailable(new IPatch(nextPatch));
			sd.addPatchProException((new PatchNotAvailableException("PatchNotAvailableException",
							 "PatchNotAvailableException.MESSAGE",
							 "PatchNotAvailableException.REMEDY",
							 3)));
		    }
		    log.println(this, 4, FAIL_TO_DOWNLOAD);
		    log.printStackTrace(this, 4, e);
		}
	    }
	} else {
	    // Every patch in the list is marked unavailable with one localized reason before the
	    // exception is thrown.
	    if (sd != null && updateSessionData) {
		sd.addPatchesUnavailable(patchList, msgcat.getMessage("PsUnavailablePatch",
						"This patch could not be found"));
		sd.addPatchProException((new PatchNotAvailableException("PatchNotAvailableException",
						 "PatchNotAvailableException.MESSAGE",
						 "PatchNotAvailableException.REMEDY",
						 3)));
	    }
	    throw new DownloadPatchException(UNKNOWN_DESTINATION_TYPE);
	}

	log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: returning resultantPatchList.");
    }

    /**
     * Returns "/tmp/" until a download to a String destination sets it.
     */
    public String getPatchBundlePrefix() {
        return patchBundlePrefix;
    }

    /**
     * Listeners are added and removed under the vector's lock; nothing in this class calls them.
     */
    public void addDownloadPatchListener(DownloadPatchListener listener) {
	synchronized (listeners) {
	    listeners.addElement(listener);
	}
    }

    public void removeDownloadPatchListener(DownloadPatchListener listener) {
	synchronized (listeners) {
	    listeners.removeElement(listener);
	}
    }

    /**
     * Returns one entry per patch that the list could supply, in list order. The length field is
     * the jar's size in bytes, -3 if the contract check refuses the patch, or -2 if no revision
     * exists. Nothing is copied.
     */
    public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchList) {
	Vector patchBundlesInfos = new Vector(patchList.size());

	log.println(this, 7, "Entering getDownloadedPatchBundlesInfo...");
	log.println(this, 7, "getDownloadedPatchBundlesInfo.patchListSize: " + patchList.size());

	SecurePatchListImpl securePatchList;
	String user = null;
	String password = null;

	if (patchList instanceof SecurePatchListImpl) {
	    securePatchList = (SecurePatchListImpl) patchList;
            user = securePatchList.getUser();
            password = securePatchList.getPassword();
        }

        long patchBundleLength = 0;
	String patchID = null;
        Patch nextPatch = null;
	PatchBundleInfo patchBundleInfo = null;

	PatchProProperties.getInstance();

        // Look up the latest available revision of each requested patch.
        for (int i = 0 ; i < patchList.size() ; i++) {
            // A length found here is always positive, because findLatestPatch only returns a
            // revision whose jar has a non-zero size.
            patchBundleLength = 0;

            try {
                nextPatch = patchList.getPatchAt(i);
            }
            catch (NoSuchPatchException e) {
		log.printStackTrace(this, 2, e);
                continue;
            }

	    try {
		patchID = findLatestPatch(nextPatch.getPatchID().getPatchID());
		log.println(this, 7, "getDownloadedPatchBundleInfo: latest patch found: " + patchID);

                patchBundleLength = this.patchExists(patchID);

		// The contract check here is run on the resolved latest ID, while downloadPatches checks
		// the ID as it was requested.
		if (allowDloadPatch(patchID, user, password) == true) {
		    patchBundleInfo = new PatchBundleInfo(patchID, patchID + ".jar", patchBundleLength);
		    patchBundlesInfos.addElement(patchBundleInfo);
		}
		else {
		    patchBundleInfo = new PatchBundleInfo(patchID, patchID + ".jar", -3L);
		    patchBundlesInfos.addElement(patchBundleInfo);
		}
	    }
	    catch (NoSuchPatchException e) {
		log.println(this, 4, e.getMessage() + " " + patchID);

		patchID = nextPatch.getPatchID().getPatchID();
		// For a missing patch the entry carries the requested ID, since no other revision was
		// found.
		patchBundleInfo = new PatchBundleInfo(patchID, patchID + ".jar", -2L);
                patchBundlesInfos.addElement(patchBundleInfo);
		log.println(this, 4, patchID + " couldn't be found.");

		continue;
	    }
	}

	// Copy the collected infos into a typed array.
	Object[] patchBundleInfoObjects = patchBundlesInfos.toArray();
	// toArray returns Object[], so each element is cast into a PatchBundleInfo array of the same
	// length.
	PatchBundleInfo[] patchBundleInfoArray = new PatchBundleInfo[patchBundleInfoObjects.length];
	for (int i = 0 ; i < patchBundleInfoObjects.length ; i++) {
	    patchBundleInfoArray[i] = (PatchBundleInfo) patchBundleInfoObjects[i];
	}

	return patchBundleInfoArray;
    }

    /**
     * Returns the ID unchanged, without checking the file system.
     */
    public String findExactPatch(String patchID) {
	return patchID;
    }

    /**
     * The last two characters of the ID are taken as its revision. The search probes revisions
     * from 99 down to one above the requested revision and stops at the first jar with a non-zero
     * size. Trace for "123456-03": it probes 99, then 98, and so on; if only 123456-07.jar exists,
     * it returns "123456-07". IDs shorter than two characters make the substring call throw.
     */
    public String findLatestPatch(String patchID) throws NoSuchPatchException {
	log.println(this, 7, "Entered FileSystemPatchServiceProvider.findLatestPatch()");
	boolean latestPatchFound = false;
	long patchSize = 0;
	int revNumber = 99 - parseRev(patchID);
	String nextRevPatch = "";
	String originalPatchID = patchID;

	// The search starts at the highest two-digit revision, "99", and steps down towards patchID.
	// When patchID is already at revision 99, the while loop body never runs.
	nextRevPatch = getNextRevPatch(patchID, revNumber);

	// Each branch either ends the loop or moves one revision down. Setting patchID to the found
	// revision makes the loop condition false as well.
	while( !latestPatchFound && nextRevPatch.compareTo(patchID) != 0 ){
	    patchSize = patchExists( nextRevPatch );
	    if( patchSize != 0 ) {
		latestPatchFound = true;
		log.println(this, 7, " FileSystemPatchServiceProvider.findLatestPatch(): newer revision of the patch exists.");
		patchID = nextRevPatch;
	    } else if (parseRev(nextRevPatch) == 0) {
		nextRevPatch = patchID;
	    } else {
		log.println(this, 7, " Entered FileSystemPatchServiceProvider.findLatestPatch(): newer revision of the patch does not exist.");
		nextRevPatch = getNextRevPatch(nextRevPatch, -1);
	    }
	}
	// The search reached the requested ID without finding anything newer, so that ID's own jar
	// decides between returning it and throwing.
	if( nextRevPatch.compareTo(originalPatchID) == 0 &&
	    patchExists( nextRevPatch ) == 0) {
	    throw new NoSuchPatchException(PATCH_NOT_FOUND);
	}
	log.println(this, 7, "FileSystemPatchServiceProvider.findLatestPatch(): Latest patch is: " + nextRevPatch);
        return nextRevPatch;
    }

    /**
     * Until a signed revocation list has loaded, every serial number is reported as revoked. After
     * loading, a serial is revoked only if it is an exact key in the table.
     */
    public boolean isCertificateRevoked(String serialNumber) throws NotSupportedException {
        boolean success = true;

        log.println(this, 7, "Requested serial number: " + serialNumber);

        if (! crlLoaded) {
            log.println(this, 7, "CRL has not been loaded yet.");
            return success;
        }

        if (certificateRevokeList.containsKey(serialNumber)) {
            log.println(this, 7, serialNumber + " has been revoked.");
        }
        else {
            success = false;
        }

        return success;
    }


    /**
     * A patch needs a contract when its ID is one of the colon-separated IDs in
     * "patchpro.test.contract.patch". Patches that are not listed are always allowed.
     */
    private boolean allowDloadPatch(String patchID, String user, String password) {
	boolean allowDload = true;
	PatchProProperties ppp = PatchProProperties.getInstance();
	String contractPatches = ppp.getProperty("patchpro.test.contract.patch");
	String testUser = ppp.getProperty("patchpro.test.user");
	String testPassword = ppp.getProperty("patchpro.test.pw");

	StringTokenizer st = new StringTokenizer(contractPatches, ":");
	boolean patchRequiresContract = false;

	while(st.hasMoreTokens()) {
	    if (patchID.equals(st.nextToken())) {
		patchRequiresContract = true;
		break;
	    }
	}

	// With non-empty credentials, a listed patch is refused only when the test user and password
	// are both configured and the credentials differ from either one. If no test credentials are
	// configured, any non-empty credentials pass.
	if (user != null && !user.equals("") && password != null && !password.equals("")) {
	    if (testUser != null && testPassword != null &&
		(!testUser.equals(user) || !testPassword.equals(password)) &&
		patchRequiresContract) {
		allowDload = false;
		log.println(this, 7, "user value is: " + user + "FSPSProvider.allowDloadPatch():" +
			    " returned: " + allowDload);
	    } else {
		log.println(this, 7, "FSPSProvider.allowDloadPatch():returned: " + allowDload);
	    }
	} else {
	    // Without a complete pair of credentials, every listed patch is refused. For example, with
	    // the list "111111-01:222222-02" and no user, "222222-02" returns false.
	    if (patchRequiresContract) {
		allowDload = false;
	    }
	}

	return allowDload;
    }

    /**
     * Resolves the revocation jar, loads the keystore, reads "crl.txt" out of the jar, and sets
     * crlLoaded to true only if the entry's signer is found in the keystore. Each early return
     * leaves crlLoaded false. If the jar has no "crl.txt", crlLoaded keeps the value it had
     * before.
     */
    private void loadCRL(PatchProProperties ppp) {

	String crlSourceURLStr = ppp.getProperty("patchpro.security.crl.source.url");

	log.println(this, 7, "crlSourceURLStr: " + crlSourceURLStr);

        if (crlSourceURLStr == null) {
            crlSourceLocation= DEFAULT_CRL_SOURCE_LOCATION;
        }
        else {
            URL url = null;
	    File crlFile;

            try {
                url = new URL(crlSourceURLStr);

                if (url.getProtocol().compareTo("file") == 0) {
		    String fileName = url.getPath();
		    crlFile = new File(fileName);

		    // A relative file: path is resolved against the PatchPro install directory property.
		    if (crlFile.isAbsolute())
			crlSourceLocation = fileName;
		    else {
			String ppRoot = ppp.getProperty("patchpro.installdir.ppro");
			crlSourceLocation = ppRoot + File.separator + fileName;
		    }
		}
		else
		    crlSourceLocation= DEFAULT_CRL_SOURCE_LOCATION;
            }
            catch (MalformedURLException e) {
		e.printStackTrace();

                log.printStackTrace(this, 4, e);
                crlSourceLocation= DEFAULT_CRL_SOURCE_LOCATION;
            }
        }

	log.println(this, 7, "crlSourceLocation: " + crlSourceLocation);

	String keyStoreLocation = ppp.getProperty("patchpro.security.kslocation");
	log.println(this, 7, "keystoreLocation: " + keyStoreLocation);

	if (keyStoreLocation == null) {
            crlLoaded = false;

	    log.println(this, 2, "patchpro.security.kslocation is not defined.");
	    return;
	}
	else {
	    File keyStoreFile = new File(keyStoreLocation);
	    if (!keyStoreFile.exists()) {
		crlLoaded= false;

		log.println(this, 2,keyStoreLocation+" does not exist.");
		return;
	    }
	}

	FileInputStream keystoreFileInputStream = null;
	KeyStore keyStore = null;
	try{
	    keystoreFileInputStream = new FileInputStream(keyStoreLocation);
	    // The keystore is a JKS store from the "SUN" provider, loaded with a null password. With a
	    // null password, KeyStore skips the store's integrity check but still loads its
	    // certificates.
	    keyStore = KeyStore.getInstance("JKS", "SUN");
	    keyStore.load(keystoreFileInputStream, null);
	    keystoreFileInputStream = null;
}
	catch (NoSuchAlgorithmException e) {
	    log.println(this, 2, "Having problem loading the keystore: " + keyStoreLocation);
	    log.printStackTrace(this, 2, e);
	    crlLoaded = false;
	    return;
	}
	catch (NoSuchProviderException e) {
	    log.println(this, 2, "Having problem loading the keystore: " + keyStoreLocation);
	    log.printStackTrace(this, 2, e);
	    crlLoaded = false;
	    return;
	}
	catch (CertificateException e) {
	    log.println(this, 2, "Having problem loading the keystore: " + keyStoreLocation);
	    log.printStackTrace(this, 2, e);
            crlLoaded = false;
	    return;
	}
	catch (IOException e) {
	    log.println(this, 2, "Having problem loading the keystore: " + keyStoreLocation);
	    log.printStackTrace(this, 2, e);
	    crlLoaded = false;
	    return;
	}
	catch (KeyStoreException e) {
	    log.println(this, 2, "Having problem loading the keystore: " + keyStoreLocation);
	    log.printStackTrace(this, 2, e);
	    crlLoaded = false;
	    return;
	}

	JarFile crlJarFile = null;
	try {
	    // Opening with verify set to true makes JarFile check signatures and digests as entries
	    // are read.
	    crlJarFile = new JarFile(crlSourceLocation, true);
	}
	catch (IOException e) {
	    log.printStackTrace(this, 2, e);
	    crlLoaded = false;
	    return;
	}

	Enumeration entries = crlJarFile.entries();
	JarEntry entry = null;
	while (entries.hasMoreElements()) {
    	    entry = ((JarEntry) entries.nextElement());
	    // Only the entry whose name is exactly "crl.txt" is read; other entries are ignored.
	    if (entry.getName().compareTo(CRL_TEXT_FILE_NAME) == 0) {
		InputStream crlInputStream = null;
		try {
		    crlInputStream = crlJarFile.getInputStream(entry);
		}
		catch (IOException e) {
		    log.printStackTrace(this, 2, e);
		    crlLoaded = false;
		    return;
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(crlInputStream));
		String str = "";

		try {
		    // The entry has to be read to the end before JarEntry.getCertificates reports its
		    // signers, so the signer check below must stay after this loop.
		    while ((str = in.readLine()) != null) {
			// Lines that start with "#" are comments. Every other line, blank lines included, is
			// stored as a revoked serial number.
			if (str.indexOf("#") == 0) {
			    log.println(this, 7, "Read comment: " + str);
			}
			else {
			    if (debug)
				System.out.println("Read revoked certificate: " + str);

			    log.println(this, 7, "Read revoked certificate: " + str);

			    // Serials are stored before the signature is known; they still have no effect
			    // unless crlLoaded ends up true, because isCertificateRevoked checks that flag
			    // first.
			    certificateRevokeList.put(str, str);
			}
		    }

		    in.close();
		}
		catch (SecurityException e) {
		    crlLoaded = false;
		    if (debug)
			System.out.println("Signature/digest check failed.");

		    log.println(this, 2, "Signature/digest check failed.");

		    log.printStackTrace(this, 2, e);
		    return;

		}
		catch (IOException e) {
		    log.printStackTrace(this, 2, e);
		    crlLoaded = false;
		    return;
		}

		boolean success = false;
		// A null array means the entry was not signed.
		Certificate[] signingCertificates = entry.getCertificates();

		if (signingCertificates != null) {
		    String certAlias = null;

		    // One signer found in the keystore is enough, although every signer is still looked up
		    // and logged.
		    for (int i = 0 ; i < signingCertificates.length ; i++) {
			try {
			    certAlias = keyStore.getCertificateAlias(signingCertificates[i]);
			}
			catch (KeyStoreException e) {
			    log.printStackTrace(this, 2, e);
			    crlLoaded = false;
			    return;
			}

			if (certAlias != null) {
			    success = true;
			}

			log.println(this, 7, "Signing certificate alias is: " + certAlias);
			log.println(this, 7, "Cert match found in the keystore? " + success);
		    }

		    if (success)
			crlLoaded = true;
		    else {
			crlLoaded = false;

			if (debug)
			    System.out.println("The CRL's not signed by trusted party. Stopped loading CRL.");

			log.println(this, 2, "The CRL's not signed by trusted party. Stopped loading CRL.");
		    }
		}
		else {
		    crlLoaded = false;

		    if (debug)
			System.out.println("The CRL's not signed. Stopped loading CRL.");

		    log.println(this, 2, "The CRL's not signed. Stopped loading CRL.");
		}

                // The reader was already closed above, and closing the entry stream again here is
                // harmless.
                try{
		    if (crlInputStream != null)
		        crlInputStream.close();
		    crlInputStream = null;
                }
                catch (IOException e) {
		    log.printStackTrace(this, 2, e);
                    return;
                }
	    }
	}
    }

    /**
     * Returns the jar's size in bytes, or 0 when the path leaves "Patches". File.length also gives
     * 0 for a missing file, so callers treat 0 as "not present", which includes an empty jar.
     */
    private long patchExists(String PatchFileName) {
	String patchPathName =
	    patchSourceLocation + File.separator + "Patches" + File.separator + PatchFileName + ".jar";
	File f = new File(patchPathName);
	if (!isWithinDirectory(patchSourceLocation + File.separator + "Patches", f)) {
	    return 0;
	}
	return f.length();
    }

    /**
     * A separator is appended to the base before the prefix test so that a sibling folder does not
     * match. For example, "/tmp/Misc2/x" does not start with "/tmp/Misc/". A path that cannot be
     * canonicalised counts as outside.
     */
    private boolean isWithinDirectory(String baseDir, File file) {
	try {
	    String base = new File(baseDir).getCanonicalPath();
	    if (!base.endsWith(File.separator)) {
		base = base + File.separator;
	    }
	    return file.getCanonicalPath().startsWith(base);
	}
	catch (IOException e) {
	    return false;
	}
    }

    /**
     * Replaces the last two characters with (revision + offset) mod 100, padded to two digits. For
     * example, "123456-09" with -1 gives "123456-08", and "123456-03" with 96 gives "123456-99".
     * Java's % keeps a negative sign, so callers must not push the sum below zero.
     */
    private String getNextRevPatch(String patchID, int revOffset){

	int length = patchID.length();
	int latestRev = (parseRev( patchID ) + revOffset) % 100;
	String lastTwoDigits = null;
	if( latestRev < 10 ) {
	    lastTwoDigits = "0"+String.valueOf( latestRev );
	} else {
	    lastTwoDigits = String.valueOf( latestRev );
	}

	return patchID.substring(0, length-2) + lastTwoDigits;
    }

    /**
     * Reads the last two characters as an integer; when they are not a number, 0 is used.
     */
    private int parseRev(String PatchFileName) {
	int PatchFileNameLength = PatchFileName.length();
	int lastTwoDigits = 0;
	String latestRevStr = PatchFileName.substring(PatchFileNameLength -2,
						      PatchFileNameLength);
	try {
	    lastTwoDigits = Integer.parseInt(latestRevStr);
	}
	catch (NumberFormatException e) {
	    lastTwoDigits = 0;
	}

	return lastTwoDigits;
    }

    /**
     * Builds a path relative to the patch source directory, for example "Misc/patchdb.zip" for the
     * name "patchdb".
     */
    private String mapDBName2DBFileName(String dbName) {
	StringBuffer dbFileName = new StringBuffer();

        dbFileName.append("Misc");
        dbFileName.append(File.separator);
        dbFileName.append(dbName);
        dbFileName.append(".zip");

	return dbFileName.toString();
    }

    private String mapDetectorsName2DetectorsFileName(String detectorsName) {
	StringBuffer detectorsFileName = new StringBuffer();

        detectorsFileName.append("Misc");
        detectorsFileName.append(File.separator);
        detectorsFileName.append(detectorsName);
        detectorsFileName.append(".jar");

	return detectorsFileName.toString();
    }

    /**
     * Set only from "patchpro.debug". When true, revocation-list progress is also printed to
     * standard output.
     */
    boolean debug;
    PatchProLog log;

    /**
     * Directory prefix for String-destination downloads, ending in a separator unless it came from
     * a time-stamp pattern.
     */
    String patchBundlePrefix = DEFAULT_PATCH_BUNDLE_PREFIX;

    /**
     * Root that holds the "Misc" and "Patches" folders; set by configure.
     */
    String patchSourceLocation;

    String crlSourceLocation;

    /**
     * Each revoked serial number is stored as both the key and the value; only containsKey is
     * used.
     */
    Hashtable certificateRevokeList;

    /**
     * Guards certificateRevokeList; true only after a signature check succeeds.
     */
    boolean crlLoaded;

    /**
     * The most recent destination: the caller's stream, or the bundle prefix string.
     */
    Object downloadDestination;

    Vector listeners;
    PatchProProperties properties = null;
    private LocalizedMessages msgcat;

    /**
     * Cleared only for the duration of a two-argument downloadPatches call.
     */
    boolean updateSessionData = true;

    /**
     * Set by configure from "patchpro.ispatchserver" and used there to pick the source property
     * key.
     */
    boolean isPatchServer = false;

    static final int BUFFER_SIZE = 100*1024;

    static final String CRL_TEXT_FILE_NAME = "crl.txt";
    static final String DEFAULT_PATCH_SOURCE_LOCATION = "/tmp";
    static final String DEFAULT_CRL_SOURCE_LOCATION = "/opt/SUNWppro/lib/crl.jar";
    static final String DEFAULT_PATCH_BUNDLE_PREFIX = "/tmp/";
    static final String FAIL_TO_DOWNLOAD = "Failed to download patch. ";
    static final String PATCH_NOT_FOUND = "Patch cannot be found. ";
    static final String UNKNOWN_DESTINATION_TYPE = "Unknown download destination type. ";
    static final String DOWN_REV_PATCH = "Only downrev patches of the requested patch are available.";
}
