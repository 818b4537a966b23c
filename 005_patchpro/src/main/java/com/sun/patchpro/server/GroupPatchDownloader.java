/*
 * Downloads the required patches for a target host and then for each of its associate hosts, one
 * host after another, using a new PatchServerProxy for each host. It also passes the proxies'
 * progress, done and failed callbacks on to its own listeners. downloadPatches registers this
 * object as a listener on each proxy only while that host's download runs. It sets hostCount and
 * hostsRemaining at its start, so that downloadPatchProgress can turn one host's progress into an
 * overall percentage and downloadPatchDone can send a single done event. A DownloadPatchException
 * or NotSupportedException is recorded on the host's session data and on the model, and the next
 * host is still processed.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchEvent;
import com.sun.patchpro.model.DownloadPatchListener;
import com.sun.patchpro.model.Messagable;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.BundleDownloader;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class GroupPatchDownloader implements DownloadPatchListener {
  /**
   * Both counters start at 1 and are reset by downloadPatches to the target plus its associates;
   * the progress formula divides by hostCount, so it must never be zero.
   */
  private int hostCount = 1;
  private int hostsRemaining = 1;
  private Percentage progress = new Percentage(0);
  
  /**
   * Replaced by each call to the proxy constructor inside downloadPatches, so it always refers to
   * the proxy of the host currently being downloaded.
   */
  private PatchServerProxy patchServerProxy; // used to download the patches of each host
  private BundleDownloader bundleDownloader;
  /**
   * Guarded by its own monitor in add and remove, separately from the lock on this that
   * downloadPatches holds.
   */
  private Vector listeners;
  private PatchProLog log;
  private PatchProProperties properties; 
  private LocalizedMessages msgcat;
  private boolean cancel = false;
  private ReadOnlyHost targetHost;
  private PatchProModel model;
  
  public GroupPatchDownloader(PatchProModel model, ReadOnlyHost targetHost) {
    this.properties = targetHost.getSessionData().getProperties();
    this.log = PatchProLog.getInstance();
    this.listeners = new Vector();
    this.targetHost = targetHost;
    this.model = model;
    msgcat = new LocalizedMessages(properties.getLocale());
  }
  
  public synchronized void downloadPatches() throws Exception {
    boolean       isSecureConnection = true;
    // Counts the target host itself plus its associates, for example two associates give 3;
    // hostsRemaining is decremented by downloadPatchDone.
    hostCount = hostsRemaining = targetHost.getAssociateCount() + 1;
    log.println(this, 7, "There are " + hostCount + " hosts.");

    SessionData sessionData = targetHost.getSessionData();
    PatchProProperties	properties = sessionData.getProperties();
    PatchList patches = sessionData.getPatchesRequired();
    
    String authenticate = properties.getProperty("patchpro.patch.download.authenticate",
                                                  "true");
    isSecureConnection = authenticate.equals("true");
    // The target host downloads into its latest recorded destination, whereas associates use the
    // patchpro.download.directory property.
    String dir = sessionData.getLatestDownloadDestination().getPath();
    
    log.println(this, 7, "Current patch list is " + patches);
    
    // A PatchServerProxyException from the constructor (bad or missing server URL) is not caught
    // here and ends the whole method before any associate is processed.
    patchServerProxy = new PatchServerProxy(properties);
    bundleDownloader = null;
    try {
      patchServerProxy.addDownloadPatchListener(this);
      log.println(this, 7,
                  "Calling patchServerProxy.downloadPatches(" + patches + ", " + dir + ", " + sessionData + ")");

      patchServerProxy.downloadPatches(patches, dir, sessionData);
    } catch (DownloadPatchException ex) {
      log.printStackTrace(this, 2, ex);
      // Every patch in this host's list is marked unavailable, not just the one that failed,
      // because the proxy reports only one exception for the batch.
      sessionData.setPatchesUnavailable(patches, 
                                        msgcat.getMessage("PsUnavailablePatch", 
                                                          "This patch could not be found"));
      model.setPatchProFailure(ex);
    } catch (NotSupportedException ex) {
      log.printStackTrace(this, 2, ex);
      sessionData.setPatchesUnavailable(patches, 
                                        msgcat.getMessage("PsUnavailablePatch", 
                                                          "This patch could not be found"));
      model.setPatchProFailure(ex);
    } finally {
      // Runs even after a failure, so the listener is always detached and the provider's actual
      // destination, which may differ from dir, is stored back as a File on the session data.
      patchServerProxy.removeDownloadPatchListener(this);
      dir = (String)patchServerProxy.getDownloadDestination();
      File f = new File(dir);
      sessionData.setLatestDownloadDestination(f);
    }
    // The proxy returns null when its provider is not Messagable, which is why the result is
    // checked before being stored.
    Collection e = ((Messagable)patchServerProxy).getPatchProExceptions();
    if (e != null) {
      sessionData.setPatchProExceptions(e);
    }
    
    
    Enumeration associates = targetHost.getAssociates();
    while (associates.hasMoreElements()) {
      ReadOnlyHost associate = (ReadOnlyHost) associates.nextElement();
      // Reset per associate so one host's authentication setting does not carry over to the next.
      isSecureConnection = true;
      sessionData = associate.getSessionData();
      properties = sessionData.getProperties();
      patches = sessionData.getPatchesRequired();
      authenticate =
          properties.getProperty(
          "patchpro.patch.download.authenticate",
          "true");
    
      isSecureConnection = authenticate.equals("true");
      // Falls back to /var/sadm/spool when the associate's properties do not name a download
      // directory.
      dir = properties.getProperty("patchpro.download.directory", "/var/sadm/spool");
    
      patchServerProxy = new PatchServerProxy(properties);
      bundleDownloader = null;
      try {
        patchServerProxy.addDownloadPatchListener(this);
        log.println(this, 7, "Hosts remaining: " + hostsRemaining);
        log.println(this, 7,
                    "Calling patchServerProxy.downloadPatches(" + patches + ", " + dir + ", " + sessionData + ")");

        patchServerProxy.downloadPatches(patches, dir, sessionData);
      } catch (DownloadPatchException ex) {
        log.printStackTrace(this, 2, ex);
        sessionData.setPatchesUnavailable(patches, 
                                          msgcat.getMessage("PsUnavailablePatch", 
                                                            "This patch could not be found"));
        model.setPatchProFailure(ex);
      } catch (NotSupportedException ex) {
        log.printStackTrace(this, 2, ex);
        sessionData.setPatchesUnavailable(patches, 
                                          msgcat.getMessage("PsUnavailablePatch", 
                                                            "This patch could not be found"));
        model.setPatchProFailure(ex);
      } finally {
        patchServerProxy.removeDownloadPatchListener(this);
        dir = (String)patchServerProxy.getDownloadDestination();
        File f = new File(dir);
        sessionData.setLatestDownloadDestination(f);
      }
      e = ((Messagable)patchServerProxy).getPatchProExceptions();
      if (e != null) {
        sessionData.setPatchProExceptions(e);
      }
    }
  }
    
  public void cancel() {
    synchronized(this) {
      cancel = true;
    }
  }
  
  /**
   * Returns the current Percentage object; downloadPatchProgress replaces it with a new one on
   * every event, so a caller holding an old reference will not see later updates.
   */
  public Percentage getStatus() {
    return progress;
  }
  
  public void addDownloadPatchListener(DownloadPatchListener listener) {
    synchronized(listeners) {
      listeners.addElement(listener);
    }
  }
  
  public void removeDownloadPatchListener(DownloadPatchListener listener) {
    synchronized(listeners) {
      listeners.removeElement(listener);
    }
  }
  
  // NOTE that there is one sourceProgress value for each associate host.
  public void downloadPatchProgress(DownloadPatchEvent e) {
    // Becomes 100 whenever e is null or a proxy has been created; the bundle downloader's own
    // percentage is read only when no proxy exists.
    int sourceProgress;
    if (e == null) {
      sourceProgress = 100;
    } else if (patchServerProxy != null) {
      sourceProgress = 100;
    } else if (bundleDownloader != null) {
      sourceProgress = ((BundleDownloader)e.getSource()).getStatus().getPercentage();
    } else {
      sourceProgress = 100;
    }
    
    synchronized(progress) {
      // Finished hosts count 100 each, plus the current host's progress, averaged over all hosts:
      // with hostCount 3, hostsRemaining 2 and sourceProgress 100, (100 + 100) / 3 = 66.67, which
      // the cast truncates to 66.
      progress = new Percentage((int)((((100.0 * (hostCount - hostsRemaining)) + sourceProgress) / hostCount)));
    }
    System.out.println(progress);
    // Listeners receive a new event whose source is this downloader, not the provider's event.
    dispatchProgressEvent(new DownloadPatchEvent(this));
  }
  
  public void downloadPatchDone(DownloadPatchEvent e) {
    // Each host's done callback lowers the count; listeners are told only when it reaches zero, so
    // they get one done event for the whole group.
    if (--this.hostsRemaining == 0) {
      dispatchDoneEvent(new DownloadPatchEvent(this));
    }
  }
  
  public void downloadPatchFailed(DownloadPatchEvent e) {
    // Unlike progress and done, the provider's failed event is passed on unchanged, so its source
    // is the provider rather than this downloader.
    dispatchFailedEvent(e);
  }
  
  private void dispatchProgressEvent(DownloadPatchEvent e) {
    // Iterates the Vector without holding its lock, so listeners are called in the order they were
    // added.
    Enumeration listenerKnob = listeners.elements();
    
    while (listenerKnob.hasMoreElements()) {
      ((DownloadPatchListener) listenerKnob.nextElement()).downloadPatchProgress(e);
    }
  }
  
  private void dispatchDoneEvent(DownloadPatchEvent e) {
    Enumeration listenerKnob = listeners.elements();
    
    while (listenerKnob.hasMoreElements()) {
      ((DownloadPatchListener) listenerKnob.nextElement()).downloadPatchDone(e);
    }
  }
  
  private void dispatchFailedEvent(DownloadPatchEvent e) {
    Enumeration listenerKnob = listeners.elements();
    
    while (listenerKnob.hasMoreElements()) {
      ((DownloadPatchListener) listenerKnob.nextElement()).downloadPatchFailed(e);
    }
  }
}
