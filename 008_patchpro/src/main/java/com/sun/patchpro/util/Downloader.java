package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import sun.misc.BASE64Encoder;

/**
 * A Downloader extends InputStream to allow for data downloads over HTTP,
 * optionally posting fields and retrieving responses.  It behaves much like a
 * FileInputStream, maintaining a current position along the entire
 * download.
 * It can also provide (username, password) for authenticating
 * on the http server.
 *
 * All input/output for Downloader are in the form of bytes, so that the
 * data streams (java.io.InputStream) that Java supports can be reused.
 *
 * After creating the Downloader object, the client must call the connectToURL()
 * method to open an http connection before reading any data.
 */
public class Downloader extends InputStream
{
    protected URL sourceURL = null;
    private String postHeaderString = null;
    private int contentLength = 0;
    private URLConnection connection = null;

    private int onePercent; // bytes of file which equals to one percent.
    protected int totalbytes; // number of bytes transfered so far
    private int numBytesRead; // number of bytes read so far
    protected boolean cancelEnabled; // for User Interface cancel

    protected boolean contract;
    protected String user = null;
    protected String password = null;

    private Vector listeners;
    protected BufferedInputStream in;

    protected PatchProLog log;

    // upper bound, in bytes, for the progress update interval
    private static final int MAXBUFFERSIZE = 1024 * 1024;
    private static final double PERCENT = 0.05;

    /**
     * Contructor.
     *
     * @param url Location to download.
     * @param headerString String being posted to the http server.
     */
    public Downloader(URL url, String headerString,
        boolean isContract, String username, String passwd)
    {
        sourceURL = url;
        postHeaderString = headerString;
        contract = isContract;
        user = username;
        password = passwd;
        totalbytes = 0;
        cancelEnabled = false;
        log = PatchProLog.getInstance();
        listeners = new Vector();
    }

    public Downloader(URL url)
    {
        this(url, "", false, "", "");
    }

    /**
     * Connect to the URL, upload any postfields and get site response
     * in the form of bytes.
     * Must be called before any reading is attempted.
     */
    public void connectToURL() throws IOException
    {
        // Everything that shapes the request (authorization header, post body) has to be set
        // between opening the connection and the first read of the response; URLConnection rejects
        // request changes once it has connected.
        connection = sourceURL.openConnection();
        connection.setAllowUserInteraction(true);

        // Set Contract Information
        if (contract == true)
        {
            // Must run before getOutputStream or getInputStream, which both connect and would send
            // the request without the Authorization header.
            setAuthentication(user, password);
        }

        // send the post fields
        if (postHeaderString.compareTo("") != 0)
        {
            connection.setDoOutput(true);
            // The post body is written with the platform default charset, and closing the writer
            // finishes the body before the response is requested.
            PrintWriter pr = new PrintWriter(connection.getOutputStream());
            pr.print(postHeaderString);
            pr.close();
        }

        // resetProgress reads the content length, which connects, so every request setting must
        // already be in place here.
        resetProgress();
        in = new BufferedInputStream(connection.getInputStream());
    } // ConnectToURL

    /** Register to be informed of download progress changes. */
    public void addListener(DownloadListener listener)
    {
        // Adding and removing hold the same lock as the notify loops, so the list never changes
        // while it is being walked.
        synchronized (listeners)
        {
            listeners.addElement(listener);
        }
    } // AddListener

    /** Stop informing client. */
    public void removeListener(DownloadListener listener)
    {
        synchronized (listeners)
        {
            listeners.removeElement(listener);
        }
    } // RemoveListener

    /**
     * Gets the content type (header attribute)
     *
     * @return content type
     */
    public String getContentType()
    {
        return connection.getContentType();
    }

    /**
     * Get the length of the stream.
     *
     * @return the length of the stream before downloading begins.
     */
    public int getContentLength()
    {
        return connection.getContentLength();
    }

    /**
     * Get the buffer length the downloader must use for reading.
     * In order to avoid significant perfromance problem with memory allocation
     * and garbage collection, it is necessary to limit buffer length to some
     * reasonable number.
     *
     * @return the length of buffer to use
     */
    public int getBufferLength()
    {
        int length = connection.getContentLength();
        double max;

        if (length == -1)
        {
            // no info from http server.  assume a large file.
            length = MAXBUFFERSIZE;
        }

        // The progress interval is 5% of the content length, capped at MAXBUFFERSIZE. For example,
        // 200,000 bytes gives 10,000, and an unknown length (treated as 1,048,576) gives 52,428.
        max = (long) length * PERCENT;
        if (max > (double) MAXBUFFERSIZE)
        {
            max = (double)MAXBUFFERSIZE;
        }

        return (int) max;
    }

    /**
     * Trick method: always report one available byte to
     * fool BufferedInputStream to always refill one byte at a time.  This
     * gives us maximum number of cycles to update progress bar.
     *
     * @return 1 always.
     */
    public int available() {
	return 1;
    }

    /**
     * Uses our own byte counter rather than contentLength for status
     * updates.
     */
    public Percentage getStatus()
    {
        // Divides by the per-percent byte count set in resetProgress. For example, 50,000 bytes
        // received of 1,000,000 gives onePercent 10,000, so 5%.
        int percent = (int) ((long) totalbytes / onePercent);
        Percentage value;

        try {
            value = new Percentage(percent);
        } catch (Exception e) {
            // just assume it's over if we don't understand the percentage
            log.println(this, 4,
                "Downloader.getStatus(): Unable to create a Percentage from "
                + percent + ".");
            // A value that Percentage rejects is reported as finished.
            value = new Percentage(100);
        }

        return value;
    }

    /**
     * Gets the progress of the download before it is completed.
     *
     * @return progress the progress of the download as a Percentage.
     */
    public Percentage getProgress()
    {
        return getStatus();
    }

    /**
     * Reset rate/status computation.  This should be called before each read.
     */
    private void resetProgress()
    {
        // A length of -1 means the server sent none, and it is then treated as 1 MB. Percentages
        // for a larger unknown-length download therefore run past 100.
        contentLength = connection.getContentLength();
        if (contentLength == -1) {
            contentLength = MAXBUFFERSIZE;
        }

        // For example, 12,345 bytes gives 123 bytes per percent.
        onePercent = (int)(contentLength/100);
        // downloads smaller than 100 bytes would otherwise divide by zero
        if (onePercent == 0) {
            onePercent = 1;
        }

	numBytesRead = 0;
    };

    public int read(byte[]b, int off, int len) throws IOException
    {
        int rc;

        // A cancel takes effect only at the next read. That read reports failure and returns end
        // of stream without touching the network.
        if (cancelEnabled == true)
        {
             sendFailureEvent();
             return -1;
        }

        rc = in.read(b, off, len);
        if (rc == -1)
        {
            if (contentLength >= 0)
            {
                sendDoneEvent();
            }
            else
            {
                sendFailureEvent();
            }
        }

        /*
         * Network as well as memory buffer is often much larger than
         * 1 percent of the download, hence it's a waste of cycles to
         * update status that frequent.
         */
        numBytesRead += rc;
        // totalbytes grows only in chunks of at least getBufferLength() bytes, so bytes still in
        // numBytesRead are not yet counted in the status.
        if (numBytesRead >= getBufferLength())
        {
            totalbytes += numBytesRead;
            numBytesRead = 0;
            updateProgress();
        }
        return rc;
    }

    /**
     * Read a byte of data from stream.
     *
     * @return The next byte of data, or -1 if the
     *          end of the stream is reached.
     */
    public int read() throws IOException
    {
        int rc;
        if (cancelEnabled == true)
        {
            sendFailureEvent();
            return -1;
        }

        rc = in.read();
        if (rc == -1)
        {
            if (contentLength >= 0)
            {
                sendDoneEvent();
            }
            else
            {
                sendFailureEvent();
            }
        }

        // The end-of-stream call is counted as a byte as well.
        totalbytes++;
        // Listeners are told at every 5% boundary. For example, with onePercent 10,000 that is
        // every 50,000 bytes.
        if (totalbytes % (onePercent * 5) == 0) {
            updateProgress();
        }

        return rc;
    } // read

    /**
     * Close the stream.
     */
    public void close() throws IOException
    {
        in.close();
    }

    /**
     * Notify listeners that new bytes have been downloaded.
     */
    protected void updateProgress()
    {
        synchronized (listeners)
        {
            for (int i = 0; i < listeners.size(); ++i)
            {
                DownloadListener dl =
                    (DownloadListener) listeners.elementAt(i);
                dl.downloadProgress(new DownloadEvent(this));
            }
        }
    } // UpdateProgress

    /**
     * Notify listeners that download is complete.
     */
    protected void sendDoneEvent()
    {
        synchronized (listeners)
        {
            for (int i = 0; i < listeners.size(); ++i)
            {
                DownloadListener dl =
                    (DownloadListener) listeners.elementAt(i);
                dl.downloadDone(new DownloadEvent(this));
            }
        }
    } // SendDoneEvent

    /**
     * Notify listeners that download failed.
     */
    protected void sendFailureEvent()
    {
        synchronized (listeners)
        {
            for (int i = 0; i < listeners.size(); ++i)
            {
                DownloadListener dl =
                    (DownloadListener) listeners.elementAt(i);
                dl.downloadFailed(new DownloadEvent(this));
            }
        }
    } // SendFailureEvent

    /**
     * Notify listeners that download failed due to required authentication.
     */
    public void sendAuthenticationFailureEvent()
    {
        synchronized (listeners)
        {
            for (int i = 0; i < listeners.size(); ++i)
            {
                DownloadListener dl =
                    (DownloadListener) listeners.elementAt(i);
                // This raises the same downloadFailed callback as sendFailureEvent, so listeners
                // cannot tell the two apart.
                dl.downloadFailed(new DownloadEvent(this));
            }
        }
    } // sendAuthenticationFailureEvent

    /**
     * Cancel the download for the User Interface
     */
    public void cancelDownload()
    {
        // Only sets a flag; the stream stays open until close() is called.
        cancelEnabled = true;
    }

    public boolean isCancelEnabled()
    {
        return cancelEnabled;
    }

    /*
     * Return the authentication domain required to access the requested
     * information.
     *
     * @return The domain string.
     */
    public String getAuthenticationDomain()
    {
        String str = connection.getHeaderField("WWW-Authenticate");
        // Returns the text from just after the first double quote to one character before the end.
        // For example, Basic realm="files" gives files.
        return str.substring(str.indexOf('"') + 1, str.length() - 1);
    }

    /*
     * Drop in username and password information for auto authentication.
     */
    public void setAuthentication(String username, String password)
    {
        StringBuffer sb = new StringBuffer();

        String str;
        sb.append(username).append(':').append(password);

        // HTTP Basic authentication sends base64 of "user:password", here encoded with the
        // platform default charset.
        str = new BASE64Encoder().encode(sb.toString().getBytes());

        connection.setRequestProperty("Authorization", "Basic " + str);
    }

    /*
     * Return the HTTP response code, or 0 if it cannot be read.
     */
    public int getResponseCode()
    {
        // The cast only succeeds for http or https URLs.
        HttpURLConnection httpConnection = (HttpURLConnection) connection;

	int responseCode = 0;
	try {
	    responseCode = httpConnection.getResponseCode();
	} catch (IOException ioexception) {
	    log.println(this, 3,
		"Downloader.getResponseCode() : IOException"
                + ioexception.getMessage());
	}
        return responseCode;
    }

    /**
     * Return the corresponding http header field
     *
     * @param fieldName
     * @return field value
     */
    public String getHeaderField(String fieldName) {
	return connection.getHeaderField(fieldName);
    }
}
