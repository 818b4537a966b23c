/*
 * Builds the required patch list for a host and then for each of its associates, storing each list
 * in that host's session data with every entry selected. It creates a fresh PatchSequencer per
 * host and registers itself as that sequencer's listener, so the inner progress, done and failed
 * events pass through this class. It merges them into one overall percentage and one done event
 * for its own listeners. Hosts marked as ignored, and hosts whose list fails, still report a
 * finished step so the host count can reach zero.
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

	private PatchSequencer localPatchSequencer;
	private ReadOnlyHost targetHost;


	/**
	 * Overall percentage across all hosts; sequencerProgress replaces it with a new object on each
	 * update.
	 */
	private Percentage progress = new Percentage(0);
	/**
	 * Both are set to the number of associates plus one in getPatchLists; hostsRemaining drops by
	 * one for each sequencerDone call.
	 */
	private int hostCount = 1;
	private int hostsRemaining = 1;

	private Vector listeners;
	private Locale locale;

	private PatchProLog log;
	private PatchProProperties properties = PatchProProperties.getInstance();

	public GroupPatchSequencer(ReadOnlyHost host, Locale locale) {
		log = PatchProLog.getInstance();
		listeners = new Vector();

		targetHost = host;
		this.locale = locale;
	}
	
	/** Computes the required patch list for the target host and each of its associates.
	 */
	public void getPatchLists() throws Exception {
			
		PatchListImpl pl;
		// one progress step per host
		hostCount = hostsRemaining = targetHost.getAssociateCount() + 1;
		String magic;
		SessionData sd = targetHost.getSessionData();

		// 1) do source host
			if (!sd.getIgnoreStatus()) {
				// The sequencer for the current host is kept in a field so cancel can reach it;
				// each new host replaces it.
				localPatchSequencer
					= new PatchSequencer(sd.getInterpreter(), sd.getPatchDB(), locale);

				try {
					localPatchSequencer.addSequencerListener(this);
					
					// The source host reads the comma-separated patch IDs from its host-specific
					// properties. Associates read the same key straight from their session
					// properties.
					magic = sd.getProperties().getHostSpecificProperties(targetHost).getProperty("patchpro.patches.provided","");
					
					if (magic != null && !magic.equals("")) {
						
						PatchListImpl requiredIPatches =
							localPatchSequencer.getPatchList(
							targetHost.getRealizations(),
							targetHost.getPatchesDtl());

						// Throws MalformedPatchException on a bad ID, which the catch below turns
						// into a failed step for this host.
						PatchID[] thesePatchIDs = getPatchIDs(magic);
													
						PatchListImpl ipl2 = 
							localPatchSequencer.augmentPatchList(thesePatchIDs, 
								targetHost.getPatchesDtl());

                        // Entries of the computed required list replace their counterparts in the
                        // augmented list built from the given IDs.
                        for (int i = 0; i < requiredIPatches.size(); i++)
						    ipl2.replaceIPatch(requiredIPatches.getIPatchAt(i));
                        
                        requiredIPatches = null;
						pl = ipl2;
					} else {
						// no actual patch ids passed
						log.println(this,7,"GroupPatchSequencer.getPatchLists(): No patch IDs provided. target host is " + targetHost);
						pl = localPatchSequencer.getPatchList(
							targetHost.getRealizations(),
							targetHost.getPatchesDtl());
					}
					localPatchSequencer.removeSequencerListener(this);

					// Every patch in the list is selected before the list is stored.
					for (int i=0; i < pl.size(); i++) {
						pl.setSelectionStatus(i, true);
					}
					sd.setPatchesRequired(pl);
				} catch (MalformedPatchException mpe) {
					// Only MalformedPatchException is caught here; any other exception leaves
					// getPatchLists for the caller to handle.
					localPatchSequencer.removeSequencerListener(this);
					log.println(this,3,"GroupPatchSequencer.getPatchLists(): "+mpe.getMessage());
					sd.addPatchProException(
						new InvalidPatchProvidedException(
						"InvalidPatchProvidedException",
						"InvalidPatchProvidedException.MESSAGE",
						"InvalidPatchProvidedException.REMEDY",
						3));
					// A failed host still counts as fully done, so the overall percentage and the
					// hosts-remaining count stay in step with the hosts that are left.
					sequencerProgress(null);
					sequencerDone(null);

					// notify w/ exception
					sequencerFailed(
						new SequencerEvent(
						this,
						"InvalidPatchProvidedException.MESSAGE"));
				}
			} else {
				// An ignored host is counted as complete without computing a patch list.
				sequencerProgress(null);
				sequencerDone(null);
			}

		// 2) do associates
		Enumeration e = targetHost.getAssociates();
		while (e.hasMoreElements()) {
			ReadOnlyHost r = (ReadOnlyHost)e.nextElement();
			SessionData rsd = r.getSessionData();

			if (!rsd.getIgnoreStatus()) {
				localPatchSequencer
					= new PatchSequencer(rsd.getInterpreter(), rsd.getPatchDB(), locale);

				try {
					localPatchSequencer.addSequencerListener(this);

					magic = rsd.getProperties().getProperty("patchpro.patches.provided","");
					
					if (magic != null && !magic.equals("")) {
						
						PatchListImpl requiredIPatches =
							localPatchSequencer.getPatchList(
							r.getRealizations(),
							r.getPatchesDtl());

						PatchID[] thesePatchIDs = getPatchIDs(magic);

						PatchListImpl ipl2 =
							localPatchSequencer.augmentPatchList(thesePatchIDs,
								r.getPatchesDtl());

                        for (int i = 0; i < requiredIPatches.size(); i++)
						    ipl2.replaceIPatch(requiredIPatches.getIPatchAt(i));
                                            
                        requiredIPatches = null;
						pl = ipl2;
					} else {
						// no actual patch ids passed
						pl = localPatchSequencer.getPatchList(
							r.getRealizations(),
							r.getPatchesDtl());
					}

					localPatchSequencer.removeSequencerListener(this);
					for (int i=0; i < pl.size(); i++) {
						pl.setSelectionStatus(i, true);
					}
					rsd.setPatchesRequired(pl);
				} catch (Exception me) {
					// For associates, any Exception is caught and recorded on that associate, so
					// one failing associate does not stop the loop.
					localPatchSequencer.removeSequencerListener(this);
					log.println(this,3,"GroupPatchSequencer.getPatchLists(): "+me.getMessage());
					rsd.addPatchProException(
						new InvalidPatchProvidedException(
						"InvalidPatchProvidedException",
						"InvalidPatchProvidedException.MESSAGE",
						"InvalidPatchProvidedException.REMEDY",
						3));
					sequencerProgress(null);
					sequencerDone(null);

					// notify w/ exception
					sequencerFailed(
						new SequencerEvent(
						this,
						"InvalidPatchProvidedException.MESSAGE"));
				}
			} else {
				sequencerProgress(null);
				sequencerDone(null);
			}
		}
	}
	
	/**
	 * StringTokenizer skips empty tokens, so "a,,b" yields two IDs and an empty string yields an
	 * empty array.
	 */
	private PatchID[] getPatchIDs(String input) throws MalformedPatchException {

		StringTokenizer tk = new StringTokenizer(input, ",");
		PatchID[] patchIDs = new PatchID[tk.countTokens()];

		int c = 0;

		while (tk.hasMoreTokens()) {
			patchIDs[c] = new PatchID(tk.nextToken());
			c++;
		}

		return patchIDs;
	}

	/**
	 * Cancels only the sequencer of the host being processed, or of the last one. Before
	 * getPatchLists has created a sequencer, the field is null.
	 */
	public void cancel() {
		synchronized(this) {
			localPatchSequencer.cancel();
		}
	}

	public Percentage getStatus() {
		return progress;
	}

	public void addSequencerListener(SequencerListener sL) {

		synchronized (listeners) {
			listeners.addElement(sL);
		}
	}

	public void removeSequencerListener(SequencerListener sL) {

		synchronized (listeners) {
			listeners.removeElement(sL);
		}
	}

	public void sequencerProgress(SequencerEvent se) {

		int interim;

		if (se == null) {
			interim = 100;
		} else {
			interim = ((PatchSequencer)se.getSource()).getStatus().getPercentage();
		}

		synchronized (progress) {
			// With three hosts, one already done (hostsRemaining 2) and the current host at 50,
			// the result is (50 + 100) / 3 = 50, truncated to an int. A null event counts as 100.
			progress = new Percentage((int)((double)(interim+(hostCount-hostsRemaining)*100)/hostCount));
		}
		dispatchProgressEvent(new SequencerEvent(this));
	}

	/**
	 * The done event reaches listeners once, when the last host finishes.
	 */
	public void sequencerDone(SequencerEvent se) {

		hostsRemaining--;

		if(hostsRemaining == 0) {
			dispatchDoneEvent(new SequencerEvent(this));
		}
	}

	/**
	 * The incoming event is dropped; listeners get a new event whose source is this sequencer.
	 */
	public void sequencerFailed(SequencerEvent se) {
		dispatchFailedEvent(new SequencerEvent(this));
	}

	/*		Event Handler Dispatch		*/
	private void dispatchProgressEvent(SequencerEvent se) {

		// Listeners are walked without holding the lock that add and remove use.
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((SequencerListener)e.nextElement()).sequencerProgress(se);
		}
	}

	private void dispatchDoneEvent(SequencerEvent se) {

		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((SequencerListener)e.nextElement()).sequencerDone(se);
		}
	}

	private void dispatchFailedEvent(SequencerEvent se) {

		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((SequencerListener)e.nextElement()).sequencerFailed(se);
		}
	}
}
