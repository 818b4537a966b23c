/*
 * Runs one patching pass as a numbered table of states: target info, detector and patch database
 * downloads, base and realization detection, host assembly, sequencing, patch download and patch
 * installation. Each State pairs a StateAction with one of three ways to continue: fixed successor
 * numbers, a NextStateDecoder that picks successors from the results of earlier states, or a
 * StateSynchronizer that waits for parallel branches first. After runTargetInfo the flow splits
 * into up to three branches, which rejoin at runRealizationDetectors and assembleHost, and then
 * runs one state at a time. Actions report progress through status codes and return values that
 * later states read with getStateResult and getActionResult. The forceHost and forcePatchList
 * flags, cleared by initialize, let a caller supply a host or patch list so that detection is
 * skipped or prerequisites are relaxed.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.util.MalformedStateException;
import com.sun.patchpro.util.NextStateDecoder;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.NoSuchStateException;
import com.sun.patchpro.util.State;
import com.sun.patchpro.util.StateAction;
import com.sun.patchpro.util.StateMachine;
import com.sun.patchpro.util.StateSynchronizer;

/**
 * The PatchProStateMachine class is an extension of the {@link com.sun.patchpro.util.StateMachine StateMachine}
 * class to cover the particular requirements of PatchPro.
 */
public class PatchProStateMachine extends StateMachine {
    // State Numbers
    static final int BEGIN = 0;
    /**
     * Each value equals the position of its State in the array built by buildStateTable; for
     * example ASSEMBLEHOST is 7, and the eighth entry uses the assembleHost action. The two must
     * be changed together when a state is added or moved, because decoders, synchronizers and
     * dumpState look states up by these numbers.
     */
    static final int RUNTARGETINFO = 1;
    static final int CREATEINTERPRETER = 2;
    static final int DOWNLOADDETECTORS = 3;
    static final int DOWNLOADPATCHDB = 4;
    static final int RUNBASEDATADETECTORS = 5;
    static final int RUNREALIZATIONDETECTORS = 6;
    static final int ASSEMBLEHOST = 7;
    static final int RUNSEQUENCER = 8;
    static final int DOWNLOADPATCHES = 9;
    static final int INSTALLPATCHES = 10;
    static final int DONE = 11;

    /**
     * Constructs the PatchPro state machine, associating it with the supplied
     * PatchProModel class.
     * <br>
     * @param properties the  PatchProProperties object containing the PatchPro state
     *     parameters
     * @param model the PatchProModel on which the actions are to take place
     */
    public PatchProStateMachine(PatchProProperties properties, PatchProModel model) {
        // The actions, decoders and synchronizers below reach the model through this field when
        // they run, so it must be set before any state executes.
        this.properties = properties;
        this.model = model;
    }

    /**
     * When a state machine is reused, it is essential that it be fully reset.
     * This definition of initialize() extends that in {@link com.sun.patchpro.util.StateMachine StateMachine}
     * to include the resetting of <code>forceHost</code> and <code>forcePatchList</code>.
     */
    public void initialize() {
        // The flags are cleared before the base class resets, so a reused machine takes the normal
        // detection path unless forceHost or forcePatchList is called again after initialize.
        // forcedHost keeps its old value, but it is read only while forceHost is true.
        forceHost = false;
        forcePatchList = false;
        try {
            // The base initialize declares MalformedStateException. A broken state table is
            // treated as a programming fault: it is logged and rethrown as an Error, which callers
            // do not have to declare.
            super.initialize();
        } catch (MalformedStateException e) {
            log.printStackTrace(this, 2, e);
            throw new Error("State table is broken.");
        }
    }

    /**
     * @see #assembleHost
     * @see #runSequencer
     *
     * @param host the ReadOnlyHost to use.
     */
    public void forceHost(ReadOnlyHost host) {
        // Once set, runTargetInfo and runBaseDataDetectors skip the model, and
        // runRealizationDetectors and assembleHost return the supplied host. runSequencer and
        // hostNDownloadComplete stop requiring realization results. When a later step is
        // inappropriate, the three NextStateDecoders resume at createInterpreter or
        // downloadPatchDB instead of BEGIN.
        forceHost = true;
        forcedHost = host;
    }

    /**
     * @see #downloadPatches
     * @see #installPatches
     *
     * @param patchList the PatchList to use.
     */
    public void forcePatchList(PatchList patchList) {
        // Lets downloadPatches and installPatches run without a completed earlier step. The list
        // is only stored here: those actions call model.performPatchDownload and
        // model.performPatchInstallation without passing it in.
        forcePatchList = true;
        forcedPatchList = patchList;
    }

    /**
     * Builds the state table for a PatchPro state machine.
     *
     * @return an array of States indicating the flow of PatchPro.
     */
    protected State[] buildStateTable() throws MalformedStateException {
        // Each State takes an action and then either a fixed array of successor numbers or a
        // NextStateDecoder; the entries for runRealizationDetectors and assembleHost also get a
        // StateSynchronizer before their successors. Traced for a full run: begin, then
        // runTargetInfo, which splits into runBaseDataDetectors, downloadDetectors and
        // downloadPatchDB. The first two both lead to runRealizationDetectors, which joins
        // downloadPatchDB at assembleHost. From there the path runs createInterpreter,
        // runSequencer, downloadPatches, installPatches and done.
        State[] states = {
            new State(this, true, begin, new int[]{RUNTARGETINFO}),
            new State(this, false, runTargetInfo, baseIfAbbreviated),
            new State(this, false, createInterpreter, new int[]{RUNSEQUENCER}),
            new State(this, false, downloadDetectors, new int[]{RUNREALIZATIONDETECTORS}),
            new State(this, false, downloadPatchDB, new int[]{ASSEMBLEHOST}),
            new State(this, false, runBaseDataDetectors, new int[]{RUNREALIZATIONDETECTORS}),
            new State(this, false, runRealizationDetectors, hostNDetectorsReady, new int[]{ASSEMBLEHOST}),
            new State(this, false, assembleHost, hostNDownloadComplete, new int[]{CREATEINTERPRETER}),
            new State(this, true, runSequencer, downloadOrStartOver),
            new State(this, true, downloadPatches, installOrStartOver),
            new State(this, true, installPatches, doneOrStartOver),
            new State(this, false, done)
        };
        // The done entry is the only one given neither successors nor a decoder, so every path
        // that reaches it ends there.
        return (states);
    }

    /**
     * The controlling properies of PatchPro
     */
    PatchProProperties properties;

    /**
     * The PatchProModel object on which the actions are to be executed
     */
    PatchProModel model;

    /**
     * Flag to indicate if the host has been forced.
     *
     * @see #forceHost
     * @see #assembleHost
     * @see #runSequencer
     */
    boolean forceHost = false;

    /**
     * Flag to indicate if the patch list has been forced.
     *
     * @see #forcePatchList
     * @see #downloadPatches
     * @see #installPatches
     */
    boolean forcePatchList = false;

    /**
     * Holds the forced host value.
     *
     * @see #forceHost
     */
    ReadOnlyHost forcedHost;

    /**
     * Holds the forced patch list value.
     *
     * @see #forcePatchList
     */
    PatchList forcedPatchList;

    /**
     * Standard action/state class for the begin state.
     * <br>
     * Action status codes: 1 running, 2 complete, 3 failed, 4 inappropriate.
     *
     * @see PatchProModel#begin
     */
    StateAction begin =
            new StateAction() {
                // Each action keeps its own status in actionState and reports it through
                // actionStatus. The value is 0 before the first run and stays at the last value
                // set until run starts again and sets it to 1.
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "begin(): started");
                    // This action has no handler, so any throwable from model.begin propagates out
                    // of run and leaves actionState at 1.
                    model.begin();
                    actionState = 2;
                    log.println(this, 7, "begin(): finished");
                    // Returns a constant true; the result carries no information beyond being
                    // non-null.
                    return (new Boolean(true));
                }
            };

    /**
     * Standard action/state class for the runTargetInfo state.
     * Unless the host has been forced, the host is obtained from the model.
     *
     * @see PatchProModel#runTargetInfo
     * Successful runs return the Host object from the model.
     */
    StateAction runTargetInfo =
            new StateAction() {
                // A field rather than a local, so when the host is forced, run returns whatever an
                // earlier unforced run stored, or null if there was none.
                Host host;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    // Status 1 is set before any work, so a synchronizer or decoder polling this
                    // state sees it as running.
                    actionState = 1;
                    log.println(this, 7, "runTargetInfo(): started");
                    // With a forced host the model is not asked for target info, yet the state
                    // still reports 2 (complete), so the successors chosen by baseIfAbbreviated go
                    // ahead.
                    if (!forceHost) {
                        try {
                            host = model.runTargetInfo();
                            actionState = 2;
                            log.println(this, 7, "runTargetInfo(): finished");
                        } catch (Exception e) {
                            log.println(this, 2, "runTargetInfo.run(): Error, caught "
                                    + e.getMessage() + "."
                            );
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setException(e);
                        } catch (Error e) {
                            log.println(this, 2, "runTargetInfo.run(): Error, caught "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setError(e);
                        } catch (Throwable e) {
                            log.println(this, 2, "runTargetInfo.run(): Error, caught"
                                    + " some Throwable that was neither an " + " Error nor an Exception, "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                        }
                    } else {
                        log.println(this, 7, "runTargetInfo(): host forced");
                        actionState = 2;
                    }
                    return (host);
                }
            };


    /**
     * Standard action/state class for the createInterpreter state.
     * Create the interpreter object used by the PatchProModel.
     *
     * @see PatchProModel#createInterpreter
     * @return a HostSpecificInterpreter to be used in installing patches
     */
    StateAction createInterpreter =
            new StateAction() {
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    // A local rather than a field, so a failed run returns null instead of an
                    // interpreter from an earlier run.
                    HostSpecificInterpreter interpreter =
                            null;
                    actionState = 1;
                    log.println(this, 7, "createInterpreter(): started");
                    try {
                        // runSequencer calls the model's sequencer only if this state has status 2
                        // and this interpreter is non-null.
                        interpreter = model.createInterpreter();
                        log.println(this, 7, "createInterpreter(): finished");
                        actionState = 2;
                    } catch (Exception e) {
                        log.println(this, 2, "createInterpreter.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setException(e);
                    } catch (Error e) {
                        log.println(this, 2, "createInterpreter.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setError(e);
                    } catch (Throwable e) {
                        log.println(this, 2, "createInterpreter.run(): Error, caught"
                                + " some Throwable that was neither an " + " Error nor an Exception, "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                    }
                    return (interpreter);
                }
            };

    /**
     * This implements the "downloadDetectors" state transform.
     * Download all the runnable detectors.
     *
     * @see PatchProModel#downloadDetectors
     * @return always Boolean true; failures are reported through the action status.
     */
    StateAction downloadDetectors =
            new StateAction() {
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "downloadDetectors(): started");
                    try {
                        // The model call returns nothing. Success shows only as status 2 plus the
                        // non-null Boolean below, and runRealizationDetectors checks both before
                        // it runs.
                        model.downloadDetectors();
                        log.println(this, 7, "downloadDetectors(): finished");
                        actionState = 2;
                    } catch (Exception e) {
                        log.println(this, 2, "downloadDetectors.run(): Error, caught "
                                + e.getMessage() + ".");
                        actionState = 3;
                        log.printStackTrace(this, 2, e);
                        state.setException(e);
                    } catch (Error e) {
                        log.println(this, 2, "downloadDetectors.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setError(e);
                    } catch (Throwable e) {
                        log.println(this, 2, "downloadDetectors.run(): Error, caught"
                                + " some Throwable that was neither an " + " Error nor an Exception, "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                    }
                    // Returned even on failure, so readers of this state must check its status as
                    // well as its result.
                    return (new Boolean(true));
                }
            };

    /**
     * This implements the "downloadPatchDB" state transform.
     * Download the patch db.
     *
     * @see PatchProModel#downloadPatchDB
     * @return the PatchDB object obtained from the model.
     */
    StateAction downloadPatchDB =
            new StateAction() {
                // Kept in a field, so after a failed run, run still returns the database from an
                // earlier successful run while the status is 3.
                PatchDB patchDB;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "downloadPatchDB(): started");
                    try {
                        // A non-null result here is tested by runSequencer before it sequences,
                        // and by all three NextStateDecoders when they choose between
                        // createInterpreter and downloadPatchDB for a forced host.
                        patchDB = model.downloadPatchDB();
                        log.println(this, 7, "downloadPatchDB(): finished, returning "
                                + patchDB);
                        actionState = 2;
                    } catch (Throwable e) {
                        log.println(this, 2, "downloadPatchDB.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        try {
                            // An Error fails this cast with ClassCastException and is routed to
                            // setError. A Throwable that is neither an Exception nor an Error
                            // fails both casts and is only logged.
                            state.setException((Exception) e);
                        } catch (ClassCastException e1) {
                            try {
                                state.setError((Error) e);
                            } catch (Exception e2) {
                                log.println(this, 2, "downloadPatchDB.run(): Error, caught"
                                        + " some Throwable that was neither an " + " Error nor an Exception, "
                                        + e.getMessage() + ".");
                                log.printStackTrace(this, 2, e2);
                            }
                            log.printStackTrace(this, 2, e1);
                        }
                    }
                    return (patchDB);
                }
            };

    /**
     * This implements the "runBaseDataDetectors" state transform.
     * Run the base data detectors unless the host has been forced.
     *
     * @see PatchProModel#runBaseDataDetectors
     */
    StateAction runBaseDataDetectors =
            new StateAction() {
                PatchDB patchDB;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "runBaseDataDetectors(): started");
                    // A forced host needs no base data, so the state completes at once with status
                    // 2, which is what hostNDetectorsReady waits for.
                    if (forceHost) {
                        log.println(this, 7, "runBaseDataDetectors(): host forced");
                        actionState = 2;
                    } else {
                        try {
                            // Its status 2 and non-null Boolean are the second precondition that
                            // runRealizationDetectors checks.
                            model.runBaseDataDetectors();
                            log.println(this, 7, "runBaseDataDetectors(): finished");
                            actionState = 2;
                        } catch (Exception e) {
                            log.println(this, 2, "runBaseDataDetectors.run(): Error, caught "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setException(e);
                        } catch (Error e) {
                            log.println(this, 2, "runBaseDataDetectors.run(): Error, caught "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setError(e);
                        } catch (Throwable e) {
                            log.println(this, 2, "runBaseDataDetectors.run(): Error, caught"
                                    + " some Throwable that was neither an " + " Error nor an Exception, "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                        }
                    }
                    // As in downloadDetectors, the Boolean is returned whatever happened; only the
                    // status tells success from failure.
                    return (new Boolean(true));
                }
            };

    /**
     * This implements the "runRealizationDetectors" state transform.<br>
     * Run the realization detectors once the detectors are downloaded and
     * the base data detectors have completed, or use the forced host.
     *
     * @see PatchProModel#runRealizationDetectors
     * @see #hostNDetectorsReady
     */
    StateAction runRealizationDetectors =
            new StateAction() {
                ReadOnlyHost host = null;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "runRealizationDetectors(): started");
                    // With a forced host the detectors are skipped and forcedHost becomes this
                    // state's result.
                    if (forceHost) {
                        log.println(this, 7, "runRealizationDetectors(): host forced");
                        host = forcedHost;
                        actionState = 2;
                    } else {
                        try {
                            // Both earlier branches must have status 2 and a non-null result.
                            // hostNDetectorsReady waits for them but stops early as soon as either
                            // fails, so the checks are repeated here before the model is used.
                            if (machine.getStateResult(DOWNLOADDETECTORS)
                                    == 2
                                    && machine.getActionResult(DOWNLOADDETECTORS) != null) {
                                if (machine.getStateResult(RUNBASEDATADETECTORS)
                                        == 2
                                        && machine.getActionResult(RUNBASEDATADETECTORS) != null) {
                                    // The host produced here is the result that assembleHost later
                                    // reads with getActionResult(RUNREALIZATIONDETECTORS).
                                    host = model.runRealizationDetectors();
                                } else {
                                    log.println(this, 4,
                                            "runRealizationDetectors(): Host is not up-to-date");
                                    actionState = 4;
                                }
                            } else {
                                log.println(this, 4,
                                        "runRealizationDetectors(): Detectors are not downloaded");
                                actionState = 4;
                            }
                            log.println(this, 7, "runRealizationDetectors(): finished");
                            actionState = 2;
                        } catch (Exception e) {
                            log.println(this, 2, "runRealizationDetectors.run(): Error, caught "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setException(e);
                        } catch (Error e) {
                            log.println(this, 2, "runRealizationDetectors.run(): Error, caught "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setError(e);
                        } catch (Throwable e) {
                            log.println(this, 2, "runRealizationDetectors.run(): Error, caught"
                                    + " some Throwable that was neither an " + " Error nor an Exception, "
                                    + e.getMessage() + ".");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                        }
                    }
                    // Returns null when the host was neither forced nor produced; runSequencer's
                    // non-null check then treats the realization result as missing.
                    return (host);
                }
            };

    /**
     * This implements the "assembleHost" state transform.
     * Takes the host produced by the realization detectors, or the forced host.
     *
     * @see #runRealizationDetectors
     * @see #hostNDownloadComplete
     *
     * @return a ReadOnlyHost object
     */
    StateAction assembleHost =
            new StateAction() {
                ReadOnlyHost host = null;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "assembleHost(): started");
                    // Forced or not, the fixed successor is createInterpreter.
                    if (forceHost) {
                        log.println(this, 7, "assembleHost(): host forced");
                        host = forcedHost;
                        actionState = 2;
                    } else {
                        try {
                            // Reads the stored result of the realization state instead of calling
                            // the model. If getActionResult yields null, the cast accepts it, and
                            // null is returned with status 2.
                            host = (ReadOnlyHost) getActionResult(RUNREALIZATIONDETECTORS);
                            actionState = 2;
                        } catch (NoSuchStateException e) {
                            log.println(this, 7, "assembleHost(): Missing state -"
                                    + " RUNREALIZATIONDETECTORS");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setException(e);
                        } catch (NoResultException e) {
                            log.println(this, 7, "assembleHost(): No realization detectors run "
                                    + "despite synchronizer.");
                            log.printStackTrace(this, 2, e);
                            actionState = 3;
                            state.setException(e);
                        }
                    }
                    log.println(this, 7, "assembleHost(): finished");
                    // The finished line is logged after failures too.
                    return (host);
                }
            };

    /**
     * This implements the "runSequencer" state transform.
     * Run the sequencer for the current host.  A successful
     * run generates a list of patches needed to be downloaded,
     * and possibly installed.
     *
     * @see PatchProModel#runSequencer
     * @return a PatchList object
     */
    StateAction runSequencer =
            new StateAction() {
                // A field, so a run that ends with status 3 or 4 still returns the list from an
                // earlier run.
                PatchList patchList = null;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "runSequencer(): started");
                    try {
                        // The preconditions are tested in a fixed order: the patch database, then
                        // the interpreter, then the host, and the host check is skipped when it is
                        // forced. The first missing one sets status 4 (inappropriate), which
                        // downloadOrStartOver uses to decide where to resume.
                        if (machine.getStateResult(DOWNLOADPATCHDB)
                                == 2
                                && machine.getActionResult(DOWNLOADPATCHDB) != null) {
                            if (machine.getStateResult(CREATEINTERPRETER)
                                    == 2
                                    && machine.getActionResult(CREATEINTERPRETER) != null) {
                                if (forceHost
                                        || (machine.getStateResult(RUNREALIZATIONDETECTORS)
                                        == 2
                                        && machine.getActionResult(RUNREALIZATIONDETECTORS)
                                        != null)) {
                                    // The list becomes this state's result. downloadPatches only
                                    // checks that it is non-null and then asks the model to
                                    // download, without passing the list in.
                                    patchList = model.runSequencer();
                                    log.println(this, 7, "runSequencer(): finished, returning "
                                            + patchList);
                                    actionState = 2;
                                } else {
                                    actionState = 4;
                                    log.println(this, 7, "runSequencer(): no "
                                            + "RUNREALIZATIONDETECTORS");
                                }
                            } else {
                                actionState = 4;
                                log.println(this, 7, "runSequencer(): no CREATEINTERPRETER");
                            }
                        } else {
                            actionState = 4;
                            log.println(this, 7, "runSequencer(): no DOWNLOADPATCHDB");
                        }
                    } catch (Exception e) {
                        log.println(this, 2, "runSequencer.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setException(e);
                    } catch (Error e) {
                        log.println(this, 2, "runSequencer.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setError(e);
                    } catch (Throwable e) {
                        log.println(this, 2, "runSequencer.run(): Error, caught"
                                + " some Throwable that was neither an " + " Error nor an Exception, "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                    }
                    // downloadOrStartOver looks only at the status of this state, never at the
                    // returned list.
                    return (patchList);
                }
            };


    /**
     * This implements the "downloadPatches" state transform.
     * Runs when a patch list has been forced or the sequencer has
     * produced one.  The model handles the particulars of the download.
     *
     * @see PatchProModel#performPatchDownload
     *
     * @return a PatchList describing patches downloaded successfully
     */
    StateAction downloadPatches =
            new StateAction() {
                PatchList patchList = null;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "downloadPatches(): started");
                    try {
                        // A forced patch list bypasses the sequencer check. Otherwise the
                        // sequencer must have status 2 and a non-null list; if not, status 4 lets
                        // installOrStartOver resume elsewhere or start over.
                        if (forcePatchList
                                || (machine.getStateResult(RUNSEQUENCER)
                                == 2
                                && machine.getActionResult(RUNSEQUENCER) != null)) {
                            // The returned list becomes the result that installPatches checks for
                            // non-null.
                            patchList = model.performPatchDownload();
                            log.println(this, 7, "downloadPatches(): finished, returning "
                                    + patchList);
                            actionState = 2;
                        } else {
                            log.println(this, 7, "downloadPatches(): No patch list supplied "
                                    + " and sequencer has not been run.");
                            actionState = 4;
                        }
                    } catch (Exception e) {
                        log.println(this, 2, "downloadPatches.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setException(e);
                    } catch (Error e) {
                        log.println(this, 2, "downloadPatches.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setError(e);
                    } catch (Throwable e) {
                        log.println(this, 2, "downloadPatches.run(): Error, caught"
                                + " some Throwable that was neither an " + " Error nor an Exception, "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                    }
                    // installOrStartOver decides by status alone, so a stale list returned after a
                    // failure does not move the flow forward.
                    return (patchList);
                }
            };


    /**
     * This implements the "installPatches" state transform.
     * Runs when a patch list has been forced or the patches have been downloaded.
     *
     * @see PatchProModel#performPatchInstallation
     * @return a PatchList of patches installed successfully
     */
    StateAction installPatches =
            new StateAction() {
                PatchList patchList = null;
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "installPatches(): started");
                    try {
                        // Same rule as downloadPatches, one step later: either a forced list, or a
                        // completed download with a non-null list. Otherwise status 4 is set
                        // without a log line, and doneOrStartOver then picks the next state.
                        if (forcePatchList
                                || (machine.getStateResult(DOWNLOADPATCHES)
                                == 2
                                && machine.getActionResult(DOWNLOADPATCHES) != null)) {
                            patchList = model.performPatchInstallation();
                            log.println(this, 7, "installPatches(): finished, returning "
                                    + patchList);
                            actionState = 2;
                        } else {
                            actionState = 4;
                        }
                    } catch (Exception e) {
                        log.println(this, 2, "installPatches.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setException(e);
                    } catch (Error e) {
                        log.println(this, 2, "installPatches.run(): Error, caught "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                        state.setError(e);
                    } catch (Throwable e) {
                        log.println(this, 2, "installPatches.run(): Error, caught"
                                + " some Throwable that was neither an " + " Error nor an Exception, "
                                + e.getMessage() + ".");
                        log.printStackTrace(this, 2, e);
                        actionState = 3;
                    }
                    // doneOrStartOver looks only at the status, so the list returned here does not
                    // affect what runs next.
                    return (patchList);
                }
            };


    /**
     * Standard action/state class for marking the finale of a given path through the state machine.
     */
    StateAction done =
            new StateAction() {
                int actionState = 0;

                public int actionStatus() {
                    return actionState;
                }

                // Does no work; it only records status 2, so the end of a path can be seen through
                // getStateResult(DONE), as dumpState does.
                public Object run(StateMachine machine, State state) {
                    actionState = 1;
                    log.println(this, 7, "done()");
                    actionState = 2;
                    return (new Boolean(true));
                }
            };


    /**
     * The NextStateDecoder that picks the states following runTargetInfo():
     * only the base data detectors for an abbreviated host, only the patch db
     * download when building the database, otherwise the base data detectors,
     * the detector download and the patch db download.
     *
     * @see com.sun.patchpro.util.NextStateDecoder NextStateDecoder
     */
    NextStateDecoder baseIfAbbreviated = new NextStateDecoder() {
        public int[] getNextState(StateMachine machine) {
            int[] decoded;
            // The checks run in this order, so an abbreviated host wins even when only the
            // database is being built. Example: a normal run returns three numbers,
            // RUNBASEDATADETECTORS (5), DOWNLOADDETECTORS (3) and DOWNLOADPATCHDB (4), the
            // branches that hostNDetectorsReady and hostNDownloadComplete later rejoin.
            if (model.isAbbreviatedHost()) {
                decoded = new int[]{RUNBASEDATADETECTORS};
            } else if (model.isBuildingDBOnly()) {
                decoded = new int[]{DOWNLOADPATCHDB};
            } else {
                decoded = new int[]{RUNBASEDATADETECTORS, DOWNLOADDETECTORS, DOWNLOADPATCHDB};
            }
            // Only the first successor is logged, so a three-way split appears in the log as 5.
            log.println(this, 7, "baseIfAbbreviated(): returning " + decoded[0]);
            return (decoded);
        }
    };

    /**
     * Moves on to downloadPatches() if runSequencer() completed.  If it was
     * inappropriate, continues with createInterpreter() when the prerequisites are
     * in place, with downloadPatchDB() for a forced host, or else starts over.
     *
     * @see com.sun.patchpro.util.NextStateDecoder NextStateDecoder
     */
    NextStateDecoder downloadOrStartOver = new NextStateDecoder() {
        int sequencerState;

        public int[] getNextState(StateMachine machine) {
            // Always exactly one successor, unlike baseIfAbbreviated.
            int[] result = new int[1];
            try {
                // Example: a sequencer status of 2 goes on to DOWNLOADPATCHES (9). A status of 4
                // with a forced host goes to CREATEINTERPRETER (2) if the patch database has been
                // downloaded, and otherwise back to DOWNLOADPATCHDB (4). Unforced, a completed
                // assembleHost also leads to CREATEINTERPRETER. Every other case, including a
                // failed status 3, restarts at BEGIN (0).
                if ((sequencerState = machine.getStateResult(RUNSEQUENCER))
                        == 2) {
                    result[0] = DOWNLOADPATCHES;
                } else if ((sequencerState = machine.getStateResult(RUNSEQUENCER))
                        == 4) {
                    if (forceHost) {
                        try {
                            if (machine.getStateResult(DOWNLOADPATCHDB) == 2
                                    && machine.getActionResult(DOWNLOADPATCHDB) != null) {
                                result[0] = CREATEINTERPRETER;
                            } else {
                                result[0] = DOWNLOADPATCHDB;
                            }
                        } catch (NoResultException e) {
                            result[0] = DOWNLOADPATCHDB;
                            log.printStackTrace(this, 2, e);
                        }
                    } else if (machine.getStateResult(ASSEMBLEHOST)
                            == 2) {
                        result[0] = CREATEINTERPRETER;
                    } else {
                        result[0] = BEGIN;
                    }
                } else {
                    log.println(this, 3, "downloadOrStartOver(): runSequencer was neither"
                            + " complete nor inappropriate.");
                    result[0] = BEGIN;
                }
            } catch (NoSuchStateException e) {
                result[0] = BEGIN;
                log.printStackTrace(this, 2, e);
            }

            log.println(this, 7, "downloadOrStartOver(): returning " + result[0]);
            return (result);
        }

    };


    /**
     * Moves on to installPatches() if downloadPatches() completed.  If it was
     * inappropriate and the host has been forced, continues with createInterpreter()
     * or downloadPatchDB(); otherwise starts over.
     *
     * @see com.sun.patchpro.util.NextStateDecoder NextStateDecoder
     */
    NextStateDecoder installOrStartOver = new NextStateDecoder() {
        int downloadResult;

        public int[] getNextState(StateMachine machine) {
            int[] result = new int[1];
            try {
                // Same pattern as downloadOrStartOver, except that an unforced run always restarts
                // at BEGIN when downloadPatches was inappropriate, because there is no
                // assembleHost check here. Example: a download status of 2 leads to INSTALLPATCHES
                // (10).
                if ((downloadResult = machine.getStateResult(DOWNLOADPATCHES))
                        == 2) {
                    result[0] = INSTALLPATCHES;
                } else if ((downloadResult = machine.getStateResult(DOWNLOADPATCHES))
                        == 4) {
                    if (forceHost) {
                        try {
                            if (machine.getStateResult(DOWNLOADPATCHDB) == 2
                                    && machine.getActionResult(DOWNLOADPATCHDB) != null) {
                                result[0] = CREATEINTERPRETER;
                            } else {
                                result[0] = DOWNLOADPATCHDB;
                            }
                        } catch (NoResultException e) {
                            result[0] = DOWNLOADPATCHDB;
                            log.printStackTrace(this, 2, e);
                        }
                    } else {
                        result[0] = BEGIN;
                    }
                } else {
                    log.println(this, 3, "installOrStartOver(): downloadPatches was neither"
                            + " complete nor inappropriate.");
                    result[0] = BEGIN;
                }
            } catch (NoSuchStateException e) {
                result[0] = BEGIN;
                log.printStackTrace(this, 2, e);
            }

            log.println(this, 7, "installOrStartOver(): returning " + result[0]);
            return (result);
        }
    };

    /**
     * Moves on to done() if installPatches() completed.  If it was
     * inappropriate and the host has been forced, continues with createInterpreter()
     * or downloadPatchDB(); otherwise starts over.
     *
     * @see com.sun.patchpro.util.NextStateDecoder NextStateDecoder
     */
    NextStateDecoder doneOrStartOver = new NextStateDecoder() {
        int installResult;

        public int[] getNextState(StateMachine machine) {
            int[] result = new int[1];
            try {
                // Status 2 ends at DONE (11). Status 4 with a forced host resumes at
                // CREATEINTERPRETER or DOWNLOADPATCHDB, as in the other two decoders, and every
                // other outcome restarts at BEGIN.
                if ((installResult = machine.getStateResult(INSTALLPATCHES))
                        == 2) {
                    result[0] = DONE;
                } else if ((installResult = machine.getStateResult(INSTALLPATCHES))
                        == 4) {
                    if (forceHost) {
                        try {
                            if (machine.getStateResult(DOWNLOADPATCHDB) == 2
                                    && machine.getActionResult(DOWNLOADPATCHDB) != null) {
                                result[0] = CREATEINTERPRETER;
                            } else {
                                result[0] = DOWNLOADPATCHDB;
                            }
                        } catch (NoResultException e) {
                            result[0] = DOWNLOADPATCHDB;
                            log.printStackTrace(this, 2, e);
                        }
                    } else {
                        result[0] = BEGIN;
                    }
                } else {
                    log.println(this, 3, "doneOrStartOver(): installPatches was neither"
                            + " complete nor inappropriate.");
                    result[0] = BEGIN;
                }
            } catch (NoSuchStateException e) {
                result[0] = BEGIN;
                log.printStackTrace(this, 2, e);
            }

            log.println(this, 7, "doneOrStartOver(): returning " + result[0]);
            return (result);
        }
    };


    /**
     * Waits until both the base data detectors have run and the detectors
     * have been downloaded, which happens in different threads.
     */
    StateSynchronizer hostNDetectorsReady =
            new StateSynchronizer() {
                public void synchronize(StateMachine machine) {
                    try {
                        log.println(this, 7, "hostNDetectorsReady: started");
                        int hostFlag;
                        int detectorFlag;
                        // The base data detectors and the detector download run in different
                        // threads. This loop polls both statuses every 150 ms until each reports
                        // 2, or until either ends as 3 (failed).
                        do {
                            hostFlag = machine.getStateResult(RUNBASEDATADETECTORS);
                            detectorFlag = machine.getStateResult(DOWNLOADDETECTORS);
                            try {
                                Thread.sleep(150);  //short sleep defers activity of runner threads
                            } catch (InterruptedException e) {
                                log.printStackTrace(this, 2, e);
                            }
                        }
                        // Worked case: with RUNBASEDATADETECTORS at 2 and DOWNLOADDETECTORS still
                        // at 1, the loop keeps going. Once either reads 3, the loop ends even if
                        // the other is still running, and runRealizationDetectors finds the
                        // failure through its own checks.
                        while ((hostFlag != 2
                                || detectorFlag != 2)
                                && hostFlag != 3 && detectorFlag != 3);
                        log.println(this, 7, "hostNDetectorsReady: finished with " + hostFlag
                                + " & " + detectorFlag);
                        int[] stateNums = {RUNBASEDATADETECTORS, DOWNLOADDETECTORS};
                        // This second wait happens only when both succeeded. An action sets status
                        // 2 just before it returns, so this loop waits until allDone reports both
                        // states finished before runRealizationDetectors reads their results.
                        while (hostFlag == 2 && detectorFlag == 2 && !machine.allDone(stateNums)) {
                            try {
                                Thread.sleep(150);  //short sleep defers this thread
                            } catch (InterruptedException e) {
                                log.printStackTrace(this, 2, e);
                            }
                        }
                    } catch (NoSuchStateException e) {
                        // A bad state number ends the wait at once; the action that follows then
                        // runs its own checks.
                        log.println(this, 3, "hostNDetectorsReady: bad state number");
                        log.printStackTrace(this, 2, e);
                    }
                }
            };

    /**
     * Waits until the realization detectors have run (unless the host has been
     * forced) and the patch db has been downloaded.
     */
    StateSynchronizer hostNDownloadComplete =
            new StateSynchronizer() {
                public void synchronize(StateMachine machine) {
                    try {
                        log.println(this, 7, "hostNDownloadComplete: started");
                        int hostFlag;
                        int downloadFlag;
                        do {
                            // A forced host counts as status 2, so only the patch database
                            // download is waited on, and the realization state is never read in
                            // that case.
                            hostFlag = (forceHost ? 2
                                    : machine.getStateResult(RUNREALIZATIONDETECTORS));
                            downloadFlag = machine.getStateResult(DOWNLOADPATCHDB);
                            try {
                                Thread.sleep(150);  //short sleep defers activity of runner threads
                            } catch (InterruptedException e) {
                                log.printStackTrace(this, 2, e);
                            }
                        }
                        // The wait ends when both report 2 or either reports 3. On a failure the
                        // flow moves on straight away, and runSequencer's own checks later find
                        // the missing result.
                        while ((hostFlag != 2
                                || downloadFlag != 2)
                                && hostFlag != 3 && downloadFlag != 3);
                        log.println(this, 7, "hostNDownloadComplete: finished with " + hostFlag
                                + " & " + downloadFlag);
                        int[] stateNums;
                        // allDone is asked only about the states that were actually waited for, so
                        // a forced host never waits on RUNREALIZATIONDETECTORS.
                        if (forceHost) {
                            stateNums = new int[]{DOWNLOADPATCHDB};
                        } else {
                            stateNums = new int[]{RUNREALIZATIONDETECTORS, DOWNLOADPATCHDB};
                            try {
                                Thread.sleep(150);  //short sleep defers activity of runner threads
                            } catch (InterruptedException e) {
                                log.printStackTrace(this, 2, e);
                            }
                        }
                        while (hostFlag == 2 && downloadFlag == 2 && !machine.allDone(stateNums)) ;
                    } catch (NoSuchStateException e) {
                        log.println(this, 3, "hostNDownloadComplete: bad state number");
                        log.printStackTrace(this, 2, e);
                    }
                }
            };

    /**
     * To provide info on the state of a particular machine.
     */
    public String dumpState() {
        String dump = "";
        try {
            // Lists begin, runTargetInfo, downloadDetectors, runBaseDataDetectors, runSequencer,
            // downloadPatches, installPatches and done, one per line, each status turned into text
            // by State.stateStateToString.
            dump = new String("begin = " + State.stateStateToString(getStateResult(BEGIN))
                    + "\n" + "runTargetInfo = " + State.stateStateToString(getStateResult(RUNTARGETINFO))
                    + "\n"
                    + "downloadDetectors = " + State.stateStateToString(getStateResult(DOWNLOADDETECTORS))
                    + "\n"
                    + "runBaseDataDetectors = " + State.stateStateToString(getStateResult(RUNBASEDATADETECTORS))
                    + "\n"
                    + "runSequencer = " + State.stateStateToString(getStateResult(RUNSEQUENCER))
                    + "\n"
                    + "downloadPatches = " + State.stateStateToString(getStateResult(DOWNLOADPATCHES))
                    + "\n"
                    + "installPatches = " + State.stateStateToString(getStateResult(INSTALLPATCHES))
                    + "\n"
                    + "done = " + State.stateStateToString(getStateResult(DONE)) + "\n");
        } catch (NoSuchStateException e) {
            // The whole text is built in a single expression, so an unknown state number discards
            // all of it and the empty string is returned.
            log.printStackTrace(this, 2, e);
        }
        return (dump);
    }


}
