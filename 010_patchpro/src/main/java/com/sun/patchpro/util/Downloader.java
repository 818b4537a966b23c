package com.sun.patchpro.util;

import com.sun.cc.platform.clientsignature.CNSClientSignature;
import com.sun.cc.platform.clientsignature.CNSSignException;
import javax.net.ssl.HttpsURLConnection;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.security.SSLTunnelSocketFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;


/**
 * Downloads a file from a remote machine bytewise.  This class essentially
 * initiates the download and wraps the InputStream to
 * communicate download progress to any interested listeners.
 *
 * @see DownloadListener
 * @see DownloadEvent
 */
public class Downloader extends InputStream {

  /**
   * This is both the fallback content length (1 MiB) and the upper bound on the progress step.
   */
  private static final int MAXBUFFERSIZE = 1048576;

  /**
   * Percent of file to download before notifying listeners.
   * Defined as a percentage between 0 and 1 exclusive.
   */
  private static final double PERCENT = (double) 0.05;


  /** The URL from which to get the download. */
  protected URL sourceURL = null;

  private String postHeaderString = null;

  /** The protocol that the sourceURL is using. */
  private String protocol = "";

  /** The content length of the request. */
  private int contentLength = 0;
  
  /** Connection to network so we can get file, either from remote machine or locally. */
  private URLConnection connection = null;

  /** Used to decide how to send download progress. */
  private boolean protocolIsFile = false;

  /** True if sourceURL refers to an accessible file. */
  private boolean fileIsAccessible = false;
  
  /** Used to send and receive localized messages. */
  private LocalizedMessages msgcat;

  /** The number of bytes in one percent of the file. */
  protected int onePercent;  
  /** Number of bytes received so far */
  protected int totalbytes;
  /** The number of bytes read since the last progress update. */
  private int numBytesRead;
  /** Cancellation requested by user. */
  protected boolean cancelEnabled;
  
  /** Flag to know if the user is to be used for authentication. */
  protected boolean contract;
  /** User name for download authentication. */
  protected String user = null;
  /** Password for download authentication. */
  protected String password = null;
  
  /** Listeners who will receive download progress events. */
  private Vector listeners;
  /** Buffered stream over the connection's input. */
  protected BufferedInputStream in;
  
  /** Our logger. */
  protected PatchProLog log;

  /** Our given properties. */
   private PatchProProperties properties;
   
   private CCRCmdLine ccrCmdLine;
   
   boolean isPatchServer = false;
   
   //for testing to get debug message
  private boolean debug = false;
  //for internal status tag
   boolean internalStatus = false;

  /**
   * Lock errors wait this many milliseconds before the process exits.
   */
  protected static final int ONE_MINUTE = 1000*60;

  /**
   * Constructor to download a file from a remote location.
   *
   * @param FromURL the URL from where to get the file.
   *
   */
  public Downloader(URL FromURL, String headerString,
    boolean contract, String user, String password) {
     
    // Store given parameters.

    this.sourceURL = FromURL;
    
    protocol = this.sourceURL.getProtocol();
    this.postHeaderString = headerString;
    this.contract = contract;
    this.user = user;
    this.password = password;

    //Reset total bytes read
    totalbytes = 0;

    cancelEnabled = false; 
    log = PatchProLog.getInstance();
    ccrCmdLine = CCRCmdLine.getInstance();

    /*
     * Append a slash to the file attribute if it does not already have one,
     * and if the protocol is "https".
     */
    String file = this.sourceURL.getFile();
    // An https URL whose path lacks a trailing slash is rebuilt with one, keeping host, port and
    // path. Other protocols are left exactly as given.
    if ( !file.endsWith("/") && protocol.equalsIgnoreCase("https")) {
      try {
        this.sourceURL = new URL(protocol, this.sourceURL.getHost(),
          this.sourceURL.getPort(), file+"/");
        this.log.println(this, 4, 
          "appended missing slash to specified source URL");
      } catch (MalformedURLException e) {
        // If the rebuilt URL cannot be formed, the caller's URL is used unchanged, so construction
        // never fails here.
        this.sourceURL = FromURL;
      }
    }

   properties = PatchProProperties.getInstance();
   msgcat = new LocalizedMessages(properties.getLocale());
   debug = properties.getProperty(
      "patchpro.debug", "false").equals("true");

   // print status tags only when requested
   internalStatus = properties.getProperty(
      "patchpro.internal.statustags", "false").equals("true");
    
     //Is this url referring to a local file.
    if (protocol.compareTo("file") == 0) {    
      protocolIsFile = true;
      // Accessibility is checked once, here, and is not refreshed later.
      File f = new File(this.sourceURL.getFile());
      if (f.exists() && f.canRead()) {
        fileIsAccessible = true;
      }
    }

    listeners = new Vector();
    
  }

 /**
  * Constructor to download a file from a remote location.
  *
  * @param url the URL from where to get the file.
  */
  public Downloader(URL url) {
    // The empty strings here mean no post body, no contract authentication and empty credentials.
    this(url, "", false, "", "");
  }

  /**
   * Create an input stream for the download.
   *   
   * This Class does not do any error checking because it has nothing to check!
   * For example, it does not know whether there is a valid destination defined
   * for the download.   
   *
   * @exception IOException if the input stream cannot be created
   */
  public void connectToURL() throws IOException {

    //URL connection : Get an InputStream
    connection = sourceURL.openConnection();
    //we need to set ssl tunnel when https
    if ( connection instanceof HttpsURLConnection ){
    // this uses the "old" https.proxy* variables
       // this only works if the proxy is specified in properties
       String host = System.getProperty("https.proxyHost");
       String port = System.getProperty("https.proxyPort");
       // A tunnelling socket factory is installed only when both https.proxyHost and
       // https.proxyPort are set and non-empty. Otherwise the connection's default factory is
       // used.
       if (host != null && port != null && host.length() > 0 && port.length() > 0) {
           ((HttpsURLConnection)connection).setSSLSocketFactory( 
                 new SSLTunnelSocketFactory(host, port) );
       }
    }
    // User interaction is allowed so the connection may prompt, for example for authentication.
    connection.setAllowUserInteraction(true);
    
    //set authentication
    if ( this.contract){
    //contract has username and password
     	setAuthentication(this.user, this.password);
    }
   
    //set signature in request header
    String assetid = ""; 
    try { 
    // The asset id comes from the client configuration registry. Each registry exception type
    // below maps to its own status code and message.
    assetid = ccrCmdLine.get("cns.assetid"); 
    } catch ( Exception e){
       log.printStackTrace(this, 3, e);
       if (e instanceof PropertyNotDefinedException){
          printTaggedMessage("STATUS ANALYZE END", 
		    "ANALYZE.6",
		    "\""+
		    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CCR_PROPERTY_NOT_DEFINED","Error occured while retrieving the system assetid. The assetid property is not defined in declarations. Client configuration registry returned error code 1.")
		    +"\"",
		     null);	
       } else if (e instanceof PropertyNotSpecifiedException){
          printTaggedMessage("STATUS ANALYZE END", 
		    "ANALYZE.7",
		    "\""+
		   msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CCR_PROPERTY_NOT_SPECIFIED","Error occured while retrieving the system assetid. The assetid property is declared but not overridden. Client configuration registry returned error code: 2.")
		    +"\"",
		    null);	
       } else if (e instanceof LockException){
          printTaggedMessage("STATUS ANALYZE END", 
		    "ANALYZE.8",
		    "\""+
		    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CCR_ERROR_LOCKED_RC3","Error occured while retrieving the system assetid. The system cannot access the client configuration registry. Retry. CCR returned error code: 3.")
		    +"\"",
		     null);
	  //tag the message first then wait
	  try{
	     // On a lock error, the tag is printed first and the process then waits one minute before
	     // exiting.
	     Thread.sleep(ONE_MINUTE);		  	  
	  }catch (InterruptedException ex){
	     log.printStackTrace(this, 3, ex);
	  }
	
       } else if (e instanceof InvalidParameterException){
          printTaggedMessage("STATUS ANALYZE END", 
		    "ANALYZE.9",
		   "\""+
		    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CCR_ERROR_INVALID_PARAMETER","Error occured while retrieving the system assetid. The SUNWcnsPltfmCCR installed on the system is incompatible with this version of smpatch. CCR returned error code: 4.")
		    +"\"",
		     null);	
        } else if (e instanceof CCRIOException){
          printTaggedMessage("STATUS ANALYZE END", 
		    "ANALYZE.10",
		    "\""+
		    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CCR_ERROR_IO","Error occured while retrieving the system assetid. Verify if the system is registered. CCR returned error code: 5.")
		    +"\"",
		    null);			   
       } else if (e instanceof PrivilegedAccessDeniedException){
          printTaggedMessage("STATUS ANALYZE END", 
		    "ANALYZE.11",
		    "\""+
		    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CCR_ERROR_PRIVILEGED_ACCESS_DENIED","Error occured while retrieving the system assetid. Verify the permissions to access the assetid. CCR returned error code: 6.")
		    +"\"",
		    null);	
	} else {
          printTaggedMessage("STATUS ANALYZE END", 
	    "ANALYZE.8",
	    "\""+
	    msgcat.getMessage("tagstatusmsg.ANALYZE_CODE_CCR_ERROR_LOCKED_RC7","Error occured while retrieving the system assetid. CCR returned error code: 7.")
	    +"\"",
	     null);
	}
       // Any failure while looking up the asset id ends the whole process with status 1, after the
       // matching status tag is printed.
       System.exit(1);     
    }
    // A null asset id or a single space is folded into the empty string. After this, the only test
    // needed for a missing asset id is the empty-string check below.
    if (assetid == null || assetid.equals(" "))
       assetid = "";  // set it to empty string to maintain a single path
    String signature = ""; //signing off
    //make sure we are having asset id if signing_on, 
    //if not, it will be signing off automatically
    InputStream signStream = null;
    // A signature is generated only when an asset id exists. Otherwise, or if signing throws, the
    // header is sent with an empty signature.
    if (!assetid.equals("")){
       byte[] content = assetid.getBytes();
       try{    
         //signature of this assetid is generated via CNSClientSignature
         signature = CNSClientSignature.genSigString(content);  
       } catch (CNSSignException e){
         log.printStackTrace(this, 3, e);
       }
    }
   
    // create signature header and set the headers for this connection
    setSignatureHeader(assetid, signature);

   // Send the post data, if any, then create a BufferedInputStream object
   // for reading the input (see read() method below)

       if (postHeaderString.compareTo("") != 0) {
           // setDoOutput must be set before getOutputStream. Writing a body turns an http request
           // into a POST.
           connection.setDoOutput(true);
           PrintWriter out = new PrintWriter(connection.getOutputStream());
           out.print(postHeaderString);
           out.flush();
           if (out.checkError() == true) {
               log.println(this, 4, "PrinterWriter error!");
           }
           out.close();
      }
      // Opening the input stream sends the request and receives the response headers. This happens
      // before resetProgress so that getContentLength sees the server's value rather than an
      // unconnected result.
      InputStream dummy = connection.getInputStream();

      // Initialize the download progress attributes.
      resetProgress();

      try {
          in = new BufferedInputStream(connection.getInputStream());
      } catch (Exception e) {
          if (e instanceof IOException) {
              // IOExceptions propagate unchanged. Any other exception is wrapped so that callers
              // only need to handle IOException.
              throw (IOException) e;
          } else {
              log.println(this, 4,
              "URLConnection.getInputStream threw an exception which is not of type IOException as described in the Java API specification.");
              throw new IOException(e.toString());
          }
      }
   
  }
  
  /**
   * It will print the message in the formatted way as
   * STATUS INSTALL START ANALYZE AUTHENTICATE message error error
   *
   * @param status , code, messagetext, errortext
   */
  private void printTaggedMessage(String status, String code, String messageText, String errorText){
	
	  String taggedMessage = "";
	  if (debug)
	     System.out.println("Entered printTaggedMessage()");
      // Tags are printed only when patchpro.internal.statustags is "true". The fields are joined
      // up to the first null argument.
      if (internalStatus) {
         if (code == null){
	           taggedMessage = status;
         }else if (messageText == null){
	           taggedMessage = status + " " + code ;
         }else if (errorText == null){
	           taggedMessage = status + " " + code + " " + messageText ;
         }else {
	           taggedMessage = status + " " + code + " " + messageText + " " +errorText;
		       if (debug)
		          System.out.println("printTaggedMessage(): msg: " + taggedMessage);
	}
          // trim removes surrounding whitespace from the joined tag before it is printed.
          System.out.println(taggedMessage.trim());
      }
  }

  /**
   * Adds a DownloadListener to the Downloader so that the
   * listener is properly notified of download progress.
   *
   * @param dl the download listener to add to Downloader's
   * list of listeners.
   */
  public void addListener(DownloadListener dl) {
    // The listener list is guarded by its own monitor, and every notification loop takes the same
    // lock.
    synchronized (listeners) {
      listeners.addElement(dl);
    }
  }
  
  /**
   * Removes the indicated DownloadListener from the Downloader's list of
   * listeners.
   *
   * @param dl the download listener to remove from Downloader's
   * list of listeners.
   */
  public void removeListener(DownloadListener dl) {
    synchronized (listeners) {
      listeners.removeElement(dl);
    }
  }

  /**
   * Get the content type of the URL if possible
   * 
   * @return the content type of the URL
   */
  public String getContentType() {
    return connection.getContentType();
  }
 
  /**
   * Get the content length of the URL
   * 
   * @return the content length or 1048576 if unable to get
   *         a correct value
   */  
  public int getContentLength() {
     int contentLength;

     try {
       contentLength = connection.getContentLength();      
      // A return value of -1 (unknown length) is replaced with MAXBUFFERSIZE. So this method never
      // returns -1, and progress is then measured against 1 MiB.
      if (contentLength == -1) {

        contentLength = MAXBUFFERSIZE;
      }
    } catch (Exception e) {

      log.println(this, 4,
      "URLConnection.getContentLength threw an exception instead of returning -1 as described in the Java API specification.");
      contentLength = MAXBUFFERSIZE;
    }
    
    return contentLength;
  }
  
  /**
   * Get the Buffer length based on constant percentage of content length
   * 
   * @return the buffer length.
   */  
  public int getBufferLength() {
    // The progress step is 5% of the content length, capped at MAXBUFFERSIZE. For example, a
    // 2,000,000-byte file updates every 100,000 bytes, and a 40,000,000-byte file updates every
    // 1,048,576 bytes. The long cast keeps the multiplication out of int arithmetic.
    double constantSize = (PERCENT*((long)getContentLength()));
    if (constantSize > MAXBUFFERSIZE) {
      constantSize = MAXBUFFERSIZE;
    }
    return ((int)constantSize); 
  }
  
  /**
   * Always reports one byte as available.
   *
   * @return 1
   */
  public int available() {
    // Always reporting one byte keeps callers that poll available() reading until read returns -1.
    return 1;
  }  

  /**
   * Get the status of the download in the form of a Percentage object.
   *
   * @return a percentage object with the percent done so far.
   */
  public Percentage getStatus() {

    // Percent done is totalbytes divided by onePercent. For example, 250,000 bytes of a
    // 1,000,000-byte file gives 25.
    int intval = (onePercent > 0) ? (int) ((long)totalbytes/onePercent)
      : (contentLength > 0 ? (int) (totalbytes * 100L / contentLength) : 100);
    Percentage p;
    
    try {
      p = new Percentage(intval);
    } catch(Exception ex) {

      // If it fails, just report 100%.

      log.println(this, 4,
      "Downloader.getStatus(): Unable to create a Percentage from " + intval + ".");
      // If the value is rejected by Percentage, the status is reported as 100.
      p= new Percentage(100);
    }
    
    return p;
  }

  /**
   * Synonym for getStatus().
   *
   * @return a percentage object with the percent done so far.
   */
  public Percentage getProgress() {
    return getStatus();
  }

  /**
   * Set the total bytes available to the content length and
   * set the percent status to zero.
   */
  protected void resetProgress() {
    contentLength = getContentLength();
    // onePercent is the content length divided by 100, truncated. For example, 1,000,000 bytes
    // gives 10,000. It is 0 when the length is under 100.
    onePercent = (int) (contentLength / 100L);
    numBytesRead = 0;
  }

  /**
   * Replaces the default InputStream.read method for optimizing data pick performance.
   *
   * @param b byte array
   * @param pos position indicator
   * @param len length of data
   * @return amount of data read.
   */
  public int read(byte b[], int pos, int len) throws IOException {

    // If cancellation has been requested, send a failure event and return immediately
    // Otherwise, pass the read request along to the default implementation.

    if(cancelEnabled) {
      // Once cancellation is requested, every read reports failure to listeners and returns end of
      // stream without touching the connection.
      sendFailureEvent();
      return -1;
      
    } else {
      
      int  n = in.read(b, pos, len);

      // Check whether we've hit the end of the stream.

      if (n == -1) {

        // We have, so
        //  * If we have the actual content-length as reported by the header,
        //  send a done event,
        //  otherwise if we needed to use our default, send a failure event.

        if (contentLength >= 0) {
          sendDoneEvent();
        } else {
          sendFailureEvent();
        }        
      }

      // Update the file length.
      
      numBytesRead += n;    
      // Send a progress update, if appropriate.
    
      if (numBytesRead >= getBufferLength()) {
        // Display the progress from the bytes read.
        totalbytes += numBytesRead;
        numBytesRead = 0;
        updateProgress();
      }

      return n;
    }

  }

  /**
   * Determine whether cancellation has been requested by the user; reads data if no
   * cancellation request is pending.
   *
   * @return the next byte of data or -1 if end of data reached
   */  
  public int read() throws IOException {

    // If cancellation has been requested, send a failure event and return immediately
    // Otherwise, pass the read request along to the default implementation.

    if(cancelEnabled) {
      sendFailureEvent();
      return -1;
      
    } else {
      
      int  b = in.read();
           
      // Check whether we've hit the end of the stream.

      if (b == -1) {

        // We have, so
        //  * if we have the actual content-length as reported by the header,
        //  send a done event,
        //  otherwise if we needed to use our default, send a failure event.

        if (contentLength >= 0) {
          sendDoneEvent();
        } else {
          sendFailureEvent();
        }
      }

      // Now take care of actually updating the file length.
      
      totalbytes++;    
      // Send a progress update occasionally, so we don't overwhelm
      // the listener with too many update requests.
    
      if(onePercent > 0 && totalbytes % (onePercent*5) == 0) {
          updateProgress();
      }

      return b;
    }
  }
  
  /**
   * Terminates this InputStream and the connection to the URL which is being downloaded.
   */
  public void close() throws IOException {
     // Only the buffered stream is closed here. The connection object itself is kept.
     in.close();  
  }

  /**
   * Sends the download progress to all defined listeners.
   */
  protected void updateProgress() {
    int count;

    synchronized(listeners) {
      count = listeners.size();
      // Listeners are called while the lock is held, so a listener that adds or removes listeners
      // from another thread will block until the loop ends.
      for (int i = 0; i < count; i++) {
        ((DownloadListener) listeners.elementAt(i)).downloadProgress(new DownloadEvent(this));
      }
    }
  }

  /**
   * Sends the download finished message to all listeners defined for this URL.
   */
  protected void sendDoneEvent() {
    synchronized(listeners) {
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((DownloadListener) listeners.elementAt(i)).downloadDone(new DownloadEvent(this));
      }
    }
  }
  
  /**
   * Reports a failure in the downloading of the file for all download listeners
   * listening to this URL. The download event has information about which
   * download failed.
   *
   */
  protected void sendFailureEvent() {
    synchronized(listeners) {
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((DownloadListener) listeners.elementAt(i)).downloadFailed(new DownloadEvent(this));
      }
    }
  }

  /**
   * Reports an authentication failure to all download listeners as a failed download.
   */
  public void sendAuthenticationFailureEvent() {
    synchronized(listeners) {
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((DownloadListener) listeners.elementAt(i)).downloadFailed(new DownloadEvent(this));
      }
    }
  }
  
  /**
   * Requests termination of this Downloader.
   *
   */
  public void cancelDownload() {
    // This only sets a flag. The download actually stops at the next read call.
    cancelEnabled = true;
  }

  /**
   * Indicates whether cancellation of the download has been requested
   * by the user.
   *
   * @return <code>true</code> if the download should be cancelled as soon as
   * possible, <code>false</code> otherwise.
   */
  public boolean isCancelEnabled() {
    return cancelEnabled;
  }
  
  /**
   * Examines the HTTP header to determine the authentication domain.
   *
   * @return the text after the first double quote of the WWW-Authenticate header,
   *         without its last character
   */
  public String getAuthenticationDomain() {
    String responseHeader = connection.getHeaderField("WWW-Authenticate");
    
    // The domain is the text after the first double quote, minus the header's last character. For
    // example, Basic realm="patches" gives patches. If there is no quote, indexOf returns -1, so
    // the text starts at index 0.
    String domainString = responseHeader.substring(responseHeader.indexOf('\"') + 1, 
      responseHeader.length() - 1);
    
    return domainString;
  }

  // Sets the Authorization header from the asset id and its signature.
  public void setSignatureHeader(String assetid, String sig){
      StringBuffer sbauth = new StringBuffer();
      // The prefix distinguishes patch server ("_1") from patch client ("_0") requests. The
      // property has no default here.
      isPatchServer = properties.getProperty("patchpro.ispatchserver").equals("true");
      String prefix;
      if (isPatchServer)
        prefix = "_1";  //it's patch server
      else
        prefix = "_0";  //it's patch client

      // In the Basic credential, the user part is the prefix followed by the asset id, and the
      // password part is the signature. For example, prefix "_0" and asset id "A1" give
      // "_0A1:sig".
      sbauth.append(prefix).append(assetid).append(':').append(sig);
     
      Base64 b = new Base64();
      String authString = b.encodePart(sbauth.toString().getBytes());
      connection.setRequestProperty("Authorization", "Basic " + authString);
  }
  
 /**
   * Adds authentication to connection (uses Basic authentication by default).
   * @param user the userid for authentication
   * @param password for authentication
   */
   public void setAuthentication(String user, String password) {
      StringBuffer sbauth = new StringBuffer();
      sbauth.append(user).append(':').append(password);
      String authString = java.util.Base64.getEncoder().encodeToString(sbauth.toString().getBytes());
      connection.setRequestProperty("Authorization", "Basic " + authString);
  }

  /**
   * Determines the host's http response. Returns 200 for file: urls for which
   * files actually exist, and 404 for all other files.
   * @return the code number corresponding to success (200), not found (404),
   *         error (500) or other.
   */
  public int getResponseCode() {

    int responseStatus;
    try {
      if (protocolIsFile) {
        if (fileIsAccessible) {
          // For file: URLs no request is made. The code is 200 if the file existed and was
          // readable at construction time, and 404 otherwise.
          responseStatus = 200;
        }
        else {
          responseStatus = 404;
        }
      } else {
        // Non-file URLs are cast to HttpURLConnection, so connectToURL must already have opened an
        // http or https connection.
        responseStatus = ((HttpURLConnection)connection).getResponseCode();
        log.println(this, 4, "response code is " + responseStatus);
      } 
    } catch (IOException ioe) {
        log.println(this, 3, 
        "Downloader.getResponseCode() : IOException" + ioe.getMessage());
        // An IOException while reading the status is reported as 500.
        responseStatus = 500;
    }
    
    return responseStatus;
  }
  
  /**
   * Gets information about the header fields passed by the server.
   *
   * @param name header field name
   * @return null if the name doesn't exist; otherwise, returns the value associated
   *         with the name.
   */
  public String getHeaderField(String name) {
    return connection.getHeaderField(name);
  }
}
