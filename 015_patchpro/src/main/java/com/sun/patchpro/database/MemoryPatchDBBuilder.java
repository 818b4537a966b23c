/*
 * Builds an in-memory patch database from a zipped patch list fetched either by POST through a
 * PatchServerProxy or by GET through a CachingDownloader, as a property selects. The first zip
 * entry is loaded as a Properties header (version, patch count, field delimiter), and the second
 * is tokenized into PatchBaseRecord rows plus RealizationRecord rows in two MemoryAdapter tables,
 * which are then wrapped in a MemoryPatchDB. Shared fields carry state between the steps, so
 * downloadPatchDB must open the stream, read the header, position on the list entry, verify the
 * version and only then transfer records. Listeners get progress events during loading and a done
 * event at the end of each buildDB call, whether it succeeds or throws.
 */
package com.sun.patchpro.database;

import com.sun.database.simpleadapter.common.PracticalTokenizer;
import com.sun.database.simpleadapter.memory.MemoryAdapter;
import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.SimpleDatabase;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchDBEvent;
import com.sun.patchpro.model.DownloadPatchDBListener;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.server.PatchServerProxy;
import com.sun.patchpro.server.PatchServerProxyException;
import com.sun.patchpro.util.CachingDownloader;
import com.sun.patchpro.util.IncompatibleVersionException;
import com.sun.patchpro.util.InvalidVersionException;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.Version;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class MemoryPatchDBBuilder implements PatchDBBuilder {
    private final String LISTPROPERTIESNAME= "patchlist.properties";

    private CachingDownloader downloader;
    private PatchProProperties properties;

    private Vector listeners;

    /**
     * Both tables are created and filled by transferFile and then handed to the MemoryPatchDB
     * constructors.
     */
    private SimpleDatabase patchBaseDB = null, realizationDB = null;

    /**
     * Cached result: the four-argument buildDB returns it without downloading once it is set,
     * while the one-argument overload always replaces it.
     */
    private PatchDB patchDB = null;

    private PatchProLog log;

    /**
     * Whole-number percentage recomputed by incrementProgress and reset to 0 by
     * initializeProgress.
     */
    private int progress;

    /**
     * Float counters used only for progress: onePercent is the declared count divided by 100, and
     * currentThreshold is the loaded count that must be passed before the next progress event.
     */
    private float loadedPatchCount;
    private float totalPatchCount;
    private float onePercent;
    private float currentThreshold;

    /**
     * Both are set by downloadPatchDB from the two zip entries and read later by verifyListVersion
     * and transferFile.
     */
    private Reader sourceReader;
    private Properties patchlistProperties;

    /**
     * Lowest list.version accepted; the keys below are looked up in the header properties.
     */
    static final String LISTVERSIONMINIMUM = "1.0";
    static final String LISTVERSION = "list.version";
    static final String PATCHCOUNT = "patch.count";
    static final String PATCHDELIMITER = "patch.delimiter";
    static final String PATCHLISTNAME = "patchlist.name";

    public MemoryPatchDBBuilder() {
        properties = PatchProProperties.getInstance();
        log = PatchProLog.getInstance();
        listeners = new Vector();
        progress = 0;
    }

    /**
     * If a database is already cached, it is returned as is and only the done event is sent.
     * Otherwise a failed download leaves patchDB null, and the exception propagates after the done
     * event.
     */
    public synchronized PatchDB buildDB(String patchSetName, String osName, String revisionNumber, String architecture) 
                throws DBBuilderFailedException, PatchProException{
           
        if (patchDB == null) {
            try
            {
                downloadPatchDB(patchSetName);
                
                patchDB = new MemoryPatchDB(osName, revisionNumber, architecture, patchBaseDB, realizationDB);
            } finally
            {
                // Sent in finally so listeners hear completion even when downloadPatchDB or the
                // MemoryPatchDB constructor throws.
                dispatchDoneEvent(new DownloadPatchDBEvent(this));
            }
            
        } 
        else {
            dispatchDoneEvent(new DownloadPatchDBEvent(this));
        }
        
        return patchDB;
    }

    /**
     * The cache file name is the whole URL, URL-encoded with the platform default encoding, so
     * each distinct URL maps to its own file inside the configured cache directory.
     */
    public File getCacheFile(URL url) {
        return new File(properties.getProperty(
            "patchpro.cache.directory"), URLEncoder.encode(url.toString()));
    }

    /**
     * Plain concatenation of head, name and tail; for example, head "H/", name "S" and tail ".zip"
     * give "H/S.zip".
     */
    public URL getGetURL(String expandedPatchSetname) throws MalformedURLException {
        return new URL(properties.getProperty("patchpro.database.url.head") +
                expandedPatchSetname + properties.getProperty("patchpro.database.url.tail"));
    }

    /**
     * A proxy construction failure is logged and rethrown as a PatchProException that carries the
     * proxy exception's text. On success, the proxy writes the list to a file, and that file is
     * opened as the returned stream.
     */
    private synchronized InputStream downloadPatchDBWithPOST(String expandedPatchSetname) throws IOException, PatchProException
    {
        File downloadedFile = null;
        PatchServerProxy server = null;
        
        try
        {
            server = new PatchServerProxy(properties);
        } catch (PatchServerProxyException pspe)
        {
            log.printStackTrace(this, 3, pspe);
            
            String errorString = "";
            
            StringTokenizer errors = new StringTokenizer(pspe.getMessage(), ":");
            for (int i=0, end=errors.countTokens(); i<end; i++)
            {
                errorString = errors.nextToken();
            }
            
            throw new PatchProException(pspe.toString());
        }
        
        downloadedFile = server.downloadPatchDB(expandedPatchSetname);
        
        return new FileInputStream(downloadedFile);
    }

    /**
     * Swaps in the session's properties before building, so the patch set name, download method,
     * URLs and cache ages come from that session. The result is then stored back into the session.
     * Because the four-argument overload reuses a cached database, later hosts receive the same
     * instance.
     */
    public synchronized void buildDB(ReadOnlyHost host) throws DBBuilderFailedException, PatchProException {
        properties = host.getSessionData().getProperties();

        PatchDB db = buildDB(properties.getProperty("patchpro.patchset"), host.getOperatingSystem(), host.getOSRelease(), host.getArchitecture());
        host.getSessionData().setPatchDB(db);
    }

    /**
     * Unlike the four-argument overload, this always downloads and rebuilds, and it builds a
     * MemoryPatchDB without OS, release or architecture.
     */
    public synchronized PatchDB buildDB(String expandedName) throws DBBuilderFailedException, PatchProException{
        try
        {
            downloadPatchDB(expandedName);
            
            patchDB = new MemoryPatchDB(patchBaseDB, realizationDB);
        } finally
        {
            dispatchDoneEvent(new DownloadPatchDBEvent(this));
        }
        
        return patchDB;
    }

    public Percentage percentComplete() {
        return new Percentage(progress);
    }

    /**
     * Both listener methods lock the Vector itself, the same monitor used by its own synchronized
     * methods.
     */
    public void addListener(DownloadPatchDBListener l) {
        synchronized (listeners) {
            listeners.addElement(l);
        }
    }

    public void removeListener(DownloadPatchDBListener l) {
        synchronized (listeners) {
            listeners.removeElement(l);
        }
    }
    
    /**
     * Reads the old and dead cache ages in days from properties; Integer.parseInt throws
     * NumberFormatException if either is missing or not numeric. The CachingDownloader itself is
     * the returned stream and is kept in the downloader field so that verifyListVersion and
     * transferFile can drain and close it.
     */
    private InputStream downloadPatchDBWithGET(String expandedPatchSetName) throws IOException, PatchProException
    {
        InputStream patchDBStream = null;
        URL targetURL = getGetURL(expandedPatchSetName);
        log.println(this, 7, "MemoryPatchDBBuilder.setSourceURL(): new CachingDownloader(" + targetURL + ")");

        File cacheFile = getCacheFile(targetURL);
        int oldDays = Integer.parseInt(
                properties.getProperty(
                        "patchpro.cache.old.age.days.database"));
        int deadDays = Integer.parseInt(
                properties.getProperty(
                        "patchpro.cache.dead.age.days.database"));
        try {
            downloader = new CachingDownloader(
                    expandedPatchSetName,
                    targetURL,
                    cacheFile,
                    CachingDownloader.days(oldDays), CachingDownloader.days(deadDays));
        } catch (FileNotFoundException fnfe) {
            // Throw the filenotfoundexception back as a PatchPro exception
            throw new PatchProException(fnfe);
        }

        patchDBStream = downloader;
        
        return patchDBStream;
    }

    /**
     * Rejects a list whose version is below LISTVERSIONMINIMUM or cannot be parsed, closing any
     * open downloader before throwing. For example, "0.9" compares lower than "1.0" and is
     * refused, while "1.0" passes.
     */
    private void verifyListVersion() throws IOException, IncompatibleVersionException {
        // Get the version of the patch list.
        try {
            String listVersionProperty = patchlistProperties.getProperty(LISTVERSION);
            Version listVersion = new Version(listVersionProperty);

            // Compare it with the minimum acceptable patch list version.
            if ((new Version(LISTVERSIONMINIMUM)).compareTo(listVersion) > 0) {
                if (downloader != null) {
                    downloader.close();
                }
                throw new IncompatibleVersionException(
                        "MemoryPatchDBBuilder: Patch list version of "
                        + listVersion.getVersion()
                        + " is lower than the required "
                        + LISTVERSIONMINIMUM + ".");
            }
        } catch (InvalidVersionException ive) {
            if (downloader != null) {
                downloader.close();
            }
            throw new IncompatibleVersionException(
                    "MemoryPatchDBBuilder: Patch list version of "
                    + patchlistProperties.getProperty(LISTVERSION)
                    + " is malformed.");
        }
    }

    /**
     * Example: a declared count of 250 gives onePercent 2.5, so the first progress event fires
     * once more than 2.5 records are loaded.
     */
    private void initializeProgress(int totalNumber) {
        totalPatchCount = (float)totalNumber;
        onePercent = ((float)totalNumber) / 100.0f;
        currentThreshold = onePercent;
        loadedPatchCount = 0;
        progress = 0;
    }

    /**
     * Called once per stored record, so at most one event fires per record. With a count of 250:
     * record 3 exceeds 2.5, the threshold moves to 5.0, and progress becomes (int)(3/250*100) = 1.
     * With a count of 50, onePercent is 0.5, so every record fires an event and progress climbs by
     * 2. If the count is 0, the division gives infinity, which the int cast turns into
     * Integer.MAX_VALUE. More records than declared push progress past 100.
     */
    private void incrementProgress() {
        loadedPatchCount++;
        if (loadedPatchCount > currentThreshold) {
            currentThreshold += onePercent;
            progress = (int)(loadedPatchCount / totalPatchCount * 100.0);
            dispatchProgressEvent(new DownloadPatchDBEvent(this));
        }
    }
    
    /**
     * Falls back to reporting 100% if building a Percentage from the current progress throws.
     */
    public Percentage getPatchDBProgress() {
        Percentage ddown;
        try {
           ddown = new Percentage(progress);
        } catch (Exception e) {
           // Disregard the exception and return 100%.
           log.println(this, 4, "MemoryPatchDBBuilder.getPatchDBProgress(): " +
                              "Unable to create a Percentage from " + 
                              progress + ".");
           ddown = new Percentage(100);                                             
        }
        return ddown;
    }

    /**
     * Drives the whole load: records are read until loadObjects throws EOFException, which is the
     * normal way this loop ends.
     */
    private void transferFile() throws SecurityException, IllegalAccessException, IOException {
        String patchNumberString = patchlistProperties.getProperty(PATCHCOUNT);

        // patch.count must be present and an integer after trimming, or this fails before any
        // table is created.
        initializeProgress(new Integer(patchNumberString.trim()));

        // The field delimiter comes from the header, so the list format is defined by that entry
        // rather than fixed here.
        PracticalTokenizer listeningTokenizer = new PracticalTokenizer(patchlistProperties.getProperty(PATCHDELIMITER), sourceReader);
        listeningTokenizer.eolIsSignificant(true);

        String mainKey = "patchBaseCode";
        String[] indexedKeys = new String[1];
        indexedKeys[0] = mainKey;

        String realizationKey = "realization";
        String[] indexedRealizationKeys = new String[1];
        indexedRealizationKeys[0] = realizationKey;

        try {
            // The PatchBaseRecord table is indexed on patchBaseCode with duplicates allowed, so
            // several rows may share a base code. The realization table allows no duplicates,
            // which is why storeRealization handles DuplicateEntryException.
            patchBaseDB = new MemoryAdapter(Class.forName("com.sun.patchpro.database.PatchBaseRecord"), indexedKeys);
            patchBaseDB.allowDuplicates(mainKey, true);
            realizationDB = new MemoryAdapter(Class.forName("com.sun.patchpro.database.RealizationRecord"), indexedRealizationKeys);
           
            try {
                // Each pass parses one record, which also stores its realizations, then stores the
                // record itself and advances progress.
                while (true) {
                    PatchBaseRecord pbr = new PatchBaseRecord();
                    loadObjects(listeningTokenizer, pbr, realizationDB);
                    storePatchBase(patchBaseDB, pbr);
                    incrementProgress();
                }
            } catch (EOFException ex) {
                log.println(this, 7, "MemoryPatchDBBuilder.transferFile(): Reached end of patchlist stream.");
            }
        } catch (NoSuchFieldException nsfe) {
            // Truly odd exception.
            log.println(this, 2, "MemoryPatchDBBuilder.transferFile: " +
                    "Class in the database does not include a " +
                    "field that was there when it was created!!!");
            throw new DatabaseError("no such field.");
        } catch (Exception e) {
            log.printStackTrace(this, 2, e);
            log.println(this, 2, "MemoryPatchDBBuilder.transferFile: " +
                    "Unexpected exception " + e.toString() + " thrown " +
                    "with message " + e.getMessage() + ".");
            throw new DatabaseError("odd exception");
        } finally {
            // Drains the downloader until skip reports -1, then closes it and both tables. Any
            // throwable here becomes a DatabaseError, which replaces any exception already leaving
            // the try block.
            try {
                if (downloader != null) {
                    while (downloader.skip(10) != -1) {
                    }
                    downloader.close();
                }
                if (patchBaseDB != null) {
                    patchBaseDB.closeDatabase();
                }
                if (patchBaseDB != null) {
                    realizationDB.closeDatabase();
                }
            } catch (Throwable tw) {
                // Truly Odd throwable
                log.println(this, 2, "MemoryPatchDBBuilder.transferFile: " +
                        "Unexpected throwable " + tw.toString() + " " +
                        "thrown with message " + tw.getMessage() + ".");
                throw new DatabaseError("odd throwable");
            }
        }
    }

    /**
     * Fills one PatchBaseRecord from tokens, counting fields in currentField. A token of type -3
     * is treated as a record boundary: at field 0 it begins a record, with forwardSkip keeping the
     * counter at 0 so the next token becomes patchBaseCode. At field 16 it completes the record.
     * At any other count, the record is abandoned, and tokens are skipped until the next boundary
     * resets the counter. Running out of tokens (type -2) without a completed record throws
     * EOFException.
     */
    private void loadObjects(PracticalTokenizer listeningTokenizer, PatchBaseRecord pbr, SimpleDatabase realizationDB) throws IOException, EOFException {
        RealizationRecord rest = null;
        StringTokenizer realizationTokenizer = null;

        int currentField = 0;
        boolean terminatedCorrectly = false;
        boolean skippingPrologue = false;
        boolean forwardSkip = false;

        while (listeningTokenizer.nextToken() != -2) {
            // A boundary reached while skipping only resets state and is not itself stored.
            if (listeningTokenizer.ttype == -3) {
                if (skippingPrologue) {
                    // We have reached the end of a patch base entry in the prologue.
                    skippingPrologue = false;
                    currentField = 0;
                    // If we have reached the end of a patch base entry in the prologue,
                    // then we are at the beginning of a mainstream patch base entry.
                    // Now when _this_ entry is end, we should attempt to do something
                    // with the actual data.
                    continue;
                } else {
                    if (currentField == 0) {
                        // We have reached the beginning of a patch base record!!!
                        // Hey, this is sort of important. We should make note of this.
                        forwardSkip = true;
                    } else if (currentField == 16) {
                        // We have reached the end of a mainstream patch base record.
                        // Go on to the end.
                        terminatedCorrectly = true;
                        break;
                    } else {
                        // We have reached the end of a patch base record in the
                        // prologue. Skip ahead.
                        skippingPrologue = true;
                    }
                }
            }

            // While skipping, tokens are counted but not stored, so fields written earlier remain
            // in pbr until overwritten.
            if (skippingPrologue) {
                // If we are still skipping the prologue, continue to loop along.
                currentField++;
                continue;
            }

            // Fields 0 through 14 map to record members; field 15 and anything later fall to
            // default and are ignored.
            switch (currentField) {
                case 0:
                    pbr.patchBaseCode = listeningTokenizer.sval;
                    break;
                case 1:
                    pbr.patchVersion = listeningTokenizer.sval;
                    break;
                case 2:
                    pbr.synopsis = listeningTokenizer.sval;
                    break;
                case 3:
                    pbr.targetArchitecture = listeningTokenizer.sval;
                    break;
                case 4:
                    pbr.targetOS = listeningTokenizer.sval;
                    break;
                case 5:
                    pbr.targetRelease = listeningTokenizer.sval;
                    break;
                case 6:
                    pbr.requires = listeningTokenizer.sval;
                    break;
                case 7:
                    pbr.obsolesces = listeningTokenizer.sval;
                    break;
                case 8:
                    pbr.incompatibleWith = listeningTokenizer.sval;
                    break;
                case 9:
                    pbr.prefers = listeningTokenizer.sval;
                    break;
                case 10:
                    pbr.obsolescedBy = listeningTokenizer.sval;
                    break;
                // Each whitespace-separated word of corrects becomes a RealizationRecord pointing
                // back to this patch as base-version. For example, base "123456" and version "02"
                // give "123456-02". Fields 0 and 1 have already been set by this point in a
                // well-formed record.
                case 11:
                    pbr.corrects = listeningTokenizer.sval;
                    if (pbr.corrects.length() > 0) {
                        realizationTokenizer = new StringTokenizer(
                                pbr.corrects);

                        while ( realizationTokenizer.hasMoreElements() ) {
                            rest = new RealizationRecord();
                            rest.realization = (String)
                                    realizationTokenizer.nextElement();
                            rest.patchIDs = pbr.patchBaseCode + "-" +
                                    pbr.patchVersion;
                            try {
                                storeRealization(realizationDB, rest);
                            } catch (IllegalAccessException ia) {
                                log.println(this, 2, "MemoryPatchDBBuilder.loadObjects: Unexpectedly denied access to the database.");
                                throw new DatabaseError(ia, "MemoryPatchDBBuilder.loadObjects: Denied access to the database.");
                            }
                        }
                    }
                    break;
                case 12:
                    pbr.constraint = listeningTokenizer.sval;
                    break;
                case 13:
                    pbr.properties = listeningTokenizer.sval;
                    break;
                case 14:
                    pbr.type = listeningTokenizer.sval;
                    break;
                default:
                    break;
            }
            // Keeps the counter at 0 for the boundary token at the start of a record.
            if (forwardSkip) {
                forwardSkip = false;
            } else {
                currentField++;
            }
        }
        

        // Only a boundary seen after exactly 16 fields counts as a complete record; a trailing
        // partial record ends the load through EOFException.
        if ( terminatedCorrectly ) {
            // There is a wonderful chance that the object is completely
            // created.
            return;
        } else {
            throw new EOFException();
        }
    }

    /**
     * Null or empty realizations are ignored. On a duplicate, the stored record is found through
     * index 0 (the realization key), and the new ID is appended to its patchIDs after a space, so
     * "111-01" plus "222-03" becomes "111-01 222-03". A failed lookup becomes
     * IllegalAccessException, which loadObjects turns into DatabaseError; any other add failure is
     * thrown here as DatabaseError.
     */
    private void storeRealization(SimpleDatabase realizationDB, RealizationRecord rest) throws IllegalAccessException {
        if (rest.realization != null && rest.realization.compareTo("") != 0) {
            try {
                realizationDB.addObject(rest);
            } catch (DuplicateEntryException DE) {
                try {
                    RealizationRecord newRest = (RealizationRecord)
                        realizationDB.getObject(
                            realizationDB.findObjectHandle(0, rest.realization));
                    newRest.patchIDs = new String(newRest.patchIDs + " " + rest.patchIDs);
                } catch (Exception unknownException) {
                    throw new IllegalAccessException("MemoryPatchDBBuilder.storeRealization: Unable to clear old database entry");
                }
            } catch (Exception e) {
                log.println(this, 2, "MemoryPatchDBBuilder.storeRealization: Unable to store the realization " + rest.realization + ".");
                throw new DatabaseError(e, "MemoryPatchDBBuilder.storeRealization: Could not store a new realization.");
            }
        }
    }

    /**
     * Duplicate base codes are allowed on this table, so any exception from addObject is reported
     * as a DatabaseError.
     */
    private void storePatchBase(SimpleDatabase patchBaseDB, PatchBaseRecord pbr) throws IllegalAccessException {
        try {
            patchBaseDB.addObject(pbr);
        } catch (Exception e) {
            log.println(this, 2, "MemoryPatchDBBuilder.storePatchBase: Unexpectedly denied access to the database.");
            throw new DatabaseError(e, "MemoryPatchDBBuilder.storePatchBase: Denied access to the database.");
        }
    }

    /**
     *
     * Notify listeners of the current amount of data downloaded
     *
     **/
    private void dispatchProgressEvent(DownloadPatchDBEvent downloadedEvent) {
        // Listeners run in registration order on the thread doing the load, so a slow listener
        // slows the load.
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
           ((DownloadPatchDBListener)e.nextElement()).downloadPatchDBProgress(downloadedEvent);
        }
    }

    /**
     * Calls downloadPatchDBDone on each listener in registration order, on the calling thread.
     */
    private void dispatchDoneEvent(DownloadPatchDBEvent doneEvent) {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
           ((DownloadPatchDBListener)e.nextElement()).downloadPatchDBDone(doneEvent);
        }
    }

    /**
     * Only the value "post", in any case, selects the POST path; any other value uses GET.
     * DatabaseError is thrown by methods that do not declare it, so it is unchecked and passes
     * through here unwrapped, while IO, access and version failures become
     * DBBuilderFailedException.
     */
    private void downloadPatchDB(String expandedName) throws DBBuilderFailedException, PatchProException
    {
        try
        {
            InputStream patchDBStream = null;

            if (properties.getProperty("patchpro.database.download.method").equalsIgnoreCase("post"))
            {
                patchDBStream = downloadPatchDBWithPOST(expandedName);
            } else
            {
                // We default to plain old GET
                patchDBStream = downloadPatchDBWithGET(expandedName);
            }
            
            ZipInputStream zipInputStream = new ZipInputStream(patchDBStream);
            log.println(this, 7, "zipInputStream = " + zipInputStream);
            
            // Moves to the first zip entry; Properties.load reads only until that entry ends and
            // decodes it as ISO 8859-1.
            zipInputStream.getNextEntry();
            
            patchlistProperties = new Properties();
            patchlistProperties.load(zipInputStream);
            
            // Moves to the second entry, the delimited patch list, which is read with the platform
            // default charset.
            zipInputStream.getNextEntry();
            sourceReader = new InputStreamReader(zipInputStream);
            
            // The version is checked before any record is read, so an unacceptable list is
            // rejected without building tables.
            verifyListVersion();
            
            transferFile();
        } catch (IOException cyE)
        {
            log.println(this, 7, "MemoryPatchDBBuilder: IOException during downloadPatchDB()");
            
            throw new DBBuilderFailedException(cyE);
        } catch (IllegalAccessException spf)
        {
            log.println(this, 7, "MemoryPatchDBBuilder: IllegalAccessException during downloadPatchDB()");
            
            throw new DBBuilderFailedException(spf);
        } catch (IncompatibleVersionException ive)
        {
            log.println(this, 7, "MemoryPatchDBBuilder: IncompatibleVersionException during downloadPatchDB()");
            throw new DBBuilderFailedException(ive);
        }
    }
}
