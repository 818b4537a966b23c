/*
 * Answers patch queries from two in-memory SimpleDatabase instances: one maps a realization name
 * to a list of patch IDs, the other holds patch base records. getPatches looks up a realization's
 * record, resolves each listed patch ID to its newest revision through basicGetPatch, then keeps
 * only records that match the optional OS name, release and architecture set by setTarget, and
 * turns them into PatchImpl objects. getPatch and getLatestPatch use the same record lookup, with
 * exact or newest revision matching. closeDatabase releases both databases.
 */
package com.sun.patchpro.database;

import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.NoSuchDatabaseException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.SimpleDatabase;
import com.sun.patchpro.host.NoSuchRealizationException;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchProperties;

import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MemoryPatchDB implements PatchDB, Serializable {

    public MemoryPatchDB() {
    }

    public MemoryPatchDB(SimpleDatabase patchbaseDB, SimpleDatabase realizationDB){
	this.patchBaseDB = patchbaseDB;
	this.realizationDB = realizationDB;
    }

    public MemoryPatchDB(String osName, String osRelease, String architecture,
		       SimpleDatabase patchbaseDB, SimpleDatabase realizationDB){
	this.patchBaseDB = patchbaseDB;
	this.realizationDB = realizationDB;
	setTarget(osName,osRelease,architecture);
    }

    /**
     * A null argument turns off the matching check in qualifyPatch, so a database built with the
     * two-argument constructor does no target filtering.
     */
    public void setTarget(String osName, String osRelease, String architecture){
	this.OSName = osName;
	this.OSRelease = osRelease;
	this.Architecture = architecture;
    }

    public void setDatabase(String dir){
	// Nothing to do; the databases are held in memory.
    }

    public void openDatabase() throws NoSuchDatabaseException{
	// Nothing to do; the databases are held in memory.
    }

    /**
     * Each database is closed in its own try block, so a failure on the first still lets the
     * second be closed; a field is set to null only when its close returns normally.
     */
    public void closeDatabase(){
	try{
	    if(patchBaseDB != null){
		patchBaseDB.closeDatabase();
		patchBaseDB = null;
	    }
	}catch(Throwable e){
	    //Do nothing, we're closing.  Just get back.
	}
	try{
	    if(realizationDB != null){
		realizationDB.closeDatabase();
		realizationDB = null;
	    }
	}catch(Throwable e){
	    //Do nothing, we're closing.  Just get back.
	}
    }

    public Enumeration getPatches(Realization r) throws NoSuchPatchException{
	Hashtable patches = new Hashtable();
	RealizationRecord realizationRecord = null;
	PatchBaseRecord patchBaseRecord = null;
	// The lookup key is "basename-version", for example basename "pkg" with version "1.0" gives
	// "pkg-1.0".
	String realizationName = new String(r.getBasename()+"-"+r.getVersion());
	try{
	    realizationRecord =
		(RealizationRecord)realizationDB.findObject("realization", realizationName);
	}catch(NoSuchObjectException e){
	    throw new NoSuchPatchException("No patches for "+realizationName+".");
	}catch(NoSuchFieldException e){
	    PatchProLog.getInstance().println(this, 3,
						 e.getMessage());
	    // A NoSuchFieldException here means the realization database has no "realization" field,
	    // so it is logged and reported as a missing patch.
	    throw new NoSuchPatchException("Could not find Field.");
	}catch(Error e){
	    PatchProLog.getInstance().println(this, 2,
						 e.getMessage());
	    throw e;
	}
        
	// Patch IDs are whitespace-separated. Each is resolved with findLatest true, so a listed
	// "X-02" yields the highest revision of X at or above 02; if any listed ID has no such record,
	// the NoSuchPatchException ends the whole call.
	StringTokenizer st = new StringTokenizer(realizationRecord.patchIDs);
        while(st.hasMoreTokens()){
	    patchBaseRecord = basicGetPatch(st.nextToken(),true);
            qualifyPatch(patchBaseRecord, patches);
        }
	// An empty result is thrown as an exception rather than returned as an empty enumeration; the
	// table holds at most one patch per base code.
	if(patches.isEmpty())
	    throw new NoSuchPatchException("No patches meet the criteria.");
	return patches.elements();
    }

    public PatchImpl getPatch(PatchID id) throws NoSuchPatchException{
	PatchBaseRecord patchBaseRecord = null;
	Patch patch = null;
	String patchName = new String(id.getBasecode()+"-"+id.getRevision());

	// Exact lookup: only a record whose version text equals the requested revision is accepted.
	patchBaseRecord = basicGetPatch(patchName, false);
	try{
	    patch = constructPatchObject(patchBaseRecord);
	}catch(Exception e){
	    PatchProLog.getInstance().println(this, 2,
                "MemoryPatchDB.getPatch: Unable to  construct patch, "+patchName+
									  ". Error is "+e.getMessage()+".");
	    throw new NoSuchPatchException("Could not construct patch from patch ID.");
	}
	return (PatchImpl)patch;
    }

    public PatchImpl getLatestPatch(PatchID id) throws NoSuchPatchException{
	PatchBaseRecord patchBaseRecord = null;
	Patch patch = null;
	String patchName = new String(id.getBasecode()+"-"+id.getRevision());

	// Newest lookup: returns the highest revision that is numerically equal to or later than the
	// requested one.
	patchBaseRecord = basicGetPatch(patchName, true);
	try{
            patch = constructPatchObject(patchBaseRecord);
        }catch(Exception e){
	    PatchProLog.getInstance().println(this, 2,
                "MemoryPatchDB.getLatestPatch: Unable to  construct patch, "+patchName+
					      ". Error is "+e.getMessage()+".");
            throw new NoSuchPatchException("Could not construct patch from patch ID.");
        }
	return (PatchImpl)patch;
    }

    private void qualifyPatch(PatchBaseRecord record, Hashtable patches){
	Patch patch = null;
	// The first qualifying record for a base code wins; later records with the same base code are
	// ignored.
	if(!patches.containsKey(record.patchBaseCode)){
	    if((OSName != null) &&
	       (record.targetOS.compareTo(OSName) != 0))
                return;
            if(OSRelease != null){
                boolean match = false;
                // Release matching is an exact match against any whitespace-separated token, so a
                // targetRelease of "5.8 5.9" matches "5.9" but not "5".
                StringTokenizer st = new StringTokenizer(record.targetRelease);
                while(st.hasMoreTokens()){
                    if(st.nextToken().compareTo(OSRelease) == 0){
                        match = true;
                        break;
                    }
                }
                if(!match)
                    return;
            }
            // Architecture matching is a substring test, so the target architecture only has to
            // appear somewhere in the record's string.
            if((Architecture != null) &&
               (record.targetArchitecture.indexOf(Architecture) == -1))
                return;
	    try{
		patch = constructPatchObject(record);
		patches.put(patch.getPatchID().getBasecode(), patch);
	    }catch(MalformedPatchException e){
		// A malformed record is logged and left out instead of failing the whole query.
		PatchProLog.getInstance().println(this, 2,
            "MemoryPatchDB.qualifyPatch: Unable to construct a patch object from, "+
						      record.patchBaseCode+"-"+record.patchVersion+".");
	    }
        }
    }

    private PatchImpl constructPatchObject(PatchBaseRecord record)
	throws MalformedPatchException{
	PatchInfoImpl patchInfo = new PatchInfoImpl();
	Realization realization = null;
	String realizationString = new String("unknown");
	PatchID patchID = new PatchID(record.patchBaseCode+"-"+record.patchVersion);
	patchInfo.setSynopsis(record.synopsis);
	patchInfo.setArchitecture(record.targetArchitecture);
	patchInfo.setOS(record.targetOS);
	patchInfo.setRelease(record.targetRelease);
	patchInfo.setType(record.type);
	// Each whitespace-separated token of corrects becomes a Realization; invalid ones are logged
	// and dropped, so the patch is still built.
	StringTokenizer realizationTokens = new StringTokenizer(record.corrects);
	while (realizationTokens.hasMoreElements()) {
	    realizationString = (String)realizationTokens.nextElement();
	    try{
		realization = new Realization(realizationString);
		patchInfo.addRealization(realization);
	    }catch(NoSuchRealizationException e){
		PatchProLog.getInstance().println(this, 2,
                "MemoryPatchDB.constructPatchObject: Ignoring invalid realization, "+realizationString+
				", in patch "+patchID.getPatchID()+".");
	    }
        }
	patchInfo.setObsolesces(record.obsolesces);
	patchInfo.setRequires(record.requires);
	patchInfo.setConstraint(record.constraint);
	patchInfo.setIncompat(record.incompatibleWith);
	patchInfo.setPrefers(record.prefers);
	patchInfo.setProperties(new PatchProperties(record.properties));
	// obsolescedBy is set only when it is non-empty and parses as a PatchID.
	if(record.obsolescedBy != null && record.obsolescedBy.compareTo("") != 0){
	    try{
		patchInfo.setObsolescedBy(new PatchID(record.obsolescedBy));
	    }catch(MalformedPatchException e){
		//Do nothing it just won't be there.
	    }
	}

	return new PatchImpl(patchInfo,patchID);
    }

    private PatchBaseRecord basicGetPatch(String id, boolean findLatest)
	throws NoSuchPatchException{
	PatchBaseRecord record = null;
	String baseCodeName = getPatchBaseCode(id);
	String baseVersion = getPatchVersion(id);
	// Both the requested and the record versions are parsed with Integer, so a non-numeric version
	// throws NumberFormatException.
	int patchVersion = new Integer(baseVersion).intValue();
	int versionToCompareTo = new Integer(baseVersion).intValue();
	PatchBaseRecord currentRecord;
	Enumeration patchVersions = null;
	try{
             patchVersions = patchBaseDB.findList("patchBaseCode", baseCodeName);
	}catch(NoSuchObjectException e){
	    throw new NoSuchPatchException("No patch matches the base code "+baseCodeName+".");
        }catch(NoSuchFieldException e){
	    throw new DatabaseError(e,
             "MemoryPatchDB.basicGetPatch: patchBaseCode is apparently not a valid field!!!");
	}
	while(patchVersions.hasMoreElements()){
	    try{
		currentRecord = (PatchBaseRecord)patchBaseDB.getObject(
                    (Integer)patchVersions.nextElement());
	    }catch(NoSuchObjectException e){
		// The stack trace is printed before the lookup failure is turned into a
		// NoSuchPatchException.
		e.printStackTrace();
		throw new NoSuchPatchException(e.getMessage());
	    }
	    // With "123456-03" and stored versions 01, 05 and 04, the result is 05. Because the test
	    // is >=, the last of several equal versions is kept.
	    if(findLatest){
		patchVersion = new Integer(currentRecord.patchVersion).intValue();
		if( patchVersion >=  versionToCompareTo){
		    record = currentRecord;
		    versionToCompareTo = patchVersion;
		}
	    }else if(currentRecord.patchVersion.compareTo(baseVersion) == 0){
		record = currentRecord;
		break;
	    }
	}
	if(record == null){
	    if(findLatest)
		throw new NoSuchPatchException("No patch version equal to or later than "+id+".");
	    else
		throw new NoSuchPatchException("No patch matching "+id+".");
	}
	return record;
    }

    /**
     * The ID is split at its first hyphen; an ID with no hyphen makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    private String getPatchBaseCode(String id){
          return id.substring(0,id.indexOf("-"));
    }

    /**
     * Everything after the first hyphen is the version, so "123456-03" gives "03".
     */
    private String getPatchVersion(String id){
        return id.substring(id.indexOf("-")+1);
    }

    private String OSName = null;
    private String OSRelease = null;
    private String Architecture = null;
    private URL patchbaseUrl;
    private URL realizationUrl;
    private SimpleDatabase patchBaseDB;
	private SimpleDatabase realizationDB;
}
