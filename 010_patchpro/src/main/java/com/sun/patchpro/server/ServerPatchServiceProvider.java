/*
 * Fetches patch bundles and supporting files from a configured patch server by POST, keeps them in
 * per-kind cache directories, and reports progress and failures to registered listeners and to an
 * optional SessionData. The constructor reads PatchProProperties once to fix the server URL, cache
 * mode, proxy settings and signature-checking setup, and sets several JVM-wide system properties.
 * downloadPatches then either talks to the server or, when a dry-run connection fails, checks jars
 * already on disk. The online path checks the signing certificate, splits the list into segments
 * and lets requestDownload cut each response body into jars that are written to a temporary file,
 * checked and renamed.
 */
package com.sun.patchpro.server;

import javax.net.ssl.HttpsURLConnection;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.BadHttpResponseException;
import com.sun.patchpro.model.CancelManager;
import com.sun.patchpro.model.DownloadPatchEvent;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.InvalidPatchDownloadDirectoryException;
import com.sun.patchpro.model.PatchDownloadDirectoryAccessException;
import com.sun.patchpro.model.PatchDownloadIOException;
import com.sun.patchpro.model.PatchDownloadResponseException;
import com.sun.patchpro.model.PatchNotAvailableException;
import com.sun.patchpro.model.PatchNotFoundException;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchProRuntimeException;
import com.sun.patchpro.model.PatchSignatureValidationException;
import com.sun.patchpro.model.ServerConnectionException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchBundleInfo;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.security.ManifestFileNotFoundException;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.NotSignedByKnownCertificateException;
import com.sun.patchpro.security.SSLTunnelSocketFactory;
import com.sun.patchpro.security.SignatureCheckFailedException;
import com.sun.patchpro.security.SignatureValidationException;
import com.sun.patchpro.security.SignatureValidationUtil;
import com.sun.patchpro.util.CachingDownloader;
import com.sun.patchpro.util.CannotReservePatchException;
import com.sun.patchpro.util.ConfigException;
import com.sun.patchpro.util.Downloader;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServerPatchServiceProvider implements PatchServiceProvider {

    /**
     * Shared patch info with an empty PatchProperties, attached to every PatchImpl that
     * performValidationOnDownloadedPatches records as already present, because those entries are
     * built from a bare ID rather than taken from the caller's list.
     */
    PatchInfoImpl genPatchInfo = null;

    /**
     * Order matters here: log is assigned before configure because configure logs through it, and
     * the signature utility is obtained before the URL step because an https source uses its
     * keystore location as the trust store. Reason codes thrown: 2 when no keystore or signing
     * certificate is available, 3 when no source URL is configured, 8 when an authenticated source
     * URL is malformed.
     */
    public ServerPatchServiceProvider() throws ServerPatchServiceProviderException, PatchProException {
	properties = PatchProProperties.getInstance();
	debug = properties.getProperty("patchpro.debug", "false").equals("true");
	// internalStatus gates every printTaggedMessage output, so STATUS lines are printed only when
	// patchpro.internal.statustags is exactly "true".
	internalStatus = properties.getProperty("patchpro.internal.statustags", "false").compareTo("true") == 0;
	log = PatchProLog.getInstance();
	listeners = new Vector();
	configure(properties);
	msgcat = new LocalizedMessages(properties.getLocale());
	// When this is false validationUtil, keystoreLocation and signingCertAlias stay null;
	// validatePatchBundle is only reached from code that also tests downloadAuthenticate.
	downloadAuthenticate = properties.downloadAuthenticationRequired();
	if (downloadAuthenticate) {
	    try {
		// keystoreLocation and signingCertAlias taken here are later read by getCertSerialNumber
		// for the revocation check and, for an https source, installed as the JVM trust store.
		validationUtil = SignatureValidationUtil.getValidationUtility(properties, validationUtil);
		keystoreLocation = validationUtil.getKeystoreLocation();
		signingCertAlias = validationUtil.getCertificateAlias();
	    } catch (NoKeystorePresentException nkpe) {
		String logMsg = "Failed to create the signature valiation utility. " + nkpe.getMessage();
		log.printStackTrace(this, 2, nkpe);
		log.println(this, 3, logMsg);
		dispatchFailedEvent(PatchProLog.createMessage(2, FAILED_TO_CREATE_VALIDATION_UTIL));
		throw new ServerPatchServiceProviderException(2);
	    } catch (NoSigningCertException nsce) {
		String logMsg = "Failed to create the signature valiation utility. " + nsce.getMessage();
		log.printStackTrace(this, 2, nsce);
		log.println(this, 3, logMsg);
		dispatchFailedEvent(PatchProLog.createMessage(2, FAILED_TO_CREATE_VALIDATION_UTIL));
		throw new ServerPatchServiceProviderException(2);
	    }
	    // debug is re-read from patchpro.debug.default here, replacing the value taken from
	    // patchpro.debug for the rest of the object's life.
	    debug = properties.getProperty("patchpro.debug.default", "false").equals("true");
	}
	// The property value is dereferenced directly, so patchpro.ispatchserver must be present in
	// the properties.
	isPatchServer = properties.getProperty("patchpro.ispatchserver").equals("true");
	String source;
	// A patch server reads its upstream from patchsvr.source.0.url and may turn caching off
	// through patchsvr.use.cache; a client reads patchpro.patch.source and keeps useCache at its
	// default of true.
	if (isPatchServer) {
	    source = "patchsvr.source.0.url";
	    useCache = properties.getProperty("patchsvr.use.cache").equals("true");
	} else
	    source = "patchpro.patch.source";
	serverURLString = properties.getProperty(source);
	log.println(this, 7, "patchsvr.source.0.url: " + serverURLString);
	log.println(this, 7, "serverURLString: " + serverURLString);
	log.println(this, 7, "isPatchServer: " + isPatchServer);
	if (serverURLString == null) {
	    log.println(this, 2, "patchpro.patch.source is not specified.");
	    throw new ServerPatchServiceProviderException(3);
	}
	serverURL = null;
	// Without download authentication the server URL is a file: URL of the root separator;
	// connectingServer cannot write to it, so downloads fall through to checking jars already on
	// disk, and this URL still becomes part of every cache file name.
	if (!downloadAuthenticate) {
	    try {
		serverURL = new URL("file:" + File.separator);
	    } catch (MalformedURLException malfurle) {
		log.printStackTrace(this, 2, malfurle);
	    }
	} else {
	    // The https test runs first because an https URL also starts with "http". Both system
	    // properties set here are JVM-wide and affect every later connection in the process; the
	    // trust store is the same keystore that holds the signing certificate.
	    if (serverURLString.indexOf("https") == 0) {
		log.println(this, 7, "This server is SSL-enabled.  " + serverURLString);
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		System.setProperty("javax.net.ssl.trustStore", keystoreLocation);
	    } else if (serverURLString.indexOf("http") == 0)
		log.println(this, 7, "This server is not SSL-enabled.  " + serverURLString);
	    try {
		serverURL = new URL(serverURLString);
	    } catch (MalformedURLException malfurle) {
		log.printStackTrace(this, 2, malfurle);
		throw new ServerPatchServiceProviderException(8);
	    }
	}
	// Proxy authentication is installed only when both user and password are non-empty, and
	// Authenticator.setDefault is process-wide; performDownloadPatches repeats the same four-part
	// test before calling resetRetryAttempts, so serverProxyAuthenticator is set whenever that
	// call is reached.
	if (proxyUser != null && proxyUser.compareTo("") != 0 && proxyPasswd != null && proxyPasswd.compareTo("") != 0) {
	    serverProxyAuthenticator = new ServerProxyAuthenticator(proxyUser, proxyPasswd);
	    Authenticator.setDefault(serverProxyAuthenticator);
	}

	// Host and port go into the standard JVM proxy properties for both schemes only when both are
	// non-empty; isCertificateRevoked and connectingServer read the https pair back to decide
	// whether to tunnel through SSLTunnelSocketFactory.
	if (!proxySvrCliHost.equals("") && !proxySvrCliPort.equals(""))
	{
	    System.setProperty("https.proxyHost", proxySvrCliHost);
	    System.setProperty("https.proxyPort", proxySvrCliPort);
	    System.setProperty("http.proxyHost", proxySvrCliHost);
	    System.setProperty("http.proxyPort", proxySvrCliPort);
	}

	genPatchInfo = new PatchInfoImpl();
	genPatchInfo.setProperties(new PatchProperties(""));
    }

    /**
     * Directory prefix chosen by the most recent downloadPatches call, ending in a separator;
     * empty until the first call.
     */
    public String getPatchBundlePrefix() {
	return patchBundlePrefix;
    }

    /**
     * Registered listeners receive the progress, done and failed events from every download
     * operation on this provider, in registration order.
     */
    public void addDownloadPatchListener(DownloadPatchListener l) {
	synchronized (listeners) {
	    listeners.addElement(l);
	}
    }

    public void removeDownloadPatchListener(DownloadPatchListener l) {
	synchronized (listeners) {
	    listeners.removeElement(l);
	}
    }

    /**
     * Reads the account and proxy credentials and the proxy host and port, each defaulting to
     * empty, and the entitlement name, defaulting to "entitlement", which becomes both a cache
     * subdirectory and the stem of the entitlement cache file name. Calling it again later only
     * changes these fields, not the system properties or authenticator the constructor already
     * installed.
     */
    public void configure(PatchProProperties properties) {
	sunSolveUser = properties.getProperty("patchpro.sun.user", "");
	sunSolvePasswd = properties.getProperty("patchpro.sun.passwd", "");
	proxyUser = properties.getProperty("patchpro.proxy.user", "");
	proxyPasswd = properties.getProperty("patchpro.proxy.passwd", "");
	entitlement_name = properties.getProperty("patchpro.entitlement.name", "entitlement");
	proxySvrCliHost = properties.getProperty("patchpro.proxy.host", "");
	proxySvrCliPort = properties.getProperty("patchpro.proxy.port", "");
	if(debug){
	    System.out.println("Effective proxy host : \"" + proxySvrCliHost + "\"");
	    System.out.println("Effective proxy port : \"" + proxySvrCliPort + "\"");
	    System.out.println("Effective proxy user : \"" + proxyUser + "\"");
	}
	// Passwords are written to the log only as asterisks; user names and proxy endpoints appear in
	// clear.
	log.println(this, 7, "SunSolve user: " + sunSolveUser + "\tpasswd: ********");
	log.println(this, 7, "Proxy user: " + proxyUser + "\tproxyPasswd: ********");
	log.println(this, 7, "Proxy host for LPS and Client is: " + proxySvrCliHost);
	log.println(this, 7, "Proxy port for LPS and client is: " + proxySvrCliPort);
    }

    public File downloadPatchDB(String target)
    	    throws DownloadPatchDBException, NotSupportedException, PatchProException {
	// The patch server (PatchProServerServlet) serves the database by name through its
	// "downloadPatchDB" action; it has no "getFile" action for "Database/<name>.zip".
	return downloadOldPatchDB(target);
    }

    /**
     * A null or empty name falls back to "patchprodb". The cache tag is lowercase "database",
     * which getCacheDirectory does not map, so on a client the file lands in the cache root itself
     * and on a patch server in Misc, unlike downloadDatabaseFile, which uses "Database".
     */
    public File downloadOldPatchDB(String dbname)
    	    throws DownloadPatchDBException, NotSupportedException, PatchProException {
	if (dbname == null || dbname.equals(""))
	    dbname = "patchprodb";
	if (debug)
	    System.out.println("... ServerPatchServiceProvider.downloadOldPatchDB: ARG databaseName is " + dbname);
	// The returned path is the cache location whether or not anything was fetched; with useCache
	// false, downloadFile transfers nothing and the file may be absent.
	File patchDBFile = getCacheFile(dbname, "database");
	downloadFile(dbname, patchDBFile, "downloadPatchDB", "database");
	if (debug)
	    System.out.println("... ... ... Download of database file should be successful");
	return patchDBFile;
    }

    /**
     * Readme files are requested through the server's getFile action and stored under the ReadMe
     * subdirectory of the cache.
     */
    public File downloadReadMeFile(String readMeFileName)
    	    throws DownloadDocumentFileException, NotSupportedException, PatchProException {
	if (debug)
	    System.out.println("... ServerPatchServiceProvider.downloadReadMeFile: ARG readMeName is " + readMeFileName);
	File readMeFile = getReadMeCacheFile(readMeFileName);
	if (debug)
	    System.out.println("... ... ...  Path to cached readme file is : " + readMeFile.getAbsolutePath());
	downloadFile(readMeFileName, readMeFile, "getFile", "readme");
	if (debug)
	    System.out.println("... ... ... Download of readme file should be successful");
	return readMeFile;
    }

    public File downloadCategoryFile(String categoryFileName)
    	    throws DownloadDocumentFileException, NotSupportedException, PatchProException {
	String cateType = "";
	if (debug)
	    System.out.println("... ServerPatchServiceProvider.downloadCategoryFile: ARG categoryName is " + categoryFileName);
	// The "category" tag selects the category subdirectory and also forms the cache-age property
	// keys read in downloadFile, for example patchpro.cache.old.age.days.category on a client.
	File categoryFile = getCacheFile(categoryFileName, "category");
	if (debug)
	    System.out.println("... ... ...  Path to cached category file is : " + categoryFile.getAbsolutePath());
	downloadFile(categoryFileName, categoryFile, "getFile", "category");
	if (debug)
	    System.out.println("... ... ... Download of category file should be successful");
	return categoryFile;
    }

    public File downloadCollectionFile(String collectionFileName)
    	    throws DownloadDocumentFileException, NotSupportedException, PatchProException {
	String target = collectionFileName;
	if (debug)
	    System.out.println("... ServerPatchServiceProvider.downloadCollectionFile: ARG collectionName is " + target);
	// The "collection" tag picks the collection subdirectory and the collection cache-age keys in
	// the same way.
	File colFile = getCacheFile(target, "collection");
	if (debug)
	    System.out.println("... ... ...  Path to cached collection file is : " + colFile.getAbsolutePath());
	downloadFile(target, colFile, "getFile", "collection");
	if (debug)
	    System.out.println("... ... ... Download of collection file should be successful");
	return colFile;
    }

    public File downloadDatabaseFile(String databaseName)
    	    throws DownloadDocumentFileException, NotSupportedException, PatchProException {
	String target = databaseName;
	if (debug)
	    System.out.println("... ServerPatchServiceProvider.downloadDatabaseFile: ARG databaseName is " + target);
	// Capital-D "Database" separates these files from the lowercase "database" tag of
	// downloadOldPatchDB, both in the directory used and in the cache-age property keys.
	File dbFile = getCacheFile(target, "Database");
	if (debug)
	    System.out.println("... ... ...  Path to cached collection file is : " + dbFile.getAbsolutePath());
	downloadFile(target, dbFile, "getFile", "Database");
	if (debug)
	    System.out.println("... ... ... Download of Database file should be successful");
	return dbFile;
    }

    /**
     * These getters only compute the cache path and never download, so callers can test for an
     * existing copy without contacting the server.
     */
    public File getDetectorCacheFile(String filename) throws ConfigException {
	return getCacheFile(filename, "detectors");
    }

    public File getReadMeCacheFile(String filename) throws ConfigException {
	return getCacheFile(filename, "readme");
    }

    public File getCollectionCacheFile(String filename) throws ConfigException {
	return getCacheFile(filename, "collection");
    }

    public File getCategoryCacheFile(String filename) throws ConfigException {
	return getCacheFile(filename, "category");
    }

    public File downloadRealizationDetectors(String detectorFileName)
    	    throws DownloadRealizationException, NotSupportedException, PatchProException {
	// A null or empty name falls back to "pprodetectors"; "detectors" is an unmapped tag, so the
	// file goes to the cache root on a client and to Misc on a patch server.
	if (detectorFileName == null || detectorFileName.equals(""))
	    detectorFileName = "pprodetectors";
	File detectorCacheFile = getCacheFile(detectorFileName, "detectors");
	downloadFile(detectorFileName, detectorCacheFile, "downloadRealizationDetectors", "detectors");
	return detectorCacheFile;
    }

    /**
     * Resets progress for a new run: totalIncrements becomes the patch count and percentProgress
     * starts at zero; getProgress returns null until this has run once.
     */
    private void initProgress(int numPatches) {
	totalIncrements = numPatches;
	increments = 0;
	percentProgress = new Percentage(0);
    }

    /**
     * Adds num steps, clamps them to the total and converts to a whole percent. Example: total 25,
     * increments 24, num 3 gives 27, clamped to 25, so 25/25*100 = 100. Once the total is reached
     * further calls send no event; with a total of 0 the guard is false from the start, so no
     * division by zero happens.
     */
    private void incrementProgress(int num) {
	if (increments < totalIncrements) {
	    increments += num;
	    if (increments > totalIncrements)
		increments = totalIncrements;
	    int precisePercent = (int) ((float) increments / (float) totalIncrements * 100.0);
	    try {
		// A NumberFormatException from setPercentage is swallowed so the progress event below is
		// still dispatched.
		percentProgress.setPercentage(precisePercent);
	    } catch (NumberFormatException _ex) {
	    }
	    dispatchProgressEvent(msgcat.getMessage("progress.message.downloading", "Downloading updates"));
	}
    }

    /**
     * Builds one flat file name from the whole URL-encoded string serverURL + "/" + name + tail,
     * so the server URL is part of the cache key and colons and slashes become %3A and %2F. The
     * optional tail comes from patchpro.cache.<tag>.tail. A relative cache directory is rejected
     * with ConfigException before any name is built.
     */
    private File getCacheFile(String filename, String cacheTag) throws ConfigException {
	String fileTail = properties.getProperty("patchpro.cache." + cacheTag + ".tail", "");
	if (fileTail == null)
	    fileTail = "";
	File cacheDir = getCacheDirectory(isPatchServer, cacheTag);
	if (!cacheDir.isAbsolute())
	    throw new ConfigException(cacheDir + " is not an absolute path");
	File cacheFile = new File(cacheDir, URLEncoder.encode(serverURL + "/" + filename + fileTail));
	log.println(this, 7, "cacheFile is: " + cacheFile);
	return cacheFile;
    }

    /**
     * Example: on a client with the default root, tag "readme" gives <root>/ReadMe, while tag
     * "detectors" gives the root itself because the trailing separator is dropped by File; on a
     * patch server "detectors" gives <root>/Misc. The entitlement test compares against
     * entitlement_name, so changing that property moves the directory as well.
     */
    private File getCacheDirectory(boolean isPatchServer, String cacheTag) {
	File theCacheDir = null;
	String patch_cache_location = "";
	String target = null;
	if (isPatchServer)
	    patch_cache_location = properties.getProperty("patchsvr.cache.location", File.separator + "var" + File.separator + "sadm" + File.separator + "spool" + File.separator + "patchsvr");
	else
	    patch_cache_location = properties.getProperty("patchpro.cache.directory", File.separator + "var" + File.separator + "sadm" + File.separator + "spool" + File.separator + "cache");
	target = patch_cache_location + File.separator;
	if (cacheTag.compareTo("readme") == 0)
	    target = target + "ReadMe";
	else if (cacheTag.compareTo("collection") == 0)
	    target = target + "collection";
	else if (cacheTag.compareTo("category") == 0)
	    target = target + "category";
	else if (cacheTag.compareTo("Database") == 0)
	    target = target + "Database";
	else if (cacheTag.compareTo(entitlement_name) == 0)
	    target = target + entitlement_name;
	else if (isPatchServer)
	    target = target + "Misc";
	theCacheDir = new File(target);
	return theCacheDir;
    }

    /**
     * Makes sure the cache file's parent exists, then, only when useCache is true, asks a
     * CachingDownloader for a valid copy by posting action=<dgName>&name=<encoded
     * name>&version=2.1. Age limits come from per-tag properties with different key patterns on
     * server and client, both defaulting to 2 days; a non-integer value throws
     * NumberFormatException.
     */
    private void downloadFile(String remoteFileName, File localCacheFile, String dgName, String configTag)
    	    throws PatchProException {
	localCacheFile.getParentFile().mkdirs();
	if (debug) {
	    System.out.println("... ServerPatchServiceProvider.downloadFile arguments");
	    System.out.println("... \tname : " + remoteFileName);
	    System.out.println("... \tpath to cache file  : " + localCacheFile.getAbsolutePath());
	    System.out.println("...    action : " + dgName);
	    System.out.println("...    propKey : " + configTag);
	}
	if (useCache) {
	    if (debug)
		System.out.println("... ... ... useCache is true. Thus, proceed to download");
	    int validTime = 0;
	    int maxAgeInDays = 0;
	    if (isPatchServer) {
		// Example for configTag "readme": a patch server reads patchsvr.readme.cache.old.age and
		// patchsvr.readme.cache.dead.age, while a client reads patchpro.cache.old.age.days.readme
		// and patchpro.cache.dead.age.days.readme.
		validTime = Integer.parseInt(properties.getProperty("patchsvr." + configTag + ".cache.old.age", "2"));
		maxAgeInDays = Integer.parseInt(properties.getProperty("patchsvr." + configTag + ".cache.dead.age", "2"));
		if (debug)
		    System.out.println("... ... ... is a PatchServer : " + validTime + "," + maxAgeInDays);
	    } else {
		validTime = Integer.parseInt(properties.getProperty("patchpro.cache.old.age.days." + configTag, "2"));
		maxAgeInDays = Integer.parseInt(properties.getProperty("patchpro.cache.dead.age.days." + configTag, "2"));
		if (debug)
		    System.out.println("... ... ... is not a PatchServer : " + validTime + "," + maxAgeInDays);
	    }
	    // Only change the entitlement cache time parameters if they
	    // exceed two weeks.
	    if (configTag.equals("entitlement")) {
		// Example: configured ages of 30 and 20 days both become 14; values of 14 or less pass
		// through unchanged.
		if (validTime > 14)
		    validTime = 14;
		if (maxAgeInDays > 14)
		    maxAgeInDays = 14;
		if (debug)
		    System.out.println("oldAge and deadAge are now:  " + validTime + "," + maxAgeInDays);
	    }
	    String postString = "action=" + dgName + "&name=" + URLEncoder.encode(remoteFileName) + "&version=2.1";
	    if (debug)
		System.out.println("... ... ... POST String : " + postString);
	    log.println(this, 7, "POST String: " + postString);
	    // Cached-file requests are always made without password authentication, unlike patch
	    // downloads, which send the configured account credentials.
	    boolean passwordAuthenticationRequired = false;
	    String user = "";
	    String password = "";

	    CachingDownloader requester;
	    try {
		requester = new CachingDownloader(remoteFileName, serverURL, postString, passwordAuthenticationRequired,
			  user, password, localCacheFile, CachingDownloader.days(validTime),
			  CachingDownloader.days(maxAgeInDays), false);
	    } catch (FileNotFoundException fnfe) {
		log.printStackTrace(this, 3, fnfe);
		// A FileNotFoundException is rewrapped with a message naming the file and the server URL;
		// any other IOException while building the downloader is wrapped unchanged.
		throw new PatchProException(new FileNotFoundException(remoteFileName + ": not found at " + serverURL));
	    } catch (IOException ioe) {
		String warnMsg = "ServerPatchServiceProvider.downloadFile: Unable to create " + "cache downloader.";
		log.println(this, 3, warnMsg);
		log.printStackTrace(this, 3, ioe);
		throw new PatchProException(ioe);
	    }

	    try {
		if (debug)
		    System.out.println("... ... ... Calling downloader.getValidCache");
		// getValidCache performs any transfer; an IOException here is logged with the target path
		// and rethrown wrapped in PatchProException.
		requester.getValidCache();
		if (debug)
		    System.out.println("... ... ... Returning from downloader.getValidCache");
	    } catch (IOException ioe) {
		String warnMsg = "ServerPatchServiceProvider.downloadFile: Unable to download to " + localCacheFile.getPath() + ".";
		log.println(this, 3, warnMsg);
		throw new PatchProException(ioe);
	    }
	} else {
	    if (debug)
		System.out.println("... ... ... useCache is false. Download not necessary.");
	}
    }

    /**
     * A null systemData becomes empty and is posted as the name for the getEntitlement action; the
     * cache file name depends only on the role, so successive calls share one file.
     */
    public File downloadEntitlementFile(String systemData)
    	    throws DownloadEntitlementFileException, NotSupportedException, PatchProException {
	if (systemData == null)
	    systemData = "";
	File entCacheFile = getEntitlementCacheFile(systemData);
	downloadFile(systemData, entCacheFile, "getEntitlement", "entitlement");
	return entCacheFile;
    }

    /**
     * fileName is not used. Example: with the default entitlement name a client gets the file
     * "entitlement_client" (URL-encoded with the server URL) under the entitlement subdirectory, a
     * patch server "entitlement_lps".
     */
    public File getEntitlementCacheFile(String fileName) throws ConfigException {
	if (isPatchServer)
	    return getCacheFile(entitlement_name + "_lps", entitlement_name);
	else
	    return getCacheFile(entitlement_name + "_client", entitlement_name);
    }

    /**
     * When caching is on, downloads the list first, ignoring DownloadPatchException and
     * NotSupportedException but letting other PatchProException propagate. Then reports each patch
     * with its jar size, or -1 when the jar is missing or empty. On a patch server the jars are
     * looked up in <patchsvr.cache.location>/Patches.
     */
    public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList pl) throws PatchProException {
	PatchBundleInfo patchBundlesInfo[] = null;
	String patchjardir = "";

	if (isPatchServer)
	    patchjardir = properties.getProperty("patchsvr.cache.location") + File.separator + "Patches";
	else
	    patchjardir = properties.getProperty("patchpro.download.directory");

	if (useCache) {
	    try {
	    	this.downloadPatches(pl, patchjardir);
	    } catch (DownloadPatchException _ex) {
	    } catch (NotSupportedException _ex) {
	    }
	}

	long downloadedPatchSize = 0;
	// This array is replaced below; entries are collected in the Vector, so patches whose
	// getPatchAt fails are skipped and shorten the result.
	patchBundlesInfo = new PatchBundleInfo[pl.size()];
	Vector tmppatchBundlesInfo = new Vector(pl.size());
	for (int i = 0; i < pl.size(); i++) {
	    Patch p;
	    try {
	    	p = pl.getPatchAt(i);
	    } catch (NoSuchPatchException _ex) {
	    	log.printStackTrace(this, 2, _ex);
	    	continue;
	    }
	    String curPatchID = p.getPatchID().getPatchID();
	    // For each patch in the PatchList, check to see if it exists (and therefore has been downloaded or cached).
	    downloadedPatchSize = patchExists(patchjardir, curPatchID);
	    if (downloadedPatchSize > 0) {
		tmppatchBundlesInfo.addElement(new PatchBundleInfo(curPatchID, curPatchID + ".jar", downloadedPatchSize));
	    } else {
		tmppatchBundlesInfo.addElement(new PatchBundleInfo(curPatchID, curPatchID + ".jar", -1L));
	    }
	}
	Object tmpObjArray[] = tmppatchBundlesInfo.toArray();
	patchBundlesInfo = new PatchBundleInfo[tmpObjArray.length];
	for (int i = 0; i < tmpObjArray.length; i++) {
	    patchBundlesInfo[i] = (PatchBundleInfo) tmpObjArray[i];
	}
	return patchBundlesInfo;
    }

    public Object getDownloadDestination() {
    	return getPatchBundlePrefix();
    }

    /**
     * Posts action=isCertificateRevoked&serialNumber=<encoded> to serverURL. Returns true for any
     * HTTP status other than 200, including -1 when the status cannot be read, and for a
     * patchproServiceCompletionCode header of 200, which is also the default when the header is
     * absent. Returns false when the connection or POST body cannot be written, or when the header
     * has any other value.
     */
    public boolean isCertificateRevoked(String serialNumber)
    	    throws NotSupportedException {
	StringBuffer revokedSerialNumbers = new StringBuffer();
	StringBuffer postString = new StringBuffer();

	postString.append("action=isCertificateRevoked");
	postString.append("&serialNumber=").append(URLEncoder.encode(serialNumber));
	log.println(this, 7, "CRL checking post string: " + postString);

	URLConnection serverConnection = null;

	try {
	    serverConnection = serverURL.openConnection();
	    // HTTPS connections behind a proxy are tunnelled through SSLTunnelSocketFactory using the
	    // proxy pair the constructor stored in system properties; plain HTTP connections use the
	    // JVM proxy properties directly.
	    if (serverConnection instanceof HttpsURLConnection) {
		String host = System.getProperty("https.proxyHost");
		String port = System.getProperty("https.proxyPort");
		if (host != null && port != null && host.length() > 0 && port.length() > 0)
		{// Running behind a firewall, must tunnel
		    ((HttpsURLConnection) serverConnection).setSSLSocketFactory(new SSLTunnelSocketFactory(host, port));
		}
	    }
	    serverConnection.setDoOutput(true);
	    PrintWriter out = new PrintWriter(serverConnection.getOutputStream());
	    out.print(postString);
	    out.close();
	} catch (IOException ioe) {
	    log.printStackTrace(this, 2, ioe);
	    return false;
	}

	int responseCode = -1;
	try {
	    // The cast requires an HTTP or HTTPS connection; a failed status read leaves responseCode
	    // at -1, which the check below treats as revoked.
	    responseCode = ((HttpURLConnection) serverConnection).getResponseCode();
	} catch (IOException ioe) {
	    log.printStackTrace(this, 2, ioe);
	}

	if (responseCode != 200) {
	    String errMessage = httpResponseCode2Str(responseCode);
	    log.println(this, 2, errMessage);
	    return true;
	}

	int dispositionCode = serverConnection.getHeaderFieldInt("patchproServiceCompletionCode", 200);
	if (dispositionCode == 200) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * 
     * @param p PatchList
     * @param dest Object
     */
    public void downloadPatches(PatchList p, Object dest)
    	    throws DownloadPatchException, NotSupportedException, PatchProException {
	// Form without session data; the overload recomputes updateSessionData from its null argument.
	updateSessionData = false;
	downloadPatches(p, dest, (SessionData) null);
    }

    /**
     * Entry point for patch downloads. An empty list only sends a done event. Otherwise the
     * dry-run connection chooses between downloading and validating local jars; online use
     * requires a readable signing certificate that is not reported revoked (reason codes 5 and 6).
     * dest picks the directory, where a '%' triggers a timestamped name, and an OutputStream dest
     * finally receives the jars.
     */
    public void downloadPatches(PatchList origPatchList, Object dest, SessionData sessionData)
    	    throws DownloadPatchException, NotSupportedException, PatchProException {
	updateSessionData = (sessionData != null);
	if (origPatchList == null || origPatchList.size() <= 0) {
	    dispatchDoneEvent(PatchProLog.createMessage(7, "Patch download is done."));
	    return;
	}

	// Use the session's properties when available
	if (sessionData != null)
	    properties = sessionData.getProperties();
	else
	    properties = PatchProProperties.getInstance();

	boolean networkconnected = false;

	// A failed dry run is not an error: the request continues with jars already in the download
	// directory and is validated locally.
	if (connectingServer()) {
	    networkconnected = true;
	    int numPatchesToDownload = origPatchList.size();
	    log.println(this, 7, "Network connected.");
	    try {
		// Any failure to load the keystore or find the alias yields null here, which ends the
		// request with reason 5 before revocation is queried.
		String signingCertSN = getCertSerialNumber(keystoreLocation, signingCertAlias);
		if (signingCertSN == null) {
		    String tag = "DOWNLOAD_PATCH";
		    String tagCode = tag + ".5";
		    String tagMsgKey = tag + "_CODE_BAD_CERT";
		    String tagMsgDefault = "Request to download update {0} failed. Update download requests are not possible since the signing certificate is not valid.";
		    String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
		    String patchInErr = null;
		    String paraMsg = null;
		    printTaggedMessage("STATUS " + tag + " BEGIN", origPatchList, paraMsg, paraMsg, paraMsg);
		    printTaggedMessage("STATUS " + tag + " END", origPatchList, tagCode, tagCodeMsg, patchInErr);
		    throw new DownloadPatchException(5);
		}
		// Because isCertificateRevoked returns true for any non-200 reply, a server that cannot
		// answer the revocation query also blocks the download with reason 6.
		boolean revoked = isCertificateRevoked(signingCertSN);
		if (revoked) {
		    log.println(this, 2, "Signing certificate has been revoked.: " + signingCertSN);
		    String tag = "DOWNLOAD_PATCH";
		    String tagCodeMsg = "";
		    String tagCode = tag + ".5";
		    String tagMsgKey = tag + "_CODE_BAD_CERT";
		    String tagMsgDefault = "Request to download update {0} failed. Update download requests are not possible since the signing certificate is not valid.";
		    tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
		    String patchInErr = null;
		    String paraMsg = null;
		    printTaggedMessage("STATUS " + tag + " BEGIN", origPatchList, paraMsg, paraMsg, paraMsg);
		    printTaggedMessage("STATUS " + tag + " END", origPatchList, tagCode, tagCodeMsg, patchInErr);
		    throw new DownloadPatchException(6);
		}
	    } catch (NotSupportedException ue) {
		log.printStackTrace(this, 2, ue);
		throw ue;
	    }
	} else {
	    log.println(this, 7, "Network not connected.");
	    System.out.println("... " + msgcat.getMessage("using_local_data", "Trying to use local data to service request.") + "\n");
	}

	boolean isOutputStream = false;
	String dg = null;
	String downloadDir = null;

	// For an OutputStream destination the jars are first placed in the configured download
	// directory (cache location plus Patches on a patch server, otherwise
	// patchpro.download.directory, both defaulting to /var/tmp) and copied to the stream
	// afterwards.
	if (dest instanceof OutputStream) {
	    log.println(this, 7, "Detected output stream...");
	    isOutputStream = true;
	    if (isPatchServer)
		downloadDir = (String) properties.getProperty("patchsvr.cache.location", "/var/tmp") + File.separator + "Patches";
	    else
		downloadDir = (String) properties.getProperty("patchpro.download.directory", "/var/tmp");
	    log.println(this, 7, "What is downloadDir: " + downloadDir);
	} else if (dest instanceof String) {
	    downloadDir = (String) dest;
	} else {
	    // Dest is not a String object and therefore not an String that
	    // indicates download location
	    dg = PatchProLog.createMessage(2, INVALID_DESTINATION_TYPE);
	    // Any other destination type is reported to listeners and, when given, to the session
	    // before DownloadPatchException is thrown.
	    dispatchFailedEvent(dg);
	    log.println(this, 2, INVALID_DESTINATION_TYPE);
	    if (updateSessionData) {
		sessionData.addPatchProException(new InvalidPatchDownloadDirectoryException(
			  "InvalidPatchDownloadDirectoryException",
			  "InvalidPatchDownloadDirectoryException.MESSAGE",
			  "InvalidPatchDownloadDirectoryException.REMEDY",
			  2));
	    }
	    throw new DownloadPatchException(INVALID_DESTINATION_TYPE);
	}
	// The prefix always ends with a separator; a directory containing '%' is passed through
	// PatchServiceUtil.generateTimeStampedString before use.
	if (downloadDir.indexOf("%") != -1) {
	    setPatchBundlePrefix(PatchServiceUtil.generateTimeStampedString(downloadDir) + File.separator);
	} else {
	    setPatchBundlePrefix(downloadDir + File.separator);
	}
	if (networkconnected) {
	    log.println(this, 7, "Invoking performDownloadPatches.");
	    performDownloadPatches(origPatchList, sessionData);
	} else {
	    log.println(this, 7, "Invoking performValidationOnDownloadedPatches.");
	    performValidationOnDownloadedPatches(origPatchList, sessionData);
	}
	// The stream receives only raw jar bytes, in original list order with no separators; a jar
	// missing on disk is skipped without any marker in the stream.
	if (isOutputStream) { // Loops through each downloaded patch and copies it to the output stream
	    byte[] inbuffer = new byte[102400];
	    int bytes_read = 0;
	    Patch eachPatch = null;
	    File eachPatchFile = null;
	    FileInputStream fileIn = null;
	    for (int i = 0; i < origPatchList.size(); i++) {
		PatchID eachPatchID;
		String patchPath = "";
		try {
		    eachPatchID = origPatchList.getPatchAt(i).getPatchID();
		    patchPath = eachPatchID.getPatchID();
		} catch (NoSuchPatchException nspe) {
		    log.println(this, 2, "Should never receive NoSuchPatchException here.");
		    log.printStackTrace(this, 2, nspe);
		    continue;
		}

		// The jar path is built from downloadDir, and the prefix set above is not used here.
		String targetPathName = downloadDir + File.separator + patchPath + ".jar";
		log.println(this, 7, "Requested patch file name: " + targetPathName);
		try {
		    fileIn = new FileInputStream(targetPathName);
		    while ((bytes_read = fileIn.read(inbuffer)) != -1)
			((OutputStream) dest).write(inbuffer, 0, bytes_read);
		    fileIn.close();
		} catch (FileNotFoundException _ex) {
		    // A rejected bundle has no file here; the patchFiles and rejects headers tell the client.
		} catch (IOException _ex) {
		    // An IOException while copying stops the whole copy with DownloadPatchException
		    // carrying the I/O message.
		    throw new DownloadPatchException(_ex.getMessage());
		}
	    }
	}
    }

    private void setPatchBundlePrefix(String pbp) {
	patchBundlePrefix = pbp;
    }

    /**
     * Maps an HTTP status to one of the fixed message constants; any other value, including -1
     * when no status was read, gives HTTP_UNKNOWN_ERROR.
     */
    private String httpResponseCode2Str(int httpResponseCode) {
	String rtnErrorMsg = "";
	switch (httpResponseCode) {
	case 206: // HTTP partial content
	    rtnErrorMsg = HTTP_PARTIAL_CONTENT;
	    break;

	case 400: // HTTP Bad Request
	    rtnErrorMsg = HTTP_BAD_REQUEST;
	    break;

	case 401: // HTTP Unauthorized
	    rtnErrorMsg = HTTP_UNAUTHORIZED;
	    break;

	case 403: // HTTP Forbidden
	    rtnErrorMsg = HTTP_FORBIDDEN;
	    break;

	case 404: // Not found
	    rtnErrorMsg = HTTP_NOT_FOUND;
	    break;

	case 500: // Unable to satisfy request
	    rtnErrorMsg = HTTP_INTERNAL_SERVER_ERROR;
	    break;

	case 501: // Not implemented
	    rtnErrorMsg = HTTP_NOT_IMPLEMENTED;
	    break;

	default:
	    rtnErrorMsg = HTTP_UNKNOWN_ERROR;
	}
	return rtnErrorMsg;
    }

    /**
     * Online path. Ensures the prefix directory exists and is writable, sorts each patch into
     * already present (its jar exists) or to fetch, batches the fetch list into segments, requests
     * each segment and checks for cancellation after it, then sends the done event and writes the
     * summary file when session data is present.
     */
    private void performDownloadPatches(PatchList origPatchList, SessionData sessionData)
    	    throws DownloadPatchException, NotSupportedException, PatchProException {
	// Check to see if the target directory is writable
	File downDir = new File(getPatchBundlePrefix());
	if (!downDir.exists()) { // Create it if it doesn't exist
	    downDir.mkdirs();
	}
	// Creating the directory is attempted first, so this also catches a directory that could not
	// be created.
	if (!downDir.canWrite()) {
	    dispatchFailedEvent(PatchProLog.createMessage(2, DOWNLOAD_DIR_NOT_WRITABLE));
	    log.println(this, 2, DOWNLOAD_DIR_NOT_WRITABLE);
	    if (updateSessionData) {
		sessionData.addPatchProException(new PatchDownloadDirectoryAccessException(
			  "PatchDownloadDirectoryAccessException",
			  "PatchDownloadDirectoryAccessException.MESSAGE",
			  "PatchDownloadDirectoryAccessException.REMEDY",
			  2));
	    }
	    throw new DownloadPatchException(DOWNLOAD_DIR_NOT_WRITABLE);
	}

	// Segments are cut at positions in the original list, not by how many patches were queued.
	// Example: 23 patches with 10 per segment are flushed after indexes 9 and 19 and once more at
	// the end for the last 3; if patches 0 to 4 are already on disk, the first segment holds only
	// 5. An empty segment is never added.
	int totalNumPatches = origPatchList.size();
	Vector vPatchLists = new Vector();
	int countCurrPatches = 0;

	// Break the origPatchList into lists each with at most SEGMENTED_PATCHLIST_SIZE patches
	IPatch iPatch;
	PatchListImpl currPatches = new PatchListImpl();
	initProgress(totalNumPatches);
	for (int i = 0; i < totalNumPatches; i++) {
	    try {
		iPatch = new IPatch(origPatchList.getPatchAt(i));
		// Has the patch already been downloaded?
		if (new File(downDir, iPatch.getPatchID().getPatchID() + ".jar").exists()) {
		    if (updateSessionData) {
			sessionData.addPatchAlreadyPresent(iPatch);
		    }
		} else {
		    // Only add to list to be download if using network source.
		    if (useCache) {
			currPatches.addIPatch(iPatch);
			// Selection status is copied by the new list's own index, because countCurrPatches
			// tracks the position inside the current segment.
			currPatches.setSelectionStatus(countCurrPatches, origPatchList.getSelectionStatus(i));
			countCurrPatches++;
		    }
		}
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 3, nspe);
	    }

	    if (((i + 1) % SEGMENTED_PATCHLIST_SIZE) == 0) {
		if (currPatches.size() != 0) {
		    vPatchLists.addElement(currPatches);
		    currPatches = new PatchListImpl();
		    countCurrPatches = 0;
		}
	    }
	}
	// When the total is a multiple of the segment size, the last segment was already flushed
	// inside the loop, so this step only handles a remainder.
	if ((totalNumPatches % SEGMENTED_PATCHLIST_SIZE) != 0) {
	    if (currPatches.size() != 0) {
		vPatchLists.addElement(currPatches);
	    }
	}

	int total_processed = 0;
	CancelManager cm = CancelManager.getInstance();
	for (int i = 0; i < vPatchLists.size(); i++) {
	    try {
		// Reset the proxy authentication retry count
		if (proxyUser != null && proxyUser.compareTo("") != 0 && proxyPasswd != null && proxyPasswd.compareTo("") != 0)
		    serverProxyAuthenticator.resetRetryAttempts();
		requestDownload((PatchList) vPatchLists.elementAt(i), sessionData);
	    } catch (DownloadPatchException dpe) {
		log.printStackTrace(this, 4, dpe);
	    }
	    // Check to see if cancel request rec'd. If so, terminate thread.
	    if (debug)
		System.out.println("Checking cancellation after each *patch list segment* download.");
	    // total_processed counts the queued patches handed to requestDownload, whatever their
	    // outcome; getCancelledPatches uses it as a starting index into origPatchList.
	    total_processed = total_processed + ((PatchList) vPatchLists.elementAt(i)).size();
	    if (cm.isCancelRequested()) {
	    	String tag = "DOWNLOAD_PATCH";
	    	String tagCode = tag + ".253";
	    	String tagMsgKey = "DOWNLOAD_PATCH" + "_CODE_CANCELLED";
	    	String tagMsgDefault = "Download of update {0} was cancelled.";
	    	String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
	    	String patchInErr = null;
	    	cm.doExitIfCancelRequested("STATUS " + tag + " END", getCancelledPatches(origPatchList, total_processed), tagCode, tagCodeMsg, patchInErr);
	    }
	}
	dispatchDoneEvent(PatchProLog.createMessage(7, PATCH_DOWNLOAD_DONE));
	if (updateSessionData) {
	    createDownloadSummaryFile(sessionData, origPatchList, getPatchBundlePrefix());
	}
    }

    /**
     * Returns the patches of plSelected from index total_processed to the end, each cast to
     * IPatch, for the cancellation report; when every patch was processed it prints a notice and
     * the list is empty.
     */
    private PatchList getCancelledPatches(PatchList plSelected, int total_processed) {
	PatchListImpl patchesNotDownloaded = new PatchListImpl();
	PatchListImpl destPatchList = null;
	int total = plSelected.size();
	if (total_processed == total) {
	    System.out.println(msgcat.getMessage("cancel_after_download", "Cancel request received after download of updates."));
    	}
	for (int i = total_processed; i < total; i++) {
	    try {
		patchesNotDownloaded.addIPatch((IPatch) plSelected.getPatchAt(i));
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 2, nspe);
	    }
	}
	return patchesNotDownloaded;
    }

    /**
     * Returns null until initProgress has run during a download.
     */
    public Percentage getProgress() {
	return percentProgress;
    }

    /**
     * Local path used when the server is unreachable; the download directory must already exist
     * and is not created. Each patch is classified as unavailable (no jar), already present (jar
     * exists and, when authentication is on, passes validatePatchBundle) or corrupt (jar fails
     * validation). The session is updated only when session data was given.
     */
    private void performValidationOnDownloadedPatches(PatchList origPatchList, SessionData sessionData)
    	    throws DownloadPatchException, NotSupportedException, PatchProException {
	// Check to see if the target directory exists
	File downDir = new File(getPatchBundlePrefix());
	if (!downDir.exists()) {
	    log.println(this, 2, DOWNLOAD_DIR_NOT_EXIST);
	    if (updateSessionData) {
		sessionData.addPatchProException(new PatchDownloadDirectoryAccessException(
			  "PatchDownloadDirectoryAccessException",
			  "PatchDownloadDirectoryAccessException.MESSAGE",
			  "PatchDownloadDirectoryAccessException.REMEDY",
			  2));
	    }
	    throw new DownloadPatchException(DOWNLOAD_DIR_NOT_EXIST);
	}
	int numSelectedPatches = origPatchList.size();
	int myCount = 0;
	String myErrString = "";
	String patchPath = "";
	for (int i = 0; i < numSelectedPatches; i++) {
	    try {
		patchPath = origPatchList.getPatchAt(i).getPatchID().getPatchID();
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 3, nspe);
		continue;
	    }
	    String targetPathName = getPatchBundlePrefix() + File.separator + patchPath + ".jar";
	    File pfile = new File(targetPathName);
	    if (!pfile.exists()) {// patch does not exist. Add to session data
		try {
		    // The patch is looked up again by ID so the IPatch wraps the caller's Patch object and
		    // carries its info together with the error text.
		    PatchID tmpPatchID = new PatchID(patchPath);
		    Patch patchOutOfList = origPatchList.getPatchByPatchID(tmpPatchID);
		    IPatch pa = new IPatch(patchOutOfList);
		    pa.setError(PATCH_NOT_ON_DISK);
		    if (updateSessionData) {
			sessionData.addPatchUnavailable(pa);
		    }
		    log.println(this, 7, "Added patch " + patchOutOfList.getPatchID().getPatchID() + " to the problem list. ErrString: " + PATCH_NOT_ON_DISK);
		    if (updateSessionData) {
			sessionData.addPatchProException(new PatchNotAvailableException(
				  "PatchNotAvailableException",
				  "PatchNotAvailableException.MESSAGE",
				  "PatchNotAvailableException.REMEDY",
				  3));
		    }
		} catch (NoSuchPatchException nspe) {
		    log.println(this, 2, "There exists no patch failing signaturevalidation");
		    log.printStackTrace(this, 3, nspe);
		} catch (MalformedPatchException mpe) {
		    log.println(this, 4, "PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + mpe.getMessage());
		    log.printStackTrace(this, 3, mpe);
		}
	    } else {// patch exists. Validate it before adding to session data
		boolean isPatchValidated = true;
		// Without download authentication any existing jar counts as valid.
		if (downloadAuthenticate) {
		    isPatchValidated = validatePatchBundle(patchPath, targetPathName);
		    log.println(this, 7, "Validation of local patch " + targetPathName + " is done");
		}
		if (isPatchValidated) {
		    if (updateSessionData) {
			try {
			    PatchID patch_id = new PatchID(patchPath);
			    // Present jars are recorded as a new PatchImpl built on the shared genPatchInfo
			    // rather than the list entry; any exception here is logged and the patch is simply
			    // not recorded.
			    sessionData.addPatchAlreadyPresent(new PatchImpl(genPatchInfo, patch_id));
			} catch (Exception ex) {
			    log.printStackTrace(this, 3, ex);
			}
		    }
		    log.println(this, 7, "The patch " + targetPathName + " has been validated");
		} else {// patch corrupt. Add to session data
		    try {
			PatchID tmpPatchID = new PatchID(patchPath);
			Patch patchOutOfList = origPatchList.getPatchByPatchID(tmpPatchID);
			IPatch pa = new IPatch(patchOutOfList);
			// The error text set on the IPatch is what printProblemPatches later writes after the
			// patch ID in the summary file.
			pa.setError(FAILED_TO_VALIDATE_SIGNATURE);
			if (updateSessionData) {
			    sessionData.addPatchCorruptOnDownload(pa);
			}
			log.println(this, 7, "Added patch " + patchOutOfList.getPatchID().getPatchID() + " to the list. ErrString: " + FAILED_TO_VALIDATE_SIGNATURE);
			if (updateSessionData) {
			    sessionData.addPatchProException(new PatchSignatureValidationException(
				      "PatchSignatureValidationException",
				      "PatchSignatureValidationException.MESSAGE",
				      "PatchSignatureValidationException.REMEDY",
				      2));
			}
		    } catch (NoSuchPatchException nspe) {
			log.println(this, 2, "There exists no patch failing signaturevalidation");
			log.printStackTrace(this, 3, nspe);
		    } catch (MalformedPatchException mpe) {
			log.println(this, 4, "PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + mpe.getMessage());
			log.printStackTrace(this, 3, mpe);
		    }
		}
	    }
	}
	dispatchDoneEvent(PatchProLog.createMessage(7, PATCH_DOWNLOAD_DONE));
	if (updateSessionData) {
	    createDownloadSummaryFile(sessionData, origPatchList, downDir.getPath());
	}
    }

    /**
     * Sends one POST for the selected patches of a segment and writes the returned jars under
     * patchBundlePrefix. Example body for selected IDs A and B:
     * action=patchDownload&version=2.1&patchId=A&patchId=B. The response must carry a patchFiles
     * header and an application/octet-stream body holding the jars back to back in header order.
     */
    private void requestDownload(PatchList plSelected, SessionData sessionData)
    	    throws DownloadPatchException, NotSupportedException {
	StringBuffer patchIDs = new StringBuffer();
	StringBuffer postString = new StringBuffer();

	// Prepare the POST String
	postString.append("action=patchDownload&version=2.1");
	int numSelectedPatches = plSelected.size();

	for (int i = 0; i < numSelectedPatches; i++) {
	    try {
		// Only selected patches are posted and tagged BEGIN, while the later bookkeeping loops
		// walk every entry of plSelected.
		if (plSelected.getSelectionStatus(i)) {
		    String pid = plSelected.getPatchAt(i).getPatchID().getPatchID();
		    String tag = "DOWNLOAD_PATCH";
		    String tagCode = "BEGIN";
		    String tagCodeMsg = "";
		    String patchInErr = null;
		    String paraMsg = null;
		    printTaggedMessage("STATUS " + tag + " " + tagCode, pid, paraMsg, patchInErr, paraMsg);
		    log.println(this, 7, "Adding " + pid + " to the POST list...");
		    patchIDs.append(pid).append(" ");
		    postString.append('&');
		    postString.append("patchId=").append(URLEncoder.encode(pid));
		}
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 2, nspe);
	    }
	}
	log.println(this, 7, "Post String: " + postString);
	Downloader requester = null;

	int responseCode = -1;
	try {
	    requester = sendPatchDownloadPostRequest(serverURL, postString.toString(), sunSolveUser, sunSolvePasswd, sessionData);
	    responseCode = requester.getResponseCode();
	} catch (DownloadPatchException dpe) {
	    // Reason code 4 comes from sendPatchDownloadPostRequest when connecting yields
	    // FileNotFoundException; it is treated as status 500 and falls through to the status check
	    // below, which then throws. Any other reason code marks the whole segment unavailable and
	    // is rethrown, and the status printed for it is still -1.
	    if (dpe.getReasonCode() != 4) {
		String tag = "DOWNLOAD_PATCH";
		String tagCode = tag + ".6";
		String tagMsgKey = tag + "_CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE";
		String tagMsgDefault = "Request to download update {0} failed. The HTTP response code is {1}.";
		String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
		String tagBadResponseCode = "\"" + responseCode + "\"";
		printTaggedMessage("STATUS " + tag + " END", plSelected, tagCode, tagCodeMsg, tagBadResponseCode);
		log.println(this, 3, "Request to download update {0} failed. The HTTP response code is: " + responseCode);
		if (updateSessionData) {
		    sessionData.addPatchesUnavailable(plSelected, msgcat.getMessage("Unknown HTTP status code returned.", HTTP_UNKNOWN_ERROR));
		}
	    	throw dpe;
	    }
	    responseCode = 500; // Internal server error or not found.
	    String tag = "DOWNLOAD_PATCH";
	    String tagCode = tag + ".4";
	    String tagMsgKey = tag + "_CODE_UNKNOWN_HTTP_RESPONSE_CODE";
	    String tagMsgDefault = "Request to download update {0} failed. The HTTP response code is unknown.";
	    String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
	    String patchInErr = null;
	    printTaggedMessage("STATUS " + tag + " END", plSelected, tagCode, tagCodeMsg, patchInErr);
	    log.println(this, 3, "Request to download update failed. The HTTP response code is unknown.");
	}

	// Retry without credentials when the server rejects them
	if (responseCode == 401) {
	    // Only one retry is made, with empty credentials, which makes sendPatchDownloadPostRequest
	    // turn authentication off; its downloader and status replace the earlier ones.
	    dispatchFailedEvent(PatchProLog.createMessage(4,
		    msgcat.getMessage("ServicePatchServiceProvider.AUTHENTICATION_FAILED", "The patch server failed to authenticate the request based on the current SunSolve user/password setting. Only public (non-contract) patches will be downloaded.")));
	    log.println(this, 4, "Current SunSolve credential setting caused 401 response.");
	    responseCode = -1;
	    try {
		requester = sendPatchDownloadPostRequest(serverURL, postString.toString(), "", "", sessionData);
		responseCode = requester.getResponseCode();
	    } catch (DownloadPatchException dpe) {
		if (dpe.getReasonCode() != 4) {
		    String tag = "DOWNLOAD_PATCH";
		    String tagCode = tag + ".6";
		    String tagMsgKey = tag + "_CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE";
		    String tagMsgDefault = "Request to download update {0} failed. The HTTP response code is {1}.";
		    String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
		    String tagBadResponseCode = "\"" + responseCode + "\"";
		    printTaggedMessage("STATUS " + tag + " END", plSelected, tagCode, tagCodeMsg, tagBadResponseCode);
		    if (updateSessionData) {
			sessionData.addPatchesUnavailable(plSelected, msgcat.getMessage("Unknown HTTP status code returned.", HTTP_UNKNOWN_ERROR));
		    }
		    throw dpe;
		}
		String tag = "DOWNLOAD_PATCH";
		String tagCode = tag + ".4";
		String tagMsgKey = tag + "_CODE_UNKNOWN_HTTP_RESPONSE_CODE";
		String tagMsgDefault = "Request to download update {0} failed.  The HTTP response code is unknown.";
		String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
		String patchInErr = null;
		printTaggedMessage("STATUS " + tag + " END", plSelected, tagCode, tagCodeMsg, patchInErr);
		responseCode = 500; // Internal server error or not found.
	    }
	}

	log.println(this, 7, "HTTP response code: " + responseCode);
	// 206 is accepted like 200. Any other status records a BadHttpResponseException and marks the
	// whole segment unavailable when session data is present, then throws, which
	// performDownloadPatches logs before moving on to the next segment.
	if (responseCode != 200 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
	    String strErroMsg = httpResponseCode2Str(responseCode);
	    log.println(this, 4, strErroMsg);
	    if (updateSessionData) {
		sessionData.addPatchProException(new BadHttpResponseException(
			  "BadHttpResponseException",
			  BadHttpResponseException.getBadHttpResponseExceptionMessage(responseCode),
			  BadHttpResponseException.getBadHttpResponseExceptionRemedy(responseCode),
			  2));
		String tag = "DOWNLOAD_PATCH";
		String tagBadResponseCode = "" + responseCode;
		String tagMsgDefault = "Sorry";
		String tagMsgKey = tag + "_CODE_UNSUCCESSFUL_HTTP_RESPONSE_CODE";
		tagMsgDefault = "Request to download update {0} failed. The HTTP response code is {1}.";
		String tagCode = tag + ".6";
		String patchInErr = null;
		String tagCodeMsg = msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault);
		tagCodeMsg = "\"" + tagCodeMsg + "\"";
		tagBadResponseCode = "\"" + tagBadResponseCode + "\"";
		printTaggedMessage("STATUS " + tag + " END", plSelected, tagCode, tagCodeMsg, tagBadResponseCode);
		sessionData.addPatchesUnavailable(plSelected, msgcat.getMessage("Unknown HTTP status code returned.", HTTP_UNKNOWN_ERROR));
	    }
	    throw new DownloadPatchException(strErroMsg);
	}
	// Catch the header fields returned from server
	String rcvdFiles = requester.getHeaderField("patchFiles");
	String rejects = requester.getHeaderField("rejects");
	String rqdSizes = requester.getHeaderField("requiredSize");
	log.println(this, 7, "Patches returned: " + rcvdFiles);
	log.println(this, 7, "Patches rejected: " + rejects);
	log.println(this, 7, "Patches required sizes: " + rqdSizes);

	// Get the input stream ready to read in data from server
	BufferedInputStream in = new BufferedInputStream(requester);

	// Prepare the arrays based on the returned patch files
	StringTokenizer strtk;
	// A missing patchFiles header leaves zero files, which sends the whole segment down the
	// nothing-returned path below.
	if (rcvdFiles == null) {
	    // Prevent null pointer exception
	    log.println(this, 4, "patchFiles is null.");
	    rcvdFiles = "";
	}
	// Entries are split on '|', each as "file.jar&size". Example: "A.jar&1200|B.jar&800" gives IDs
	// A and B, sizes 1200 and 800 and paths prefix + "A.jar". A name with a directory part fails
	// the getName comparison and is skipped. Each accepted entry must contain ".jar" and a numeric
	// size, otherwise substring, nextToken or parseInt throws.
	strtk = new StringTokenizer(rcvdFiles, "|");
	int numFiles = strtk.countTokens();
	// The arrays are sized from the token count; when names are skipped only the first fileCount
	// slots are filled, and numFiles is lowered to match below.
	String patchIDofFiles[] = new String[numFiles];
	String patchPathofFiles[] = new String[numFiles];
	String patchFileNames[] = new String[numFiles];
	int patchSizeofFiles[] = new int[numFiles];
	StringTokenizer tk;
	String tempToken;
	int fileCount = 0;
	String patchName = "";
	while (strtk.hasMoreTokens()) {
	    patchName = strtk.nextToken();
	    tk = new StringTokenizer(patchName, "&");
	    patchName = tk.nextToken();
	    if (!new File(patchName).getName().equals(patchName)) {
		log.println(this, 3, "Ignoring patch file with invalid name: " + patchName);
		continue;
	    }
	    patchIDofFiles[fileCount] = patchName.substring(0, patchName.indexOf(".jar"));
	    patchPathofFiles[fileCount] = patchBundlePrefix + patchName;
	    patchFileNames[fileCount] = patchName;
	    patchSizeofFiles[fileCount++] = Integer.parseInt(tk.nextToken());
	}
	numFiles = fileCount;

	// Collect the reject codes keyed by patch ID
	Properties pprejects = null;
	pprejects = new Properties();
	StringTokenizer rejp = null;
	StringTokenizer rejpt = null;
	String rejpToken;
	String rejptToken;
	String prefix = "";
	String suffix = "";
	// rejects is parsed as "id&code|id&code"; each code is later turned into a message key by
	// getErrorMessageKey, and a repeated ID keeps its last code.
	if (!(rejects == null || rejects.equals(""))) {
	    rejp = new StringTokenizer(rejects, "|");
	    while (rejp.hasMoreTokens()) {
		rejpToken = rejp.nextToken();
		rejpt = new StringTokenizer(rejpToken, "&");
		pprejects.setProperty(rejpt.nextToken(), rejpt.nextToken());
	    }
	}
	log.println(this, 7, "Number of patches returned: " + numFiles);
	for (int i = 0; i < numFiles; i++) {
	    log.println(this, 7, "PatchID: " + patchPathofFiles[i] + "\tSize: " + patchSizeofFiles[i]);
	    log.println(this, 7, "The patch returned by server is PatchID: " + patchPathofFiles[i] + "\tSize: " + patchSizeofFiles[i]);
	}

	// Patches the server did not return count as finished right away so progress can still reach
	// the total. Example: 10 posted and 7 returned moves progress by 3 now and by 1 per received
	// file later.
	if (numFiles != numSelectedPatches) {
	    // Some patches no longer available. Update progress bar accordingly.
	    incrementProgress(numSelectedPatches - numFiles);
	}

	// No patches returned by the server.
	if (numFiles == 0) {
	    // When nothing comes back, every entry of the segment is marked unavailable with a message
	    // chosen from its reject code, and the body is closed unread.
	    PatchID tmpPatchID = null;
	    String tmpErrStr = "";
	    Patch eachPatch = null;
	    for (int k = 0; k < numSelectedPatches; k++) {
		try {
		    eachPatch = plSelected.getPatchAt(k);
		    IPatch pa = new IPatch(eachPatch);
		    String patchStr = pa.getPatchID().getPatchID();
		    prefix = pprejects.getProperty(pa.getPatchID().getPatchID());
		    suffix = getErrorMessageKey(prefix);
		    tmpErrStr = msgcat.getMessage(suffix, new String[]{patchStr}, PATCH_NOT_FOUND);
		    String tag = "DOWNLOAD_PATCH";
		    String tagCode = tag + ".1";
		    String tagMsgKey = tag + "_CODE_PATCH_NOT_FOUND";
		    String tagMsgDefault = "Download of update {0} failed. Update was not found on the server {1}.";
		    String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
		    String patchInErr = " \"" + patchStr + "\" \"" + serverURLString + "\"";
		    printTaggedMessage("STATUS " + tag + " END", patchStr, tagCode, tagCodeMsg, patchInErr);
		    pa.setError(tmpErrStr);
		    if (updateSessionData) {
			sessionData.addPatchUnavailable(pa);
		    }
		} catch (NoSuchPatchException nspe) {
		    log.printStackTrace(this, 2, nspe);
		}
	    }
	    try {
		in.close();
	    } catch (IOException ioe) {
		log.printStackTrace(this, 2, ioe);
	    }
	    return;
	}

	String fileName = "";
	String patchID = "";
	PatchID tmpPatchID = null;
	String tmpErrStr = "";
	Patch eachPatch = null;

	// Find out the ones rejected by the server
	for (int i = 0; i < numSelectedPatches; i++) {
	    try {
		eachPatch = plSelected.getPatchAt(i);
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 2, nspe);
		continue;
	    }
	    patchID = eachPatch.getPatchID().getPatchID();
	    fileName = patchID + ".jar";
	    // Each entry is compared with the returned names; a match is recorded as downloaded in the
	    // session before any bytes are read, and an entry that reaches the last returned name
	    // without a match is reported as not found with its reject reason.
	    for (int j = 0; j < numFiles; j++) {
		if (fileName.equals(patchFileNames[j])) {
		    if (updateSessionData) {
			try {
			    sessionData.addPatchDownloaded(patchID);
			} catch (MalformedPatchException mpe) {
			    log.println(this, 3, "Malformed patch string " + patchID);
			    String tag = "DOWNLOAD_PATCH";
			    String tagCode = tag + ".2";
			    String tagMsgKey = tag + "_CODE_MALFORMED_PATCH_STRING";
			    String tagMsgDefault = "Request to download update {0} failed. The  format of the update ID is invalid.";
			    String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
			    String patchInErr = " \"" + patchID + "\"";
			    printTaggedMessage("STATUS " + tag + " END", patchID, tagCode, tagCodeMsg, patchInErr);
			}
		    }
		    break;
		} else if (j + 1 == numFiles)
		{
		    tmpErrStr = "";
		    try {
			tmpPatchID = new PatchID(patchID);
			Patch patchOutOfList = plSelected.getPatchByPatchID(tmpPatchID);
			IPatch pa = new IPatch(patchOutOfList);
			// An ID with no reject entry yields null, which getErrorMessageKey maps to the
			// unidentified-error key.
			prefix = (String) pprejects.getProperty(patchID);
			suffix = getErrorMessageKey(prefix);
			tmpErrStr = msgcat.getMessage(suffix, new String[]{patchID}, PATCH_NOT_FOUND);
			String tag = "DOWNLOAD_PATCH";
			String tagCode = tag + ".1";
			String tagMsgKey = tag + "_CODE_PATCH_NOT_FOUND";
			String tagMsgDefault = "Download of update {0} failed. Update was not found on the server {1}.";
			String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
			String patchInErr = "\"" + patchID + "\" \"" + serverURLString + "\"";
			printTaggedMessage("STATUS " + tag + " END", patchID, tagCode, tagCodeMsg, patchInErr);
			pa.setError(tmpErrStr);
			if (updateSessionData) {
			    sessionData.addPatchUnavailable(pa);
			    sessionData.addPatchProException(new PatchNotFoundException(
				      "PatchNotFoundException", tmpErrStr,
				      "PatchNotFoundException.REMEDY",
				      2));
			}
			log.println(this, 3, tmpErrStr);
		    } catch (NoSuchPatchException nspe) {
			log.println(this, 3, "There exists no patch in the patch listto be downloaded.");
			log.println(this, 3, nspe.getMessage());
			log.printStackTrace(this, 3, nspe);
		    } catch (MalformedPatchException mpe) {
		    	log.println(this, 4, "ServerPatchServiceProvider.requestDownload(): Malformed patch ID on appliedPatch. " + mpe.getMessage());
		    	log.printStackTrace(this, 4, mpe);
			String tag = "DOWNLOAD_PATCH";
			String tagCode = tag + ".2";
			String tagMsgKey = tag + "_CODE_MALFORMED_PATCH_STRING";
			String tagMsgDefault = "Request to download update {0} failed. The format of the update ID is invalid.";
			String patchStr = patchID;
			String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
			String patchInErr = "\"" + patchID + "\"";
			printTaggedMessage("STATUS " + tag + " END", patchStr, tagCode, tagCodeMsg, patchInErr);
		    }
		}
	    }
	}

	// Download each of the patch to local disk if server returns appl/octet-stream
	if (requester.getContentType().compareTo("application/octet-stream") == 0) {
	    Patch patchInProcess = null;
	    byte[] inbuffer = null;
	    int availableBytes = 0;
	    int totalBytesRead = 0;
	    // The read size is the downloader's buffer length, or 8192 when it reports none.
	    int blocksize = requester.getBufferLength();
	    if (blocksize <= 0)
		blocksize = 8192;
	    inbuffer = new byte[blocksize];
	    File dwnPathFile = new File(patchBundlePrefix);
	    boolean valid = false;
	    String errorMessage = "";
	    if (!dwnPathFile.exists()) { // Make it into a directory if it is
		// not existent.
		dwnPathFile.mkdirs();
	    }
	    FileOutputStream downloadedBundle = null;
	    for (int i = 0; i < numFiles; i++) {
		// Bytes go to "<jar>.tmp" first; only a completed file that passes checking is renamed to
		// the final ".jar" name.
		patchPathofFiles[i] = patchPathofFiles[i] + ".tmp";
		log.println(this, 7, patchPathofFiles[i]);
		// Progress moves one step per returned file, before its bytes are read.
		incrementProgress(1);
		File tempFile = new File(patchPathofFiles[i]);
		boolean locked = false;
		try {
		    // Reserve the patch before downloading
		    patchInProcess = plSelected.getPatchByPatchID(new PatchID(patchIDofFiles[i]));
		    // The patch is locked for the copy and unlocked in finally only if the lock was
		    // obtained; a refused lock raises CannotReservePatchException, which is logged and
		    // reported before the loop continues with the next file.
		    locked = patchInProcess.lock();
		    if (!locked)
		    	throw new CannotReservePatchException("Unable to reserve patch " + patchIDofFiles[i] + " for the download process.");
		    tempFile.delete();
		    tempFile.createNewFile();
		    log.println(this, 7, "Created " + patchPathofFiles[i]);
		    downloadedBundle = new FileOutputStream(tempFile);
		    totalBytesRead = 0;
		    availableBytes = 0;
		    int leftSize = patchSizeofFiles[i] - totalBytesRead;
		    // Two-phase read: full blocks while at least one block remains, then reads capped at
		    // the remaining count. Example: size 20000 and block 8192 give two full reads leaving
		    // 3616, then the second loop asks for at most 3616, so no bytes of the following jar
		    // are taken. Short reads repeat with a recomputed remainder.
		    while (leftSize >= blocksize) {
			if ((availableBytes = in.read(inbuffer, 0, blocksize)) == -1)
			    break;
			totalBytesRead = totalBytesRead + availableBytes;
			leftSize = patchSizeofFiles[i] - totalBytesRead;
			downloadedBundle.write(inbuffer, 0, availableBytes);
		    }
		    while (leftSize > 0) {
			availableBytes = in.read(inbuffer, 0, leftSize);
			downloadedBundle.write(inbuffer, 0, availableBytes);
			totalBytesRead = totalBytesRead + availableBytes;
			leftSize = patchSizeofFiles[i] - totalBytesRead;
		    }
		    downloadedBundle.close();
		    valid = true;
		    if (downloadAuthenticate) {
			valid = validatePatchBundle(patchIDofFiles[i], patchPathofFiles[i]);
			log.println(this, 7, "The downloader validation is done");
		    }
		    errorMessage = null;
		    if (valid) {
			log.println(this, 7, "The patch bundle is validated");
			// Dropping the last 4 characters removes ".tmp"; any existing jar with the final name
			// is deleted first so renameTo can take its place.
			File validatedFile = new File((String) patchPathofFiles[i].substring(0, patchPathofFiles[i].length() - 4));
			validatedFile.delete();
			tempFile.renameTo(validatedFile);
			String tag = "DOWNLOAD_PATCH";
			String tagCode = tag + ".0";
			String tagMsgKey = tag + "_CODE_SUCCESS";
			String tagMsgDefault = "Request to download update {0} was successful.";
			String patchStr = patchIDofFiles[i];
			String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
			String patchInErr = " \"" + patchIDofFiles[i] + "\"";
			printTaggedMessage("STATUS " + tag + " END", patchStr, tagCode, tagCodeMsg, patchInErr);
		    } else {// patch corrupt. Add to session data
			try //only set the current patch error
			{
			    Patch patchOutOfList = plSelected.getPatchByPatchID(new PatchID(patchIDofFiles[i]));
			    IPatch pa = new IPatch(patchOutOfList);
			    pa.setError(FAILED_TO_VALIDATE_SIGNATURE);
			    if (updateSessionData) {
				sessionData.addPatchCorruptOnDownload(pa);
			    }
			    log.println(this, 7, "Added patch " + patchOutOfList.getPatchID().getPatchID() + " to the list. ErrString: " + FAILED_TO_VALIDATE_SIGNATURE);
			    String tag = "DOWNLOAD_PATCH";
			    String tagCode = tag + ".3";
			    String tagMsgKey = tag + "_CODE_FAILED_TO_VALIDATE";
			    String tagMsgDefault = "Request to download update {0} failed. It could not pass the digital signature validation process.";
			    String patchStr = patchIDofFiles[i];
			    String tagCodeMsg = "\"" + msgcat.getMessage("tagstatusmsg." + tagMsgKey, tagMsgDefault) + "\"";
			    String patchInErr = "\"" + patchIDofFiles[i] + "\"";
			    printTaggedMessage("STATUS " + tag + " END", patchStr, tagCode, tagCodeMsg, patchInErr);
			    // On failed validation the jar under the final name is deleted as well; the
			    // temporary copy is removed in finally.
			    File targetFile = new File(patchPathofFiles[i].substring(0, patchPathofFiles[i].length() - 4));
			    targetFile.delete();
			    targetFile = null;
			    log.println(this, 3, FAILED_TO_VALIDATE_SIGNATURE);
			    if (updateSessionData) {
				sessionData.addPatchProException(new PatchSignatureValidationException(
					  "PatchSignatureValidationException",
					  "PatchSignatureValidationException.MESSAGE",
					  "PatchSignatureValidationException.REMEDY",
					  2));
			    }
			} catch (NoSuchPatchException nspe) {
			    log.println(this, 2, "There exists no patch failing signaturevalidation");
			    log.printStackTrace(this, 3, nspe);
			} catch (MalformedPatchException mpe) {
			    log.println(this, 4, "PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " + mpe.getMessage());
			    log.printStackTrace(this, 3, mpe);
			}
		    }
		    // Report whether the download was cancelled
		    if (!requester.isCancelEnabled()) {
			log.println(this, 6, "Downloading done.");
		    } else {
			log.println(this, 6, "Downloading canceled.");
		    }
		} catch (CannotReservePatchException repe) {
		    errorMessage = repe.getMessage();
		    log.printStackTrace(this, 3, repe);
		    log.println(this, 3, errorMessage);
		    dispatchFailedEvent(PatchProLog.createMessage(3, errorMessage));
		} catch (FileNotFoundException fnfe) {
		    errorMessage = "Invalid patch bundle file name.: "
			    + patchPathofFiles[i];
		    log.printStackTrace(this, 3, fnfe);
		    log.println(this, 3, errorMessage);
		    dispatchFailedEvent(PatchProLog.createMessage(3, INVALID_PATCH_BUNDLE_FILE_NAME));
		} catch (SecurityException se) {
		    errorMessage = "The write permission is not set.: "
			    + patchPathofFiles[i];
		    log.printStackTrace(this, 3, se);
		    log.println(this, 3, errorMessage);
		    dispatchFailedEvent(PatchProLog.createMessage(3, INVALID_FILE_PERMISSION));
		    se.printStackTrace();
		} catch (IOException ioe) {
		    log.printStackTrace(this, 3, ioe);
		    if (updateSessionData) {
			sessionData.addPatchProException(new PatchDownloadIOException(
				  "PatchDownloadIOException",
				  "PatchDownloadIOException.MESSAGE",
				  "PatchDownloadIOException.REMEDY",
				  2));
		    }
		    throw new DownloadPatchException("I/O error: "
			      + ioe.getMessage());
		} catch (Exception e) {
		    log.printStackTrace(this, 3, e);
		    if (updateSessionData) {
			sessionData.addPatchProException(new PatchDownloadIOException(
				  "PatchDownloadIOException",
				  "PatchDownloadIOException.MESSAGE",
				  "PatchDownloadIOException.REMEDY",
				  2));
		    }
		    dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_DOWNLOAD_A_PATCH));
		} finally {
		    tempFile.delete();
		    if (locked)
			patchInProcess.unlock();
		}
	    }
	} else {
	    // A body of any other content type is not read, and every patch of the segment is marked
	    // unavailable.
	    log.println(this, 4, UNKNOWN_CONTENT_TYPE);
	    dispatchFailedEvent(PatchProLog.createMessage(4, UNKNOWN_CONTENT_TYPE));
	    if (updateSessionData) {
		sessionData.addPatchProException(new PatchDownloadResponseException(
			  "PatchDownloadResponseException",
			  "PatchDownloadResponseException.MESSAGE",
			  "PatchDownloadResponseException.REMEDY",
			  2));
	    }
	    try {
		in.close();
	    } catch (IOException ioe) {
		log.printStackTrace(this, 2, ioe);
	    }
	    if (updateSessionData) {
		sessionData.addPatchesUnavailable(plSelected, msgcat.getMessage("Unknown HTTP status code returned.", HTTP_UNKNOWN_ERROR));
	    }
	}
	try {
	    in.close();
	} catch (IOException ioe) {
	    log.printStackTrace(this, 2, ioe);
	}
    } // End of download

    // Convert the server's reject code to a Resource Bundle key
    private String getErrorMessageKey(String defaultMsg) {
	// Maps the server's reject code to a resource key, treating null as 0. Example: "3" gives
	// download.contract.patch, while "7" or null gives download.unidentified.error. A non-numeric
	// code throws NumberFormatException.
	int iDefaultMsg = 0;
	if (defaultMsg == null) {
	    iDefaultMsg = 0;
	} else {
	    iDefaultMsg = Integer.parseInt(defaultMsg);
	}
	String messageKey;
	switch (iDefaultMsg) {
	case 1:
	    messageKey = "download.unexpected.error";
	    break;

	case 2:
	    messageKey = "download.patch.not.exist";
	    break;

	case 3:
	    messageKey = "download.contract.patch";
	    break;

	case 4:
	    messageKey = "download.duplicate.patch";
	    break;

	default:
	    messageKey = "download.unidentified.error";
	    break;
	}
	return messageKey;
    }

    /**
     * Writes a timestamped summary into downloadDir, or into /var/tmp/ when that directory is not
     * writable. With no failed patches in the session the header is followed by every selected
     * patch in list order with warnings; otherwise only the failed patches and their error texts
     * are listed. A file of the same name is replaced; failure to create it throws
     * PatchProException.
     */
    private void createDownloadSummaryFile(SessionData sessionData, PatchList plSelected, String downloadDir)
    	    throws PatchProException {
	FileOutputStream out = null;
	PrintStream p = null;
	String rdmePth = "";
	// The quoted pattern is expanded by PatchServiceUtil.generateTimeStampedString, and ".txt" is
	// appended after it.
	String readmeFileName = "patchpro_dnld_'%Y.%m.%d@%T:%Z'";
	String readmeFileSuf = "txt";
	if (!(new File(downloadDir).canWrite())) {
	    rdmePth = "/var/tmp/";
	} else {
	    rdmePth = downloadDir;
	}
	File readmeFile = new File(rdmePth + File.separator + PatchServiceUtil.generateTimeStampedString(readmeFileName) + "." + readmeFileSuf);
	log.println(this, 7, "Dnld summary file: " + readmeFile.getPath());
	if (readmeFile.exists()) {
	    readmeFile.delete();
	}
	try {
	    out = new FileOutputStream(readmeFile);
	} catch (FileNotFoundException fnfe) {
	    throw new PatchProException("Can't create " + fnfe.getMessage());
	}
	p = new PrintStream(out);
	// The choice between the success and failure layouts rests only on the session's
	// not-downloaded list, not on plSelected.
	PatchList failedPatchList = sessionData.getPatchesNotDownloaded();
	if (failedPatchList.size() == 0) {
	    p.println(msgcat.getMessage("readmeHeader", "This patch bundle was generated by PatchPro.\n\n"
		    + "Please refer to the README file for each patch for installation\n"
		    + "instructions.  To properly patch your system, the following patches\n"
		    + "should be installed in the listed order:\n\n"));
	    printDownloadedPatches(p, plSelected);
	} else {
	    p.println(msgcat.getMessage("readmeFailedHeader", "This collection of patches is incomplete due to problems in downloading.\n"
		    + "It is advisable to retry the download later and see if the\n"
		    + "remaining patches can be downloaded. If they can, then the new download\n"
		    + "summary file will show the patches required and the order in which to\n"
		    + "install them. The patches failing to install are listed here:\n\n"));
	    printProblemPatches(p, failedPatchList);
	}

	try {
	    out.close();
	} catch (IOException ioe) {
	    throw new PatchProRuntimeException(ioe);
	}
	p.close();
    }

    /**
     * Returns true only when a validation utility exists and validateJarFile throws none of the
     * four signature exceptions caught here; each of those logs, dispatches
     * FAILED_TO_VALIDATE_SIGNATURE and yields false. The verdict is also printed to standard
     * output for every jar checked. Exceptions of other types are not caught.
     */
    private boolean validatePatchBundle(String patchId, String pathName) {
	boolean valid = true;
	log.println(this, 7, "Entered downloader validatePatchBundle()");
	if (validationUtil == null) {
	    log.println(this, 3, FAILED_TO_CREATE_VALIDATION_UTIL);
	    dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_CREATE_VALIDATION_UTIL));
	    return false;
	}
	try
	{
	    validationUtil.validateJarFile( pathName);
	} catch (ManifestFileNotFoundException mnfe) {
	    valid = false;
	    String message = "Failed to validate the digital signature(s). for: " + pathName + ": " + mnfe.getMessage();
	    log.printStackTrace(this, 3, mnfe);
	    log.println(this, 3, message);
	    dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
	} catch (SignatureCheckFailedException scfe) {
	    valid = false;
	    String message = "Failed to validate the digital signature(s). for: " + pathName + ": " + scfe.getMessage();
	    log.printStackTrace(this, 3, scfe);
	    log.println(this, 3, message);
	    dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
	} catch (NotSignedByKnownCertificateException ukcre) {
	    valid = false;
	    String message = "Failed to validate the digital signature(s). for: " + pathName + ": " + ukcre.getMessage();
	    log.printStackTrace(this, 3, ukcre);
	    log.println(this, 3, message);
	    dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
	} catch (SignatureValidationException sve) {
	    valid = false;
	    String message = "Failed to validate the digital signature(s). for: " + pathName + ": " + sve.getMessage();
	    log.printStackTrace(this, 3, sve);
	    log.println(this, 3, message);
	    dispatchFailedEvent(PatchProLog.createMessage(3, FAILED_TO_VALIDATE_SIGNATURE));
	}
	System.out.println("");
	if(valid)
	    System.out.println(patchId + " has been validated.");
	else {
	    System.out.println(patchId + " cannot be validated.");
	    System.out.print("\n\n");
	}

	return valid;
    }

    /**
     * Numbers only selected patches, starting at 1. Nonstandard or interactive patches get the
     * see-readme warning; otherwise an immediate reboot or reconfigure wins over a reboot or
     * reconfigure afterwards, which wins over single user. Example with default texts: the third
     * selected patch needing a reboot afterwards prints "3) <id> !!! REBOOT !!!".
     */
    private void printDownloadedPatches(PrintStream p, PatchList ppl) {
	String rebootMsg = msgcat.getMessage("rebootWarning", "!!! REBOOT !!!");
	String immRebootMsg = msgcat.getMessage("immediateRebootWarning", "!!! IMMEDIATE REBOOT !!!");
	String singleUserMsg = msgcat.getMessage("singleUserWarning", "!!! SINGLE USER !!!");
	String readmeMsg = msgcat.getMessage("seeReadmeWarning", "!!! SEE README !!!");
	int patchListSize = ppl.size();
	int numPatch = 0;
	for (int idx = 0; idx < patchListSize; idx++) {
	    try {
		if (ppl.getSelectionStatus(idx)) {
		    Patch curPatch = ppl.getPatchAt(idx);
		    String patchIds = curPatch.getPatchID().getPatchID();
		    log.println(this, 7, "Checking if " + patchIds + " is available...");
		    // This local properties variable shadows the field of the same name.
		    PatchProperties properties = curPatch.getPatchInfo().getProperties();
		    numPatch++;
		    if (!properties.isNonstandard() && !properties.isInteractive()) {
			if (properties.isRebootimmediate() || properties.isReconfigimmediate())
			    p.println(numPatch + ") " + patchIds + " " + immRebootMsg);
			else if (properties.isRebootafter() || properties.isReconfigafter())
			    p.println(numPatch + ") " + patchIds + " " + rebootMsg);
			else if (properties.isSingleuser())
			    p.println(numPatch + ") " + patchIds + " " + singleUserMsg);
			else
			    p.println(numPatch + ") " + patchIds);
		    } else {
			p.println(numPatch + ") " + patchIds + " " + readmeMsg);
		    }
		}
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 2, nspe);
	    }
	}
    }

    /**
     * Writes one line per problem patch: its ID, a space, then its stored error text, or nothing
     * when it has none.
     */
    private void printProblemPatches(PrintStream p, PatchList problemPatches) {
	int numPatch = 0;
	int number_problemPatches = problemPatches.size();
	String curPatchIDStr = "";
	String errStr = "";
	for (int idx = 0; idx < number_problemPatches; idx++) {
	    IPatch curPatch;
	    try {
		curPatch = problemPatches.getIPatchAt(idx);
	    } catch (NoSuchPatchException nspe) {
		log.printStackTrace(this, 2, nspe);
		continue;
	    }
	    curPatchIDStr = curPatch.getPatchID().getPatchID();
	    if (curPatch.hasError()) {
		errStr = curPatch.getError();
	    } else {
		errStr = "";
	    }
	    log.println(this, 7, "Listing " + curPatchIDStr + " w/ " + errStr);
	    p.println(curPatchIDStr + " " + errStr);
	}
    }

    /**
     * Loads a JKS keystore with a null password, which skips the integrity check in the KeyStore
     * API, and returns the certificate's serial number as a decimal string. Any failure, including
     * a missing alias where getCertificate returns null, is logged and yields null.
     */
    private String getCertSerialNumber(String keyStore, String certificateAlias) {
	String certSN = null;
	try {
	    FileInputStream ks_storein = new FileInputStream(keyStore);
	    KeyStore ks = KeyStore.getInstance("JKS", "SUN");
	    ks.load(ks_storein, null);
	    X509Certificate x509cert = (X509Certificate) ks.getCertificate(certificateAlias);
	    x509cert.getPublicKey();
	    certSN = String.valueOf(x509cert.getSerialNumber());
	} catch (Exception ex) {
	    log.printStackTrace(this, 3, ex);
	}
	return certSN;
    }

    // Dry run to test out the network connection
    private boolean connectingServer() {
	// Dry run: opens a connection to serverURL and asks for an output stream, which makes the
	// connection, then writes an empty body; any path without an exception returns true. For the
	// file: URL used when authentication is off, URLConnection offers no output stream and throws,
	// so this returns false. Only the IOException path also dispatches a failed event.
	String errMailFrom = null;
	String errMsg = null;
	StringBuffer errMsgStrBuffer = null;
	String[] args = {
	    serverURL.toString()
	};
	try {
	    URLConnection theConnection = serverURL.openConnection();
	    theConnection.setAllowUserInteraction(true);
	    if (theConnection instanceof HttpsURLConnection) {
		String host = System.getProperty("https.proxyHost");
		String port = System.getProperty("https.proxyPort");
		if (host != null && port != null && host.length() > 0 && port.length() > 0) //Running behind a firewall, must tunnel
		{
		    ((HttpsURLConnection) theConnection).setSSLSocketFactory(new SSLTunnelSocketFactory(host, port));
		}
	    }
	    theConnection.setDoOutput(true);
	    PrintWriter out = new PrintWriter(theConnection.getOutputStream());
	    out.print("");
	    out.flush();
	    // A write error on the empty body is only logged and still counts as connected.
	    if (out.checkError()) {
		log.println(this, 4, "PrinterWriter error!");
	    }
	    out.close();
	    return true;
	} catch (IOException ioe) {
	    log.printStackTrace(this, 2, ioe);
	    System.out.println(msgcat.getMessage("not_connected", args, "Cannot establish a network connection with the patch server."));
	    dispatchFailedEvent(PatchProLog.createMessage(3, msgcat.getMessage("not_connected", args, "Cannot establish a network connection with the patch server.")));
	    return false;
	} catch (Exception ex) {
	    log.printStackTrace(this, 2, ex);
	    System.out.println(msgcat.getMessage("not_connected", args, "Cannot establish a network connection with the patch server."));
	    return false;
	}
    }

    /**
     * Same status handling as requestDownload but with no credentials, session data, tagging or
     * 401 retry: reason 4 becomes 500, and any status other than 200 or 206 throws with its mapped
     * message.
     */
    private Downloader sendServerRequest(URL requestUrl, String postString)
    	    throws DownloadPatchException {
	Downloader rtnDownloader = null;
	int responseCode = -1;
	try {
	    rtnDownloader = sendPatchDownloadPostRequest(requestUrl, postString, "", "", null);
	    responseCode = rtnDownloader.getResponseCode();
	} catch (DownloadPatchException dpe) {
	    if (dpe.getReasonCode() != 4) {
	    	throw dpe;
	    }
	    responseCode = 500;
	}
	log.println(this, 7, "HTTP response code: " + responseCode);
	if (responseCode != 200 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
	    String strErroMsg = httpResponseCode2Str(responseCode);
	    log.println(this, 4, strErroMsg);
	    throw new DownloadPatchException(strErroMsg);
	}
	return rtnDownloader;
    }

    /**
     * Credentials are sent only when both user and password are non-empty; otherwise the
     * Downloader is built with authentication off. A FileNotFoundException while connecting
     * becomes reason code 4, which callers read as status 500. Any other IOException throws only
     * when no Downloader was created; if construction worked but connectToURL failed, the
     * Downloader is still returned and callers read its status.
     */
    private Downloader sendPatchDownloadPostRequest(URL requestUrl, String postString, String sunsolveUser, String sunsolvePassword,
	    			  SessionData sessionData) throws DownloadPatchException {
	Downloader retDownloader = null;
	String userName = "";
	String password = "";
	boolean authentication = false;
	if (sunsolveUser != null && sunsolveUser.compareTo("") != 0 && sunsolvePassword != null && sunsolvePassword.compareTo("") != 0) {
	    authentication = true;
	}
	if (authentication) {
	    userName = sunsolveUser;
	    password = sunsolvePassword;
	}
	log.println(this, 7, "Password authentication: " + authentication);
	try {
	    retDownloader = new Downloader(requestUrl, postString, authentication, userName, password);
	    retDownloader.connectToURL();
	} catch (FileNotFoundException fnfe) {
	    log.println(this, 2, "It's possible that " + serverURLString + " does not have \"/\" at the end.");
	    log.println(this, 2, "Returning HTTP response code is > 400. Assume 500.");
	    log.printStackTrace(this, 2, fnfe);
	    throw new DownloadPatchException(4);
	} catch (IOException ex) {
	    log.printStackTrace(this, 2, ex);
	    if (retDownloader == null) {
		String dg = PatchProLog.createMessage(2, FAILED_TO_CONNECT_TO_SERVER);
		dispatchFailedEvent(dg);
		ServerConnectionException ue = new ServerConnectionException(
			  "ServerConnectionException",
			  "ServerConnectionException.MESSAGE",
			  "ServerConnectionException.REMEDY",
			  2);
		if (sessionData != null)
		    sessionData.addPatchProException(ue);
		throw new DownloadPatchException("Failed to create a downloader to download patches.");
	    }
	}
	return retDownloader;
    }

    /**
     * Returns the byte length of <dir>/<id>.jar, which is 0 when the file is missing.
     */
    private long patchExists(String patchjardir, String patchFileName) {
	String targetPathName = patchjardir + File.separator + patchFileName + ".jar";
	File pfile = new File(targetPathName);
	return pfile.length();
    }

    /**
     * Each dispatch method builds a separate DownloadPatchEvent per listener, with this provider
     * as source, and calls the listeners in registration order.
     */
    private void dispatchProgressEvent(String progressMessage) {
	Enumeration enum2 = listeners.elements();
	while (enum2.hasMoreElements()) {
	    ((DownloadPatchListener) enum2.nextElement()).downloadPatchProgress(new DownloadPatchEvent(this, progressMessage));
	}
    }

    private void dispatchDoneEvent(String doneMessage) {
	Enumeration enum2 = listeners.elements();
	while (enum2.hasMoreElements()) {
	    ((DownloadPatchListener) enum2.nextElement()).downloadPatchDone(new DownloadPatchEvent(this, doneMessage));
	}
    }

    private void dispatchFailedEvent(String failedMessage) {
	Enumeration enum2 = listeners.elements();
	while (enum2.hasMoreElements()) {
	    ((DownloadPatchListener) enum2.nextElement()).downloadPatchFailed(new DownloadPatchEvent(this, failedMessage));
	}
    }

    /**
     * Prints nothing unless internalStatus is set. Fields are joined by spaces from left to right
     * and stop at the first null. Example: ("STATUS DOWNLOAD_PATCH END", "A", "DOWNLOAD_PATCH.0",
     * "\"msg\"", null) prints the first four fields.
     */
    private void printTaggedMessage(String tag, String patchInErr, String tagCode, String tagCodeMsg, String said) {
	String result = "";
	if (internalStatus) {
	    if (tagCode == null) {
		result = tag + " " + patchInErr;
	    } else if (tagCodeMsg == null) {
		result = tag + " " + patchInErr + " " + tagCode;
	    } else if (said == null) {
		result = tag + " " + patchInErr + " " + tagCode + " " + tagCodeMsg;
	    } else {
		result = tag + " " + patchInErr + " " + tagCode + " " + tagCodeMsg + " " + said;
	    }
	    System.out.println(result.trim());
	}
    }

    /**
     * Prints one line per patch in the list; when a message is given, the patch ID is repeated in
     * quotes after it, followed by patchInErr if that is non-null. Example with code
     * DOWNLOAD_PATCH.5, a message and null patchInErr: STATUS DOWNLOAD_PATCH END A
     * DOWNLOAD_PATCH.5 "msg" "A".
     */
    private void printTaggedMessage(String tag, PatchList plSelected, String tagCode, String tagCodeMsg, String patchInErr) {
	String rtnPatchPathStr = "";
	if (internalStatus) {
	    for (int i = 0; i < plSelected.size(); i++) {
		Patch curPat;
		try {
		    curPat = plSelected.getPatchAt(i);
		} catch (NoSuchPatchException ne) {
		    continue;
		}
		rtnPatchPathStr = curPat.getPatchID().getPatchID();
		if (tagCode == null) {
		    rtnPatchPathStr = tag + " " + rtnPatchPathStr;
		} else if (tagCodeMsg == null) {
		    rtnPatchPathStr = tag + " " + rtnPatchPathStr + " " + tagCode;
		} else if (patchInErr == null) {
		    rtnPatchPathStr = tag + " " + rtnPatchPathStr + " " + tagCode + " " + tagCodeMsg + " \"" + rtnPatchPathStr + "\"";
		} else {
		    rtnPatchPathStr = tag + " " + rtnPatchPathStr + " " + tagCode + " " + tagCodeMsg + " \"" + rtnPatchPathStr + "\" " + patchInErr;
		}
		System.out.println(rtnPatchPathStr.trim());
	    }
	}
    }

    /**
     * When true, the source URL must be valid, the signing certificate must be available at
     * construction and every jar is signature-checked; when false the source is a file: URL and
     * jars are not checked.
     */
    boolean downloadAuthenticate = true;

    /**
     * Selects the patchsvr.* property keys and cache locations instead of the client's patchpro.*
     * ones.
     */
    boolean isPatchServer = false;

    /**
     * Overwritten by each downloadPatches call; every session update in the download helpers
     * checks it.
     */
    boolean updateSessionData = true;

    /**
     * Changed only on a patch server, from patchsvr.use.cache; it gates both cached-file downloads
     * and the queuing of patches for download.
     */
    boolean useCache = true;

    boolean debug = false;

    boolean internalStatus = false;

    /**
     * Replaced by each downloadPatches call with the session's properties or the singleton.
     */
    PatchProProperties properties = null;

    PatchProLog log;

    SignatureValidationUtil validationUtil;

    ServerProxyAuthenticator serverProxyAuthenticator = null;

    String keystoreLocation;

    /**
     * Ends with a separator once set; requestDownload appends bare jar names directly to it.
     */
    String patchBundlePrefix = "";

    String serverURLString;

    String signingCertAlias;

    String sunSolvePasswd = "";

    String sunSolveUser = "";

    String proxyUser = "";

    String proxyPasswd = "";

    String proxySvrCliHost = "";

    String proxySvrCliPort = "";

    String targetLocation;

    /**
     * Either the file: root URL or the configured server URL; it is also part of every cache file
     * name.
     */
    URL serverURL;

    Vector listeners;

    String entitlement_name = null;

    /**
     * The progress counters are reset by initProgress and advanced only by incrementProgress;
     * increments never exceeds totalIncrements.
     */
    int totalIncrements = 0;

    int increments = 0;

    Percentage percentProgress;

    /**
     * Maximum number of original-list positions covered by one download request.
     */
    static final int SEGMENTED_PATCHLIST_SIZE = 10;

    static final String AUTHENTICATION_FAILED = "ServicePatchServiceProvider.AUTHENTICATION_FAILED";
    static final String DOWNLOAD_DIR_NOT_EXIST = "Patch download directory does not exist.";
    static final String DOWNLOAD_DIR_NOT_WRITABLE = "Patch download directory is not writable.";
    static final String FAILED_TO_CREATE_DOWNLOADER = "Failed to create a downloader to download patches.";
    static final String FAILED_TO_CONNECT_TO_SERVER = "Cannot connect to server. Verify that the patch server, local proxy server and Sunsolve user name & password information are all correct. Also, make sure that the network is currently available for use.";
    static final String FAILED_TO_DOWNLOAD_A_PATCH = "Problem encountered while downloading a patch. Determine if the file system containing the patch download directory is full; the file system is corrupted; or the directory permissions were changed during download.";
    static final String FAILED_TO_CREATE_VALIDATION_UTIL = "Failed to create the signature valiation utility.";
    /**
     * Also used as the error text set on IPatch entries whose jar fails signature checking.
     */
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
    static final String PATCH_NOT_ON_DISK = "Patch could not be found locally.";
    static final String INCORRECT_URL = "Incorrect downloading URL specified.";
    static final String INVALID_DESTINATION_TYPE = "Download destination is not a String object that indicates  the download location.";
    static final String INVALID_FILE_PERMISSION = "The write permission is not set.";
    static final String INVALID_PATCH_BUNDLE_FILE_NAME = "Invalid patch bundle file name.";
    static final String KEYSTORE_LOCATION_NOT_SPECIFIED = "patchpro.security.kslocation is not specified.";
    static final String NOT_ABLE_TO_DETERMINE_SIGNING_CERT_SN = "Cannot determine signing certificate serial number.";
    static final String PATCH_DOWNLOAD_DONE = "Patch download is done.";

    static final String SERVER_NOT_SSL_ENABLED = "This server is not SSL-enabled. ";
    static final String SERVER_SSL_ENABLED = "This server is SSL-enabled. ";
    static final String SERVER_NOT_SPECIFIED = "patchpro.patch.source is not specified.";
    static final String SIGNING_CERT_REVOKED = "Signing certificate has been revoked.";
    static final String UNKNOWN_CONTENT_TYPE = "Unknown content-type returned from the server.";
    /**
     * Created in the constructor after configure has run, so configure cannot use it.
     */
    private LocalizedMessages msgcat;
}
