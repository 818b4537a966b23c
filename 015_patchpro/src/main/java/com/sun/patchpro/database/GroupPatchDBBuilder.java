package com.sun.patchpro.database;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.DownloadPatchDBEvent;
import com.sun.patchpro.model.DownloadPatchDBListener;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Aggregates the patch database builds of a host and all its associates into one progress stream,
 * relaying each host builder's events to its own listeners.
 */
public class GroupPatchDBBuilder implements PatchDBBuilder, DownloadPatchDBListener {

    public GroupPatchDBBuilder(ReadOnlyHost targetHost) {
        this.log = PatchProLog.getInstance();
        this.listeners = new Vector();
        this.targetHost = targetHost;
    }

    /**
     * Only the ReadOnlyHost form is supported; a group cannot be resolved from OS name, release
     * and architecture alone.
     */
    public synchronized PatchDB 
        buildDB(String osName, String osRelease, String arch,
                String database) throws DBBuilderFailedException 
    {
        throw new DBBuilderFailedException("GroupPatchDBBuilder: Cannot process a group without a Host.");
    }
    
    public synchronized void buildDB(ReadOnlyHost target) throws PatchProException {
        
        // One host for the target plus one for each associate.  We decrement
        // the number of hosts remaining each time a patch db is built
        // successfully.
        hostCount = hostsRemaining = target.getAssociateCount() + 1;

        PatchDBBuilder dbBuilder = null;
        
        try {
            
            // Listen to the build progress of the target's builder.  The
            // builder is responsible for telling us when it's done.  The
            // finally block makes sure the listener is removed once the
            // attempt to build is completed.
        
            dbBuilder = target.getSessionData().getPatchDBBuilder();     
            // Registering before buildDB() is required so that no progress, done or failed event
            // from this host's builder is missed.
            dbBuilder.addListener(this);
        
            // Just invoke the buildDB() method on the Builder associated with
            // this host.  The downloadPatchDBProgress() method will tell us
            // how much has been done.  The downloadPatchDBDone/downloadPatchDBFailed()
            // methods will tell us when our processing has ended.

            dbBuilder.buildDB(target);
        
            // Remove ourself as a listener from the target's builder
            dbBuilder.removeListener(this);
        

            // Iterate through and process each associate.
            
            Enumeration e = target.getAssociates();
        
            // Builds run one host at a time, so progress for a host only starts once the previous
            // host's builder has returned.
            while (e.hasMoreElements()) {
            
                ReadOnlyHost host = (ReadOnlyHost) e.nextElement();
                
                dbBuilder = host.getSessionData().getPatchDBBuilder();
                dbBuilder.addListener(this);
                dbBuilder.buildDB(host);
                dbBuilder.removeListener(this);
            }
        } finally {
            // Covers an exception thrown mid-build; after a normal pass this removes a listener
            // that is already gone.
            if (dbBuilder != null) 
                dbBuilder.removeListener(this);
        }
    }
    
    public synchronized PatchDB buildDB(String hostExpression) 
        throws DBBuilderFailedException 
    {
        throw new DBBuilderFailedException("GroupPatchDBBuilder: Cannot process a group without a Host.");
    }
    
    public Percentage percentComplete() {
        return progress;
    }

    public void addListener(DownloadPatchDBListener aListener) {
        synchronized (listeners) {
            listeners.addElement(aListener);
        }
    }
    
    public void removeListener(DownloadPatchDBListener aListener) {
        synchronized (listeners) {
            listeners.removeElement(aListener);
        }
    }
    
    /**
     * A null event counts as the current host at 100 percent. Overall percent is finished hosts
     * plus the current host's fraction, over all hosts; with 3 hosts, 1 done and the current one
     * at 50, (1*100 + 50) / 3 gives 50.
     */
    public void downloadPatchDBProgress(DownloadPatchDBEvent event) {
        int curProgress;
        
        if (event == null)
            curProgress = 100;
        else
            curProgress = 
                ((PatchDBBuilder)event.getSource()).percentComplete().getPercentage();
        
        // Locks the Percentage object that is about to be replaced, so two callers can each hold a
        // different lock.
        synchronized (progress) {
            progress = 
                new Percentage(
                     (int)
                   (((hostCount - hostsRemaining) * 100.0 + (double)curProgress) 
                                        / (double)hostCount) );
        }
        
        dispatchProgressEvent(new DownloadPatchDBEvent(this));
    }
    
    /**
     * The group reports done only when every host has reported done; a host that fails never
     * decrements this count.
     */
    public void downloadPatchDBDone(DownloadPatchDBEvent event) {
        hostsRemaining -= 1;
        if (hostsRemaining == 0) 
            dispatchDoneEvent(new DownloadPatchDBEvent(this));
    }
    
    /**
     * Any single host failure is passed on at once as a failure of the whole group.
     */
    public void downloadPatchDBFailed(DownloadPatchDBEvent event) {
        dispatchFailedEvent(new DownloadPatchDBEvent(this));
    }

    /**
     * The Vector's own enumeration is walked without holding the listeners lock, so adding or
     * removing a listener during dispatch is not guarded.
     */
    private void dispatchProgressEvent(DownloadPatchDBEvent event) {
        Enumeration e = listeners.elements();
        
        while (e.hasMoreElements()) {
            DownloadPatchDBListener listener = 
                (DownloadPatchDBListener) e.nextElement();
            listener.downloadPatchDBProgress(event);
        }
    }
    
    private void dispatchDoneEvent(DownloadPatchDBEvent event) {
        Enumeration e = listeners.elements();
        
        while (e.hasMoreElements()) {
            DownloadPatchDBListener listener = 
                (DownloadPatchDBListener) e.nextElement();
            listener.downloadPatchDBDone(event);
        }
    }

    private void dispatchFailedEvent(DownloadPatchDBEvent event) {
        Enumeration e = listeners.elements();
        
        while (e.hasMoreElements()) {
            DownloadPatchDBListener listener = 
                (DownloadPatchDBListener) e.nextElement();
            listener.downloadPatchDBFailed(event);
        }
    }
    
    private int hostCount     = 1;
    private int hostsRemaining= 1;

    private Percentage progress = new Percentage(0);
    private PatchProLog log;
    private Vector listeners;
    private PatchProProperties properties = 
        PatchProProperties.getInstance();
    private ReadOnlyHost targetHost;
}
