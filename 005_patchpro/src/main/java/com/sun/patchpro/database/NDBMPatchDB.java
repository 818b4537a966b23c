package com.sun.patchpro.database;

import com.sun.database.simpleadapter.ndbm.NDBMAdapter;
import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.NoSuchDatabaseException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.SimpleDatabase;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Patch lookup over two NDBM files under one directory: "patchbase" holds PatchBaseRecord objects
 * and "realization" maps a realization name and version to the IDs of patches for it.
 */
public class NDBMPatchDB  implements PatchDB {

    static final long serialVersionUID = 885356157898626732L;

    /**
     * Leaves both databases unopened; setDatabase and openDatabases must be called before any
     * lookup.
     */
    public NDBMPatchDB () {
        log=PatchProLog.getInstance();
    }
    
    public NDBMPatchDB (URL url) throws MalformedURLException, NoSuchDatabaseException {
        log=PatchProLog.getInstance();
        setDatabase(url);
        openDatabases();
    }
    /**
     * Opens the databases before setting the target, so a failed open throws before any filter is
     * set.
     */
    public NDBMPatchDB (String OSName, String OSRelease, String arch, URL url) 
        throws MalformedURLException, NoSuchDatabaseException 
    {
        log=PatchProLog.getInstance();
        setDatabase(url);
        openDatabases();
        setTarget(OSName,OSRelease, arch);
    }
        

    /**
     *  Sets the target for patches coming from the database
     *
     *  @param os OS Name
     *  @param osRel OS Release
     *  @param inArch Architecture
     */
    public void setTarget(String os, String osRel, String inArch) {
        // A null value in any of these three turns off filtering on that attribute in
        // qualifyPatch.
        OSName=os;
        OSRelease=osRel;
        Architecture=inArch;
    }

    /** 
     *  Sets the database to use
     */
    public void setDatabase(URL url) throws MalformedURLException {
        // Only the path part of the URL is kept, so host and protocol are dropped and the files
        // are always read locally, e.g. "file:/var/db" gives "file:/var/db/patchbase".
        patchbaseUrl=new URL("file:" + url.getFile() + "/patchbase");
        realizationUrl=new URL("file:" + url.getFile() + "/realization");
    }

    /** 
     *  Sets the database to use
     *
     *  @param urlString the URL for the database
     */
    public void setDatabase(String urlString) {
        // Any failure, including a malformed string, becomes an Error, so callers of this overload
        // get no checked exception.
        try {
            this.setDatabase(new URL(urlString));
        } catch (Exception e) {
            throw new Error("Bad URL.  Unable to connect to DB.");
        }
    }

    /**
     * Open the database if prior call to <code>setDatabase</code> 
     * was successful.  If open fails, it fails with an exception.  
     * Both database files must open, or else neither does.
     *
     * @exception NoSuchDatabaseException if can not open both database files.
     * @see com.sun.patchpro.database.PatchDB#openDatabase
     */
    public void openDatabases() throws NoSuchDatabaseException {
        // fail safe, keep everything null unless we've sucessfulled opened.
        patchBaseDB=null;
        realizationDB=null;
        try {
            // Order matters: if the second open fails, closeDatabase releases the first, so both
            // handles are set or both are null.
            patchBaseDB=new NDBMAdapter(patchbaseUrl);
            realizationDB=new NDBMAdapter(realizationUrl);
        } catch (NoSuchDatabaseException e) {
            log.println(this,2,e.getMessage());
            // Closing before rethrowing releases patchBaseDB when only realizationDB failed to
            // open.
            closeDatabase();
            throw e;
        } catch (Error e) {
            closeDatabase();
            log.println(this,2,e.getMessage());
            throw e;
        }
    }

    /**
     * Single-name alias kept so the PatchDB interface method reaches the same two-file open.
     */
    public void openDatabase() throws NoSuchDatabaseException {
        openDatabases();
    }

    /**
     * Each close is guarded on its own, so a failure in the first never stops the second; all
     * throwables are swallowed and a failed close leaves the field non-null.
     */
    public void closeDatabase() {
        try {
            if (patchBaseDB != null) { 
                patchBaseDB.closeDatabase();
                patchBaseDB=null;
            }
        } catch (Throwable e) {
        }
        try {
            if (realizationDB != null) {
                realizationDB.closeDatabase();
                realizationDB=null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     *  <code>open</code> should be called before 
     *  this method is called.
     *
     *  @see com.sun.patchpro.database.PatchDB#getPatches
     */
    public Enumeration getPatches(Realization realization) throws NoSuchPatchException {
        // Keyed by patch base code, so each base code appears at most once in the result.
        Hashtable qualifiedPatches=new Hashtable();
        String lookupName;
        RealizationRecord rec;

        // form the key for the realization db.
        lookupName=new String(realization.getBasename() + "-" + realization.getVersion());
        // Using realization as the index, find list of patches
        try {
            // The realization key is basename and version joined by a dash, e.g. "SUNWcsu-11.8".
            rec=(RealizationRecord)realizationDB.findObject("realization",lookupName);
        } catch (NoSuchObjectException e) {
            log.println(this,3,e.getMessage() + " Indicating no patches for " + lookupName + ".");
            throw new NoSuchPatchException("No patches for " + lookupName + ".");
        } catch (NoSuchFieldException e) {
            log.println(this,3,e.getMessage());
            throw new NoSuchPatchException("Could not find Field.");
        } catch (Error e) {
            log.println(this,2,e.getMessage());
            throw e;
        }

        // Successfully found records, loop through them. 
        StringTokenizer tokenizer= new StringTokenizer(rec.patchIDs);
        String patchID;
        while (tokenizer.hasMoreTokens()) {
            patchID=tokenizer.nextToken();
            // We may throw a MalformedPatchException at this point.  Catch it, log it, but otherwise swallow it.
            try {
                // With findLatest true each listed ID resolves to the highest revision at or above
                // it, not the exact one listed.
                qualifyPatch(basicGetPatch(patchID,true),qualifiedPatches);
            } catch (MalformedPatchException e) {
                // A malformed or missing patch is logged and skipped.
                log.println(this,2,e.getMessage());
            } catch (NoSuchPatchException e) {
                log.println(this,2,e.getMessage());
            }
        }

        // Done looping through hits, lets see if we have any.
        if (qualifiedPatches.isEmpty()) {
            // An empty result is reported as an exception, never as an empty enumeration.
            throw new NoSuchPatchException("No patches meet the criteria.");
        }

        return qualifiedPatches.elements();
    }

    /**
     * <code>open</code> should be called before this
     */
    public PatchImpl getPatch(PatchID patchID) throws NoSuchPatchException {
        String patchBaseID;
        PatchImpl patch=null;

        // Take PatchID and create pieces for a search key
        patchBaseID=new String(patchID.getBasecode() + "-" + patchID.getRevision());
        /* basicGetPatch may throw either one of the following Exceptions:
                MalformedPatchException
                NoSuchPatchException
           Either way no patch can be constructed, so the error is logged and
           reported as a missing patch.
         */ 
        try { 
            // Exact-revision lookup; any exception, runtime ones included, becomes
            // NoSuchPatchException.
            patch=constructPatchObject(basicGetPatch(patchBaseID,false));
        } catch (Exception e) {
                log.println(this,2,"NDBMPatchDB.getPatch: Unable to  construct patch, " + patchBaseID +
                        ". Error is " + e.getMessage() + ".");
                throw new NoSuchPatchException("Could not construct patch from patch ID.");
        }
        return patch;
    }

    /* THIS NEEDS TO BE RECODED TO use patch sets instead of all this comparison.
       In addition, the versioning method needs to be broken out and recoded so 
       the patch base record structure is processed only once
     */
    public PatchImpl getLatestPatch(PatchID patchID) throws NoSuchPatchException {
        String patchBaseID;
        PatchImpl patch=null;

        // Take PatchID and create pieces for a search key
        patchBaseID=new String(patchID.getBasecode() + "-" + patchID.getRevision());
        /* basicGetPatch may throw either one of the following Exceptions:
                MalformedPatchException
                NoSuchPatchException
           Either way no patch can be constructed, so the error is logged and
           reported as a missing patch.
         */ 
        try { 
            // Same as getPatch but returns the highest revision equal to or above the given one.
            patch=constructPatchObject(basicGetPatch(patchBaseID,true));
        } catch (Exception e) {
                log.println(this,2,"NDBMPatchDB.getLatestPatch: Unable to  construct patch, " + patchBaseID +
                        ". Error is " + e.getMessage() + ".");
                throw new NoSuchPatchException("Could not construct patch from patch ID.");
        }
        return patch;
    }

    /**
     * Adds the patch under its base code only if that code is not present yet and it matches every
     * non-null target filter; a failed build is logged and the patch is left out.
     */
    private void qualifyPatch(PatchBaseRecord patch, Hashtable qualifiedPatches) 
        throws NoSuchPatchException
    {
        boolean meetsCriteria;
        StringTokenizer strtok;

        // The first qualifying record for a base code wins; later ones with the same code are
        // ignored.
        if (!qualifiedPatches.containsKey(patch.patchBaseCode)) {
            // First cut at pruinging patches.
            // If we're not looking at a  patch that is the same as the OS
            if ((OSName != null) && (patch.targetOS.compareTo(OSName)!=0)) {
                return;
            }
            // What about the release.   Do we care about its release
            // If so, see if it's listed in the release.
            if (OSRelease != null) {
                meetsCriteria=false;
                // targetRelease is a whitespace-separated list; any one entry equal to OSRelease
                // qualifies, e.g. "5.7 5.8" matches "5.8".
                strtok=new StringTokenizer(patch.targetRelease);
                while (strtok.hasMoreTokens()) {
                    if (strtok.nextToken().compareTo(OSRelease)==0) {
                        meetsCriteria=true;
                        break;
                    }
                }
                if (!meetsCriteria) {
                    return;
                }
            }
            // What about the architecture.  Do we care.
            // If so, see if it matches the architecture.
            if (Architecture != null) {
                if (patch.targetArchitecture.compareTo(Architecture)!=0) {
                    return;
                }
            }
            // New patch, add it to the list of qualified patches
            try {
                qualifiedPatches.put(patch.patchBaseCode,constructPatchObject(patch));
            } catch (Exception e) {
                log.println(this,2,"NDBMPatchDB.qualifyPatch: Unable to construct a patch object from, " +
                        patch.patchBaseCode + "-" + patch.patchVersion + ".");
                }
        }
    }


    /**
     *  Builds a patch from the patch data in <code>pData</code>.
     *
     *  @param pData Patch object from records in the database
     *  @return <code>Patch</code> object.
     */
    private PatchImpl constructPatchObject(PatchBaseRecord pData) throws MalformedPatchException {
        // Builds the PatchImpl from a record; only the PatchID constructor can throw
        // MalformedPatchException out of this method.
        PatchID pID;
        PatchInfoImpl pInfo= new PatchInfoImpl();
        PatchProperties pProperties;

        // Create the patch object
        pID=new PatchID(pData.patchBaseCode + "-" + pData.patchVersion);
        pInfo.setSynopsis(pData.synopsis);
        pInfo.setArchitecture(pData.targetArchitecture);
        pInfo.setOS(pData.targetOS);
        pInfo.setRelease(pData.targetRelease);
        pInfo.setType(pData.type);

        // Add realizations that the patch either corrects or introduces.
        StringTokenizer strtok=new StringTokenizer(pData.corrects);
        String realName;
        while (strtok.hasMoreElements()) {
            realName=(String)strtok.nextElement();
            try {
                pInfo.addRealization(new Realization(realName));
            } catch (NoSuchRealizationException e) {
                log.println(this,2,"NDBMPatchDB.constructPatchObject: Ignoring invalid realization, " +
                        realName + ", in patch " + pID.getPatchID() + ".");
            }
        }

        // Add all the other lists available
        pInfo.setObsolesces(pData.obsolesces);
        pInfo.setRequires(pData.requires);
        pInfo.setIncompat(pData.incompatibleWith);
        pInfo.setPrefers(pData.prefers);
        // Set the patch properties
        pProperties=new PatchProperties(pData.properties);
        pInfo.setProperties(pProperties);

        // An empty or null obsolescedBy means the patch has no replacement; a malformed
        // replacement ID is also dropped without notice.
        if ((pData.obsolescedBy != null) && 
                (pData.obsolescedBy.compareTo("")!=0)) {
                    try { 
                        pInfo.setObsolescedBy(new PatchID(pData.obsolescedBy));
                    } catch (MalformedPatchException e) {
                        // swallowing exception here, this is ok
                    }
        }
        return new PatchImpl(pInfo,pID);
    }

    /**
     * Splits "base-version" into parts, then scans every record with that base code; findLatest
     * picks the highest version at or above the given one, else the first exact string match.
     */
    private PatchBaseRecord basicGetPatch(String patchBaseID, boolean findLatest)
        throws MalformedPatchException, NoSuchPatchException 
    {
        String patchBaseCode;
        String patchVersion;
        int iPatchVersion;
        // Starting at 0 means a record with version 0 is never picked as latest.
        int maxPatchVersion=0;
        int cLatestPatchVersion;
        PatchBaseRecord pData=null;
        PatchBaseRecord possibleLatest;
        Enumeration patches=null;

        // Take PatchID and create pieces for search key
        patchBaseCode=this.getPatchBaseCode(patchBaseID);
        patchVersion=this.getPatchVersion(patchBaseID);
        // A non-numeric version throws NumberFormatException here, which is not caught in this
        // method.
        iPatchVersion=new Integer(patchVersion).intValue();

        // Get a list of all entries in the database matching this base code
        try {
            patches=patchBaseDB.findList("patchBaseCode",patchBaseCode);
        } catch (NoSuchObjectException e) {
            /*  Change the exception, since this method is only here for NO 
             *   DATABASE exception throwing 
             */
            throw new NoSuchPatchException("No patch matches the base code " + patchBaseCode + ".");
        } catch (NoSuchFieldException e) {
            /* Made throwing runtime exception since this is an error in getting patch info from programmer level, 
                not user level. */
            throw new DatabaseError(e, "NDBMPatchDB.basicGetPatch: patchBaseCode is apparently not a valid field!!!");
        }

        // Roll through all the patches, find the highest versioned patch that is in the database
        while (patches.hasMoreElements()) {
            /* Get the patch from it's pointer */
            try {
                // findList yields record indexes as Integer, which getObject then loads.
                possibleLatest=(PatchBaseRecord)patchBaseDB.getObject((Integer)patches.nextElement());
            } catch (NoSuchObjectException e) {
                /* We've already verified that basecode is in database, so if can not return objects
                    from the enumeration it must be a programmer error */
                throw new NoSuchPatchException(e.getMessage()) ;
            }
            if (findLatest) {
                cLatestPatchVersion=(new Integer(possibleLatest.patchVersion)).intValue();
                // Example: asked for 105181-10 with records at 9, 12 and 15, version 15 is picked;
                // 9 is below the floor.
                if ((cLatestPatchVersion >= iPatchVersion) && (maxPatchVersion < cLatestPatchVersion)) {
                    maxPatchVersion=cLatestPatchVersion;
                    pData=possibleLatest;
                }
            } else {
                // The exact match compares strings, so "05" does not match "5" though the latest
                // search would treat them as equal.
                if (possibleLatest.patchVersion.compareTo(patchVersion) == 0) {
                    pData=possibleLatest;
                    break;
                }
            }
        }

        if (pData==null) {
            if (findLatest) {
                throw new NoSuchPatchException("No patch version equal to or later than " + patchBaseID + ".");
            } else {
                throw new NoSuchPatchException("No patch matching " + patchBaseID + ".");
            }
        }
        return pData;
    }

    private String getPatchBaseCode(String patchID) {
        String patchBaseCode;

        // Everything before the first dash; an ID with no dash makes indexOf return -1 and
        // substring throw.
        patchBaseCode=patchID.substring(0,patchID.indexOf("-"));
        return patchBaseCode;
    }
    private String getPatchVersion(String patchID) {
        String patchVersion;

        // Everything after the first dash, e.g. "105181-10" gives "10"; with no dash the whole ID
        // is returned.
        patchVersion=patchID.substring(patchID.indexOf("-")+1);
        return patchVersion;
    }

    private PatchProLog log;
    private String  OSName=null;
    private String  OSRelease=null;
    private String     Architecture=null;
    private URL patchbaseUrl;
    private URL realizationUrl;
    private SimpleDatabase patchBaseDB;
    private SimpleDatabase realizationDB;
}
