/*
 * Wraps a URL as an InputStream that tells registered DownloadListener objects how a download is
 * going. The constructor records the protocol and, for file URLs, whether the file can be read.
 * Most queries use the connection that connectToURL opens. connectToURL routes HTTPS through a
 * proxy tunnel when proxy system properties are set, adds Basic authentication when contract is
 * set, and sends postHeaderString as a request body when it is not empty. It then resets the
 * progress counters and opens the buffered input. Both read methods pass data through, fire done
 * or failure events at end of stream, and fire progress events at intervals. cancelDownload makes
 * the next read fail.
 */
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
import java.util.StringTokenizer;
import java.util.Vector;

import sun.misc.BASE64Encoder;

public class Downloader extends InputStream {

    /**
     * 1 MiB. It stands in for the content length when the server gives none, and it caps the
     * interval between progress updates.
     */
    private static final int MAXBUFFERSIZE = 1024 * 1024;
    /**
     * Fraction of the content length between progress updates in the array read; 0.05 means about
     * every 5%.
     */
    private static final double PERCENT = 0.05;

    protected URL sourceURL = null;
    private String postHeaderString = null;
    private String protocol = "";
    private int contentLength = 0;
    private URLConnection connection = null;
    private boolean protocolIsFile = false;
    private boolean fileIsAccessible = false;
    /**
     * Bytes per percent, set by resetProgress and never below 1, so getStatus and read() never
     * divide by zero.
     */
    protected int onePercent;

    // downloader values
    protected int totalbytes;
    /**
     * Bytes taken by the array read since the last progress update; they are added to totalbytes
     * once they reach getBufferLength().
     */
    private int numBytesRead;
    /**
     * Set by cancelDownload and checked at the start of every read call.
     */
    protected boolean cancelEnabled;
    /**
     * When true, connectToURL sends user and password as a Basic Authorization header.
     */
    protected boolean contract = false;
    protected String user = null;
    protected String password = null;

    /**
     * DownloadListener objects; every add, remove and notify locks on this Vector.
     */
    private Vector listeners;

    /**
     * Null until connectToURL succeeds.
     */
    protected BufferedInputStream in;

    protected PatchProLog log;


    /***********************************************************************/
    public Downloader(URL url, String postHeaderString, boolean contract, String user, String password) {
	this.sourceURL = url;
	protocol = sourceURL.getProtocol();
	this.postHeaderString = postHeaderString;
	this.contract = contract;
	this.user = user;
	this.password = password;

	totalbytes =  0;
	cancelEnabled = false;
	log = PatchProLog.getInstance();

	//if we know we are a file.. we can better deal with errors here
	//and if we're not a file, we'll handle errors in the HTTP case in the code
	if (protocol.compareTo("file") == 0) {
	    protocolIsFile = true;
	    // getFile() gives the path part of the URL. The existence and readability check happens
	    // once here, and getResponseCode reports from this result for file URLs.
	    File file = new File(sourceURL.getFile());

	    if (file.exists() && file.canRead()) {
		fileIsAccessible = true;
	    }
	}
	listeners = new Vector();
    }

    /***********************************************************************/
    public Downloader(URL url) {
	// An empty postHeaderString means connectToURL writes no request body; with contract false,
	// the empty user and password are never sent.
	this(url, "", false, "", "");
    }

    /***********************************************************************/
    public void connectToURL() throws IOException {

	connection = sourceURL.openConnection();

	if (connection instanceof HttpsURLConnection) {
	    // The tunnel factory is installed only when both properties are present and non-empty;
	    // otherwise the default socket factory stays.
	    String host = System.getProperty("https.proxyHost");
	    String port = System.getProperty("https.proxyPort");
	    // there should probably be more error checking here
	    if(host != null && port != null && host.length() > 0
	       && port.length() > 0) {
		((HttpsURLConnection) connection).setSSLSocketFactory(new SSLTunnelSocketFactory(host,port));
	    }
	}
	connection.setAllowUserInteraction(true);

	if (contract) {
	    // Request properties must be set before the output or input stream is requested, because
	    // that is when the connection is made.
	    setAuthentication(user, password);
	}

	if (postHeaderString.compareTo("") != 0) {
	    // doOutput must be enabled before getOutputStream; for HTTP this turns the request into a
	    // POST.
	    connection.setDoOutput(true);

	    PrintWriter writer = new PrintWriter(connection.getOutputStream());
	    writer.print(postHeaderString);
	    writer.flush();

	    // PrintWriter swallows IOExceptions, so checkError is the only way to see a failed write;
	    // the failure is only logged.
	    if (writer.checkError()) {
		log.println(this, 4, "PrinterWriter error!");
	    }

	    writer.close();
	}

	// Reading the content length makes the connection fetch the response, so this has to come
	// after the request body is written.
	resetProgress();

	try {
	    in = new BufferedInputStream(connection.getInputStream());

	} catch (IOException IOex) {
	    throw IOex;
	} catch (Exception ex) {
	    log.println(this, 4, "URLConnection.getInputStream threw an exception which is not of type IOException as described in the Java API specification.");
	    // Wraps any non-IO exception so callers only deal with IOException.
	    throw new IOException(ex.toString());
	}

    }

    /***********************************************************************/
    public void addListener(DownloadListener l) {
	synchronized (listeners) {
	    listeners.addElement(l);
	}
    }

    /***********************************************************************/
    public void removeListener(DownloadListener l) {
	synchronized (listeners) {
	    listeners.removeElement(l);
	}
    }


    /***********************************************************************/
    public String getContentType() {
	return connection.getContentType();
    }

    /***********************************************************************/
    public int getContentLength() {
	int result = MAXBUFFERSIZE;

	try {
	    result = connection.getContentLength();

	    // -1 means unknown. Treating it as 1 MiB makes progress for such streams an estimate
	    // against that size.
	    if(result == -1){
		// If we don't know the content length,
		// force to the MAXBUFFERSIZE.
		result = MAXBUFFERSIZE;
	    }
	}
	catch (Exception e) {
	    log.println(this, 4, "URLConnection.getContentLength threw an exception instead of returning -1 as described in the Java API specification.");
	    result = MAXBUFFERSIZE;
	}

        return result;
    }

    /***********************************************************************/
    public int getBufferLength() {
        // For example, 200,000 bytes gives 10,000; 40,000,000 gives 2,000,000, capped to
        // 1,048,576; an unknown length gives 52,428.
        double percentOfLength = getContentLength() * PERCENT;

	if (percentOfLength > MAXBUFFERSIZE)
	    percentOfLength = MAXBUFFERSIZE;
	return (int)percentOfLength;
    }

    /***********************************************************************/
    public int available() {
	// Reports 1 whatever the buffered stream holds.
	return 1;
    }

    /***********************************************************************/
    public Percentage getStatus() {
        // For example, 50,000 bytes read of 200,000 gives onePercent 2,000, so 25. If constructing
        // the Percentage throws, the error is logged and 100 is reported instead.
        int percent = (int)((long)totalbytes / onePercent);
        Percentage percentage;

        try {
            percentage = new Percentage(percent);
        } catch (Exception ex) {
            log.println(this, 4, "Downloader.getStatus(): Unable to create a Percentage from "
                  + percent + ".");
            percentage = new Percentage(100);
        }
        return percentage;
    }

    /***********************************************************************/
    public Percentage getProgress() {
	return getStatus();
    }

    /***********************************************************************/
    protected void resetProgress() {

	contentLength = getContentLength();
	// For example, 250 bytes gives 2, and 50 bytes gives 0, which is raised to 1 below. totalbytes
	// is not reset here.
	onePercent = (int)((long) contentLength / 100);
	// streams shorter than 100 bytes would otherwise lead to a division by zero
	if (onePercent < 1) {
	    onePercent = 1;
	}

	numBytesRead = 0;
    }

    /***********************************************************************/
    public int read(byte[] buffer, int offSet, int length) throws IOException {
	// After a cancel, every call fires a failure event and returns -1 without touching the stream.
	if (cancelEnabled) {
	    sendFailureEvent();
	    return -1;
	}

	// May return fewer than length bytes; -1 means end of stream.
	int counter = in.read(buffer, offSet, length);

	if (counter == -1) {
	    if (contentLength >= 0) {
		sendDoneEvent();
	    }
	    else {
		// We do not know when it is done, but we must have failed
		// if it closed the stream because we have no response code.
		sendFailureEvent();
	    }
	}

	numBytesRead += counter;

	// Every time the count reaches getBufferLength() it is moved into totalbytes and listeners are
	// told. For 200,000 bytes that is every 10,000 bytes, about 20 events.
	if (numBytesRead >= getBufferLength()) {
	    totalbytes += numBytesRead;
	    numBytesRead = 0;
	    updateProgress();
	}

	return counter;
    }

    /***********************************************************************/
    public int read() throws IOException {
	if (cancelEnabled) {
	    sendFailureEvent();
	    return -1;
	}

	int byteRead = in.read();
	//byteRead is the byte actually read and will be -1 at end of file
	//onePercent is the stream size divide by 100 which is the # of bytes that are
	//necessary to be a single percentage

	if (byteRead == -1) {
	    if (contentLength >= 0) {
	        sendDoneEvent();
	    }
	    else {
		// We do not know when it is done, but we must have failed
		// if it closed the stream because we have no response code.
		sendFailureEvent();
	    }
	}

	totalbytes++;

	//this if is a fast way of deciding when to notify GUI. It is an update every 5 %
	if ((totalbytes % (onePercent*5)) == 0) {
	    // Fires when totalbytes is a multiple of onePercent*5; with onePercent 2,000 that is every
	    // 10,000 bytes.
	    updateProgress();
	}

	return byteRead;
    }

    /***********************************************************************/
    public void close() throws IOException {
	// No listener event is sent on close.
	in.close();
    }


    /***********************************************************************/
    protected void updateProgress() {
	// Each listener gets its own DownloadEvent with this downloader as source. The lock is held
	// during the callbacks, so a thread adding or removing listeners waits until they return.
	synchronized (listeners) {
	    for (int i = 0; i < listeners.size(); i++)
		((DownloadListener) listeners.elementAt(i)).downloadProgress(
		    new DownloadEvent(this));
	}
    }

    /***********************************************************************/
    protected void sendDoneEvent() {
	synchronized (listeners) {
	    for (int i = 0; i < listeners.size(); i++)
		((DownloadListener) listeners.elementAt(i)).downloadDone(
		    new DownloadEvent(this));
	}
    }

    /***********************************************************************/
    protected void sendFailureEvent() {
	synchronized (listeners) {
	    for (int i = 0; i < listeners.size(); i++)
		((DownloadListener) listeners.elementAt(i)).downloadFailed(
		    new DownloadEvent(this));
	}
    }

    /***********************************************************************/
    //Separate from cancelDownload; used for times when we know a failure
    //has occurred.
    public void sendAuthenticationFailureEvent() {
	// Same notification as sendFailureEvent, but public, so callers can report a rejected login
	// through downloadFailed without setting the cancel flag.
	synchronized (listeners) {
	    for (int i = 0; i < listeners.size(); i++)
		((DownloadListener) listeners.elementAt(i)).downloadFailed(
		    new DownloadEvent(this));
	}
    }

    /***********************************************************************/
    public void cancelDownload() {
	cancelEnabled = true;
    }

    /***********************************************************************/
    public boolean isCancelEnabled() {
        return cancelEnabled;
    }

    /***********************************************************************/
    public String getAuthenticationDomain() {
	//      EXAMPLE: WWW-Authenticate: Basic realm="SunSolve(TM) / SunSolve OnLine Contract Access"
	String authenticateHeader = connection.getHeaderField("WWW-Authenticate");
	// The substring runs from just after the first quote to just before the last character. For
	// realm="X" it yields X, so the header is expected to end with the closing quote.
	int index = authenticateHeader.indexOf(34);

	// return a string containing everything between the double quotes of the
	// WWW-Authenticate response.
	return authenticateHeader.substring(index + 1, authenticateHeader.length() - 1);
    }


    /***********************************************************************/
    public void setAuthentication(String username, String password) {
	StringBuffer buff = new StringBuffer();
        buff.append(username).append(':').append(password);
	// The Basic credential is the Base64 of "user:password", using the bytes of the platform
	// default charset.
	String encodedUsernamePassword = (new BASE64Encoder()).encode(buff.toString().getBytes());
	// Only takes effect before the connection is made; connectToURL calls this at that point.
	connection.setRequestProperty("Authorization", "Basic " + encodedUsernamePassword);
    }

   /***********************************************************************/
    public int getResponseCode() {

	int responseCode = 0;

	// For file URLs the code is 200 or 404, taken from the constructor's readability check.
	if (protocolIsFile) {
	    if (fileIsAccessible) {
		responseCode = 200;
	    }
	    else {
		responseCode = 404;
	    }
	}
	else {
	    HttpURLConnection tempConnection = (HttpURLConnection)connection;
	    // Header field 0 is the status line, such as "HTTP/1.1 401 Unauthorized". The first token
	    // is the version, and the second is parsed as the code, giving 401.
	    StringTokenizer parseMessage = new StringTokenizer(tempConnection.getHeaderField(0));
	    parseMessage.nextToken();
	    responseCode = (new Integer(parseMessage.nextToken())).intValue();
	    log.println(this, 4, "response code is " + responseCode);
	}

	return responseCode;
    }


/*****/
    public String getHeaderField(String sun) {
	return connection.getHeaderField(sun);
    }


}
