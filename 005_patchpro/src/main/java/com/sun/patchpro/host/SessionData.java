/*
 * Keeps the state of one patch session for a host: the list of required patches, the lists that
 * record what happened to each patch during download and install, the exceptions gathered along
 * the way, and host-specific helpers (properties, DB builder, interpreter). Callers name a
 * category with the int constants, and addToPatchList and getPatchList route each one to the
 * matching add or get method. Most category lists stay null until their first add, and their
 * getters throw NoResultException while null. The combined categories merge several stored lists
 * into a new container. After deserialization, readObject rebuilds the transient helpers in a
 * fixed order: properties first, then the DB builder that reads them, then the interpreter.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.database.PatchDBBuilder;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.Messagable;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchInfoImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.patch.PatchProperties;
import com.sun.patchpro.util.NoResultException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

public class SessionData implements Serializable, Messagable {
  /**
   * Categories 1 to 11 each map to a stored list field, and 12 to 16 are unions computed from
   * those lists. PATCHES_NONE (0) has no case in either switch, so addToPatchList ignores it and
   * getPatchList throws IndexOutOfBoundsException for it.
   */
  public static final int PATCHES_NONE           = 0;
  public static final int PATCHES_REQUIRED       = 1;
  public static final int PATCHES_CORRUPT_ON_DOWNLOAD = 2;
  public static final int PATCHES_UNAVAILABLE    = 3;
  public static final int PATCHES_ALREADY_PRESENT     = 4;
  public static final int PATCHES_DOWNLOADED          = 5;
  public static final int PATCHES_CORRUPT_ON_INSTALL  = 6;
  public static final int PATCHES_WITH_BAD_PROPERTIES = 7;
  public static final int PATCHES_FAILING_INSTALL     = 8;
  public static final int PATCHES_INSTALLED           = 9;
  public static final int PATCHES_SEQUESTERED         = 10;
  public static final int PATCHES_DEFERRED            = 11;
  public static final int PATCHES_NOT_DOWNLOADED    = 12;
  public static final int PATCHES_ACQUIRED          = 13;
  public static final int PATCHES_NOT_INSTALLED     = 14;
  public static final int PATCHES_ADDRESSED_IN_DOWNLOAD = 15;
  public static final int PATCHES_ADDRESSED_IN_INSTALL  = 16;



  boolean patchListSetExternally = false;
  Host host = null;
  boolean isAssociate = false;
 
  /**
   * The transient helpers are not written out with the session, and readObject creates them again.
   * db and latestDownloadDestination are serialized instead.
   */
  protected transient PatchDBBuilder dbBuilder; 
  protected PatchDB db;
  protected transient PatchProProperties properties;
  protected transient HostSpecificInterpreter interpreter;
  /**
   * Set from the download-directory property by createProperties or directly by
   * setLatestDownloadDestination. It stays null until one of them runs.
   */
  protected File latestDownloadDestination;
  /**
   * True while properties still holds the shared singleton. createProperties clears it after its
   * first run, so host-specific properties are derived only once and never derived again from
   * properties that are already host-specific.
   */
  private boolean propertiesAreDefault;

  
  /* 
   * patch lists -- all lists except the required list are created
   * on first use; a null list means no result for that category
   */
  private PatchListImpl patchesRequiredImpl = null;
  /**
   * One shared placeholder patch info with empty properties. Every patch that
   * addPatchDownloaded(String) builds from a bare ID refers to this same object.
   */
  PatchInfoImpl genPatchInfo             = null;
  /**
   * getPatchesRequired returns this reference. It normally points at the same object as
   * patchesRequiredImpl, but setPatchesRequired can point it at another list. addPatchRequired
   * always writes to patchesRequiredImpl, so after an external set those additions are not seen
   * through getPatchesRequired until clearDownloadSession links the two fields again.
   */
  private PatchList patchesRequired                = null;
  private PatchListImpl patchesCorruptOnDownload      = null;
  private PatchListImpl patchesUnavailable            = null;
  private PatchListImpl patchesAlreadyPresent         = null;
  private PatchListImpl patchesDownloaded             = null;
  private PatchListImpl patchesCorruptOnInstall       = null;
  private PatchListImpl patchesWithBadProperties      = null;
  private PatchListImpl patchesFailingInstall         = null;
  private PatchListImpl patchesInstalled              = null;
  private PatchListImpl patchesSequestered            = null;
  private PatchListImpl patchesDeferred               = null;
  
  /* instance field that attaches to the single instance LOG */
  private transient PatchProLog log = PatchProLog.getInstance();

  /* record of all Exceptions during download/install process */
  private Collection exceptionRepository;

  /* flag to indicate whether errors have occured during download/install */
  private boolean errorDetected;

  /* 
   * flag to indicate whether the status of a patch file being downloaded/installed 
   * should be checked
   */
  boolean ignoreStatus;

  /**
   * Takes the singleton properties without any host-specific step and leaves
   * latestDownloadDestination null; createProperties supplies both. Only the required list exists
   * from the start, so getPatchesRequired works right away while every other category getter
   * throws.
   */
  public SessionData() { 
      super();
      properties = PatchProProperties.getInstance();
      propertiesAreDefault = true;
      dbBuilder = null;
      db = null;
      interpreter = null;
      patchesRequired = null;
      exceptionRepository = new Vector();
      patchesRequiredImpl = new PatchListImpl();   // initialize our master list
      patchesRequired = patchesRequiredImpl; 
      ignoreStatus = false;
      genPatchInfo = new PatchInfoImpl();
      genPatchInfo.setProperties(new PatchProperties(""));
  }

  /**
   * this() runs first, so the properties it loads ignore the host; call createProperties
   * afterwards to get the host-specific ones.
   */
  public SessionData(Host host) {
    this();
    this.host = host;
  }
  
  /**
   * Assigns a new required list and points patchesRequired back at it, which drops any list passed
   * to setPatchesRequired. The four download lists go back to null, so their getters throw until
   * the next add. patchListSetExternally is left as it is.
   */
  public void clearDownloadSession() {
    patchesRequiredImpl = new PatchListImpl();   // refresh our master list
    patchesRequired = patchesRequiredImpl; 
    patchesCorruptOnDownload = null;
    patchesUnavailable = null;
    patchesAlreadyPresent = null;
    patchesDownloaded = null;
  }

  /**
   * Nulls the six install-stage lists; the download lists and the required list are kept.
   */
  public void clearInstallSession() {
    patchesCorruptOnInstall = null;
    patchesWithBadProperties = null;
    patchesFailingInstall = null;
    patchesInstalled = null;
    patchesSequestered = null;
    patchesDeferred = null;
  }

  /**
   * Assigns a new Vector instead of emptying the old one, so a collection returned earlier by
   * getPatchProExceptions keeps its old contents.
   */
  public void clearSessionErrors() {
    errorDetected = false;
    exceptionRepository = new Vector();
  }
  
  public void clearSession() {
    clearDownloadSession();
    clearInstallSession();
    clearSessionErrors();
  }

  /**
   * Reloads the singleton if properties is null, as it is after deserialization. When the host is
   * an associate, the first run swaps in host-specific properties. For any other host or a null
   * host, the singleton is kept, but the flag is still cleared.
   */
  public void createProperties() {
    if (properties == null) {
      properties = PatchProProperties.getInstance();
    }
    if (propertiesAreDefault) {
      if (host != null && host.isAssociate()) {
        properties = properties.getHostSpecificProperties(host);   
      }
      propertiesAreDefault = false;
    }
    // Recomputed on every call. For example, if patchpro.patch.download.directory is unset,
    // latestDownloadDestination becomes the File for /var/spool/pkg/patchpro.
    String destDir = "/var/spool/pkg/patchpro";
    String destPath = properties.getProperty("patchpro.patch.download.directory", destDir);
    latestDownloadDestination = new File(destPath); 
  }

  public void createInterpreter() {
    // Builds a new interpreter each call. readObject calls this only when host is non-null.
    interpreter = new HostSpecificInterpreter(host);
  }

  public void createPatchDBBuilder() {
    // Read before the try block, so properties must be non-null here or the NullPointerException
    // leaves the method. If the property is unset, Class.forName(null) throws NullPointerException
    // inside the try, which produces the "property not set" message.
    String dbClassName = properties.getProperty("patchpro.database.builder");
    try {
      // Needs a public no-argument constructor. A ClassCastException, raised when the class is not
      // a PatchDBBuilder, is not caught by the handlers below.
      dbBuilder = (PatchDBBuilder)Class.forName(dbClassName).newInstance();
    }
    catch (InstantiationException instE) {
      // On each failure, the stack trace is logged at level 2 and a PatchProException is recorded,
      // which also sets errorDetected. dbBuilder keeps its previous value, which is null on a
      // fresh or deserialized session.
      log.printStackTrace(this, 2, instE);
      addPatchProException(new PatchProException("Critical failure.  Unable to load DB Builder! " 
                                                 + instE.getMessage()));
    }
    catch (ClassNotFoundException cnfE) {
      log.printStackTrace(this, 2, cnfE);
      addPatchProException(new PatchProException("Critical failure.  Unable to load DB Builder! "
                                                 + cnfE.getMessage()));
    }
    catch (IllegalAccessException iaE) {
      log.printStackTrace(this, 2, iaE);
      addPatchProException(new PatchProException("Critical failure.  Unable to load DB Builder! " 
                                                 + iaE.getMessage()));
    }
    catch (NullPointerException npE) {
      log.printStackTrace(this, 2, npE);
      addPatchProException(new PatchProException ("Critical failure.  DB Builder property not set! " 
                                                  + npE.getMessage()));
    }
  }
    
    
  /**
   * A Vector argument resolves to this overload at compile time. Neither overload checks for
   * duplicates, unlike addPatchProException. An empty input adds nothing and leaves errorDetected
   * as it was, neither setting nor clearing it.
   */
  public void setPatchProExceptions(Vector exceptions) {
    exceptionRepository.addAll(exceptions);
    if (exceptions.size() > 0) {
      errorDetected = true;
    }
  }
  
  public void setPatchProExceptions (Collection exceptions) {
    exceptionRepository.addAll(exceptions);
    if (exceptions.size() > 0) {
      errorDetected = true;
    }
  }


  /**
   * A duplicate, judged by contains and so by equals, is not stored a second time, but
   * errorDetected is still set.
   */
  public void addPatchProException(PatchProException exception) {
    if (!exceptionRepository.contains(exception)) {
      exceptionRepository.add(exception);
    }
    errorDetected = true;
  }


  public void setLatestDownloadDestination(File destination) {
    latestDownloadDestination = destination;
  }

  /**
   * Replaces only the list that getters see. Later addPatchRequired calls still go to
   * patchesRequiredImpl.
   */
  public void setPatchesRequired(PatchList patches) {
    patchesRequired = patches;
    patchListSetExternally = true;
  }


  /**
   * For PATCHES_REQUIRED, errStr must be non-null because its length is checked. An empty string
   * takes the addAndSelectIPatch path, and a non-empty one attaches the error and uses addIPatch.
   * For ALREADY_PRESENT, DOWNLOADED, INSTALLED, SEQUESTERED and DEFERRED, errStr is ignored.
   * Categories 12 to 16 and unknown values fall into the empty default and are silently dropped.
   */
  public void addToPatchList(int category, Patch patch, String errStr) {
    switch (category) {
    case PATCHES_REQUIRED:
      if (errStr.length() == 0) {
	addPatchRequired(patch);
      }
      else {
	addPatchRequired(patch, errStr);
      }
      break;
    case PATCHES_CORRUPT_ON_DOWNLOAD:
      addPatchCorruptOnDownload(patch, errStr);
      break;
    case PATCHES_UNAVAILABLE:
      addPatchUnavailable(patch, errStr);
      break;
    case PATCHES_ALREADY_PRESENT:
      addPatchAlreadyPresent(patch);
      break;
    case PATCHES_DOWNLOADED:
      addPatchDownloaded(patch);
      break;
    case PATCHES_CORRUPT_ON_INSTALL:
      addPatchCorruptOnInstall(patch, errStr);
      break;
    case PATCHES_WITH_BAD_PROPERTIES:
      addPatchWithBadProperties(patch, errStr);
      break;
    case PATCHES_FAILING_INSTALL:
      addPatchFailingInstall(patch, errStr);
      break;
    case PATCHES_INSTALLED:
      addPatchInstalled(patch);
      break;
    case PATCHES_SEQUESTERED:
      addPatchSequestered(patch);
      break;
    case PATCHES_DEFERRED:
      addPatchDeferred(patch);
      break;
    default:
      
    }
  }

  /**
   * Categories 1 to 11 return the stored list itself. Categories 12 to 16 build a new merged list
   * on each call. Both kinds throw NoResultException when no source list exists, and any other
   * number throws IndexOutOfBoundsException.
   */
  public PatchList getPatchList(int category) throws NoResultException, IndexOutOfBoundsException {
    PatchList patches;
    switch (category) {
    case PATCHES_REQUIRED:
      patches = getPatchesRequired();
      break;
    case PATCHES_CORRUPT_ON_DOWNLOAD:
      patches = getPatchesCorruptOnDownload();
      break; 
    case PATCHES_UNAVAILABLE:
      patches = getPatchesUnavailable();
      break;
    case PATCHES_ALREADY_PRESENT:
      patches = getPatchesAlreadyPresent();
      break;
    case PATCHES_DOWNLOADED:
      patches = getPatchesDownloaded();
      break;
    case PATCHES_CORRUPT_ON_INSTALL:
      patches = getPatchesCorruptOnInstall();
      break;
    case PATCHES_WITH_BAD_PROPERTIES:
      patches = getPatchesWithBadProperties();
      break;
    case PATCHES_FAILING_INSTALL:
      patches = getPatchesFailingInstall();
      break;
    case PATCHES_INSTALLED:
      patches = getPatchesInstalled();
      break;
    case PATCHES_SEQUESTERED:
      patches = getPatchesSequestered();
      break;
    case PATCHES_DEFERRED:
      patches = getPatchesDeferred();
      break;
    case PATCHES_NOT_DOWNLOADED:
      patches = getPatchesNotDownloaded();
      break;
    case PATCHES_ACQUIRED:
      patches = getPatchesAcquired();
      break;
    case PATCHES_NOT_INSTALLED:
      patches = getPatchesNotInstalled();
      break;
    case PATCHES_ADDRESSED_IN_DOWNLOAD:
      patches = getPatchesAddressedInDownload();
      break;
    case PATCHES_ADDRESSED_IN_INSTALL:
      patches = getPatchesAddressedInInstall();
      break;
    default:
      throw new IndexOutOfBoundsException("Recieved " + category);
    }
    return patches;
  }

  /**
   * Unlike the overload with an error string, this path uses addAndSelectIPatch.
   */
  public void addPatchRequired(Patch patch) {
    IPatch iPatch = new IPatch (patch); 
    patchesRequiredImpl.addAndSelectIPatch(iPatch);
    log.println(this, 7, "Added patch " + patch.getPatchID().getPatchID() 
                + " to the required list.");
  }
  
  public void addPatchRequired(Patch patch, String errString) {
    IPatch iPatch = new IPatch (patch);
    iPatch.setError(errString);
    patchesRequiredImpl.addIPatch(iPatch);
    log.println(this, 7, "Added patch " + patch.getPatchID().getPatchID() 
		+ " to the required list. ErrString: " + errString);
  }
    
  public void addPatchCorruptOnDownload(Patch patch, String errString) {
    IPatch iPatch = new IPatch(patch);
    iPatch.setError(errString);
    addPatchCorruptOnDownload(iPatch);
  }
  
  /**
   * Creates the list on the first add, which is what makes getPatchesCorruptOnDownload stop
   * throwing.
   */
  public void addPatchCorruptOnDownload(IPatch iPatch) {
    if (patchesCorruptOnDownload == null) {
      patchesCorruptOnDownload = new PatchListImpl();
    }
    patchesCorruptOnDownload.addIPatch(iPatch);
    log.println(this, 7, "Added patch " + iPatch.getPatchID().getPatchID()
		+ " to the corrupt-on-download list. ErrString: "
		+ (iPatch.hasError() ? iPatch.getError() : ""));  
  }

  /**
   * Always replaces the list with a new one, even when patches is empty. The getter then returns
   * an empty list instead of throwing.
   */
  public void setPatchesUnavailable(PatchList patches, String errString) {
    patchesUnavailable = new PatchListImpl();  // refresh the list before adding the patches
    addPatchesUnavailable(patches, errString);
  }

  /**
   * Every added patch gets the same errString. A NoSuchPatchException is logged at level 5 and the
   * loop moves on. An empty list adds nothing, and if patchesUnavailable was null it stays null.
   */
  public void addPatchesUnavailable(PatchList patches, String errString) {
    Patch nextPatch;
    int numPatches = patches.size();
    // Skip patches that cannot be retrieved from the list.
    for (int i = 0; i < numPatches; i++) {
      try {
	nextPatch = patches.getPatchAt(i);
	addPatchUnavailable(nextPatch, errString);
      } catch (NoSuchPatchException e) {
	log.println(this, 5, "Skipping a patch with " + e.getMessage());
      }
    }
  }

  public void addPatchUnavailable(Patch patch, String errString) {
    IPatch iPatch = new IPatch(patch);
    iPatch.setError(errString);
    addPatchUnavailable(iPatch);
  }
  
  public void addPatchUnavailable(IPatch iPatch) {
    if (patchesUnavailable == null) {
      patchesUnavailable = new PatchListImpl();
    }
    patchesUnavailable.addIPatch(iPatch);
    log.println(this, 7, "Added patch " + iPatch.getPatchID().getPatchID()
		+ " to the unavailable list.");
  }

  public void addPatchAlreadyPresent(IPatch iPatch) {
    if (patchesAlreadyPresent == null) {
	   patchesAlreadyPresent = new PatchListImpl();
    }
    patchesAlreadyPresent.addIPatch(iPatch);
	log.println(this, 7, "Added patch " + iPatch.getPatchID().getPatchID()
		+ " to the already present list. ErrString: "
		+ (iPatch.hasError() ? iPatch.getError() : ""));
  }
  
  public void addPatchAlreadyPresent(Patch patch) {
    IPatch ipatch = new IPatch(patch);
    addPatchAlreadyPresent(ipatch);
  }
  
  /**
   * The patch gets the shared genPatchInfo. A MalformedPatchException raised while building it
   * goes to the caller, and nothing is added in that case.
   */
  public void addPatchDownloaded(String patchString) throws MalformedPatchException{
    /* convenience method taking only a patch id.  There is no
       way of knowing the patch properties from just the id */
    PatchID patchId = new PatchID(patchString);
    PatchImpl patch = new PatchImpl(genPatchInfo, patchId);
    addPatchDownloaded(patch);
  }
  
  public void addPatchDownloaded (Patch patch) {
    if (patchesDownloaded  == null) {
      patchesDownloaded = new PatchListImpl();
    }
    IPatch iPatch = new IPatch(patch);
    patchesDownloaded.addIPatch(iPatch);
    log.println(this, 7, "Added patch " + patch.getPatchID().getPatchID() 
		+ " to the downloaded list.");
  }
  
  /**
   * After adding the patch here, the method also asks the downloaded list, if it exists, to remove
   * the new wrapper. Whether an entry is found depends on how PatchListImpl matches IPatch
   * objects.
   */
  public void addPatchCorruptOnInstall(Patch patch, String errString) {
    if (patchesCorruptOnInstall == null) {
      patchesCorruptOnInstall = new PatchListImpl();
    }
    IPatch iPatch = new IPatch(patch);
    iPatch.setError(errString);
    patchesCorruptOnInstall.addIPatch(iPatch);
    if (patchesDownloaded != null) {
      patchesDownloaded.removeIPatch(iPatch);
    }
    log.println(this, 7, "Added patch " + patch.getPatchID().getPatchID()
		+ " to the corrupt-on-install list. ErrString: " + errString);

  }

  public void addPatchWithBadProperties(Patch patch, String errString) {
    IPatch iPatch = new IPatch(patch);
    iPatch.setError(errString);
    addPatchWithBadProperties(iPatch);
  }
  
  public void addPatchWithBadProperties(IPatch iPatch) {
    if (patchesWithBadProperties == null) {
      patchesWithBadProperties = new PatchListImpl();
    }
    patchesWithBadProperties.addIPatch(iPatch);
    log.println(this, 7, "Added patch " + iPatch.getPatchID().getPatchID()
		+ " to the bad properties list. ErrString: "
		+ (iPatch.hasError() ? iPatch.getError() : "")); 
  }
  

  public void addPatchFailingInstall(Patch patch, String errString) {
    IPatch iPatch = new IPatch(patch);
    iPatch.setError(errString);
    addPatchFailingInstall(iPatch); 
  }
  
  public void addPatchFailingInstall(IPatch iPatch) {
    if (patchesFailingInstall == null) {
      patchesFailingInstall = new PatchListImpl();
    }
    patchesFailingInstall.addIPatch(iPatch);
    log.println(this, 7, "Added patch " + iPatch.getPatchID().getPatchID()
		+ " to the failed install list. ErrString: "
		+ (iPatch.hasError() ? iPatch.getError() : "")); 
  }
  

  /**
   * Same lazy create-then-add pattern as the other lists, with no error string attached. The
   * sequestered and deferred adds below work the same way.
   */
  public void addPatchInstalled (Patch patch) {
    if (patchesInstalled  == null) {
      patchesInstalled = new PatchListImpl();
    }
    IPatch iPatch = new IPatch(patch);
    patchesInstalled.addIPatch(iPatch);
    log.println(this, 7, "Added installed patch " 
		+ patch.getPatchID().getPatchID() 
		+ " to the installed list.");
  }
  
  public void addPatchSequestered (Patch patch) {
    if (patchesSequestered  == null) {
      patchesSequestered = new PatchListImpl();
    }
    IPatch iPatch = new IPatch(patch);
    patchesSequestered.addIPatch(iPatch);
    log.println(this, 7, "Added sequestered patch " 
		+ patch.getPatchID().getPatchID() 
		+ " to the sequestered list.");
  }
  

  public void addPatchDeferred (Patch patch) {
    if (patchesDeferred  == null) {
      patchesDeferred = new PatchListImpl();
    }
    IPatch iPatch = new IPatch(patch);
    patchesDeferred.addIPatch(iPatch);
    log.println(this, 7, "Added deferred patch " 
		+ patch.getPatchID().getPatchID() 
		+ " to the deferred list.");
  }
  
  
  public void setPatchDB(PatchDB patchDB) {
    db = patchDB;
  }

  public void setIgnoreStatus(boolean ignoreStatus) {
    this.ignoreStatus = ignoreStatus;
  }

  public File getLatestDownloadDestination() {
    return latestDownloadDestination;
  }

  public HostSpecificInterpreter getInterpreter() {
    return interpreter;
  }

  /**
   * patchesRequired is non-null from construction, so this throws only after
   * setPatchesRequired(null).
   */
  public PatchList getPatchesRequired() throws NoResultException {
    if (patchesRequired == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesRequired;
  }
  
  /**
   * Every stored-list getter below follows the same rule: null means nothing has been added since
   * the last clear, so NoResultException is thrown instead of returning an empty list.
   */
  public PatchList getPatchesCorruptOnDownload() throws NoResultException {
    if (patchesCorruptOnDownload == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesCorruptOnDownload;
  }
  
  public PatchList getPatchesUnavailable() throws NoResultException {
    if (patchesUnavailable == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesUnavailable;
  }
  
  public PatchList getPatchesAlreadyPresent() throws NoResultException {
    if (patchesAlreadyPresent == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesAlreadyPresent;
  }
  
  public PatchList getPatchesDownloaded() throws NoResultException {
    if (patchesDownloaded == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesDownloaded;
  }

  public PatchList getPatchesCorruptOnInstall() throws NoResultException {
    if (patchesCorruptOnInstall == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesCorruptOnInstall;
  }
  
  public PatchList getPatchesWithBadProperties() throws NoResultException {
    if (patchesWithBadProperties == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesWithBadProperties;
  }
  
  public PatchList getPatchesFailingInstall() throws NoResultException {
    if (patchesFailingInstall == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesFailingInstall;
  }

  public PatchList getPatchesInstalled() throws NoResultException {
    if (patchesInstalled == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesInstalled;
  }
  
  public PatchList getPatchesSequestered() throws NoResultException {
    if (patchesSequestered == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesSequestered;
  }
  
  public PatchList getPatchesDeferred() throws NoResultException {
    if (patchesDeferred == null) {
      throw new NoResultException("No patch list provided.");
    }
    return patchesDeferred;
  }

  /**
   * Counts the source lists that are null and throws only when all of them are. For example, with
   * corrupt-on-download null and unavailable holding 2 patches, the count is 1 of 2, so the merge
   * of those 2 patches is returned. If at least one source exists, an empty result is returned
   * rather than thrown.
   */
  public PatchList getPatchesNotDownloaded() throws NoResultException {
    /* accumulate all lists that have not been downloaded.  At this moment
       they are corrupt-on-download and patches-unavailable */
    PatchListImpl list = new PatchListImpl();
    // total must equal the number of source lists checked below; otherwise the all-missing test
    // never fires or fires too early.
    int total = 2, cumulativeCount = 0;


    if (patchesCorruptOnDownload != null) {
      list.merge(patchesCorruptOnDownload);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesUnavailable != null) {
      list.merge(patchesUnavailable);
    }
    else {
      ++cumulativeCount;
    }

    if (cumulativeCount == total) {
      throw new NoResultException("No patch list provided.");
    }
    return list;
  }

  /**
   * Covers only patches that reached the host (already present plus downloaded). As with the other
   * unions, it throws only when both sources are null.
   */
  public PatchList getPatchesAcquired() throws NoResultException {
    /* accumulate all lists that have been downloaded.  At this moment
       they are already-present, and downloaded patches*/
    PatchListImpl list = new PatchListImpl();
    int total = 2, cumulativeCount = 0;
    
  
    if (patchesAlreadyPresent != null) {
      list.merge(patchesAlreadyPresent);
    } 
    else {
      ++cumulativeCount;
    }
      
    if (patchesDownloaded != null) {
      list.merge(patchesDownloaded);
    } 
    else {
      ++cumulativeCount;
    }
      
    if (cumulativeCount == total) {
       throw new NoResultException("No patch list provided.");
    }

    return list;
  }
  
  /**
   * Installed, sequestered and deferred patches are not part of this union; all three failure
   * lists being null causes the throw.
   */
  public PatchList getPatchesNotInstalled() throws NoResultException {
    /* accumulate all lists that have not been installed.  At this moment
       they are with-bad-properties, corrupt-on-install, and failing-install
       patches*/
    PatchListImpl list = new PatchListImpl();
    int total = 3, cumulativeCount = 0;
  
    if (patchesCorruptOnInstall != null) {
      list.merge(patchesCorruptOnInstall);
    }
    else {
      ++cumulativeCount;
    }    

    if (patchesWithBadProperties != null) {
      list.merge(patchesWithBadProperties);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesFailingInstall != null) {
      list.merge(patchesFailingInstall);
    }
    else {
      ++cumulativeCount;
    }

    if (cumulativeCount == total) {
      throw new NoResultException("No patch list provided.");
    }

    return list;
  }

  /**
   * Merges all four download-stage lists. The result is empty but returned when at least one of
   * them exists with no patches.
   */
  public PatchList getPatchesAddressedInDownload() throws NoResultException {
    /* accumulate all lists handled during download: corrupt-on-download,
       unavailable, already-present and downloaded patches */
    PatchListImpl list = new PatchListImpl();
    int total = 4, cumulativeCount = 0;
  
    if (patchesCorruptOnDownload != null) {
      list.merge(patchesCorruptOnDownload);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesUnavailable != null) {
      list.merge(patchesUnavailable);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesAlreadyPresent != null) {
      list.merge(patchesAlreadyPresent);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesDownloaded != null) {
      list.merge(patchesDownloaded);
    }
    else {
      ++cumulativeCount;
    }

    if (cumulativeCount == total) {
      throw new NoResultException("No patch list provided.");
    }

    return list;
  }

  /**
   * Merges all six install-stage lists; total is 6 to match the six checks below.
   */
  public PatchList getPatchesAddressedInInstall() throws NoResultException {
    /* accumulate all lists handled during install: corrupt-on-install,
       with-bad-properties, failing-install, installed, sequestered and
       deferred patches */
    PatchListImpl list = new PatchListImpl();
    int total = 6, cumulativeCount = 0;
  
    if (patchesCorruptOnInstall != null) {
      list.merge(patchesCorruptOnInstall);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesWithBadProperties != null) {
      list.merge(patchesWithBadProperties);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesFailingInstall != null) {
      list.merge(patchesFailingInstall);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesInstalled != null) {
      list.merge(patchesInstalled);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesSequestered != null) {
      list.merge(patchesSequestered);
    }
    else {
      ++cumulativeCount;
    }

    if (patchesDeferred != null) {
      list.merge(patchesDeferred);
    }
    else {
      ++cumulativeCount;
    }

    if (cumulativeCount == total) {
      throw new NoResultException("No patch list provided.");
    }

    return list;
  }

  public PatchProProperties getProperties() {
    return properties;
  }
  
  public PatchDBBuilder getPatchDBBuilder() {
    return dbBuilder;
  }

  public PatchDB getPatchDB() {
    return db;
  }
  
  public boolean getIgnoreStatus() {
    return ignoreStatus;
  }

  /**
   * Returns the live collection, not a copy. clearSessionErrors swaps in a new one, so a caller
   * holding this reference stops seeing new errors after a clear.
   */
  public Collection getPatchProExceptions() {
    return exceptionRepository;
  }
  
  public boolean hasErrors() {
    return errorDetected;
  }
  
  /**
   * Custom deserialization: fields marked transient (log, properties, dbBuilder, interpreter) come
   * back null, so they are rebuilt here after defaultReadObject. Stream and class errors are
   * thrown as IOException; other exceptions are printed and swallowed.
   */
  private void readObject(ObjectInputStream stream)
    throws IOException {
    try {
      // Restores the lists, host, db, exceptions and flags. Field initializers do not run during
      // deserialization, so log must be set again on the next step.
      stream.defaultReadObject();
      
      log = PatchProLog.getInstance();
      // Forces createProperties to reapply the host-specific step to the newly loaded singleton.
      // It also overwrites the serialized latestDownloadDestination with the value from the
      // properties.
      propertiesAreDefault = true;
      /* Recreate any transient objects */
      createProperties();
      // Must follow createProperties because it reads the builder class name from properties. A
      // failure here is recorded as a session exception and does not abort deserialization.
      createPatchDBBuilder();
      if (host != null) {
        createInterpreter();
      }
    }
    catch (ClassNotFoundException e) {
      e.printStackTrace();
      throw new IOException(e.toString());
    }
    catch (IOException e) {
      // Rethrown here so the general catch below does not swallow stream errors.
      throw e;
    }
    catch (Exception e) {
      // Any other exception is only printed, so the object can come back with some helpers rebuilt
      // and others still null.
      e.printStackTrace();
    }
  }
}
