/*
 * Runs a patch session as a table of fifteen states, each pairing a StateAction that calls one
 * PatchProModel step with either a fixed list of next states or a NextStateDecoder that picks the
 * next state from the results already recorded. From BEGIN and target info, control fans out to
 * base-data detection, detector download and patch database download. It meets again at host
 * assembly, then branches to undo, to a deferred install, or to the sequencer, download and
 * install chain. Decoders send most skips and failures back to BEGIN or on to DONE. Two
 * StateSynchronizers poll other states' results every 150 ms before RUNREALIZATIONDETECTORS and
 * ASSEMBLEHOST run. Actions and decoders share the forceHost, forcedHost and forcePatchList
 * fields, and initialize() clears both flags, so forceHost() and forcePatchList() only take effect
 * when called after it.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.util.MalformedStateException;
import com.sun.patchpro.util.NextStateDecoder;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.NoSuchStateException;
import com.sun.patchpro.util.State;
import com.sun.patchpro.util.StateAction;
import com.sun.patchpro.util.StateMachine;
import com.sun.patchpro.util.StateSynchronizer;

/**
 * StateMachine subclass whose buildStateTable supplies the PatchPro states. Each index constant
 * below must equal the position of its State in that array, because every decoder, synchronizer
 * and result lookup finds states by these numbers.
 */
public class PatchProStateMachine extends StateMachine {
	/**
	 * Does the real work of the actions and answers the isUndoSession, isAbbreviatedHost and
	 * isBuildingDBOnly questions that the decoders branch on.
	 */
	PatchProModel model;
	/**
	 * Read for patchpro.patch.install.unconditional. That key counts as set only when its value is
	 * exactly the string true; TRUE, any other value or a missing key all fall back to false.
	 */
	PatchProProperties properties;

	/**
	 * When set, target info, base-data detection, realization detection, host assembly and undo
	 * retrieval skip their model calls and report 2. The three start-over decoders then route a 4
	 * result back to the patch database or interpreter step instead of BEGIN.
	 */
	boolean forceHost = false;
	/**
	 * When set, downloadPatches runs without a sequencer result, and installPatches and
	 * undoLastSession run without a prior download or undo retrieval.
	 */
	boolean forcePatchList = false;
	/**
	 * Host passed to forceHost(); realization detection and host assembly return it in place of
	 * detected data. initialize() does not clear it, but it is only read while forceHost is true.
	 */
	ReadOnlyHost forcedHost;

	// State indexes into the state table.
	// Action/state results: 0 not run, 1 running, 2 complete, 3 failed, 4 not applicable.
	// Log levels: 2 error, 3 and 4 warning, 5 notice, 7 informational.
	static final int BEGIN = 0;
	static final int RUNTARGETINFO = 1;
	static final int CREATEINTERPRETER = 2;
	static final int DOWNLOADDETECTORS = 3;
	static final int DOWNLOADPATCHDB=4;
	static final int RUNBASEDATADETECTORS = 5;
	static final int RUNREALIZATIONDETECTORS = 6;
	static final int ASSEMBLEHOST = 7;
	static final int RETRIEVEUNDOSESSION = 8;
	static final int RETRIEVEDEFERREDSESSION = 9;
	static final int RUNSEQUENCER = 10;
	static final int DOWNLOADPATCHES = 11;
	static final int INSTALLPATCHES = 12;
	static final int UNDOLASTSESSION = 13;
	static final int DONE = 14;


	/**
	 * Keeps the properties and model used by the actions, decoders and synchronizers below.
	 */
	public PatchProStateMachine(PatchProProperties props, PatchProModel m) {
		properties = props;
		model = m;
	}

	/**
	 * Resets both force flags before the base initialization, so any forceHost() or
	 * forcePatchList() call made earlier is lost. A MalformedStateException from the base class is
	 * logged at level 2 and rethrown as an Error, since the machine cannot run on a broken table.
	 */
	public void initialize() {
		forceHost = false;
		forcePatchList = false;
		try {
			super.initialize();
		}
		catch(MalformedStateException e) {
			log.printStackTrace(this, 2, e);
			throw new java.lang.Error("State table is broken.");
		}
	}

	/**
	 * Marks the host as supplied by the caller. Call this after initialize(), which clears the
	 * flag; the host itself is read when realization detection or host assembly runs.
	 */
	public void forceHost(ReadOnlyHost hArg) {
		forceHost = true;
		forcedHost = hArg;
	}

	/**
	 * Lets the download, install and undo steps run without their usual prerequisite results. Like
	 * forceHost(), it must follow initialize().
	 */
	public void forcePatchList() {
		forcePatchList = true;
	}

	/**
	 * Builds the table in index order, so entry n is the state whose constant equals n. Each State
	 * gets this machine, a flag, its action, an optional synchronizer, and either a fixed array of
	 * next indexes or a decoder; DONE has no successor. RUNTARGETINFO's decoder can return three
	 * next states at once, which is why RUNREALIZATIONDETECTORS and ASSEMBLEHOST carry
	 * synchronizers that wait on their inputs.
	 */
	protected State[] buildStateTable() throws MalformedStateException{
		return new State[] {
			new State(this, true, begin, 
				new int[] {RUNTARGETINFO}),
			new State(this, false, runTargetInfo,
				baseIfAbbreviated),
			new State(this, false, createInterpreter,
				new int[] {RUNSEQUENCER}),
			new State(this, false, downloadDetectors,
				new int[] {RUNREALIZATIONDETECTORS}),
			new State(this, false, downloadPatchDB,
				new int[] {ASSEMBLEHOST}), 
			new State(this, false, runBaseDataDetectors,
				skipIfUnconditional),
			new State(this, false, runRealizationDetectors,
				hostNDetectorsReady,
				new int[] {ASSEMBLEHOST}),
			new State(this, false, assembleHost,
				hostNDownloadComplete, undoDeferOrProceed),
			new State(this, false, retrieveUndoSession,
			  backoutOrDone),
			new State(this, false, retrieveDeferredSession,
				new int[] {INSTALLPATCHES}),
		 	new State(this, true, runSequencer,
				downloadOrStartOver),	
			new State(this, true, downloadPatches, 
				installOrStartOver),
			new State(this, true, installPatches, 
				doneOrStartOver),	
			new State(this, true, undoLastSession, 
				new int[] {DONE}),
			new State(this, false, done)};
	}

	/**
	 * Starts a pass by calling model.begin() and returns Boolean true. No throwable is caught
	 * here, so if the model throws, actionState stays 1 and the throwable leaves run().
	 */
	StateAction begin = new StateAction() {

			// This action's own progress, in the 0 to 4 codes listed above; actionStatus() reports
			// it. The other actions keep the same kind of field.
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

			actionState=1;
			log.println(this, 7, "begin(): started");
			model.begin();
			actionState=2;
			log.println(this, 7, "begin(): finished");
			return new Boolean(true);
			}

			public int actionStatus() {
				return actionState;
			}
	};

	/**
	 * Collects the target Host through model.runTargetInfo() and returns it as the action result.
	 * retrieveUndoSession and retrieveDeferredSession later cast that result to Host.
	 */
	StateAction runTargetInfo = new StateAction() {

			Host host;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "runTargetInfo(): started");

				// A forced host needs no target probe, so the model is skipped and the action
				// simply reports 2.
				if(!forceHost) {
					try {
						host = model.runTargetInfo();
						log.println(this, 7, "model.runTargetInfo() completed returning "+host+".");

						actionState=2;
						}
					catch (Exception e) {
						log.println(this, 2, "runTargetInfo.run(): Error, caught "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
						state.setException(e);
					}
					catch (Error e) {
						log.println(this, 2, "runTargetInfo.run(): Error, caught "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
						state.setError(e);
					}
					catch (Throwable e) {
						log.println(this, 2, "runTargetInfo.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
					}
					finally {
						log.println(this, 7, "runTargetInfo(): finished");
					}
				}
				else {
					log.println(this, 7, "runTargetInfo(): host forced");
					actionState=2;
				}

				// host is a field, so a forced or failed run returns whatever an earlier
				// successful run stored, or null if there was none.
				return host;
			}

			public int actionStatus() {
				return actionState;
			}
	};

	/**
	 * Builds the interpreter through the model. It returns Boolean true whether or not that
	 * succeeded, so runSequencer's non-null check on this result always passes and only the state
	 * result of 2 shows success.
	 */
	StateAction createInterpreter = new StateAction() {

			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "createInterpreter(): started");

				try {
					model.createInterpreter();
					log.println(this, 7, "model.createInterpreter() completed.");
					actionState=2;
				}
				catch (Exception e) {
					log.println(this, 2, "createInterpreter.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setException(e);
				}
				catch (Error e) {
					log.println(this, 2, "createInterpreter.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setError(e);
				}
				catch (Throwable e) {
					log.println(this, 2, "createInterpreter.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
				}
				finally {
					log.println(this, 7, "createInterpreter(): finished");
				}

				return new Boolean(true);

			}

			public int actionStatus() {
				return actionState;
			}

	};

	/**
	 * Downloads detectors. Like createInterpreter, it always returns Boolean true, so
	 * runRealizationDetectors and hostNDetectorsReady judge it by its state result.
	 */
	StateAction downloadDetectors = new StateAction() {

			int actionState = 0;


			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "downloadDetectors(): started");

				try {
					model.downloadDetectors();
					log.println(this, 7, "model.downloadDetectors() completed returning.");

					actionState=2;
				}
				catch (Exception e) {
					log.println(this, 2, "downloadDetectors.run(): Error, caught "+e.getMessage()+".");
					actionState=3;
					log.printStackTrace(this, 2, e);
					state.setException(e);
				}
				catch (Error e) {
					log.println(this, 2, "downloadDetectors.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setError(e);
				}
				catch (Throwable e) {
					log.println(this, 2, "downloadDetectors.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
				}
				finally {
					log.println(this, 7, "downloadDetectors(): finished");
				}

				return new Boolean(true);
			}

			public int actionStatus() {
				return actionState;
			}

	};
	
	/**
	 * Fetches the patch database and returns the ReadOnlyHost the model gives back. runSequencer
	 * and the start-over decoders treat a null result here as the database not being ready, even
	 * when the state result is 2.
	 */
	StateAction downloadPatchDB = new StateAction() {

			ReadOnlyHost host;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "downloadPatchDB(): started");

					try {
						host = model.downloadPatchDB();
						log.println(this, 7, "model.downloadPatchDB() completed returning "+host+".");
						actionState=2;

					}
					catch (Throwable e) {
						log.println(this, 2, "downloadPatchDB.run(): Error, caught "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
						try {
							state.setException((Exception)e);
						}
						catch (ClassCastException ce) {
							try {
								state.setError((Error)e);
							}
							catch (Exception ee) {
								log.println(this, 2, "downloadPatchDB.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
								log.printStackTrace(this, 2, ee);
							}
							// Logs the first cast's ClassCastException, which is raised for every
							// non-Exception throwable, ordinary Errors included.
							log.printStackTrace(this, 2, ce);
						}
					}
					finally {
						log.println(this, 7, "downloadPatchDB(): finished, returning "+host);
				}

				return host;
			}

			public int actionStatus() {
				return actionState;
			}

	};

	/**
	 * Runs base-data detection through the model unless the host is forced. It returns Boolean
	 * true in every case, so skipIfUnconditional, hostNDetectorsReady and runRealizationDetectors
	 * go by its state result.
	 */
	StateAction runBaseDataDetectors = new StateAction() {

			PatchDB patchDB;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "runBaseDataDetectors(): started");

				if(forceHost) {
					log.println(this, 7, "runBaseDataDetectors(): host forced");
					actionState=2;
				}
				else {

					try {
						model.runBaseDataDetectors();
						log.println(this, 7, "model.runBaseDataDetectors() completed.");
						actionState=2;
					}
					catch (Exception e) {
						log.println(this, 2, "runBaseDataDetectors.run(): Error, caught "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
						state.setException(e);

					}
					catch (Error e) {
						log.println(this, 2, "runBaseDataDetectors.run(): Error, caught "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
						state.setError(e);
					}
					catch (Throwable e) {
						log.println(this, 2, "runBaseDataDetectors.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
					} finally {
						log.println(this, 7, "runBaseDataDetectors(): finished");
					}
				}

				return new Boolean(true);
			}

			public int actionStatus() {
				return actionState;
			}

	};

	/**
	 * Runs only after hostNDetectorsReady has let both detector inputs finish. It calls the model
	 * only when DOWNLOADDETECTORS and RUNBASEDATADETECTORS each have state result 2 and a non-null
	 * action result. With forceHost set it returns forcedHost instead. assembleHost later reads
	 * the returned host as this state's action result.
	 */
	StateAction runRealizationDetectors = new StateAction() {

			ReadOnlyHost host = null;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "runRealizationDetectors(): started");

				if(forceHost) {
					log.println(this, 7, "runRealizationDetectors(): host forced");
					host = forcedHost;
					actionState=2;
				}
				else {

					try {

						// A NoSuchStateException or NoResultException from these lookups falls
						// into the Exception handler below, which marks the action failed with 3.
						if
    (machine.getStateResult(PatchProStateMachine.DOWNLOADDETECTORS) ==
						2 && machine.getActionResult(PatchProStateMachine.DOWNLOADDETECTORS) != null)
						{

							// Checked only after the detector download has passed, so when both
							// inputs fail the log names the download rather than the host.
							if
    (machine.getStateResult(PatchProStateMachine.RUNBASEDATADETECTORS) == 2 && machine.getActionResult(PatchProStateMachine.RUNBASEDATADETECTORS) != null)
							{
								host = model.runRealizationDetectors();
								log.println(this, 7, "model.runRealizationDetectors() completed returning "+host+".");
							}
							else {
								log.println(this, 4, "runRealizationDetectors(): Host is not up-to-date");
								actionState=4;
							}
						}
						else {
							log.println(this, 4, "runRealizationDetectors(): Detectors are not downloaded");
							actionState=4;
						}

						actionState=2;
					}
					catch (Exception e) {
						log.println(this, 2, "runRealizationDetectors.run(): Error, caught "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
						state.setException(e);

					}
					catch (Error e) {
						log.println(this, 2, "runRealizationDetectors.run(): Error, caught "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
						state.setError(e);
					}
					catch (Throwable e) {
						log.println(this, 2, "runRealizationDetectors.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
						log.printStackTrace(this, 2, e);
						actionState=3;
					} finally {
						log.println(this, 7, "runRealizationDetectors(): finished");
					}
				}

				return host;
			}

			public int actionStatus() {
				return actionState;
			}

	};

	/**
	 * Picks the host that later steps use, after hostNDownloadComplete has waited for its inputs.
	 * A forced host wins. In an undo or unconditional session it completes without setting host.
	 * Otherwise it returns RUNREALIZATIONDETECTORS' action result.
	 */
	StateAction assembleHost = new StateAction () {
		ReadOnlyHost host = null;
		int actionState = 0;

		public Object run(StateMachine machine, State state) {

			actionState = 1;
			log.println(this, 7, "assembleHost(): started");

			// An exact, case-sensitive match: the value true gives true, while TRUE, yes or a
			// missing key give false. skipIfUnconditional, undoDeferOrProceed and
			// hostNDownloadComplete repeat the same test and must stay in step with it.
			boolean isUnconditional =
				(properties.getProperty("patchpro.patch.install.unconditional",
					"false").compareTo("true") == 0) ? true : false;

			// Checked before the unconditional and undo cases, so a forced host is returned even
			// in those sessions.
			if (forceHost) {
				log.println(this, 7,
					"assembleHost(): host forced");
				host = forcedHost;
				actionState = 2;
			}
			else if (isUnconditional || model.isUndoSession()) {
				log.println(this, 7,
					"assembleHost(): isUnconditional == "+isUnconditional+
					" & isUndoSession == "+model.isUndoSession()+".");
				actionState = 2;
			}
			else {

				try {

					// Reads the host that runRealizationDetectors returned. The two catches below
					// mark the action failed with 3 when the state index is unknown or no result
					// was stored.
					host = (ReadOnlyHost)(getActionResult(RUNREALIZATIONDETECTORS));
					log.println(this, 7,
						"getActionResult(RUNREALIZATIONDETECTORS)mreturns "+host+".");
					actionState = 2;
				}
				catch (NoSuchStateException e) {
					log.println(this, 7, "assembleHost(): Missing state - RUNREALIZATIONDETECTORS");
					log.printStackTrace(this, 2, e);
					actionState = 3;
					state.setException(e);
				}
				catch (NoResultException e) {
					log.println(this, 7, "assembleHost(): No realization detectors run despite synchronizer.");
					log.printStackTrace(this, 2, e);
					actionState = 3;
					state.setException(e);
				}
			}

			log.println(this, 7, "assembleHost(): finished");
			return host;
		}
		public int actionStatus() {
			return actionState;
		}
	};

	/**
	 * Prepares for an undo by passing RUNTARGETINFO's host to model.populateHostForUndo() and
	 * returning that same host. Refused or absent undo data is not treated as an error: both give
	 * status 4 and are logged at notice level 5. Missing state data gives 3.
	 */
	StateAction retrieveUndoSession = new StateAction() {

			Host host = null;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "retrieveUndoSession(): started");

				// A forced run skips population and returns the host field, which only a
				// non-forced run ever sets.
				if(forceHost) {
					log.println(this, 7, "retrieveUndoSession(): host forced");
					actionState=2;
				}
				else {

					try {
						// The host from runTargetInfo is passed in and returned as this action's
						// result; any return value from populateHostForUndo is not used.
						host = (Host)(getActionResult(RUNTARGETINFO));
						model.populateHostForUndo(host);
						log.println(this, 7, "model.populateHostForUndo(host) completed returning "+host+".");
						actionState = 2;
					}
					catch (UndoNotPermittedException e) {
						log.println(this, 7, "Undo not permitted.");
						log.printStackTrace(this, 5, e);
						actionState = 4;
						state.setException(e);
					}
					catch (NoUndoElementsException e) {
						log.println(this, 7, "No undo data.");
						log.printStackTrace(this, 5, e);
						actionState = 4;
						state.setException(e);
					}
					catch (NoSuchStateException e) {
						log.println(this, 7, "retrieveUndoSession(): Missing state - RUNBASEDATADETECTORS");
						log.printStackTrace(this, 2, e);
						actionState = 3;
						state.setException(e);
					}
					catch (NoResultException e) {
						log.println(this, 7, "retrieveUndoSession(): No base data collected.");
						log.printStackTrace(this, 2, e);
						actionState = 3;
						state.setException(e);
					}
				}

				log.println(this, 7, "retrieveUndoSession(): finished");
				return host;
			}

			public int actionStatus() {
				return actionState;
			}

	};

	/**
	 * Loads a deferred session for an unconditional install. It passes RUNTARGETINFO's host to
	 * model.populateHostForDeferral() and returns the host that call gives back. It has no
	 * forceHost branch, so forced runs read RUNTARGETINFO's result here as well. No deferred data
	 * gives 4, logged at notice level. Its next state is INSTALLPATCHES either way.
	 */
	StateAction retrieveDeferredSession = new StateAction() {
		ReadOnlyHost host = null;
		int actionState = 0;

		public Object run(StateMachine machine, State state) {

			actionState = 1;
			log.println(this, 7, "retrieveDeferredSession(): started");

			try {
				host = (Host)(getActionResult(RUNTARGETINFO));
				host = model.populateHostForDeferral(host);
				log.println(this, 7, "model.populateHostForDeferral(host) completed returning "+host+".");
				actionState = 2;
			}
			catch (NoDeferredDataException e) {
				log.println(this, 7, "No deferred data.");
				log.printStackTrace(this, 5, e);
				actionState = 4;
				state.setException(e);
			}
			catch (NoSuchStateException e) {
				log.println(this, 7, "retrieveDeferredSession(): Missing state - RUNBASEDATADETECTORS");
				log.printStackTrace(this, 2, e);
				actionState = 3;
				state.setException(e);
			}
			catch (NoResultException e) {
				log.println(this, 7, "retrieveDeferredSession(): No session.");
				log.printStackTrace(this, 2, e);
				actionState = 3;
				state.setException(e);
			}

			log.println(this, 7, "retrieveDeferredSession(): finished");
			return host;
		}

		public int actionStatus() {
			return actionState;
		}
	};

	/**
	 * Runs the sequencer only when the patch database and interpreter states both completed with
	 * non-null results and, unless the host is forced, realization detection did too. Any missing
	 * input gives status 4 and returns the host field unchanged. The host the model returns
	 * becomes the result that downloadPatches checks for.
	 */
	StateAction runSequencer = new StateAction() {

			ReadOnlyHost host = null;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "runSequencer(): started");

				try {
					// Example: DOWNLOADPATCHDB with state result 2 but a null host from the model
					// fails this test, so the action sets 4 without calling the model.
					if
    (machine.getStateResult(PatchProStateMachine.DOWNLOADPATCHDB) ==
						2 && machine.getActionResult(PatchProStateMachine.DOWNLOADPATCHDB) != null)
					{
						if
    (machine.getStateResult(PatchProStateMachine.CREATEINTERPRETER) ==
						2 && machine.getActionResult(PatchProStateMachine.CREATEINTERPRETER) != null)
						{
							// With forceHost set, the realization result is not consulted, since
							// in forced runs runRealizationDetectors returns forcedHost rather
							// than detected data.
							if ( !forceHost && ((
    machine.getStateResult(PatchProStateMachine.RUNREALIZATIONDETECTORS)
    != 2) || machine.getActionResult(PatchProStateMachine.RUNREALIZATIONDETECTORS) == null) )
							{
								actionState=4;
								log.println(this, 7, "runSequencer(): no RUNREALIZATIONDETECTORS");
							}
							else {
								host = model.runSequencer();
								log.println(this, 7, "runSequencer(): finished, returning "+host);
								actionState=2;
							}
						}
						else {
							actionState=4;
							log.println(this, 7, "runSequencer(): no CREATEINTERPRETER");
						}
					}
					else {
						actionState=4;
						log.println(this, 7, "runSequencer(): no DOWNLOADPATCHDB");
					}
				}
				catch (Exception e) {
					log.println(this, 2, "runSequencer.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setException(e);

				}
				catch (Error e) {
					log.println(this, 2, "runSequencer.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setError(e);
				}
				catch (Throwable e) {
					log.println(this, 2, "runSequencer.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
				} 

				return host;
			}

			public int actionStatus() {
				return actionState;
			}

	};

	/**
	 * Downloads the sequenced patches through model.performPatchDownload() and returns its host.
	 * It runs when the sequencer state completed with a non-null result, or whenever
	 * forcePatchList is set; in that case short-circuit evaluation means the sequencer is never
	 * looked up.
	 */
	StateAction downloadPatches = new StateAction() {

			ReadOnlyHost host = null;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "downloadPatches(): started");

				try {

					if 
(!forcePatchList && ((machine.getStateResult(PatchProStateMachine.RUNSEQUENCER) != 2) || machine.getActionResult(PatchProStateMachine.RUNSEQUENCER) == null)) {
						log.println(this, 7, "downloadPatches(): No patch list supplied  and sequencer has not been run.");
						actionState=4;
					}
					else {

						host = model.performPatchDownload();
						log.println(this, 7, "downloadPatches(): finished, returning "+host);
						actionState =  2;
					}
				}
				catch (Exception e) {
					log.println(this, 2, "downloadPatches.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setException(e);
				}
				catch (Error e) {
					log.println(this, 2, "downloadPatches.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setError(e);
				}
				catch (Throwable e) {
					log.println(this, 2, "downloadPatches.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
				} 

				return host;
			}

			public int actionStatus() {
				return actionState;
			}


	};

	/**
	 * Installs patches through model.performPatchInstallation() when forcePatchList is set, or
	 * when DOWNLOADPATCHES completed with a non-null host; otherwise it sets 4. This state is
	 * reached both after downloading and directly from retrieveDeferredSession.
	 */
	StateAction installPatches = new StateAction() {

			ReadOnlyHost theHost = null;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "installPatches(): started");

				try {
					if 
(forcePatchList || (machine.getStateResult(PatchProStateMachine.DOWNLOADPATCHES) == 2 && machine.getActionResult(PatchProStateMachine.DOWNLOADPATCHES) != null)) {

						theHost = model.performPatchInstallation();
						log.println(this, 7, "installPatches(): finished, returning "+theHost);
						actionState =  2;

					}
					else {
						actionState=4;
					}
				}
				catch (Exception e) {
					log.println(this, 2, "installPatches.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setException(e);
				}
				catch (Error e) {
					log.println(this, 2, "installPatches.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setError(e);
				}
				catch (Throwable e) {
					log.println(this, 2, "installPatches.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
				} 

				return theHost;
			}

			public int actionStatus() {
				return actionState;
			}


	};

	/**
	 * Backs out the last session through model.performUndoLastSession() when forcePatchList is
	 * set, or when RETRIEVEUNDOSESSION completed with a non-null host. Its only successor is DONE,
	 * whatever the outcome.
	 */
	StateAction undoLastSession = new StateAction() {

			ReadOnlyHost theHost = null;
			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "undoLastSession(): started");

				try {

					if 
(forcePatchList || (machine.getStateResult(PatchProStateMachine.RETRIEVEUNDOSESSION) == 2 && machine.getActionResult(PatchProStateMachine.RETRIEVEUNDOSESSION) != null)) {

						theHost = model.performUndoLastSession();

						log.println(this, 7, "undoLastSession(): finished, returning "+theHost);
						actionState =  2;

					}
					else {
						actionState=4;
					}
				}
				catch (Exception e) {
					log.println(this, 2, "undoLastSession.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setException(e);
				}
				catch (Error e) {
					log.println(this, 2, "undoLastSession.run(): Error, caught "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
					state.setError(e);
				}
				catch (Throwable e) {
					log.println(this, 2, "undoLastSession.run(): Error, caught some Throwable that was neither an  Error nor an Exception, "+e.getMessage()+".");
					log.printStackTrace(this, 2, e);
					actionState=3;
				} 

				return theHost;
			}

			public int actionStatus() {
				return actionState;
			}


	};

	/**
	 * Terminal action: it only logs and returns Boolean true. Its State has no next-state entry,
	 * so the table ends here.
	 */
	StateAction done = new StateAction() {

			int actionState = 0;

			public Object run(StateMachine machine, State state) {

				actionState=1;
				log.println(this, 7, "done()");
				actionState=2;
				return new Boolean(true);
			}

			public int actionStatus() {
				return actionState;
			}

	};

	/**
	 * Chooses what follows target info. An abbreviated host yields {RUNBASEDATADETECTORS} alone,
	 * and a DB-only build yields {DOWNLOADPATCHDB}. Otherwise all three of base-data detection,
	 * detector download and patch database download are returned. The abbreviated test comes
	 * first, so a host that is both abbreviated and DB-only gets base-data detection only.
	 */
	NextStateDecoder baseIfAbbreviated =
		new NextStateDecoder() {

			public int[] getNextState(StateMachine machine) {

				int[] result;

				if (model.isAbbreviatedHost()) {
					result = new int[] {RUNBASEDATADETECTORS };
					log.println(this, 7, "baseIfAbbreviated(): returning RUNBASEDATADETECTORS");
				}
				else if (model.isBuildingDBOnly()) {
					result = new int[] {DOWNLOADPATCHDB};
					log.println(this, 7, "baseIfAbbreviated(): returning DOWNLOADPATCHDB");
				}
				else {
					result = new int[] {RUNBASEDATADETECTORS,
					DOWNLOADDETECTORS, DOWNLOADPATCHDB};
					log.println(this, 7, "baseIfAbbreviated(): returning RUNBASEDATADETECTORS, DOWNLOADDETECTORS, DOWNLOADPATCHDB");
				}

				return result;
			}
	};

	/**
	 * Picks the step after base-data detection from RUNBASEDATADETECTORS' state result. On 2, an
	 * undo session or unconditional install jumps to ASSEMBLEHOST, an abbreviated host stops at
	 * DONE, and a full run continues to RUNREALIZATIONDETECTORS. A 4 goes to DONE. A 0, 1 or 3, or
	 * an unknown index, restarts at BEGIN.
	 */
	NextStateDecoder 
		skipIfUnconditional = new NextStateDecoder() {
			int detectorState;

			public int[] getNextState(StateMachine machine) {

				int[] result = new int[1];

				try {

					detectorState = machine.getStateResult(RUNBASEDATADETECTORS);

					if (detectorState == 2) {

						boolean isUnconditional =
							(properties.getProperty(
								"patchpro.patch.install.unconditional",
								"false").compareTo("true")
							== 0)
							? true
							: false;

						// Undo is tested before the unconditional flag, so an undo session reaches
						// ASSEMBLEHOST even when the property is also set. Both cases skip
						// realization detection, which is why hostNDownloadComplete does not wait
						// in them.
						if (model.isUndoSession()) {
							result[0] = ASSEMBLEHOST;
							log.println(this, 7, "skipIfUnconditional(): returning ASSEMBLEHOST");
						}
						else if (isUnconditional) {
							result[0] = ASSEMBLEHOST;
							log.println(this, 7, "skipIfUnconditional(): returning ASSEMBLEHOST");
						}
						else if (model.isAbbreviatedHost()) {
							result[0] = DONE;
							log.println(this, 7, "skipIfUnconditional(): returning DONE");
						}
						else {
							result[0] = RUNREALIZATIONDETECTORS;
							log.println(this, 7, "skipIfUnconditional(): returning RUNREALIZATIONDETECTORS");
						}
					}
					else if (
						(detectorState = machine.getStateResult(RUNBASEDATADETECTORS)) == 4) {
						result[0] = DONE;
						log.println(this, 7, "skipIfUnconditional(): returning DONE");
					}
					else {
						log.println(this, 3, "skipIfUnconditional(): runBaseDataDetectors was neither complete nor inappropriate.");
						result[0] = BEGIN;
						log.println(this, 7, "skipIfUnconditional(): returning BEGIN");
					}
				}
				catch (NoSuchStateException e) {
					result[0] = BEGIN;
					log.println(this, 7, "skipIfUnconditional(): returning BEGIN");
				}
			
				return result;
		}	
	};

	/**
	 * Routes control after host assembly. On ASSEMBLEHOST result 2, an undo session goes to
	 * RETRIEVEUNDOSESSION, an unconditional install to RETRIEVEDEFERREDSESSION, and a normal run
	 * to CREATEINTERPRETER. Every other result, and a missing state, ends at DONE, so a failed
	 * assembly does not restart the session from here.
	 */
	NextStateDecoder undoDeferOrProceed = new NextStateDecoder() {

			int assemblerState;

			public int[] getNextState(StateMachine machine) {

				int[] result = new int[1];

				try {
					assemblerState = machine.getStateResult(ASSEMBLEHOST);

					if (assemblerState == 2) {

						boolean isUnconditional =
							(properties.getProperty(
								"patchpro.patch.install.unconditional",
								"false").compareTo("true")
							== 0)
							? true
							: false;

						// Same order as skipIfUnconditional and assembleHost: undo first, then the
						// unconditional property, so a session that is both is treated as an undo.
						if (model.isUndoSession()) {
							result[0] = RETRIEVEUNDOSESSION; 
							log.println(this, 7, "undoDeferOrProceed(): returning RETRIEVEUNDOSESSION");
						}
						else if (isUnconditional) {
							result[0] = RETRIEVEDEFERREDSESSION; 
							log.println(this, 7, "undoDeferOrProceed(): returning RETRIEVEDEFERREDSESSION");
						}
						else {
							result[0] = CREATEINTERPRETER; 
							log.println(this, 7, "undoDeferOrProceed(): returning CREATEINTERPRETER");
						}
					}
					else if (
						(assemblerState = machine.getStateResult(ASSEMBLEHOST)) == 3) 
					{
						result[0] = DONE; 
						log.println(this, 7, "undoDeferOrProceed(): returning DONE");
					}
					else {
						log.println(this, 3, "undoDeferOrProceed(): assembleHost was neither complete nor inappropriate.");
						result[0] = DONE; 
						log.println(this, 7, "undoDeferOrProceed(): returning DONE");
					}
				}
				catch (NoSuchStateException e) {
					result[0] = DONE;
					log.printStackTrace(this, 2, e);
				}

				return result;
		}	
	};

	/**
	 * Sends a successful undo retrieval (result 2) to UNDOLASTSESSION. Every other outcome,
	 * including 4 for refused or empty undo data, reaches DONE. The second test reads
	 * RUNBASEDATADETECTORS, but both of its branches choose DONE, so it only changes which message
	 * is logged.
	 */
	NextStateDecoder backoutOrDone = new NextStateDecoder() {

			int retrieveState;

			public int[] getNextState(StateMachine machine) {

				int[] result = new int[1];

				try {
					retrieveState = machine.getStateResult(RETRIEVEUNDOSESSION);

					if (retrieveState == 2) {
						result[0] = UNDOLASTSESSION;
						log.println(this, 7, "backoutOrDone(): returning UNDOLASTSESSION");
					}
					else if (
						(retrieveState = machine.getStateResult(RUNBASEDATADETECTORS)) == 4
					) {
						result[0] = DONE;
						log.println(this, 7, "backoutOrDone(): returning DONE");
					}
					else {
						log.println(this, 3, "backoutOrDone(): retrieveUndoSession was neither complete nor inappropriate.");
						result[0] = DONE;
						log.println(this, 7, "backoutOrDone(): returning DONE");
					}			
				}
				catch (NoSuchStateException e) {
					result[0] = DONE;
					log.printStackTrace(this, 2, e);
					log.println(this, 7, "backoutOrDone(): returning DONE");
				}
				log.println(this, 7, "backoutOrDone(): returning ");

				return result;
		}	
	};

	/**
	 * Decides what follows the sequencer. Result 2 moves on to DOWNLOADPATCHES. Result 4 means an
	 * input was missing. With a forced host, control goes to CREATEINTERPRETER if the patch
	 * database has a non-null result and to DOWNLOADPATCHDB otherwise. Without one, it goes to
	 * CREATEINTERPRETER when ASSEMBLEHOST completed and to BEGIN when it did not. A failure (3) or
	 * any other result restarts at BEGIN.
	 */
	NextStateDecoder downloadOrStartOver = new NextStateDecoder() {

		int sequencerState;

		public int[] getNextState(StateMachine machine) {
			int[] result = new int[1];

			try {
				if ((sequencerState = machine.getStateResult(
					PatchProStateMachine.RUNSEQUENCER))
 				== 2) {
					result[0] = DOWNLOADPATCHES;
					log.println(this, 7, "downloadOrStartOver(): returning DOWNLOADPATCHES");
				}
				else if ((sequencerState = machine.getStateResult(
					PatchProStateMachine.RUNSEQUENCER))
 				== 4) {
					// Forced runs are routed to the database or interpreter step instead of BEGIN.
					// A NoResultException from the database lookup is treated like a null result
					// and selects DOWNLOADPATCHDB.
					if (forceHost) {
						try { if (machine.getStateResult(PatchProStateMachine.DOWNLOADPATCHDB) ==
						2 && machine.getActionResult(PatchProStateMachine.DOWNLOADPATCHDB) != null)
						{
							result[0] = CREATEINTERPRETER;
							log.println(this, 7, "downloadOrStartOver(): returning CREATEINTERPRETER");
						}
						else {
							result[0] = DOWNLOADPATCHDB;
							log.println(this, 7, "downloadOrStartOver(): returning DOWNLOADPATCHDB");
						}}
						catch (NoResultException e) {
							result[0] = DOWNLOADPATCHDB;
							log.println(this, 7, "downloadOrStartOver(): returning DOWNLOADPATCHDB");
							log.printStackTrace(this, 2, e);
						}
					}
					else if (machine.getStateResult(PatchProStateMachine.ASSEMBLEHOST) == 2) {
						result[0] = CREATEINTERPRETER;
						log.println(this, 7, "downloadOrStartOver(): returning CREATEINTERPRETER");
					}
					else {
						result[0] = BEGIN;
						log.println(this, 7, "downloadOrStartOver(): returning BEGIN");
					}
				}
				else {
					log.println(this, 3, "downloadOrStartOver(): runSequencer was neither complete nor inappropriate.");
					result[0] = BEGIN; 
					log.println(this, 7, "downloadOrStartOver(): returning BEGIN");
				}
			}
			catch (NoSuchStateException e) {
				result[0] = BEGIN; 
				log.printStackTrace(this, 2, e);
			}

			log.println(this, 7, "downloadOrStartOver(): returning "+result[0]);
			return result;
		}
	};

	/**
	 * Decides what follows the patch download. A 2 goes on to INSTALLPATCHES. A 4 goes to
	 * CREATEINTERPRETER or DOWNLOADPATCHDB for a forced host, chosen by the same database test as
	 * downloadOrStartOver, and to BEGIN otherwise. Any other result or a missing state restarts at
	 * BEGIN. Unlike downloadOrStartOver, this decoder does not check ASSEMBLEHOST.
	 */
	NextStateDecoder installOrStartOver = new NextStateDecoder() {

		int downloadResult;

		public int[] getNextState(StateMachine machine) {
			int[] result = new int[1];

			try {
				if ((downloadResult = machine.getStateResult(
					PatchProStateMachine.DOWNLOADPATCHES))
 				== 2) {
					result[0] = INSTALLPATCHES;
					log.println(this, 7, "installOrStartOver(): returning INSTALLPATCHES");
				}
				else if ((downloadResult = machine.getStateResult(
					PatchProStateMachine.DOWNLOADPATCHES))
 				== 4) {
					if (forceHost) {
						try {
							if (machine.getStateResult(PatchProStateMachine.DOWNLOADPATCHDB) ==
								2 &&
							machine.getActionResult(PatchProStateMachine.DOWNLOADPATCHDB) != null)
							{
								result[0] = CREATEINTERPRETER;
								log.println(this, 7, "installOrStartOver(): returning CREATEINTERPRETER");
							}
							else {
								result[0] = DOWNLOADPATCHDB;
								log.println(this, 7, "installOrStartOver(): returning DOWNLOADPATCHDB");
							}
						}
						catch (NoResultException e) {
							result[0] = DOWNLOADPATCHDB;
							log.println(this, 7, "installOrStartOver(): returning DOWNLOADPATCHDB");
							log.printStackTrace(this, 2, e);
						}
					}
					else {
						result[0] = BEGIN; 
						log.println(this, 7, "installOrStartOver(): returning BEGIN");
					}
				}
				else {
					log.println(this, 3, "installOrStartOver(): downloadPatches was neither complete nor inappropriate.");
					result[0] = BEGIN; 
					log.println(this, 7, "installOrStartOver(): returning BEGIN");
				}
			}
			catch (NoSuchStateException e) {
				result[0] = BEGIN; 
				log.printStackTrace(this, 2, e);
			}

			return result;
		}
	};

	/**
	 * Ends the run at DONE once INSTALLPATCHES reports 2. A 4 with a forced host retries from the
	 * interpreter or the patch database, using the same non-null database test as the other
	 * start-over decoders. A 4 without a forced host, a failure, or a missing state goes back to
	 * BEGIN. Example: a state result of 3 after a failed install leads to BEGIN, and the whole
	 * pass repeats.
	 */
	NextStateDecoder doneOrStartOver = new NextStateDecoder() {

			int installResult;

			public int[] getNextState(StateMachine machine) {
				int[] result = new int[1];

				try {
					if ((installResult = machine.getStateResult(
						PatchProStateMachine.INSTALLPATCHES)) == 2) {
						result[0] = DONE;
						log.println(this, 7, "doneOrStartOver(): returning DONE");
					}
					else if ((installResult = machine.getStateResult(
						PatchProStateMachine.INSTALLPATCHES))
					== 4) {
						if (forceHost) {
							try { if (machine.getStateResult(PatchProStateMachine.DOWNLOADPATCHDB) ==
								2 && machine.getActionResult(PatchProStateMachine.DOWNLOADPATCHDB) != null)
							{
								result[0] = CREATEINTERPRETER;
								log.println(this, 7, "doneOrStartOver(): returning CREATEINTERPRETER");
							}
							else {
								result[0] = DOWNLOADPATCHDB;
								log.println(this, 7, "doneOrStartOver(): returning DOWNLOADPATCHDB");
							}}
							catch (NoResultException e) {
								result[0] = DOWNLOADPATCHDB;
								log.println(this, 7, "doneOrStartOver(): returning DOWNLOADPATCHDB");
								log.printStackTrace(this, 2, e);
							}
						}
						else {
							result[0] = BEGIN;
						}
					}
					else {
						log.println(this, 3, "doneOrStartOver(): installPatches was neither complete nor inappropriate.");
						result[0] = BEGIN; 
						log.println(this, 7, "doneOrStartOver(): returning BEGIN");
					}
				}
				catch (NoSuchStateException e) {
					result[0] = BEGIN; 
					log.println(this, 7, "doneOrStartOver(): returning BEGIN");
					log.printStackTrace(this, 2, e);
				}

				return result;
		}

	};
	/**
	 * Blocks until both RUNBASEDATADETECTORS and DOWNLOADDETECTORS have finished (result 2, 3 or
	 * 4), polling every 150 ms. There is no timeout; if either state ends in 3 or 4,
	 * RUNREALIZATIONDETECTORS starts and reports its prerequisites missing.
	 */
	StateSynchronizer hostNDetectorsReady =
		new StateSynchronizer() {
		
		public void synchronize(StateMachine machine) {
			
			try {
				int detectorState;
				int hostState;
				
				log.println(this, 7, "hostNDetectorsReady: started");
				
				// Both results are read before each 150 ms sleep, so the wait lasts at least one
				// sleep even when both inputs are already finished; results 0 and 1 keep it
				// looping.
				do {
					detectorState = 
						machine.getStateResult(
							PatchProStateMachine.RUNBASEDATADETECTORS);
					hostState = 
						machine.getStateResult(
							PatchProStateMachine.DOWNLOADDETECTORS);
					
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						// An interrupt is only logged and polling goes on. Because sleep clears
						// the thread's interrupt flag when it throws, the interrupt is not seen
						// again.
						log.printStackTrace(this, 2, e);
					}
					
				} while (detectorState < 2 ||
					hostState   < 2);

				log.println(this, 7, 
					"hostNDetectorsReady: finished with "+
					detectorState + " & "+hostState);
					
				// When both results read 2, this also waits for the machine's allDone check on
				// the same two states before letting RUNREALIZATIONDETECTORS run.
				int[] done = new int[] {
						PatchProStateMachine.RUNBASEDATADETECTORS,
						PatchProStateMachine.DOWNLOADDETECTORS
					};
					
				while (detectorState == 2 && hostState == 2 && !machine.allDone(done)) {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						log.printStackTrace(this, 2, e);
					}
				}
			}
			catch (NoSuchStateException e) {
				log.println(this, 3, "hostNDetectorsReady: bad state number");
				log.printStackTrace(this, 2, e);
			}

		}
	}; 

	/**
	 * Waits before ASSEMBLEHOST runs until realization detection and the patch database download
	 * each reach a result of 2 or more, polling every 150 ms with no timeout. In an undo session
	 * or an unconditional install it returns at once, because assembleHost then reads neither
	 * input. When the host is forced or only the database is built, only DOWNLOADPATCHDB is
	 * awaited.
	 */
	StateSynchronizer hostNDownloadComplete =
		new StateSynchronizer() { 
		
		public void synchronize(StateMachine machine) {
		
			try {
			
				log.println(this, 7, "hostNDownloadComplete: started");
				
				boolean isUnconditional =
						(properties.getProperty(
								"patchpro.patch.install.unconditional", "false")
						.compareTo("true")
						== 0)
				? true : false;
				
				// Uses the same exact-match test on the unconditional property as assembleHost, so
				// the two agree on when no inputs are needed.
				if (!model.isUndoSession() && !isUnconditional) {
					
					int assemblerState, dbState;
					// For a DB-only build, RUNTARGETINFO's decoder starts only DOWNLOADPATCHDB, so
					// realization detection does not run before this wait, and polling its result
					// would never reach 2.
					boolean skipDetectors = forceHost || model.isBuildingDBOnly();
	
					do {
						// When the host is forced or only the DB is built, RUNREALIZATIONDETECTORS
						// is treated as complete (2), so only DOWNLOADPATCHDB is waited on.
						assemblerState = skipDetectors ?
							2 :
							machine.getStateResult(
								PatchProStateMachine.RUNREALIZATIONDETECTORS);
						dbState = 
							machine.getStateResult(
							PatchProStateMachine.DOWNLOADPATCHDB);
						
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							log.printStackTrace(this, 2, e);
						}
		
					} while (assemblerState < 2 ||
						dbState   < 2);
	
					log.println(this, 7, "hostNDownloadComplete: finished with "+
						assemblerState + " & "+dbState);
						
					// The forced-host and DB-only cases leave RUNREALIZATIONDETECTORS out of this
					// list, which matches the forced value of 2 used in the poll above.
					int[] done;
					if (skipDetectors) {
						done = new int[] {
								PatchProStateMachine.DOWNLOADPATCHDB
							};
					}
					else {
						done = new int[] {
								PatchProStateMachine.RUNREALIZATIONDETECTORS,
								PatchProStateMachine.DOWNLOADPATCHDB
							};
						// This extra sleep happens only when realization detection is also
						// awaited, just before the allDone loop below.
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							log.printStackTrace(this, 2, e);
						}
					}
					
					// This wait spins with no sleep, so it keeps a CPU busy until allDone reports
					// every listed state finished; it is skipped when either state did not reach 2.
					while (assemblerState == 2 && dbState == 2 && !machine.allDone(done)) {
					}
				}
			}
			catch (NoSuchStateException e) {
				// A bad index ends the wait immediately, and ASSEMBLEHOST proceeds without its
				// inputs being confirmed.
				log.println(this, 3, "hostNDownloadComplete: bad state number");
				log.printStackTrace(this, 2, e);
			}

			}
	}; 

	/**
	 * Returns one line per state, in the form name = text from State.stateStateToString();
	 * RUNREALIZATIONDETECTORS is not listed. If any index lookup throws NoSuchStateException, the
	 * stack trace is logged and an empty string is returned instead of a partial dump.
	 */
	public String dumpState() {

		String results = "";

		try {
			results = 
				new String(
					"begin = "+State.stateStateToString(getStateResult(BEGIN))+"\n"+
					"runTargetInfo = "+State.stateStateToString(
						getStateResult(RUNTARGETINFO))+"\n"+
					"createInterpreter = "+State.stateStateToString(
						getStateResult(CREATEINTERPRETER))+"\n"+
					"downloadDetectors = "+State.stateStateToString(
						getStateResult(DOWNLOADDETECTORS))+"\n"+
					"downloadPatchDB = "+State.stateStateToString(
						getStateResult(DOWNLOADPATCHDB))+"\n"+
					"runBaseDataDetectors = "+
					State.stateStateToString(getStateResult(RUNBASEDATADETECTORS))+"\n"+ 
					"assembleHost = "+State.stateStateToString(
						getStateResult(ASSEMBLEHOST))+"\n"+
					"retrieveUndoSession = "+State.stateStateToString(
						getStateResult(RETRIEVEUNDOSESSION))+"\n"+
					"retrieveDeferredSession = "+State.stateStateToString(
						getStateResult(RETRIEVEDEFERREDSESSION))+"\n"+
					"runSequencer = "+
					State.stateStateToString(getStateResult(RUNSEQUENCER))+"\n"+
				  "downloadPatches = "+
					State.stateStateToString(getStateResult(DOWNLOADPATCHES))+"\n"+
					"installPatches = "+State.stateStateToString(
						getStateResult(INSTALLPATCHES))+"\n"+
					"undoLastSession = "+State.stateStateToString(
						getStateResult(UNDOLASTSESSION))+"\n"+
					"done = "+State.stateStateToString(getStateResult(DONE))+"\n");
			}
		catch (NoSuchStateException e) {
			log.printStackTrace(this, 2, e);
		}

		return results;
	}

}
