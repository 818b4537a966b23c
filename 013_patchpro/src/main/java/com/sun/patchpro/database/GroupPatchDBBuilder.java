/*
 * Builds patch databases for a host and then each of its associates, handing each build to that
 * host's own builder taken from its session data, and re-reports the per-host events as events of
 * this group builder. While a host's builder runs, this object is registered as its listener.
 * Progress events become an overall percentage across all hosts. Done events count down the
 * remaining hosts, and only the last one is passed on, while failures are passed on at once.
 * hostCount and hostsRemaining are reset by each buildDB(ReadOnlyHost) call and read by the
 * listener methods.
 */
package com.sun.patchpro.database;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchDBEvent;
import com.sun.patchpro.model.DownloadPatchDBListener;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Vector;

public class GroupPatchDBBuilder
        implements PatchDBBuilder, DownloadPatchDBListener {

    private ReadOnlyHost targetHost;
    /**
     * Total hosts in the group, the primary included; the divisor for overall progress.
     */
    private int hostCount = 1;
    /**
     * Hosts whose done event has not yet arrived; decremented by downloadPatchDBDone.
     */
    private int hostsRemaining = 1;
    private Percentage progress = new Percentage(0);
    private PatchProLog log;
    private PatchProProperties properties = PatchProProperties.getInstance();
    private Vector listeners; // DownloadPatchDBListener

    /**
     * Constructor for Host groups.
     *
     * @param targetHost the primary Host of the group; the other Hosts
     * are its associates.
     */
    public GroupPatchDBBuilder(ReadOnlyHost targetHost) {
        this.log = PatchProLog.getInstance();
        this.listeners = new Vector();
        this.targetHost = targetHost;
    }

    /** Not supported for groups; always throws. */
    public synchronized PatchDB buildDB(String ignore,
                                        String ignore2,
                                        String ignore3,
                                        String ignore4) throws
            DBBuilderFailedException {
        throw new DBBuilderFailedException(
                "GroupPatchDBBuilder: Cannot process a group without a Host.");
    }

    /**
     * Builds the patchDB for the given host and then for each of its
     * associates, using each host's own PatchDBBuilder.
     */
    public synchronized void buildDB(ReadOnlyHost host)
            throws DBBuilderFailedException {
        PatchDBBuilder dbBuilder = null;
        // With two associates both counters become 3.
        hostCount = hostsRemaining = host.getAssociateCount() + 1;
        try {
            dbBuilder = host.getSessionData().getPatchDBBuilder();
            // Registering before the build lets that builder's events reach this object; removing
            // it afterwards means only the builder currently running reports here.
            dbBuilder.addListener(this);
            dbBuilder.buildDB(host);
            dbBuilder.removeListener(this);
            Enumeration associates = host.getAssociates();
            while (associates.hasMoreElements()) {
                ReadOnlyHost associate = (ReadOnlyHost) associates.nextElement();
                dbBuilder = associate.getSessionData().getPatchDBBuilder();
                dbBuilder.addListener(this);
                dbBuilder.buildDB(associate);
                dbBuilder.removeListener(this);
            }
        } catch (DBBuilderFailedException e) {
            log.println(this, 2,
                    "GroupPatchDBBuilder: Internal error. Build failed.");
            log.printStackTrace(this, 2, e);
            // The rethrown exception carries only the message; the full stack trace is logged just
            // above.
            throw new DBBuilderFailedException(e.getMessage());
        } catch (Exception e) {
            log.println(this, 2,
                    "GroupPatchDBBuilder: Internal error. Unknown Error");
            log.printStackTrace(this, 2, e);
            throw new DBBuilderFailedException(e.getMessage());
        } finally {
            // On a thrown exception, this unregisters from the builder that was running. On a
            // normal exit that builder was already removed, and removing an absent element from a
            // Vector changes nothing.
            if (dbBuilder != null) {
                dbBuilder.removeListener(this);
            }
        }
    }

    /** Not supported for groups; always throws. */
    public synchronized PatchDB buildDB(String ignore) throws
            DBBuilderFailedException {
        throw new DBBuilderFailedException(
                "GroupPatchDBBuilder: Cannot process a group without a Host.");
    }

    /**
     * Holds the last overall value computed in downloadPatchDBProgress; it starts at 0 and buildDB
     * does not reset it.
     */
    public Percentage percentComplete() {
        return progress;
    }

    public void addListener(DownloadPatchDBListener listener) {
        synchronized (listeners) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(DownloadPatchDBListener listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
        }
    }

    public void downloadPatchDBProgress(DownloadPatchDBEvent e) {
        int currentHostPercentage;
        // A null event is reported as 100% for the current host.
        if (e == null)
            currentHostPercentage = 100;
        else {
            // That host's own share comes from the percentComplete of the builder that sent the
            // event.
            PatchDBBuilder dbBuilder = (PatchDBBuilder) e.getSource();
            currentHostPercentage = dbBuilder.percentComplete().
                getPercentage();
        }
        synchronized (this.progress) {
            // Each finished host counts as 100, plus the current host's share, averaged over all
            // hosts. For example, with 3 hosts, one done and the current at 50: (100*1 + 50) / 3 =
            // 50.
            this.progress = new Percentage(
                    (int) ((100.0 * (hostCount - hostsRemaining) +
                    currentHostPercentage) / hostCount));
        }
        dispatchProgressEvent(new DownloadPatchDBEvent(this));
    }

    public void downloadPatchDBDone(DownloadPatchDBEvent e) {
        // With 3 hosts, the first two done events are swallowed and only the third produces a
        // group done event.
        if (--hostsRemaining == 0) {
            dispatchDoneEvent(new DownloadPatchDBEvent(this));
        }
    }

    public void downloadPatchDBFailed(DownloadPatchDBEvent e) {
        // A failure from any host is forwarded at once and leaves hostsRemaining unchanged.
        dispatchFailedEvent(new DownloadPatchDBEvent(this));
    }

    private void dispatchProgressEvent(DownloadPatchDBEvent e) {
        // Every listener gets the same event, whose source is this group builder rather than the
        // per-host builder.
        Enumeration l = listeners.elements();
        DownloadPatchDBListener dsl;
        while (l.hasMoreElements()) {
            dsl = (DownloadPatchDBListener) l.nextElement();
            dsl.downloadPatchDBProgress(e);
        }
    }

    private void dispatchDoneEvent(DownloadPatchDBEvent e) {
        Enumeration l = listeners.elements();
        DownloadPatchDBListener dsl;
        while (l.hasMoreElements()) {
            dsl = (DownloadPatchDBListener) l.nextElement();
            dsl.downloadPatchDBDone(e);
        }
    }

    private void dispatchFailedEvent(DownloadPatchDBEvent e) {
        Enumeration l = listeners.elements();
        DownloadPatchDBListener dsl;
        while (l.hasMoreElements()) {
            dsl = (DownloadPatchDBListener) l.nextElement();
            dsl.downloadPatchDBFailed(e);
        }
    }
}
