/*
 * Builds a required patch list for a target host and then for each of its associates, using one
 * PatchSequencer per host, and stores each list, fully selected, in that host's session data. This
 * object listens to each sequencer and folds its events into one overall progress figure and one
 * group done event. Failures are passed on to listeners at once. getPatchLists must run before
 * cancel, because that is where the sequencer is created. Hosts marked ignored, and hosts whose
 * sequencing fails, still report full progress and done, so the count of remaining hosts can reach
 * zero.
 */
package com.sun.patchpro.patch;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.InvalidPatchProvidedException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.model.SequencerEvent;
import com.sun.patchpro.model.SequencerListener;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class GroupPatchSequencer implements SequencerListener {
	/**
	 * hostCount is the number of hosts in the run and hostsRemaining is the number not yet done;
	 * getPatchLists sets both, and sequencerProgress and sequencerDone read them.
	 */
	private int hostCount = 1;
    private int hostsRemaining = 1;
    private Percentage progress = new Percentage(0);
    private Vector listeners;
    /**
     * Holds the sequencer of the host now being processed; it is replaced for each host and is the
     * one cancel acts on.
     */
    private PatchSequencer localPatchSequencer;
    private ReadOnlyHost targetHost;
    private PatchProLog log;
    private PatchProProperties properties = PatchProProperties.getInstance();
    private Locale locale;
    
    public GroupPatchSequencer(ReadOnlyHost targetHost, Locale locale) {
    	log = PatchProLog.getInstance();
		listeners = new Vector();
		this.targetHost = targetHost;
		this.locale = locale;
	}

	public void getPatchLists() throws Exception {
		PatchListImpl patchListImpl = null; 
		IPatchList iPatchList = null;
		PatchID[] patchIDList = null;
		// Counts the target host plus each associate, e.g. two associates give 3, and the group
		// done event goes out after the third sequencerDone.
		hostCount = hostsRemaining = targetHost.getAssociateCount() + 1;
		
		SessionData sessionData;
		sessionData = targetHost.getSessionData();
        // An ignored host gets no list, but the else branch still reports 100% and done for it so
        // the group count stays correct.
        if (!sessionData.getIgnoreStatus())
	        {
				localPatchSequencer = new PatchSequencer(
					sessionData.getInterpreter(),
					sessionData.getPatchDB(), locale);
				try {
					localPatchSequencer.addSequencerListener(this);
					// For the target host the provided IDs come from its host-specific properties,
					// while associates read the plain property.
					String providedIds = sessionData.getProperties().getHostSpecificProperties(targetHost).getProperty( "patchpro.patches.provided", "" );
					if (providedIds != null && ! providedIds.equals("")) {
						// When provided IDs exist, the provided patches form the base list, and
						// the sequenced patches then replace the matching entries in it.
						// getPatchList and augmentPatchList each end with a done event; only
						// augmentPatchList's counts for this host.
						localPatchSequencer.removeSequencerListener(this);
						iPatchList = localPatchSequencer.getPatchList(targetHost.getRealizations(), targetHost.getPatchesDtl());
						localPatchSequencer.addSequencerListener(this);
						patchIDList = getPatchIDs(providedIds);
						patchListImpl = localPatchSequencer.augmentPatchList(patchIDList, targetHost.getPatchesDtl());
						for(int j=0;j<iPatchList.size();j++)
							patchListImpl.replaceIPatch(iPatchList.getIPatchAt(j));
						iPatchList = null;
					} else {
						log.println(this,7,"GroupPatchSequencer.getPatchLists(): No patch IDs provided. target host is "+targetHost);
						patchListImpl = localPatchSequencer.getPatchList(targetHost.getRealizations(), targetHost.getPatchesDtl());
					}
					// The listener is detached before the next host's sequencer is built, so later
					// events from this sequencer are not counted.
					localPatchSequencer.removeSequencerListener(this);
					// Every patch in the stored list starts out selected.
					for (int i = 0; i < patchListImpl.size(); i++)
		            {
						patchListImpl.setSelectionStatus(i, true);
		            }
		            sessionData.setPatchesRequired(patchListImpl);
		        } catch (MalformedPatchException e) {
		            // Only MalformedPatchException is caught here; it marks this host as 100% and
		            // done before the failure is reported, so the remaining count still drops by
		            // one.
		            localPatchSequencer.removeSequencerListener(this);
			        log.println(this, 3,"GroupPatchSequencer.getPatchLists(): " + e.getMessage());
					sessionData.addPatchProException(new InvalidPatchProvidedException(
							"InvalidPatchProvidedException",          // identifier
							"InvalidPatchProvidedException.MESSAGE",              // message
							"InvalidPatchProvidedException.REMEDY",               // remedy
							3)                   // severity
					);
					sequencerProgress((SequencerEvent) null);
					sequencerDone((SequencerEvent) null);
        			sequencerFailed(new SequencerEvent(this, "InvalidPatchProvidedException.MESSAGE"));
        		}
		} else {
			sequencerProgress((SequencerEvent) null);
			sequencerDone((SequencerEvent) null);
		}	
		
        Enumeration associates = targetHost.getAssociates();
        while (associates.hasMoreElements())
        {
			ReadOnlyHost associatedHost = (ReadOnlyHost)associates.nextElement();
			sessionData = associatedHost.getSessionData();
			if (!sessionData.getIgnoreStatus())
	        {
    			localPatchSequencer = new PatchSequencer(
					sessionData.getInterpreter(),
					sessionData.getPatchDB(), locale);
				try {
					localPatchSequencer.addSequencerListener(this);
					String providedIds = sessionData.getProperties().getProperty( "patchpro.patches.provided", "" );
					if (providedIds != null && ! providedIds.equals("")) {
						localPatchSequencer.removeSequencerListener(this);
						iPatchList = localPatchSequencer.getPatchList(associatedHost.getRealizations(), associatedHost.getPatchesDtl());
						localPatchSequencer.addSequencerListener(this);
						patchIDList = getPatchIDs(providedIds);
						patchListImpl = localPatchSequencer.augmentPatchList(patchIDList, associatedHost.getPatchesDtl());
						for(int j=0;j<iPatchList.size();j++)
							patchListImpl.replaceIPatch(iPatchList.getIPatchAt(j));
						iPatchList = null;
					} else
						patchListImpl = localPatchSequencer.getPatchList(associatedHost.getRealizations(), associatedHost.getPatchesDtl());
					localPatchSequencer.removeSequencerListener(this);
					for (int i = 0; i < patchListImpl.size(); i++)
		            {
						patchListImpl.setSelectionStatus(i, true); 
		            }
		            sessionData.setPatchesRequired(patchListImpl);
        		} catch (Exception e) {
		            // Any exception from an associate is caught, so one failing associate does not
		            // stop the loop over the rest.
		            localPatchSequencer.removeSequencerListener(this);
			        log.println(this, 3,"GroupPatchSequencer.getPatchLists(): " + e.getMessage());
					sessionData.addPatchProException(new InvalidPatchProvidedException(
							"InvalidPatchProvidedException",          // identifier
							"InvalidPatchProvidedException.MESSAGE",              // message
							"InvalidPatchProvidedException.REMEDY",               // remedy
							3)                   // severity
					);
					sequencerProgress((SequencerEvent) null);
					sequencerDone((SequencerEvent) null);
		            sequencerFailed(new SequencerEvent(this, "InvalidPatchProvidedException.MESSAGE"));
        		}
			} else {
				sequencerProgress((SequencerEvent) null);
				sequencerDone((SequencerEvent) null);
			}
		}
	}

	/**
	 * Splits a comma-separated ID string into PatchIDs; StringTokenizer skips empty tokens, so
	 * "a,,b" gives two IDs. A malformed token makes the method throw MalformedPatchException.
	 */
	private PatchID[] getPatchIDs(String xml) throws MalformedPatchException {
		StringTokenizer tokenizer = new StringTokenizer(xml, ",");
		PatchID[] result = new PatchID[tokenizer.countTokens()];
		int n = 0;
		while(tokenizer.hasMoreTokens())
		{
			result[n] = new PatchID(tokenizer.nextToken());
			n++;
		}
		return result;
	}

	/**
	 * Cancels only the current host's sequencer; localPatchSequencer is first set in
	 * getPatchLists, so this call must come after it.
	 */
	public void cancel() {
		synchronized(this) {
			localPatchSequencer.cancel();
		}
	}

	/**
	 * @return the overall progress across all hosts
	 */
	public Percentage getStatus() {
		return progress;
	}

	public void addSequencerListener(SequencerListener lsnr) {
		synchronized(listeners) {
			listeners.addElement(lsnr);
		}
	}

	public void removeSequencerListener(SequencerListener lsnr) {
		synchronized(listeners) {
			listeners.removeElement(lsnr);
		}
	}
	/**
	 * @see com.sun.patchpro.model.SequencerListener#sequencerProgress(SequencerEvent)
	 */
	public void sequencerProgress(SequencerEvent e) {
		int thisProgress;
		// A null event stands for a host that finished without sequencer events of its own, and it
		// counts as 100% of that host.
		if (e == null) {
			thisProgress = 100;
		} else {
			PatchSequencer src = (PatchSequencer)e.getSource();
			thisProgress = src.getStatus().getPercentage();
		}
		synchronized(progress) {
			// Finished hosts count 100 each, plus the current host's share, averaged over
			// hostCount: with 3 hosts, 1 done and 50% on the current one, (100*1+50)/3 gives 50.
			progress = new Percentage((int)((100.0*(hostCount - hostsRemaining)+thisProgress)/hostCount));
		}
		dispatchProgressEvent(new SequencerEvent(this));
	}


	/**
	 * @see com.sun.patchpro.model.SequencerListener#sequencerDone(SequencerEvent)
	 */
	public void sequencerDone(SequencerEvent e) {
		// Each host reports done once, so the group done event goes out only after the last host.
		if(--hostsRemaining == 0)
			dispatchDoneEvent(new SequencerEvent(this));
	}


	/**
	 * @see com.sun.patchpro.model.SequencerListener#sequencerFailed(SequencerEvent)
	 */
	public void sequencerFailed(SequencerEvent e) {
		// A failure is forwarded at once without changing hostsRemaining; the failure paths in
		// getPatchLists call sequencerDone themselves.
		dispatchFailedEvent(new SequencerEvent(this));
	}


	/**
	 * Listeners get events whose source is this group sequencer, not the per-host PatchSequencer,
	 * and they are called in the order they registered.
	 */
	private void dispatchProgressEvent(SequencerEvent e) {
		Enumeration listenerEnum = listeners.elements();
		while(listenerEnum.hasMoreElements()) {
			((SequencerListener)listenerEnum.nextElement()).sequencerProgress(e);
		}
	}
	private void dispatchDoneEvent(SequencerEvent e) {
		Enumeration listenerEnum = listeners.elements();
		while(listenerEnum.hasMoreElements()) {
			((SequencerListener)listenerEnum.nextElement()).sequencerDone(e);
		}
	}
	private void dispatchFailedEvent(SequencerEvent e) {
		Enumeration listenerEnum = listeners.elements();
		while(listenerEnum.hasMoreElements()) {
			((SequencerListener)listenerEnum.nextElement()).sequencerFailed(e);
		}
	}

}
