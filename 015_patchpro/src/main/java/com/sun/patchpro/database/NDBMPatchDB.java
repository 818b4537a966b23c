/*
 * Looks up patches in two keyed record stores opened from one base location. One is a realization
 * store that maps a realization's basename and version to a whitespace-separated list of patch
 * IDs; the other is a patch-base store of PatchBaseRecord objects searched by base code. Callers
 * set the location with setDatabase, open both stores with openDatabases, optionally narrow
 * results with setTarget, then query; the constructors that take a URL do the first two steps
 * themselves. Every query goes through basicGetPatch, which picks either the exact revision or the
 * highest revision not below the one asked for, and through constructPatchObject, which turns the
 * chosen record into a PatchImpl. getPatches also passes each record through qualifyPatch, which
 * applies the target filters and keeps one patch per base code.
 */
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

public class NDBMPatchDB implements PatchDB {
    static final long serialVersionUID = 885356157898626732L;

    /**
     * Leaves both stores unset and all target filters null, so setDatabase and openDatabases must
     * be called before any query.
     */
    public NDBMPatchDB() {
	return;
    }

    public NDBMPatchDB(URL patchBaseUrl) 
	throws MalformedURLException, NoSuchDatabaseException {
	setDatabase(patchBaseUrl);
	openDatabases();
    }

    /**
     * Target filters are set only after both stores open; if opening throws, no object is
     * returned.
     */
    public NDBMPatchDB(String targetOS, String targetRelease,
		       String targetArchitecture, URL patchBaseUrl)
	throws MalformedURLException, NoSuchDatabaseException {
	setDatabase(patchBaseUrl);
	openDatabases();
	setTarget(targetOS, targetRelease, targetArchitecture);
    }

    /**
     * A null argument disables that filter in qualifyPatch; the values are read only when
     * getPatches runs, so a change affects later calls only.
     */
    public void setTarget(String targetOS, String targetRelease, 
			  String targetArchitecture) {
	OSName = targetOS;
	OSRelease = targetRelease;
	Architecture = targetArchitecture;
    }

    /**
     * Only the path part of the given URL is kept; for a URL whose path is /db this yields
     * file:/db/patchbase and file:/db/realization. Nothing is opened here, so openDatabases must
     * follow.
     */
    public void setDatabase(URL patchDB) 
	throws MalformedURLException {
	patchbaseUrl = new URL("file:" + patchDB.getFile() + "/patchbase");
	realizationUrl = new URL("file:" + patchDB.getFile() + "/realization");
    }

    /**
     * Any failure, including a malformed string, is turned into an Error, so callers see no
     * checked exception.
     */
    public void setDatabase(String patchDB) {
	try {
	    setDatabase(new URL(patchDB));
	} catch (Exception e) {
	    throw new Error("Bad URL.  Unable to connect to DB.");
	}
    }

    public void openDatabases() 
	throws NoSuchDatabaseException {
	// Clearing both fields first lets closeDatabase in the handlers close the patch-base store
	// when only the realization store fails to open, and skip the store that was never opened.
	patchBaseDB = null;
	realizationDB = null;

	try {
	    patchBaseDB = new NDBMAdapter(patchbaseUrl);
	    realizationDB = new NDBMAdapter(realizationUrl);
	} catch (NoSuchDatabaseException e) {
	    PatchProLog.getInstance().println(this, 2, e.getMessage());
	    // Closing before the rethrow normally leaves both fields null, so a failed open leaves no
	    // store in use.
	    closeDatabase();
	    throw e;
	} catch (Error e) {
	    closeDatabase();
	    PatchProLog.getInstance().println(this, 2, e.getMessage());
	    throw e;
	}
    }

    public void openDatabase() 
	throws NoSuchDatabaseException {
	openDatabases();
    }

    /**
     * Each store is closed in its own try, so a failure closing the patch-base store still lets
     * the realization store close. A field is set to null only after its close returns, and every
     * Throwable is discarded, so this method never throws.
     */
    public void closeDatabase() {
	try {
	    if (patchBaseDB != null) {
		patchBaseDB.closeDatabase();
		patchBaseDB = null;
	    }
	} catch (Throwable t) {
	} // hide exception
	try {
	    if (realizationDB != null) {
		realizationDB.closeDatabase();
		realizationDB = null;
	    }
	} catch (Throwable t) {
	} // hide exception
    }
    
    /**
     * Resolves a realization to the patches that correct it. The realization store is keyed by
     * basename-version, and its record's patchIDs are each resolved to their newest revision at or
     * above the listed one, filtered by target and gathered by base code. An unknown realization
     * or a missing field becomes NoSuchPatchException; Errors are logged and rethrown.
     */
    public Enumeration getPatches(Realization realization) 
	throws NoSuchPatchException {
	String queryString;
	RealizationRecord realizationRecord;
	Hashtable resultTable = new Hashtable();
	PatchBaseRecord result;

	queryString = new String(
	    realization.getBasename() + "-" + realization.getVersion());

	try {
	    realizationRecord = 
		(RealizationRecord) realizationDB.findObject("realization",
							     queryString);
	} catch (NoSuchObjectException e) {
	    PatchProLog.getInstance().println(this, 3, e.getMessage() +
					   " Indicating no patches for " + 
					   queryString + ".");
	    throw new NoSuchPatchException("No patches for " + 
					   queryString + ".");
	} catch (NoSuchFieldException e) {
	    PatchProLog.getInstance().println(this, 3, e.getMessage());
	    throw new NoSuchPatchException("Could not find Field.");
	} catch (Error e) {
	    PatchProLog.getInstance().println(this, 2, e.getMessage());
	    throw e;
	}

	// patchIDs is whitespace-separated, each token in the basecode-revision form that
	// basicGetPatch expects.
	StringTokenizer st = new StringTokenizer(realizationRecord.patchIDs);

	while (st.hasMoreTokens()) {
	    String patchID = st.nextToken();
	    // A malformed or missing patch is logged and skipped so the remaining IDs are still tried.
	    try {
		result = basicGetPatch(patchID, true);
		qualifyPatch(result, resultTable);
	    } catch (MalformedPatchException e) {
		PatchProLog.getInstance().println(this, 2, e.getMessage());
	    } catch (NoSuchPatchException e) {
		PatchProLog.getInstance().println(this, 2, e.getMessage());
	    }
	}

	// Also reached when every ID failed or was filtered out, so an empty enumeration is never
	// returned.
	if (resultTable.isEmpty()) {
	    throw new NoSuchPatchException("No patches meet the criteria.");
	}
	return resultTable.elements();
    }

    /**
     * Looks up exactly the revision in patchId; any Exception, checked or not, is logged and
     * reported as NoSuchPatchException.
     */
    public PatchImpl getPatch(PatchID patchId)
	throws NoSuchPatchException {

	String queryString = null;

	queryString = 
	    new String(patchId.getBasecode() + "-" + patchId.getRevision());
	
	try {
	    return constructPatchObject(basicGetPatch(queryString, false));
	} catch (Exception e) {
	    PatchProLog.getInstance().println(this, 2, 
					   "NDBMPatchDB.getPatch: Unable to " + 
					   " construct patch, " +
					   queryString + ". Error is " +
					   e.getMessage() + ".");

	    throw new NoSuchPatchException("Could not construct patch" + 
					   " from patch ID.");
	}
    }

    /**
     * Like getPatch, but returns the highest stored revision not below the one in patchId.
     */
    public PatchImpl getLatestPatch(PatchID patchId) 
	throws NoSuchPatchException {
	String queryString = null;

	queryString = 
	    new String(patchId.getBasecode() + "-" + patchId.getRevision());
	
	try {
	    return constructPatchObject(basicGetPatch(queryString, true));
	} catch (Exception e) {
	    PatchProLog.getInstance().println(this, 2, 
					   "NDBMPatchDB.getLatestPatch: Unable" +
					   " to  construct patch, " +
					   queryString + ". Error is " +
					   e.getMessage() + ".");
	    throw new NoSuchPatchException("Could not construct patch" +
					   " from patch ID.");
	}
    }

    /**
     * Adds the patch to resultTable, keyed by base code, if it passes each non-null target filter.
     * A base code already present is left as is, so the first qualifying record per base code
     * wins. OS and architecture must match exactly, while targetRelease is a whitespace-separated
     * list that must contain OSRelease; for example, a release list of 5.8 5.9 passes a release
     * filter of 5.9.
     */
    private void qualifyPatch(PatchBaseRecord patchBaseRecord,
			      Hashtable resultTable) 
	throws NoSuchPatchException {

	boolean foundFlag;

	if (!resultTable.containsKey(patchBaseRecord.patchBaseCode)) {

	    // consider OS
	    if (OSName != null &&
		patchBaseRecord.targetOS.compareTo(OSName) != 0) {
		return;
	    }

	    // consider Release
	    if (OSRelease != null) {
		foundFlag = false;
		StringTokenizer st = new StringTokenizer(patchBaseRecord.targetRelease);
		while (st.hasMoreTokens()) {
		    if (st.nextToken().compareTo(OSRelease) == 0) {
			foundFlag = true;
			break;
		    }
		}
		if (!foundFlag) {return;}
	    }

	    // consider Architecture
	    if (Architecture != null &&
		patchBaseRecord.targetArchitecture.compareTo(Architecture) != 0) {
		return;
	    }

	    // now construct a patch object from patchBaseRecord

	    try {
		resultTable.put(patchBaseRecord.patchBaseCode,
				constructPatchObject(patchBaseRecord));
	    } catch (Exception e) {
		PatchProLog.getInstance().println(this, 2, 
					       "NDBMPatchDB.qualifyPatch: " +
					       "Unable to construct " +
					       "a patch object from, " +
					       patchBaseRecord.patchBaseCode + "-" +
					       patchBaseRecord.patchVersion + ".");
	    }
	}
    }
	
    /**
     * Copies the record's fields into a PatchInfoImpl and pairs it with a PatchID built from base
     * code and version; a MalformedPatchException from that PatchID propagates to the caller.
     */
    private PatchImpl constructPatchObject(PatchBaseRecord queryResult)
	throws MalformedPatchException {

	String realizationString;
	PatchProperties patchProperties = null;
	String patchIDString = new String("unknown");
	PatchID patchID = new PatchID(queryResult.patchBaseCode + "-" +
				      queryResult.patchVersion);
	PatchInfoImpl patchInfo = new PatchInfoImpl();

	patchInfo.setSynopsis(queryResult.synopsis);
	patchInfo.setArchitecture(queryResult.targetArchitecture);
	patchInfo.setOS(queryResult.targetOS);
	patchInfo.setRelease(queryResult.targetRelease);
	patchInfo.setType(queryResult.type);

	// corrects is a whitespace-separated list of realization strings; any string that Realization
	// rejects is logged and dropped so the rest of the patch is still built.
	StringTokenizer st = new StringTokenizer(queryResult.corrects);
	while (st.hasMoreElements()) {
	    realizationString = (String)st.nextElement();
	    try {
		patchInfo.addRealization(new Realization(realizationString));
	    } catch (NoSuchRealizationException e) {
		PatchProLog.getInstance().println(this, 2, 
					       "NDBMPatchDB.constructPatchObject: " + 
					       "Ignoring invalid realization, " +
					       realizationString + ", in patch " +
					       patchID.getPatchID() + ".");
	    }
	}
	patchInfo.setObsolesces(queryResult.obsolesces);
	patchInfo.setRequires(queryResult.requires);
	patchInfo.setIncompat(queryResult.incompatibleWith);
	patchInfo.setPrefers(queryResult.prefers);

	patchProperties = new PatchProperties(queryResult.properties);
		
	patchInfo.setProperties(patchProperties);

	// obsolescedBy may be null or empty when the patch is not
	// obsolesced; an unparsable value is ignored.
	if (queryResult.obsolescedBy != null && queryResult.obsolescedBy.compareTo("") != 0) {
	    try {
		patchInfo.setObsolescedBy(new PatchID(queryResult.obsolescedBy));
	    } catch (MalformedPatchException e) {}
	}

	return new PatchImpl(patchInfo, patchID);	
    }


    /**
     * Finds one record among those sharing queryString's base code. With all true, revisions are
     * compared as integers and the highest one at or above the requested one wins. With all false,
     * the first record whose version string equals the requested one exactly is returned, so 3
     * does not match a stored 03. Both modes throw NoSuchPatchException when nothing fits.
     */
    private PatchBaseRecord basicGetPatch(String queryString, boolean all) 
	throws MalformedPatchException, NoSuchPatchException {

	String patchBaseCode;
	String queryPatchVersion;
	int queryPatchVersionInt;
	int currentPatchVersionInt;
	int bestPatchVersionInt = 0;
	PatchBaseRecord bestResult = null;
	PatchBaseRecord currentResult = null;

	// queryString must contain a hyphen: everything before the first one is the base code, and
	// everything after it is the version.
	patchBaseCode = getPatchBaseCode(queryString);
	queryPatchVersion = getPatchVersion(queryString);

	// A non-numeric version fails here with NumberFormatException, before any lookup.
	queryPatchVersionInt = new Integer(queryPatchVersion).intValue();

	Enumeration e;

	try {
	    // findList yields the Integer record keys for that base code, which getObject then fetches
	    // one at a time.
	    e = patchBaseDB.findList("patchBaseCode",patchBaseCode);
	} catch (NoSuchObjectException ex) {
	    throw new NoSuchPatchException("No patch matches the base code " + 
					   patchBaseCode + ".");
	} catch (NoSuchFieldException ex) {
	    throw new DatabaseError(ex, 
			    "NDBMPatchDB.basicGetPatch: patchBaseCode is " +
			    "apparently not a valid field!!!");
	}

	while (e.hasMoreElements()) {
	    try {
		currentResult = 
		    (PatchBaseRecord)patchBaseDB.getObject((Integer)e.nextElement());
	    } catch (NoSuchObjectException ex) {
		throw new NoSuchPatchException(ex.getMessage());
	    }

	    if (all) {
		// keep the highest version not older than the queried one
		currentPatchVersionInt = new Integer(currentResult.patchVersion).intValue();
		// Example: for requested 03 with stored 01, 04, 05 in that order, 01 is below 3 and is
		// skipped, 04 replaces the empty best, and 05 beats 4, giving 05.
		if ((currentPatchVersionInt >= queryPatchVersionInt) && 
		    (bestPatchVersionInt < currentPatchVersionInt)) 
		{
		    bestResult = currentResult;
		    bestPatchVersionInt = currentPatchVersionInt;
		}
	    } else {
		if ((currentResult.patchVersion.compareTo(queryPatchVersion)) == 0) {
		    bestResult = currentResult;
		    break;
		}
	    }
	}
	if (bestResult == null) {
	    if (all) {
		throw new NoSuchPatchException(
		    "No patch version equal to or later than " + queryString + ".");
	    } else {
		throw new NoSuchPatchException(
		    "No patch matching " + queryString + ".");
	    }
	}

	return (bestResult);
    }

    private String getPatchBaseCode(String queryString) {
	return queryString.substring(0, queryString.indexOf("-"));
    }
    /**
     * For 123456-07 this gives 07; only the first hyphen splits the string.
     */
    private String getPatchVersion(String queryString) {
	return queryString.substring(queryString.indexOf("-") + 1);
    }

    /**
     * Target filters read by qualifyPatch; null means that attribute is not checked.
     */
    private String OSName = null;
    private String OSRelease = null;
    private String Architecture = null;

    private URL patchbaseUrl;
    private URL realizationUrl;
    /**
     * Both stores are null until openDatabases succeeds and again after closeDatabase.
     */
    private SimpleDatabase patchBaseDB;
    private SimpleDatabase realizationDB;
}
