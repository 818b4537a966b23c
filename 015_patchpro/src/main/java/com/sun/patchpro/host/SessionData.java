/*
 * Holds the state of one patch session for a host: its properties, patch database and builder,
 * interpreter, the lists of patches sorted by outcome, and the errors gathered along the way.
 * Callers record outcomes through addToPatchList or the addPatch methods, which wrap each Patch in
 * an IPatch and create the target list on first use. They read them back through getPatchList or
 * the getters, which return an empty list where nothing was recorded. Several getters build
 * combined views by merging the download or install lists into a new list. The clear methods reset
 * the download lists, install lists and error state separately, and readObject rebuilds the
 * transient members after deserialization, properties before the database builder because the
 * builder's class name is read from them.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.database.PatchDBBuilder;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.Messagable;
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

/**
 * A repository for session data.
 **/
public class SessionData implements Serializable, Messagable {

    /**
     * List constants
     **/
    public static final int PATCHES_NONE = 0;
    /**
     * Ids used by addToPatchList and getPatchList. getPatchList maps 1 to 16 to a list and throws
     * for PATCHES_NONE or any other value. addToPatchList handles only 1 to 11, so the
     * combined-view ids 12 to 16 have no effect there.
     */
    public static final int PATCHES_REQUIRED = 1;
    public static final int PATCHES_CORRUPT_ON_DOWNLOAD = 2;
    public static final int PATCHES_UNAVAILABLE = 3;
    public static final int PATCHES_ALREADY_PRESENT = 4;
    public static final int PATCHES_DOWNLOADED = 5;
    public static final int PATCHES_CORRUPT_ON_INSTALL = 6;
    public static final int PATCHES_WITH_BAD_PROPERTIES = 7;
    public static final int PATCHES_FAILING_INSTALL = 8;
    public static final int PATCHES_INSTALLED = 9;
    public static final int PATCHES_SEQUESTERED = 10;
    public static final int PATCHES_DEFERRED = 11;
    public static final int PATCHES_NOT_DOWNLOADED = 12;
    public static final int PATCHES_ACQUIRED = 13;
    public static final int PATCHES_NOT_INSTALLED = 14;
    public static final int PATCHES_ADDRESSED_IN_DOWNLOAD = 15;
    public static final int PATCHES_ADDRESSED_IN_INSTALL = 16;

    /**
     * Contains information about the host.
     **/
    Host host;

    /**
     * Set to false in the constructor only; createProperties asks the Host itself whether it is an
     * associate rather than reading this flag.
     */
    boolean isAssociate;

    /**
     * Set true by setPatchesRequired; none of the clear methods reset it.
     */
    boolean patchListSetExternally = false;

    /**
     * Transient, so readObject rebuilds it through createPatchDBBuilder instead of reading it from
     * the stream.
     */
    protected transient PatchDBBuilder dbBuilder;

    /**
     * Serialized with the session and assigned only through setPatchDB.
     */
    protected PatchDB db;

    /**
     * Transient, so it is null after deserialization until createProperties fetches it again.
     */
    protected transient PatchProProperties properties;

    /**
     * Transient; readObject recreates it only when a host is set.
     */
    protected transient HostSpecificInterpreter interpreter;

    /**
     * Session specific information
     **/
    protected File latestDownloadDestination;
 
    /**
     * True while properties is the shared default instance; createProperties replaces it at most
     * once while this is true and a host is set, and readObject sets it back to true.
     */
    private boolean propertiesAreDefault;

    /**
     * Session specific patch lists.
     **/
    private PatchListImpl patchesRequiredImpl = null;
    /**
     * Shared by every PatchImpl that addPatchDownloaded(String) builds from a bare ID.
     */
    PatchInfoImpl genPatchInfo = null;
    private PatchList patchesRequired = null;
    /**
     * These lists stay null until their first add, so the getters substitute an empty list and the
     * combined views skip the null ones.
     */
    private PatchListImpl patchesCorruptOnDownload = null;
    private PatchListImpl patchesUnavailable = null;
    private PatchListImpl patchesAlreadyPresent = null;
    private PatchListImpl patchesDownloaded = null;
    private PatchListImpl patchesCorruptOnInstall = null;
    private PatchListImpl patchesWithBadProperties = null;
    private PatchListImpl patchesFailingInstall = null;
    private PatchListImpl patchesInstalled = null;
    private PatchListImpl patchesSequestered = null;
    private PatchListImpl patchesDeferred = null;
    /**
     * Cleared by none of the clear methods, and its getter throws instead of returning an empty
     * list.
     */
    private PatchListImpl patchesToRemove = null;


    /**
     * Field initializers do not run during deserialization, so readObject assigns the log again.
     */
    private transient PatchProLog log = 
	PatchProLog.getInstance();

    /**
     * Exception Handling
     **/
    private Collection exceptionRepository;
    /**
     * Set by addPatchProException and by a non-empty setPatchProExceptions; only
     * clearSessionErrors sets it back to false.
     */
    private boolean errorDetected;
    boolean ignoreStatus;


    /**
     * Constructor.
     **/
    public SessionData() {

	// host information:
	this.host 			= null;

	// properties information:
	this.isAssociate	        = false;
    	// Starts as the shared default instance; createProperties may replace it once a host is
    	// known.
    	this.properties			= PatchProProperties.getInstance();
	this.propertiesAreDefault	= true;

	// PatchDB builder
	this.dbBuilder			= null;

	// PatchDB
	this.db                         = null;

	// interpreter:
	this.interpreter                = null;

	// patch lists:
	this.patchesRequired		= null;

	// Patch Exceptions
	this.exceptionRepository	= new Vector();

	// PatchList Implementation
	this.patchesRequiredImpl	= new PatchListImpl();
	// Both names point at one list, so entries added by addPatchRequired show in
	// getPatchesRequired until setPatchesRequired points patchesRequired at another list.
	this.patchesRequired            = this.patchesRequiredImpl;

	this.ignoreStatus		= false;

	//generic patch info implementation
	this.genPatchInfo		= new PatchInfoImpl();
	// Empty properties; this one info object is reused for every patch built from an ID string.
	this.genPatchInfo.setProperties(new PatchProperties(""));
    }


    /**
     * <p>Constructor.  Delegates to the default (no-arg) constructor.
     **/
    public SessionData(Host host) {
	// Must come first; runs the full default setup so only the host differs, and properties stay
	// default until createProperties is called.
	this();
	this.host	= host;
    }


    /**
     * <p>Clear the data from the last download session.
     **/
    public void clearDownloadSession() {
	// A fresh required list with the alias reset to it, so a list given to setPatchesRequired is
	// dropped here as well.
	patchesRequiredImpl 	= new PatchListImpl();
	patchesRequired		= patchesRequiredImpl;
	// Nulled rather than emptied: the getters then return empty lists and the next add recreates
	// each list.
	patchesCorruptOnDownload= null;
	patchesUnavailable	= null;
	patchesAlreadyPresent	= null;
	patchesDownloaded	= null;

    }

    /**
     * <p>Clear the data from the last install session.
     **/
    public void clearInstallSession() {
	// Only the install lists are reset; patchesToRemove keeps its contents.
	patchesCorruptOnInstall	= null;
	patchesWithBadProperties= null;
	patchesFailingInstall	= null;
	patchesInstalled	= null;
	patchesSequestered	= null;
	patchesDeferred		= null;
    }

    public void clearSessionErrors() {
	errorDetected		= false;
	// A new collection is assigned, so a collection returned earlier by getPatchProExceptions
	// keeps its old entries.
	exceptionRepository	= new Vector();
    }

    /**
     * <p>Clear the download, install and error data from the last session.
     **/
    public void clearSession() {
	// Each call resets a separate set of fields, so the order does not change the result.
	clearDownloadSession();
	clearInstallSession();
	clearSessionErrors();
    }
    /**
     * <p>Ensure that proper, host-specific properties are installed.
     * This method should be called after the <code>Host</code> member has
     * changed, and the installed will reflect the <code>Host</code>'s
     * associate capability.  Also sets the download destination from
     * the properties.
     **/
    public void createProperties() {
    	// Null after deserialization, so the shared default instance is fetched again here.
    	if (this.properties == null) {
    	    this.properties 		= PatchProProperties.getInstance();
    	}
    	if (this.propertiesAreDefault && this.host != null) {
	// While host is null the properties stay default and are swapped once a host is known.
	if (host.isAssociate())	{
	    this.properties 		= properties.getHostSpecificProperties(this.host);
	}
	// Cleared for non-associate hosts too, so later calls do not check the host again.
	this.propertiesAreDefault	=false;
    	}
    
    	// Looked up in whichever properties are now active; the fixed path is used when the key is
    	// absent. Every call overwrites a destination set through setLatestDownloadDestination.
    	String downloadDirectoryKey   	= "patchpro.download.directory";
    	String downloadDirectoryValue 	= "/var/spool/pkg/patchpro";
    	String downloadDirectory		= properties.getProperty(downloadDirectoryKey, 
								 downloadDirectoryValue);
    	this.latestDownloadDestination 	= new File(downloadDirectory);
    }

    /**
     * Creates the patch interpreter from <code>Host</code>.
     **/
    public void createInterpreter() {
	// Uses the current host, so call it after the host is set.
	interpreter = new HostSpecificInterpreter(this.host);
    }

    /**
     * Creates the patch database builder.
     **/
    public void createPatchDBBuilder() {
	// The class name is read from properties, so they must be set first; the constructor and
	// readObject both ensure this.
	String dbBuilderClassname = properties.getProperty("patchpro.database.builder");

	try {
		// The named class needs a no-arg constructor the caller can reach, and the instance must
		// be a PatchDBBuilder or the cast throws.
		dbBuilder = (PatchDBBuilder) Class.forName(dbBuilderClassname).newInstance();
	} catch (Throwable e) {
	    // Any failure, such as a missing property, unknown class or failed cast, is logged and
	    // recorded as a session error instead of thrown; dbBuilder keeps its previous value.
	    log.printStackTrace(this,2, e);
	    addPatchProException(e);
		
	}
    }

    /**
     * Set the exceptions for the current session.
     **/
    public void setPatchProExceptions(Collection errors) {
	// Appends rather than replaces and, unlike addPatchProException, does not skip duplicates; an
	// empty collection leaves errorDetected as it was.
	exceptionRepository.addAll(errors);
	if (errors.size() > 0) {
	    errorDetected = true;
	}
    }

    /**
     * Add an exception for the current session.
     **/
    public void addPatchProException(Throwable t) {
	// A throwable already stored (by equals) is not added twice, but the error flag is set either
	// way.
	if ( !(exceptionRepository.contains(t)) ) {
	    exceptionRepository.add(t);
	}
	errorDetected = true;
    }


    /**
     * The next createProperties call overwrites this value.
     */
    public void setLatestDownloadDestination(File destination) {
	this.latestDownloadDestination	= destination;
    }

    /**
     * Only the list the getter returns changes; addPatchRequired keeps adding to
     * patchesRequiredImpl.
     */
    public void setPatchesRequired(PatchList patches) {
	this.patchesRequired		= patches;
	patchListSetExternally = true;
    }

    public void addToPatchList(int listID, Patch patch, String error) {
	switch(listID) {
	case PATCHES_REQUIRED:
	    // An empty error adds the patch through addAndSelectIPatch; any other text is stored with
	    // the patch through addIPatch. A null error throws NullPointerException here.
	    if (error.length() == 0) {
		addPatchRequired(patch);
	    } else {
		addPatchRequired(patch, error);
	    }
	    break;
	case PATCHES_CORRUPT_ON_DOWNLOAD:
	    addPatchCorruptOnDownload(patch, error);
	    break;
	case PATCHES_UNAVAILABLE:
	    addPatchUnavailable(patch, error);
	    break;
	// These outcome lists take no error text, so error is ignored for them.
	case PATCHES_ALREADY_PRESENT:
	    addPatchAlreadyPresent(patch);
	    break;
	case PATCHES_DOWNLOADED:
	    addPatchDownloaded(patch);
	    break;
	case PATCHES_CORRUPT_ON_INSTALL:
	    addPatchCorruptOnInstall(patch, error);
	    break;
	case PATCHES_WITH_BAD_PROPERTIES:
	    addPatchWithBadProperties(patch, error);
	    break;
	case PATCHES_FAILING_INSTALL:
	    addPatchFailingInstall(patch, error);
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
	// Ids outside 1 to 11 fall through with no effect.
	default:
	}
    }

     /**
      * The combined ids 12 to 16 yield a list built anew on every call.
      */
     public PatchList getPatchList(int listID) {
	PatchList patchList;
	
	switch(listID) {
	case PATCHES_REQUIRED:
	    patchList = getPatchesRequired();
	    break;
	case PATCHES_CORRUPT_ON_DOWNLOAD:
	    patchList = getPatchesCorruptOnDownload();
	    break;
	case PATCHES_UNAVAILABLE:
	    patchList = getPatchesUnavailable();
	    break;
	case PATCHES_ALREADY_PRESENT:
	    patchList = getPatchesAlreadyPresent();
	    break;
	case PATCHES_DOWNLOADED:
	    patchList = getPatchesDownloaded();
	    break;
	case PATCHES_CORRUPT_ON_INSTALL:
	    patchList = getPatchesCorruptOnInstall();
	    break;
	case PATCHES_WITH_BAD_PROPERTIES:
	    patchList = getPatchesWithBadProperties();
	    break;
	case PATCHES_FAILING_INSTALL:
	    patchList = getPatchesFailingInstall();
	    break;
	case PATCHES_INSTALLED:
	    patchList = getPatchesInstalled();
	    break;
	case PATCHES_SEQUESTERED:
	    patchList = getPatchesSequestered();
	    break;
	case PATCHES_DEFERRED:
	    patchList = getPatchesDeferred();
	    break;
	case PATCHES_NOT_DOWNLOADED:
	    patchList = getPatchesNotDownloaded();
	    break;
	case PATCHES_ACQUIRED:
	    patchList = getPatchesAcquired();
	    break;
	case PATCHES_NOT_INSTALLED:
	    patchList = getPatchesNotInstalled();
	    break;
	case PATCHES_ADDRESSED_IN_DOWNLOAD:
	    patchList = getPatchesAddressedInDownload();
	    break;
	case PATCHES_ADDRESSED_IN_INSTALL:
	    patchList = getPatchesAddressedInInstall();
	    break;
	default:
	    // Unlike addToPatchList, which ignores unknown ids, this throws, including for
	    // PATCHES_NONE.
	    throw new IndexOutOfBoundsException("Recieved "+listID);
	}
	return patchList;
    }
	


    public void addPatchRequired(Patch patch) {

	IPatch iPatch = new IPatch(patch);
	// Writes to the internal list even when setPatchesRequired has pointed the getter at another
	// list.
	patchesRequiredImpl.addAndSelectIPatch(iPatch);
	log.println(this, 7, "Added patch "+patch.getPatchID().getPatchID()+" to the required list.");

    }

    public void addPatchRequired(Patch patch, String errString) {
	IPatch iPatch = new IPatch(patch);
	iPatch.setError(errString);
	patchesRequiredImpl.addIPatch(iPatch);
	log.println(this, 7,"Added patch "+patch.getPatchID().getPatchID()+" to the required list. ErrString: "+errString);

    }

    public void addPatchCorruptOnDownload(Patch patch, String errString) {
	IPatch iPatch = new IPatch(patch);
	iPatch.setError(errString);
	// Both overloads end here, so the list is created lazily in one place.
	addPatchCorruptOnDownload(iPatch);
    }

    public void addPatchCorruptOnDownload(IPatch iPatch) {
	if (patchesCorruptOnDownload == null) {
	    patchesCorruptOnDownload = new PatchListImpl();
	}
	patchesCorruptOnDownload.addIPatch(iPatch);
	log.println(this, 7,"Added patch "+iPatch.getPatchID().getPatchID()+" to the corrupt-on-download list. ErrString: "+(iPatch.hasError() ? iPatch.getError() : ""));
    }

    public void setPatchesUnavailable(PatchList patches, String errString){
	// Replaces any earlier unavailable list before copying, so only these patches remain
	// afterwards.
	patchesUnavailable = new PatchListImpl();
	addPatchesUnavailable(patches, errString);
    }

    public void addPatchesUnavailable(PatchList patches, String errString){
	// The size is read once; when getPatchAt throws for an index, that patch is logged and skipped
	// and the loop goes on.
	int patchesCount = patches.size();
	for (int i=0; i < patchesCount; i++) {
	    try {
		addPatchUnavailable(patches.getPatchAt(i), errString);
	    } catch (NoSuchPatchException e) {
		log.println(this, 5, "Skipping a patch with "+e.getMessage());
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
	log.println(this, 7,"Added patch "+iPatch.getPatchID().getPatchID()+" to the unavailable list.");
    }

        public void addPatchAlreadyPresent(IPatch patch) {
	    if (patchesAlreadyPresent == null) {
		patchesAlreadyPresent = new PatchListImpl();
	    }
	    patchesAlreadyPresent.addIPatch(patch);
	    log.println(this, 7,"Added patch "+patch.getPatchID().getPatchID()+" to the already present list. ErrString: "+(patch.hasError() ? patch.getError() : ""));
	}


    public void addPatchAlreadyPresent(Patch patch) {
	this.addPatchAlreadyPresent(new IPatch(patch));
    }


	/**
	 * @param patchID the ID of the downloaded patch
	 * @throws MalformedPatchException, if patchID is bad
	 */
	public void addPatchDownloaded(String patchID) throws MalformedPatchException {
		// Builds a patch from the ID alone with the shared genPatchInfo; a malformed ID throws
		// before any list changes.
		this.addPatchDownloaded(new PatchImpl(genPatchInfo, new PatchID(patchID)));
	}
    public void addPatchDownloaded(Patch patch) {
	if (patchesDownloaded == null) {
	    patchesDownloaded = new PatchListImpl();
	}
	IPatch iPatch = new IPatch(patch);
	patchesDownloaded.addIPatch(iPatch);
	log.println(this, 7,"Added patch "+patch.getPatchID().getPatchID()+" to the downloaded list.");
    }

    public void addPatchCorruptOnInstall(Patch patch, String errString) {
	if (patchesCorruptOnInstall == null) {
	    patchesCorruptOnInstall = new PatchListImpl();
	}
	IPatch iPatch = new IPatch(patch);
	iPatch.setError(errString);
	patchesCorruptOnInstall.addIPatch(iPatch);
	// Moves the patch: after adding it here, it is removed from the downloaded list, matched by
	// removeIPatch against this new wrapper.
	if (patchesDownloaded != null) {
	    patchesDownloaded.removeIPatch(iPatch);
	}
	log.println(this, 7,"Added patch "+patch.getPatchID().getPatchID()+" to the corrupt-on-install list. ErrString: "+errString);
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
	log.println(this, 7, "Added patch "+iPatch.getPatchID().getPatchID()+" to the bad properties list. ErrString: "+(iPatch.hasError() ? iPatch.getError() : ""));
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
	log.println(this, 7,"Added patch "+iPatch.getPatchID().getPatchID()+" to the failed install list. ErrString: "+(iPatch.hasError() ? iPatch.getError() : ""));
    }

    public void addPatchInstalled(Patch patch) {
	if (patchesInstalled == null) {
	    patchesInstalled = new PatchListImpl();
	}
	IPatch iPatch = new IPatch(patch);
	patchesInstalled.addIPatch(iPatch);
	log.println(this, 7,"Added installed patch "+patch.getPatchID().getPatchID()+" to the installed list.");
    }

    public void addPatchSequestered(Patch patch) {
	if (patchesSequestered == null) {
	    patchesSequestered = new PatchListImpl();
	}
	IPatch iPatch = new IPatch(patch);
	patchesSequestered.addIPatch(iPatch);
	log.println(this, 7,"Added sequestered patch "+patch.getPatchID().getPatchID()+" to the sequestered list.");
    }

    public void addPatchDeferred(Patch patch) {
	if (patchesDeferred == null) {
	    patchesDeferred = new PatchListImpl();
	}
	IPatch iPatch = new IPatch(patch);
	patchesDeferred.addIPatch(iPatch);
	log.println(this, 7,"Added deferred patch "+patch.getPatchID().getPatchID()+" to the deferred list.");
    }

    /**
     * No clear method resets this list, so entries build up across sessions.
     */
    public void addPatchToRemove(IPatch iPatch) {
	if (patchesToRemove == null) {
	    patchesToRemove = new PatchListImpl();
	}
	patchesToRemove.addIPatch(iPatch);
	log.println(this, 7,"Added patch "+iPatch.getPatchID().getPatchID()+" to the remove list.");
    }
    
    public void setPatchDB(PatchDB patchDB) {
    	db = patchDB;
    }

    public void setIgnoreStatus(boolean ignoreFlag) {
	this.ignoreStatus = ignoreFlag;
    }
	
    public File getLatestDownloadDestination() {
	return latestDownloadDestination;
    }

    public HostSpecificInterpreter getInterpreter() {
	return interpreter;
    }

    public PatchList getPatchesRequired() {
	return returnPatchList(patchesRequired);
    }

    public PatchList getPatchesCorruptOnDownload() {
	return returnPatchList(patchesCorruptOnDownload);
    }

    public PatchList getPatchesUnavailable() {
	return returnPatchList(patchesUnavailable);
    }

    public PatchList getPatchesAlreadyPresent() {
	return returnPatchList(patchesAlreadyPresent);
    }

    public PatchList getPatchesDownloaded() {
	return returnPatchList(patchesDownloaded);
    }

    public PatchList getPatchesCorruptOnInstall() {
	return returnPatchList(patchesCorruptOnInstall);
    }

    public PatchList getPatchesWithBadProperties() {
	return returnPatchList(patchesWithBadProperties);
    }

    public PatchList getPatchesFailingInstall() {
	return returnPatchList(patchesFailingInstall);
    }

    public PatchList getPatchesInstalled() {
	return returnPatchList(patchesInstalled);
    }

    public PatchList getPatchesSequestered() {
	return returnPatchList(patchesSequestered);
    }

    public PatchList getPatchesDeferred() {
	return returnPatchList(patchesDeferred);
    }

    /**
     * Throws NoResultException when no patch was added to be removed.
     */
    public PatchList getPatchesToRemove() throws NoResultException {
	// Throws where the other getters would return an empty list.
	if (patchesToRemove == null) {
	    throw new NoResultException("No patches to remove.");
	}
	return patchesToRemove;
    }

    private PatchList returnPatchList(PatchList listToGet) {
	if (listToGet == null) {
	    // The empty list is new on each call and not stored, so adding to it does not reach the
	    // session.
	    return new PatchListImpl();
	} else {
	    return listToGet;
	}
    }

    /**
     * For example, two corrupt and three unavailable patches give a new list merging both, corrupt
     * ones first; adding to or removing from the result leaves the session lists unchanged.
     */
    public PatchList getPatchesNotDownloaded() {
	PatchListImpl result = new PatchListImpl();
	if (patchesCorruptOnDownload != null) {
	    result.merge(patchesCorruptOnDownload);
	}
	if (patchesUnavailable != null) {
	    result.merge(patchesUnavailable);
	}
	return result;
    }

    /**
     * Merges already present then downloaded, so it covers every patch that reached the host
     * either way.
     */
    public PatchList getPatchesAcquired() {
	PatchListImpl result = new PatchListImpl();
	if (patchesAlreadyPresent != null) {
	    result.merge(patchesAlreadyPresent);
	}
	if (patchesDownloaded != null) {
	    result.merge(patchesDownloaded);
	}
	return result;
    }

    public PatchList getPatchesNotInstalled() {
	PatchListImpl result = new PatchListImpl();
	if (patchesCorruptOnInstall != null) {
	    result.merge(patchesCorruptOnInstall);
	}
	if (patchesWithBadProperties != null) {
	    result.merge(patchesWithBadProperties);
	}
	if (patchesFailingInstall != null) {
	    result.merge(patchesFailingInstall);
	}
	return result;
    }

    /**
     * The lists of getPatchesNotDownloaded followed by those of getPatchesAcquired, merged in that
     * order.
     */
    public PatchList getPatchesAddressedInDownload() {
	PatchListImpl result = new PatchListImpl();
	if (patchesCorruptOnDownload != null) {
	    result.merge(patchesCorruptOnDownload);
	}
	if (patchesUnavailable != null) {
	    result.merge(patchesUnavailable);
	}
	if (patchesAlreadyPresent != null) {
	    result.merge(patchesAlreadyPresent);
	}
	if (patchesDownloaded != null) {
	    result.merge(patchesDownloaded);
	}
	return result;
    }

    /**
     * The three lists of getPatchesNotInstalled, then installed, sequestered and deferred.
     */
    public PatchList getPatchesAddressedInInstall() {
	PatchListImpl result = new PatchListImpl();
	if (patchesCorruptOnInstall != null) {
	    result.merge(patchesCorruptOnInstall);
	}
	if (patchesWithBadProperties != null) {
	    result.merge(patchesWithBadProperties);
	}
	if (patchesFailingInstall != null) {
	    result.merge(patchesFailingInstall);
	}
	if (patchesInstalled != null) {
	    result.merge(patchesInstalled);
	}
	if (patchesSequestered != null) {
	    result.merge(patchesSequestered);
	}
	if (patchesDeferred != null) {
	    result.merge(patchesDeferred);
	}
	return result;
    }

    public PatchProProperties getProperties() {
    	return properties;
    }

    public PatchDBBuilder getPatchDBBuilder() {
    	return this.dbBuilder;
    }

    public PatchDB getPatchDB() {
    	return this.db;
    }

    public boolean getIgnoreStatus() {
	return this.ignoreStatus;
    }

    /**
     * Returns the live collection, so later additions show through it until clearSessionErrors
     * assigns a new one.
     */
    public Collection getPatchProExceptions() {
	return this.exceptionRepository;
    }
 
    public boolean hasErrors() {
	return errorDetected;
    }

    /**
     * Rebuilds the transient state in order: the log, then properties, then the DB builder, which
     * needs properties, then the interpreter, which needs host. Stream and class errors are
     * thrown as IOException; other exceptions are printed and swallowed.
     */
    private void readObject(ObjectInputStream iStream) throws IOException {
	try {
	    iStream.defaultReadObject();
	    this.log = PatchProLog.getInstance();
	    // Reset so createProperties again fetches host-specific properties for an associate host,
	    // since the stored ones were not serialized.
	    propertiesAreDefault = true;
	    createProperties();
	    createPatchDBBuilder();
	    if (host != null) {
		createInterpreter();
	    }

	} catch (ClassNotFoundException cnfe) {
	    cnfe.printStackTrace();
	    throw new IOException(cnfe.toString());
	} catch (IOException ioe) {
	    // Rethrown unchanged so the generic handler below does not swallow it.
	    throw ioe;
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
	
}
