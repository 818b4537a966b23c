/*
 * Serves patches, patch-database archives, detector jars and document files straight out of a
 * local directory tree. The constructor sets default locations under /tmp. configure() replaces
 * them with the paths of file: URLs from the properties, then loads a signed certificate
 * revocation list that isCertificateRevoked() consults. Patch lookups go through
 * findLatestPatch(), which builds candidate IDs from the two-digit revision at the end of an ID
 * and tests each one by the length of <patch source>/<id>.jar through patchExists().
 * downloadPatches() copies the resolved jars into a caller's OutputStream or into a directory, and
 * records each outcome in SessionData while updateSessionData is true.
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
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The file system implementation of the provider interface class for
 * accesing patches in the file system.
 *
 */
public class FileSystemPatchServiceProvider implements PatchServiceProvider
{
    /**
     * Built in the constructor from the properties' locale. It is read only when downloadPatches
     * rejects a destination type, to word the unavailable-patch message.
     */
    private LocalizedMessages msgcat;
	
    /** Buffer size for reading/writing patch bundles. */
	static final int BUFFER_SIZE = 100*1024;

	/** Prefix for patch bundles to be concatenated by downloadPatches(). */
    String patchBundlePrefix = DEFAULT_PATCH_BUNDLE_PREFIX;

	/** Absolute pathname for patches to be downloaded. */
    String patchSourceLocation;

    /** Location of the patch database. */
    String patchDBSourceLocation;

    /** Location of the certificate revocation list jar. */
    String crlSourceLocation;

    /** Registered download listeners. */
    Vector listeners;

    /** Location of the detectors. */
    String detectorSourceLocation;

    /** Debug mode flag. */
    boolean debug;

    /** Load CRL status */
    boolean crlLoaded;

    /** hashtable for CRL */
    Hashtable certificateRevokeList;

    /** Handle to PatchProperties */
    PatchProProperties properties = null;

	/** Patch not found error text. */
	static final String PATCH_NOT_FOUND = "Patch cannot be found. ";

	/** Failed to download patch. */
	static final String FAIL_TO_DOWNLOAD = "Failed to download patch. ";

	/** destination was not correct object. */
	static final String UNKNOWN_DESTINATION_TYPE = "Unknown download destination type. ";

    /** requested patch not found. */
    static final String DOWN_REV_PATCH= "Only downrev patches of the requested patch are available.";
    
	/** Type of download destination object. Need to track this if download is to output stream */
    Object downloadDestination;

	/** Default patch source location. */
	static final String DEFAULT_PATCH_SOURCE_LOCATION = "/tmp";

    /** Default database source location. */
    static final String DEFAULT_PATCH_DB_SOURCE_LOCATION = "/tmp";

	/** Default detector source location. */
	static final String DEFAULT_DETECTOR_SOURCE_LOCATION = "/tmp";

	/** default destination directory for downloaded patches. */
	static final String DEFAULT_PATCH_BUNDLE_PREFIX = "/tmp/";

    /** Default certificate revocation list. */
    static final String DEFAULT_CRL_SOURCE_LOCATION = "/opt/SUNWppro/lib/crl.jar";

    /** Filename for CRL text file. */
    static final String CRL_TEXT_FILE_NAME = "crl.txt";

    /** Debug information saved in the log file */
    PatchProLog log;

    /**
     * When false, downloadPatches makes no SessionData calls at all. It is an instance field
     * rather than a parameter, so while the two-argument downloadPatches holds it false, it also
     * affects any other downloadPatches call running on this instance.
     */
    boolean updateSessionData = true;

                                                                                
    /** Constructor for an object to download from a server. */
    public  FileSystemPatchServiceProvider()
        throws FileSystemPatchServiceProviderException
    {
        // The log is a shared singleton; only its logger is replaced below, and only in debug
        // mode.
        log = PatchProLog.getInstance();
        // This local shadows the properties field, so the field stays null until downloadPatches
        // assigns it.
        PatchProProperties properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
        // Debug mode is on only when the value is exactly "true"; values such as "TRUE" or "yes"
        // leave it off.
        debug = (properties.getProperty("patchpro.debug", "false")).equals("true");
        if (debug) {
            String defaultLogFile = "system";
            // The log file name comes from "patchpro.log.file" and defaults to "system". If the
            // ApplicationLog cannot be created, the error is only logged and the existing logger
            // stays in place.
            defaultLogFile = properties.getProperty("patchpro.log.file", defaultLogFile);
            ApplicationLog logger = null;
            try {
                logger = new ApplicationLog(defaultLogFile);

                log.setLogger(logger);
            }
            catch (Exception e) {
                log.printStackTrace(this, 3, e);
            }
        }

        // These defaults hold until configure() runs, which replaces each one from the properties.
        detectorSourceLocation = DEFAULT_DETECTOR_SOURCE_LOCATION;
        patchSourceLocation = DEFAULT_PATCH_SOURCE_LOCATION;
        patchDBSourceLocation = DEFAULT_PATCH_DB_SOURCE_LOCATION;

        crlSourceLocation =  DEFAULT_CRL_SOURCE_LOCATION;
        // The CRL starts empty and unloaded. Until configure() runs loadCRL(),
        // isCertificateRevoked() reports every serial number as revoked.
        certificateRevokeList = new Hashtable();
        crlLoaded = false;
        listeners = new Vector();
    }

	/**
	 * Returns the prefix set by the most recent String-destination download, or "/tmp/" if there
	 * has been none.
	 */
	public String getPatchBundlePrefix() { return patchBundlePrefix; }

    /**
     * Add a DownloadPatchListener to receive DownloadPatchEvents from FileSystemPatchServiceProvider.
     *
     * 
     */
    public void addDownloadPatchListener(DownloadPatchListener l)
    {
        synchronized (listeners) {
            listeners.addElement(l);
        }
    }

    /**
     * Remove a DownloadPatchListener from this object to no longer receive DownloadPatchEvents.
     *
     * 
     */
    public void removeDownloadPatchListener(DownloadPatchListener l)
    {
        synchronized (listeners) {
            listeners.removeElement(l);
        }
    }

	/**
	 * Set the configuration for this provider.
	 *
	 * @param		properties		all the configurable properties
	 */
    public void configure(PatchProProperties properties) {
        String str = null;
		URL url = null;

        // All three locations follow the same rule. A file: URL contributes only its path, so
        // "file:/export/patches" becomes "/export/patches". An unset property, a URL with any
        // other protocol or a malformed URL falls back to the /tmp default.
        str = properties.getProperty("patchpro.detectors.source.url");
        if (str == null) {
            detectorSourceLocation = FileSystemPatchServiceProvider.DEFAULT_DETECTOR_SOURCE_LOCATION;
        }
        else {
            url = null;
            try {
                url = new URL(str);
                if ((url.getProtocol()).compareTo("file") == 0) {
                    detectorSourceLocation = url.getPath();
                }
                else {
                    detectorSourceLocation = FileSystemPatchServiceProvider.DEFAULT_DETECTOR_SOURCE_LOCATION;
                }
            }
            catch (MalformedURLException e) {
                log.printStackTrace(this, 4, e);
                detectorSourceLocation = FileSystemPatchServiceProvider.DEFAULT_DETECTOR_SOURCE_LOCATION;
            }
        }

        // "patchsvr.source.0.url" takes precedence, and "patchpro.patch.source" is used only when
        // the first key is unset.
        str = properties.getProperty("patchsvr.source.0.url", properties.getProperty("patchpro.patch.source"));
        if (str == null) {
            patchSourceLocation = FileSystemPatchServiceProvider.DEFAULT_PATCH_SOURCE_LOCATION;
        }
        else {
            url = null;
            try {
                url = new URL(str);
                if ((url.getProtocol()).compareTo("file") == 0) {
                    patchSourceLocation = url.getPath();
                }
                else {
                    patchSourceLocation = FileSystemPatchServiceProvider.DEFAULT_PATCH_SOURCE_LOCATION;
                }
            }
            catch (MalformedURLException e) {
                log.printStackTrace(this, 4, e);
                patchSourceLocation = FileSystemPatchServiceProvider.DEFAULT_PATCH_SOURCE_LOCATION;
            }
        }

        str = properties.getProperty("patchpro.database.source.url");
        if (str == null) {
            patchDBSourceLocation = FileSystemPatchServiceProvider.DEFAULT_PATCH_DB_SOURCE_LOCATION;
        }
        else {
            url = null;
            try {
                url = new URL(str);
                if ((url.getProtocol()).compareTo("file") == 0) {
                    patchDBSourceLocation = url.getPath();
                }
                else {
                    patchDBSourceLocation = FileSystemPatchServiceProvider.DEFAULT_PATCH_DB_SOURCE_LOCATION;
                }
            }
            catch (MalformedURLException e) {
                log.printStackTrace(this, 4, e);
                patchDBSourceLocation = FileSystemPatchServiceProvider.DEFAULT_PATCH_DB_SOURCE_LOCATION;
            }
        }

        // The CRL is loaded last, from the properties passed in here rather than from the
        // singleton.
        loadCRL(properties);

        log.println(this, 6, "");
        log.println(this, 6, "FileSystemPatchServiceProvider.configure is done:");
        log.println(this, 6, "detectorSourceLocation: "+ detectorSourceLocation);
        log.println(this, 6, "patchSourceLocation: "+ patchSourceLocation);
        log.println(this, 6, "patchDBSourceLocation: "+ patchDBSourceLocation);
        log.println(this, 6, "");
    }

	/**
	 * Does nothing for this provider.
	 *
	 */
	public void downloadPatchDB()
		throws DownloadPatchDBException, NotSupportedException
	{
	}

	/**
	 * Does nothing for this provider.
	 *
	 */
	public void downloadRealizationDetectors()
		throws DownloadRealizationException, NotSupportedException
	{
	}

    /**
     * Resolves <patch source>/Misc/<dbName>.zip and returns that file in place; nothing is copied.
     * A name that canonicalizes outside the Misc directory, such as "../x", is refused with a
     * FileNotFoundException. That exception and any failure to open the file are both rethrown as
     * DownloadPatchDBException.
     */
    public File downloadPatchDB(String dbName) throws DownloadPatchDBException, NotSupportedException {
	File sourceFile;
	FileInputStream input;

        String dbFileName= mapDBName2DBFileName(dbName);
        sourceFile = new File(patchSourceLocation, dbFileName);

        try {
            if (!isWithinDirectory(patchSourceLocation + File.separator + "Misc", sourceFile)) {
                throw new FileNotFoundException(sourceFile.getPath());
            }
            // The stream is opened only as a probe. FileInputStream fails on a missing, unreadable
            // or directory path, and the stream is closed at once.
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
     * Follows the same checks as downloadPatchDB(String), but for <patch source>/Misc/<name>.jar,
     * and rethrows failures as DownloadRealizationException.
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
     * Only builds the path; it checks neither existence nor containment. Callers such as
     * downloadRealizationDetectors() perform those checks.
     */
    public File getDetectorCacheFile(String detectorsName) {
	File sourceFile;
        String detectorsFileName= mapDetectorsName2DetectorsFileName(detectorsName);
        sourceFile = new File(patchSourceLocation, detectorsFileName);
	return sourceFile;
    }

	/**
	 * Returns the README file at the given path below the patch source.
	 */
	public File downloadReadMeFile(String readMeFileName)
		throws DownloadDocumentFileException
	{
		return getDocumentFile(readMeFileName);
	}

	/**
	 * Returns the category file at the given path below the patch source.
	 */
	public File downloadCategoryFile(String categoryFileName)
		throws DownloadDocumentFileException
	{
		return getDocumentFile(categoryFileName);
	}

	/**
	 * Returns the collection file at the given path below the patch source.
	 */
	public File downloadCollectionFile(String collectionFileName)
		throws DownloadDocumentFileException
	{
		return getDocumentFile(collectionFileName);
	}

	/**
	 * Returns the database file at the given path below the patch source.
	 */
	public File downloadDatabaseFile(String databaseName)
		throws DownloadDocumentFileException
	{
		return getDocumentFile(databaseName);
	}

	/**
	 * A file system patch source holds no entitlement information, so this always refuses.
	 */
	public File downloadEntitlementFile(String systemData)
		throws NotSupportedException
	{
		throw new NotSupportedException("The file system patch source provides no entitlement information.");
	}

	/**
	 * Returns the readable file at the given path below the patch source. A missing file, or a
	 * path that leads out of the patch source (through ".." for example), is refused.
	 */
	private File getDocumentFile(String fileName)
		throws DownloadDocumentFileException
	{
		// The name resolves against the patch source root, not Misc, so documents in any
		// subdirectory of the root can be reached.
		File sourceFile = new File(patchSourceLocation, fileName);
		// Containment is tested first. canRead() is also false for a missing file, so a missing
		// file and an escaping path give the same "not found" message.
		if (!isWithinDirectory(patchSourceLocation, sourceFile) || !sourceFile.canRead()) {
			throw new DownloadDocumentFileException(sourceFile.getPath() + ": not found.");
		}
		log.println(this, 7, "requested document file name: " + sourceFile);
		return sourceFile;
	}

	/**
	 * Get the bundle information for the latest revisions of the patches passed in.
	 *
	 * @param	patchList		list of patches
	 * @return					bundle info for the latest revision of each patch; size -1 if not found.
	 */
    public  PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchList)
    {
        // Sized to the list, but the result can be shorter, because patches whose index lookup
        // fails are skipped rather than reported.
        Vector vector = new Vector(patchList.size());

        log.println(this, 7, "Entering getDownloadedPatchBundlesInfo...");
        log.println(this, 7, "getDownloadedPatchBundlesInfo.patchListSize: "+ patchList.size());

        long fileSize = 0;
        String patchID = null;
        Patch currentPatch = null;

		for (int i = 0; i < patchList.size(); i++) {
			try {
				currentPatch = patchList.getPatchAt(i);
			}
			catch (NoSuchPatchException e) {
				log.printStackTrace(this, 2, e);
				continue;
			}

            try {
                // findLatestPatch returns only an ID whose jar had a nonzero length, so the size
                // read on the next lines is positive unless the file changed in between.
                patchID = findLatestPatch(currentPatch.getPatchID().getPatchID());

                log.println(this, 7, "getDownloadedPatchBundleInfo: latest patch found: "+ patchID);
                fileSize = patchExists(patchID);
                vector.addElement(new PatchBundleInfo(patchID, patchID+".jar", fileSize));
            }
            catch(NoSuchPatchException nspe) {
                // patchID here still holds the previous patch's ID, or null for the first patch,
                // because the throwing call never assigned it.
                log.println(this, 4, nspe.getMessage()+" "+patchID);
                // Use the originally requested patch
                patchID = currentPatch.getPatchID().getPatchID();

                // Add patch any way. Patch state will be indicate not available.
                vector.addElement(new PatchBundleInfo(patchID, patchID+".jar", -1));
                log.println(this, 4, patchID+" couldn't be found.");
            }
        }

        // Copies the untyped Vector contents into a PatchBundleInfo array in the same order.
        Object resulting[] = vector.toArray();
		PatchBundleInfo resultantRes[] = new PatchBundleInfo[resulting.length];

		for (int i = 0; i < resulting.length; i++) {
			resultantRes[i] = (PatchBundleInfo)resulting[i];
		}

		return resultantRes;
    }

    /**
     * Holds the OutputStream, or the directory prefix string, from the most recent downloadPatches
     * call with a supported type, and null before any such call.
     */
    public  Object getDownloadDestination() { return downloadDestination; }

    /**
     * Determine if certificate is revoked.
     *
     * @param   certificateSerialNumber
     * @return                  true if certificate is revoked or the CRL is not loaded. false otherwise.
     */
    public boolean isCertificateRevoked(String certificateSerialNumber )
        throws NotSupportedException
    {
        log.println(this, 7, "Requested serial number: "+ certificateSerialNumber );
        // Fails closed: without a loaded, trusted CRL, every serial number counts as revoked.
        if (!crlLoaded) {
            log.println(this, 7, "CRL has not been loaded yet.");
            return true;
        }

        // Matching is an exact string match against the lines of crl.txt, so "0A" and "0a" are
        // different keys.
        if (certificateRevokeList.containsKey(certificateSerialNumber)) {
            log.println(this, 7, certificateSerialNumber+ " has been revoked.");
            return true;
        }

        return false;
    }

    /**
     * Download any patches that are available.
     *
     * @param   patchList       list of patches that needs to be downloaded.
     * @param   downloadDestination Destination of the download.
     */
    public void downloadPatches(PatchList patchList,
		Object downloadDestination)
		throws DownloadPatchException, NotSupportedException
	{
        // This overload has no session to record results in, so it turns updateSessionData off
        // before delegating. The flag is set back to true afterwards, so later calls on this
        // instance update their session again.
        updateSessionData = false;
        try {
            // The cast picks the three-argument overload. With updateSessionData false, no
            // SessionData method is called, so the null session is never dereferenced.
            downloadPatches(patchList,downloadDestination,(SessionData)null);
        }
        finally {
            updateSessionData = true;
        }
	}

    /**
     * Dispatches on the runtime type of downloadDestination. An OutputStream receives every
     * resolved jar back to back, and a String names a directory that receives one <id>.jar per
     * patch. Any other type marks the whole list unavailable and throws. Within the two supported
     * branches, lookup failures and IOExceptions are handled per patch, and the loop moves on to
     * the next patch.
     */
    public void downloadPatches(PatchList patchList,
		Object downloadDestination,
        SessionData sessionData)
        throws DownloadPatchException, NotSupportedException
    {
        log.println(this, 7, "Entered FileSystemPatchServiceProvider: downloadPatches");
        // The properties are kept in a field, taken from the session when there is one and
        // otherwise from the singleton.
        if(sessionData != null) {
            properties = sessionData.getProperties();
        }
        else {
            properties = PatchProProperties.getInstance();
        }
		// check if downloadDestination is of type OutputStream/String
        if (downloadDestination instanceof OutputStream) {
			// Remembered so that getDownloadDestination() can hand the stream back later.
			this.downloadDestination = downloadDestination;
			// Each read moves at most BUFFER_SIZE, 100*1024 = 102400 bytes.
			byte[] buffer = new byte[BUFFER_SIZE];
			int amountDownloaded = 0;
			int temp = 0;
			OutputStream os = null;
            String patchPath = 	null;
            String patchID =  null;
            Patch currentPatch = null;

			if (downloadDestination instanceof OutputStream) {
				for (int i = 0; i < patchList.size(); i++) {
                    try {
                        currentPatch = patchList.getPatchAt(i);
                    }
                    catch (NoSuchPatchException e) {
                        log.printStackTrace(this, 2, e);
                        continue;
                    }
                    try {
                        // The jar path is built from the resolved ID, for example
                        // "/tmp/123456-05.jar" with the default source.
                        patchID = findLatestPatch(currentPatch.getPatchID().getPatchID());
                        patchPath = patchSourceLocation + File.separator + patchID + ".jar";
                    }
                    catch(NoSuchPatchException nspe) {
                        log.println(this, 4, nspe.getMessage()+" "+ patchID);
                        if(updateSessionData) {
                            sessionData.addPatchUnavailable(new IPatch(currentPatch));
                            PatchNotAvailableException patchNotAvailable = new PatchNotAvailableException("PatchNotAvailableException","PatchNotAvailableException.MESSAGE","PatchNotAvailableException.REMEDY", 3);
                            sessionData.addPatchProException(patchNotAvailable);
                        }
                        continue;
                    }

					try {
                        // Each jar is written whole into the same stream with nothing between
                        // jars. The stream is neither flushed nor closed here, so the caller keeps
                        // ownership of it.
                        FileInputStream fis = new FileInputStream(patchPath);
						os = (OutputStream)downloadDestination;

                        while ((temp = fis.read(buffer)) != -1) {
                            os.write(buffer, 0, temp);
						}
                        fis.close();

						try {
							if(updateSessionData) {
                                // The record is built from the resolved ID rather than from the
                                // requested Patch. If building it throws MalformedPatchException,
                                // the patch is only logged, although its bytes are already in the
                                // stream.
                                sessionData.addPatchDownloaded(new IPatch( new PatchImpl(new PatchID(patchID))));
							}
                            log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: The patch added to returning resultantPatchList."+patchID);
                        }
                        catch(MalformedPatchException mpe) {
                            log.println(this, 4, "ServerPatchServiceProvider: A patch was found to be incorrectly formed "+ mpe.getMessage());
                            log.printStackTrace(this, 3, mpe);
                        }
                    }
                    catch (FileNotFoundException fnf) {
                        // Reached when the source jar cannot be opened, so nothing for this patch
                        // has been written yet.
                        if(updateSessionData) {
                            sessionData.addPatchUnavailable(new IPatch(currentPatch));
                            PatchNotAvailableException patchNotAvailable = new PatchNotAvailableException("PatchNotAvailableException","PatchNotAvailableException.MESSAGE","PatchNotAvailableException.REMEDY", 3);
                            sessionData.addPatchProException(patchNotAvailable);
                        }
						log.println(this, 4, "Patch cannot be found.  "+ patchID);
						log.println(this, 4, patchPath);
                        log.printStackTrace(this, 4, fnf);
                    }
					catch (IOException ioe) {
						log.println(this, 4, "Failed to download patch. ");
						log.printStackTrace(this, 4, ioe);
					}
				}
			}
		}
		else if (downloadDestination instanceof String) {
			String fileName = (String)downloadDestination;
            // A destination containing "%" becomes the prefix through
            // PatchServiceUtil.generateTimeStampedString() and is used as returned, with no
            // separator appended here.
            if (fileName.indexOf("%") != -1) {
                patchBundlePrefix = PatchServiceUtil.generateTimeStampedString(fileName);
            }
            else {
                // A separator is appended, so "/var/tmp/dl" becomes "/var/tmp/dl/" and later
                // yields "/var/tmp/dl/123456-05.jar".
                StringBuffer sb = new StringBuffer();
                sb.append(fileName);
                sb.append(System.getProperty("file.separator"));
                patchBundlePrefix = sb.toString();
            }

			// The prefix is stored both in patchBundlePrefix and as the download destination, and
			// both stay set after this call returns.
			this.downloadDestination = getPatchBundlePrefix();

            // Creates the destination directory and any missing parents before the first copy.
            File destination = new File(patchBundlePrefix);
            if (!destination.exists()) {
                destination.mkdirs();
            }

			byte[] buffer = new byte[BUFFER_SIZE];
			int amountDownloaded = 0;
			int temp = 0;
            String patchPath = "";

            File dest = new File(patchBundlePrefix);
            if (!dest.exists()) {
                dest.mkdirs();
            }

            String patchID = null;
            Patch currentPatch = null;
            String destinationPatchPathAndName = null;

			for (int i = 0; i < patchList.size(); i++) {
				try {
                    currentPatch = patchList.getPatchAt(i);
				}
				catch (NoSuchPatchException e) {
                    log.printStackTrace(this, 2, e);
                    continue;
				}
                try {
                    patchID = findLatestPatch(currentPatch.getPatchID().getPatchID());
                }
                catch(NoSuchPatchException nspe) {
                    log.println(this, 4, nspe.getMessage()+" "+ patchID);
                    if(updateSessionData) {
                        sessionData.addPatchUnavailable(new IPatch(currentPatch));
                        PatchNotAvailableException patchNotAvailable = new PatchNotAvailableException("PatchNotAvailableException","PatchNotAvailableException.MESSAGE","PatchNotAvailableException.REMEDY", 3);
                        sessionData.addPatchProException(patchNotAvailable);
                    }
                    continue;
                }

                // The source path comes from the resolved ID, while a missing patch was already
                // reported when findLatestPatch failed.
                patchPath = patchSourceLocation+ File.separator+ patchID+ ".jar";

				try {
                    // The jar keeps its source name, so a second download of the same ID finds
                    // this file and takes the already-present branch.
                    destinationPatchPathAndName = patchBundlePrefix+patchID+".jar";

					File downloadFile = new File(destinationPatchPathAndName);
					// An existing jar at the destination is never overwritten. It is reported as
					// already present.
					if (!downloadFile.exists()) {
                        // The source is opened before the destination file is created, and a copy
                        // that fails partway removes the destination file.
						FileInputStream fis = new FileInputStream(patchPath);

                        FileOutputStream fos = null;
                        try {
                            // Creates the empty destination file; the stream opened next writes
                            // into it.
                            downloadFile.createNewFile();
                            fos = new FileOutputStream(destinationPatchPathAndName);
                            while ((temp = fis.read(buffer)) != -1) {
                                fos.write(buffer, 0, temp);
                            }
                            fos.close();
                        }
                        catch (IOException copyFailure) {
                            // The partial output is closed before deletion. An error while closing
                            // is ignored, so the original copy failure is the one that propagates.
                            if (fos != null) {
                                try {
                                    fos.close();
                                }
                                catch (IOException closeFailure) {
                                }
                            }
                            // Removes the partly written jar and rethrows, so the outer handlers
                            // below record the patch as unavailable.
                            downloadFile.delete();
                            throw copyFailure;
                        }
                        finally {
                            // The source stream is closed on success and on failure.
                            fis.close();
                        }
                        log.println(this, 7, "FileSystemPatchServiceProvider: Transferred patch from "+ patchPath+ " to "+ destinationPatchPathAndName);

						if(updateSessionData) {
                           // Records the requested Patch object, whereas the OutputStream branch
                           // records one built from the resolved ID.
                           sessionData.addPatchDownloaded(new IPatch(currentPatch));
						}
                        log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: The patch added to returning resultantPatchList."+patchID);
					}
					else {
						if(updateSessionData) {
                            // Counted as present without comparing the existing file's size or
                            // content with the source.
                            sessionData.addPatchAlreadyPresent(new IPatch(currentPatch));
						}
					}
				}
				catch (FileNotFoundException fnf) {
					// Reached when the source jar cannot be opened, or when opening the
					// destination fails after the inner handler has deleted it.
					if(updateSessionData) {
                        sessionData.addPatchUnavailable(new IPatch(currentPatch));
                        PatchNotAvailableException patchNotAvailable = new PatchNotAvailableException("PatchNotAvailableException","PatchNotAvailableException.MESSAGE","PatchNotAvailableException.REMEDY", 3);
                        sessionData.addPatchProException(patchNotAvailable);
                    }
                    log.println(this, 4, "Patch cannot be found.  "+ patchID);
                    log.println(this, 4, patchPath);
                    log.printStackTrace(this, 4, fnf);
				}
				catch (IOException ioe) {
                    if(updateSessionData) {
                        sessionData.addPatchUnavailable(new IPatch(currentPatch));
                        PatchNotAvailableException patchNotAvailable = new PatchNotAvailableException("PatchNotAvailableException","PatchNotAvailableException.MESSAGE","PatchNotAvailableException.REMEDY", 3);
                        sessionData.addPatchProException(patchNotAvailable);
                    }
                    log.println(this, 4, FAIL_TO_DOWNLOAD);
                    log.printStackTrace(this, 4, ioe);
				}
			}
		}
		else {
			// An unsupported destination type marks the whole list unavailable in one call, with a
			// localized message, before throwing.
			if(updateSessionData) {
                sessionData.addPatchesUnavailable(patchList, msgcat.getMessage("PsUnavailablePatch", "This patch could not be found"));
                PatchNotAvailableException patchNotAvailable = new PatchNotAvailableException("PatchNotAvailableException","PatchNotAvailableException.MESSAGE","PatchNotAvailableException.REMEDY", 3);
                sessionData.addPatchProException(patchNotAvailable);
            }
			// This branch is the only one in which downloadPatches throws DownloadPatchException.
			throw new DownloadPatchException(UNKNOWN_DESTINATION_TYPE);
		}
        log.println(this, 7, "FileSystemPatchServiceProvider: downloadPatches: returning resultantPatchList.");
    }

    /**
     * Load CRL if CRL has been downloaded.
     *
     * @param   patchProProperties      properties for PatchPro
     */
    private void loadCRL(PatchProProperties patchProProperties)
    {
        // The CRL location follows the same file:-only rule as configure(), with one difference: a
        // relative path is resolved under the install directory instead of being used as is.
        String crlSourceURLStr = patchProProperties.getProperty("patchpro.security.crl.source.url");
        String keystoreLocationStr = null;
        String realPathStr = null;
        Certificate[] certificates = null;
        boolean trusted = false;

        log.println(this, 7, "crlSourceURLStr: "+ crlSourceURLStr);
        if (crlSourceURLStr == null) {
            crlSourceLocation = DEFAULT_CRL_SOURCE_LOCATION;
        }
        else {
            URL url = null;
            try {
                url = new URL(crlSourceURLStr);
                if ((url.getProtocol()).compareTo("file") == 0) {
                    realPathStr = url.getPath();
                    File file = new File(realPathStr);
                    // An absolute path is used directly. A relative one, such as the path of
                    // "file:lib/crl.jar", becomes <patchpro.installdir.ppro>/lib/crl.jar.
                    if(file.isAbsolute()) {
                        crlSourceLocation = realPathStr;
                    }
                    else {
                        StringBuffer sb = new StringBuffer();
                        sb.append(patchProProperties.getProperty("patchpro.installdir.ppro"));
                        sb.append(File.separator);
                        sb.append(realPathStr);
                        crlSourceLocation = sb.toString();
                    }
                }
                else {
                    crlSourceLocation = FileSystemPatchServiceProvider.DEFAULT_CRL_SOURCE_LOCATION;
                }
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                log.printStackTrace(this, 4, e);
                crlSourceLocation = FileSystemPatchServiceProvider.DEFAULT_CRL_SOURCE_LOCATION;
            }
        }
        log.println(this, 7, "crlSourceLocation: "+ crlSourceLocation);
        keystoreLocationStr = patchProProperties.getProperty("patchpro.security.kslocation");
        log.println(this, 7, "keystoreLocation: "+ keystoreLocationStr);
        // Without a keystore, no signer can be trusted, so loading stops and every certificate
        // keeps counting as revoked.
        if (keystoreLocationStr == null) {
            crlLoaded = false;
            log.println(this, 2, "patchpro.security.kslocation is not defined.");
            return;
        }

        File keystoreFile = new File(keystoreLocationStr);
        if (!keystoreFile.exists()) {
            crlLoaded = false;
            log.println(this, 2, keystoreLocationStr+ " does"+
                " not exist.");
            return;
        }

        FileInputStream fis = null;
        KeyStore localKeyStore = null;
        try {
            fis = new FileInputStream(keystoreLocationStr);
            // The keystore is read in JKS format through the SUN provider with a null password.
            // Any failure while loading it leaves the CRL unloaded.
            localKeyStore = KeyStore.getInstance("JKS", "SUN");
            localKeyStore.load(fis, null);
            fis = null;
        }
        catch (NoSuchAlgorithmException nsae) {
            log.println(this, 2, "Having problem"+
                " loading the keystore: "+ keystoreLocationStr);
            log.printStackTrace(this, 2, nsae);
            crlLoaded = false;
            return;
        }
        catch (NoSuchProviderException nspe) {
            log.println(this, 2, "Having problem"+
                " loading the keystore: "+ keystoreLocationStr);
            log.printStackTrace(this, 2, nspe);
            crlLoaded = false;
            return;
        }
        catch (CertificateException ce) {
            log.println(this, 2, "Having problem"+
                " loading the keystore: "+ keystoreLocationStr);
            log.printStackTrace(this, 2, ce);
            crlLoaded = false;
            return;
        }
        catch (IOException ioe) {
            log.println(this, 2, "Having problem"+
                " loading the keystore: "+ keystoreLocationStr);
            log.printStackTrace(this, 2, ioe);
            crlLoaded = false;
            return;
        }
        catch (KeyStoreException kse) {
            log.println(this, 2, "Having problem"+
                " loading the keystore: "+ keystoreLocationStr);
            log.printStackTrace(this, 2, kse);
            crlLoaded = false;
            return;
        }

        JarFile crlJarFile = null;
        try {
            // Opening with verification on makes the jar check each signed entry's digest as its
            // data is read. A mismatch then surfaces as SecurityException while crl.txt is being
            // read.
            crlJarFile = new JarFile(crlSourceLocation, true);
        }
        catch (IOException ioe) {
            log.printStackTrace(this, 2, ioe);
            crlLoaded = false;
            return;
        }

        // Only an entry named exactly crl.txt at the jar root is read. A jar without that entry
        // leaves crlLoaded unchanged from its earlier value.
        Enumeration entries = crlJarFile.entries();

        JarEntry entry = null;
        while (entries.hasMoreElements()) {
            entry = (JarEntry)entries.nextElement();
            if (entry.getName().compareTo(CRL_TEXT_FILE_NAME) == 0) {
                InputStream is = null;
                try {
                    is = crlJarFile.getInputStream(entry);
                }
                catch (IOException ioe) {
                    log.printStackTrace(this, 2,
                        ioe);
                    crlLoaded = false;
                    return;
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = "";
                try {
                    while ((line = br.readLine()) != null) {
                        // if line starts with #, it is a comment.
                        if (line.indexOf("#") == 0) {
                            log.println(this, 7, "Read comment: "+ line);
                            continue;
                        }
                        if (debug) {
                            System.out.println("Read revoked certificate: "+ line);
                        }
                        log.println(this, 7, "Read revoked certificate: "+ line);
                        // Each non-comment line is stored verbatim, including blank lines and
                        // trailing spaces. Lines are added before the signer is checked, and the
                        // table is never cleared, so entries from earlier calls stay in it.
                        certificateRevokeList.put(line, line);
                    }
                    if (br != null) {
                        br.close();
                    }
                }
                catch (SecurityException se) {
                    crlLoaded = false;
                    if (debug) {
                        System.out.println("Signature/digest check failed.");
                    }
                    log.println(this, 2, "Signature/digest check failed.");
                    log.printStackTrace(this, 2, se);
                    return;
                }
                catch (IOException ioe) {
                    log.printStackTrace(this, 2, ioe);
                    crlLoaded = false;
                    return;
                }

                // JarEntry reports its signers only after its data has been read to the end, which
                // is why this follows the read loop. An unsigned entry yields null.
                certificates = entry.getCertificates();

                if (certificates != null) {
                    String alias = null;
                    // Any one signing certificate found in the keystore is enough;
                    // getCertificateAlias() looks certificates up by equality, not by name.
                    for (int j = 0; j < certificates.length; j++) {
                        try {
                            alias = localKeyStore.getCertificateAlias(certificates[j]);
                        }
                        catch (KeyStoreException kse) {
                            log.printStackTrace(this, 2, kse);
                            crlLoaded = false;
                            return;
                        }

                        if (alias != null) {
                            trusted = true;
                        }
                        log.println(this, 7, "Signing certificate alias is: "+ alias);
                        log.println(this, 7,
                            "Cert match found in the keystore? "+ trusted);
                    }
                    // crlLoaded becomes true only here, after crl.txt has been read in full, the
                    // digest verified and a trusted signer found.
                    if (trusted) {
                        crlLoaded = true;
                    }
                    else {
                        crlLoaded = false;
                        if (debug) {
                            System.out.println("The CRL's not signed by trusted party. Stopped loading CRL.");
                        }
                        log.println(this, 2, "The CRL's not signed by trusted party. Stopped loading CRL.");
                    }
                }
                else {
                    crlLoaded = false;
                    if (debug) {
                        System.out.println("The CRL's not signed. Stopped loading CRL.");
                    }
                    log.println(this, 2, "The CRL's not signed. Stopped loading CRL.");
                }

                // A failure to close the stream is logged, but it does not change crlLoaded.
                try {
                    if (is != null) {
                        is.close();
                    }
                }
                catch (IOException ioe) {
                    log.printStackTrace(this, 2, ioe);
                    return;
                }
            }
        }
    }

    /**
     * Return the given patch id unchanged.
     *
     * @param   patchID the name of the patch.
     * @return          the same patch name.
     */
    public String findExactPatch(String patchID)
	{
        // No existence check is made, so the ID comes back even when no jar for it exists.
        return patchID;
    }

    /**
     * Find and return a patch in the patch server.
     *
     * @param patchID the name of the patch to be found.
     * @return        the name of the patch found in the patch server.
     * @exception     NoSuchPatchException thrown when the patch cannot be found.
     */
    public String findLatestPatch(String patchID)
        throws NoSuchPatchException
    {
        // Example: for "123456-05", the increment of 0 rebuilds "123456-05", which equals
        // latestPatchID, so the loop is skipped. The method then returns "123456-05" if
        // /source/123456-05.jar has nonzero length, and throws NoSuchPatchException otherwise.
        log.println(this, 7, "Entered FileSystemPatchServiceProvider.findLatestPatch()");
        int increment = 0;
        String version = "";
        String latestPatchID = patchID;
        // The loop below runs only when this rebuilt ID differs from the input, for example when
        // the last two characters do not parse and parseRev yields 0, turning "ab-xy" into
        // "ab-00".
        String nextRevPatchId = getNextRevPatch(patchID, increment);
        boolean patchFound = false;

        // Each pass either accepts a candidate whose jar exists, resets to the original ID once
        // revision 00 is reached, or steps one revision lower. Either of the first two ends the
        // loop.
        while(!patchFound && (nextRevPatchId.compareTo(latestPatchID) != 0)) {
            if (patchExists(nextRevPatchId) != 0) {
                log.println(this, 7,
                    " FileSystemPatchServiceProvider.findLatestPatch():"+
                    " newer revision of the patch exists.");
                patchFound = true;
                latestPatchID = nextRevPatchId;
            }
            else if (parseRev(nextRevPatchId) == 0) {
                nextRevPatchId = patchID;
            }
            else {
                log.println(this, 7,
                    " Entered FileSystemPatchServiceProvider.findLatestPatch():"+
                    " newer revision of the patch does not exist.");
                nextRevPatchId = getNextRevPatch(nextRevPatchId, -1);
            }
        }

        // Only reached without a found candidate when the candidate is the original ID, so a
        // missing or empty original jar means failure.
        if ((nextRevPatchId.compareTo(patchID) == 0) && (patchExists(nextRevPatchId) == 0)) {
            throw new NoSuchPatchException(PATCH_NOT_FOUND);
        }

        log.println(this, 7,
            "FileSystemPatchServiceProvider.findLatestPatch(): Latest patch is: "+ nextRevPatchId);

        return nextRevPatchId;
    }

    /**
     * Determine if patch exists in the patch server.
     *
     * @param   patchID patch's id.
     * @return      file size if the patch exists. 0 otherwise.
     */
    private long patchExists(String patchID)
    {
        // File.length() returns 0 for a path that does not exist, so a missing jar and an empty
        // jar both count as not existing.
        StringBuffer sb = new StringBuffer();
        sb.append(patchSourceLocation);
        sb.append(File.separator);
        sb.append(patchID);
        sb.append(".jar");
        String patchPath = sb.toString();
        return (new File(patchPath).length());
    }

    private boolean isWithinDirectory(String baseDir, File file) {
	try {
	    // Canonical paths resolve "." and ".." and symbolic links, so a path like "/tmp/Misc/../x"
	    // is compared as "/tmp/x".
	    String base = new File(baseDir).getCanonicalPath();
	    // The trailing separator stops a sibling such as "/tmp/Misc2" from matching the base
	    // "/tmp/Misc/". It also means the base directory itself does not count as inside.
	    if (!base.endsWith(File.separator)) {
		base = base + File.separator;
	    }
	    return file.getCanonicalPath().startsWith(base);
	}
	catch (IOException e) {
	    // When either path cannot be canonicalized, the file is treated as outside.
	    return false;
	}
    }

    /**
     * Return a downrev patch given an original patch name and an increment.
     *
     * @param   baseRevPatch    the base patch.
     * @param   increment       which downrev to get.

     * @return      the latest and downrev patch's revision
     */
    private String getNextRevPatch(String baseRevPatch, int increment)
    {
        // Replaces the last two characters with the revision plus the increment, for example
        // "123456-05" with -1 becoming "123456-04".
        int oldRev = parseRev(baseRevPatch);
        // The remainder keeps sums from 0 to 99 within two digits and wraps 100, as in 99 + 1, to
        // 0 and so "00".
        int newRev = (oldRev + increment)%100;
        baseRevPatch = baseRevPatch.substring(0, baseRevPatch.length()-2);
        StringBuffer sb = new StringBuffer();
        sb.append(baseRevPatch);
        // Pads single-digit revisions, so 4 becomes "04" and the ID keeps its length.
        if (newRev < 10) {
            sb.append("0");
            sb.append(String.valueOf(newRev));
        }
        else {
            sb.append(String.valueOf(newRev));
        }
        baseRevPatch = sb.toString();
        return baseRevPatch;
    }

    /**
     * Parse the revision from a patch id.
     *
     * @param   baseRevPatchId
     * @return          revision patch id
     */
    private int parseRev(String baseRevPatchId)
    {
        int idLength = baseRevPatchId.length();
        // The revision is the last two characters, so "123456-05" gives "05", which is 5. An ID
        // shorter than two characters makes substring throw.
        String revString = baseRevPatchId.substring(idLength-2, idLength);
        int revision = 0;
        try {
            revision = Integer.parseInt(revString);
        }
        catch (NumberFormatException nfe) {
            // Unparsable revision text counts as revision 0, which findLatestPatch treats as the
            // lowest revision.
            revision = 0;
        }
        return revision;
    }

    /**
     * Maps a database name x to "Misc/x.zip" with the platform separator, relative to the patch
     * source.
     */
    private String mapDBName2DBFileName(String dbName) {
	StringBuffer dbFileName = new StringBuffer();

        dbFileName.append("Misc");
        dbFileName.append(File.separator);
        dbFileName.append(dbName);
        dbFileName.append(".zip");

	return dbFileName.toString();
    }

    /**
     * Maps a detectors name x to "Misc/x.jar" with the platform separator, relative to the patch
     * source.
     */
    private String mapDetectorsName2DetectorsFileName(String detectorsName) {
	StringBuffer detectorsFileName = new StringBuffer();

        detectorsFileName.append("Misc");
        detectorsFileName.append(File.separator);
        detectorsFileName.append(detectorsName);
        detectorsFileName.append(".jar");

	return detectorsFileName.toString();
    }
}
