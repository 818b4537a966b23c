package com.sun.patchpro.util;

import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.database.FirmwareImageAuditRecord;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.manipulators.InstallerEvent;
import com.sun.patchpro.manipulators.Manipulable;
import com.sun.patchpro.manipulators.Manipulator;
import com.sun.patchpro.manipulators.ManipulatorEvent;
import com.sun.patchpro.manipulators.ManipulatorListener;
import com.sun.patchpro.manipulators.NoManipulatorException;
import com.sun.patchpro.manipulators.PatchRemoveFailedException;
import com.sun.patchpro.manipulators.Removable;
import com.sun.patchpro.manipulators.RemoveFailedException;
import com.sun.patchpro.manipulators.RemoverEvent;
import com.sun.patchpro.manipulators.VerifierEvent;
import com.sun.patchpro.model.InvalidPatchTypeException;
import com.sun.patchpro.model.NoBackoutDataException;
import com.sun.patchpro.model.NonRootUserException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.PatchRemoveException;
import com.sun.patchpro.model.SunOSPkgaddAccessException;
import com.sun.patchpro.model.UndoLastSessionEvent;
import com.sun.patchpro.model.UndoLastSessionListener;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchContents;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * This class deals with the bundle remove loop.
 */

public final class PatchBundleRemover implements ManipulatorListener {

    //
    // Some internally useful constants.
    //
    static final String EMPTY_PATCH_LIST = "Empty patch list.";
    public static final String FAIL_TO_REMOVE = "Failed to backout a patch.";
    public static final String FAIL_TO_AUDIT = "Failed to record the patch removal in audit record.";
    static final String INTERNAL_SYSTEM_DATA_NOT_VALID = "Internal system data is not valid.";
    static final String INVALID_ARGUMENT_LIST = "Invalid argument list.";
    static final String INVALID_HOST = "Invalid host.";
    static final String INVALID_PATCH_TYPE = "Cannot determine patch type.";
    static final String NO_REMOVAL_ALLOWED = "Policy does not allow removal of patches.";
    
    public static final String NON_REMOVABLE_PATCH_TYPE = "Cannot find a method for removing this patch.";
    public static final String BLOCKED_PATCH = "Patch is blocked.";
    public static final String PATCHRM_PATCH_NOT_APPLIED = "Patch is not present.";
    public static final String PATCHRM_NON_ROOT_UID = "Not allowed to backout patches as non-root user.";
    public static final String PATCHRM_PKGADD_NOT_FOUND = "Not able to access /usr/sbin/pkgadd.";
    public static final String PATCHRM_NO_BACKOUT_DATA = "No backout data was retained for this patch.";
    public static final String PROBLEM_REMOVING_PATCH = "Problem backing out the patch.";
    
    private PatchPro model;
    private boolean smpatch;
    boolean thisPatchRemoveDone = false;
    boolean thisPatchRemoveFailed = false;
    boolean debug = false;
    int numberOfPatchesToRemove = 0;
    int numberOfPatchesProcessed = 0;
    boolean bundleFailed = false;

    LocalizedMessages msgcat;
    PatchListImpl removedList;
    PatchListImpl failedRemoveList;
    PatchProLog log;
    AuditManager auditManager;
    PatchProProperties properties;
    Vector listeners;
    Vector exceptionRepository;
    SessionData sessionData;

    private boolean warnedNoRemove = false;
    private File sourceDirectory;
    private File backoutDirectory;

    //
    // Set when the override level is "force".
    //
    private boolean force = false;

    //
    // Set when the override level is "permissive".
    //
    private boolean permissive = false;

    public PatchBundleRemover(PatchPro model) {
	properties = PatchProProperties.getInstance();
	auditManager = AuditManager.getInstance();
	msgcat = new LocalizedMessages(properties.getLocale());

	String override = properties.getProperty("patchpro.override.level", "standard");
	if (override.equals("force")) {
	    force = true;
	} else if (override.equals("permissive")) {
	    permissive = true;
	}

	debug = (properties.getProperty("patchpro.patch.install.debug", "false").equals("true"));

	auditManager = AuditManager.getInstance();
	log = PatchProLog.getInstance();
	this.model = model;
	listeners = new Vector();
    }

    protected void initialize(Host host) {
	//
	// This implementation relies on session data.
	//
	sessionData = host.getSessionData();
	exceptionRepository = (Vector) sessionData.getPatchProExceptions();
    }

    //
    // Add an Undo-last-session listener.
    //
    public void addListener(UndoLastSessionListener ul) {
	synchronized (listeners) {
	    listeners.addElement(ul);
	}
    }

    //
    // Remove an Undo-last-session listener.
    //
    public void removeListener(UndoLastSessionListener ul) {
	synchronized (listeners) {
	    listeners.removeElement(ul);
	}
    }

    //
    // Give user feedback but don't actually remove anything.
    // It is the responsibility of this code to compute which patches
    // to select by default. 
    //
    public PatchList testUndoLast(Host host, Host otherHost, PatchList patchList, SignatureValidationUtil svu) {

	//
	// If there is an other host (an associate host), use it.
	//
	Host remoteHost;
	if (otherHost == null) {
	    remoteHost = host;
	} else {
	    remoteHost = otherHost;
	}

	int i = 0;
	try {
	    // A host with nothing to remove comes with a null list and is only checked.
	    int n = (patchList == null) ? 0 : patchList.size();
	    Manipulable manipulator = null;
	    Patch patch = null;

	    //
	    // Iterate over the whole list.
	    //
	    for (i = 0; i < n; i++) {

			//
			// Does this patch (at this point in the list) already have 
			// an error set?
			//
			if (patchList.hasErrorAt(i)) {
				continue;
			}

			patch = patchList.getPatchAt(i);
			PatchContents pc = patch.getPatchContents();

			// Always null here; the manipulator is looked up without directory contents.
			Enumeration patchDirContents = null;

	   		try {
				manipulator = pc.getManipulator(host, otherHost, patchDirContents, svu);

				// Only strategies 5 to 10 change the list; 5 selects, 6 to 8 deselect, and 9 and
				// 10 record the manipulator's problem and are selected only under the "force"
				// override. Any other strategy leaves the existing selection as it was.
				switch (manipulator.getRemoveStrategy(model.isInteractive())) {

					case 5:
			   			patchList.setSelectionStatus(i, true);
						break;

					case 6:
			   			patchList.setSelectionStatus(i, false);
						break;

					case 7:
			   			patchList.setSelectionStatus(i, false);
						break;

					case 8:
			   			patchList.setSelectionStatus(i, false);
						break;
						
					case 9:
						//
						// Only selected when forced; the problem is recorded.
						//
						if (force) {
				   			patchList.setSelectionStatus(i, true);
						} else {
				   			patchList.setSelectionStatus(i, false);
						}
			   			patchList.setErrorAt(i, manipulator.getProblem());
						break;

					case 10:
						//
						// Only selected when forced; the problem is recorded.
						//
						if (force) {
				   			patchList.setSelectionStatus(i, true);
						} else {
				   			patchList.setSelectionStatus(i, false);
						}
			   			patchList.setErrorAt(i, manipulator.getProblem());
						break;

					default:
						break;
				}
				
			} catch (NoManipulatorException nme) {
			   	patchList.setSelectionStatus(i, false);
				Object[] args = { patch.getPatchID().getPatchID() };
				patchList.setErrorAt(i, msgcat.getMessage("PatchBundleRemover.NO_MANIPULATOR", args, "\nNo method for backing out the patch " + args[0] + "."));
			}
		}

    	} catch (NoSuchPatchException nspe) {
	    // Reaching the end of the list through the exception ends the scan; entries already
	    // processed keep their new status and the list is still returned.
	    log.println(this, 4, "Rolled off the end of the patch list for " + remoteHost.getAddress() + " at " + i);
		}
	return patchList;
    }

    //
    // Back out the selected patches and drop the unselected ones from the audit record.
    //
    public PatchList undoLast(Host host, Host otherHost, PatchList patchList, SignatureValidationUtil svu) {
	// The smpatch flag is read again on each call; it chooses which message and remedy keys
	// recordRemoveFailedException uses for an unknown reason code.
	smpatch = (properties.getProperty("smpatch.request", "false").equals("true"));

	Manipulable manipulator = null;

	// An empty or null list still sends the done event, so listeners are not left waiting.
	if (patchList == null || patchList.size() <= 0) {
	    //
	    // Nothing to do.
	    //
	    dispatchDoneEvent();
	    log.println(this, 4, EMPTY_PATCH_LIST); 
	    return patchList;
	}

	// Only a failed event is sent for a null host, with no done event.
	if (host == null) {
	    dispatchFailedEvent(PatchProLog.createMessage(3, msgcat.getMessage("PatchBundleRemover.INVALID_HOST", INVALID_HOST)));
	    log.println(this, 3, INVALID_HOST);
	    return patchList;
	}

	PatchList removerPatchList = patchList;
	numberOfPatchesToRemove = removerPatchList.size();
	log.println(this, 7,"Number of patches to process: " + numberOfPatchesToRemove);
	if (debug) {
	    System.out.println("Number of patches to process: " + numberOfPatchesToRemove);
	}

	//
	// Iterate over the whole list.
	//
	Patch thisPatch = null;
	Removable removable = null;
	
	Host remoteHost;
	if (otherHost == null) {
	    remoteHost = host;
	} else {
	    remoteHost = otherHost;
	}
	
	
	// The loop runs over the size taken at the start; a NoSuchPatchException for an index is
	// logged and the loop goes on with the next index.
	for (int index = 0; index < numberOfPatchesToRemove; ++index) {
	    AuditRecord airRecord = null;
	    try {
		thisPatch = removerPatchList.getPatchAt(index);
		//
		// Selected == get going.
		//
		if (patchList.getSelectionStatus(index) == true) {

		    if (debug) {
			System.out.println("Removing " + thisPatch.getPatchID().getPatchID());
		    } 
			
		    log.println(this, 7, "Dealing with patch: " + thisPatch.getPatchID().getPatchID());

		    manipulator = thisPatch.getPatchContents().getManipulator(host, otherHost, null, svu);
		    removePatch(smpatch, manipulator, remoteHost);

		// 
		// Not selected == don't muck about with files, but
		// do remove the patch from the AIR.
		//
		} else {

		    if (debug) {
			System.out.println("PatchBundleRemover: undoLast(): patchList.getSelectionStatus(index) == false");
		    }

		    // A missing audit record leaves airRecord null, which skips the firmware check below.
		    try {
			airRecord = auditManager.getInstalledPatchAuditRecord(thisPatch.getPatchID());
		    } catch (NoSuchPatchException nspe) {

		    }

		    //
		    // If it's a fw image patch, check for an oldPatchID.
		    //
		    if ((airRecord instanceof FirmwareImageAuditRecord) && 
			((FirmwareImageAuditRecord)airRecord).getOldPatchID() == null) {
			System.out.println("Patch " + thisPatch.getPatchID().getPatchID() + " cannot " + " be backed out since the old patch that is " + "required ");
			System.out.println("to back it out cannot be found.");
		    }
			
		    //
		    // Remove the patch record from the AIR.
		    //
		    try {
			// Unselected patches keep their files but still lose their audit record; audit
			// failures are ignored.
			auditManager.removeConfirm(thisPatch, remoteHost);
		    } catch (AuditTransactionException ate) {
		    }

		}
	    
	    } catch (RemoveFailedException rfe) {

		//
		// If forced, remove the patch record anyway.
		//
		if (force) {
		    try {
			auditManager.removeConfirm(thisPatch, remoteHost);
		    } catch (AuditTransactionException ate) {
		    }
		}
	    } catch (NoSuchPatchException nspe) {
		//
		// There's no patch in the iterator. It's all over but the swabbing.
		//
		log.println(this, 4, "Rolled off the end of the patch list for " + remoteHost.getAddress() + " at " + index);
	    } catch (NoManipulatorException nme) {
		//
		// There's no manipulator. Skip the patch.
		//
	    } finally {
		// removable is never assigned in this method, so this cleanup never runs; removePatch
		// detaches its own listener.
		if (removable != null) {
		    removable.removeListener(this);
		}
	    }
	}

	log.println(this, 7,"PatchBundleRemover: Done with all patches.");
	dispatchProgressEvent();
	dispatchDoneEvent();
	PatchList finishedPatchList = null;
	try {
	    // The result is the session's required-patch list, not the list passed in; any failure
	    // reading it gives an empty list.
	    finishedPatchList = sessionData.getPatchesRequired();
	} catch (Exception e) {
	    finishedPatchList = new PatchListImpl();
	}
	
	return finishedPatchList;

    }
    
    //
    // Mark the rest of the list, from the given index on, with the given error,
    // select each patch and remove its audit record.
    //
    public void errorRemainingPatchList(PatchList pl, int thisPatchIndex, String selectedError, Host remoteHost) {
	  
	int n = pl.size();
	try {
	    // Starting at thisPatchIndex, e.g. 3 on a list of 5 marks entries 3 and 4; a
	    // NoSuchPatchException from getPatchAt stops the loop quietly.
	    for (int i = thisPatchIndex; i < n; ++i) {
		pl.setErrorAt(i, selectedError);
		// Every remaining patch is selected and its audit record removed; the instance-wide
		// force flag is left as the override level set it.
		boolean yetMore = true;
			
		if (yetMore) {
		    pl.setSelectionStatus(i, true);
		    try {
			auditManager.removeConfirm(pl.getPatchAt(i), remoteHost);
		    } catch (AuditTransactionException ate) {
		    }
		} else {
		    pl.setSelectionStatus(i, false);
		}
	    }
	} catch (NoSuchPatchException nspe) {
	}
    }

    //
    // Returns the exception repository of the session.
    //
    public Collection getPatchProExceptions() {
	return exceptionRepository;
    }

	//
	// Percentage of patches processed; falls back to 100 if no Percentage can be made.
	//
	public Percentage removeProgress() {
		// With nothing to remove, the progress counts as complete.
		float n = 100.0F;
		Percentage result = null;

		if (numberOfPatchesToRemove != 0) {
			// Integer counts are cast to float so the division is not truncated; e.g. 3 of 8 gives
			// 37.5, which is cut to 37. numberOfPatchesProcessed is never increased here, so the
			// value stays 0 once there are patches to remove.
			n = (((float) numberOfPatchesProcessed / (float) numberOfPatchesToRemove) * 100.0F);
		}

		try {
			result = new Percentage((int) n);
		} catch (Exception e) {
			log.println(this, 4, "PatchBundleRemover.getPatchRemoveProgress(): Unable to create a Percentage from " + n + ".");
			result = new Percentage((int) 100);
		}
		
		return result;
	}

    private void dispatchProgressEvent() {
	UndoLastSessionListener ul = null;
	// Listeners are called while the list lock is held, so a listener that adds or removes itself
	// from a callback on another thread would block.
	synchronized (listeners) {
	    for (int ii = 0; ii < listeners.size(); ii++) {
		ul = (UndoLastSessionListener) (listeners.elementAt(ii));
		ul.undoLastSessionProgress(new UndoLastSessionEvent(this));
	    }
	}
    }

    private void dispatchDoneEvent() {
	UndoLastSessionListener ul = null;
	synchronized (listeners) {
	    for (int ii = 0; ii < listeners.size(); ii++) {
		ul = (UndoLastSessionListener) (listeners.elementAt(ii));
		ul.undoLastSessionDone(new UndoLastSessionEvent(this));
	    }
	}
    }

    //
    // Tell the listeners that the backout failed, and why.
    //
    private void dispatchFailedEvent(String s) {
	UndoLastSessionListener ul = null;
	synchronized (listeners) {
	    for (int ii = 0; ii < listeners.size(); ii++) {
		ul = (UndoLastSessionListener) (listeners.elementAt(ii));
		ul.undoLastSessionFailed(new UndoLastSessionEvent(this, s));
	    }
	}
    }

    //
    // Add the patch to the given session patch list(s).
    //
    private void addToPatchList(int id, Patch patch, String msg) {
	sessionData.addToPatchList(id, patch, msg);
    }

    private void addToPatchList(int id1, int id2, Patch patch, String msg) {
	sessionData.addToPatchList(id1, patch, msg);
	sessionData.addToPatchList(id2, patch, msg);
    }

    //
    // Do we allow a particular mix of patch types?
    //
    private boolean allPatchTypesAreAllowed(Vector patchv, Vector goodlist) {

	// Returns false on the first patch type not found in goodlist; an empty patchv gives true.
	boolean goooood = true;

	for (int i = 0; i < patchv.size(); i++) {
	    if (goodlist.contains(patchv.elementAt(i)) == false) {
		goooood = false;
		break;
	    }
	}

	return goooood;
    }

    //
    // Remove a single patch, check for success, and return.
    //
    private void removePatch(boolean visual, Manipulable mbl, Host host) throws RemoveFailedException {
	String patchId = null;
	Patch thisPatch = null;
	Removable removable = null;

	thisPatch = mbl.getPatch();
	// Both flags are shared with the listener callbacks and must be cleared before each remover
	// starts, or a previous patch's result would end the wait at once.
	thisPatchRemoveDone = false;
	thisPatchRemoveFailed = false;
	
	try {
	    //
	    // Run the removable, digest the exit code.
	    //
	    if (visual) {
		System.out.println(msgcat.getMessage("remove_patch", "Removing patch") + " " + thisPatch.getPatchID().getPatchID() + " ...");
	    }

	    //
	    // Start a remover and block until it finishes.
	    //
	    removable = mbl.getRemover();
	    // The listener is added after the thread is built but before it is started, so no done or
	    // failed event can be missed.
	    Thread removerThread = new Thread(removable);
	    removable.addListener(this);
	    removerThread.start();
	    // The remover runs on its own thread and reports through the
	    // manipulatorDone/manipulatorFailed callbacks, which set thisPatchRemoveDone; this loop
	    // polls it once a second and has no timeout, so a remover that never signals blocks the
	    // whole bundle.
	    while (thisPatchRemoveDone == false) {
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException ie) {

		}
	    }
	    removable.removeListener(this);
	    if (removerThread != null) {
		try {
		    // The join comes after the done flag is set, so the remover's failure and state are
		    // final before getFailure() is read.
		    removerThread.join();
		} catch (InterruptedException ie) {

		}
	    }

	    //
	    // If the remover failed, raise its failure message.
	    //
	    if (thisPatchRemoveFailed) { 
		// A failure raised here is caught by the RemoveFailedException handler below, so
		// removePatch never passes it on to undoLast even though the signature declares it.
		throw new PatchRemoveFailedException(removable.getFailure().getMessage());
	    }

	    //
	    // Report the backout when it wasn't announced beforehand.
	    //
	    if (visual == false) {
		Object[] args = { thisPatch.getPatchID().getPatchID() };
		System.out.println(msgcat.getMessage("PatchBundleRemover.backed_out", args, "\n" + args[0] + " has been backed out."));
	    }
	    //
	    // Now update the audit record.
	    //
	    patchId = thisPatch.getPatchID().getPatchID();
	    log.println(this, 7, "Just invoked removePatch for: "+patchId);
	    sessionData.addToPatchList(9, thisPatch, "");
	    // The audit record is only touched after the remover succeeded; an
	    // AuditTransactionException here is logged and dispatched, and the patch stays in session
	    // list 9.
	    auditManager.removeConfirm(thisPatch, host);

	    //
	    // For an associate host, also remove the patch's packages on the primary.
	    //
	    if (host.isAssociate()) {
		try {
		    deletePkgOfAssociatePatchOnPrimaryHost(patchId);
		} catch (InteractiveSessionException ise) {
		    log.println(this, 1, "Failed to backout a patch. " + patchId);
		    dispatchFailedEvent(PatchProLog.createMessage(1,
						       msgcat.getMessage("PatchBundleRemover.FAIL_TO_REMOVE", 
									 FAIL_TO_REMOVE) + " " + patchId));
		    log.printStackTrace(this, 7, ise);
		}
	    }
	} catch (RemoveFailedException rfe) {
	    //
	    // Record the failure in the session lists.
	    //
	    recordRemoveFailedException(rfe, thisPatch);

	    if (rfe instanceof PatchRemoveFailedException) {
		log.println(this, 1, "Failed to backout a patch. " + 
			    thisPatch.getPatchID().getPatchID() + 
			    "\n\npatchadd utility failed. " + 
			    "Reason code :" + ((PatchRemoveFailedException) rfe).getReasonCode() + "\n" + 
			    ((PatchRemoveFailedException) rfe).getMessage());
	    } else {
		log.println(this, 1, "Failed to backout a patch. " + 
			    thisPatch.getPatchID().getPatchID());
	    }
	    dispatchFailedEvent(PatchProLog.createMessage(1, 
					       msgcat.getMessage("PatchBundleRemover.FAIL_TO_REMOVE", "Fail to remove a patch.") + " " + 
					       thisPatch.getPatchID().getPatchID()));
	    log.printStackTrace(this, 7, rfe);
	} catch (AuditTransactionException ate) {
	    //
	    // The audit record could not be updated.
	    //
	    log.println(this, 1, FAIL_TO_AUDIT + " " +
			thisPatch.getPatchID().getPatchID());
	    dispatchFailedEvent(PatchProLog.createMessage(1, 
					       msgcat.getMessage("PatchBundleRemover.FAIL_TO_AUDIT", "Fail to audit backingout of patch.") +
					       " " + 
					       thisPatch.getPatchID().getPatchID()));
	    log.printStackTrace(this, 7, ate);
	} finally {
	    if (removable != null) {
		removable.removeListener(this);
	    }
	}
    }

    private void handleProblem(Manipulable mbl) {
	handleProblem(mbl, true, 10, new InvalidPatchTypeException("InvalidPatchTypeException",
										"InvalidPatchTypeException.MESSAGE", 
										"InvalidPatchTypeException.REMEDY",
										4),
		      "PatchBundleRemover.INVALID_PATCH_TYPE", INVALID_PATCH_TYPE);
    }
    
    private void handleProblem(boolean onbutton, PatchProException ppe, String msgkey, String logmsg) {
	// A null manipulator only records and dispatches the problem, leaving all patch lists
	// unchanged.
	handleProblem((Manipulator) null, onbutton, -1, ppe, msgkey, logmsg);
    }

    private void handleProblem(Manipulable mbl, boolean onbutton, int id, PatchProException ppe, 
			       String msgkey, String logmsg) {
	
	String thisPardirString = "";
	bundleFailed = true;
	Patch thisPatch = null;

	//
	// If the manipulator isn't null, change the patch list (and sequester in the
	// non-interactive case). If the manipulator is null, only record and dispatch
	// the problem.
	//
	if (mbl != null) {
	    thisPatch = mbl.getPatch();
	    if (thisPatch != null) {
		if (model.isInteractive() == false) {
		    //
		    // A patch for list 10 goes only there; any other list also
		    // gets the patch added to list 10.
		    //
		    if (id == 10) {
			sessionData.addToPatchList(id, thisPatch, msgcat.getMessage(msgkey, "Patch has failed for an unknown reason."));
		    } else {
			addToPatchList(id, 10, thisPatch, msgcat.getMessage(msgkey, "Patch has failed for an unknown reason."));
		    }
		    
		    //
		    // Sequester the broken patch directory; failures are ignored.
		    //
		    try {
			mbl.sequester();
		    } catch (IOException ioe) {
		    }
		} else {
		    //
		    // In the interactive case the patch is not sequestered.
		    //
		    sessionData.addToPatchList(id, thisPatch, msgcat.getMessage(msgkey, "Patch has failed for an unknown reason."));
		}
		thisPardirString = new String(": " + thisPatch.getPatchID().getPatchID());
	    }
	}

	// warnedNoRemove is never set in this class, so every problem is recorded and logged.
	if (warnedNoRemove == false) {
	    //
	    // Get this fault added to the exception repository, and dispatch the
	    // failure event, with some detail.
	    //
	    updateExceptionRepository(ppe);
	    log.println(this, ppe.getSeverity(), logmsg);
	    if (onbutton) {
		dispatchFailedEvent(PatchProLog.createMessage(ppe.getSeverity(), msgcat.getMessage(msgkey, "Patch remove has failed for an unknown reason.") + thisPardirString));
	    }
	}

	return;
    }

    //
    // Remove all the package instances of a patch on the primary.
    //
    protected void deletePkgOfAssociatePatchOnPrimaryHost(String patchID) 
	throws InteractiveSessionException {

	String patchSessionMsg = "";
	//
	// Get all the pkg's associated with the patchID. The tool is set by
	// SunOS.command.get.patch.data, by default "/usr/bin/showrev -p".
	//
	String showrevCmd = properties.getProperty(
			"SunOS.command.get.patch.data",
			"/usr/bin/showrev -p");
	String pipeSyntax = "|";
	//
	// The complete command: "<showrev command> | /usr/bin/grep <patchID>".
	//
	String cmdStr = showrevCmd + " " + pipeSyntax + " " + "/usr/bin/grep "
			+ patchID;

	try {
	    patchSessionMsg = (String)executeCommand(cmdStr).trim();
	} catch (InteractiveSessionException e) {
	    throw new InteractiveSessionException(e.getMessage());
	}

	//
	// Get the Packages section of the line for this patch.
	//
	String patchLineResult = "";
	LineParser lineParser = new LineParser();
	String packageName = "";
	try {
	    // getLine returns null when no line matches, and getTokenBetween then receives null.
	    patchLineResult = this.getLine("Patch: "+patchID, patchSessionMsg);
	    packageName = lineParser.getTokenBetween(patchLineResult,
		    				     "Packages:",
		    				      "");
	} catch (StringIndexOutOfBoundsException e) {
	    // This is an unexpected behavior.
	    log.println(this, 1, e.getMessage());
	    log.printStackTrace(this, 7, e);
	}

	//
	// Some patches may not have any associated packages.
	//
	if (!packageName.equals("")) {
	    //
	    // Remove pkg's only if Packages exist.
	    //
	    StringTokenizer tokens = new StringTokenizer(packageName.trim(), ",");
	    while (tokens.hasMoreElements()) {
	        String pkgName = tokens.nextToken().trim();
		String pkgrmCmd = "";
		//
		// Get the command to remove pkg's, set by
		// SunOS.command.remove.package, by default "/usr/sbin/pkgrm".
		//
		pkgrmCmd = properties.getProperty(
				"SunOS.command.remove.package", 
				"/usr/sbin/pkgrm");
		//
		// Fill the complete command to remove all pkg's,
		// instances and all. "/usr/sbin/pkgrm -n <pkgName>"
		//
		String cmdND = pkgrmCmd + " -n " + pkgName;

		try { 
		    // The first pkgrm failure ends the loop; packages already removed stay removed.
		    executeCommand(cmdND).trim();
		} catch (InteractiveSessionException e) {
		    //
		    // Nested exception.
		    //
		    throw new InteractiveSessionException(e.getMessage());
		}
	    }
	    if (debug) {
		Object[] args = { patchID };
		System.out.println(msgcat.getMessage("PatchBundleRemover.REMOVED_PKG", args,
				"Removed all package instances for the patch " + patchID));
	    }
	}
	return;
    }

    //
    // Get the line that matches the query of the command.
    //
    protected String getLine(String query, String cmdResult) {

        StringTokenizer lines = new StringTokenizer(cmdResult, "\n");
        String aline = null;
        String line = null;

        while (lines.hasMoreTokens()) {
            line = lines.nextToken();
	    // Returns the first line containing the query, or null if none does.
	    if (line.indexOf(query) != -1) {
		aline = line;
		break;
	    }
	}
	return aline;
    }

    //
    //  Executes a command in a separate process and obtains the
    //  results once it stops (when the exit value is set).
    //  Throws an exception on a non-zero exit value.
    //
    private String executeCommand(String cmd) 
            throws InteractiveSessionException {

        String cmdResult = "";
        // Starts as -1, so a command that does not exit within the timeout is treated as a
        // failure.
        int exitValue = -1;
        CommandSession cmdSession = null;
        //
        // A timeout value of 60 minutes.
        //
        int timeout = 60;

        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar exitTime = new GregorianCalendar();

        // The deadline is 60 minutes from now; the exit value is polled each second until then.
        exitTime.add(GregorianCalendar.MINUTE, timeout);

        //
        // Start the whole business.
        //
        cmdSession = new CommandSession();
        cmdSession.start(cmd);

        //
        // Poll for the exit value, sleeping 1000 ms between
        // tries, until it is set or the timeout passes.
        //
        while (now.before(exitTime)) {
            try {
                exitValue = cmdSession.getProcessExitValue();
            } catch (IllegalThreadStateException itse) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                now = new GregorianCalendar();
                continue;
            }
            break;
        }

        //
        // We have stopped. Now continue.
        //
        cmdResult = cmdSession.getSessionMessages();
        // The session is stopped even when the timeout passed, and its output becomes the
        // exception message on failure.
        cmdSession.stop();
        if (exitValue != 0) {
            //
            // Some error happened.
            //
            throw new InteractiveSessionException(cmdResult);
        }

        return cmdResult;
    }
    
    //
    // For a given patch, add the exception to the appropriate lists.
    //
    private void recordRemoveFailedException(RemoveFailedException rfe, Patch thisPatch) {

	//
	// Cast it to something less general, get the reason code out, and switch.
	//
	if (rfe instanceof PatchRemoveFailedException) {
	    // Every reason code puts the patch in list 8; codes 3, 4, 9 and the default also add a
	    // deduplicated exception, and code 2 adds none.
	    switch (((PatchRemoveFailedException) rfe).getReasonCode()) {
	    case 2 :
		sessionData.addToPatchList(8, thisPatch, PATCHRM_PATCH_NOT_APPLIED);
		break;
	    case 3 :
		sessionData.addToPatchList(8, thisPatch, PATCHRM_NON_ROOT_UID);
		updateExceptionRepository(new NonRootUserException("NonRootUserException", "NonRootUserException.MESSAGE", "NonRootUserException.REMEDY", 3));
		break;
	    case 4 :
		addToPatchList(8, thisPatch, PATCHRM_NO_BACKOUT_DATA);
		updateExceptionRepository(new NoBackoutDataException("NoBackoutDataException", "NoBackoutDataException.MESSAGE", "NoBackoutDataException.REMEDY", 3));
		break;
	    case 9 :
		sessionData.addToPatchList(8, thisPatch, PATCHRM_PKGADD_NOT_FOUND);
		updateExceptionRepository(new SunOSPkgaddAccessException("SunOSPkgaddAccessException", "SunOSPkgaddAccessException.MESSAGE", "SunOSPkgaddAccessException.REMEDY", 3));
		break;
	    default :
		sessionData.addToPatchList(8, thisPatch, PROBLEM_REMOVING_PATCH);
		PatchRemoveException pre;
		if (smpatch == true) {
		    pre = new PatchRemoveException("PatchRemoveException", "PatchRemoveException.SMPATCH_MESSAGE", "PatchRemoveException.SMPATCH_REMEDY", 3);
		} else {
		    pre = new PatchRemoveException("PatchRemoveException", "PatchRemoveException.MESSAGE", "PatchRemoveException.REMEDY", 3);
		}
		updateExceptionRepository(pre);
		break;
	    }
	}

	return;
    }

    private void updateExceptionRepository(PatchProException ppe) {
	if (exceptionRepository.contains(ppe) == false) {
	    exceptionRepository.add(ppe);
	}
    }

    public void manipulatorProgress(ManipulatorEvent me) {
		dispatchProgressEvent();
    }

    public void manipulatorDone(ManipulatorEvent me) {
		thisPatchRemoveDone = true;
    }

    public void manipulatorFailed(InstallerEvent ie) {
		// The source is assumed to be a Removable; any other source makes this cast throw.
		Exception ex = ((Removable) ie.getSource()).getFailure();
		thisPatchRemoveDone = true;
		thisPatchRemoveFailed = true;
		dispatchFailedEvent(ex.getMessage());
    }

    /**
     * Each failed callback sets done as well as failed, so the wait loop in removePatch ends and
     * the failure is raised there.
     */
    public void manipulatorFailed(RemoverEvent re) {
		thisPatchRemoveDone = true;
		thisPatchRemoveFailed = true;
		dispatchFailedEvent("Received a Remover event.");
    }

    public void manipulatorFailed(VerifierEvent ve) {
		thisPatchRemoveDone = true;
		thisPatchRemoveFailed = true;
		dispatchFailedEvent("Received a Verifier event.");
    }

    public void manipulatorFailed(ManipulatorEvent me) {
		thisPatchRemoveDone = true;
		thisPatchRemoveFailed = true;
		dispatchFailedEvent("Received a Manipulable event.");
    }

}
