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

// Read data from urls and generate % complete events

public class Downloader extends InputStream {

    /**
     * Cap of 1 MiB, also used as the assumed length when the server reports no content length.
     */
    private static final int MAXBUFFERSIZE = 1048576;
    /**
     * Progress is flushed from read(byte[],int,int) every 5% of the content length; for example
     * 200000 bytes gives a 10000-byte step.
     */
    private static final double PERCENT = 0.05;
    protected URL sourceURL = null;
    private String postHeaderString = null;
    private String protocol = "";
    private int contentLength = 0;
    private URLConnection connection = null;
    private boolean protocolIsFile = false;
    private boolean fileIsAccessible = false;
    
    protected int onePercent;
    protected int totalbytes;
    private int numBytesRead;
    protected boolean cancelEnabled;
    protected boolean contract;
    protected String user = null;
    protected String password = null;
    private Vector listeners;
    
    // allow this higher level in the hierarchy
    protected BufferedInputStream in;
    protected PatchProLog log;

    /**
     * For file URLs, accessibility is checked once here, and getResponseCode() answers from that
     * check instead of the connection.
     */
    public Downloader(URL sourceURL, String postHeaderString, boolean contract, String user, String password) {
        this.sourceURL = sourceURL;
        protocol = this.sourceURL.getProtocol();
        this.postHeaderString = postHeaderString;
        this.contract = contract;
        this.user = user;
        this.password = password;
        totalbytes = 0;
        cancelEnabled = false;
        log = PatchProLog.getInstance();
        
        if (protocol.compareTo("file")==0) {
        	protocolIsFile = true;
        	File f = new File(this.sourceURL.getFile());
        	if (f.exists() && f.canRead()) {
        		fileIsAccessible = true;
        	}
        }

        listeners = new Vector();
    }

    public Downloader(URL sourceURL) {
        // An empty postHeaderString means a GET request; passing null would make connectToURL()
        // throw.
        this(sourceURL, "", false, "", "");
    }

    public void connectToURL() throws IOException {
        connection = sourceURL.openConnection();
        
        if (connection instanceof HttpsURLConnection) {
            String prxyHost = System.getProperty("https.proxyHost");
            String prxyPort = System.getProperty("https.proxyPort");
            
            // Tunnels HTTPS through the proxy only when both host and port properties are
            // non-empty.
            if(prxyHost != null && prxyPort != null && prxyHost.length() > 0 && prxyPort.length() > 0) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(new SSLTunnelSocketFactory(prxyHost, prxyPort));
            }
        }
        
        connection.setAllowUserInteraction(true);
        
        /*Set the username and password for authentication*/
        if (contract) {
            // Must run after openConnection() and before the input stream is requested, because
            // request properties cannot be set once the connection is established.
            setAuthentication(user, password);
        }

        // if this is a post, then post header string will exist.
        if (postHeaderString.compareTo("") != 0) {
            connection.setDoOutput(true);
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(postHeaderString);
            out.flush();
            if (out.checkError())
                log.println(this, 4, "PrinterWriter error!");
            out.close();
        }
        // Reads the content length from the connection, so this must come after the POST body has
        // been written.
        resetProgress();

        /* Associate the buffered reader with the connection's input stream. */
       
        try {
            in = new BufferedInputStream(connection.getInputStream());
        } catch (Exception e) {// catch a runtime exception which is not described in the Java API specification
            if (e instanceof IOException) {
                throw ((IOException) e);
            } else {
                log.println(this, 4,"URLConnection.getInputStream threw an exception which is not of type IOException as described in the Java API specification.");
                // IOException is expected from the caller.
                throw new IOException(e.toString());
            }
        }

    }


    public void addListener(DownloadListener dl) {
        synchronized(listeners) { 
            listeners.addElement(dl); 
        } 
    }

    public void removeListener(DownloadListener dl) { 
        synchronized(listeners) { 
            listeners.removeElement(dl); 
        } 
    } 

    public String getContentType() {
        return connection.getContentType();
    }

    public int getContentLength() {
        int cl = 0;
        try {
            cl = connection.getContentLength();
            // An unknown length (-1) is treated as 1 MiB, so percentages are only estimates for
            // such responses.
            if(cl == -1)
                cl = MAXBUFFERSIZE;
        } catch (Exception e) {//catch a runtime exception which is not described in the Java API specification 
            log.println(this, 4, "URLConnection.getContentLength threw an exception instead of returning -1 as described in the Java API specification.");
            cl = MAXBUFFERSIZE;
        }
        return cl;
    }
    
    public int getBufferLength() {
        double dbl = (double)getContentLength()*PERCENT;
       
        if(dbl > MAXBUFFERSIZE)
            dbl = MAXBUFFERSIZE;
       
        // For example, a content length of 400000 gives a 20000-byte buffer length.
        return (int)dbl;
    }
    
    /**
     * available 
     * Despite the name of this method, it does not indicate how much
     * data remains to be read from the data source.  It always
     * returns 1 only to indicate at least one byte of data is available.
     */
    public int available() {
        return (1);
    }

    public Percentage getStatus() {
        // onePercent is 0 for content shorter than 100 bytes, so the percentage is then computed
        // from the content length directly.
        int pct = (onePercent > 0) ? (int)( (long) totalbytes / onePercent)
                  : (contentLength > 0 ? (int)(((long) totalbytes * 100) / contentLength) : 100);
        Percentage percentage = null;

        try { 
            percentage = new Percentage(pct);
        } catch (Exception e) {
            log.println(this, 4, 
                        "Downloader.getStatus(): Unable to create a Percentage from "+
                        (int)(pct)+".");
            // Percentage rejects some values, such as totals above 100% when the length was
            // estimated; those are reported as 100.
            percentage = new Percentage(100);
        }

        return (percentage);
    }

    public Percentage getProgress() {
        return (getStatus());
    }

    protected void resetProgress() {
        contentLength = getContentLength();
        onePercent = (int)(contentLength/100); 
        numBytesRead = 0;
    }
    
    public int read(byte b[], int off, int len) throws IOException {
        if (cancelEnabled) {
            sendFailureEvent();
            return -1;
        }
        
        int numbytes = in.read(b, off, len);
        
        if (numbytes == -1) {
            if (contentLength >= 0) // everything is read successfully
                sendDoneEvent();
            else
                sendFailureEvent();
        }
        
        // On end of stream numbytes is -1, so the pending count drops by one.
        numBytesRead += numbytes;
        // Bytes are added to totalbytes only in getBufferLength() chunks, so getStatus() lags by
        // up to one chunk.
        if(numBytesRead >= getBufferLength()) {
            totalbytes += numBytesRead;
            numBytesRead = 0;
            updateProgress();
        }
        
        return (numbytes);
    }

    public int read() throws IOException {
        if (cancelEnabled) {
            sendFailureEvent();
            return -1;
        }

        // read one byte
        int oneByte = in.read();
        if (oneByte == -1) {
            if (contentLength >= 0) // everything is read successfully
                sendDoneEvent();
            else
                sendFailureEvent();
        }
        totalbytes++;

        // onePercent is 0 for contents shorter than 100 bytes
        if (onePercent > 0 && (totalbytes % (onePercent * 5)) == 0) {
            updateProgress();
        }
        return (oneByte);
    }

    public void close() throws IOException {
        in.close();
    }

    protected void updateProgress() {
        synchronized(listeners) { 
            for(int i = 0; i < listeners.size(); i ++) 
                ((DownloadListener)listeners.elementAt(i)).downloadProgress(new DownloadEvent(this)); 
        } 
    }

    protected void sendDoneEvent() {
        synchronized(listeners) { 
            for(int i = 0; i < listeners.size(); i ++) 
                ((DownloadListener)listeners.elementAt(i)).downloadDone(new DownloadEvent(this)); 
        } 
    }

    protected void sendFailureEvent() {
        synchronized(listeners) { 
            for(int i = 0; i < listeners.size(); i ++) 
                ((DownloadListener)listeners.elementAt(i)).downloadFailed(new DownloadEvent(this)); 
        } 
    }

    public void sendAuthenticationFailureEvent() {
        synchronized(listeners) { 
            for(int i = 0; i < listeners.size(); i ++) 
                ((DownloadListener)listeners.elementAt(i)).downloadFailed(new DownloadEvent(this)); 
        }
    }

    public void cancelDownload() {
        cancelEnabled = true;
    }
    
    public boolean isCancelEnabled() {
        return cancelEnabled;
    }

    //Retrive the value of the "WWW-Authenticate" field from the HTTP header: "realm"
    public String getAuthenticationDomain() {
        String domain = connection.getHeaderField("WWW-Authenticate");
        // Expects a header of the form Basic realm="name" and returns the text between the first
        // quote and the final character; a missing header throws NullPointerException.
        return (domain.substring(domain.indexOf('\"')+1, domain.length()-1));
    }

    //Set the username and password for HTTP authentication
    public void setAuthentication(String username, String password) {
        StringBuffer usrAndPwdBuff = new StringBuffer();
        usrAndPwdBuff.append(username).append(':').append(password);
        
        String base64Encode = (new BASE64Encoder()).encode(usrAndPwdBuff.toString().getBytes());
        connection.setRequestProperty("Authorization", "Basic " + base64Encode);
    }

    public int getResponseCode() {
        int responseCode = 0;
        try {
            if (protocolIsFile) {
            	if ( fileIsAccessible ) {
            		responseCode = HttpURLConnection.HTTP_OK;
            	} else {
            		responseCode = HttpURLConnection.HTTP_NOT_FOUND;
            	}
            } else {
            	// Assumes an HTTP(S) connection for every non-file URL; other protocols cause a
            	// ClassCastException.
            	responseCode = ((HttpURLConnection) connection).getResponseCode();
            	log.println(this, 4, "response code is " + responseCode);
            }
        } catch (IOException e) {
            log.println(this, 3, "Downloader.getResponseCode() : IOException" + e.getMessage());
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        return responseCode;
    }

    /**
     * Returns the value of the named HTTP header field of the underlying URL
     * connection.
     * @param name - the name of the header field to retrieve.
     * @return a String, the value of the named field or null.
     */
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }
}
