package com.sun.patchpro.database;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchDBEvent;
import com.sun.patchpro.model.DownloadPatchDBListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds a group of patch databases.
 * </p><p>
 * A group consists of a single master host, and optionally, one or more
 * associated hosts. A patch database is built for each host.
 */
public class GroupPatchDBBuilder implements PatchDBBuilder,
DownloadPatchDBListener {

  /**
   * Constructs a group patch database builder object.
   */
  public GroupPatchDBBuilder(ReadOnlyHost host) {
    log = PatchProLog.getInstance();
    listeners = new Vector();
    targetHost = host;
  }

  /**
   * Not applicable to a group; always throws.
   */
  public synchronized PatchDB buildDB(String patchBaseID,
                                      String realizationID,
                                      String variantID,
                                      String patchBaseUrl) throws
  DBBuilderFailedException {
    throw new DBBuilderFailedException(
      "GroupPatchDBBuilder: Cannot process a group without a Host.");
  }

  /**
   * Builds patch databases for a master host and associated hosts in a group.
   */
  public synchronized void buildDB(ReadOnlyHost master) throws
  DBBuilderFailedException {
    PatchDBBuilder builder = null;
    //
    // Inititalize the host counters.
    //
    hostCount = hostsRemaining = master.getAssociateCount() + 1;
    try {
      //
      // Get the patch database for the primary host.
      //
      builder = master.getSessionData().getPatchDBBuilder();
      // Attached only for the duration of each host's build so that its progress, done and failed
      // events are folded into this group's events.
      builder.addListener(this);
      builder.buildDB(master);
      builder.removeListener(this);

      //
      // Get patch databases for associate hosts.
      //
      ReadOnlyHost associate = null;
      Enumeration assocHosts = master.getAssociates();
      while (assocHosts.hasMoreElements()) {
        associate = (ReadOnlyHost)assocHosts.nextElement();
        builder = associate.getSessionData().getPatchDBBuilder();
        builder.addListener(this);
        builder.buildDB(associate);
        builder.removeListener(this);
      }
    }
    catch (DBBuilderFailedException e) {
      log.println(this, 2,
                  "GroupPatchDBBuilder: Internal error. Build failed.");
      log.printStackTrace(this, 2, e);
      // Rewrapped with only the message, so callers see a DBBuilderFailedException whatever the
      // nested builder threw.
      throw new DBBuilderFailedException(e.getMessage());
    }
    catch (Exception e) {
      log.println(this, 2,
                  "GroupPatchDBBuilder: Internal error. Unknown Error");
      log.printStackTrace(this, 2, e);
      throw new DBBuilderFailedException(e.getMessage());
    }
    finally {
      // Detaches the last builder if its build threw before its own removeListener ran. On the
      // normal path this second removal finds nothing left to remove.
      if (builder != null)
        builder.removeListener(this);
    }
  }

  /**
   * Not applicable to a group; always throws.
   */
  public synchronized PatchDB buildDB(String target) throws
  DBBuilderFailedException {
    throw new DBBuilderFailedException("GroupPatchDBBuilder: " +
				       "Cannot process a group without a Host.");
  }

  /**
   * Returns the percent complete for this build.
   */
  public Percentage percentComplete() {
    return progress;
  }

  /**
   * Adds an event listener for progress, done and failure events.
   */
  public void addListener(DownloadPatchDBListener listener) {
    synchronized (listeners) {
      listeners.addElement(listener);
    }
  }

  /**
   * Removes an event listener.
   */
  public void removeListener (DownloadPatchDBListener listener) {
    synchronized (listeners) {
      listeners.removeElement(listener);
    }
  }

  /**
   * Invoked when the nested buildDB() method completes some progress in its
   * operation.
   * <p>
   * The overall progress is recalculated from the number of hosts already
   * built and the progress of the current host. Then the new overall
   * progress is issued to the listeners.
   */
  public void downloadPatchDBProgress(DownloadPatchDBEvent event) {
    int basePercent = 0;
    // A null event is counted as the current host being fully built.
    if (event == null)
      basePercent = 100;
    else 
      basePercent = ((PatchDBBuilder)event.getSource()).percentComplete().getPercentage();
    synchronized (progress) {
      // Hosts already built count as 100 each, plus the current host's share, averaged over all
      // hosts. With 3 hosts, one done and the current at 50: (1*100 + 50) / 3 = 50.
      progress = new Percentage((int)(((hostCount - hostsRemaining) * 100.0 +
				      basePercent) / hostCount));
    }
    // Always dispatched, even when the overall percentage did not change.
    dispatchProgressEvent(new DownloadPatchDBEvent(this));
  }

  /**
   * Invoked when the nested buildDB() method has successfully completed the
   * build.
   * <p>
   * If the number of remaining hosts whose data still needs to be obtained
   * decrements down to zero, a download done event is issued.
   */
  public void downloadPatchDBDone(DownloadPatchDBEvent event) {
    // Fires done once, when the last host reports done. Further done events push the counter below
    // zero and never fire again.
    if (--hostsRemaining == 0)
      dispatchDoneEvent(new DownloadPatchDBEvent(this));
  }

  /**
   * Invoked when the nested buildDB() method has failed. The failure is
   * passed on to this builder's listeners.
   */
  public void downloadPatchDBFailed(DownloadPatchDBEvent event) {
    // Every nested failure is forwarded, so listeners may see more than one failure for a single
    // group build.
    dispatchFailedEvent(new DownloadPatchDBEvent(this));
  }

  //--------------------------------------------------------
  // PRIVATE METHODS
  //--------------------------------------------------------
  private void dispatchProgressEvent(DownloadPatchDBEvent event) {
    // Listeners added or removed during dispatch may or may not be seen by this enumeration,
    // because it is taken without holding the listeners lock.
    Enumeration list = listeners.elements();
    while (list.hasMoreElements()) {
      DownloadPatchDBListener l = (DownloadPatchDBListener)list.nextElement();
      l.downloadPatchDBProgress(event);
    }
  }

  private void dispatchDoneEvent(DownloadPatchDBEvent event) {
    Enumeration list = listeners.elements();
    while (list.hasMoreElements()) {
      DownloadPatchDBListener l = (DownloadPatchDBListener)list.nextElement();
      l.downloadPatchDBDone(event);
    }
  }

  private void dispatchFailedEvent(DownloadPatchDBEvent event) {
    Enumeration list = listeners.elements();
    while (list.hasMoreElements()) {
      DownloadPatchDBListener l = (DownloadPatchDBListener)list.nextElement();
      l.downloadPatchDBFailed(event);
    }
  }

  //--------------------------------------------------------
  // PRIVATE DATA
  //--------------------------------------------------------
  private Vector       listeners;
  /**
   * Start at 1 so that a progress event arriving before buildDB sets the counts does not divide by
   * zero.
   */
  private int          hostCount = 1;
  private int          hostsRemaining = 1;
  private Percentage   progress = new Percentage(0);
  private PatchProLog  log;

  private ReadOnlyHost        targetHost;
  private PatchProProperties  properties =
  PatchProProperties.getInstance();

}
