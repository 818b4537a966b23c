package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/** Allows client to acquire potentially valid cache or to get InputStream from
 *  network if no cache is valid.  A new cache file is written so long as a
 *  good InputStream has been retrieved from the network.
 */
public class CachingDownloader         extends Downloader         implements DownloadListener {
    /**
     * cacheTmp always sits in the same directory as cache, so the rename in commitCache() stays
     * within one directory and a partial download never overwrites the good cache.
     */
    private File cache, cacheTmp; 
    private FileOutputStream cacheOutputStream;
    private String objectName;
    private Vector listeners = new Vector();

    private LocalizedMessages msgcat = null;
    private PatchProProperties properties = null;
    private boolean downloadOperationComplete = false;
    private boolean cacheIsOpen = false,
                    cacheExists = false,
                    cacheIsComplete = false;
    boolean cacheIsOld = true;
    boolean cacheIsDead = true;
    boolean readFromCache = false;
    boolean writeToCache = false;
    boolean forceRefresh = false;
    
    public CachingDownloader(String objectName, URL url, File cache, long t1,
                             long t2, boolean Refresh)
           throws IOException, FileNotFoundException, CannotConnectException
    {
        super(url);
        forceRefresh = Refresh;
        properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
        // Registers on Downloader's own listener list so this object hears done, progress and
        // failure from the stream below. The addListener() override in this class only fills this
        // class's list, which these handlers relay to.
        super.addListener(this);

        // A relative path is rejected here because getTempCache() needs a parent directory to
        // place the temp file next to the cache.
        if (!cache.isAbsolute()) {
            throw new IOException("Cache file must be absolute.");
        }
        this.objectName = objectName;
        setupCache(url, cache, t1, t2);
    }


    public CachingDownloader(String objectName, URL url, File cache, long t1,
                             long t2)
           throws IOException, FileNotFoundException, CannotConnectException
    {
        this(objectName, url, cache, t1, t2, false);
    }


    public CachingDownloader(String objectName, URL url, String postHeader,
                             boolean contract, String user, String password,
                             File cache, long t1, long t2, boolean Refresh)
           throws IOException, FileNotFoundException, CannotConnectException
    {
        super(url, postHeader, contract, user, password);
        forceRefresh=Refresh;
        super.addListener(this);

        if (!cache.isAbsolute()) {
            throw new IOException("Cache file must be absolute.");
        }
        this.objectName = objectName;
        setupCache(url, cache, t1, t2);
    }


    /** Remember the cache, find out if it is good or not using freshtime and
     *  deadtime parameters and finally point the protected InputStream at
     *  cache or setup a connection and point that.
     */
    private void setupCache(URL url, File cache, long freshtime, long deadtime)
            throws IOException, FileNotFoundException, CannotConnectException {
        // this.cache must be set before assessCache(), because minimumCacheSize() reads the field,
        // not the argument. cacheTmp must exist before setSourceURL() opens an output stream on
        // it.
        this.cache = cache;
        assessCache(cache, freshtime, deadtime);
        cacheTmp = getTempCache(this.cache);
        setSourceURL(url, this.cache);
    }


    /** Creates a temporary File placed in same directory as supplied cache
     *  with delete on exit set to true.
     */
    private File getTempCache(File cache) throws IOException {
        if (cache.getParent() == null) {
            throw new IOException("Cache may not be in the root directory.");
        }
        File cacheDir = new File(cache.getParent());
        // File.createTempFile needs a prefix of at least three characters, so a cache name shorter
        // than that throws IllegalArgumentException.
        File temp = File.createTempFile(cache.getName(), "", cacheDir);
        temp.deleteOnExit();
        return temp;
    }


    public static long hours(long h) {
        // Milliseconds, e.g. hours(2) = 7,200,000 and days(1) = 86,400,000.
        return (long) h*3600000;
    }
    
    
    public static long days(long d) {
        return (long) d*hours(24);
    }


    /** Determines cache conditions. */
    private void assessCache(File cache, long freshtime, long deadtime) {
        cacheExists = cache.exists();
        // A missing file has lastModified() 0, giving a huge age; cacheExists is tested first
        // anyway.
        long cacheAge = System.currentTimeMillis()-cache.lastModified();
        // Three states. Fresh: age <= freshtime, at least one byte, no forced refresh; read from
        // disk. Old: age <= deadtime; fetch from the network, but the file can still serve as a
        // fallback. Dead: no fallback. With freshtime hours(12) and deadtime days(7), a
        // two-day-old file is old.
        if (cacheExists && cacheAge <= deadtime) {
            if (cacheAge <= freshtime && minimumCacheSize(1) && !forceRefresh) {
                // Valid cache exists.
                cacheIsDead = false;
                cacheIsOld = false;
                readFromCache = true;
            }
            else {  // cache is old
                cacheIsDead = false;
                cacheIsOld = true;
                readFromCache = false;
            }
        }
        else {      // cacheIsDead
            cacheIsDead = true;
            cacheIsOld = true;
            readFromCache = false;
        }
    }


    /** Using the result of assessCache() points the inherited InputStream at
     *  the cached copy, establishing a new connection only if readFromCache
     *  is false.  Falls back to the cached copy if the connection fails and
     *  the cache is not dead.
     */
    private void setSourceURL(URL url, File cache)
            throws IOException, FileNotFoundException, CannotConnectException {
        try {
            if (readFromCache) {    // Otherwise, order of methods must change.
                in = new BufferedInputStream(new FileInputStream(cache));
            }
            else {
                establishConnection(url, cache); // Does getInputStream() too.
                // A non-200 reply becomes an IOException so the catch below can fall back to a
                // cache that is not dead.
                if (getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Response code was "
                                          +getResponseCode());
                }
                in = super.in;

                try {
                    // Bytes go to the temp file. The real cache is replaced only when
                    // downloadDone() commits it.
                    cacheOutputStream = new FileOutputStream(cacheTmp);
                    cacheIsOpen = true;
                    cacheIsComplete = false;
                    writeToCache = true;
                }
                catch (Exception e) {
                    // The download is still served from the network; only the caching is skipped.
                    writeToCache = false;
                    log.println(this, 4,
                        "The specified cache, "+cache.getName()
                                + ", is inaccessible.");
                }
            }
        }
        // From establishConnection() below or any of the FileInputStream stuff.
        catch(IOException e) {  
            if (cacheIsDead) {
                throw e;
            }
            else {
                in = new BufferedInputStream(new FileInputStream(cache));
                cacheIsOpen = false;
                cacheIsComplete = false;
                readFromCache = true;
            }
        }
    }


    /** Not necessary to call this method after a successful call to
     *  getValidCache(). */
    public void close() throws IOException {
        // Close before deleting the temp file. After a commit, cacheTmp is the fresh empty file
        // created for the next round, and it is removed here.
        if (cacheIsOpen) {
            cacheOutputStream.close();
        }

        if (cacheTmp.exists()) {
            cacheTmp.delete();          // Cleanup.
        }

        super.close();
    }


    /** Does client friendly valid cache retrieval.  The returned cache may
     *  be old; check isCacheOld() to make sure it is fresh if necessary.
     */
    public File getValidCache() throws IOException {
        // Cleared here and set only by downloadDone() or downloadFailed(); the wait loop below
        // depends on one of them running.
        downloadOperationComplete = false;

        if ( !readFromCache && writeToCache ) {
            // establish buffer size for double buffer
            int totalBytesRead = 0;
            int bufferSize = super.getBufferLength();
            byte buffer[] = new byte[bufferSize];
            int bytesRead;

            // Dispatches to this class's getContentLength(), so progress is sized from the network
            // length.
            resetProgress();
            // read() copies each chunk into the temp file. At end of stream, Downloader fires the
            // done event, which commits the cache inside the last read() call.
            for(bytesRead = read(buffer, 0, bufferSize); bytesRead >= 0;
                bytesRead = read(buffer, 0, bufferSize)){
                // Nothing; read() writes each chunk to the cache.
            }

            if (!isCancelEnabled()) {
                log.println(this, 6,
                    "Downloading done "+cache.getName());
                
                // Wait until downloadDone(DownloadEvent) has committed the
                // cache, since it may run on another thread.
                while(!downloadOperationComplete) {
                    try { Thread.sleep(50); } catch (InterruptedException ie) {}
                }

                close();
            }
            else {
                log.println(this, 6,
                    "Cancel downloading done "+cache.getName());
                dispatchDoneEvent(new DownloadEvent(this));
                close();
            }
        }
        else {
            // Just send the progress event because cache exists and is ready
            // for read.
            totalbytes = getContentLength();
            onePercent = (int) (totalbytes / 100);
            updateProgress();
            dispatchDoneEvent(new DownloadEvent(this));
        }
        
        // cacheExists is true only if assessCache() found a file or commitCache() renamed one, so
        // an uncommitted download ends here.
        if (!cacheExists) {
            dispatchFailedEvent(new DownloadEvent(this));
            throw new IOException("CachingDownloader.getValidCache(): "
                    +"cache is inaccessible.");
        }

        return cache;
    }


    /** Provide access to cache's validation information after getValidCache()
     *  has been called.
     */
    public boolean isCacheOld() {
        return cacheIsOld;
    }
    
    public boolean isCacheDead() {
        return cacheIsDead;
    }
    

    public boolean isSourceCache() {
        return readFromCache;
    }


    //  **********************************************************************
    /** Stream implementation:  */

    /** If not reading from cache, then write everything to the cache as well.
     */
    public int read(byte[] buf, int offset, int len) throws IOException  {
        int cacheBytes = -1;
        int bytesRead = super.read(buf, offset, len);
        
        if (bytesRead != -1) {
            downloadOperationComplete = false;
            // Only the bytes actually read, starting at offset, are copied.
            if (writeToCache) {
                cacheOutputStream.write(buf, offset, bytesRead);
                cacheOutputStream.flush();
            }
        }

        return bytesRead;
    }


    public int read(byte[] buf)  throws IOException {
        return read(buf, 0, buf.length);
    }
    

    public int read() throws IOException {
        int cacheByte = -1;
        int b = super.read();

        if (b != -1) {
            downloadOperationComplete = false;
            if (writeToCache) {
                cacheOutputStream.write(b);
                cacheOutputStream.flush();
            }
        }
        
        return b;
    }


    public long skip(long bytesToSkip) throws IOException {
        // Skipping is done by reading, so skipped bytes still reach the cache. The count is cast
        // to int and a buffer of that size is allocated.
        return read(new byte[(int) bytesToSkip]);
    }
    
    
    public boolean markSupported() {
        return false;
    }
    

    /** Used to know size of buffer required for read() invocation. */
    public int getContentLength() {
        int length = 0;
        // Files larger than Integer.MAX_VALUE bytes are truncated by the int cast.
        if (readFromCache) {
            length = (int) cache.length();
        }
        else {
            length = super.getContentLength();
        }

        return length;
    }
    //  **********************************************************************


    /** Save tmp cache as real cache.  Make a new tmp for next iteration.
     */
    private void commitCache() throws IOException {
        // There is nothing to commit when the data came from the cache.
        if (!readFromCache) {
            if (cacheIsComplete) {
                cacheOutputStream.close();
                cacheIsOpen = false;
                cacheTmp.renameTo(cache);
                cacheExists = true;
                // A new temp file and stream are opened so later reads still have somewhere to
                // write. If this fails, downloadDone() logs it and clears cacheIsComplete.
                cacheTmp = getTempCache(cache);
                cacheOutputStream = new FileOutputStream(cacheTmp);
                cacheIsOpen = true;
            }
            else {
                // An incomplete download is discarded and the old cache is kept.
                cacheTmp.delete();
            }
            cacheIsComplete = false;
        }
    }


    /** Registers a listener for this downloader's events.
     */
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

    /** Propagates progress events to this class's listeners.
     */

    public synchronized void downloadProgress(DownloadEvent event) {
        dispatchProgressEvent(event);
    }


    /** Provide simple rename of tmp cache to real cache at this point.
     */
    public synchronized void downloadDone(DownloadEvent event) {
        // Must be set before commitCache(), which commits only when this is true.
        cacheIsComplete = true;
        try {
            commitCache();
        }
        catch(IOException e) {
            log.println(this, 6,
                "CachingDownloader.downloadDone: Could not commit cache.");
            cacheIsComplete = false;
        }
        // Set before relaying the event so getValidCache() stops waiting even if a listener
        // blocks.
        downloadOperationComplete = true;
        dispatchDoneEvent(event);
    }

    
    public synchronized void downloadFailed(DownloadEvent event) {
        try {
            // close() also deletes the partial temp file.
            close();
        }
        catch (IOException e) {
            log.println(this, 6,
                "CachingDownloader.downloadFailed "
                +"Could not close input stream.");
        }
        downloadOperationComplete = true;
        dispatchFailedEvent(event);
    }
    //  **********************************************************************
    
    
    /*
     * minimum size of the cache is defined in the caller, we will not visit 
     * valid cache-s smaller than this.
     */
    
    public boolean minimumCacheSize(int minSize){
        
        // A missing file passes. Only an existing file shorter than minSize fails, so
        // minimumCacheSize(1) rejects an empty cache.
        if(cache.exists() && cache.length() < minSize){
            return false;
        }
        return true;
    }


    /** Connects to the URL; if that fails but a cached copy exists, only
     *  logs the failure.
     */
    private void establishConnection(URL url, File cache)
            throws IOException, FileNotFoundException, CannotConnectException {
        try {
            super.connectToURL();
        } catch (java.net.UnknownHostException e) {
            // Thrown even when a cached copy exists.
            throw new CannotConnectException("Unknown host ("+e.getMessage()
                                             +") connecting to "+url);
        }
        catch (java.io.FileNotFoundException e) {
            throw new FileNotFoundException("File not found: "+url);
        } catch (IOException e) {
            // Other I/O errors are swallowed only when a cached file exists; setSourceURL() then
            // checks the response code.
            if (!cache.exists()) {
                throw new CannotConnectException("Cannot connect to retrieve "
                                                     +objectName+": "
                                                     +e.getMessage(), e);
            }

            // Couldn't connect, but we have a cached copy
            log.println(this, 4, "Cannot connect to retrieve "
                        +objectName+", using cached copy: "+e.getMessage());
            log.printStackTrace(this, 7, e);
        }
    }


    private void dispatchProgressEvent(DownloadEvent event) {
        Enumeration enm = listeners.elements();
        while(enm.hasMoreElements()) {
            ((DownloadListener) enm.nextElement()).downloadProgress(event);
        }
    }


    private void dispatchDoneEvent(DownloadEvent event) {
        Enumeration enm = listeners.elements();
        while(enm.hasMoreElements()) {
            ((DownloadListener) enm.nextElement()).downloadDone(event);
        }
    }


    private void dispatchFailedEvent(DownloadEvent event) {
        Enumeration enm = listeners.elements();
        while(enm.hasMoreElements()) {
            ((DownloadListener) enm.nextElement()).downloadFailed(event);
        }
    }
}
