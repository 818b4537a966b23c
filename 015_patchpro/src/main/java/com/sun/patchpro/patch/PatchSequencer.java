package com.sun.patchpro.patch;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.Realization;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.SequencerEvent;
import com.sun.patchpro.model.SequencerListener;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/***********************************************************
 * <P>
 * This code implements an object which takes a list of patches as input (in
 * the form of a patch list whose status are all PATCH_SULMATCH) and runs the
 * system evaluation feature against them, which checks for patches that the
 * system already has installed, patches that are obsoleted on the system,
 * process those patches that depend (by either the prefers or requires
 * indicator) on a patch that is already installed on the system, and run the
 * constraint processing feature against all the patches selected.  When through
 * processing the sequencer returns a patchlist.
 *
 * @see PatchDB
 ***********************************************************/

public  class PatchSequencer {
	/* input */
	private IPatchList		initialPatchList;
	/* output */
        private PatchListImpl 		finalList;
	private PatchListImpl		workingList;
	private PatchListImpl		existingPatches;
	private IncompatList		incompatlist;

	private	PatchProLog		log;
	private	Locale			locale;
	private	LocalizedMessages	catalog;
	private Vector			oblist;

	private HostSpecificInterpreter interpreter;
	private	PatchDB			patchdb;

	// keeps track of progress through the sequencing
	private float			complete;

	// so listeners can register
	private Vector			listeners;

	// method to shut down sequencer.  see cancel()
	private boolean			shutdown;
	private boolean			sequencerRunning;
	private boolean			obsolescingPatchInstalled;

	/* Indices in the error table (errStrings).
	 * MUST correspond to the table
	 */
	static final int		OBSO_PROC_ERR             =  0;
	static final int		OBSO_LOOP_ERR             =  1;
	static final int		REQ_PARSE_ERR             =  2;
	static final int		REQ_INVALID_ID            =  3;
	static final int		REQ_LOOP_ERR              =  4;
	static final int		NO_REQ_ERR                =  5;
	static final int		NO_PREF_ERR               =  6;
	static final int		PREF_PARSE_ERR            =  7;
	static final int		INCOMPAT_PARSE_ERR        =  8;
	static final int		INCOMPAT_INVALID_ID       =  9;
	/**
	 * These indices must follow the row order of errStrings. For example, INCOMPAT_PATCH = 10
	 * selects the eleventh row.
	 */
	static final int		INCOMPAT_PATCH            = 10;

	// number of checks made by the cancel thread
	static final int		COUNT                     = 10;

	// pause between the cancel thread's checks, in milliseconds
	static final int		SLEEP                     =  1000;

	/* The enumerate operations of all the object collection classes
         * return the objects they store in no particular order. But this
         * implementation of the sequencer MUST return the list of patches
         * in some sequential order so that the license evaluation and
         * patch selection could work. Without imposing some sequential order
         * on the returned patch list, the license evaluation and patch
         * selection will not work. So the best solution would be to use an
	 * collector object whose enumaration does return the objects in an
	 * sequential order.
         */

        public PatchSequencer(HostSpecificInterpreter interpreter, PatchDB patchdb, Locale locale)  {
	 	this.interpreter = interpreter;
	 	this.patchdb = patchdb;
	        this.locale = locale;
		log = PatchProLog.getInstance();
		if (locale != null) {
		 	catalog = new LocalizedMessages(locale);
		}
		else {
			// A null locale falls back to the English catalog.
			catalog = new LocalizedMessages(Locale.ENGLISH);
		}
		listeners = new Vector();
	}

	private IPatchList getPatchListFromRealizations(Enumeration e) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		IPatchList plist = new IPatchList();
		IPatch current = null;
		IPatch matched = null;
		IPatch nextPatch = null;
		Vector realizations = new Vector();

		// fill up array and determine incremental value
		while (e.hasMoreElements())
			realizations.addElement(e.nextElement());
		// For example, 4 realizations give 25 per step. An empty enumeration makes this an
		// infinite float, but the loop then never runs and complete stays 0.
		float increment = 100.0f/realizations.size();
		complete = 0;

		// process list of Realization objects into a list of IPatch objects
		log.println(this, 7, "PatchSequencer.getPatchListFromRealizations(): Realization list is "+ e);
		for (int i = 0; i < realizations.size(); i++) {
			// Progress is reported before this step's increment, so listeners never see the final
			// step. This call is also a cancellation checkpoint.
			progressUpdate();
			complete += increment;
			Object o = realizations.elementAt(i);
			if (o instanceof Realization) {
				// get patches for realization
				Realization realization = (Realization)o;
				Enumeration ee = null;
				try {
					ee = patchdb.getPatches(realization);
				}
				catch (NoSuchPatchException ex) {
					// A realization with no patches in the database is skipped but still counts
					// toward progress.
					continue;
				}

				// add them to patchlist if custom rule permits
				while (ee.hasMoreElements()){
					boolean not = false;
					Object co = ee.nextElement();
					if (co instanceof PatchImpl) {
						PatchImpl patch = (PatchImpl)co;
						String constraint =	 patch.getPatchInfo().getConstraint();
						if (constraint != null && constraint.compareTo("") != 0) {
							// check if the constarint is a function call
							// if it is, then go to interpreter
							// to get result of the function
							// otherwise it is a single term
							// so assume in I18N, this is handled by the
							// PatchMgr -> PatchDB routine
							if (constraint.indexOf("(") != -1) {
								try {
									int constraintresult = interpreter.getExitCode(constraint);
									if (constraintresult != 0)
										not = true;
								}
								catch (ParseError ee1) {
									log.println(this, 4, "PatchSequencer.getPatchListFromRealizations(): "+ "Patch " + patch.getPatchID().getPatchID() + " contains a malformed constraint expression.");
									log.printStackTrace(this, 4, ee1);
								}
							}
						}

						if (not == false) {
							//check if it is already in the patch list
							log.println(this, 7, "PatchSequencer.getPatchListFromRealizations():  Adding Patch " + patch.getPatchID().getPatchID() + " to the patchlist to be returned.");
							// Patches are matched by ID string. A patch met again under another
							// realization gains that realization instead of being added twice.
							nextPatch = plist.getIPatchByIDString(patch.getPatchID().getPatchID());
							if (nextPatch == null) {
								nextPatch = new IPatch(patch, 2002);
								nextPatch.addRealization(realization);
								plist.addIPatch(nextPatch);
							}
							else {
								nextPatch.addRealization(realization);
							}
						}
					}
				}
			}
		}
		return plist;
	}

	/**
	 * Take list of Realizations, find Matching PatchList for it,
	 * and augment with patches from the existingPatches parameter
	 */
	public PatchListImpl getPatchList(Enumeration partialRealizationList) {
		return getPatchList(partialRealizationList, new PatchListImpl());
	}
	/**
	 * Take list of Realizations, find Matching PatchList for it,
	 * and augment with patches from the existingPatches parameter
	 */
	public PatchListImpl getPatchList(Enumeration partialRealizationList,
	    		                 PatchListImpl existingPatches) {

		// send null patchlist if realizationlist is null
		if (partialRealizationList == null) {
			sendDoneEvent();
			synchronized(this) {
				sequencerRunning = false;
			}
			return new PatchListImpl();
		}

		// convert realizations to patch list
		return getPatchList(getPatchListFromRealizations(partialRealizationList), existingPatches);
	}

        /**
         * Method which takes in a list of patches whose status
         * is PATCH_MATCH, finds out the final patch list which
         * includes the dependent patches.
         *
         * A keen reader will figure out that the optimal structure
         * will be used will a "Graph". Since that structure will
         * not handle the license evaluation very well SET theory
         * works very well for the particular task.
         */
	public PatchListImpl getPatchList(IPatchList initialPatchList, PatchListImpl existingPatches){
		synchronized(this) {
			sequencerRunning = true;
		}

		// With no interpreter or database, whatever finalList holds is returned: the previous
		// run's list, or null before any run.
		if ((interpreter == null) || (patchdb == null))  {
			sendDoneEvent();
			synchronized(this) {
				sequencerRunning = false;
			}
		}
		else {
			try {
				finalList = evaluatePatchList(initialPatchList, existingPatches);
				sendDoneEvent();
				synchronized(this) {
					sequencerRunning = false;
				}
			} catch (Error e) {
				synchronized(this) {
					sequencerRunning = false;
					if(!shutdown) 
						throw e;
					else {
						shutdown = false;
						log.println(this, 6, "Sequencer shut down.");
					}
				}
			}
		}

		return finalList;
    	}

	private PatchListImpl evaluatePatchList(IPatchList initialPatchList,
	                                        PatchListImpl existingPatches) {
		PatchID id = null;
		IPatch current = null;
		finalList = new PatchListImpl();
		this.existingPatches = existingPatches;
		this.initialPatchList = initialPatchList;
		workingList = new PatchListImpl();
		incompatlist = new IncompatList();
		current = null;
		id  = null;
		boolean found = true;
		boolean obsoleted = true;
		obsolescingPatchInstalled=false;
		// Each pass must take the patch at index 0 out of initialPatchList, either directly here
		// or through processPatch, finalizePatch or getObsolescingIPatch. Otherwise the loop keeps
		// returning the same patch.
		while (this.initialPatchList.size() != 0) {
			current = this.initialPatchList.getIPatchAt(0);
			// set flag to indicated patch is required and
			// thus should never be pruned
			// note: the field used is not used by this class
			// so it will not interfere.
			current.setRequired();
			id = current.getPatchID();
			log.println(this, 7, "PatchSequencer.evaluatePatchList(): The patch being processed in the initialPatchList is " + id.getPatchID());
			if (removeExistingPatch(id) == true) {
				log.println(this, 7, "PatchSequencer.evaluatePatchList(): Patch is installed on the system.");
				// It is possible that a realization object could get inserted more
				// than once making equivalent but not identical PatchId's.
				// they must be scanned for here and eliminated.
			    	this.initialPatchList.removeIPatch(current);
			}
			else if (removeObsoletedPatch(id) == true) {
				log.println(this, 7, "PatchSequencer.evaluatePatchList(): " + "Patch is obsoleted by a patch on the system.");
			    	this.initialPatchList.removeIPatch(current);
			}
			else {
				processPatch(current);
			}
		}
		markIncompats();
		return finalList;
	}


	/**
	 * Given a patchlist (which must have already been through
	 * getPatchList() and a list of patch ids, return a new
	 * patchlist which includes both the updates to the patch
	 * list and the list of patches specified by the patch
	 * ids parameter argument
	 * The PatchID argument array will only contain PatchIDs
	 * which are actually installed on the system
	 */
	public PatchListImpl augmentPatchList(PatchID[] patchids,
		                                  PatchListImpl existingPatches) {
		synchronized(this) {
			sequencerRunning = true;
		}

		if ((interpreter == null) || (patchdb == null) || (patchids == null)) {
			sendDoneEvent();
			synchronized(this) {
				sequencerRunning = false;
			}
			return new PatchListImpl();
		}

		PatchImpl current = null;
		IPatch toinsert = null;
		PatchListImpl retval = new PatchListImpl();

		try {
			for (int i = 0; i < patchids.length; i++) {
				// Since patchIDs will contain only leaf nodes already installed
				// local database and the global database should agree.
				// May still have to consult the global database to pick up
				// dependencies.
				try {
					// A patch absent from the database is still added as a bare PatchImpl built
					// from its ID.
					current = patchdb.getLatestPatch(patchids[i]);
				} catch (NoSuchPatchException e) {
					current = new PatchImpl(patchids[i]);
				}
				retval.addIPatch(new IPatch(current));
				// retval is drained by evaluatePatchList and replaced by a freshly built
				// finalList. So each iteration re-evaluates every earlier result together with the
				// newly added patch.
				retval = evaluatePatchList(retval, existingPatches);
			} //for each PatchID
		} catch (Error e) {
			synchronized(this) {
				sequencerRunning = false;
				if(!shutdown) 
					throw e;
				else {
					shutdown = false;
					log.println(this, 6, "Sequencer shut down.");
				}
			}
		}

		sendDoneEvent();
		synchronized(this) {
			sequencerRunning = false;
		}
		return retval;
	}

	/**
	 * Cancel sequencer operation.  This works by setting a flag that
	 * the sequencer checks each time it calls progressUpdate().  If the
	 * flag is set it throws an exception which is caught in a block
	 * in getPatchList().
	 *
	 * The flag is reset to the default state of false when the exception
	 * is caught.
	 */
	public void cancel() {
		// not running so no overhead
		synchronized (this) {
			// This only sets the flag. The running thread stops at its next checkpoint, and the
			// helper thread merely reports whether it did.
			if(sequencerRunning) {
				log.println(this, 6, "Shutting down sequencer.");
				shutdown = true;

				// check only while it can be slow to exit
				new InnerCancelThread(this).start();
			}
		}
	}

	private static class InnerCancelThread extends Thread {
		private final PatchSequencer sequencer;

		private InnerCancelThread(PatchSequencer sequencer) {
			this.sequencer = sequencer;
		}

		public void run() {
			// This polls up to COUNT times at SLEEP ms intervals, so it waits about 10 s before
			// giving up.
			for(int i = 0; i < COUNT; i++) {
				synchronized(sequencer) {
					if(!sequencer.sequencerRunning)
						break;
				}
				
				try {
					sleep(SLEEP);
				} catch (InterruptedException e) {
					sequencer.log.println(this, 4, "Sequencer cancel thread interrupted.");
				}
			}

			// warn if fails to exit gracefully
			synchronized(sequencer) {
				if (sequencer.sequencerRunning)
					sequencer.log.println(this, 2, "Sequencer doesn't want to exit.");
				else
					sequencer.log.println(this, 6, "Sequencer has been shut down.");
			}
		}
	}


	private void removeExistingPatches(PatchListImpl forremoval) {
		PatchImpl current = null;
		PatchImpl test = null;

		int i = 0;

		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}

		/*
		* Scan for matching entry in the finalList and remove it.
		*/
		while ((current = forremoval.getPatchImplAt(i)) != null) {
			int j=0;
			while ((test = finalList.getPatchImplAt(j)) != null) {
				if(test.isEquivalentTo(current) == true) {
					finalList.removeIPatch(new IPatch(test));
				}
				j++;
			}
			i++;
		}
	}

	public void markIncompats() {

		if (incompatlist.size() == 0)
			return;

		/*
		* It is more efficient to scan the incompats list to find the patches
		* that are incompatible and then mark them.
		*/

		for (int i=0; i<finalList.size(); i++) {
			IPatch pid = finalList.getIPatchAt(i);
			Enumeration e = incompatlist.getIncompatPatchIDs(pid.getPatchID());
			PatchID icpid = null;

			StringBuffer temp = new StringBuffer();
			while (e.hasMoreElements()) {
				icpid = (PatchID)e.nextElement();
				// Incompatible patches that are not in finalList are ignored. For example, if A
				// names B and C and only B is in the list, A is flagged with "B ", including the
				// trailing space.
				IPatch patchToBeInstalled = finalList.getIPatchByID(icpid);
				if (patchToBeInstalled == null)
				    continue;

				temp.append(icpid.getPatchID()+ " ");
			}
			String patchidlist = new String(temp);
			// convert to a String so it can be compared with the empty string
			if (patchidlist.compareTo("") != 0) {
				pid.setError(
					catalog.getMessage(errStrings[INCOMPAT_PATCH][0],
						      new String[] {pid.getPatchID().getPatchID(),
				                  patchidlist}, errStrings[INCOMPAT_PATCH][1]));
			}
		}
	}

    	private void processPatch(IPatch parent)  {

		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		IPatch nextPatch = null;
		PatchID id = null;
		IPatch current = null;

		// This field is set deep inside getObsolescingIPatch, so it must be cleared before each
		// walk.
		obsolescingPatchInstalled = false;
		if(parent == null)
			return;

		// check if patch is installed
		if (removeExistingPatch(parent.getPatchID()) == true) {
			log.println(this, 7, "PatchSequencer.processPatch(): Patch " + parent.getPatchID().getPatchID() + " is " + "installed on the system.");
			// Patch is installed so add to finalList to indicated patch is correct.
			initialPatchList.removeIPatch(parent);
			return;
		}

		log.println(this, 7, "PatchSequencer.processPatch(): Patch " + parent.getPatchID().getPatchID() + " is " + "not installed on the system.");


		/*
		* Patches which are obsoleted also have to be digested
		* so that their required and prefered are added to the
		* final patch list. MARK Appropriately so that they do
		* not get inserted in the final patch list. Returning null
		* can help do the same.
		*/

		// preserve initial status code
		int status = parent.getState();

		// check if it is obsoleted by another patch and thus
		// needing processing by that other patch
		IPatch obsolescingPatch = null;
		try {
			obsolescingPatch = getObsolescingIPatch(parent);
			// oblist is shared state and must be reset after each chain walk so that the next
			// patch's chain starts empty.
			clearCircularObsolescence();
		}
		catch (MissingPatchException e) {
			log.println(this, 4, "PatchSequencer: Obsolesce processing failed for patch " + parent.getPatchID().getPatchID() + "Exception " + e.getMessage());
			markSingleError(parent,getLocaleMessage(OBSO_PROC_ERR,new Object[] {parent.getPatchID().getPatchID()}));
			finalizePatch(parent);
			return;
		}
		catch (NoSuchPatchException e) {
			// no obsolescing patch so do the processing below
			obsolescingPatch = parent;
		}

		// if the obsolecing patch has already been installed
		// then there is no need to do any processing here
		// though they have to be removed from the initialPatchList.
		if (obsolescingPatchInstalled == true) {
			// getObsolescingIPatch has already removed the patch from initialPatchList. Nothing
			// enters finalList and no error is marked.
			return;
		}

		// original patch is appropriate and not installed.
		// set its initial state because this method modifies it
		obsolescingPatch.setState(status);

		// check if patch is already being processed or is in final list
		current = workingList.getIPatchByID(obsolescingPatch.getPatchID());
		if (current != null) {
			// Flag error and finalize patch to mark that it is finished
			if(!current.hasError())
				markLoopError(obsolescingPatch);
			finalizePatch(obsolescingPatch);
			return;
		}

		// A patch already finished is not processed again; only its state is updated to this
		// caller's status.
		current = finalList.getIPatchByID(obsolescingPatch.getPatchID());
		if (current != null) {
			current.setState(status);
			return;
		}

		// add to working list so can later check for duplicates
		workingList.addIPatch(obsolescingPatch);

		// process all required
		try {
			String [] requiredIDs = getPatchStringsFromExpression(obsolescingPatch.getPatchInfo().getRequires());
			// This loop has no bound of its own: it ends when requiredIDs[i] runs past the end and
			// throws ArrayIndexOutOfBoundsException, which the empty catch below swallows before
			// going on to the preferred patches. A null array skips the loop entirely. The same
			// catch also ends the loop silently if that exception comes from the recursive
			// processPatch call.
			for (int i = 0; requiredIDs != null; i++) {
				// process requires
				id = null;
				try {
					id = new PatchID(requiredIDs[i]);
				}
				catch (MalformedPatchException e) {
					log.println(this, 4, "PatchSequencer: A required patch was found to be incorrectly formed " + e.getMessage());
					markSingleError(obsolescingPatch,getLocaleMessage(NO_REQ_ERR));
					continue;
				}

				if (removeExistingPatch(id) == true) {
					log.println(this, 7, "PatchSequencer.processPatch(): " + "required patch is installed on the system.");
					continue;
				}

				try {
					nextPatch = getIPatchFromDB(id);
					nextPatch.setState(status);
					processPatch(nextPatch);
				} catch (NoSuchPatchException e) {
					// required op prevents an empty requires
					log.println(this, 4, "PatchSequencer: A required patch could not be found " +requiredIDs[i]+ "Exception " + e.getMessage());
					// flag the deepest patch. (Is this the best?)
					markSingleError(obsolescingPatch,getLocaleMessage(NO_REQ_ERR));
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (ParseError e) {
				markSingleError(obsolescingPatch, getLocaleMessage(REQ_PARSE_ERR));
				finalizePatch(obsolescingPatch);
				return;
		}

		// process all preferred
		try {
			String [] preferredIDs = getPatchStringsFromExpression(obsolescingPatch.getPatchInfo().getPrefers());
			// Same unbounded loop as for the requires. It ends only through the
			// ArrayIndexOutOfBoundsException caught below, which then leads on to incompat
			// processing.
			for (int i = 0; preferredIDs != null; i++) {
				// process preferred
				id = null;
				try {
					id = new PatchID(preferredIDs[i]);
				}
				catch (MalformedPatchException e) {
					log.println(this, 4, "PatchSequencer: A required patch was found to be incorrectly formed " + e.getMessage());
					markSingleError(obsolescingPatch,getLocaleMessage(NO_PREF_ERR));
					continue;
				}

				if (removeExistingPatch(id) == true) {
			    	    	log.println(this, 7, "PatchSequencer.processPatch(): " + "preferred patch is installed on the system.");
					continue;
				}

				try {
					nextPatch = getIPatchFromDB(id);
					nextPatch.setState(2001);
					processPatch(nextPatch);
				} catch (NoSuchPatchException e) {
					// required op prevents an empty perefers so all exceptions here are because
					// the referred id could not be found in the database
					// do not flag top patch claimed since confusing
					// flag the deepest patch. (Is this the best?)
					log.println(this, 4, "PatchSequencer: A preferred patch could not be found " +preferredIDs[i]+ "Exception " + e.getMessage());
					markSingleError(obsolescingPatch,getLocaleMessage(NO_PREF_ERR));
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (ParseError e) {
				markSingleError(obsolescingPatch, getLocaleMessage(PREF_PARSE_ERR));
				finalizePatch(obsolescingPatch);
				return;
		}

		// process every incompat of a patch and add possible incompats to the
		// incompat list which will be used to mark final list
		processIncompat(obsolescingPatch);


		// set error correctly since done with processing
		finalizePatch(obsolescingPatch);
    	}


	/**
	 * Return Enumeration of IPatches contained in the string expression
	 * Throw exception if any of the patches could not be found
	 */
	public Enumeration getIPatchesFromString(String patchidexp) throws ParseError, NoSuchPatchException, MalformedPatchException {
		Vector allpatches = new Vector();
		String [] patchids = getPatchStringsFromExpression(patchidexp);
		if(patchids != null) {
			// no patches required at all if null array
			for(int i = 0; i < patchids.length; i++) {
				// Any missing or malformed ID aborts the whole call. An empty expression yields an
				// empty enumeration.
				allpatches.addElement(getIPatchFromDB(new PatchID(patchids[i])));
			}
		}

		return allpatches.elements();
	}


	/**
	 * Check if an obsolete patch is available elsewhere or if already installed.
	 * Report any patches which cause a loop
	 * If a patch is installed, it is removed from the initial patch list
	 * In that case, NO error is marked and the finalList is left unmodified so
	 * the patch is effectively unused.
	 *
	 * Return Values
	 * Obsolecing IPatch which needs to be installed instead
	 * The given patch itself -- if the obsolescing patch is installed or
	 * the obsolescence loops back
	 *
	 */
	private IPatch getObsolescingIPatch(IPatch current) throws MissingPatchException,
								NoSuchPatchException {
		PatchID id = null;
		IPatch retval = null;
		boolean unset = true;

		log.println(this, 7, "PatchSequencer.getObsolescingIPatch(): Entered getObsolescingIPatch().");

		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		if (current.getPatchInfo().getProperties().isObsolete() == false)
			return current;
		else {
			log.println(this, 7, "PatchSequencer.getObsolescingIPatch(): The patch " + current.getPatchID().getPatchID() + " is obsolete.");
			id = current.getPatchInfo().getObsolescedBy();
			log.println(this, 7, "PatchSequencer.getObsolescingIPatch(): The patch " + current.getPatchID().getPatchID() + "is obsolesced by " + id.getPatchID());

		}


		/*
		 * At this point, a replacement patch is required.
		 * Either it is currently installed or it has to be
		 * taken from the patch database.
		 */

		// check if obsoleting patch already installed
		if (removeExistingPatch(id) == true) {
			log.println(this, 7, "PatchSequencer.getObsolescingIPatch(): Obsolecing patch is installed on the system.");
			obsolescingPatchInstalled = true;
			initialPatchList.removeIPatch(current);
			return current;
		}

		// check if obsoleting patch available somewhere else
		try {
			retval = getIPatchFromDB(id);
		}
		catch (NoSuchPatchException e) {
			throw new MissingPatchException("PatchSequencer.getObsolescingIPatch(): Missing obsolescing patch.");
		}
		// The obsoleted patch leaves initialPatchList before the chain is followed, so the main
		// loop does not pick it up again.
		finalizeObsoletePatch(current);

		// check for circular obsoletion
		if (checkForCircularObsolescence(retval) == true) {
			markObsolescenceLoopError(current);
			retval = current;
		}
		else {
			// Recursively process obsoleted agents
			try {
				retval = getObsolescingIPatch(retval);
			}
			catch (NoSuchPatchException e) {
				// nothing has changed so do not throw
			}
		}

		return retval;
	}

	private void clearCircularObsolescence() {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		oblist = null;
	}

	private boolean checkForCircularObsolescence(IPatch patchid) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		if (oblist == null) {
			oblist = new Vector();
			if (oblist != null)
				oblist.addElement(patchid);
			return false;
		}



		Enumeration e = oblist.elements();
		String pid = patchid.getPatchID().getPatchID();
		while (e.hasMoreElements()) {
			IPatch current = (IPatch)e.nextElement();
			String curpid = current.getPatchID().getPatchID();
			if( pid.compareTo(curpid) == 0) {
				// circular obsoletion because equal
				return true;
			}
		}
		oblist.addElement(patchid);
		return false;
	}


	private void markObsolescenceLoopError(IPatch start) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		markSingleError(start, getLocaleMessage(OBSO_LOOP_ERR)+" "+ start.getPatchID().getPatchID());
		boolean cpidfound = false;
		String targetpid = start.getPatchID().getPatchID();

		Enumeration e = oblist.elements();
		while (e.hasMoreElements()) {
			IPatch current = (IPatch)e.nextElement();
			markSingleError(current, getLocaleMessage(OBSO_LOOP_ERR)+" "+ targetpid);
			log.println(this, 4, "PatchSequencer: Oboslesce loop includes patch "+current.getPatchID().getPatchID());
		}
	}

	private IPatch getIPatchFromDB(PatchID id) throws NoSuchPatchException {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		if (id == null)
			return null;

		PatchImpl p = patchdb.getLatestPatch(id);
		// A null result is turned into NoSuchPatchException so that callers handle both cases the
		// same way.
		if (p == null) {
			log.println(this, 4, "PatchSequencer: Database returned null patch and no exception");
			throw new NoSuchPatchException("got null patch from database");
		}

		IPatch retval = new IPatch(p);
		return retval;
	}

	public void processIncompat(IPatch inform) {
		PatchID id = null;
		IPatch iface = null;
		String [] incompatIDs = null;
		try {
			incompatIDs = getPatchStringsFromExpression(inform.getPatchInfo().getIncompat());
			if (incompatIDs == null)
				return;

			for (int i=0; i < incompatIDs.length; i++) {
				try {
					id = new PatchID(incompatIDs[i]);
					// Each pair records this patch and one ID it names as incompatible.
					// markIncompats reads these pairs after all patches are done.
					incompatlist.add(new IPair(inform.getPatchID(), id));
				}
				catch (MalformedPatchException e) {
					// A malformed ID flags the patch, but the remaining IDs are still recorded.
					markSingleError(inform, getLocaleMessage(INCOMPAT_INVALID_ID));
					continue;
				}
			}
		}
		catch (ParseError e) {
			// The expression is parsed before the loop, so a parse error records no pairs.
			markSingleError(inform, getLocaleMessage(INCOMPAT_PARSE_ERR));
		}
	}

        public void processPreferred(IPatch inform) {
		PatchID id = null;
		IPatch iface = null;
		String [] preferredIDs = null;
		try {
			preferredIDs = getPatchStringsFromExpression(inform.getPatchInfo().getPrefers());
		}
		catch (ParseError e) {
			markSingleError(inform, getLocaleMessage(PREF_PARSE_ERR));
			return;
		}

		// With no preferred patches the patch is finished at once. Otherwise it is left for
		// processPatch to finish.
		if (preferredIDs == null) {
			finalizePatch(inform);
			return;
		}

		for (int i=0; i < preferredIDs.length; i++) {
			try {
				id = new PatchID(preferredIDs[i]);
			}
			catch (MalformedPatchException e) {
				markSingleError(inform, getLocaleMessage(REQ_INVALID_ID));
				continue;
			}
			try {
				iface = getIPatchFromDB(id);
			}
			catch (NoSuchPatchException e) {
				markSingleError(inform, getLocaleMessage(NO_REQ_ERR));
				continue;
			}
			iface.setState(2001);
			processPatch(iface);
		}
	}

	private String [] getPatchStringsFromExpression(String iplaexp) throws ParseError {

		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		String preee = iplaexp;
		String [] requiredIDs = null;
		// A null or empty expression returns null, and callers treat null as having no patch IDs.
		if (preee != null && preee.compareTo("") != 0) {
			/*
			 * Check whether only whitespace separated patch ids are stored
			 * or any expression is stored. Resolve that expression if needed.
			 */
			int i = preee.indexOf("(");
			if (i == -1) {
				// Only single spaces separate IDs, but StringTokenizer collapses repeated ones.
				// For example, "X Y  Z" yields three IDs. Tabs are not separators.
				StringTokenizer st = new StringTokenizer(preee," ");
				requiredIDs = new String[st.countTokens()];

				int j = 0;
				while (st.hasMoreTokens()) {
					requiredIDs[j++] = st.nextToken();
				}
			}
			else {
			         requiredIDs = interpreter.getPatchList(preee);
			}
		}
		return requiredIDs;
	}


	private void finalizeObsoletePatch(IPatch current) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		if (initialPatchList == null)
			return;

		if (current == null)
			return;


		initialPatchList.removeIPatch(current);
	}

	void finalizePatch(IPatch current) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		// If any list is null the call does nothing, so the patch is neither removed nor recorded.
		if ((finalList == null) || (initialPatchList == null) ||  (current == null))
			return;

		initialPatchList.removeIPatch(current);
		workingList.removeIPatch(current);
		log.println(this, 7, "PatchSequencer.finalizePatch(): " + "The patch added to the finalList to be returned is " + current.getPatchID().getPatchID());
		// This is the only place in this class that adds to finalList. The patch leaves the
		// initial and working lists at the same time.
		finalList.addIPatch(current);
	}

	public String getLocaleMessage(int index) {
		return getLocaleMessage(index, (Object[])null);
	}

	public String getLocaleMessage(int index, Object[] values) {
	 	// An index outside the table logs and returns null. Column 0 is the catalog key and column
	 	// 1 is the English fallback.
	 	if (index < 0 || index >= errStrings.length) {
			log.println(this, 4, "PatchSequencer: Invalid error identifier used in call to getLocaleMessage " + index);
			return(null);
		}

		String retval = null;
		if (values == null || values.length == 0) {
			retval = catalog.getMessage(errStrings[index][0], errStrings[index][1]);
		}
		else {
			retval = catalog.getMessage(errStrings[index][0], values, errStrings[index][1]);
		}
		return(retval);
	}

	private void markSingleError(IPatch flaggee, String errmsg) {

		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		flaggee.setError(errmsg);
	}

	private void markLoopError(IPatch iface) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		// add in dependent patch first
		markSingleError(iface, getLocaleMessage(REQ_LOOP_ERR)+" "+ iface.getPatchID().getPatchID());

		boolean cpidfound = false;
		String targetpid = iface.getPatchID().getPatchID();
		// This marks every patch after the first occurrence of the target ID. For example, with
		// workingList [X, A, B, C] and A reached again from C, A is flagged above, then B and C
		// are flagged here, and X is left alone.
		for(int i = 0; i<workingList.size(); i++) {
			IPatch current = workingList.getIPatchAt(i);

			if(cpidfound == false) {
				if(targetpid.compareTo(current.getPatchID().getPatchID()) == 0)
					cpidfound = true;
			}
			else {
				markSingleError(current, getLocaleMessage(REQ_LOOP_ERR)+" "+ iface.getPatchID().getPatchID());
			}

		}
	}

	private boolean removeObsoletedPatch(PatchID id) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		PatchImpl current = null;

		String cpid = id.getPatchID();
		String cbasecode = (id.getBasecode()).trim();
		boolean replace = true;

		int i=0;

		log.println(this, 7, "PatchSequencer.removeObsoletedPatch(): The current patch is " + cpid);
		while ((current = existingPatches.getPatchImplAt(i)) != null) {
			String iobs = ((current.getPatchInfo()).getObsoletes());
			log.println(this, 7, "PatchSequencer.removeObsoletedPatch(): The existing patch is " + current.getPatchID().getPatchID());
			log.println(this, 7, "PatchSequencer.removeObsoletedPatch(): The existing patch obsoletes list is "+ iobs);
			log.println(this, 7, "PatchSequencer.removeObsoletedPatch(): The existing patch os is " + (current.getPatchInfo()).getOS());
			String[] iobsoletes = null;
			try {
				iobsoletes = getPatchStringsFromExpression(iobs);
			}
			catch(ParseError e) {
				// An installed patch whose obsoletes field will not parse is skipped, not
				// reported.
				i++;
				continue;
			}

			PatchID ipid = null;
			if (iobsoletes != null) {
			    for(int j = 0; j<iobsoletes.length; j++) {
					try {
						ipid = new PatchID(iobsoletes[j]);
					}
					catch(MalformedPatchException e) {
						continue;
					}
					String icbasecode = (ipid.getBasecode()).trim();
					String icpid = ipid.getPatchID();
					log.println(this, 7, "PatchSequencer.removeObsoletedPatch(): The existing patch obsoletes is " + icpid);
					if (icbasecode.equals(cbasecode) == true) {
						// An installed patch hides this one when its obsoletes list names the same
						// basecode at an ID string equal to or later than this one. The comparison
						// is lexicographic, as in removeExistingPatch.
						if (icpid.compareTo(cpid) >= 0) {
							log.println(this, 7, "PatchSequencer.removeObsoletedPatch(): " + "isObsoleted");
							return (replace);
						}
					}
				}
			}
			i++;
		}

		return (!replace);
    	}

	private boolean removeExistingPatch (PatchID id) {
		synchronized(this) {
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		PatchImpl current = null;

		String cpid = id.getPatchID();
		String cbasecode = (id.getBasecode()).trim();
		boolean replace = true;

		int i=0;
		while ((current = existingPatches.getPatchImplAt(i)) != null) {
		String ipid = ((current.getPatchID()).getPatchID());
		String ibasecode = ((current.getPatchID()).getBasecode()).trim();
		if (ibasecode.equals(cbasecode) == true) {
			// This is a String.compareTo on the full ID strings, so it is a lexicographic test. An
			// installed patch with the same basecode whose ID sorts equal or later counts as
			// present. This method only reports a match; it removes nothing from any list.
			if (ipid.compareTo(cpid) >= 0) {
				log.println(this, 7, "Installed patch " + ipid + " is >= to current patch " + cpid);
				return (replace);
			}
		}
		i++;
		}

		return (!replace);
	}


	public void setInterpreter(HostSpecificInterpreter i) {
		interpreter = i;
	}
	public void setPatchDB(PatchDB p) {
		patchdb = p;
	}
	public void addSequencerListener(SequencerListener n) {
		// Registration locks the same vector that event delivery does, so a listener can be added
		// during a run.
		synchronized(listeners) {
			listeners.addElement(n);
		}
	}
	public void removeSequencerListener(SequencerListener n) {
		synchronized(listeners) {
			listeners.removeElement(n);
		}
	}

	protected void progressUpdate() {
		synchronized(this) {
			// Every checkpoint of this kind throws Error, which getPatchList or augmentPatchList
			// catches.
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		// Listeners are called on the sequencing thread while the listeners lock is held.
		synchronized(listeners) {
			// notify all listeners that so potentially there status bar
			// can update itself
			for (int i = 0; i < listeners.size(); i++)
				((SequencerListener)listeners.elementAt(i)).sequencerProgress(new SequencerEvent(this));
		}
	}

	protected void sendDoneEvent() {
		synchronized(this) {
			// A run cancelled but not yet reset makes the done event throw as well.
			if(shutdown) {
				throw new Error("shutting down sequencer");
			}
		}
		synchronized(listeners) {
			// notify all listeners that so potentially there status bar
			// can update itself
			for (int i = 0; i < listeners.size(); i++)
				((SequencerListener)listeners.elementAt(i)).sequencerDone(new SequencerEvent(this));
		}
	}

	public Percentage getStatus() {
		Percentage p = null;
		try {
			p = new Percentage((int)complete);
		}
		catch (Exception e) {
			// progress is outside the valid percentage range
			log.println(this, 4, "Sequencer progress out of range.  " + complete);
			// The out-of-range value is clamped to 0 or 100.
			if (complete > 100)
				p = new Percentage(100);
			else
				p = new Percentage(0);
		}

		return p;
	}

	// error id strings table. format is Id, English Text
	String [][] errStrings = {
		{ "PsObsoProcErr",         "-Could not find obsolescing patch" },
		{ "PsObsoLoopErr",         "-The obsolesced field loops back to this patch" },
		{ "PsReqParseErr",         "-Error when parsing the required field" },
		{ "PsReqInvalidId",        "-Invalid PatchID in the required field" },
		{ "PsReqLoopErr",          "-The required field loops back to this patch" },
		{ "PsNoReqErr",            "-Requires a patch that could not be found" },
		{ "PsNoPrefErr",           "-Prefers a patch that could not be found" },
		{ "PsPrefParseErr",        "-Error when parsing the preferred field" },
		{ "PsIncompatParseErr",    "-Error when parsing the incompatible field" },
		{ "PsIncompatInvalidId",   "-Invalid PatchID in the incompatible field" },
		{ "PsIncompatPatch",       "-{0} is incompatible with patch(s) {1}" }

	};
}
