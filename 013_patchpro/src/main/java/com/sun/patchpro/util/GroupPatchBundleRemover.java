package com.sun.patchpro.util;

import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.patchpro.database.AuditRecord;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.manipulators.RemoveFailedException;
import com.sun.patchpro.model.InternalErrorException;
import com.sun.patchpro.model.NoUndoElementsException;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.UndoLastSessionEvent;
import com.sun.patchpro.model.UndoLastSessionListener;
import com.sun.patchpro.model.UndoNotPermittedException;
import com.sun.patchpro.patch.IPatch;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.security.NoKeystorePresentException;
import com.sun.patchpro.security.NoSigningCertException;
import com.sun.patchpro.security.SignatureValidationUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Coordinates undo of the last install session across the primary host and its associates,
 * creating one PatchBundleRemover per host and folding their progress and completion events into
 * one stream for its own listeners.
 */
public class GroupPatchBundleRemover 
implements UndoLastSessionListener {

  private Host primaryHost;
  private Host associateHost;
  private Enumeration associateHosts;
  /**
   * Counts the primary host plus its associates; undoLastSessionProgress divides by it, so it must
   * stay at least 1.
   */
  private int hostCount = 1;
  /**
   * Decremented by undoLastSessionDone; the done event is dispatched only when it reaches exactly
   * 0.
   */
  private int hostsRemaining = 1;
  private Vector patchproExceptions = new Vector();
  
  private Percentage progress = new Percentage(0);
  private Vector listeners;

  private AuditManager auditManager;
  private LocalizedMessages msgcat;
  private PatchBundleRemover patchRemover;
  private PatchProLog log;
  private PatchProProperties properties, associateProperties;
  private PatchList patchesToRemove;
  private PatchPro model;

  private SignatureValidationUtil validationUtility = null;

  private boolean force = false;
  private boolean permissive = false;

  private File downloadDirectory;

  /**
   * Hosts named in audit records that could not be resolved; undoLast marks their patches as
   * errors instead of removing them.
   */
  Vector missingHosts = new Vector();
  
  private boolean debug = false;

  /* Add this so that we can prevent more than a single runthrough at a time */
  public static boolean nowRemoving = false;

  /**
   * Constructor takes only a reference to the PatchPro model as parameter.
   */
  public GroupPatchBundleRemover(PatchPro model) {
    
    properties = PatchProProperties.getInstance();
    auditManager = AuditManager.getInstance();
    log = PatchProLog.getInstance();
    listeners = new Vector();
       
    this.model = model;

    msgcat = new LocalizedMessages(properties.getLocale());
   
    //Determine whether to operate in strict, permissive or forced mode:
    String overrideLevel =
    properties.getProperty("patchpro.override.level", "standard");

    // Any value other than "force" or "permissive" leaves both flags false, which is strict mode
    // in mayUndo.
    if (overrideLevel.equals("force"))
      force = true;
    else if(overrideLevel.equals("permissive"))
      permissive = true;

    debug =
    properties.getProperty("patchpro.patch.install.debug",
		 "false").equals("true");


  } // GroupPatchBundleRemover

  /**
   * Rebuilds each host's list of patches to remove from the last install session's audit records.
   * A patch whose host no longer matches still goes on the list, carrying an error for mayUndo to
   * act on.
   */
  public void populateHostPatchLists(Host primaryHost) {
    AuditRecord records[] = auditManager.getLastInstallSession();

    for(int i = 0; i < records.length; i++) {
      AuditRecord ar = records[i];
      IPatch p;
      String targetHostAddress = ar.getTargetHostAddress();

      Host targetHost = null;
      try {
	targetHost = primaryHost
	  .getAssociateByAddress(targetHostAddress);
	
	// A host already recorded as missing goes straight to the catch block so its patch gets the
	// no-host error as well.
	if(missingHosts.contains(targetHost))
	  throw new NoSuchObjectException();

	  // Need to put this in order to adjust the SessionData
	  p = new IPatch(ar.getPatch());

	  // If the associate lookup returned null, this call throws and the catch block treats the
	  // address as a missing host.
	  SessionData sessionData = targetHost.getSessionData();
	  
	  String error;
	  // Only the first mismatch found is reported, checked in the order architecture, OS, then OS
	  // release.
	  if (!targetHost.isArchitecture(ar.getTargetHostArchitecture())) {
	    Object arg[] = { targetHostAddress };
	    error = msgcat.getMessage("InternalErrorException.WRONGHOSTARCH_MESSAGE",
		arg,
		"IP Address " + targetHostAddress + ": " +
		"architecture has changed.");
	    sessionData.
	      addPatchProException(new InternalErrorException("InternalErrorException.WRONGHOSTARCH_MESSAGE",
		  error,
		  msgcat.getMessage("InternalErrorException.REMEDY",
		    "Check the configuration of the current host."),
		  2));
	    p.setError(error);
	  }
	  else if (!targetHost.isOperatingSystem(ar.getTargetHostOS())) {
	    Object arg[] = { targetHostAddress };
	    error = msgcat.getMessage("InternalErrorException.WRONGHOSTOS_MESSAGE",
		arg,
		"IP Address " + targetHostAddress + ": " +
		"OS has changed.");
	    sessionData.
	    addPatchProException(new InternalErrorException("InternalErrorException.WRONGHOSTOS_MESSAGE",
		error,
		msgcat.getMessage("InternalErrorException.REMEDY",
		  "Check the configuration of your current host."),
		2));
	      p.setError(error);
	  }
	  else if (!targetHost.isOSRelease(ar.getTargetHostOSRelease())) {
	    Object arg[] = { targetHostAddress };
	    error = msgcat.getMessage("InternalErrorException.WRONGHOSTRELEASE_MESSAGE",
		arg,
		"IP Address " + targetHostAddress + ": " +
		"OS release has changed.");
	    sessionData.
	    addPatchProException(new InternalErrorException("InternalErrorException.WRONGHOSTRELEASE_MESSAGE",
		error,
		msgcat.getMessage("InternalErrorException.REMEDY",
		  "Check the configuration of your current host."),
		2));
	      p.setError(error);
	  } 

	  // Add this to the list
	  sessionData.addPatchToRemove(p);

      } catch (Exception e) {
	// Any failure above, not only an unknown host, ends up here and is reported as "No such host".
	try {
	  // No such host - Make a dummy host so that we can
	  // add it to the summary page.
	  if(targetHost == null) {
	    targetHost = new Host();
	    targetHost.setAddress(targetHostAddress);
	    targetHost.setType(ar.getTargetHostType());

	    /* Get Architecture and OS info from audit record
	     * so it shows up properly on the summary page. */
	    targetHost.setArchitecture(ar.getTargetHostArchitecture());
	    targetHost.setOperatingSystem(ar.getTargetHostOS());
	    targetHost.setOSRelease(ar.getTargetHostOSRelease());

	    // Registering it as an associate makes it appear in later loops and on the summary page.
	    primaryHost.addAssociate(targetHost);

	    // Add this Host to the vector so we know
	    // it's missing later.
	    missingHosts.addElement(targetHost);
	  }

	  Object arg[] = { targetHostAddress };
	  String error =
	    msgcat.getMessage("InternalErrorException.NOHOST_MESSAGE",
		arg,
		"IP Address " + targetHostAddress + ": " +
		"No such host.");
	  p = new IPatch(ar.getPatch());
	  SessionData sessionData = targetHost.getSessionData();

	  sessionData.
	    addPatchProException(new InternalErrorException("InternalErrorException.NOHOST_MESSAGE",
		error,
		msgcat.getMessage("InternalErrorException.NOHOST_REMEDY",
		  "Determine if the indicated host is supposed to still be a part " +
		  "of this system. If so, use the \"-P\" option to skip it " +
		  "for now. If that component has been permanently removed, " +
		  "retry with the \"-F\" option."), 
		2));
	  p.setError(error);
	  sessionData.addPatchToRemove(p);
	} catch (IllegalAccessException iae) {
	  // Swallowed: the patch for this record then gets neither an error nor a place in any list.
	  ;
	  // Need to have a good message here to go to the UI
	}
      } 
    }
  }



  /**
   * Entry point to test the removal of the last session's patches on the
   * primary host and each of its associates that is not ignored.
   */
  public void testUndoLast(Host primaryHost) {

    // Add one to the hostcount to make sure we handle the primary host
    hostCount = primaryHost.getAssociateCount() + 1;
    // Reset on every call so progress arithmetic starts over for each pass.
    hostsRemaining = hostCount;
    associateHosts = primaryHost.getAssociates();

    while (associateHosts.hasMoreElements()) {
      associateHost = (Host) associateHosts.nextElement();

      patchesToRemove = null;

      // Check the SessionData to see if the host is to
      // be ignored. If so skip.
      if(!associateHost.getSessionData().getIgnoreStatus()) {

	// Get the PatchList from the host's SessionData.
	try {
	  // patchesToRemove stays null when the host has nothing to remove, and the host is still
	  // tested.
	  patchesToRemove = associateHost.getSessionData().getPatchesToRemove();
	} catch (NoResultException e) {
	  // There are no Patches for this components.
	  // But, go ahead and run through it anyways,
	  // since we want to check the Host.
	}

	// Replaces the shared properties field with host-specific ones, so each later host derives
	// from the previous host's result.
	properties =
	  properties.getHostSpecificProperties(associateHost);

	try {
	  // A missing keystore or signing cert is tolerated; null means the removers run without
	  // signature validation.
	  validationUtility = SignatureValidationUtil.getValidationUtility(properties, null);
	}
	catch (NoKeystorePresentException nokeystore) {
	  // ignore validation errors
	  validationUtility = null;
	}
	catch (NoSigningCertException nocerts) {
	  validationUtility = null;
	}

	// This is the patch remover for the associate host
	patchRemover = new PatchBundleRemover(model);
	patchRemover.initialize(associateHost);
	// Pass in our actual "primaryHost" here
	patchRemover.testUndoLast(primaryHost, associateHost, patchesToRemove, validationUtility);
      }
    }

    if(!primaryHost.getSessionData().getIgnoreStatus()) {

      // Now for the primary host.
      try {
	patchesToRemove = primaryHost.getSessionData().getPatchesToRemove();
      } catch (NoResultException e) {
	patchesToRemove = null;
      }

      patchRemover = new PatchBundleRemover(model);
      patchRemover.initialize(primaryHost);

      // The primary host reuses whatever validationUtility the last associate left, or the field's
      // initial value if there were none.
      patchRemover.testUndoLast(primaryHost, null, patchesToRemove, validationUtility);
    }
  }


  /**
   * This method must collect the PatchProExceptions that are stored in the
   * Host SessionData records. It throws if any patch to be backed out has an
   * error (unless in force or permissive mode), or if there is nothing to
   * back out.
   */
  public void mayUndo(ReadOnlyHost primaryHost) 
    throws UndoNotPermittedException, NoUndoElementsException {

    // Total patches queued across all hosts; 0 makes the undo refuse with NoUndoElementsException.
    int undoCount = 0;
    //For each host, check for exceptions?
    associateHosts = primaryHost.getAssociates();
    while (associateHosts.hasMoreElements()) {
      associateHost = (Host) associateHosts.nextElement();
      SessionData sessionData = associateHost.getSessionData();


      try {
	PatchList pl = sessionData.getPatchesToRemove();
	int plsize = pl.size();
	undoCount = undoCount + plsize;
	if (pl.hasAnyErrors()) {
	  for(int i = 0; i < plsize; i++) {
	    if (pl.hasErrorAt(i)) {
	      // In force or permissive mode errors are tolerated; otherwise the first error found
	      // aborts the whole check.
	      if (!force && !permissive) {
		// ..and we're in neither force nor permissive mode! Bail out.
		Patch p = pl.getPatchAt(i);
		String error = pl.getErrorAt(i);
		UndoNotPermittedException e = new UndoNotPermittedException("UndoNotPermittedException",
		p.getPatchID().getPatchID() + ": " +
		"UndoNotPermittedException.MESSAGE", error, 4);
		// The exception is stored on the host's session data before it is thrown so the summary
		// can show it.
		sessionData.addPatchProException(e);

		throw e;
	      }
	    }
	  } // end for i < plsize
	} // end if hasAnyErrors()
      } // end get PatchList - if no such Patches, just ignore. 
      catch (NoResultException ignore) { }
      catch (NoSuchPatchException be) {
	// This should never happen
      }
    }
    /* Same as above, for the current host */
    SessionData sessionData = primaryHost.getSessionData();

    try {
      PatchList pl = sessionData.getPatchesToRemove();
      int plsize = pl.size();
      undoCount = undoCount + plsize;
      if(pl.hasAnyErrors()) {
	for(int i = 0; i < plsize; i++) {
	  if(pl.hasErrorAt(i)) {
	    if(!force && !permissive) {
	      Patch p = pl.getPatchAt(i);
	      String error = pl.getErrorAt(i);
	      UndoNotPermittedException e = new UndoNotPermittedException("UndoNotPermittedException",
	      p.getPatchID().getPatchID() + ": " +
	      "UndoNotPermittedException.MESSAGE", error, 4);
	      sessionData.addPatchProException(e);

	      throw e;
	    }
	  }
	}
      }
    } 
    catch (NoResultException ignore) { }
    catch (NoSuchPatchException be) {
      // This should never happen
    }

    // Nothing to back out on any host.
    if(undoCount == 0) {
      // Recorded on the primary host's session data, since no single host is at fault.
      NoUndoElementsException nope = 
	new NoUndoElementsException("NoUndoElementsException", 
	    "NoUndoElementsException.MESSAGE", 
	    "NoUndoElementsException.REMEDY", 4);
      sessionData.addPatchProException(nope);

      throw nope;
    }
  } 


  /**
   * This calls undoLast on each of the contained Components
   */
  public void undoLast(Host primaryHost)
    throws RemoveFailedException
  {
    // Refuses to start if another undo is running; this check-then-set is not atomic.
    if (nowRemoving == true) {
      throw new RemoveFailedException("Already Running");
    }
    
    nowRemoving = true;
    // Must be paired with endBackoutSession, which runs in the finally block.
    auditManager.startBackoutSession();

    // Include the primary machine as well as the associates
    hostCount = primaryHost.getAssociateCount() + 1;
    // Each host's remover, or undoLast itself for a skipped host, reports done through this
    // listener, so it must count every host.
    hostsRemaining = hostCount;

    try {
      associateHosts = primaryHost.getAssociates();

      while (associateHosts.hasMoreElements()) {
	associateHost = (Host) associateHosts.nextElement();

	patchesToRemove = null;

	// If the Host is to be skipped, bail out now.
	if(!associateHost.getSessionData().getIgnoreStatus()) {

	  // Get the PatchList from the Host (nothing was installed on it since
	  // it was not marked as ignored).
	  try {
	    patchesToRemove = associateHost.getSessionData().getPatchesToRemove();
	  } catch (NoResultException e) {
	  // There are no Patches for this components.
	  // But, go ahead and run through it anyways,
	  // since we want to check the Host.
	  }

	  properties =
	    properties.getHostSpecificProperties(associateHost);

	  // This is the patch remover for the associate host
	  patchRemover = new PatchBundleRemover(model);

	  // A missing host gets every patch marked failed, starting at index 0, instead of a removal
	  // attempt.
	  if (missingHosts.contains(associateHost)) {
	    Object arg[] = { associateHost.getAddress() };

	    patchRemover.errorRemainingPatchList(
	      patchesToRemove,
	      0,
	      msgcat.getMessage("PatchBundleRemover.NOHOST_MESSAGE",
		arg,
		"This patch is for a non-existent host at IP Address " +
		arg[0] +
		"."),
	      associateHost);
	    undoLastSessionDone(null);

	  } else {
	    // Registers for progress and done events during this host's run only; it is removed again
	    // right after.
	    patchRemover.addListener(this);
	    patchRemover.initialize(associateHost);

	   // Pass in our actual "primaryHost" here
	   patchRemover.undoLast(primaryHost, 
	       associateHost, 
	       patchesToRemove, 
	       validationUtility);

	   patchRemover.removeListener(this);
	  }
	} else {
	  undoLastSessionDone(null);
	}
      }

      if(!primaryHost.getSessionData().getIgnoreStatus()) {

	// Now for the primary host.
	try {
	  patchesToRemove = primaryHost.getSessionData().getPatchesToRemove();
	} catch (NoResultException e) {
	  patchesToRemove = null;
	}

	patchRemover = new PatchBundleRemover(model);

	if (missingHosts.contains(primaryHost)) {
	  Object arg[] = { primaryHost.getAddress() };

	  patchRemover.errorRemainingPatchList(
	    patchesToRemove,
	    0,
	    msgcat.getMessage("PatchBundleRemover.NOHOST_MESSAGE",
	      arg,
	      "This patch is for a non-existent host at IP Address " +
	      arg[0] +
	      "."),
	    primaryHost);
	  undoLastSessionDone(null);

	} else {
	  patchRemover.addListener(this);
	  patchRemover.initialize(primaryHost);
	  // Passing null as the associate makes the remover act on the primary host itself.
	  patchRemover.undoLast(primaryHost, 
	      (Host) null, 
	      patchesToRemove, 
	      validationUtility);

	  patchRemover.removeListener(this);
	}
      } else {
	undoLastSessionDone(null);
      }
 
    } catch (Exception e) {
      log.println(this, 2, "GroupPatchBundleRemover: Internal error. Unknown Error");
      log.printStackTrace(this, 2, e);

      // Cleared here as well as after the try, because the rethrow skips the last line of the
      // method.
      nowRemoving = false;
      throw new RemoveFailedException(e.getMessage());

    } finally {
      // Guards against a listener left attached when an exception interrupts a run. patchRemover
      // is null here if no host was processed.
      if (patchRemover != null)
        patchRemover.removeListener(this);
      auditManager.endBackoutSession();
    }

    // Not reached when the finally block itself throws, which would leave nowRemoving set.
    nowRemoving = false;
  } 


  /**
   * Returns the percent completion of the whole set of patches.
   */
  public Percentage percentComplete() {
    return progress;
  }

  /**
   * Addlist UndoLastSessionListener from the listener  list.
   */
  public void addListener(UndoLastSessionListener pl) {
    synchronized (listeners) {
      listeners.addElement(pl);
    }
  }

  /**
   * Removes UndoLastSessionListener from the listener  list.
   */
  public void removeListener(UndoLastSessionListener pl) {
    synchronized (listeners) { listeners.removeElement(pl); }
  }

  /**
   * Recompute percentage completion of the total task (not just of the
   * individual Patch currently being removed) and then dispatch a new
   * UndoLastSessionEvent to model and view.
   */
  public void undoLastSessionProgress(UndoLastSessionEvent e) {    
    int perc;
    if(e == null) // No event: treat the current host as complete
      perc = 100;
    else
      perc = ((PatchBundleRemover)e.getSource()).removeProgress().getPercentage();
   
    // Locks the old Percentage object while replacing the field, so the lock does not exclude
    // other writers.
    synchronized(progress) {
      // Whole hosts done plus the current host's fraction. Example: 4 hosts, 1 remaining, current
      // 50% gives (3*100+50)/4 = 87.
      progress = new Percentage((int)(((hostCount - hostsRemaining) * 100.0 +
	      perc) / hostCount));
    }
    
    dispatchProgressEvent(new UndoLastSessionEvent(this));
  }

  public void undoLastSessionDone(UndoLastSessionEvent e) {
    // One call per finished host; extra calls push it below 0, and then done is never dispatched.
    hostsRemaining -= 1;
    if(hostsRemaining == 0)
      dispatchDoneEvent(new UndoLastSessionEvent(this));
  }

  /**
   * Passes the failure event on to the listeners.
   */
  public void undoLastSessionFailed(UndoLastSessionEvent e) {
    dispatchFailedEvent(e);
  }

  /**
   * For each UndoLastSessionListener, calls their undoLastSessionProgress
   * method.
   */
  private void dispatchProgressEvent(UndoLastSessionEvent upe) {
    // Iterates without holding the listeners lock, so adding or removing listeners during dispatch
    // is not guarded.
    Enumeration pi = listeners.elements();
    while(pi.hasMoreElements()) {// for each progressListener
      ((UndoLastSessionListener)pi.nextElement()).undoLastSessionProgress(upe);
    }
  }

  /**
   * For each UndoLastSessionListener, calls their undoLastSessionDone
   * method.
   */
  private void dispatchDoneEvent(UndoLastSessionEvent upe) {
    Enumeration pi = listeners.elements();
    while(pi.hasMoreElements()) {// for each progressListener
      ((UndoLastSessionListener)pi.nextElement()).undoLastSessionDone(upe);
    }
  }

  /**
   * For each UndoLastSessionListener, calls their undoLastSessionFailed
   * method.
   */
  private void dispatchFailedEvent(UndoLastSessionEvent upe) {
    Enumeration pi = listeners.elements();
    while(pi.hasMoreElements()) {// for each progressListener
      ((UndoLastSessionListener)pi.nextElement()).undoLastSessionFailed(upe);
    }
  }
  
}
