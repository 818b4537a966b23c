/*
 * Downloads the required patches for a target host and then for each of its associate hosts, one
 * PatchServerProxy per host, and relays that proxy's callbacks to its own listeners. For each host
 * it registers itself on the proxy only while that host's download runs. It turns per-host
 * progress into one overall percentage and fires a single done event once every host has reported
 * done. Download or not-supported errors are recorded in the host's session data and the model
 * instead of being thrown, so later hosts still run. cancel() stops the loop before the next
 * associate.
 */
package com.sun.patchpro.server;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchEvent;
import com.sun.patchpro.model.DownloadPatchListener;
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

public class GroupPatchDownloader implements DownloadPatchListener
{
    private int hostCount = 1; // Total number of hosts to download for
    private int hostsRemaining = 1; // Number of hosts not yet completed
    /**
     * Replaced by a new object on each progress callback, so a reference held by a caller of
     * getStatus does not update.
     */
    private Percentage progress = new Percentage(0);

    private PatchServerProxy patchServerProxy;
    private BundleDownloader bundleDownloader;

    /**
     * Listeners registered through addDownloadPatchListener; each receives the events dispatched
     * below.
     */
    private Vector listeners;
    private PatchProLog log;
	private PatchProProperties properties;
	private LocalizedMessages msgcat;
    private volatile boolean cancel = false;
    private ReadOnlyHost targetHost;
    private PatchProModel model;

    public GroupPatchDownloader( PatchProModel model, ReadOnlyHost targetHost )
    {
        // The message catalogue takes its locale from the target host's properties, so messages
        // for associate hosts also use that locale.
        properties = targetHost.getSessionData().getProperties();
        log = PatchProLog.getInstance();
        listeners = new Vector();
        this.targetHost = targetHost;
        this.model = model;
        msgcat = new LocalizedMessages(properties.getLocale());
    }

    public synchronized void downloadPatches() throws Exception
    {
        // Download the patches for the target host and each associate host.
        // Listeners are notified once every host has finished.
        cancel = false;
        // One host for the target plus one per associate; downloadPatchDone counts hostsRemaining
        // down from this value.
        hostCount = hostsRemaining = targetHost.getAssociateCount() + 1;
        log.println(this, 7, "There are " + hostCount + " hosts.");

        // Download for target host
        SessionData sd = targetHost.getSessionData();
        PatchProProperties properties = sd.getProperties();
        PatchList patchesRequired = sd.getPatchesRequired();
        boolean authenticate = properties.getProperty("patchpro.patch.download.authenticate", "true").equals("true");
        // For the target host the directory is the latest download destination stored in its
        // session data. Associates instead read a property with a fixed default.
        String downloadDirectory = sd.getLatestDownloadDestination().getPath();

        log.println(this, 7, "Current patch list is " + patchesRequired);

        patchServerProxy = new PatchServerProxy(properties);
        // Cleared so that downloadPatchProgress takes the proxy branch while this host downloads.
        bundleDownloader = null;
        try
        {
            // Registered before the download starts so this object receives the proxy's progress
            // and done callbacks for this host.
            patchServerProxy.addDownloadPatchListener( this );
            log.println(this, 7, "Calling patchServerProxy.downloadPatches(" + patchesRequired + ", "
                        + downloadDirectory + ", " + sd + ")");
            patchServerProxy.downloadPatches( patchesRequired, downloadDirectory, sd );
        }
        catch (DownloadPatchException dpe)
        {
            log.printStackTrace(this, 2, dpe);
			// The whole required list for this host is marked unavailable with the localized
			// message, and the failure goes to the model. The method then carries on with the
			// associates.
			sd.setPatchesUnavailable(patchesRequired, msgcat.getMessage("PsUnavailablePatch",  "This patch could not be found"));
            model.setPatchProFailure(dpe);
        }
        catch( NotSupportedException nsre )
        {
            log.printStackTrace(this, 2, nsre);
			sd.setPatchesUnavailable(patchesRequired, msgcat.getMessage("PsUnavailablePatch",  "This patch could not be found"));
            model.setPatchProFailure(nsre);
        }
        finally
        {
            // Runs on success and on a caught failure. It detaches this listener so a finished
            // proxy cannot report into a later host's count, and saves the proxy's actual
            // destination as the host's latest download destination.
            patchServerProxy.removeDownloadPatchListener( this );
            String path = (String)patchServerProxy.getDownloadDestination();
            sd.setLatestDownloadDestination(new File(path));
        }
        // Exceptions the proxy collected without throwing are copied into the session data only
        // when the proxy returned a collection.
        Collection c = patchServerProxy.getPatchProExceptions();
        if ( c != null )
            sd.setPatchProExceptions(c);

        // Download for associate hosts
        for (Enumeration e = targetHost.getAssociates(); e.hasMoreElements() && !cancel; )
        {
            ReadOnlyHost associateHost = (ReadOnlyHost)e.nextElement();

            sd = associateHost.getSessionData();
            properties = sd.getProperties();
            patchesRequired = sd.getPatchesRequired();
            authenticate = properties.getProperty("patchpro.patch.download.authenticate", "true").equals("true");
            // Unlike the target host, the directory comes from the host's own property, with
            // "/var/sadm/spool" used when the property is not set.
            downloadDirectory = properties.getProperty("patchpro.download.directory", "/var/sadm/spool");

            patchServerProxy = new PatchServerProxy(properties);
            bundleDownloader = null;
            try
            {
                patchServerProxy.addDownloadPatchListener( this );
                log.println(this, 7, "Hosts remaining: " + hostsRemaining);
                log.println(this, 7, "Calling patchServerProxy.downloadPatches(" + patchesRequired + ", "
                            + downloadDirectory + ", " + sd + ")");
                patchServerProxy.downloadPatches( patchesRequired, downloadDirectory, sd );
            }
            catch (DownloadPatchException dpe)
            {
                log.printStackTrace(this, 2, dpe);
				sd.setPatchesUnavailable(patchesRequired, msgcat.getMessage("PsUnavailablePatch",  "This patch could not be found"));
                model.setPatchProFailure(dpe);
            }
            catch( NotSupportedException nsre )
            {
                log.printStackTrace(this, 2, nsre);
				sd.setPatchesUnavailable(patchesRequired, msgcat.getMessage("PsUnavailablePatch",  "This patch could not be found"));
                model.setPatchProFailure(nsre);
            }
            finally
            {
                // Same cleanup as for the target host: detach this listener and record where this
                // associate's patches went.
                patchServerProxy.removeDownloadPatchListener( this );
                String path = (String)patchServerProxy.getDownloadDestination();
                sd.setLatestDownloadDestination(new File(path));
            }
            c = patchServerProxy.getPatchProExceptions();
            if ( c != null )
                sd.setPatchProExceptions(c);
        }
    }

    /**
     * Sets the flag without waiting for a running download. The download loop reads it before
     * starting each associate host, so the remaining hosts are skipped. The next call of
     * downloadPatches clears it again.
     */
    public void cancel()
    {
        cancel = true;
    }

    public Percentage getStatus()
    {
        // Returns the object current at the time of the call; see the progress field.
        return progress;
    }

    public void addDownloadPatchListener( DownloadPatchListener listener )
    {
        synchronized( listeners )
        {
            // Guarded by the Vector's own lock, the same lock that add and remove share.
            listeners.addElement( listener );
        }
    }

    public void removeDownloadPatchListener( DownloadPatchListener listener )
    {
        synchronized( listeners )
        {
            listeners.removeElement( listener );
        }
    }

    // DownloadPatchListener interface
    public void downloadPatchProgress( DownloadPatchEvent e )
    {
        // Calculate percentage assuming that each host takes equal time.
        int progressPercent = 100;
        // The result is 100 in every branch except one: there is no proxy and a bundle downloader
        // is set, and the downloader's own percentage is used.
        if (e == null)
        {
            progressPercent = 100;
        }
        else if (patchServerProxy != null)
            progressPercent = 100;
        else if (bundleDownloader != null)
        {
            BundleDownloader downloader = (BundleDownloader)e.getSource();
            progressPercent = downloader.getStatus().getPercentage();
        }
        else
            progressPercent = 100;
        synchronized( progress )
        {
            // Finished hosts count 100 each, plus the current host's percent, averaged over all
            // hosts. For example, with hostCount 3, hostsRemaining 2 and a percent of 100, the
            // result is (1*100 + 100)/3 = 66.
            progress =
                new Percentage((int)((((hostCount - hostsRemaining) * 100.0) + progressPercent) / hostCount));
        }

        System.out.println(progress);
        // Listeners receive a new event whose source is this downloader, not the proxy. They read
        // the figure through getStatus.
        dispatchProgressEvent( new DownloadPatchEvent( this ));
    }

    public void downloadPatchDone( DownloadPatchEvent e )
    {
        // For this host, the download is complete.
        // Has the whole thing finished?
        hostsRemaining--;
        if (hostsRemaining == 0)
            dispatchDoneEvent( new DownloadPatchEvent( this ));
    }

    public void downloadPatchFailed( DownloadPatchEvent e )
    {
        // Forwarded unchanged, so the listener sees the proxy's own event and its source.
        dispatchFailedEvent( e );
    }

    private void dispatchProgressEvent( DownloadPatchEvent e )
    {
        // Walks the Vector's enumeration without taking the listeners lock that add and remove
        // use.
        Enumeration en = listeners.elements();
        while( en.hasMoreElements() )
        {
            DownloadPatchListener dpl = (DownloadPatchListener)en.nextElement();
            dpl.downloadPatchProgress( e );
        }
    }

    private void dispatchDoneEvent( DownloadPatchEvent e )
    {
        // Called once per full run, when the last host reports done.
        Enumeration en = listeners.elements();
        while( en.hasMoreElements() )
        {
            DownloadPatchListener dpl = (DownloadPatchListener)en.nextElement();
            dpl.downloadPatchDone( e );
        }
    }

    private void dispatchFailedEvent( DownloadPatchEvent e )
    {
        // Receives the proxy's original event as passed from downloadPatchFailed.
        Enumeration en = listeners.elements();
        while( en.hasMoreElements() )
        {
            DownloadPatchListener dpl = (DownloadPatchListener)en.nextElement();
            dpl.downloadPatchFailed( e );
        }
    }
}
