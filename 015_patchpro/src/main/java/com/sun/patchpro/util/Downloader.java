package com.sun.patchpro.util;

import com.sun.net.ssl.HttpsURLConnection;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.security.SSLTunnelSocketFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import sun.misc.BASE64Encoder;

/**
 * An InputStream over a URL connection that reports progress, completion and failure to registered
 * listeners.
 */
public class Downloader extends InputStream {

    /** Buffer increments in terms of % so we have a constant gui update */
    private static final double PERCENT      = 0.05; 

    /** Store URL to read from.*/
    protected URL sourceURL                  = null; 
    private String postHeaderString          = null;
    private String protocol                  = "";
        
    private int    contentLength             = 0;
    private URLConnection connection         = null;

    /** True if retrieving from the local filesystem using a URL.*/
    private boolean protocolIsFile           = false;
        
    /** protocol is FILE and file exists and is readable by the current user.*/
    private boolean fileIsAccessible         = false;

    /** Various methods will be handy for dealing with progress normalized to
     *  percent.  Maintain these ivars after obtaining a connection set total by
     *  using the getContentLength() method that takes into account which stream
     *  we are reading from.  While in the streams, notify any listeners of the
     *  event.  The event is Done or the event is Failure.  If Done, then wrap
     *  up the read.
     */
    protected int  onePercent;
    protected int  totalbytes;

    private    int  numBytesRead;
    protected  boolean  cancelEnabled;
    protected boolean contract;
    protected String user = null;
    protected String password = null;
    // Registered download listeners.
    private Vector listeners;
        
    // Populated by class invoking this after URLConnection is verified.
    protected BufferedInputStream in;
    protected PatchProLog log;
    
    public Downloader(URL url, String postHeaderString, boolean contract,
            String user, String password) {
        sourceURL = url;
        protocol = sourceURL.getProtocol();
        this.postHeaderString = postHeaderString;
        this.contract = contract;
	this.user = user;
	this.password = password;
        this.totalbytes             = 0;
        this.cancelEnabled          = false;
        this.log                    = PatchProLog.getInstance();
        
        // For file URLs, readability is checked once, here; getResponseCode() reports 200 or 404
        // from this check.
        if (protocol.compareTo("file") == 0) {
            protocolIsFile = true;
            File f = new File(sourceURL.getFile());
            if (f.exists() && f.canRead()) {
                fileIsAccessible = true;
            }
        }

        listeners = new Vector();
    }


    public Downloader(URL url) {
        // An empty POST string means a plain request with no body, and contract false means no
        // Authorization header.
        this(url, "", false, "", "");
    }


    /** Opens the connection, sends any POST data and opens the input stream.
     */
    public void connectToURL() throws IOException {
        connection              = sourceURL.openConnection();

	/* Route HTTPS connections through a tunnel socket factory when an
	 * HTTPS proxy is configured.
	 */
        if (connection instanceof HttpsURLConnection) {
	    // The tunnel factory is used only when both properties are set and non-empty.
	    String httpsProxyHost                   = System.getProperty("https.proxyHost");
	    String httpsProxyPort                   = System.getProperty("https.proxyPort");
	    if (httpsProxyHost != null && httpsProxyPort != null &&
		httpsProxyHost.length() > 0 && httpsProxyPort.length() > 0) {
		((HttpsURLConnection) connection)
		    .setSSLSocketFactory(new SSLTunnelSocketFactory(httpsProxyHost, httpsProxyPort));
	    }
        }
        
        connection.setAllowUserInteraction(true);

        if (contract == true) {
            // Request properties must be set before the connection is made, so this must come
            // before getOutputStream() and getInputStream().
            setAuthentication(user, password);
        }
        if (postHeaderString.compareTo("") != 0) {
            // setDoOutput must be called before connecting, and the body must be written before
            // the input stream is opened.
            connection.setDoOutput(true);
            PrintWriter outStream = new PrintWriter(connection.getOutputStream());
            outStream.print(postHeaderString);
            outStream.flush();
            if (outStream.checkError()){
                log.println(this, 4,
                        "PrinterWriter error!");
            }	
            outStream.close();
        }
        // Forces the connection and raises HTTP errors before resetProgress() reads the content
        // length from the headers.
        connection.getInputStream();
        resetProgress();

        try {
            in = new BufferedInputStream(connection.getInputStream());
        }
        catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            else {
                log.println(this, 4,
                    "URLConnection.getInputStream threw an exception which is "
                    +"not of type IOException as described in the Java API "
                    +"specification.");
                throw new IOException(e.toString());
            }
        }
    }
    
    
    public void addListener(DownloadListener dl) {
        synchronized(listeners){
            listeners.addElement(dl);
        }
    }
    


    public void removeListener(DownloadListener dl) {
        synchronized(listeners){
            listeners.removeElement(dl);
        }
    }


    public String getContentType() {
        return connection.getContentType();
    }

    
    /** Returns the content length, or MAXBUFFERSIZE if it is unknown.
     */
    public int getContentLength() {
        int contentLength = 0;

        try {
            contentLength = connection.getContentLength();
            // Couldn't determine content length.
            if (contentLength == -1) {
                // An unknown length becomes 1 MB, so the progress arithmetic has a non-zero base.
                contentLength = MAXBUFFERSIZE;
            }
        }
        catch (Exception e) {
            log.println(this, 4,
                "URLConnection.getContentLength threw an exception instead of "
                +"returning -1 as described in the Java API specification.");
            contentLength = MAXBUFFERSIZE;
        }

        return contentLength;
    }
    
    
    /** Used to know size of buffer required for read() invocation. */
    public int getBufferLength() {
        // 5% of the content length, capped at 1 MB. A 4,000,000-byte download reads 200,000 bytes
        // at a time; anything over about 20 MB is capped at 1,048,576.
        double cl = (long)getContentLength()*PERCENT;
        return (cl > (double)MAXBUFFERSIZE ? (int)MAXBUFFERSIZE : (int) cl);
    }
 
    
    public int available() {
        return 1;
    }

        
    /** Returns the download progress as a percentage.
     */
    public Percentage getStatus() {
        // totalbytes 2,000,000 with onePercent 40,000 gives 50.
        int p = onePercent > 0 ? (int)((long) totalbytes/(long) onePercent)
            : (contentLength > 0 ? (int)((long) totalbytes*100/contentLength) : 100);
        Percentage percentage;
        try {
            percentage = new Percentage(p);
        }
        catch (Exception e) {   
            // should not happen
            log.println(this, 4,
                "Downloader.getStatus(): "
                +"Unable to create a Percentage from "
                +p+".");
            percentage = new Percentage(100); // sure the download is done
        }
        return percentage;
    } 


    /** Same as getStatus(). */
    public Percentage getProgress() {
        return getStatus();
    }
    
    
    /** Called after connection has been established. */
    protected void resetProgress() {
        contentLength           = getContentLength();
        // A content length of 4,000,000 gives onePercent 40,000.
        onePercent              = (int) ((long)contentLength/100);
        numBytesRead            = 0;
    }
    
    
    public int read(byte[] data, int off, int len) throws IOException {
        // Read a chunk into the passed in byte array and report progress.
        if(cancelEnabled) {
            sendFailureEvent();
            return -1;
        }
        else {
            int b = in.read(data, off, len);
            // Done or failure listeners run synchronously inside this call, before -1 is returned.
            // getContentLength() maps -1 to 1 MB, so the failure branch is taken only for other
            // negative values.
            if (b == -1) {
                // The download is done.
                if (contentLength >= 0) {
                    sendDoneEvent();
                } else {
                    sendFailureEvent();
                }
            }
            numBytesRead += b;

            // totalbytes advances only once a buffer length's worth has accumulated, so reported
            // progress lags by up to one buffer.
            if ( numBytesRead >= getBufferLength() ){
                totalbytes += numBytesRead;
                numBytesRead = 0;
                updateProgress();
            }

            return b;
        }
    }


    public int read() throws IOException {
        if (cancelEnabled) {
            sendFailureEvent();
            return -1;
        }
        else {
            int b = in.read();
            if (b == -1) {
                if (contentLength >= 0) {
                    sendDoneEvent();
                }
                else {  
                    sendFailureEvent();
                }
            }

            totalbytes++;

            // Reports every 5% of the content; with onePercent 40,000 that is every 200,000 bytes.
            if (onePercent > 0 && totalbytes % (onePercent*5) == 0) {
                updateProgress();
            }

            return b;
        }
    }


    public void close() throws IOException {
        in.close();
    }
    

    /** Notify all listeners about download progress.
     */
    protected void updateProgress() {
        synchronized(listeners){
            for (int i = 0; i < listeners.size(); i++){
                ((DownloadListener)listeners.elementAt(i)).
                    downloadProgress(new DownloadEvent(this));
            }
        }
    }
    
    
    protected void sendDoneEvent() {
        synchronized(listeners){
            for (int i = 0; i < listeners.size(); i++){
                ((DownloadListener)listeners.elementAt(i)).
                    downloadDone(new DownloadEvent(this));
            }
        }
    }
    
    
    protected void sendFailureEvent() {
        synchronized(listeners){
            for (int i = 0; i < listeners.size(); i++){
                ((DownloadListener)listeners.elementAt(i)).
                    downloadFailed(new DownloadEvent(this));
            }
        }
    }
    
    public void sendAuthenticationFailureEvent() {
        synchronized(listeners){
            for (int i = 0; i < listeners.size(); i++){
                ((DownloadListener)listeners.elementAt(i)).
                    downloadFailed(new DownloadEvent(this));
            }
        }
    }	
    
    
    public void cancelDownload() {
        cancelEnabled = true;
    }
    
    
    public boolean isCancelEnabled(){
        return cancelEnabled;
    }
    
    
    public String getAuthenticationDomain(){
        String key = "WWW-Authenticate";
        String temp = connection.getHeaderField(key);
        // Returns the text between the first quote and the last character: Basic realm="files"
        // gives files. A missing header makes temp null.
        return temp.substring(temp.indexOf('\"')+1, temp.length()-1);
    }


    public void setAuthentication(String user, String password){
        //This method provides basic support for HTTP authentication.
        StringBuffer buffer = new StringBuffer();
        // Sent as Basic credentials: base64 of user:password, encoded with the platform default
        // charset. connection must already be open and not yet connected.
        buffer.append(user).append(':').append(password);
        BASE64Encoder e = new BASE64Encoder();
        String authentication = e.encode(buffer.toString().getBytes());
        String key = "Authorization";
        String auth = "Basic " + authentication;
        connection.setRequestProperty(key, auth);
    }
    
    /*
     Provide an abstraction for dealing with the response code for either file or
     http protocol requests.
     */
    public int getResponseCode() {
        HttpURLConnection httpConn = null;
        int responseCode = 0;
        try {
            if (protocolIsFile) {
                if (fileIsAccessible) {
                    responseCode = HttpURLConnection.HTTP_OK;
                }
                else {
                    responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                }
            }
            else {
                httpConn = (HttpURLConnection)connection;
                responseCode = httpConn.getResponseCode();
                log.println(this, 4, "response code is "
                        + responseCode);
            }
        }
        catch (IOException e) {
            log.println(this, 3,
                    "Downloader.getResponseCode() : IOException"+e.getMessage());
            // An I/O failure is reported as 500 so callers see a non-OK code.
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        
        return responseCode;
    }


    /** get one of the HTTP headers associated with the connection */
    public String getHeaderField(String name) {
        String headerField = connection.getHeaderField(name);	
        return headerField;
    }


    private static final int MAXBUFFERSIZE = 1048576; // default at 1MB
}
