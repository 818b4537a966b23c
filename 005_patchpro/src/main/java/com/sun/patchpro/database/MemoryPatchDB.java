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

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A patch database implemented as two DDB tables.
 * One table is a set of PatchBaseRecords, the other table is a
 * set of RealizationRecords.
 */
public class MemoryPatchDB implements PatchDB {

  public MemoryPatchDB () {
    log = PatchProLog.getInstance();
  }

  public MemoryPatchDB (SimpleDatabase patchBaseDB,
			SimpleDatabase realizationDB) {
    log = PatchProLog.getInstance();
    this.patchBaseDB = patchBaseDB;
    this.realizationDB = realizationDB;
  }

  public MemoryPatchDB (String OSName,
			String OSRelease,
			String Architecture,
			SimpleDatabase patchbasedb,
			SimpleDatabase realizationdb) {
    log = PatchProLog.getInstance();
    patchBaseDB = patchbasedb;
    realizationDB = realizationdb;
    setTarget(OSName, OSRelease, Architecture);
  }

  /**
   * Memory patchdbs do not care about URL
   */
  public void setDatabase(String url) {
  }


  /**
   * Does nothing; the databases are held in memory.
   */
  public void openDatabase() throws NoSuchDatabaseException {}

  /**
   * Sets the target OS name, release and architecture used to filter
   * patches.
   */
  public void setTarget(String targetOS, String targetRelease, String targetArch) {
    OSName = targetOS;
    OSRelease = targetRelease;
    Architecture = targetArch;
  }

  /**
   * Releases resources for garbage collection.
   */
  public void closeDatabase() {
    try {
      if (patchBaseDB != null) {
	patchBaseDB.closeDatabase();
	patchBaseDB = null;
      }
    } catch (Throwable ex) {}
    try {
      if (realizationDB != null) {
	realizationDB.closeDatabase();
	realizationDB = null;
      }
    } catch (Throwable ex) {}
  }

  /**
   * @return Enumeration of patches which correct the passed-in
   * realization.
   *
   * @param realization Realization which the returned patches correct.
   * @exception NoSuchPatchException thrown if no patches can be found
   * which meet the criteria. Caller needs to distinguish between no patches for Base,
   * and OS/Arch/Prod mis-match.
   *
   */
  public Enumeration getPatches(Realization realization)
  throws NoSuchPatchException {

    Hashtable list = new Hashtable();
    RealizationRecord rr;

    // Find the patches associated with the given realization
    String key = new String(realization.getBasename() + "-" +
			    realization.getVersion());
    try {
      rr = (RealizationRecord)realizationDB.findObject("realization", key);
    } catch (NoSuchObjectException ex) {
      throw new NoSuchPatchException("No patches for "+key+".");
    } catch (NoSuchFieldException ex) {
      log.println(this, 3, ex.getMessage());
      throw new NoSuchPatchException("Could not find Field.");
    } catch (Error ex) {
      log.println(this, 2, ex.getMessage());
      throw (ex);
    }
    // The patch IDs are whitespace-separated. Each is resolved to its latest available version, so
    // a listed ID that is no longer present in the patch table throws NoSuchPatchException out of
    // this method.
    StringTokenizer tokens = new StringTokenizer(rr.patchIDs);
    while (tokens.hasMoreTokens()) {
      PatchBaseRecord pr =
      basicGetPatch((String)tokens.nextToken(), true);
      qualifyPatch(pr, list);
    }

    // An empty result is reported as an exception, not as an empty enumeration.
    if (list.isEmpty())
      throw new NoSuchPatchException("No patches meet the criteria.");
    else
      return list.elements();
  }



  /**
   * Return a patch object for the specific version requested.
   */
  public PatchImpl getPatch(PatchID patchID) throws NoSuchPatchException {

    PatchBaseRecord pbr = null;
    String id = null;

    // Compose patch absolute ID and attempt to find patch.
    id = new String(patchID.getBasecode() + "-" + patchID.getRevision());
    // An exact version is required here, unlike getLatestPatch.
    pbr = basicGetPatch(id, false);
    // Found a patch with exact match, otherwise basicGetPatch has thrown.

    // Build a PatchImpl.
    try {
      return constructPatchObject(pbr);
    } catch (Exception ex) {
      // Should not happen.
      log.println(this, 2,
		  "MemoryPatchDB.getPatch: Unable to "
		  +" construct patch, "+id+". Error is "+ex.getMessage()+".");
      throw new NoSuchPatchException("Could not construct "+
				     "patch from patch ID.");
    }
  }

  /**
   * Return a patch object for the latest version available.
   */
  public PatchImpl getLatestPatch(PatchID patchID) throws
  NoSuchPatchException {

    PatchBaseRecord pbr = null;
    String id = null;

    // Compose patch absolute ID and attempt to find patch.
    id = new String(patchID.getBasecode() + "-" + patchID.getRevision());
    pbr = basicGetPatch(id, true);
    // Found latest version, otherwise basicGetPatch has thrown.

    // Build a PatchImpl.
    try {
      return constructPatchObject(pbr);
    } catch (Exception ex) {
      // Should not happen.
      log.println(this, 2,
		  "MemoryPatchDB.getLatestPatch: Unable to "
		  +" construct patch, "+id+". Error is "+ex.getMessage()+".");
      throw new NoSuchPatchException("Could not construct "+
				     "patch from patch ID.");
    }
  }


  //-------------------------------------------------------------------------
  // PRIVATE METHODS
  //-------------------------------------------------------------------------
  /**
   * Tests a patch against the target OS name, release and architecture
   * set on this database. A matching patch is added to the list unless
   * its base code is already listed.
   */
  private void qualifyPatch (PatchBaseRecord pbr, Hashtable list) {

    // If the patch is already listed, don't do the work to
    // construct the patch: Keep current one, version filtering
    // is handled elsewhere.
    if (!list.containsKey(pbr.patchBaseCode)) {

      // Does the patch match target OS Name?
      if ((OSName == null) || (pbr.targetOS.compareTo(OSName) == 0)) {
	// Does patch match target OS version?
	// Any of the patch's release tokens may match.
	if (OSRelease != null) {
	  // The release field is whitespace-separated, and the patch qualifies if any token equals the
	  // target release exactly.
	  boolean matchFound = false;
	  StringTokenizer releaseTokens =
	  new StringTokenizer(pbr.targetRelease);
	  while (releaseTokens.hasMoreTokens() && !matchFound) {
	    if (releaseTokens.nextToken().compareTo(OSRelease) == 0)
	      matchFound = true;
	  }//EndOfWhile
	  if (!matchFound)
	    return;
	}// Check if OS releases match.

	// Get target host architecture. See if patch matches it.
	if ((Architecture == null) ||
	    (pbr.targetArchitecture.indexOf(Architecture) != -1)) {
	  // A record that cannot be turned into a patch is logged and
	  // skipped; the other patches are still listed.

	  try {
	    // Build a patch object and add it to the enumeration.
	    PatchImpl patch = constructPatchObject(pbr);
	    // Keyed by base code, so at most one patch per base code is listed and the first
	    // qualifying record wins.
	    list.put(patch.getPatchID().getBasecode(), patch);
	  } catch (MalformedPatchException ex) {
	    log.println(this, 2,
			"MemoryPatchDB.qualifyPatch: Unable to "
			+"construct a patch object from, "+
			pbr.patchBaseCode + "-" + pbr.patchVersion +
			".");
	    // do not include the patch in the list
	  }// Caught bad patch object.
	}// Architecture matches.
      } // Patch from other OS is found in the DDB.
    } // patch is already on the list.
  }

  /**
   * Constructs a PatchImpl object from a PatchBaseRecord. Caller must
   * include all the checking for host compatability.
   */
  private PatchImpl constructPatchObject (PatchBaseRecord pbr) throws
  MalformedPatchException {

    String id = new String("unknown");
    PatchID patchID = null;
    PatchInfoImpl patch = null;
    Realization tmpRealization;
    patchID = new PatchID (pbr.patchBaseCode + "-" + pbr.patchVersion);
    patch = new PatchInfoImpl();

    // Basically like copying the row from the ddb into a Patch object.
    patch.setSynopsis(pbr.synopsis);
    patch.setArchitecture(pbr.targetArchitecture);
    patch.setOS(pbr.targetOS);
    patch.setRelease(pbr.targetRelease);
    patch.setType(pbr.type);
    // Invalid realizations in the corrects field are logged and dropped rather than failing the
    // whole patch.
    StringTokenizer rTokens = new StringTokenizer (pbr.corrects);
    while (rTokens.hasMoreElements()) {
      String rStr = (String)rTokens.nextElement();
      try {
	tmpRealization = new Realization(rStr);
	patch.addRealization(tmpRealization);
      } catch (NoSuchRealizationException ex) {
	log.println(this, 2,
		    "MemoryPatchDB.constructPatchObject: "+
		    "Ignoring invalid realization, "+rStr+", in patch "+
		    patchID.getPatchID()+".");
      }// Bad realization, just ignore it.
    }// while more realizations in the corrects clause to add to the patch.
    patch.setObsolesces(pbr.obsolesces);
    patch.setRequires(pbr.requires);
    patch.setConstraint(pbr.constraint);
    patch.setIncompat(pbr.incompatibleWith);
    patch.setPrefers(pbr.prefers);
    patch.setProperties(new PatchProperties(pbr.properties));
    // A null or empty obsolescedBy leaves the field unset. A malformed value is ignored silently.
    if (pbr.obsolescedBy != null && 
	pbr.obsolescedBy.compareTo("") != 0) {
      try {
	patch.setObsolescedBy(new PatchID(pbr.obsolescedBy));
      } catch (MalformedPatchException ex) {
	// ignore it.
      }
    }
    return new PatchImpl(patch, patchID);
  }


  /**
   * Extracts a PatchBaseRecord that matches the passed-in ID.
   * If the flag is set, the latest version equal to or later than the
   * requested one is returned; otherwise only an exact version match.
   */
  private PatchBaseRecord basicGetPatch (String patchID, boolean latest)
  throws NoSuchPatchException {

    Enumeration found = null;
    String baseCode = getPatchBaseCode(patchID);
    String version = getPatchVersion(patchID);
    int ver = 0; // version numeric
    int tmpVer = 0; // version numeric
    PatchBaseRecord pbr;
    PatchBaseRecord targetRecord=null;

    // The version must be numeric. A non-numeric version throws NumberFormatException, which is
    // unchecked and escapes to the caller.
    ver = new Integer(version).intValue();

    // Find all patch base records with this base code.
    try {
      found =patchBaseDB.findList ("patchBaseCode",baseCode);
    } catch (NoSuchObjectException ex) {
      throw new NoSuchPatchException("No patch matches the base code "+
				     baseCode+".");
    } catch (NoSuchFieldException ex) {
      // Should not happen.
      throw new DatabaseError(ex, "MemoryPatchDB.basicGetPatch: "+
			      "patchBaseCode is apparently not a valid field!!!");
    }//EndOfCatch Database field problem.

    while (found.hasMoreElements()) {
      try {
	pbr = 
	(PatchBaseRecord)patchBaseDB.getObject((Integer)found.nextElement());
      } catch (NoSuchObjectException ex) {
	// should not happen, just got the object !!!
	ex.printStackTrace();
	throw new NoSuchPatchException(ex.getMessage());
      }// Catch bad object pointer.
      if (latest) {
	tmpVer = new Integer(pbr.patchVersion).intValue();
	// Uses >=, so the comparison starts at the requested version and only records at or above it
	// are taken. Among equal versions, the last record enumerated wins.
	if (tmpVer >= ver) {
	  // Hang on to patch with bigger version number, keep trying.
	  targetRecord = pbr;
	  ver = tmpVer;
	}// find latest version number.
	// otherwise let the next patch record to be checked for version.
      } else {
	// Exact mode compares the strings as text, so a version like "01" does not match "1".
	if (pbr.patchVersion.compareTo(version) == 0) {
	  targetRecord=pbr;
	  break;
	}// Version of patch equals exact requested version.
      }// Only stop checking patch versions if we found what we exactly want.
    }// While there are patch records left.

    if (targetRecord == null) {
      if (!latest) {
	throw new NoSuchPatchException("No patch matching "+
				       patchID+".");
      } else {
	throw new NoSuchPatchException("No patch version equal to or later than "+
				       patchID+".");
      }
    }// Did not find a patch matching base code - version.
    return targetRecord;

  }


  private String getPatchBaseCode (String patchID) {
    // Splits at the first '-'. An ID without '-' throws StringIndexOutOfBoundsException.
    return patchID.substring(0, patchID.indexOf("-"));
  }

  private String getPatchVersion (String patchID) {
    return patchID.substring(patchID.indexOf("-") +1);
  }


  //-------------------------------------------------------------------------
  // PRIVATE DATA
  //-------------------------------------------------------------------------

  private PatchProLog log;

  /**
   * Target OS name.
   */
  private String OSName = null;
  /**
   * Target OS version.
   */
  private String OSRelease = null;
  /**
   * Target OS architecture.
   */
  private String Architecture = null;

  /**
   * URL for base patch database.
   */
  private URL patchbaseUrl;
  /**
   * URL for realization database.
   */
  private URL realizationUrl;
  /**
   * Database of patches.
   */
  private SimpleDatabase patchBaseDB;
  /**
   * Simple database of patch to realization mapping.
   */
  private SimpleDatabase realizationDB;

}
