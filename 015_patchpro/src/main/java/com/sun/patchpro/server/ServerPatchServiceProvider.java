/*
 * Talks to a remote patch server with form-encoded POST requests, each carrying an action field,
 * and keeps the downloaded patch database, detector jar and patch bundles on local disk. The
 * constructor reads the shared properties to choose the server URL, decide between patch-server
 * and client mode, and load the signature validation utility when download authentication is on.
 * downloadPatches first probes the server and checks each signing certificate for revocation. It
 * then either requests missing bundles in segments of up to ten and validates each one, or, when
 * the server cannot be reached, validates bundles already on disk. Results go to the session data
 * when updateSessionData is set, to registered listeners and to the log, and a summary text file
 * is written at the end. The fields patchBundlePrefix, properties, smpatch and updateSessionData
 * carry state from one of these calls to the next.
 */
package com.sun.patchpro.server;

import com.sun.net.ssl.HttpsURLConnection;
import com.sun.patchpro.analysis.DetectorClassLoader;
import com.sun.patchpro.analysis.RealizationDetector;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.BadHttpResponseException;
import com.sun.patchpro.model.DownloadPatchEvent;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.InvalidPatchDownloadDirectoryException;
import com.sun.patchpro.model.PatchDownloadDirectoryAccessException;
import com.sun.patchpro.model.PatchDownloadIOException;
import com.sun.patchpro.model.PatchDownloadResponseException;
import com.sun.patchpro.model.PatchNotAvailableException;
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
import com.sun.patchpro.util.Downloader;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.NoResultException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The cascading server provides an implementation of the patch service
 * interface to download patches locally.
 */
public class ServerPatchServiceProvider implements PatchServiceProvider {
  /**
   * The generic patch info used for patches found locally.
   */
  PatchInfoImpl genPatchInfo = null;

  /**
   * The download authentication required indicator.
   */
  boolean downloadAuthenticate = true;

  /**
   * Indicates whether the service being provided by a downloaded version of
   * Patch Pro Cascading server acting as a server, or a client side server
   * proxy.
   */
  boolean isPatchServer = false;

   /**
    * The flag indicating whether the session data needs to be updated.
    */
  boolean updateSessionData = true;


  /**
   * The flag indicating whether the Downloader should use cache.
   */
  boolean useCache = true;

  /**
   * The patchpro properties.
   */
  PatchProProperties properties = null;

  /**
   * The Patch Pro logging utility.
   */
  PatchProLog log;

  /**
   * The localized messages.
   */
  private LocalizedMessages msgcat;

  /**
   * The utility for digital signatrue validation.
   */
  SignatureValidationUtil validationUtil;

  /**
   * The proxy authenticator.
   */
  ServerProxyAuthenticator serverProxyAuthenticator = null;

  /**
   * The keystore location.
   */
  String keystoreLocation;

  /**
   * The patch bundle directory prefix.
   */
  String patchBundlePrefix = "";

  /**
   * The patch service URL.
   */
  String serverURLString;

  /**
   * The signing certificate alias strings.
   */
  String[] signingCertAliasArray;

  /**
   * The signing certificate alias string.
   */
  String signingCertAlias;

  /**
   * The SunSolve password string.
   */
  String sunSolvePasswd = "";

  /**
   * The SunSolve user string.
   */
  String sunSolveUser = "";

  /**
   * The Proxy user string.
   */
  String proxyUser = "";

  /**
   * The Proxy password.
   */
  String proxyPasswd = "";

  /**
   * The target serverURL.
   */
  String targetLocation;

  /**
   * The remote serverURL location.
   */
  URL serverURL;

  /**
   * The vector to hold all the listeners.
   */
  Vector listeners;

  /**
   * The flag indicating it is an SMPatch request.
   */
  boolean smpatch = false;

  /**
   * The message key for a failed authentication.
   */
  final static String AUTHENTICATION_FAILED =
    "ServicePatchServiceProvider.AUTHENTICATION_FAILED";

  /**
   * The max size of the segmented PatchList.
   */
  final static int SEGMENTED_PATCHLIST_SIZE = 10;

  /**
   * The failure message for patch download directory does not exist.
   */
  final static String DOWNLOAD_DIR_NOT_EXIST =
    "Patch download directory does not exist.";

  /**
   * The failure message for patch download directory not writable.
   */
  final static String DOWNLOAD_DIR_NOT_WRITABLE =
    "Patch download directory is not writable.";

  /**
   * The failure message for failed downloader creation.
   */
  final static String FAILED_TO_CREATE_DOWNLOADER =
    "Failed to create a downloader to download patches.";

  /**
   * The failure message for signature validation utility.
   */
  final static String FAILED_TO_CREATE_VALIDATION_UTIL =
    "Failed to create the signature valiation utility.";

  /**
   * The failure message for failed signatrue validation.
   */
  public final static String FAILED_TO_VALIDATE_SIGNATURE =
    "Failed to validate the digital signature(s).";

  /**
   * The message for an HTTP status code.
   */
  final static String HTTP_PARTIAL_CONTENT =
    "Status code 206 returned.  The client's request was only partially " +
      "fulfilled.";

  /**
   * The message for an HTTP status code.
   */
  final static String HTTP_BAD_REQUEST =
    "Status code 400 returned. The server could not understand the request," +
      " probably due to a syntax error in the HTTP request.";

  /**
   * The message for an HTTP status code.
   */
  final static String HTTP_UNAUTHORIZED =
    "Status code 401 returned. The request lacked proper authorization.";

  /**
   * The message for an HTTP status code.
   */
  final static String HTTP_FORBIDDEN =
    "Status code 403 returned. The request was understood, but the server is" +
      " not willing to fulfill it.";

  /**
   * The message for an HTTP status code.
   */
  final static String HTTP_NOT_FOUND =
    "Status code 404 returned. The requested resource was not found or is" +
      " not available.";

  /**
   * The message for an HTTP status code.
   */
  final static String HTTP_INTERNAL_SERVER_ERROR =
    "Status code 500 returned. An unexpected error occurred inside the server" +
    " that prevented it from fulfilling the request.";

  /**
   * The message for an HTTP status code.
   */
  final static String HTTP_NOT_IMPLEMENTED =
    "Status code 501 returned. The server does not support the functionality" +
      " needed to fulfill the request.";

  /**
   * The message for an unknown HTTP status code.
   */
  final static String HTTP_UNKNOWN_ERROR =
    "Unknown HTTP status code returned.";

  /**
   * The failure message for a patch not found by the server.
   */
  final static String PATCH_NOT_FOUND =
    "Patch cannot be found by server.";

  /**
   * The failure message for a patch not found on disk.
   */
  final static String PATCH_NOT_ON_DISK =
    "Patch could not be found locally.";

  /**
   * The failure message for downloading patches.
   */
  final static String INCORRECT_URL =
    "Incorrect downloading URL specified.";

  /**
   * The failure message for downloading patches.
   */
  final static String INVALID_DESTINATION_TYPE =
    "Download destination is not a String object that indicates  the" +
      " download location.";

  /**
   * The failure message for downloading patches.
   */
  final static String INVALID_FILE_PERMISSION =
    "The write permission is not set.";

  /**
   * The failure message for downloading patches.
   */
  final static String INVALID_PATCH_BUNDLE_FILE_NAME =
    "Invalid patch bundle file name.";

  /**
   * The failure message for keystore location not specified.
   */
  final static String KEYSTORE_LOCATION_NOT_SPECIFIED =
    "patchpro.security.kslocation is not specified.";

  /**
   * The failure message for determine signing certificate serial number.
   */
  final static String NOT_ABLE_TO_DETERMINE_SIGNING_CERT_SN =
    "Cannot determine signing certificate serial number.";

  /**
   * The success message for a completed download.
   */
  final static String PATCH_DOWNLOAD_DONE =
    "Patch download is done.";

  /**
   * The message for a patch service not being SSL-enabled.
   */
  final static String SERVER_NOT_SSL_ENABLED =
      "This server is not SSL-enabled. ";

  /**
   * The success message for a patch service being SSL-enabled.
   */
  final static String SERVER_SSL_ENABLED =
    "This server is SSL-enabled. ";

  /**
   * The failure message for server URL not specified.
   */
  final static String SERVER_NOT_SPECIFIED =
      "patchpro.patch.server.url is not specified.";

  /**
   * The failure message for signing certificate revoked.
   */
  final static String SIGNING_CERT_REVOKED =
    "Signing certificate has been revoked.";

  /**
   * The failure message for unknown content type returned from the server.
   */
  final static String UNKNOWN_CONTENT_TYPE =
    "Unknown content-type returned from the server.";

  /**
   * The message for an empty patch list given for download.
   */
  final static String EMPTY_PATCH_LIST =
    "Empty patch list is specified for patch download.";

  /**
   * Loaded on first use by downloadRealizationDetectors and then reused for later calls. Its class
   * loader, when not null, becomes the parent of the loader that opens a cached detector jar.
   */
  static Class hostAnalyzerClass;

  /**
   * Constructs an instance of this class.
   */
  public ServerPatchServiceProvider() throws ServerPatchServiceProviderException {

      // The properties, log and listener vector are set before configure runs, because configure
      // writes to the log and a failed validation setup below dispatches through the listener
      // vector.
      properties = PatchProProperties.getInstance();
      log = PatchProLog.getInstance();
      listeners = new Vector();

      // configure fills the credential and proxy fields. They must be set before the proxy
      // authenticator test near the end of this constructor, which reads proxyUser and
      // proxyPasswd.
      configure(properties);

      msgcat = new LocalizedMessages(properties.getLocale());

      log.println(this, 7, "Loaded the Cascading Server...");

      // When download authentication is off, no validation utility, keystore location or alias
      // array is loaded, and the server URL below becomes a local file URL instead of the
      // configured one.
      downloadAuthenticate = properties.downloadAuthenticationRequired();

      if (downloadAuthenticate) {
        try {
           // The field passed in is still null at this point. The keystore location and alias
           // array taken from the utility are read later by the revocation loop in
           // downloadPatches, and the location also becomes the trust store for an https server.
           validationUtil = SignatureValidationUtil
             .getValidationUtility(properties, validationUtil);
           keystoreLocation = validationUtil.getKeystoreLocation();
           signingCertAliasArray = validationUtil.getCertificateAliases();
        }
        catch (NoKeystorePresentException e) {
           // Both catch blocks log the cause and abort construction with reason code 2, so while
           // authentication is required no provider is built without a validation utility.
           String message = FAILED_TO_CREATE_VALIDATION_UTIL
              + " "
              + e.getMessage();
           log.printStackTrace(this, 2, e);
           log.println(this, 3, message);
           dispatchFailedEvent
              (PatchProLog.createMessage
                 (2, FAILED_TO_CREATE_VALIDATION_UTIL));
           throw new ServerPatchServiceProviderException(2);
        } catch (NoSigningCertException e) {
           String message = FAILED_TO_CREATE_VALIDATION_UTIL
              + " "
              + e.getMessage();
           log.printStackTrace(this, 2, e);
           log.println(this, 3, message);
           dispatchFailedEvent
              (PatchProLog.createMessage
                 (2, FAILED_TO_CREATE_VALIDATION_UTIL));
           throw new ServerPatchServiceProviderException(2);
        }
      }


      // A source URL under the patchsvr keys marks this instance as a patch server; its absence
      // falls back to the client key. For example, with only patchpro.patch.server.url set,
      // isPatchServer stays false and the cache paths in the download methods use the patchpro.*
      // keys.
      serverURLString = properties.getProperty("patchsvr.source.0.url");
      log.println(this, 7, "patchsvr.source.0.url: " + serverURLString);
      if (serverURLString == null) {  // assumed patchpro case...
         serverURLString = properties.getProperty("patchpro.patch.server.url");
         isPatchServer = false;
      } else { // patch service case.
         isPatchServer = true;
         String disableCache =
            properties.getProperty("patchsvr.use.cache", "true");
         // Only the exact text false turns caching off; any other value, including FALSE, keeps
         // useCache true. useCache decides whether cache ages are set and whether missing bundles
         // are requested at all.
         if (disableCache.compareTo("false") == 0) {
            useCache = false;
         }
      }

      log.println(this, 7, "serverURLString: "
         + serverURLString);
      log.println(this, 7, "isPatchServer: "
         + isPatchServer);

      // With neither key set there is no server to contact, so construction fails with reason code
      // 3.
      if (serverURLString == null) {
        log.println(this, 2, SERVER_NOT_SPECIFIED);
        throw new ServerPatchServiceProviderException(3);
      }

      serverURL = null;

      // With authentication off, serverURL points at the file system root and the configured URL
      // is not used. A malformed-URL failure here is only logged, which leaves serverURL null.
      if (!downloadAuthenticate) {
         try {
            serverURL = new URL("file:" + File.separator);
         } catch (MalformedURLException e) {
            log.printStackTrace(this, 2, e);
         }
      } else {
         // indexOf(...) == 0 is a prefix test. Because a URL starting with https also starts with
         // http, the https branch has to be tested first.
         if (serverURLString.indexOf("https") == 0) {

            // Dump a verbose message.
            log.println(this, 7, SERVER_SSL_ENABLED + " "
              + serverURLString);

            //allows Java to recognize "https" protocol, and
            //Java to recognize JSSE as a security provider
            System.setProperty("java.protocol.handler.pkgs",
                    "com.sun.net.ssl.internal.www.protocol");
            // These calls register the SSL provider and the protocol handler package and set the
            // trust store to the signature keystore. They are JVM-wide settings, so they affect
            // every https connection in the process, not only this provider's.
            Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
            System.setProperty("javax.net.ssl.trustStore", keystoreLocation);
         } else if (serverURLString.indexOf("http") == 0) {

            // Dump a verbose message.
            log.println(this, 7, SERVER_NOT_SSL_ENABLED + " "
              + serverURLString);
         }

         try {
           // A malformed configured server URL aborts construction with reason code 8.
           serverURL = new URL(serverURLString);
         } catch (MalformedURLException e) {
           log.printStackTrace
             (this, 2, e);
           throw new ServerPatchServiceProviderException(8);
         }
      }

      // Authenticator.setDefault is process-wide. The authenticator is also kept in a field so
      // performDownloadPatches can reset its retry count before each segment request.
      if ((proxyUser != null) && (proxyUser.compareTo("") != 0) &&
       (proxyPasswd != null) && (proxyPasswd.compareTo("") != 0)) {
        serverProxyAuthenticator =
          new ServerProxyAuthenticator(proxyUser, proxyPasswd);
        Authenticator.setDefault(serverProxyAuthenticator);
      }

      // One generic info object with empty properties, shared by every Patch that offline
      // validation builds for a bundle found on disk.
      genPatchInfo = new PatchInfoImpl();
      genPatchInfo.setProperties(new PatchProperties(""));
    }


  /**
   * Returns the directory prefix set by the most recent downloadPatches call, which ends in a file
   * separator; it is the empty string before the first such call.
   */
  public String getPatchBundlePrefix()
  {
      return patchBundlePrefix;
  }

  /**
   * Listeners receive done and failed events. A listener added twice is stored twice, because
   * Vector allows duplicates, and so receives each event twice.
   */
  public void addDownloadPatchListener(DownloadPatchListener listener)
  {
      synchronized (listeners) {
          listeners.addElement(listener);
      }
  }

  /**
   * removeElement drops only the first matching entry, so a listener that was added twice has to
   * be removed twice.
   */
  public void removeDownloadPatchListener(DownloadPatchListener listener) {
    synchronized (listeners)
    {
        listeners.removeElement(listener);
    }
  }

/**
  * Configures the service provider.
  *
  * @param newProps  The the properties object whose key-value pairs configure
  * the service provider.
  */
  public void configure(PatchProProperties newProps) {
    // Missing keys default to empty strings rather than null, and later code treats an empty user
    // or password as no credentials. Calling configure again after construction does not create or
    // replace the proxy authenticator.
    sunSolveUser = newProps.getProperty("patchpro.sunsolve.identity", "");
    sunSolvePasswd = newProps.getProperty("patchpro.sunsolve.passwd", "");
    proxyUser = newProps.getProperty("patchpro.proxy.identity", "");
    proxyPasswd = newProps.getProperty("patchpro.proxy.passwd", "");

    // Passwords are masked in the log; only the user names are written out.
    log.println(this, 7, "SunSolve user: "
      + sunSolveUser + "\tpasswd: " + "********");
    log.println(this, 7,
      "Proxy user: " + proxyUser + "\tproxyPasswd: " + "********");
  }


  /**
  * Downloads contract patch database from the SunSolve server and save
  * it to disk.
  *
  * @param name The optional name of the patch database.  If null, use the
  * service provider default name.
  * @param destination The destination of the downloading result.  Can be of
  * the type Object (OutputStream), String(path_name).
  * @exception DownloadPatchDBException  If a failure occurs.
  */
  public void downloadPatchDB(String name, Object destination) throws
    DownloadPatchDBException, NotSupportedException {

    String postName;
    // A null or empty name falls back to the default name patchdb, which also names the cache file
    // in patch-server mode.
    if ((name != null) && (name.compareTo("") != 0)) {
        postName = name;
    } else
    {
        postName = "patchdb";
    }

    File outFile = null;
    boolean isDestinationStream = false;
    // A stream destination is served by downloading into a cache file and copying that file into
    // the stream at the end. A String destination is itself used as the cache file path.
    if (destination instanceof OutputStream) {
      isDestinationStream = true;
      File cacheDirectory = null;
      String cacheFileStr = null;

      if (isPatchServer) {

        // In patch-server mode the cache file is <cache location>/Misc/<name>.zip. For example,
        // with no cache location set and the default name, it becomes /var/tmp/Misc/patchdb.zip,
        // and the Misc directory is created if it is missing.
        String cacheDirectoryStr =
          properties.getProperty("patchsvr.cache.location", "/var/tmp");
        cacheDirectoryStr += File.separator + "Misc";
        cacheDirectory = new File(cacheDirectoryStr);

        if (!(cacheDirectory.exists())) {
          cacheDirectory.mkdirs();
        }
        cacheFileStr = cacheDirectoryStr + File.separator + postName
             + ".zip";
      } else {
        // In client mode the configured path is used as it stands when absolute; a relative path
        // is resolved against the install directory.
        cacheFileStr =
          properties.getProperty("patchpro.cache.file.database");
        cacheDirectory = new File(cacheFileStr);
        if (!(cacheDirectory.isAbsolute())) {
          cacheFileStr = properties.getProperty("patchpro.installdir.ppro") +
            File.separator + cacheFileStr;
        }
      }
      log.println(this, 7, "cacheFileStr is: "
         + cacheFileStr);
      outFile = new File(cacheFileStr);

    } else if (destination instanceof String) {
      outFile = new File((String)destination);
    }

    long oldAge = 0;
    long deadAge = 0;

    // With caching off both ages stay 0. In client mode the two age keys have no defaults, so they
    // must be present and numeric, otherwise new Long throws NumberFormatException.
    if (useCache) {
       if (isPatchServer) {
        oldAge = (new Long(properties.getProperty
         ("patchsvr.database.cache.old.age", "2"))).longValue();
        deadAge = (new Long(properties.getProperty
         ("patchsvr.database.cache.dead.age", "5"))).longValue();
       } else {
        oldAge = (new Long(properties.getProperty
         ("patchpro.cache.old.age.days.database"))).longValue();
        deadAge = (new Long(properties.getProperty
         ("patchpro.cache.dead.age.days.database"))).longValue();
       }
    }

    // The body reads action=downloadPatchDB&name=<encoded name>&version=2.1; for the default name
    // it is action=downloadPatchDB&name=patchdb&version=2.1.
    StringBuffer postRequest = new StringBuffer();

    postRequest.append("action=" + "downloadPatchDB");

    postRequest.append("&name=").append(URLEncoder.encode(postName));

    postRequest.append("&version=" + "2.1");

    log.println(this, 7, "POST String: "
       + postRequest);


    CachingDownloader downloader = null;

    // These locals shadow the fields of the same names, so the database request is built without
    // authentication and with empty credentials whatever the configuration holds.
    boolean downloadAuthenticate = false;
    String sunSolveUser = "";
    String sunSolvePasswd = "";

    try {

       // The last argument is false here, whereas downloadRealizationDetectors passes its
       // refreshCache flag in that position.
       downloader = new CachingDownloader(serverURL,
                          postRequest.toString(),
                          downloadAuthenticate,
                          sunSolveUser,
                          sunSolvePasswd,
                          outFile,
                          CachingDownloader.days(oldAge),
                          CachingDownloader.days(deadAge),
                          false);
    } catch (IOException e) {

       log.println(this, 3,
             "ServerPatchServiceProvider.downloadPatchDB: "
             + "Unable to create cache downloader.");
       log.printStackTrace(this, 3, e);
       throw new DownloadPatchDBException("Unable to download to "
             + outFile.getPath() + ".", e);
    }

    try {
       // Any IOException from getValidCache becomes a DownloadPatchDBException naming the target
       // file, so callers see one exception type for both setup and transfer failures.
       downloader.getValidCache();
    } catch (IOException e) {

       log.println(this, 3,
             "ServerPatchServiceProvider.downloadPatchDB: "
             + "Unable to download to "
             + outFile.getPath() + ".");
       log.printStackTrace(this, 3, e);
       throw new DownloadPatchDBException("Unable to download to "
             + outFile.getPath() + ".", e);
    }

    // The copy uses a 100 KB buffer (102400 bytes). Read and write errors are caught and ignored,
    // so the caller gets no exception if the copy stops partway. The destination stream is left
    // open for the caller to close.
    if (isDestinationStream) {
      // Copy out to OutputStream.
      byte[] data = new byte[100 * 1024];
      int bytes_read = 0;
      FileInputStream in = null;
      try {
        in = new FileInputStream(outFile);
        while ((bytes_read = in.read(data)) != -1) {
          ((OutputStream) destination).write(data, 0, bytes_read);
        }
        if (in != null) { in.close(); }
      } catch (FileNotFoundException e) {
      } catch (IOException ioe) {
      } catch (Exception ioe) {
      }
    }
  }

  /**
   * Downloads the realization detectors ".jar" file from the cascading
   * server.
   *
   * @param name  The name of the realization detectors jar.  If null, use
   * the service provider default name.
   * @param destination The destination of the downloading result.  It can be
   * of the type String(path_name) or Object(OutputStream).
   * @exception DownloadRealizationException  If a failure occurs.
   */
  public void downloadRealizationDetectors(String name,
      Object destination) throws
    DownloadRealizationException, NotSupportedException {
    String postName;
    // A null or empty name falls back to detectors, which names the cached jar in patch-server
    // mode.
    if ((name != null) && (name.compareTo("") != 0)) {
        postName = name;
    } else
    {
        postName = "detectors";
    }

    File outFile = null;
    boolean isDestinationStream = false;
    if (destination instanceof OutputStream) {
      isDestinationStream = true;
    File cacheDirectory = null;
    String cacheFileStr = null;
    // The patch-server cache path is <cache location>/Misc/<name>.jar, with /tmp as the default
    // root here rather than the /var/tmp used for the database, giving /tmp/Misc/detectors.jar by
    // default.
    if (isPatchServer) {
        String cacheDirectoryStr =
            properties.getProperty("patchsvr.cache.location", "/tmp");
        cacheDirectoryStr += File.separator + "Misc";
        cacheDirectory = new File(cacheDirectoryStr);
        if (!(cacheDirectory.exists())) {
          cacheDirectory.mkdirs();
        }
        cacheFileStr = cacheDirectoryStr + File.separator + postName
                       + ".jar";
    } else { // PatchPro home.
        // Client mode resolves a relative configured path against the install directory, as
        // downloadPatchDB does.
        cacheFileStr =
            properties.getProperty("patchpro.cache.file.detectors");
        cacheDirectory = new File(cacheFileStr);
        if (!(cacheDirectory.isAbsolute())) {
          cacheFileStr = properties.getProperty("patchpro.installdir.ppro") +
            File.separator + cacheFileStr;
        }
    }

    log.println(this, 7, "cacheFileStr is: "
       + cacheFileStr);
    outFile = new File(cacheFileStr);
  }else if (destination instanceof String) {
      outFile = new File((String)destination);
  }


  // Refresh the cache if the cached detectors jar cannot be loaded.
  boolean refreshCache = false;
  // A cached jar is probed by really loading it: the detector list resource is read, its first
  // line skipped, and each later line loaded as a class and instantiated as a RealizationDetector.
  // Any exception, such as a missing list, a class that fails to load or a failed cast, sets
  // refreshCache.
  if (outFile.exists()) {

     try {
       ClassLoader loader = null;
       if (hostAnalyzerClass == null) {
         hostAnalyzerClass = classForName("com.sun.patchpro.analysis.HostAnalyzer");
       }
       ClassLoader parentLoader = hostAnalyzerClass.getClassLoader();

       // getClassLoader returns null for a class from the bootstrap loader, so the one-argument
       // constructor is used then. Otherwise the detector loader is given the loader that defined
       // HostAnalyzer as its parent.
       if (parentLoader != null) {
         loader = new DetectorClassLoader(outFile, parentLoader);
       } else {
         loader = new DetectorClassLoader(outFile);
       }
       String line = null;
       InputStreamReader isr = null;
       BufferedReader br = null;
         //Load the list of detectors to load from the detector list
       isr = new InputStreamReader(loader.getResourceAsStream(
          "/com/sun/patchpro/detectors/detector.list"));
       br = new BufferedReader(isr);
       // If the list resource is absent, getResourceAsStream returns null and building the reader
       // throws; an empty list makes readLine return null and trim throws. Both reach the catch
       // below and force a refresh.
       line = br.readLine().trim(); //Skip line

       while ((line = br.readLine()) != null) {
         Class clazz = loader.loadClass(line);
         // The instance is only created to prove the class can be instantiated and cast to
         // RealizationDetector; it is then discarded.
         RealizationDetector adet = (RealizationDetector)
               clazz.newInstance();
       }

 isr = null;
 br = null;
 line = null;
     } catch (Exception e) {
      log.println(this, 7, "Cache file " + outFile.getPath() +
            " is corrupt. " + "The Cache file will be refreshed.");

      refreshCache = true;
     }
  }


    long oldAge = 0;
    long deadAge = 0;
    // Unlike downloadPatchDB, client mode here has defaults of 2 and 5 for the detector ages, so
    // the keys may be absent.
    if (useCache) {
       if (isPatchServer) {
        oldAge = (new Long(properties.getProperty
         ("patchsvr.detectors.cache.old.age", "2"))).longValue();
        deadAge = (new Long(properties.getProperty
         ("patchsvr.detectors.cache.dead.age", "5"))).longValue();
       } else {
        oldAge = (new Long(properties.getProperty
         ("patchpro.cache.old.age.days.detectors", "2"))).longValue();
        deadAge = (new Long(properties.getProperty
         ("patchpro.cache.dead.age.days.detectors", "5"))).longValue();
       }
    }

    StringBuffer postRequest = new StringBuffer();

    postRequest.append("action=" + "downloadRealizationDetectors");

    postRequest.append("&name=").append(URLEncoder.encode(postName));

    postRequest.append("&version=" + "2.1");

    log.println(this, 7, "POST String: "
       + postRequest);


    CachingDownloader downloader = null;

    // As in downloadPatchDB, these locals shadow the credential fields, so the detector request
    // carries no credentials.
    boolean downloadAuthenticate = false;
    String sunSolveUser = "";
    String sunSolvePasswd = "";

    try {

       // refreshCache, true only when the existing jar failed the probe above, is passed as the
       // last argument.
       downloader = new CachingDownloader(serverURL,
                          postRequest.toString(),
                          downloadAuthenticate,
                          sunSolveUser,
                          sunSolvePasswd,
                          outFile,
                          CachingDownloader.days(oldAge),
                          CachingDownloader.days(deadAge),
                          refreshCache);
    } catch (IOException e) {

       log.println(this, 3,
             "ServerPatchServiceProvider.downloadRealizationDetectors: "
             + "Unable to create cache downloader.");
       log.printStackTrace(this, 3, e);
       throw new DownloadRealizationException("Unable to download to "
             + outFile.getPath() + ".", e);
    }

    try {
       downloader.getValidCache();
    } catch (IOException e) {

       log.println(this, 3,
             "ServerPatchServiceProvider.downloadRealizationDetectors: "
             + "Unable to download to "
             + outFile.getPath() + ".");
       // Unlike the database method, this failure is logged without a stack trace and the cause is
       // wrapped directly.
       throw new DownloadRealizationException(e);
    }

    // The same copy as in downloadPatchDB: errors are ignored and the destination stream is left
    // open.
    if (isDestinationStream) {
      // Copy out to OutputStream.
      byte[] data = new byte[100 * 1024];
      int bytes_read = 0;
      FileInputStream in = null;
      try {
        in = new FileInputStream(outFile);
        while ((bytes_read = in.read(data)) != -1) {
          ((OutputStream) destination).write(data, 0, bytes_read);
        }
        if (in != null) { in.close(); }
      } catch (FileNotFoundException e) {
      } catch (IOException ioe) {
      } catch (Exception ioe) {
      }
    }
  }

  /**
   * Gets the bundle information for each patch in a given patch list,
   * downloading the patches first when caching is on.
   *
   * @param patchList  The patchlist for which to get bundle information.
   * @return  The bundle information; a size of -1 marks a missing bundle.
   */
  public PatchBundleInfo[] getDownloadedPatchBundlesInfo(PatchList patchList) {
    String downloadLocation = null;
    // In patch-server mode the location is <cache location>/Patches, the same directory
    // downloadPatches uses for a stream destination. No default applies here, so an unset cache
    // location turns into the literal text null before /Patches.
    if (isPatchServer) {

      downloadLocation =
               properties.getProperty("patchsvr.cache.location")
               +File.separator
               +"Patches";

    } else {
      downloadLocation =
        properties.getProperty("patchpro.patch.download.directory");
    }

    try {
            // With caching on, missing bundles are first fetched through the two-argument
            // downloadPatches, which records nothing in session data. Its failures are ignored,
            // since the sizes read below already show which bundles are missing.
            if (useCache) {
               // Make sure the patches are downloaded.
               downloadPatches(patchList, downloadLocation);
            }

          } catch (DownloadPatchException e) {
          } catch (NotSupportedException e) {
          }
    long downloadedSize = 0;

    PatchBundleInfo[] patchBundleInfo = new PatchBundleInfo[patchList.size()];

    Vector bundleInfos = new Vector(patchList.size());
    // Each patch yields an entry named <patch ID>.jar with its size on disk, or -1 when the file
    // is absent or empty. Patches the list cannot return are skipped, so the result can be shorter
    // than the list.
    for (int index = 0; index < patchList.size(); index++) {
       Patch patch = null;
       try {
         patch = patchList.getPatchAt(index);
       } catch (NoSuchPatchException npe) {
         log.printStackTrace(this, 2, npe);
         continue;
       }
       String patchID = patch.getPatchID().getPatchID();
       String patchName = patchID;
       downloadedSize = patchExists(downloadLocation, patchName);
       if (downloadedSize > 0) {
          bundleInfos.addElement(new PatchBundleInfo(patchID,
             patchName+".jar", downloadedSize));
       } else {
          bundleInfos.addElement(new PatchBundleInfo(patchID,
             patchName+".jar", -1));
        }
    }

    // The Vector is copied element by element into a typed array, because toArray() returns
    // Object[].
    Object[] bundleInfoObjs = bundleInfos.toArray();
    PatchBundleInfo[] bundleInfoArray =
      new PatchBundleInfo[bundleInfoObjs.length];
    for (int i = 0; i < bundleInfoObjs.length; i++) {
       bundleInfoArray[i] = (PatchBundleInfo)bundleInfoObjs[i];
    }

    return bundleInfoArray;
  }


  /**
   * Gets the patch base name.
   */
  public Object getDownloadDestination() {
    // The result is the String prefix, so callers may cast it to String, as
    // performValidationOnDownloadedPatches does.
    return getPatchBundlePrefix();
  }

  /**
   * Determines if a certificate is revoked for the serial number given.
   *
   * @param serialNumber  A decimal string representation of a certificate
   * serial number.
   * @return   True, if the certificate is revoked.
   * @exception NotSupportedException   If functionality not supported at the
   *  service provider level.
   */

  public boolean isCertificateRevoked(String serialNumber) throws
    NotSupportedException {
    // The body is action=isCertificateRevoked&serialNumber=<encoded decimal serial>, sent to the
    // same server URL as every other request.
    StringBuffer postRequest = new StringBuffer();

    postRequest.append("action=" + "isCertificateRevoked");

    postRequest.append("&serialNumber=")
        .append(URLEncoder.encode(serialNumber));

    log.println(this, 7, "CRL checking post string: "
       + postRequest);

    URLConnection conn = null;
    try {
      conn = serverURL.openConnection();
      // When the https.proxyHost and https.proxyPort system properties are both non-empty, an
      // https connection goes through an SSL tunnel socket factory for that proxy;
      // connectingServer applies the same rule.
      if (conn instanceof HttpsURLConnection) {
        String sunTunnelHost = System.getProperty("https.proxyHost");
        String sunTunnelPort = System.getProperty("https.proxyPort");
        if (sunTunnelHost != null && sunTunnelPort != null &&
            sunTunnelHost.length() > 0 && sunTunnelPort.length() > 0) {
          ((HttpsURLConnection) conn).setSSLSocketFactory(
              new SSLTunnelSocketFactory(sunTunnelHost, sunTunnelPort));
        }
      }
      conn.setDoOutput(true);
      PrintWriter out = new PrintWriter(conn.getOutputStream());
      out.print(postRequest);
      out.close();
    } catch (IOException ioe) {
       // A failure while sending the request makes this method report not revoked, so the
       // revocation loop in downloadPatches moves on.
       log.printStackTrace(this, 4, ioe);
       return false;
    }

      HttpURLConnection hConn = null;
      hConn = (HttpURLConnection)conn;
      int responseCode;
      try {
        // A failed status read becomes -1, which is never equal to 200.
        responseCode = hConn.getResponseCode();
      }
      catch (IOException e) {
        log.printStackTrace
          (this, 2, e);
        responseCode = -1;
      }

      // Any status other than 200, including that -1, is treated as revoked, so downloadPatches
      // stops with reason code 6. For example, a 404 logs the not-found message and returns true.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        String errorMessage = httpResponseCode2Str(responseCode);

        log.println(this, 2,
          errorMessage);

        return true;
      }
      else {
              // On a 200 response the patchproServiceCompletionCode header decides.
              // getHeaderFieldInt returns the default 200 when the header is missing or not an
              // integer, so in that case the certificate also counts as revoked.
              int completionCode = hConn.getHeaderFieldInt("patchproServiceCompletionCode", HttpURLConnection.HTTP_OK);
              // A completion code of 200 means the certificate is revoked.
              if (completionCode == HttpURLConnection.HTTP_OK)
                return true;
              else
                return false;
      }
  }


  /**
   * Downloads patch bundle for each of the patches in a given patch list.
   *
   * @param iPatchList   The patchlist for which to download bundles.
   * @param destination   Can be of the type Object (OutputStream), or String
   * (path_name)
   * @exception DownloadPatchException   If a failure occurs.
   * @exception NotSupportedException   If functionality not supported at the
   *  service provider level.
   */
  public void downloadPatches(PatchList iPatchList,
                                Object destination) throws
    DownloadPatchException, NotSupportedException {
      // Clearing the flag makes the three-argument overload and every helper skip session updates,
      // so a null session can be passed. The finally block restores the flag even when the
      // download throws.
      updateSessionData = false;
      try {
        downloadPatches(iPatchList, destination, (SessionData)null);
      } finally {
        updateSessionData = true;
      }
  }

/**
   * Downloads patch bundle for each of the patches in a given patch list.
   *
   * @param iPatchList   The patchlist for which to download bundles.
   * @param destination   Can be of the type Object (OutputStream), or String
   * (path_name)
   * @param session   The session data in which to put information.
   * @exception DownloadPatchException   If a failure occurs.
   * @exception NotSupportedException   If functionality not supported at the
   *  service provider level.
   */
  public void downloadPatches(PatchList iPatchList,
                                Object destination, SessionData session) throws
    DownloadPatchException, NotSupportedException {


    // A null or empty list is not an error: listeners get a done event and nothing else happens,
    // so no prefix is set and no summary file is written.
    if ((iPatchList == null) || (iPatchList.size() <= 0)) {
       dispatchDoneEvent(PatchProLog.createMessage
            (5, EMPTY_PATCH_LIST));
       log.println(this, 5, EMPTY_PATCH_LIST);
       return;
    }


    // The properties field is reassigned on every call, taking the session's properties when a
    // session is given. The helpers called below, such as performValidationOnDownloadedPatches and
    // requestDownload, read it.
    if (session != null) {
      properties = session.getProperties();
    } else {
      properties = PatchProProperties.getInstance();
    }
    boolean connectedToServer = false;
    // connectingServer only shows that a request body could be sent. When it fails, the call does
    // not fail but carries on offline and validates bundles already on disk.
    if (connectingServer()) {
      log.println(this, 7, "Network connected.");
      connectedToServer = true;
    } else {
      log.println(this, 7, "Network not connected.");
      // fall back to existing local data
      System.out.println("... " + msgcat.getMessage("using_local_data", "Trying to use local data to service request.") + "\n");
    }

    // Each configured signing certificate is looked up by alias in the keystore and checked with
    // the server before any directory is touched. A certificate that cannot be read stops the
    // download with reason code 5, and a revoked one with reason code 6.
    if (connectedToServer) {  // do certificate revocation checking.
        for (int j = 0; j < signingCertAliasArray.length; j++) {
          signingCertAlias = signingCertAliasArray[j];
          String certSerialNumber = getCertSerialNumber(keystoreLocation,
              signingCertAlias);
          if (certSerialNumber == null) {
            throw new DownloadPatchException(5);
          } else {
            try {
              boolean isRevoked = isCertificateRevoked(certSerialNumber);

              // Report about revoked signing certificate.
              if (isRevoked) {
                log.println(this, 2,
                  SIGNING_CERT_REVOKED
                  + ": "
                  + certSerialNumber);
                throw new DownloadPatchException(6);
              }
            } catch (NotSupportedException npe) {
              log.printStackTrace(this, 2, npe);
              throw npe;
            }
          }
        }
    }

    boolean saveToStream = false;
    String patchDownloadDir = null;

    // For a stream destination the bundles are stored in a directory and copied into the stream
    // afterwards; a String destination names the directory itself. In patch-server mode with no
    // cache location set, the directory is /var/tmp/Patches.
    if (destination instanceof OutputStream) {
        log.println(this, 7, "Detected output stream...");
        saveToStream = true;
        if (isPatchServer) {
          patchDownloadDir =
            properties.getProperty("patchsvr.cache.location", "/var/tmp") +
                    File.separator + "Patches";
        } else {
          patchDownloadDir =
            properties.getProperty("patchpro.patch.download.directory", "/var/tmp");
        }
        log.println(this, 7, "What is downloadDir: " + patchDownloadDir);
    } else if (destination instanceof String) {
        patchDownloadDir = (String)destination;
    } else {
        dispatchFailedEvent(PatchProLog.createMessage(2,
            INVALID_DESTINATION_TYPE));
        log.println(this, 2, INVALID_DESTINATION_TYPE);
        // Session updates here and below are guarded by updateSessionData. With the flag set, the
        // session must not be null when a branch like this one is reached.
        if (updateSessionData) {
          session.addPatchProException
            (new InvalidPatchDownloadDirectoryException
              ("InvalidPatchDownloadDirectoryException",
               "InvalidPatchDownloadDirectoryException.MESSAGE",
               "InvalidPatchDownloadDirectoryException.REMEDY",
               2));
        }
        throw new DownloadPatchException(INVALID_DESTINATION_TYPE);
    }

    // A % in the directory marks a time-stamp pattern that PatchServiceUtil expands; otherwise the
    // path is used as given. Either way the prefix ends with a file separator, which
    // requestDownload relies on when it appends bundle file names.
    if (patchDownloadDir.indexOf("%") != -1) {
    setPatchBundlePrefix(PatchServiceUtil.generateTimeStampedString(patchDownloadDir)
      + File.separator);

      log.println(this, 7, "setPatchBundlePrefix ts");

    } else {
    setPatchBundlePrefix(patchDownloadDir
      + File.separator);

      log.println(this, 7, "setPatchBundlePrefix" +
          patchDownloadDir + File.separator);
    }

    // Both paths record results in session data and write the summary file; only the online path
    // contacts the server again.
    if (connectedToServer) {
       log.println(this, 7, "Invoking performDownloadPatches.");
       performDownloadPatches(iPatchList, session);
    } else {
       log.println(this, 7, "Invoking performValidationOnDownloadedPatches.");
       performValidationOnDownloadedPatches(iPatchList, session);
    }

    // The copy reads each <patch ID>.jar of the list from the download directory and writes the
    // files back to back into the one stream. Missing files are skipped without notice, so the
    // stream holds only bundles that exist.
    if (saveToStream) {
      // Copy out to OutputStream.
      byte[] data = new byte[100 * 1024];
      int bytes_read = 0;
      FileInputStream in = null;
      String iPatchFileName = null;
      for (int i = 0; i < iPatchList.size(); i++) {
        String patchID = null;
        try {
            patchID = iPatchList.getPatchAt(i).getPatchID().getPatchID();
        } catch (NoSuchPatchException e) {
            log.println(this, 2,
                        "Should never receive NoSuchPatchException here.");
            log.printStackTrace(this, 2, e);
            // The index is always valid here.
            continue;
        }
        // This path joins patchDownloadDir and the file name with a separator, independently of
        // the prefix set above, so it still matches a directory whose name had a time-stamp
        // pattern only before expansion.
        iPatchFileName = patchDownloadDir + File.separator +
          patchID + ".jar";

        log.println(this, 7, "Requested patch file name: "
           + iPatchFileName);
        try {
          in = new FileInputStream(iPatchFileName);
          while ((bytes_read = in.read(data)) != -1) {
            ((OutputStream) destination).write(data, 0, bytes_read);
          }
          if (in != null) { in.close(); }
        } catch (FileNotFoundException e) {
        } catch (IOException ioe) {
        }
      }
    }
  }


  /**
   * The only writer of patchBundlePrefix. downloadPatches calls it before either perform method,
   * and both of them read the prefix back.
   */
  private void setPatchBundlePrefix(String prefix)
  {
     patchBundlePrefix = prefix;
  }

  /**
   * Accepts a single path element only: non-empty, free of / and the platform separator, not . or
   * .., and unchanged by File.getName. For example, X.jar passes, while ../X.jar and an empty name
   * fail. requestDownload applies it to server-supplied names before appending them to the bundle
   * prefix.
   */
  private static boolean isPlainFileName(String name)
  {
     return name.length() > 0
       && name.indexOf('/') == -1
       && name.indexOf(File.separatorChar) == -1
       && !name.equals(".") && !name.equals("..")
       && new File(name).getName().equals(name);
  }

  /**
   * Maps the status codes this class reports on to fixed messages. Anything else, including -1
   * from a failed status read and 200 itself, gives the unknown-code message.
   */
  private String httpResponseCode2Str(int responseCode)
  {
      String errorMessage = "";
      switch (responseCode) {
          case 400:
                errorMessage = HTTP_BAD_REQUEST;
                break;

          case 401:
                errorMessage = HTTP_UNAUTHORIZED;
                break;

          case 403:
                errorMessage = HTTP_FORBIDDEN;
                break;

          case 404:
                errorMessage = HTTP_NOT_FOUND;
                break;

          case 500:
                errorMessage = HTTP_INTERNAL_SERVER_ERROR;
                break;


          case 206:
                errorMessage = HTTP_PARTIAL_CONTENT;
                break;

          case 501:
                errorMessage = HTTP_NOT_IMPLEMENTED;
                break;

          default:
                errorMessage = HTTP_UNKNOWN_ERROR;
                break;
      }

      return errorMessage;
  }

/**
   * Downloads patch bundle for each of the patches in a given patch list
   * that is not already present.
   *
   * @param iPatchList   The patchlist for which to download bundles.
   * @param session   The session data in which to put information.
   * @exception DownloadPatchException   If a failure occurs.
   * @exception NotSupportedException   If functionality not supported at the
   *  service provider level.
   */
  private void performDownloadPatches(PatchList iPatchList, SessionData session) throws
    DownloadPatchException, NotSupportedException {

      // A missing prefix directory is created here. If mkdirs fails, canWrite below is false,
      // which aborts the whole download before any request is sent.
      File file = new File(getPatchBundlePrefix());
      if (!(file.exists())) {
        file.mkdirs();
      }
      if (!file.canWrite()) {
         dispatchFailedEvent(PatchProLog.createMessage(2,
            DOWNLOAD_DIR_NOT_WRITABLE));
         log.println(this, 2,
             DOWNLOAD_DIR_NOT_WRITABLE);
         if (updateSessionData) {
           session.addPatchProException
             (new PatchDownloadDirectoryAccessException
               ("PatchDownloadDirectoryAccessException",
                "PatchDownloadDirectoryAccessException.MESSAGE",
                "PatchDownloadDirectoryAccessException.REMEDY",
                2));
         }
         throw new DownloadPatchException(DOWNLOAD_DIR_NOT_WRITABLE);
      }

      int maxSizePatches = iPatchList.size();
      Vector vec = new Vector();

      // Patches already present are recorded; the rest are collected into
      // segmented patch lists to be requested from the server.
      PatchListImpl partPatchList = new PatchListImpl();
      IPatch tmpiPatch = null;
      int partPatchListCount = 0;
      // Segments close after every tenth position of the full list, counting present patches too.
      // For example, with 23 patches of which positions 0 and 1 are present, segments hold
      // positions 2 to 9 (8 patches), 10 to 19 (10) and 20 to 22 (3), the last added after the
      // loop.
      for (int i = 0; i < maxSizePatches; i++) {
          try {
            tmpiPatch = new IPatch(iPatchList.getPatchAt(i));
            File patchFile =
              new File(file, tmpiPatch.getPatchID().getPatchID()+".jar");
            if (patchFile.exists()) {
              if (updateSessionData) {
                session.addPatchAlreadyPresent( tmpiPatch );
              }
            } else {
                // With caching off, missing bundles are neither requested nor reported here, so
                // only present patches are recorded.
                if (useCache) {
                    partPatchList.addIPatch(tmpiPatch);
                    // The selection status is copied to the patch's new index within the segment,
                    // because requestDownload posts only selected patches.
                    partPatchList.setSelectionStatus(partPatchListCount,
                                          iPatchList.getSelectionStatus(i));
                    partPatchListCount++;
                }

            }
          } catch (NoSuchPatchException npe) {
             log.printStackTrace(this, 3, npe);
          }

            if (((i+1) % SEGMENTED_PATCHLIST_SIZE) == 0) {
               if (partPatchList.size() != 0) {
                 vec.addElement(partPatchList);
                 partPatchList = new PatchListImpl();
                 partPatchListCount = 0;
               }
            }
      }

      // When the list size is a multiple of ten, the final pass through the loop has already
      // flushed the last segment, so it is not added again.
      if (((maxSizePatches % SEGMENTED_PATCHLIST_SIZE) != 0) &&
           (partPatchList.size() != 0)) {
         vec.addElement(partPatchList);
      }

      // A failed segment is only logged and the next one still runs, so one failing request does
      // not stop the rest.
      for (int i = 0; i < vec.size(); i++) {
        try {
          // This repeats the constructor's test for creating serverProxyAuthenticator and resets
          // its retry count before each segment's request.
          if ((proxyUser != null) && (proxyUser.compareTo("") != 0) &&
              (proxyPasswd != null) && (proxyPasswd.compareTo("") != 0)) {
            serverProxyAuthenticator.resetRetryAttempts();
          }

          requestDownload((PatchList)vec.elementAt(i), session);
        } catch (DownloadPatchException e) {
          log.printStackTrace(this, 4, e);
        }
      }

      // Listeners get a done event even when segments failed; failures show up only in session
      // data, earlier events and the log.
      dispatchDoneEvent(PatchProLog.createMessage(7,
            PATCH_DOWNLOAD_DONE));

      // The summary file is written into the bundle directory itself.
      if (updateSessionData) {
        createDownloadSummaryFile(session, iPatchList, getPatchBundlePrefix());
      }

  }

/**
   * Performs validation for any already downloaded patches.
   *
   * @param iPatchList   The patchlist whose bundles to validate.
   * @param session   The session data in which to put information.
   * @exception DownloadPatchException   If a failure occurs.
   * @exception NotSupportedException   If functionality not supported at the
   *  service provider level.
   */
  private void performValidationOnDownloadedPatches(PatchList iPatchList,
       SessionData session) throws
    DownloadPatchException, NotSupportedException {

      // smpatch picks the SMPATCH message and remedy keys for the exceptions added below; only the
      // exact text true sets it.
      smpatch = properties.getProperty("smpatch.request", "false").equals("true");

      // Offline mode never creates the directory: a missing one fails the call with a
      // directory-access exception.
      File file = new File(getPatchBundlePrefix());
      if (!(file.exists())) {
        log.println(this, 2, DOWNLOAD_DIR_NOT_EXIST);
        if (updateSessionData) {
          session.addPatchProException
            (new PatchDownloadDirectoryAccessException
              ("PatchDownloadDirectoryAccessException",
               "PatchDownloadDirectoryAccessException.MESSAGE",
               "PatchDownloadDirectoryAccessException.REMEDY",
               2));
        }
        throw new DownloadPatchException(DOWNLOAD_DIR_NOT_EXIST);
      }

      int maxSizePatches = iPatchList.size();

      boolean bundleExist = false;
      String bundLocation = "";
      String fullFilePath = "";

      for (int i = 0; i < maxSizePatches; i++) {
          try {
            String patchID = iPatchList.getPatchAt(i).getPatchID().getPatchID();
            // The path is prefix + separator + <patch ID>.jar. The prefix already ends in a
            // separator, so the path holds a doubled one, which java.io.File normalizes.
            bundLocation = (String)getDownloadDestination();
          fullFilePath = bundLocation + File.separator + patchID + ".jar";
          File destFile = new File(fullFilePath);
          bundleExist = destFile.exists();
          if (bundleExist) {
    boolean validationOK = true;
        // With authentication off, every bundle found on disk counts as valid.
        if (downloadAuthenticate) {
    validationOK = validatePatchBundle(fullFilePath);
              log.println(this, 7, "Validation of local patch "  +
                fullFilePath + " is done");
        }
              if (validationOK == true) {
                // A present and valid bundle is recorded as a new Patch built from the generic
                // info, not from the list entry, so its properties are empty.
                if (updateSessionData) {
                  Patch newPatch = null;
                  try {
                    PatchID ptchID = new PatchID(patchID);
                    newPatch = new PatchImpl(genPatchInfo, ptchID);
                    session.addPatchAlreadyPresent( newPatch);
                  } catch (Exception sae) {
                    log.printStackTrace(this, 3, sae);
                  }
                }

                log.println(this, 7, "The patch "  +
                       fullFilePath + " has been validated");
              } else {
                // An invalid bundle stays on disk but is recorded as corrupt with the signature
                // error text, together with a signature validation exception.
                Patch iPatchTmp = null;
                IPatch iPatch = null;
                try {
                  iPatchTmp =
                    iPatchList.getPatchByPatchID(new PatchID(patchID));
                  iPatch = new IPatch(iPatchTmp);
                  iPatch.setError(FAILED_TO_VALIDATE_SIGNATURE);
                  if (updateSessionData) {
                    session.addPatchCorruptOnDownload( iPatch );
                  }
                  log.println(this, 7, "Added patch "
                             + iPatchTmp.getPatchID().getPatchID()
                             + " to the list. ErrString: "
                             + FAILED_TO_VALIDATE_SIGNATURE);

              if (updateSessionData) {
                PatchSignatureValidationException ppe;
          if (smpatch) {
                     ppe = new PatchSignatureValidationException (
                               "PatchSignatureValidationException",
                               "PatchSignatureValidationException.SMPATCH_MESSAGE",
                               "PatchSignatureValidationException.SMPATCH_REMEDY",
                               2);
          } else {
                     ppe = new PatchSignatureValidationException (
                               "PatchSignatureValidationException",
                               "PatchSignatureValidationException.MESSAGE",
                               "PatchSignatureValidationException.REMEDY",
                               2);
          }
                 session.addPatchProException(ppe);
              }
                } catch (NoSuchPatchException nspe) {
                  log.println(this, 2,
                     "There exists no patch failing signature" +
                      "validation");
                  log.printStackTrace(this, 3, nspe);
                } catch (MalformedPatchException pidse) {
                  log.println(this, 4,
                    "PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " +
                    pidse.getMessage());
                  log.printStackTrace(this, 3, pidse);
                }
            }
          } else {
            // A bundle missing from disk is recorded as unavailable with the not-on-disk error
            // text, together with a not-available exception.
            Patch iPatchTmp = null;
            IPatch iPatch = null;
            try {
                iPatchTmp = iPatchList.getPatchByPatchID(new PatchID(patchID));
                iPatch = new IPatch(iPatchTmp);
                iPatch.setError(PATCH_NOT_ON_DISK);
                if (updateSessionData) {
                  session.addPatchUnavailable(iPatch);
      }
                log.println(this, 7, "Added patch "
                      + iPatchTmp.getPatchID().getPatchID()
                      + " to the problem list. ErrString: "
                      + PATCH_NOT_ON_DISK);
                PatchNotAvailableException ppe;

                if (updateSessionData) {
            if (smpatch) {
                           ppe = new PatchNotAvailableException("PatchNotAvailableException",
                  "PatchNotAvailableException.SMPATCH_MESSAGE",
                  "PatchNotAvailableException.SMPATCH_REMEDY",
                  3);
            }else {
                           ppe = new PatchNotAvailableException("PatchNotAvailableException",
                  "PatchNotAvailableException.MESSAGE",
                  "PatchNotAvailableException.REMEDY",
                  3);
            }
                  session.addPatchProException(ppe);
                }
            } catch (NoSuchPatchException nspe) {
                log.println(this, 2,
                      "There exists no patch failing signature" +
                      "validation");
                log.printStackTrace(this, 3, nspe);
            } catch (MalformedPatchException pidse) {
                log.println(this, 4,
                    "PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " +
                    pidse.getMessage());
                log.printStackTrace(this, 3, pidse);
            }
          }
      } catch (NoSuchPatchException dpe) {
            log.printStackTrace(this, 3, dpe);
            // No such patch in list.
      }
      }

      // As in the online path, listeners get a done event and the summary file is written into the
      // bundle directory.
      dispatchDoneEvent(PatchProLog.createMessage(7,
            PATCH_DOWNLOAD_DONE));

      if (updateSessionData) {
        createDownloadSummaryFile(session, iPatchList, file.getPath());
      }
  }

  /**
   * Requests the bundles of the selected patches of a patch list from the
   * patch server, saves them under the patch bundle prefix and validates
   * them.
   *
   * @param iPatchList  The patch list whose selected patches to request.
   * @param session  The session data in which to put information.
   * @exception DownloadPatchException  If a failure occurs.
   * @exception NotSupportedException   If functionality not supported at the
   *  service provider level.
   */

  private void requestDownload(PatchList iPatchList, SessionData session) throws
      DownloadPatchException, NotSupportedException {

    int httpStatusCode = -1;

    String patchReturned = "";

    StringBuffer postRequest = new StringBuffer();

    postRequest.append("action=" + "patchDownload" + "&version=2.1");

    Patch patchTemp = null;
    String patchLoop = null;
    // Only selected patches are posted, one patchId field each. For two selected IDs X and Y the
    // body becomes action=patchDownload&version=2.1&patchId=X&patchId=Y.
    for (int ii = 0, maxSize = iPatchList.size(); ii < maxSize; ii++) {
      try {
        if (iPatchList.getSelectionStatus(ii)) {
          patchTemp = iPatchList.getPatchAt(ii);
          patchLoop = patchTemp.getPatchID().getPatchID();
          log.println(this, 7, "Adding " +
              patchLoop + " to the POST list...");
          patchReturned += patchLoop + " ";
          postRequest.append('&');
          // patchID
          postRequest.append("patchId=").append(URLEncoder.encode(patchLoop));
        }
      } catch (NoSuchPatchException npe) {
        log.printStackTrace(this, 2, npe);
        // No such patch in list.
      }
    }

    log.println(this, 7, "Post String: "
       + postRequest);

    Downloader patchDownloader = null;
    try {
      // The first attempt uses the credential fields filled by configure;
      // sendPatchDownloadPostRequest sends them only when both user and password are non-empty.
      patchDownloader =
         sendPatchDownloadPostRequest(serverURL,
            postRequest.toString(), sunSolveUser,
                                      sunSolvePasswd, session);
      httpStatusCode = patchDownloader.getResponseCode();
    } catch (DownloadPatchException dpe) {
      // Reason code 4 comes from sendPatchDownloadPostRequest when connecting gives a
      // FileNotFoundException; it is turned into status 500 so the error branch below reports it
      // like a server error. Any other failure marks the whole segment unavailable and is
      // rethrown.
      if (dpe.getReasonCode() == 4) {
        httpStatusCode = 500;
      } else  {
        if (updateSessionData) {
          session.addPatchesUnavailable( iPatchList,
            msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR) );
        }
        throw dpe;
      }
    }

    // After a 401, listeners and the log are told the credentials were refused, and the same body
    // is sent once more with empty credentials. The second response replaces the first, so a
    // second 401 falls into the error branch below.
    if (httpStatusCode == 401) {
      dispatchFailedEvent(PatchProLog.createMessage(4,
          msgcat.getMessage(AUTHENTICATION_FAILED, "The patch server failed " +
              "to authenticate the request based on the current SunSolve" +
              " user/password setting. Only public (non-contract) patches" +
              " will be downloaded.")));
      log.println(this, 4,
        "Current SunSolve credential setting caused " +
        "401 response.");

      // Retry without credentials.
      try {
        patchDownloader =
           sendPatchDownloadPostRequest(serverURL,
              postRequest.toString(), "",
                                        "", session);

        httpStatusCode = patchDownloader.getResponseCode();
      } catch (DownloadPatchException dpe) {
        if (dpe.getReasonCode() == 4) {
          httpStatusCode = 500;
        } else  {
          if (updateSessionData) {
            session.addPatchesUnavailable( iPatchList,
              msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR) );
          }
          throw dpe;
        }
      }
    }

    log.println(this, 7, "HTTP response code: "
       + httpStatusCode);

    // Only 200 and 206 count as success. Any other status, such as the 500 mapped above, adds a
    // bad-response exception, marks the whole segment unavailable and throws, which
    // performDownloadPatches logs before it moves to the next segment.
    if (httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_PARTIAL) {
    } else {
      String errorMessage = httpResponseCode2Str(httpStatusCode);
      log.println(this, 4,
        errorMessage);
      if (updateSessionData) {
        session.addPatchProException
          (new BadHttpResponseException
            ("BadHttpResponseException",
             BadHttpResponseException.getBadHttpResponseExceptionMessage(httpStatusCode),
             BadHttpResponseException.getBadHttpResponseExceptionRemedy(httpStatusCode),
             2));
        session.addPatchesUnavailable( iPatchList,
          msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR) );
      }
      throw new DownloadPatchException(errorMessage);
    }

    // The patchFiles header lists the returned bundles with their byte sizes and drives everything
    // below; rejects and requiredSize are only logged.
    String iPatchFiles = patchDownloader.getHeaderField("patchFiles");
    String iPatchRejects = patchDownloader.getHeaderField("rejects");
    String requiredSize = patchDownloader.getHeaderField("requiredSize");

    log.println(this, 7, "Patches returned: "
       + iPatchFiles);

    log.println(this, 7, "Patches rejected: "
       + iPatchRejects);

    log.println(this, 7, "Patches required sizes: "
       + requiredSize);

    // The response body is wrapped once here and read in sequence for every returned bundle below.
    BufferedInputStream in = null;
    in = new BufferedInputStream(patchDownloader);

    // A missing header is treated as an empty list, which leads to the branch that marks every
    // patch unavailable.
    if (iPatchFiles == null) {
      log.println(this, 4, "patchFiles is null.");
      iPatchFiles = "";
    }

    // Each token has the form <patch>.jar&<size>.
    StringTokenizer patches = new StringTokenizer (iPatchFiles, "|");
    // countTokens is called before any token is consumed, so each array gets one slot per bundle
    // entry.
    String[] patchIDArray = new String[patches.countTokens()];
    String[] destArray = new String[patches.countTokens()];
    String[] filesArray = new String[patches.countTokens()];
    int[] filesSizeArray = new int[patches.countTokens()];
    int patchSizeCount = 0;
    StringTokenizer t_string = null;
    String tmp = null;
    // For the header X.jar&2048|Y.jar&512, the loop yields patch IDs X and Y, destinations
    // prefix+X.jar and prefix+Y.jar, file names X.jar and Y.jar, and sizes 2048 and 512.
    while (patches.hasMoreTokens()) {
      tmp = patches.nextToken();
      t_string = new StringTokenizer(tmp, "&");
      tmp = t_string.nextToken();
      // One name that is not a plain file name rejects the whole response: the stream is closed,
      // the segment is marked unavailable and the request fails.
      if (!isPlainFileName(tmp)) {
        log.println(this, 3, INVALID_PATCH_BUNDLE_FILE_NAME + ": " + tmp);
        try {
          in.close();
        } catch (IOException ioe) {
          log.printStackTrace(this, 2, ioe);
        }
        if (updateSessionData) {
          session.addPatchesUnavailable( iPatchList,
            msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR) );
        }
        throw new DownloadPatchException(INVALID_PATCH_BUNDLE_FILE_NAME);
      }
      // The patch ID is the name up to the first .jar, so X.jar gives X.
      int indx = tmp.indexOf(".jar");
      patchIDArray[patchSizeCount] = tmp.substring(0, indx);
      destArray[patchSizeCount] = patchBundlePrefix + tmp;
      filesArray[patchSizeCount] = tmp;
      // get the size now
      tmp = t_string.nextToken();
      // Sizes are parsed as int; each one later bounds how many bytes of the shared stream belong
      // to its bundle.
      filesSizeArray[patchSizeCount] = Integer.parseInt(tmp);
      patchSizeCount++;
    }

    String iPatchFileName = null;
    log.println(this, 7, "Number of patches returned: "
       + patchSizeCount);

    for (int i = 0; i < patchSizeCount; i++) {
    log.println(this, 7, "PatchID: "  +
        destArray[i] + "\tSize: " + filesSizeArray[i]);

    log.println(this, 7, "The patch returned by server is PatchID: "  +
        destArray[i] + "\tSize: " + filesSizeArray[i]);
    }

    // No patches returned; mark every patch unavailable.
    if (patchIDArray.length == 0) {
      Patch iPatchTmp = null;
      IPatch iPatch = null;
      for (int i = 0, maxSize = iPatchList.size(); i < maxSize; i++) {
        try {
          iPatchTmp = iPatchList.getPatchAt(i);
          iPatch = new IPatch(iPatchTmp);
          iPatch.setError(PATCH_NOT_FOUND);
          if (updateSessionData) {
            session.addPatchUnavailable( iPatch );
          }
        } catch (NoSuchPatchException npe) {
          log.printStackTrace(this, 2, npe);
          // No such patch in list.
        }
      }
      try {
         if (in != null) {
            in.close();
         }
      } catch (IOException ioe) {
          log.printStackTrace(this, 2, ioe);
      }

      return;
    }

    Patch iPatchTmp = null;
    IPatch iPatch = null;
    String patchID = null;
    String newPatchID = null;
    // Every patch of the segment, selected or not, is matched by <patch ID>.jar against the
    // returned names. A match is recorded as downloaded; reaching the last returned name without a
    // match records the patch as unavailable with a not-found exception. This happens before any
    // bundle bytes are read.
    for (int i = 0, maxSize = iPatchList.size(); i < maxSize; i++) {
      try {
          iPatchTmp = iPatchList.getPatchAt(i);
          patchID = iPatchTmp.getPatchID().getPatchID();
          newPatchID = patchID+".jar";
          for (int j = 0; j < patchSizeCount; j++) {


            if (newPatchID.equals(filesArray[j])) {
               if (updateSessionData) {
                 try {
                   session.addPatchDownloaded( patchID);
                 } catch (MalformedPatchException pidse) {
                   log.println(this, 3, "Malformed patch string "
                     + patchID);
                 }
               }
               break;
            }

            if ((j+1) == patchSizeCount) {

              // Patch not returned by the server.
              try {
                iPatchTmp = iPatchList.getPatchByPatchID(new PatchID(patchID));
                iPatch = new IPatch(iPatchTmp);
                iPatch.setError(PATCH_NOT_FOUND);
                if (updateSessionData) {
                  session.addPatchUnavailable( iPatch);
                  session.addPatchProException
                    (new PatchNotFoundException
                       ("PatchNotFoundException",
                       "PatchNotFoundException.MESSAGE",
                       "PatchNotFoundException.REMEDY",
                       2));
                }
                log.println(this, 3, PATCH_NOT_FOUND);
              } catch (NoSuchPatchException npe) {
                log.println(this, 3,
                  "There exists no patch in the patch list" +
                  "to be downloaded.");
                log.println(this, 3, npe.getMessage());
                  log.printStackTrace(this, 3, npe);
              } catch (MalformedPatchException pidse) {
                  log.println(this, 4,
                    "ServerPatchServiceProvider.requestDownload(): Malformed patch ID on appliedPatch. " +
                    pidse.getMessage());
                  log.printStackTrace(this, 4, pidse);
              }
            }
          }
      } catch (NoSuchPatchException npe) {
            log.printStackTrace(this, 2, npe);
            // No such patch in list.
      }
    }


    // Only an application/octet-stream body is read as bundles; any other content type reports a
    // response exception and marks the whole segment unavailable.
    if (patchDownloader.getContentType().compareTo("application/octet-stream")
          == 0) {
      int offsetLocation = 0;
      int bytesRead = 0;
      // The buffer size comes from the downloader, with 8 KB (8192 bytes) used when it reports
      // zero or less.
      int bufferSize =
         patchDownloader.getBufferLength();

      if (bufferSize <= 0) {
         bufferSize = 8*1024;
      }
      byte[] data = new byte[bufferSize];
      int reqSize = 0;
      FileOutputStream out = null;
      int length = 0;
      File dest = new File(patchBundlePrefix);
      if (!(dest.exists())) {
        dest.mkdirs();
      }

      int totalRead = 0;

      // Read again from the current properties, which downloadPatches may have replaced with the
      // session's.
      smpatch = properties.getProperty("smpatch.request", "false").equals("true");


      // Bundles follow one another in the body in header order, so each byte count must be
      // consumed exactly for the next bundle to start at the right place.
      for (int i = 0; i < patchIDArray.length; i++) {

           offsetLocation = 0;
           length = 0;
           reqSize = filesSizeArray[i];

           String tmpFileName = destArray[i] + ".tmp";

        log.println(this, 7, tmpFileName);
           File tmpFile = new File(tmpFileName);
         try {
              // Any leftover temporary file from an earlier attempt is removed first, so the new
              // one starts empty.
              tmpFile.delete();
              tmpFile.createNewFile();

              log.println(this, 7, "Created " + tmpFileName);
              out = new FileOutputStream(tmpFile);

              bytesRead = 0;
              totalRead = 0;
              // With reqSize 20000, bufferSize 8192 and full reads, the first loop reads 8192
              // twice, leaving 3616, and the second loop asks for exactly 3616. A short read just
              // repeats a loop with the smaller remainder, and end of stream stops both loops
              // early.
              int size = reqSize - totalRead;

              // read the constant data unit into the buffer
              // until there is no more than bufferSize bytes
              // to read
              while ((size >= bufferSize)) {
                 bytesRead = in.read(data, 0, bufferSize);
                 if (bytesRead == -1) { break; }
                 offsetLocation += bytesRead;
                 totalRead += bytesRead;
                 // offsetLocation and totalRead advance together in this loop, so the assignment
                 // keeps them equal.
                 totalRead = offsetLocation;
                 size = reqSize - totalRead;
                 out.write(data, 0, bytesRead);

                 length += bytesRead;
            }
             // read the remaining bytes
            while (size > 0) {
              bytesRead = in.read(data, 0, size);
              if (bytesRead == -1) { break; }
              length += bytesRead;
              totalRead += bytesRead;
              size = reqSize - totalRead;
              out.write(data, 0, bytesRead);
            }


            // Closing writes out all bytes before the temporary file is validated.
            out.close();


            boolean validationOK = true;
            if (downloadAuthenticate) {
                 validationOK = validatePatchBundle(tmpFileName);
                 log.println(this, 7, "The downloader validation is done");
            }

              iPatchTmp = null;
              iPatch = null;

            // A valid bundle replaces any earlier file at the final path by delete then rename;
            // after a successful rename the delete in finally finds nothing under the temporary
            // name.
            if (validationOK == true) {
              log.println(this, 7, "The patch bundle is validated");
              dest = new File(destArray[i]);

              dest.delete();
              tmpFile.renameTo(dest);

            } else {
              // An invalid bundle is recorded as corrupt, and any earlier file at the final path
              // is removed as well, so no bundle remains on disk for that patch.
              try {
                iPatchTmp = iPatchList.getPatchByPatchID(new PatchID(patchIDArray[i]));
                iPatch = new IPatch(iPatchTmp);
                iPatch.setError(FAILED_TO_VALIDATE_SIGNATURE);
                if (updateSessionData) {
                  session.addPatchCorruptOnDownload( iPatch );
                }
                log.println(this, 7, "Added patch "
                      + iPatchTmp.getPatchID().getPatchID() + " to the list. ErrString: "
                      + FAILED_TO_VALIDATE_SIGNATURE);

                // erase it..
                new File(destArray[i]).delete();

                log.println(this, 3, FAILED_TO_VALIDATE_SIGNATURE);
                PatchSignatureValidationException ppe;

            if (updateSessionData) {
                      if (smpatch) {
                          ppe = new PatchSignatureValidationException(
                             "PatchSignatureValidationException",
                             "PatchSignatureValidationException.SMPATCH_MESSAGE",
                             "PatchSignatureValidationException.SMPATCH_REMEDY",
                             2);
            }else {
           ppe = new PatchSignatureValidationException(
                           "PatchSignatureValidationException",
                           "PatchSignatureValidationException.MESSAGE",
                           "PatchSignatureValidationException.REMEDY",
                           2);
          }
                 session.addPatchProException( ppe );
            }
              } catch (NoSuchPatchException nspe) {
                 log.println(this, 2,
                     "There exists no patch failing signature" +
                     "validation");
                 log.printStackTrace(this, 3, nspe);
              } catch (MalformedPatchException pidse) {
                 log.println(this, 4,
                     "PatchProModel.evaluatePatchListExpression(): Malformed patch ID on applied Patch. " +
                     pidse.getMessage());
                 log.printStackTrace(this, 3, pidse);
              }

            }
           // The cancel flag only changes the log text; the loop goes on to the next bundle either
           // way.
           if (!patchDownloader.isCancelEnabled()) {
             log.println(this, 6, "Downloading done.");
           }
           else {
             log.println(this, 6, "Downloading canceled.");
           }
         } catch (FileNotFoundException e) {
            // Failing to open the temporary file is reported to listeners and the loop moves on to
            // the next bundle.
            String errorMessage = INVALID_PATCH_BUNDLE_FILE_NAME
                 + ": " + tmpFileName;
             log.printStackTrace(this, 3, e);
             log.println(this, 3, errorMessage);

          dispatchFailedEvent(PatchProLog.createMessage
                        (3,
                         INVALID_PATCH_BUNDLE_FILE_NAME));
         } catch (SecurityException e) {
             String errorMessage = INVALID_FILE_PERMISSION
                 +": " + tmpFileName;
             log.printStackTrace(this, 3, e);
             log.println(this, 3, errorMessage);

             dispatchFailedEvent(PatchProLog.createMessage
                        (3,
                         INVALID_FILE_PERMISSION));
             e.printStackTrace();
         } catch (IOException ioe) { // write action
            // An I/O error records a download I/O exception and throws, which ends the remaining
            // bundles of this segment; the general Exception catch below only reports and lets the
            // loop continue.
            log.printStackTrace(this, 3, ioe);
            if (updateSessionData) {
              session.addPatchProException
                (new PatchDownloadIOException("PatchDownloadIOException",
                 "PatchDownloadIOException.MESSAGE",
                 "PatchDownloadIOException.REMEDY",
                 2));
            }
            throw new DownloadPatchException("I/O error: " +
                                              ioe.getMessage());
         } catch (Exception ioe) { // write action
            log.printStackTrace(this, 3, ioe);
            if (updateSessionData) {
              session.addPatchProException
                (new PatchDownloadIOException("PatchDownloadIOException",
                 "PatchDownloadIOException.MESSAGE",
                 "PatchDownloadIOException.REMEDY",
                 2));
            }
            dispatchFailedEvent(PatchProLog.createMessage
                        (3,
                         "PatchDownloadIOException.MESSAGE" +
                         '\n' +
                         "PatchDownloadIOException.REMEDY"));
         } finally {
            // delete the tmp file.
            tmpFile.delete();
         }
      }
    } else {

      String errorMessage = UNKNOWN_CONTENT_TYPE;

      log.println(this, 4, errorMessage);

        dispatchFailedEvent(PatchProLog.createMessage
                    (4, errorMessage));
        if (updateSessionData) {
          session.addPatchProException
            (new PatchDownloadResponseException
             ("PatchDownloadResponseException",
              "PatchDownloadResponseException.MESSAGE",
              "PatchDownloadResponseException.REMEDY",
              2));
        }
        // The stream is closed here and again at the end of the method; a second close is
        // harmless.
        try {
           if (in != null) {
              in.close();
           }
        } catch (IOException ioe) {
           log.printStackTrace(this, 2, ioe);
        }

      if (updateSessionData) {
        session.addPatchesUnavailable( iPatchList,
           msgcat.getMessage(HTTP_UNKNOWN_ERROR, HTTP_UNKNOWN_ERROR) );
      }
    }



        // Every path that reaches the end of the method closes the response stream here.
        try {
           if (in != null) {
              in.close();
           }
        } catch (IOException ioe) {
           log.printStackTrace(this, 2, ioe);
        }
    }


    /**
     * Writes a text report into outputDir, or into /var/tmp/ when outputDir is not writable, under
     * a name built from a time-stamp pattern. If any patch was unavailable or corrupt the report
     * lists only those with their error text; otherwise it lists the selected patches with
     * warnings. Any failure is printed and logged, never thrown.
     */
    private void createDownloadSummaryFile(SessionData session,
        PatchList iPatchList, String outputDir)
    {
      int outputByteCount;
      FileInputStream reader;
      PrintStream writer;
      try {
        PatchList downloadedPatchList = null;
        try {
          // Each of the four session lists falls back to an empty list when the session has no
          // result for it.
          downloadedPatchList = session.getPatchesDownloaded();
        } catch (NoResultException nre) {
          downloadedPatchList = new PatchListImpl();
        }

        PatchList presentPatchList = null;
        try {
          presentPatchList = session.getPatchesAlreadyPresent();
        } catch (NoResultException nre) {
          presentPatchList = new PatchListImpl();
        }

        PatchList problemPatchList = null;
        try {
          problemPatchList = session.getPatchesUnavailable();
        } catch (NoResultException nre) {
          problemPatchList = new PatchListImpl();
        }
        PatchList corruptPatchList = null;
        try {
          corruptPatchList = session.getPatchesCorruptOnDownload();
        } catch (NoResultException nre) {
          corruptPatchList = new PatchListImpl();
        }

        // Patches already present count as good, so a run where every bundle was on disk still
        // gets the install-order header.
        int totalGoodPatches = downloadedPatchList.size() + presentPatchList.size();
        int totalBadPatches = problemPatchList.size() + corruptPatchList.size();

        if (!(new File(outputDir)).canWrite()) {
          outputDir = "/var/tmp/";
        }

        File outputFile = new File(outputDir + File.separator
                + PatchServiceUtil.generateTimeStampedString(
                "patchpro_dnld_'%Y.%m.%d@%T:%Z'")
                + "."
                + "txt");

        log.println(this, 7, "Dnld summary file: " + outputFile.getPath());

        // An existing file with the same time-stamped name is replaced.
        if (outputFile.exists()) {
          outputFile.delete();
        }
        outputFile.createNewFile();

        FileOutputStream fsout = new FileOutputStream(outputFile);
        PrintStream finalSummaryStream = new PrintStream(fsout);
        PatchListImpl failedPatches = null;
        failedPatches = new PatchListImpl();

        if (totalBadPatches == 0) {
          finalSummaryStream.println(msgcat.getMessage("readmeHeader",
"This patch bundle was generated by PatchPro.\n\n" +
"Please refer to the README file for each patch for installation\n" +
"instructions.  To properly patch your system, the following patches\n" +
"should be installed in the listed order:\n\n"));
          // The printed list is the requested list filtered to selected patches, in its own order,
          // not the downloaded list.
          printDownloadedPatches(finalSummaryStream, iPatchList);
        } else {
          finalSummaryStream.println(msgcat.getMessage("readmeFailedHeader",
"This collection of patches is incomplete due to problems in downloading.\n" +
"It is advisable to retry the download later and see if the\n" +
"remaining patches can be downloaded. If they can, then the new download\n" +
"summary file will show the patches required and the order in which to\n" +
"install them. The patches failing to install are listed here:\n\n"));
          // Unavailable and corrupt patches are merged into one list, so a patch in both is
          // printed from each source.
          try {
            failedPatches.merge(session.getPatchesUnavailable());
          } catch (NoResultException nre) {
          }
          try {
            failedPatches.merge(session.getPatchesCorruptOnDownload());
          } catch (NoResultException nre) {
          }
          printProblemPatches(finalSummaryStream, failedPatches);
        }
        fsout.close();
        finalSummaryStream.close();
      } catch (Exception ioe) {
        System.out.println("Problems creating download summary file. "
            + ioe.getMessage());
        log.println(this, 7, "Unable to create the download summary file. " + ioe.getMessage());
        log.printStackTrace(this, 4, ioe);
        ioe.printStackTrace();
      }
    }


    /**
     * Returns true only when the validation utility exists and validateJarFile throws none of the
     * four caught signature exceptions; each failure is logged and sent to listeners. The result
     * also decides whether a downloaded bundle is kept.
     */
    private boolean validatePatchBundle(String patchPath)
    {
        boolean valid = true;
        String evalBundlePath = patchPath;

     log.println(this, 7,
         "Entered downloader validatePatchBundle()");

     if (validationUtil == null) {
       String message = FAILED_TO_CREATE_VALIDATION_UTIL;
       log.println(this, 3, message);
          dispatchFailedEvent
         (PatchProLog.createMessage
        (3, FAILED_TO_CREATE_VALIDATION_UTIL));
       return false;
     }
     try {
        validationUtil.validateJarFile(evalBundlePath);

     } catch (ManifestFileNotFoundException e) {
        valid = false;
        String message = FAILED_TO_VALIDATE_SIGNATURE + " for: "
            + evalBundlePath + ": " + e.getMessage();
        log.printStackTrace(this, 3, e);
        log.println(this, 3, message);
        dispatchFailedEvent
             (PatchProLog.createMessage
         (3, FAILED_TO_VALIDATE_SIGNATURE));
     } catch (SignatureCheckFailedException e) {
        valid = false;
        String message = FAILED_TO_VALIDATE_SIGNATURE + " for: "
            + evalBundlePath + ": " + e.getMessage();
        log.printStackTrace(this, 3, e);
        log.println(this, 3, message);
        dispatchFailedEvent
             (PatchProLog.createMessage
         (3, FAILED_TO_VALIDATE_SIGNATURE));
     } catch (NotSignedByKnownCertificateException e) {
        valid = false;
        String message = FAILED_TO_VALIDATE_SIGNATURE + " for: "
            + evalBundlePath + ": " + e.getMessage();
        log.printStackTrace(this, 3, e);
        log.println(this, 3, message);
        dispatchFailedEvent
             (PatchProLog.createMessage
         (3, FAILED_TO_VALIDATE_SIGNATURE));
     } catch (SignatureValidationException e) {
        valid = false;
        String message = FAILED_TO_VALIDATE_SIGNATURE + " for: "
            + evalBundlePath + ": " + e.getMessage();
        log.printStackTrace(this, 3, e);
        log.println(this, 3, message);
        dispatchFailedEvent
             (PatchProLog.createMessage
         (3, FAILED_TO_VALIDATE_SIGNATURE));
     }

     System.out.println("");

       // The .tmp suffix is dropped only for the console message, so the user sees the final
       // bundle name.
       if (evalBundlePath.endsWith(".tmp")) {
          // Remove the trailing ".tmp" from bundle name.
          evalBundlePath =
            evalBundlePath.substring(0, evalBundlePath.lastIndexOf(".tmp"));
       }

       if (valid) {
           System.out.println(evalBundlePath +
             " has been validated.");
       }
       else {
           System.out.println(evalBundlePath +
             " cannot be validated.");
           System.out.print("\n\n");
       }

        return valid;
    }

    /**
     * Numbers only selected patches, starting at 1, with at most one warning per line, checked in
     * this order: nonstandard or interactive, immediate reboot or reconfigure, reboot or
     * reconfigure after, single user. For example, a patch marked both interactive and
     * reboot-after shows only the see-README warning.
     */
    private void printDownloadedPatches(PrintStream out, PatchList patchList)
    {
       int index = 0;
       String patchID = "";
       for (int x = 0, maxSize = patchList.size(); x < maxSize; x++) {
          try {
            if (patchList.getSelectionStatus(x)) {
            Patch iPatch = patchList.getPatchAt(x);
            patchID = iPatch.getPatchID().getPatchID();
            log.println(this, 7, "Checking if "  +
              patchID + " is available...");
            PatchProperties props = iPatch.getPatchInfo().getProperties();
      index++;
      if ((props.isNonstandard()) || (props.isInteractive())){

                     out.println(index + ") " + patchID + " " +
            msgcat.getMessage("seeReadmeWarning", "!!! SEE README !!!"));
      } else if ((props.isRebootimmediate()) || (props.isReconfigimmediate())) {
                     out.println(index + ") " + patchID + " "
                       + msgcat.getMessage("immediateRebootWarning", "!!! IMMEDIATE REBOOT !!!"));
                   } else if ((props.isRebootafter()) || (props.isReconfigafter())) {
                     out.println(index + ") " + patchID + " "
                       + msgcat.getMessage("rebootWarning", "!!! REBOOT !!!"));
                   } else if ((props.isSingleuser())) {
                     out.println(index + ") " + patchID + " "
                       + msgcat.getMessage("singleUserWarning", "!!! SINGLE USER !!!"));
                   } else {
              out.println(index + ") " + patchID);
      }
            }
          } catch (NoSuchPatchException npe) {
               log.printStackTrace(this, 2, npe);
          }
      }
    }
    /**
     * Prints one line per failing patch: its ID, then its error text or nothing when it has none.
     */
    private void printProblemPatches(PrintStream out, PatchList uPatchList)
    {
       String patchKey = "";
       String errorString = "";
       IPatch iPatch = null;

       for (int x = 0, maxSize = uPatchList.size(); x < maxSize; x++) {
          try {
          iPatch = uPatchList.getIPatchAt(x);
          } catch (NoSuchPatchException npe) {
               log.printStackTrace(this, 2, npe);
               continue;
          }

          patchKey = iPatch.getPatchID().getPatchID();
          errorString = iPatch.hasError() ? iPatch.getError() : "";
          log.println(this, 7, "Listing "  +
            patchKey + " w/ " + errorString);
          out.println(patchKey + " " + errorString);
        }
   }


    /* Common utility that retrieve the serial number from keystore, given its
     * path and alias.
     *
     * @param keystore  The path of the keystore.
     * @param alias  The keystore alias.
     * @return  The certificate serial number.
     */
    private String  getCertSerialNumber(String keystore, String alias) {
      // Any failure, such as an unreadable keystore, a missing alias giving a null certificate, or
      // a non-X.509 entry, leaves the result null, which downloadPatches turns into reason code 5.
      String serialNumber = null;
      try {
        FileInputStream inputStream = new FileInputStream(keystore);
        // The keystore is a JKS store from the SUN provider; loading it with a null password reads
        // the entries without an integrity check.
        KeyStore ks = KeyStore.getInstance("JKS", "SUN");
        ks.load(inputStream, null);
        X509Certificate tmpCert = (X509Certificate) ks.getCertificate(alias);
        tmpCert.getPublicKey();

        // The serial number is written as the decimal string of the BigInteger, the form
        // isCertificateRevoked sends to the server.
        serialNumber =
          String.valueOf(tmpCert.getSerialNumber());
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }

      return serialNumber;
    }

   /**
    * Determines if we are able to establish a network
    * connection with the patch server.
    *
    * @return   True, if network connection is established.
    */
    private boolean connectingServer() {
        URLConnection conn = null;
        String sunTunnelHost;
        String sunTunnelPort;
        PrintWriter out = null;
        String data = "";
        String errorMessage = "";
        // errorVals puts the server URL into the localized not-connected message.
        String[] errorVals = {serverURL.toString()};

        try {

          // Try to establish a network connection with the patch server.
          conn = serverURL.openConnection();
          conn.setAllowUserInteraction(true);
          if (conn instanceof HttpsURLConnection) {
            sunTunnelHost = System.getProperty("https.proxyHost");
            sunTunnelPort = System.getProperty("https.proxyPort");
            if (sunTunnelHost != null && sunTunnelPort != null &&
                sunTunnelHost.length() > 0 && sunTunnelPort.length() > 0) {
              ((HttpsURLConnection) conn).setSSLSocketFactory(
                  new SSLTunnelSocketFactory(sunTunnelHost, sunTunnelPort));
            }
          }
          // Opening the output stream forces the connection, and an empty body is written. No
          // response is read, so reaching the server is all this shows.
          conn.setDoOutput(true);
          out = new PrintWriter(conn.getOutputStream());
          data = "";
          out.print(data);
          out.flush();
          // Check for I/O error.
          if (out.checkError()) {
              log.println(this, 4,
                  "PrinterWriter error!");
          }
          out.close();
        }
        catch (IOException ioe) {
          // Only I/O failures notify listeners; other exceptions below are printed and logged but
          // dispatch nothing. Either way the caller falls back to local data.
          log.printStackTrace(this, 2, ioe);
          errorMessage = msgcat.getMessage("not_connected", errorVals,
            "Cannot establish a network connection with the patch server.");
          System.out.println(errorMessage);
          dispatchFailedEvent(PatchProLog.createMessage
                  (3, errorMessage));
          return false;
        }
        catch (Exception ioe) {
          log.printStackTrace(this, 2, ioe);
          errorMessage = msgcat.getMessage("not_connected", errorVals,
            "Cannot establish a network connection with the patch server.");
          System.out.println(errorMessage);
          return false;
        }

        return true;
    }


    /**
     * Sends a post request to the patch server and prints the
     * data recieved in return.
     *
     * @param serverURL  The server URL.
     * @param postRequest  The POST request string.
     * @param sunSolveUser  The SunSolve user string.
     * @param sunSolvePasswd  The SunSolve password string.
     * @return     The Downloader object used to reeive any returned
     * information.
     * @exception DownloadPatchException  If a failure occurs.
     */
    private Downloader
    sendPatchDownloadPostRequest(URL serverURL,
                                 String postRequest,
                                 String sunSolveUser,
                                 String sunSolvePasswd,
                                 SessionData session) throws
        DownloadPatchException {

        // Credentials are sent only when both user and password are non-empty; otherwise password
        // authentication is off and empty strings are passed.
        Downloader downloader = null;

        boolean needPasswordAuthentication = false;

        if ( (sunSolveUser != null && (sunSolveUser.compareTo("") != 0)) &&
            (sunSolvePasswd != null && (sunSolvePasswd.compareTo("") != 0)) ) {
          needPasswordAuthentication = true;
        }

        String user = "";
        String passwd = "";

        if (needPasswordAuthentication) {
            user = sunSolveUser;
            passwd = sunSolvePasswd;
        }

        log.println(this, 7, "Password authentication: " +
            needPasswordAuthentication);

        try {
            downloader = new Downloader(serverURL, postRequest,
                                        needPasswordAuthentication,
                                        user,
                                        passwd);
            // A FileNotFoundException from connecting is reported as reason code 4, which
            // requestDownload maps to status 500.
            downloader.connectToURL();
        }
        catch (FileNotFoundException e) {
            // Treat as a 500 response.
            log.println(this, 2,
              "It's possible that " + serverURLString +
              " does not have \"/\" at the end.");

            log.println(this, 2, "Returning HTTP response code is > 400. Assume 500.");
            log.printStackTrace(this, 2, e);
            throw new DownloadPatchException(4);
        } catch (IOException ioe) {
            log.printStackTrace(this, 2, ioe);

            // A null downloader means its constructor failed, which fails the request. When
            // construction succeeded but connecting failed, the exception is only logged and the
            // downloader is still returned for the caller to read its response code.
            if (downloader == null) {
              dispatchFailedEvent(PatchProLog.createMessage(2,
                FAILED_TO_CREATE_DOWNLOADER));
              if (updateSessionData) {
                session.addPatchProException
                  (new ServerConnectionException
                    ("ServerConnectionException",
                     "ServerConnectionException.MESSAGE",
                     "ServerConnectionException.REMEDY",
                     2));
              }
              throw new DownloadPatchException(FAILED_TO_CREATE_DOWNLOADER);
            }
        }

      return downloader;
    }


  /**
  * Returns the patch file size in bytes if present or 0 if not present.
  * @param downloadedBundlesDir  The download location of patches.
  * @param genericPatchName The generic patchbundle name without version info.
  */
  private long patchExists(String downloadedBundlesDir, String genericPatchName) {
    // File.length gives 0 for a missing file, so an absent bundle and an empty one both return 0.
    String bundleName = downloadedBundlesDir + File.separator + genericPatchName + ".jar";
    File filePath = new File(bundleName);
    return filePath.length();
  }

    /**
     * Each dispatcher builds a fresh event per listener, with this provider as the source, and
     * calls the matching listener method in registration order.
     */
    private void dispatchProgressEvent(String msg) {
        Enumeration enum1 = listeners.elements();
        while (enum1.hasMoreElements()) {
            ((DownloadPatchListener)enum1.nextElement())
                .downloadPatchProgress(new DownloadPatchEvent(this, msg));
        }
    }

    /**
     * Sent at the end of each download call and for an empty patch list.
     */
    private void dispatchDoneEvent(String msg) {
        Enumeration enum1 = listeners.elements();
        while (enum1.hasMoreElements()) {
            ((DownloadPatchListener)enum1.nextElement())
                .downloadPatchDone(new DownloadPatchEvent(this, msg));
        }
    }

    /**
     * Sent for validation, connection, directory, content-type and file failures. A listener that
     * throws stops delivery to the listeners after it, and the exception reaches the caller.
     */
    private void dispatchFailedEvent(String msg) {
        Enumeration enum1 = listeners.elements();
        while (enum1.hasMoreElements()) {
            ((DownloadPatchListener)enum1.nextElement())
                .downloadPatchFailed(new DownloadPatchEvent(this, msg));
        }
    }

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so callers
     * need no throws clause. That error is not an Exception, so the catch in
     * downloadRealizationDetectors does not handle it.
     */
    static Class classForName(String name) {
      try {
        return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
