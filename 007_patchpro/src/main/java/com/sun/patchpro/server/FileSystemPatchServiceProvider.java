/*
 * Copies patch jars, patch databases and detector jars out of a local directory tree, and answers
 * certificate-revocation queries from a signed revocation list. configure must run first. It sets
 * the source directory from a file: URL property and calls loadCRL, which reads crl.txt from a jar
 * and sets crlLoaded only when a signer of that entry is found in the keystore. Before that, every
 * serial number counts as revoked and the source directory is /tmp. The download methods build
 * paths under the source directory, resolve patch IDs through findLatestPatch and patchExists, and
 * copy bytes through a 102400-byte buffer to a caller's OutputStream, a named file or a cache
 * directory. downloadPatches reports each patch's outcome to a SessionData unless
 * updateSessionData is off, and leaves the destination and cache prefix in fields read by the
 * getters.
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
import com.sun.patchpro.util.InteractiveSessionException;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.UnixUtil;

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
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Keeps the source directory, the revocation table and the last download's destination and cache
 * prefix in instance fields. downloadPatches overwrites these fields on each call, so the getters
 * report the most recent call.
 */
public class FileSystemPatchServiceProvider
implements PatchServiceProvider {
	
    /**
     * Reads the global properties only for the locale and the debug switch. The source and CRL
     * locations stay at their defaults, and crlLoaded stays false, until configure runs.
     */
    public FileSystemPatchServiceProvider()
    throws FileSystemPatchServiceProviderException {
		
	log = PatchProLog.getInstance();
 	ApplicationLog pplog = null;
	PatchProProperties props = PatchProProperties.getInstance();
	msgcat=new LocalizedMessages(props.getLocale());
	// Only the exact lowercase value true turns debugging on; any other value, or a missing
	// property, leaves it off.
	debug = props.getProperty("patchpro.debug", "false").equals("true");
        if (debug) {
	    // With debugging on, the log is redirected to an ApplicationLog built from
	    // patchpro.log.file, which defaults to system. If the ApplicationLog constructor throws,
	    // setLogger is skipped and the failure is only logged.
	    String log_file = props.getProperty("patchpro.log.file", "system");
	    try {
	        pplog = new ApplicationLog(log_file);
		log.setLogger(pplog);
	    } catch (Exception e) {
		log.printStackTrace(this, 3, e);
	    }
        }

	patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
	crlSourceLocation = DEFAULT_CRL_SOURCE_LOCATION;
	// Created empty here and filled by loadCRL. It is never cleared, so entries read by an earlier
	// configure call remain.
	certificateRevokeList = new Hashtable();
	crlLoaded = false;
	// Guarded by synchronizing on the Vector itself in the add and remove methods.
	listeners = new Vector();
    }


    /**
     * Returns /tmp/ until a downloadPatches call with a String destination replaces it.
     */
    public String getPatchBundlePrefix() {
	return patchBundlePrefix;
    }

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
     * Sets the patch source directory, then calls loadCRL with the same properties. Calling it
     * again therefore re-reads the revocation list into the existing table. patchsvr.source.0.url
     * is checked before patchpro.patch.server.url.
     */
    public void configure(PatchProProperties props) {

	// ------------
	// Get the patch source location.
	// ------------
	String patch_server_url_str = props.getProperty("patchsvr.source.0.url");
	if (patch_server_url_str == null)
	    patch_server_url_str = props.getProperty("patchpro.patch.server.url");
	if (patch_server_url_str == null) {
	    patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
	} else {
	    URL patch_server_url = null;
	    try {
		patch_server_url = new URL(patch_server_url_str);
		// Only file: URLs give a directory; any other protocol, like a malformed URL, falls back
		// to /tmp. Example: file:/var/patches sets patchSourceLocation to /var/patches. getPath
		// keeps percent escapes as written, so file:/my%20dir gives /my%20dir.
		if (patch_server_url.getProtocol().compareTo("file") == 0) {
		    patchSourceLocation = patch_server_url.getPath();
		} else {
		    patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
		}
	    } catch (MalformedURLException me) {
		log.printStackTrace(this, 4, me);
		patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
	    }
	}

	
	// ------------
	// Load CRL.
	// ------------
	loadCRL(props);

	log.println(this, 6, "");
	log.println(this, 6
	, "FileSystemPatchServiceProvider.configure is done:");
	log.println(this, 6
	, "patchSourceLocation: " + patchSourceLocation);
log.println(this, 6, "");

    }

    /**
     * Copies Misc/<dbname>.zip under the source directory to the destination. An OutputStream
     * destination is written and then closed here; a String names a file that is created if absent
     * and overwritten. Example: source /var/patches and dbname patchdb read
     * /var/patches/Misc/patchdb.zip. Open and copy failures surface as DownloadPatchDBException
     * carrying the cause.
     */
    public void downloadPatchDB(
	String dbname
	, Object downloadDestination)
    throws DownloadPatchDBException
    , NotSupportedException {

	File requestedDBFile = null;
	FileInputStream requestedDBInputStream = null;
	OutputStream sunwDBOutputStream = null;
	String requestedDBFileName = patchSourceLocation + File.separator 
	  + mapDBName2DBFileName(dbname);
	log.println(this, 7
	, "requestedDBFileName: " + requestedDBFileName);
  
	try {
	    // Open the DB file.
	    requestedDBFile = new File(requestedDBFileName);
	    requestedDBInputStream = new FileInputStream(requestedDBFileName);
	} catch (FileNotFoundException fnfe) {
	    log.printStackTrace(this, 4, fnfe);
	    throw new DownloadPatchDBException("Error on " + requestedDBFileName
	      + ": " + fnfe.getMessage(), fnfe);
	} catch (IOException ie) {
	    log.printStackTrace(this, 4, ie);
	    throw new DownloadPatchDBException("Error on " + requestedDBFileName
	      + ": " + ie.getMessage(), ie);
	} catch (Exception e) {
	    log.printStackTrace(this, 4, e);
	    throw new DownloadPatchDBException("Error on " + requestedDBFileName
	      + ": " + e.getMessage(), e);
	}

	// Read from the FileInputStream and write to the OutputStream.
	byte[] buffer = new byte[BUFFER_SIZE];
	int length = 0;
	// Any other destination type, including null, leaves the output stream null. The first write
	// or the close then throws NullPointerException, which the generic catch below turns into
	// DownloadPatchDBException.
	if (downloadDestination instanceof OutputStream) {
	    sunwDBOutputStream = (OutputStream)downloadDestination;
	} else if (downloadDestination instanceof String) {
	    String sunw_db_file_name = (String)downloadDestination;
	    try {
		File sunwDBFile = new File(sunw_db_file_name);
		// The FileOutputStream opened next truncates an existing file, so its old contents are
		// replaced, not appended to.
		if (!sunwDBFile.exists()) {
		    sunwDBFile.createNewFile();
		}
		sunwDBOutputStream = new FileOutputStream(sunw_db_file_name);
	    } catch (FileNotFoundException fnfe) {
		log.printStackTrace(this, 4, fnfe);
		throw new DownloadPatchDBException("Error on "
		  + sunw_db_file_name
		  + ": " + fnfe.getMessage(), fnfe);
	    } catch (IOException ie) {
		log.printStackTrace(this, 4, ie);
		throw new DownloadPatchDBException("Error on "
		  + sunw_db_file_name
		  + ": " + ie.getMessage(), ie);
	    }
	}
	try {
	    while ((length = requestedDBInputStream.read(buffer)) != -1)
		sunwDBOutputStream.write(buffer, 0, length);
	    // Closing happens only after the whole copy succeeds. It also closes a caller's
	    // OutputStream, so the caller cannot write to it after this returns.
	    sunwDBOutputStream.close();
	    requestedDBInputStream.close();
	} catch (FileNotFoundException fnfe) {
	    log.printStackTrace(this, 4, fnfe);
	    throw new DownloadPatchDBException(fnfe);
	} catch (IOException ie) {
	    log.printStackTrace(this, 4, ie);
	    throw new DownloadPatchDBException(ie);
	} catch (Exception e) {
	    log.printStackTrace(this, 4, e);
	    throw new DownloadPatchDBException(e);
	}

	log.println(this, 7
	, "Done servicing detectors download.");
    }


    /**
     * Does the same copy as downloadPatchDB, but for Misc/<detectorsName>.jar. The
     * DownloadRealizationException carries the cause without the file-name prefix that
     * downloadPatchDB adds.
     */
    public void downloadRealizationDetectors(
	String detectorsName
	, Object downloadDestination)
    throws DownloadRealizationException
    , NotSupportedException {

	File requestedDetectorsFile = null;
	FileInputStream requestedDetectorsInputStream = null;
	OutputStream sunwDetectorsOutputStream = null;
	String requestedDetectorsFileName = patchSourceLocation
	  + File.separator + mapDetectorsName2DetectorsFileName(detectorsName);
	log.println(this, 7
	, "requestedDetectorsFileName: " + requestedDetectorsFileName);
  
	try {
	    // Open the detectors file.
	    requestedDetectorsFile = new File(requestedDetectorsFileName);
	    requestedDetectorsInputStream = new FileInputStream(requestedDetectorsFileName);
	} catch (FileNotFoundException e) {
	    log.printStackTrace(this, 4, e);
	    throw new DownloadRealizationException(e);
	} catch (IOException e) {
	    log.printStackTrace(this, 4, e);
	    throw new DownloadRealizationException(e);
	} catch (Exception e) {
	    log.printStackTrace(this, 4, e);
	    throw new DownloadRealizationException(e);
	}

	// Read from the FileInputStream and write to the OutputStream.
	byte[] buffer = new byte[BUFFER_SIZE];
	int length = 0;
	// As in downloadPatchDB, an unrecognized or null destination leads to a NullPointerException
	// on the first write or the close, reported as DownloadRealizationException. A passed
	// OutputStream is closed after copying.
	if (downloadDestination instanceof OutputStream) {
	    sunwDetectorsOutputStream = (OutputStream)downloadDestination;
	} else if (downloadDestination instanceof String) {
	    String sunw_detectors_file_name = (String)downloadDestination;
	    try {
		File sunwDetectorsFile = new File(sunw_detectors_file_name);
		if (!sunwDetectorsFile.exists()) {
		    sunwDetectorsFile.createNewFile();
		}
		sunwDetectorsOutputStream = new FileOutputStream(sunw_detectors_file_name);
	    } catch (FileNotFoundException e) {
		log.printStackTrace(this, 4, e);
		throw new DownloadRealizationException(e);
	    } catch (IOException e) {
		log.printStackTrace(this, 4, e);
		throw new DownloadRealizationException(e);
	    }
	}
	try {
	    while ((length = requestedDetectorsInputStream.read(buffer)) != -1)
		sunwDetectorsOutputStream.write(buffer, 0, length);
	    sunwDetectorsOutputStream.close();
	    requestedDetectorsInputStream.close();
	} catch (FileNotFoundException fnfe) {
	    log.printStackTrace(this, 4, fnfe);
	    throw new DownloadRealizationException(fnfe);
	} catch (IOException ie) {
	    log.printStackTrace(this, 4, ie);
	    throw new DownloadRealizationException(ie);
	} catch (Exception e) {
	    log.printStackTrace(this, 4, e);
	    throw new DownloadRealizationException(e);
	}
 
	log.println(this, 7
	, "Done servicing detectors download.");
    }

    /**
     * Need to look up more information about each patch in the patchList.
     * So we will search in patch directory.
     * For each patch, create a Java bean to represent the information and store this bean in a list;
     * a patch that is not found gets a size of -1.
     * When all the finds are done, turn the list into an array and return.
     */
    public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchList)  {
	// The Vector is sized to the list, but entries whose getPatchAt fails are skipped. The result
	// can therefore be shorter than patchList, and keeps list order only for the entries it holds.
	Vector pbVector = new Vector(patchList.size());
	log.println(this , 7, "Entering getDownloadedPatchBundlesInfo...");
	log.println(this , 7, "getDownloadedPatchBundlesInfo.patchListSize: " + patchList.size());
	long fileSize = 0;
	File file = null;
	Patch currentPatch = null;
	String patchId = null;
	PatchBundleInfo pbi = null;
	for (int i = 0; i < patchList.size(); i++) {
	    try {
		currentPatch = patchList.getPatchAt(i);
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 2, nspe);
		continue;
	    }
	    try {
		// For an ID ending in two digits, findLatestPatch returns that same ID when its jar has
		// bytes, so patchExists then yields the jar's length.
		patchId = findLatestPatch(currentPatch.getPatchID().getPatchID());
		log.println(this, 7, "getDownloadedPatchBundleInfo: latest patch found: " + patchId);
		fileSize = patchExists(patchId);
		// The bundle file name is the resolved ID plus .jar. Example: 123456-05 gives
		// 123456-05.jar, recorded with the jar's byte length.
		pbi = new PatchBundleInfo(patchId, patchId + ".jar", fileSize);
		pbVector.addElement(pbi);
	    } catch (NoSuchPatchException nspe) {
		// If a patch could not be found, record it with a size of -1.
		log.println(this, 4, nspe.getMessage() + " "
		  + patchId);
		// The entry falls back to the requested ID, since no resolved one exists.
		patchId = currentPatch.getPatchID().getPatchID();
		pbi = new PatchBundleInfo(patchId, patchId + ".jar", -1);
		pbVector.addElement(pbi);
		log.println(this, 4, patchId + " couldn't be found.");
		continue;
	    }
	}
	// Vector.toArray returns Object[], so the elements are cast one by one into a typed array.
	Object[] objPBArray = pbVector.toArray();
	PatchBundleInfo pbArray[] = new PatchBundleInfo[objPBArray.length];
	for (int i = 0; i < objPBArray.length; i++)
	    pbArray[i] = (PatchBundleInfo)objPBArray[i];
	return pbArray;
    }

    /**
     * Null before any downloadPatches call. Afterwards it is the caller's OutputStream or, for a
     * String destination, the cache prefix.
     */
    public Object getDownloadDestination() {
	return downloadDestination;
    }

    /**
     *  Returns true if the certificate is revoked, or if no CRL has been loaded.
     *  @param certSerialNum Serial number of the certificate.
     *  @return True if the certificate of the digital signature has been revoked
     *          or the CRL is not loaded.  Otherwise false.
     */
    public boolean isCertificateRevoked(String certSerialNum) throws NotSupportedException {
	log.println(this, 7, "Requested serial number: " + certSerialNum);
	if (crlLoaded == false) {
		log.println(this, 7, "CRL has not been loaded yet.");
		return true;
	}
	if (certificateRevokeList.containsKey(certSerialNum)) {
		log.println(this, 7, certSerialNum + " has been revoked.");
		return true;
	} else
		return false;
    }

    public void downloadPatches(
	PatchList patchList
	, Object downloadDestination)
    throws DownloadPatchException
    , NotSupportedException {
	
        // Session updates are switched off for the duration of this call only.
        updateSessionData = false;
	try {
	    // updateSessionData is false here, so the three-argument form never touches the null
	    // session. The finally restores the flag even when the download throws.
	    downloadPatches(patchList, downloadDestination, (SessionData)null);
	} finally {
	    updateSessionData = true;
	}
    }

    /**
     * Cycle through the PatchList that just came in, and download the patches found there.
     * The destination could be the OutputStream or directory name (String).
     * If destination is OutputStream, then the contents of each patch file are
     * written to it one after another.
     * If destination is directory name, then the patch is written to this directory
     * named as [PATCH_ID].jar.
     */
    public void downloadPatches(
	PatchList patchList
	, Object downloadDestination
	, SessionData sessionData
	)
    throws DownloadPatchException, NotSupportedException
    {	
	log.println(this, 7, "Entered FileSystemPatchServiceProvider: downloadPatches");
	
	// The properties field comes from the session when one is given, otherwise from the global
	// instance.
	if (sessionData != null) {
	    properties = sessionData.getProperties();
	} else {
	    properties = PatchProProperties.getInstance();
	}
	
	
	String currentPatchId = null;
	Patch currentPatch = null;
	// With an OutputStream destination, the jars of all patches are written back to back into the
	// one stream, with no separator or length between them. The stream is left open for the
	// caller.
	if (downloadDestination instanceof OutputStream) {
	    this.downloadDestination = downloadDestination;
	    
	    byte[] buffer = new byte[BUFFER_SIZE];
	    int length = 0;
		
	    for (int i = 0; i < patchList.size(); i++) {
		try {
		    currentPatch = patchList.getPatchAt(i);
		} catch (NoSuchPatchException nspe) {
		    // Keep on processing the remaining patches.
		    log.printStackTrace(this, 2, nspe);
		    continue;
		}
		try {
		    // Resolves the ID to download. A patch with no jar in the source is reported
		    // unavailable (when session updates are on) and skipped, and the rest of the list is
		    // still processed.
		    currentPatchId = findLatestPatch(currentPatch.getPatchID().getPatchID());
		} catch (NoSuchPatchException nspe) {
		    // If a patch could not be found, simply skip it.
		    log.println(this, 4, nspe.getMessage() + " "
		      + currentPatchId);
		    if (updateSessionData) {
			IPatch iPatch = new IPatch(currentPatch);
			sessionData.addPatchUnavailable(iPatch);
			sessionData.addPatchProException(new PatchNotAvailableException(
			                                  "PatchNotAvailableException"
							, "PatchNotAvailableException.MESSAGE"
							, "PatchNotAvailableException.REMEDY"
							, 3));
		    }
		    continue;
		}
		// Jars live in a Patches subdirectory. Example: source /var/patches and ID 123456-05 give
		// /var/patches/Patches/123456-05.jar.
		String currentPatchFileName = patchSourceLocation
		  + File.separator + "Patches" + File.separator
		  + currentPatchId + ".jar";

		try {
		    FileInputStream patchFileInput
		      = new FileInputStream(currentPatchFileName);
		    length = 0;
		    // The inner finally closes the input even when a write fails, before the IOException
		    // reaches the outer catch.
		    try {
			while ((length = patchFileInput.read(buffer)) != -1)
			    ((OutputStream)this.downloadDestination).write(buffer, 0, length);
		    } finally {
			patchFileInput.close();
		    }

		    try {
			if (updateSessionData) {
			    // The download is recorded under the resolved ID, built into a new patch object.
			    // If that ID cannot be parsed, MalformedPatchException is only logged, and the
			    // bytes already written stay in the stream.
			    IPatch iPatch = new IPatch(new PatchImpl(new PatchID(currentPatchId)));
			    sessionData.addPatchDownloaded(iPatch);
			}
			log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: " + "The patch added to returning resultantPatchList."  + currentPatchId);

		    } catch (MalformedPatchException me) {
			log.println(this, 4, "ServerPatchServiceProvider: A patch was found to be incorrectly formed "+me.getMessage());
			log.printStackTrace(this, 3, me);
		    }

		} catch (FileNotFoundException fnfe) {
		    if (updateSessionData) {
			    IPatch iPatch = new IPatch(currentPatch);
			    sessionData.addPatchUnavailable(iPatch);
			    sessionData.addPatchProException(new PatchNotAvailableException(
					      "PatchNotAvailableException"
			      		, "PatchNotAvailableException.MESSAGE"
			      		, "PatchNotAvailableException.REMEDY"
					, 3));
		    }
		    log.println(this, 4, "Patch cannot be found.  "
		      + currentPatchId);
		    log.println(this, 4, currentPatchFileName);
		    log.printStackTrace(this, 4, fnfe);
		} catch (IOException ie) {
		    // In this branch an IOException is only logged, and the session gets no unavailable
		    // record, unlike the directory branch. Partial bytes may already be in the stream.
		    log.println(this, 4, FAIL_TO_DOWNLOAD);
		    log.printStackTrace(this, 4, ie);
		}
	    }
	} else if (downloadDestination instanceof String) {
	    String directory_name = (String)downloadDestination;
	    // A name containing % is passed to PatchServiceUtil.generateTimeStampedString, and its
	    // result is used unchanged as the prefix. Otherwise the platform separator is appended, so
	    // /var/cache becomes /var/cache/. Cached jars are named prefix + ID + .jar, so a prefix
	    // without a trailing separator places them beside the directory, not inside it.
	    if (directory_name.indexOf("%") != -1) {
		patchBundlePrefix = PatchServiceUtil.generateTimeStampedString(directory_name);
	    } else {
		patchBundlePrefix = directory_name + System.getProperty("file.separator");
	    }
	    this.downloadDestination = getPatchBundlePrefix();
	    File patchCacheDirectoryFile = new File(patchBundlePrefix);
	    // The result of mkdirs is not checked. If the directory cannot be made, creating the cache
	    // file fails later, and that patch is reported unavailable through the IOException or
	    // FileNotFoundException catch.
	    if (!patchCacheDirectoryFile.exists()) {
		patchCacheDirectoryFile.mkdirs();
	    }

	    File sunwPatchFile = null;
	    byte[] buffer = new byte[BUFFER_SIZE];
	    int length = 0;
	    String newFileSum = null;
	    String oldFileSum = null;
		
	    for (int i = 0; i < patchList.size(); i++) {
		try {
		    currentPatch = patchList.getPatchAt(i);
		} catch (NoSuchPatchException nspe) {
		    // Keep on processing the remaining patches.
		    log.printStackTrace(this, 2, nspe);
		    continue;
		}
		try {
		    currentPatchId = findLatestPatch(currentPatch.getPatchID().getPatchID());
		} catch (NoSuchPatchException nspe) {
		    // If a patch could not be found, simply skip it.
		    log.println(this, 4, nspe.getMessage() + " "
		      + currentPatchId);
		    if (updateSessionData) {
			IPatch iPatch = new IPatch(currentPatch);
			sessionData.addPatchUnavailable(iPatch);
			sessionData.addPatchProException(new PatchNotAvailableException(
			                                  "PatchNotAvailableException"
							, "PatchNotAvailableException.MESSAGE"
							, "PatchNotAvailableException.REMEDY"
							, 3));
		    }
		    continue;
		}
		String currentPatchFileName = patchSourceLocation
		  + File.separator + "Patches" + File.separator
		  + currentPatchId + ".jar";
		String sunwPatchFileName = patchBundlePrefix + currentPatchId + ".jar";

		try {
		    sunwPatchFile = new File(sunwPatchFileName);
		    // A jar not yet in the cache is copied and recorded as downloaded.
		    if (!sunwPatchFile.exists()) {
			// patch is not currently in cache directory
			downloadFileToCache(sunwPatchFile, currentPatchFileName, sunwPatchFileName);
			log.println(this, 7, "FileSystemPatchServiceProvider: Transferred patch from " 
			+ currentPatchFileName 
			+ " to " + sunwPatchFileName);
			if (updateSessionData) {
			    sessionData.addPatchDownloaded(new IPatch(currentPatch));
			}
			log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: " + "The patch added to returning resultantPatchList."  + currentPatchId);
		    } else {
			// the currently-downloaded patch already exists
			// in the cache directory.
			File newFile = new File(currentPatchFileName);
			// patchDelta starts true, so if either checksum is null the cached jar is replaced.
			// Only two non-null sums that are equal after trimming keep it. Example: equal sums
			// record the patch as already present and copy nothing.
			boolean patchDelta = true;
			newFileSum = UnixUtil.getCheckSum(currentPatchFileName);
			oldFileSum = UnixUtil.getCheckSum(sunwPatchFileName);
			if (newFileSum != null && oldFileSum != null) {
			    if (!newFileSum.trim().equals(oldFileSum.trim())) {
				patchDelta = true;
			    } else {
				patchDelta = false;
			    }
			}
			log.println(this, 7, "newFileSum = " + newFileSum + " : " +
			"oldFileSum = " + oldFileSum);
			if (patchDelta) {
			    // The old cached file is deleted first; downloadFileToCache then creates and fills
			    // it again.
			    sunwPatchFile.delete();
			    downloadFileToCache(sunwPatchFile, currentPatchFileName, sunwPatchFileName);
			    if (updateSessionData) {
				sessionData.addPatchDownloaded(new IPatch(currentPatch));
			    }
			    log.println(this, 7, "Overwriting patch jar " + sunwPatchFileName + "in PatchPro cache directory.");
			} else {
			    if (updateSessionData) {
				sessionData.addPatchAlreadyPresent(new IPatch(currentPatch));
			    }
			    log.println(this, 7, "Patch jar " + sunwPatchFileName + "in PatchPro cache directory is same as new source.");
			}
		    }
		} catch (FileNotFoundException fnfe) {
		    // Either the source jar or the cache file could not be opened, so the requested patch
		    // is marked unavailable.
		    if (updateSessionData) {
			IPatch iPatch = new IPatch(currentPatch);
			sessionData.addPatchUnavailable(iPatch);
			sessionData.addPatchProException(new PatchNotAvailableException(
			                                  "PatchNotAvailableException"
							, "PatchNotAvailableException.MESSAGE"
							, "PatchNotAvailableException.REMEDY"
							, 3));
		    }
		    log.println(this, 4, "Patch cannot be found.  "
		      + currentPatchId);
		    log.println(this, 4, currentPatchFileName);
		    log.printStackTrace(this, 4, fnfe);
		} catch (IOException ie) {
		    // Unlike the OutputStream branch, any other I/O error here also marks the patch
		    // unavailable.
		    if (updateSessionData) {
			IPatch iPatch = new IPatch(currentPatch);
			sessionData.addPatchUnavailable(iPatch);
			sessionData.addPatchProException(new PatchNotAvailableException(
			                                  "PatchNotAvailableException"
							, "PatchNotAvailableException.MESSAGE"
							, "PatchNotAvailableException.REMEDY"
							, 3));
		    }
		    log.println(this, 4, FAIL_TO_DOWNLOAD);
		    log.printStackTrace(this, 4, ie);
		} catch (InteractiveSessionException e) {
		    // An InteractiveSessionException is only logged, and the loop goes on with the next
		    // patch.
		    log.printStackTrace(this, 4, e);

		}
	    }
	} else {
	    // Any other destination type, including null, marks the whole list unavailable with the
	    // localized PsUnavailablePatch message and throws, without copying anything.
	    if (updateSessionData) {
		sessionData.addPatchesUnavailable(patchList,
	       	msgcat.getMessage("PsUnavailablePatch",
		"This patch could not be found")
		);
		sessionData.addPatchProException(new PatchNotAvailableException(
		     	  "PatchNotAvailableException",
				"PatchNotAvailableException.MESSAGE"
				, "PatchNotAvailableException.REMEDY"
				, 3));
	    }
	    throw new DownloadPatchException(UNKNOWN_DESTINATION_TYPE);
	}
	log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: returning resultantPatchList.");
    }

    /**
     * Copies one jar from the source path to the cache path. createNewFile needs the parent
     * directory to exist and otherwise throws IOException. The FileOutputStream then truncates the
     * file, so a leftover file is overwritten.
     */
    private void downloadFileToCache(File sunwPatchFile
				, String currentPatchFileName
				, String sunwPatchFileName)
    throws FileNotFoundException, IOException
    {
	byte[] buffer = new byte[BUFFER_SIZE];
	int length = 0;

	sunwPatchFile.createNewFile();
	FileInputStream patchFileInput 
	  = new FileInputStream(currentPatchFileName);
	OutputStream sunwPatchFileOutput = new FileOutputStream(sunwPatchFileName);
	while ((length = patchFileInput.read(buffer)) != -1)
	    sunwPatchFileOutput.write(buffer, 0, length);
	sunwPatchFileOutput.close();
	patchFileInput.close();
    }

    /**
     * Resolves the CRL jar path, loads the JKS keystore and reads crl.txt from the jar into
     * certificateRevokeList. It sets crlLoaded true only when a signer of that entry is in the
     * keystore. Failures opening the keystore, the jar or the entry set crlLoaded false and
     * return.
     */
    private void loadCRL(PatchProProperties props) {
	String crl_source_url_str = props.getProperty("patchsvr.security.crl.source.url");
	if (crl_source_url_str == null)
	    crl_source_url_str = props.getProperty("patchpro.security.crl.source.url");
	log.println(this, 7, "crlSourceURLStr: " + crl_source_url_str);
	URL crl_source_url = null;
	if (crl_source_url_str == null) {
	    crlSourceLocation = DEFAULT_CRL_SOURCE_LOCATION;
	} else {
	    try {
		crl_source_url = new URL(crl_source_url_str);
		// Only file: URLs are used. A relative path is resolved against the
		// patchpro.installdir.ppro property, so file:lib/crl.jar becomes that directory plus
		// lib/crl.jar. Any other protocol, or a malformed URL, falls back to the default jar.
		if (crl_source_url.getProtocol().compareTo("file") == 0) {
		    String crl_source_path = crl_source_url.getPath();
		    File crlSourceFile = new File(crl_source_path);
		    if (crlSourceFile.isAbsolute()) {
			crlSourceLocation = crl_source_path;
		    } else {
			crlSourceLocation = props.getProperty("patchpro.installdir.ppro") 
			  + File.separator + crl_source_path;
		    }
		} else {
		    crlSourceLocation = DEFAULT_CRL_SOURCE_LOCATION;
		}
	    } catch (MalformedURLException me) {
		me.printStackTrace(); 
		log.printStackTrace(this, 4, me);
		crlSourceLocation = DEFAULT_CRL_SOURCE_LOCATION;
	    }
	}
	log.println(this, 7, "crlSourceLocation: " + crlSourceLocation);

	// Open the keystore.
	String key_store_location_str = props.getProperty("patchsvr.security.kslocation");
	if (key_store_location_str == null)
	    key_store_location_str = props.getProperty("patchpro.security.kslocation");
	log.println(this, 7, "keystoreLocation: " + key_store_location_str);
	// Without a keystore location or file no signer can be checked. The CRL is then left unloaded,
	// and isCertificateRevoked treats every serial as revoked.
	if (key_store_location_str == null) {
	    crlLoaded = false;
	    log.println(this, 2, "Keystore location is not defined.");
	    return;
	}
	File key_store_file = new File(key_store_location_str);
	if (!key_store_file.exists()) {
	    crlLoaded = false;
	    log.println(this, 2, key_store_location_str
	      + " does not exist.");
	    return;
	}
	
	FileInputStream key_store_input_stream = null;
	KeyStore key_store = null;
	try {
	  key_store_input_stream = new FileInputStream(key_store_location_str);
	  // The keystore is loaded as JKS from the SUN provider with a null password, so no password
	  // is needed to read its certificates.
	  key_store = KeyStore.getInstance("JKS", "SUN");
	  key_store.load(key_store_input_stream, null);
	} catch (NoSuchAlgorithmException nsae) {
	  log.println(this, 2,
	    "Having problem loading the keystore: " + key_store_location_str);
	  log.printStackTrace(this, 2, nsae);
	  crlLoaded = false;
	  return;
	} catch (NoSuchProviderException nspe) {
	  log.println(this, 2,
	    "Having problem loading the keystore: " + key_store_location_str);
	  log.printStackTrace(this, 2, nspe);
	  crlLoaded = false;
	  return;
	} catch (CertificateException ce) {
	  log.println(this, 2,
	    "Having problem loading the keystore: " + key_store_location_str);
	  log.printStackTrace(this, 2, ce);
	  crlLoaded = false;
	  return;
	} catch (IOException ie) {
	  log.println(this, 2,
	    "Having problem loading the keystore: " + key_store_location_str);
	  log.printStackTrace(this, 2, ie);
	  crlLoaded = false;
	  return;
	} catch (KeyStoreException kse) {
	  log.println(this, 2,
	    "Having problem loading the keystore: " + key_store_location_str);
	  log.printStackTrace(this, 2, kse);
	  crlLoaded = false;
	  return;
	}

	// Open the root crl.jar file.
	JarFile crlJarFile = null;
	try {
	    // Opening with verify set to true makes JarFile check signatures and digests as entries
	    // are read. A mismatch appears as a SecurityException while reading crl.txt.
	    crlJarFile = new JarFile(crlSourceLocation, true);
	} catch (IOException ie) {
	    log.printStackTrace(this, 2, ie);
	    crlLoaded = false;
	    return;
	}

	// Scan through the crlJarFile entries to locate crl.txt.
	Enumeration crlEntries = crlJarFile.entries();
	JarEntry currentCRLEntry = null;
	while (crlEntries.hasMoreElements()) {
	    // Get the jar entry in crl.jar.
	    currentCRLEntry = (JarEntry)crlEntries.nextElement();
	    
	    // Only an entry named exactly crl.txt at the jar root is read. If there is none, the loop
	    // ends without changing crlLoaded.
	    if (currentCRLEntry.getName().compareTo(CRL_TEXT_FILE_NAME) == 0) {
		InputStream crlTextFileInputStream = null;
		try {
		    crlTextFileInputStream = crlJarFile.getInputStream(currentCRLEntry);
		} catch (IOException ie) {
		    log.printStackTrace(this, 2, ie);
		    crlLoaded = false;
		    return;
		}

		BufferedReader crlLineReader = new BufferedReader(
		  new InputStreamReader(crlTextFileInputStream));
		String currentLine = "";
		try {
		    while ((currentLine = crlLineReader.readLine()) != null) {
			// Lines whose first character is # are skipped. Every other line, untrimmed, becomes
			// both key and value.
			if (currentLine.indexOf("#") == 0) {
			    log.println(this, 7
			      , "Read comment: " + currentLine);
			    continue;
		        } else if (debug) {
				System.out.println("Read revoked certificate: " + currentLine);
		        }

			log.println(this, 7
			  , "Read revoked certificate: " + currentLine);
			// Entries go into the table before the signers are checked, so they remain even if
			// crlLoaded ends up false. isCertificateRevoked then returns true before consulting
			// the table.
			certificateRevokeList.put(currentLine, currentLine);
		    }
		    crlLineReader.close();
		} catch (SecurityException se) {
		    crlLoaded = false;
		    if (debug) {
			    System.out.println("Signature/digest check failed.");
		    } 
		    log.println(this, 2
		      , "Signature/digest check failed.");
		    log.printStackTrace(this, 2, se);
		    return;
		} catch (IOException ie) {
		    log.printStackTrace(this, 2, ie);
		    crlLoaded = false;
		    return;
		}
		// Mark the CRL as loaded only if one of the signers of
		// the entry is found in the keystore.
		Certificate[] signers = currentCRLEntry.getCertificates();
		// JarEntry.getCertificates reports signers only after the entry's data has been read to
		// the end, which is why this check follows the read loop. A null result means the entry is
		// unsigned.
		if (signers != null) {
		    String certificate_alias = null;
		    boolean cert_match = false;

		    // Look up each signing certificate in the keystore.
		    for (int x = 0; x < signers.length; x++) {
		        try {
			    // getCertificateAlias returns null when the certificate is not in the keystore.
			    certificate_alias 
			      = key_store.getCertificateAlias(signers[x]);
			} catch (KeyStoreException kse) {
			    log.printStackTrace(this, 2, kse);
			    crlLoaded = false;
			    return;
			}
			// There is a match. Set flag to true.
			if (certificate_alias != null) {
			    // cert_match is never reset, so one signer found in the keystore is enough.
			    cert_match = true;
			}
			log.println(this, 7
			  , "Signing certificate alias is: " + certificate_alias);
			log.println(this, 7
			  , "Cert match found in the keystore? " + cert_match);
		    }
		    // Example: an entry signed by two certificates, one of them in the keystore, sets
		    // crlLoaded true.
		    if (cert_match) {
			// Found a match in the keystore for the signers.
			crlLoaded = true;
		    } else {
			// Did not find a match in the keystore.
			crlLoaded = false;
			if (debug) {
				System.out.println("The CRL's not signed by trusted party. Stopped loading CRL.");
			}
			log.println(this, 2
			  , "The CRL's not signed by trusted party. "
			  + "Stopped loading CRL.");
		    }
		} else {
		    crlLoaded = false;
		    if (debug) {
			    System.out.println("The CRL's not signed. Stopped loading CRL.");
		    }
		    log.println(this, 2
		      , "The CRL's not signed. "
		      + "Stopped loading CRL.");
		}
		// Finally, close the input stream.
		try {
		    // A close failure here returns without changing crlLoaded.
		    crlTextFileInputStream.close();
		} catch (IOException ie) {
		    log.printStackTrace(this, 2, ie);
		    return;
		}
	    }
        }
    }

    /**
     * Returns the ID unchanged, without checking that a jar exists.
     */
    public String findExactPatch(String requestedPatchID) {
        return requestedPatchID;
    }

    /**
     *  Find the latest revision of the patchID.
     *  @param requestedPatchID The patchID including its two-digit revision.
     *  @return The latest revision of the patch.
     */
    public String findLatestPatch(String requestedPatchID)
    throws NoSuchPatchException {
	log.println(this, 7
	, "Entered FileSystemPatchServiceProvider.findLatestPatch()");
	int relativeRevPatchCount = 0;
	String relativeRevPatchID = "";
	String origPatchID = requestedPatchID;
	// For an ID ending in two digits, a delta of 0 rebuilds the same ID, so the loop is skipped
	// and only the requested revision is checked. Example: 123456-05 gives 123456-05. If
	// Patches/123456-05.jar has bytes it is returned; otherwise NoSuchPatchException is thrown.
	relativeRevPatchID = getNextRevPatch(requestedPatchID, 0);
	boolean found = false;
	// The loop runs only when the starting ID differs from the requested one. It steps down one
	// revision at a time until a non-empty jar is found. On reaching revision 00 without one, it
	// resets to the requested ID, which ends the loop.
	while (!found && (relativeRevPatchID.compareTo(requestedPatchID) != 0)) {
	    if (patchExists(relativeRevPatchID) != 0) {
		log.println(this, 7
		, " FileSystemPatchServiceProvider.findLatestPatch(): newer revision of the patch exists.");
		found = true;
		requestedPatchID = relativeRevPatchID;
	    } else if (parseRev(relativeRevPatchID) == 0) {
		relativeRevPatchID = requestedPatchID;
	    } else {
		log.println(this, 7
		, " Entered FileSystemPatchServiceProvider.findLatestPatch(): newer revision of the patch does not exist.");
		relativeRevPatchID = getNextRevPatch(relativeRevPatchID, -1);
	    }
	}
	// The requested ID is returned only if its jar has bytes; reaching it with an empty or missing
	// jar throws.
	if (relativeRevPatchID.compareTo(origPatchID) == 0
	  && patchExists(relativeRevPatchID) == 0) {
	    throw new NoSuchPatchException("Patch cannot be found. ");
	}
	log.println(this, 7
	  , "FileSystemPatchServiceProvider.findLatestPatch(): Latest patch is: "
	  + relativeRevPatchID);
	return relativeRevPatchID;
    }

    /**
     *  Check for the presence of the file for this patch ID.
     *  @param fullRevPatchID The patchID including the full revision number.
     *  @return The length of the file if it exists.  Otherwise 0.
     */
    private long patchExists(String fullRevPatchID) {
	// File.length returns 0 for a missing file, so an empty jar also counts as absent to callers
	// that compare with 0.
	String fileLocation = patchSourceLocation
	  + File.separator + "Patches" + File.separator + fullRevPatchID + ".jar";
    	return (new File(fileLocation)).length();
    }

    /**
     *  Get the previous/next revision of the patchID.
     *  Read in the last two digits of the patchID,
     *  modifying it by the revisionDelta.  -1 will give you the
     *  previous revision number, and +1 will give you the next
     *  revision number.
     *  @param patchID The patchID including its two-digit revision.
     *  @param revisionDelta The delta of the revision as needed.
     *  @return The previous/next revision of the patchID.
     */
    private String getNextRevPatch(String patchID, int revisionDelta) {
	int rev = parseRev(patchID);
	// The sum is taken modulo 100 and padded to two digits: 123456-09 with +1 gives 123456-10, and
	// 123456-99 with +1 wraps to 123456-00. A negative sum stays negative and is padded as 0-1.
	// findLatestPatch avoids this by resetting at revision 00 before it decrements.
	rev = (rev + revisionDelta) % 100;
	return patchID.substring(0, patchID.length() - 2)
	  + ((rev < 10) ? "0" + String.valueOf(rev) : String.valueOf(rev));
    }

    /**
     *  The last two digits give the revision number of the patchID.
     *  @param patchID The patchID including its two-digit revision.
     *  @return The last two digits of the patch ID.  0 would
     *          be returned in some error conditions.
     */
    private int parseRev(String patchID) {
	int patchIDLength = patchID.length();
	// IDs shorter than two characters make substring throw StringIndexOutOfBoundsException. A
	// non-numeric tail such as AB yields 0. Integer.parseInt also accepts a sign, so a tail of -5
	// gives -5.
	String revStr = patchID.substring(patchIDLength - 2, patchIDLength);
	int rev = 0;
	try {
	  rev = Integer.parseInt(revStr);
	} catch (NumberFormatException nfe) {
	  rev = 0;
	}
	return rev;
    }

    private String mapDBName2DBFileName(String dbname) {
	// The path is relative to patchSourceLocation. Example: patchdb maps to Misc/patchdb.zip.
	return "Misc" + File.separator + dbname + ".zip";
    }

    private String mapDetectorsName2DetectorsFileName(String detectorsName) {
	// Detectors share the Misc folder but use .jar, so detectors maps to Misc/detectors.jar.
	return "Misc" + File.separator + detectorsName + ".jar";
    }

    PatchProLog log;
    private LocalizedMessages msgcat;
    /**
     * Directory prefix for cached jars. It ends in a separator when built from a plain directory
     * name, and is set by downloadPatches.
     */
    String patchBundlePrefix = DEFAULT_PATCH_BUNDLE_PREFIX;
    /**
     * Set to /tmp by the constructor and replaced by configure from a file: URL. Every source path
     * is built under it.
     */
    String patchSourceLocation;
    /**
     * Path of the CRL jar, resolved by loadCRL.
     */
    String crlSourceLocation;
    Vector listeners;
    PatchProProperties properties = null;
    /**
     * When false, downloadPatches skips all SessionData calls. Only the two-argument
     * downloadPatches turns it off, and only for the length of its call.
     */
    boolean updateSessionData = true;
    /**
     * Last destination from downloadPatches: the caller's OutputStream or the cache prefix.
     */
    Object downloadDestination;
    boolean debug;

    /**
     * True only after loadCRL finds a signer of crl.txt in the keystore. While false,
     * isCertificateRevoked answers true.
     */
    boolean crlLoaded;
    /**
     * Maps each revoked serial-number string to itself.
     */
    Hashtable certificateRevokeList;

    /**
     * 102400 bytes per read in every copy loop.
     */
    final static int BUFFER_SIZE = 100*1024;
    /**
     * Compared exactly against jar entry names, so the file must sit at the jar root.
     */
    final static String CRL_TEXT_FILE_NAME = "crl.txt";
    final static String DEFAULT_PATCH_SOURCE_LOCATION = "/tmp";
    final static String DEFAULT_CRL_SOURCE_LOCATION = "/opt/SUNWppro/lib/crl.jar";
    final static String  DEFAULT_PATCH_BUNDLE_PREFIX = "/tmp/";
    final static String FAIL_TO_DOWNLOAD = "Failed to download patch. ";
    final static String PATCH_NOT_FOUND = "Patch cannot be found. ";
    final static String UNKNOWN_DESTINATION_TYPE = "Unknown download destination type. ";
    final static String DOWN_REV_PATCH = "Only downrev patches of the requested patch are available.";

}
