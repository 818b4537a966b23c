/*
 * Runs a patch session as a table of twelve numbered states. Each state pairs a StateAction, which
 * calls one step on PatchProModel, with either a fixed list of successors or a NextStateDecoder
 * that picks successors from earlier results. After BEGIN and RUNTARGETINFO the flow can fan out
 * to base-data detection, detector download and patch database download, and two
 * StateSynchronizers join those branches again before realization detection and host assembly;
 * then come interpreter creation, sequencing, patch download, installation and DONE. Actions
 * report 1 while running, 2 on success, 3 after a caught failure and 4 where a prerequisite result
 * is missing. The forceHost, forcedHost and forcePatchList fields are shared by actions, decoders
 * and synchronizers.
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

public class PatchProStateMachine extends StateMachine {
    // The "pool" of states.
    static final int BEGIN = 0;
    /**
     * Each constant matches the position of its entry in the array built by buildStateTable(), and
     * the same number is passed to getStateResult() and getActionResult(); the values run without
     * gaps from 0 to 11.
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
     * Receives every step call the actions make, and answers the baseIfAbbreviated decoder's
     * questions about abbreviated hosts and database-only builds.
     */
    PatchProModel model;
    PatchProProperties properties;
    /**
     * When true, the target-info and base-data actions skip their model calls, the realization and
     * assembly actions hand back forcedHost, and runSequencer stops requiring realization results.
     */
    boolean forceHost = false;
    /**
     * When true, downloadPatches and installPatches go ahead without checking that the sequencer
     * or the download step produced a result.
     */
    boolean forcePatchList = false;
    /**
     * Read only after forceHost has been tested as true, by runRealizationDetectors and
     * assembleHost.
     */
    ReadOnlyHost forcedHost;
    
    /** Constructor.
    */
    public PatchProStateMachine(PatchProProperties properties, PatchProModel model) {
        this.properties = properties;
        this.model = model;
    }
    
    /** Must be called before run(). Clears the forced host and patch list
     *  flags and builds the state table.
    */
    public void initialize() {
        // Because both flags are cleared here, a machine that is initialized again starts
        // unforced, and forceHost() or forcePatchList() must be called again after each
        // initialize().
        forceHost = false;
        forcePatchList = false;
        try {
            super.initialize();
        } catch (MalformedStateException e) {
            // A MalformedStateException is logged and turned into an Error, so initialize()
            // declares no checked exception and no run can start without a usable table.
            log.printStackTrace(this, 2, e);
            throw new Error("State table is broken.");
        }
        return;
    }
    
    /*
     * The following two methods are not thread-safe. They must be called by the
     * same thread that called initialize() and must be called before
     * run() or run-like methods such as resume().
     */
    public void forceHost(ReadOnlyHost host) {
        // The flag and the host are set together; every reader tests forceHost before it uses
        // forcedHost.
        forceHost = true;
        forcedHost = host;
    }
    
    public void forcePatchList() {
        // Sets only the flag; the patch list itself is left to model.performPatchDownload() and
        // performPatchInstallation(), which this class calls without arguments.
        forcePatchList = true;
    }
    
    /** Creates the state machine's state table.
    */
    protected State[] buildStateTable() throws MalformedStateException {
        // Entries follow the order of the constants, with BEGIN at index 0 and DONE at index 11,
        // so a state added or moved here needs its constant changed to match. Successors are given
        // either as a fixed int array or as a decoder. The RUNREALIZATIONDETECTORS and
        // ASSEMBLEHOST entries also carry a synchronizer that polls other states until they finish
        // or fail. DONE lists no successors.
        State[] states = {
            // begin
            new State(this, true, begin, new int[] {RUNTARGETINFO}),
            new State(this, false, runTargetInfo, baseIfAbbreviated),
            new State(this, false, createInterpreter, new int[] {RUNSEQUENCER}),
            new State(this, false, downloadDetectors, new int[] {RUNREALIZATIONDETECTORS}),
            new State(this, false, downloadPatchDB, new int[] {ASSEMBLEHOST}),
            new State(this, false, runBaseDataDetectors, new int[] {RUNREALIZATIONDETECTORS}),
            // run realization detectors only when host and detectors are
            //   ready
            new State(this, false, runRealizationDetectors, hostNDetectorsReady, new int[] {ASSEMBLEHOST}),
            // assemble the host only when realization detectors and patch DB
            //   are ready
            new State(this, false, assembleHost, hostNDownloadComplete, new int[] {CREATEINTERPRETER}),
            new State(this, true, runSequencer, downloadOrStartOver),
            new State(this, true, downloadPatches, installOrStartOver),
            new State(this, true, installPatches, doneOrStartOver),
            new State(this, false, done)
            // end
        };
        return states;        
    }
    
    /* The actions for the nodes in the state machine. Each State contains one
       of these actions as a field.
    */
    
    StateAction begin = new StateAction() {
        
        int actionState = 0;
        
        // Unlike the other actions, this one has no try block, so an exception from model.begin()
        // leaves run() with actionState still at 1 and nothing stored on curState.
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "begin(): started");
            model.begin();
            actionState = 2;
            log.println(this, 7, "begin(): finished");
            // Returns true in every path that reaches here; success shows only through
            // actionStatus().
            return new Boolean(true);
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction runTargetInfo = new StateAction() {
        
        int actionState = 0;
        // A field rather than a local, so when the host is forced or the model call fails, run()
        // returns whatever an earlier run stored, or null on the first run.
        Host host;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "runTargetInfo(): started");
            // A forced host makes the target probe unnecessary, so the step is reported as 2
            // without calling the model, and the baseIfAbbreviated decoder then picks the next
            // states.
            if (!forceHost) {
                try {
                    host = model.runTargetInfo();
                    actionState = 2;
                } catch (Exception e) {
                    log.println(this, 2,
                                            "runTargetInfo.run(): Error, caught "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
                    curState.setException(e);
                } catch (Error e) {
                    log.println(this, 2,
                                            "runTargetInfo.run(): Error, caught "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
                    curState.setError(e);
                } catch (Throwable e) {
                    log.println(this, 2,
                                            "runTargetInfo.run(): Error, caught some Throwable that was neither an "+
                                            " Error nor an Exception, "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
                } finally {
                    log.println(this, 7, "runTargetInfo(): finished");
                }
            } else {
                log.println(this, 7, "runTargetInfo(): host forced");
                actionState = 2;                
            }
            return host;
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction createInterpreter = new StateAction() {
        
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "createInterpreter(): started");
            try {
                model.createInterpreter();
                actionState = 2;
            } catch (Exception e) {
                log.println(this, 2,
                                        "createInterpreter.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setException(e);
            } catch (Error e) {
                log.println(this, 2,
                                        "createInterpreter.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setError(e);
            } catch (Throwable e) {
                log.println(this, 2,
                                        "createInterpreter.run(): Error, caught some Throwable that was neither an "+
                                        " Error nor an Exception, "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
            } finally {
                log.println(this, 7, "createInterpreter(): finished");
            }
            // Returns true even after a failure, so a non-null action result from this step says
            // nothing about success; runSequencer therefore also tests the state result for 2.
            return new Boolean(true);
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction downloadDetectors = new StateAction() {
        
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "downloadDetectors(): started");
            // try to download detectors
            try {
                // runRealizationDetectors calls the model only when this step shows a state result
                // of 2 and a non-null action result.
                model.downloadDetectors();
                actionState = 2;
            } catch (Exception e) {
                log.println(this, 2,
                                        "downloadDetectors.run(): Error, caught "+e.getMessage()+".");
                actionState = 3;
                log.printStackTrace(this, 2, e);
                curState.setException(e);
            } catch (Error e) {
                log.println(this, 2,
                                        "downloadDetectors.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setError(e);
            } catch (Throwable e) {
                log.println(this, 2,
                                        "downloadDetectors.run(): Error, caught some Throwable that was neither an "+
                                        " Error nor an Exception, "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
            } finally {
                log.println(this, 7, "downloadDetectors(): finished");
            }
            return new Boolean(true);
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction downloadPatchDB = new StateAction() {
        
        int actionState = 0;
        ReadOnlyHost host;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "downloadPatchDB(): started");
            try {
                // The returned host is what run() hands back; runSequencer and all three
                // start-over decoders check DOWNLOADPATCHDB's action result for null.
                host = model.downloadPatchDB();
                actionState = 2;
            } catch (Throwable e) {
                log.println(this, 2,
                                        "downloadPatchDB.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                try {
                    curState.setException((Exception)e);
                } catch (ClassCastException ce) {
                    try {
                        curState.setError((Error)e);
                    } catch (Exception ce2) {
                        log.println(this, 2,
                                                "downloadPatchDB.run(): Error, caught some Throwable that was neither an "+
                                                " Error nor an Exception, "+e.getMessage()+".");
                        log.printStackTrace(this, 2, ce2);
                    }
                    log.printStackTrace(this, 2, ce);
                }
            } finally {
                // On failure host still holds the value from an earlier run, so the logged and
                // returned value can be stale rather than null.
                log.println(this, 7,
                                        "downloadPatchDB(): finished, returning "+host);
            }
            return host;
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction runBaseDataDetectors = new StateAction() {
        
        PatchDB patchDB;
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "runBaseDataDetectors(): started");
            // A forced host needs no base data, so the step reports 2 at once and
            // hostNDetectorsReady, which polls this state, is not held up by it.
            if (forceHost) {
                log.println(this, 7, "runBaseDataDetectors(): host forced");
                actionState = 2;
            } else {
                try {
                    model.runBaseDataDetectors();
                    actionState = 2;
                } catch (Exception e) {
                    log.println(this, 2,
                                            "runBaseDataDetectors.run(): Error, caught "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
                    curState.setException(e);
                } catch (Error e) {
                    log.println(this, 2,
                                            "runBaseDataDetectors.run(): Error, caught "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
                    curState.setError(e);
                } catch (Throwable e) {
                    log.println(this, 2,
                                            "runBaseDataDetectors.run(): Error, caught some Throwable that was neither an "+
                                            " Error nor an Exception, "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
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
    
    StateAction runRealizationDetectors = new StateAction() {
        
        ReadOnlyHost host = null;
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "runRealizationDetectors(): started");
            // With a forced host the detectors are not consulted; forcedHost becomes this step's
            // return value, which assembleHost and runSequencer rely on.
            if (forceHost) {
                log.println(this, 7, "runRealizationDetectors(): host forced");
                host = forcedHost;
                actionState = 2;
            } else {
                try {
                    // Make sure the state result we're looking for isn't a
                    // left over from a previous loop.
                    if (sm.getStateResult(DOWNLOADDETECTORS) == 2 &&
                        sm.getActionResult(DOWNLOADDETECTORS) != null) {
                        if (sm.getStateResult(RUNBASEDATADETECTORS) == 2 &&
                            sm.getActionResult(RUNBASEDATADETECTORS) != null) {
                            host = model.runRealizationDetectors();
                        } else {
                            log.println(this, 4, "runRealizationDetectors(): Host is not up-to-date");
                            actionState = 4;
                        }
                    } else {
                        log.println(this, 4, "runRealizationDetectors(): Detectors are not downloaded");
                        actionState = 4;
                    }
                    actionState = 2;
                } catch (Exception e) {
                    log.println(this, 2,
                                            "runRealizationDetectors.run(): Error, caught "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
                    curState.setException(e);
                } catch (Error e) {
                    log.println(this, 2,
                                            "runRealizationDetectors.run(): Error, caught "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
                    curState.setError(e);
                } catch (Throwable e) {
                    log.println(this, 2,
                                            "runRealizationDetectors.run(): Error, caught some Throwable that was neither an "+
                                            " Error nor an Exception, "+e.getMessage()+".");
                    log.printStackTrace(this, 2, e);
                    actionState = 3;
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
    
    StateAction assembleHost = new StateAction() {
        
        ReadOnlyHost host = null;
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "assembleHost(): started");
            if (forceHost) {
                log.println(this, 7, "assembleHost(): host forced");
                host = forcedHost;
                actionState = 2;
            } else {
                try {
                    // Takes the host produced by runRealizationDetectors instead of calling the
                    // model, relying on hostNDownloadComplete to have waited for that state and
                    // the patch database.
                    host = (ReadOnlyHost)getActionResult(RUNREALIZATIONDETECTORS);
                    actionState = 2;
                } catch (NoSuchStateException nsse) {
                    log.println(this, 7,
                                            "assembleHost(): Missing state - RUNREALIZATIONDETECTORS");
                    log.printStackTrace(this, 2, nsse);
                    actionState = 3;
                    curState.setException(nsse);
                } catch (NoResultException nre) {
                    log.println(this, 7,
                                            "assembleHost(): No realization detectors run despite synchronizer.");
                    log.printStackTrace(this, 2, nre);
                    actionState = 3;
                    curState.setException(nre);
                }
            }
            log.println(this, 7, "assembleHost(): finished");
            return host;
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction runSequencer = new StateAction() {
        
        ReadOnlyHost host = null;
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "runSequencer(): started");
            try {
                // The checks run in a fixed order and stop with status 4 at the first missing
                // prerequisite: patch database, then interpreter, then realization results, the
                // last skipped when the host is forced. A 4 makes downloadOrStartOver send the
                // flow back instead of forward.
                if (sm.getStateResult(DOWNLOADPATCHDB) != 2 ||
                    sm.getActionResult(DOWNLOADPATCHDB) == null) {
                    actionState = 4;
                    log.println(this, 7, "runSequencer(): no DOWNLOADPATCHDB");
                } else if (sm.getStateResult(CREATEINTERPRETER) != 2 ||
                           sm.getActionResult(CREATEINTERPRETER) == null) {
                    actionState = 4;
                    log.println(this, 7, "runSequencer(): no CREATEINTERPRETER");
                } else if (!forceHost &&
                           (sm.getStateResult(RUNREALIZATIONDETECTORS) != 2 ||
                            sm.getActionResult(RUNREALIZATIONDETECTORS) == null)) {
                    actionState = 4;
                    log.println(this, 7, "runSequencer(): no RUNREALIZATIONDETECTORS");
                } else {
                    // Reached only when every check passes; the sequencer's host becomes run()'s
                    // return value and the status becomes 2.
                    host = model.runSequencer();
                    log.println(this, 7,
                                            "runSequencer(): finished, returning "+host);
                    actionState = 2;
                }
            } catch (Exception e) {
                log.println(this, 2,
                                        "runSequencer.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setException(e);
            } catch (Error e) {
                log.println(this, 2,
                                        "runSequencer.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setError(e);
            } catch (Throwable e) {
                log.println(this, 2,
                                        "runSequencer.run(): Error, caught some Throwable that was neither an "+
                                        " Error nor an Exception, "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
            }
            return host;
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction downloadPatches = new StateAction() {
        
        ReadOnlyHost host = null;
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "downloadPatches(): started");
            try {
                // forcePatchList lets the download go ahead even if the sequencer never ran.
                // Because || short-circuits, the sequencer's results are not read when the flag is
                // set, so a missing result cannot throw here. Without the flag, RUNSEQUENCER must
                // show 2 with a non-null result.
                if (forcePatchList || (sm.getStateResult(RUNSEQUENCER) == 2 &&
                    sm.getActionResult(RUNSEQUENCER) != null)) {
                    host = model.performPatchDownload();
                    log.println(this, 7,
                                            "downloadPatches(): finished, returning "+host);
                    actionState = 2;
                } else {
                    log.println(this, 7,
                                            "downloadPatches(): No patch list supplied  and sequencer has not been run.");
                    // The 4 set here leads installOrStartOver to route back to CREATEINTERPRETER,
                    // DOWNLOADPATCHDB or BEGIN instead of INSTALLPATCHES.
                    actionState = 4;
                }
            } catch (Exception e) {
                log.println(this, 2,
                                        "downloadPatches.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setException(e);
            } catch (Error e) {
                log.println(this, 2,
                                        "downloadPatches.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setError(e);
            } catch (Throwable e) {
                log.println(this, 2,
                                        "downloadPatches.run(): Error, caught some Throwable that was neither an "+
                                        " Error nor an Exception, "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
            }
            return host;
        }
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction installPatches = new StateAction() {
        ReadOnlyHost theHost = null;
        int actionState = 0;
        
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "installPatches(): started");
            try {
                
                // We don't use the results of the download action here. We
                // only want to know if we _can_ do a successful installation.
                if (forcePatchList || (sm.getStateResult(DOWNLOADPATCHES) == 2 &&
                    sm.getActionResult(DOWNLOADPATCHES) != null)) {
                    theHost = model.performPatchInstallation();
                    log.println(this, 7,
                                            "installPatches(): finished, returning "+theHost);
                    actionState = 2;
                } else {
                    // Nothing is logged for this case; doneOrStartOver reads the 4 to choose a
                    // restart point.
                    actionState = 4;
                }
            } catch (Exception e) {
                log.println(this, 2,
                                        "installPatches.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setException(e);
            } catch (Error e) {
                log.println(this, 2,
                                        "installPatches.run(): Error, caught "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
                curState.setError(e);
            } catch (Throwable e) {
                log.println(this, 2,
                                        "installPatches.run(): Error, caught some Throwable that was neither an "+
                                        " Error nor an Exception, "+e.getMessage()+".");
                log.printStackTrace(this, 2, e);
                actionState = 3;
            }
            return theHost;
        }
        public int actionStatus() {
            return actionState;
        }
    };
    
    StateAction done = new StateAction() {
        int actionState = 0;
        
        // Its table entry lists no successors, so this is the last action of a run that reaches
        // DONE; it reports 2 at once.
        public Object run(StateMachine sm, State curState) {
            actionState = 1;
            log.println(this, 7, "done()");
            actionState = 2;
            return new Boolean(true);
        }
        
        public int actionStatus() {
            return actionState;
        }
    };
    
    /* NextStateDecoders */
    NextStateDecoder baseIfAbbreviated = new NextStateDecoder() {
        
        // Chooses what follows RUNTARGETINFO. An abbreviated host goes only to base-data
        // detection, a database-only build goes only to the patch database download, and otherwise
        // three states follow. The abbreviation test comes first, so it wins when both model flags
        // are set.
        public int[] getNextState(StateMachine sm) {
            int[] returnVal;
            
            if (model.isAbbreviatedHost()) {
                returnVal = new int[] {RUNBASEDATADETECTORS};
            } else {
                if (model.isBuildingDBOnly()) {
                    returnVal = new int[] {DOWNLOADPATCHDB};                                        
                } else {
                    returnVal = new int[] {RUNBASEDATADETECTORS, DOWNLOADDETECTORS, DOWNLOADPATCHDB};
                }
            }
            // Only the first entry is logged, so the three-way case logs 5, the
            // RUNBASEDATADETECTORS constant, just as the abbreviated case does.
            log.println(this, 7,
                                    "baseIfAbbreviated(): returning "+returnVal[0]);
            return returnVal;
        }
    };
    
    NextStateDecoder downloadOrStartOver = new NextStateDecoder() {
        
        int sequencerState;
        
        // Chooses what follows RUNSEQUENCER from its state result: 2 moves on to DOWNLOADPATCHES,
        // 4 retries from an earlier state, and any other value, including a failure of 3, restarts
        // at BEGIN.
        public int[] getNextState(StateMachine sm) {
            int[] returnVal = new int[1];
            
            try {
                if ((sequencerState = sm.getStateResult(RUNSEQUENCER)) ==
                    2) {
                    returnVal[0] = DOWNLOADPATCHES;
                } else if ((sequencerState = sm.getStateResult(RUNSEQUENCER)) ==
                           4) {
                    // With a forced host there is nothing to rediscover. The flow resumes at
                    // CREATEINTERPRETER if the patch database shows 2 with a non-null result, and
                    // at DOWNLOADPATCHDB otherwise, including when no result exists yet. For
                    // example, a database status of 3 sends the flow to DOWNLOADPATCHDB for
                    // another attempt.
                    if (forceHost) {
                        try {
                            if ((sm.getStateResult(DOWNLOADPATCHDB) == 2) &&
                                (sm.getActionResult(DOWNLOADPATCHDB) != null)) {
                                returnVal[0] = CREATEINTERPRETER;
                            } else {
                                returnVal[0] = DOWNLOADPATCHDB;
                            }
                        } catch (NoResultException nre) {
                            returnVal[0] = DOWNLOADPATCHDB;
                            log.printStackTrace(this, 2, nre);
                        }
                    } else {
                        // Without a forced host, a host assembled earlier (ASSEMBLEHOST at 2) is
                        // reused by going to CREATEINTERPRETER; otherwise the whole session
                        // restarts at BEGIN.
                        if (sm.getStateResult(ASSEMBLEHOST) == 2) {
                            returnVal[0] = CREATEINTERPRETER;
                        } else {
                            returnVal[0] = BEGIN;
                        }
                    }
                } else {
                    log.println(this, 3,
                                            "downloadOrStartOver(): runSequencer was neither complete nor inappropriate.");
                    returnVal[0] = BEGIN;
                }
            } catch (NoSuchStateException nsse) {
                returnVal[0] = BEGIN;
                log.printStackTrace(this, 2, nsse);
            }
            log.println(this, 7,
                                    "downloadOrStartOver(): returning "+returnVal[0]);
            return returnVal;
        }
    };
    
    NextStateDecoder installOrStartOver = new NextStateDecoder() {
        
        int downloadResult;
        
        // Follows the same pattern as downloadOrStartOver applied to DOWNLOADPATCHES, except that
        // without a forced host a 4 always restarts at BEGIN, with no check of ASSEMBLEHOST.
        public int[] getNextState(StateMachine sm) {
            int[] returnVal = new int[1];
            
            try {
                if ((downloadResult = sm.getStateResult(DOWNLOADPATCHES)) ==
                    2) {
                    returnVal[0] = INSTALLPATCHES;
                } else if ((downloadResult = sm.getStateResult(DOWNLOADPATCHES)) ==
                           4) {
                    if (forceHost) {
                        try {
                            if ((sm.getStateResult(DOWNLOADPATCHDB) == 2) &&
                                (sm.getActionResult(DOWNLOADPATCHDB) != null)) {
                                returnVal[0] = CREATEINTERPRETER;
                            } else {
                                returnVal[0] = DOWNLOADPATCHDB;
                            }
                        } catch (NoResultException nre) {
                            returnVal[0] = DOWNLOADPATCHDB;
                            log.printStackTrace(this, 2, nre);
                        }
                    } else {
                        returnVal[0] = BEGIN;
                    }
                } else {
                    log.println(this, 3,
                                            "installOrStartOver(): downloadPatches was neither complete nor inappropriate.");
                    returnVal[0] = BEGIN;
                }
            } catch (NoSuchStateException nsse) {
                returnVal[0] = BEGIN;
                log.printStackTrace(this, 2, nsse);
            }
            log.println(this, 7,
                                    "installOrStartOver(): returning "+returnVal[0]);
            return returnVal;
        }
    };
    
    NextStateDecoder doneOrStartOver = new NextStateDecoder() {
        
        int installResult;
        
        // Reads INSTALLPATCHES: 2 finishes at DONE; 4 with a forced host goes back to
        // CREATEINTERPRETER or DOWNLOADPATCHDB as the other decoders do, and without one to BEGIN;
        // a failed install (3) or any other value also returns to BEGIN.
        public int[] getNextState(StateMachine sm) {
            int[] returnVal = new int[1];
            
            try {
                if ((installResult = sm.getStateResult(INSTALLPATCHES)) ==
                    2) {
                    returnVal[0] = DONE;
                } else if ((installResult = sm.getStateResult(INSTALLPATCHES)) ==
                           4) {
                    if (forceHost) {
                        try {
                            if ((sm.getStateResult(DOWNLOADPATCHDB) == 2) &&
                                (sm.getActionResult(DOWNLOADPATCHDB) != null)) {
                                returnVal[0] = CREATEINTERPRETER;
                            } else {
                                returnVal[0] = DOWNLOADPATCHDB;
                            }
                        } catch (NoResultException nre) {
                            returnVal[0] = DOWNLOADPATCHDB;
                            log.printStackTrace(this, 2, nre);
                        }
                    } else {
                        returnVal[0] = BEGIN;
                    }
                } else {
                    log.println(this, 3,
                                            "doneOrStartOver(): installPatches was neither complete nor inappropriate.");
                    returnVal[0] = BEGIN;
                }
            } catch (NoSuchStateException nsse) {
                returnVal[0] = BEGIN;
                log.printStackTrace(this, 2, nsse);
            }
            log.println(this, 7,
                                    "doneOrStartOver(): returning "+returnVal[0]);
            return returnVal;
        }
    };
    
    
    // State Synchronizers
    StateSynchronizer hostNDetectorsReady = new StateSynchronizer() {
        
        // Holds back RUNREALIZATIONDETECTORS until base-data detection and detector download both
        // report 2, checking both every 150 ms.
        public void synchronize(StateMachine sm) {
            try {
                log.println(this, 7, "hostNDetectorsReady: started");
                int host, detectors;
                
                // This loop has no timeout: it ends when both states reach 2, when either state
                // fails, or when the thread is interrupted.
                while (true) {
                    // Both results are read before the sleep, so each decision uses values that
                    // can be up to 150 ms old.
                    host = sm.getStateResult(RUNBASEDATADETECTORS);
                    detectors = sm.getStateResult(DOWNLOADDETECTORS);
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException ie) {
                        log.printStackTrace(this, 2, ie);
                        Thread.currentThread().interrupt();
                        return;
                    }
                    if ((host == 2) && (detectors == 2)) {
                        break;
                    }
                    // A 3 from either state ends the wait early. For example, base data at 2 and
                    // detectors at 3 returns here after logging "2 & 3".
                    if ((host == 3) || (detectors == 3)) {
                        log.println(this, 3, "hostNDetectorsReady: finished with "+
                                                    host+" & "+detectors);
                        return;
                    }
                }
                log.println(this, 7, "hostNDetectorsReady: finished with "+
                                                    host+" & "+detectors);
                int[] requiredStates = new int[] {RUNBASEDATADETECTORS, DOWNLOADDETECTORS};
                // Once both report 2, this waits further until allDone() holds for both states,
                // sleeping 150 ms between checks; an interrupt here is only logged and the wait
                // goes on.
                while (!sm.allDone(requiredStates)) {
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException ie) {
                        log.printStackTrace(this, 2, ie);
                    }
                }
            } catch (NoSuchStateException nsse) {
                // A NoSuchStateException means one of the two constants has no entry in the table;
                // it ends the wait after logging.
                log.println(this, 3, "hostNDetectorsReady: bad state number");
                log.printStackTrace(this, 2, nsse);
            }
        }
    };
    StateSynchronizer hostNDownloadComplete = new StateSynchronizer() {
        // Holds back ASSEMBLEHOST until realization detection and the patch database download both
        // report 2. With a forced host the realization side counts as 2 at once, so only the
        // database is waited on.
        public void synchronize(StateMachine sm) {
            try {
                log.println(this, 7,
                                        "hostNDownloadComplete: started");
                int host, download;
                
                while (true) {
                    if (forceHost) {
                        host = 2;
                    } else {
                        host = sm.getStateResult(RUNREALIZATIONDETECTORS);
                    }
                    download = sm.getStateResult(DOWNLOADPATCHDB);
                    // Not sure if this sleep() is necessary.
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException ie) {
                        // Interrupts are logged without restoring the thread's flag, so polling
                        // continues.
                        log.printStackTrace(this, 2, ie);
                    }
                    if ((host == 2) && (download == 2)) {
                        break;
                    }
                    // A 3 from either side ends the wait early. With a forced host only a database
                    // failure can trigger this.
                    if ((host == 3) || (download == 3)) {
                        log.println(this, 3, "hostNDownloadComplete: finished with "+
                                                    host+" & "+download);
                        return;
                    }
                }
                log.println(this, 7,
                                        "hostNDownloadComplete: finished with "+host+
                                        " & "+download);
                int[] requiredStates;
                // The set passed to allDone() matches what was polled: just DOWNLOADPATCHDB when
                // the host is forced, both states otherwise.
                if (forceHost) {
                    requiredStates = new int[] {DOWNLOADPATCHDB};
                } else {
                    requiredStates = new int[] {RUNREALIZATIONDETECTORS, DOWNLOADPATCHDB};
                    // Not sure if this sleep() is necessary.
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException ie) {
                        log.printStackTrace(this, 2, ie);
                    }
                }
                // The final wait calls allDone() repeatedly with no sleep between checks.
                while (!sm.allDone(requiredStates)) {
                }
            } catch (NoSuchStateException nsse) {
                log.println(this, 3,
                                        "hostNDownloadComplete: bad state number");
                log.printStackTrace(this, 2, nsse);
            }
        }
    };
    
    /** Returns a printable summary of the results of the main states.
     */
    public String dumpState() {
        // Stays empty if any lookup throws, because the concatenation below is abandoned before
        // the assignment.
        String result = "";
        try {
            // Covers eight of the twelve states; CREATEINTERPRETER, DOWNLOADPATCHDB,
            // RUNREALIZATIONDETECTORS and ASSEMBLEHOST are not listed. State.stateStateToString()
            // turns each numeric result into text.
            result = new String(
                                  "begin = " + State.stateStateToString(getStateResult(BEGIN)) +
                                  "\n" +
                                  "runTargetInfo = " + State.stateStateToString(getStateResult(RUNTARGETINFO)) +
                                  "\n" +
                                  "downloadDetectors = " + State.stateStateToString(getStateResult(DOWNLOADDETECTORS)) +
                                  "\n" +
                                  "runBaseDataDetectors = " + State.stateStateToString(getStateResult(RUNBASEDATADETECTORS)) +
                                  "\n" +
                                  "runSequencer = " + State.stateStateToString(getStateResult(RUNSEQUENCER)) +
                                  "\n" +
                                  "downloadPatches = " + State.stateStateToString(getStateResult(DOWNLOADPATCHES)) +
                                  "\n" +
                                  "installPatches = " + State.stateStateToString(getStateResult(INSTALLPATCHES)) +
                                  "\n" +
                                  "done = " + State.stateStateToString(getStateResult(DONE)) +
                                  "\n");
        } catch (NoSuchStateException nsse) {
            log.printStackTrace(this, 2, nsse);
        }
        return result;
    }
}
