/*
 * Drives a patch run through a table of twelve numbered states. Each state pairs a StateAction,
 * which calls one step on the model and records a status code, with either a fixed list of
 * successors or a NextStateDecoder that picks one at runtime. After target info, the run can fan
 * out into base-data detection, detector download and patch DB download. Two StateSynchronizers
 * poll the shared result table so that realization detection and host assembly wait for those
 * branches, and the path then runs interpreter creation, sequencing, patch download and
 * installation. The forceHost, forcedHost and forcePatchList fields are read by many actions and
 * decoders, and initialize() clears both flags, so forceHost() or forcePatchList() calls made
 * before it are lost.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.util.NextStateDecoder;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.NoSuchStateException;
import com.sun.patchpro.util.State;
import com.sun.patchpro.util.StateAction;
import com.sun.patchpro.util.StateMachine;
import com.sun.patchpro.util.StateSynchronizer;

/**
 * State machine for PatchPro. It guides the progress of the overall
 * detection, downloading and installation process.
 *
 * Action and state results used below: 0 not yet started, 1 in progress,
 * 2 done, 3 failed, 4 inappropriate.
 */
public class PatchProStateMachine extends StateMachine {
  // state number definitions
  final static int BEGIN=0;
  /**
   * The state numbers double as indices into the array built by buildStateTable, which has exactly
   * twelve slots, so a new state needs both a new number and a larger array.
   */
  final static int RUNTARGETINFO=1;
  final static int CREATEINTERPRETER=2;
  final static int DOWNLOADDETECTORS=3;
  final static int DOWNLOADPATCHDB=4;
  final static int RUNBASEDATADETECTORS=5;
  final static int RUNREALIZATIONDETECTORS=6;
  final static int ASSEMBLEHOST=7;
  final static int RUNSEQUENCER=8;
  final static int DOWNLOADPATCHES=9;
  final static int INSTALLPATCHES=10;
  final static int DONE=11;
  
  /**
   * the model driving this state machine
   */
  PatchProModel model;
  
  /**
   * properties in effect for this run
   */
  PatchProProperties properties;
  
  /**
   * command from user to skip target info build and use a supplied host
   * object instead
   */
  boolean forceHost = false;
  
  /**
   * command from user to skip sequencer build and use a supplied patch
   * list instead.
   */
  boolean forcePatchList = false;
  
  /**
   * a host supplied by the user, if any
   */
  ReadOnlyHost forcedHost;
  
  /**
   * Constructor. Stores the properties and the model.
   */
  public PatchProStateMachine(PatchProProperties props, PatchProModel model) {
    // Only stores references; the state table itself comes from the base class through
    // buildStateTable.
    super();
    properties=props;
    this.model=model;
  }
  
  /**
   * in addition to the usual StateMachine behavior, also clears forcePatchList
   * and forceHost.
   */
  public void initialize() {
    // The flags are cleared before the base reset so a new run does not inherit an earlier forced
    // host or patch list; forcedHost keeps its old reference but is read only while forceHost is
    // true.
    forceHost = false;
    forcePatchList = false;
    super.initialize();
  }
  
  /**
   * Tells the state machine to skip the building of a target info host, using
   * the supplied host instead.
   */
  public void forceHost(ReadOnlyHost forcedHost) {
    // From then on runTargetInfo and runBaseDataDetectors skip the model, and
    // runRealizationDetectors and assembleHost hand this object on as the host; the argument is
    // not checked for null.
    forceHost = true;
    this.forcedHost = forcedHost;
  }
  
  /**
   * Tells the state machine that the supplied patch list is to be used instead of
   * constructing one with the runSequencer action state.
   */
  public void forcePatchList() {
    // Only the flag is kept here; downloadPatches and installPatches then proceed without checking
    // the sequencer or download state they would otherwise require.
    forcePatchList = true;
  }
  
  /**
   * Builds the transition graph: states with a fixed int[] successor list always go there, while
   * the four that take a NextStateDecoder choose at runtime, and DONE is given no successor at
   * all.
   */
  protected State[] buildStateTable() {
    // build the table
    State[] s = new State[12];
    
    s[BEGIN] = new State(this, true, begin, new int[] {RUNTARGETINFO});
    // The successor set of the target info step is computed by baseIfAbbreviated, which can start
    // one branch or three.
    s[RUNTARGETINFO] = new State(this, false, runTargetInfo, baseIfAbbreviated);    
    s[CREATEINTERPRETER] = new State(this, false, createInterpreter, new int[] {RUNSEQUENCER});
    // Both DOWNLOADDETECTORS and RUNBASEDATADETECTORS lead into RUNREALIZATIONDETECTORS, and its
    // synchronizer joins the two branches there.
    s[DOWNLOADDETECTORS] = new State(this, false, downloadDetectors, new int[] {RUNREALIZATIONDETECTORS});
    // The patch DB branch goes straight to ASSEMBLEHOST and is joined with the realization branch
    // by hostNDownloadComplete.
    s[DOWNLOADPATCHDB] = new State(this, false, downloadPatchDB, new int[] {ASSEMBLEHOST});
    s[RUNBASEDATADETECTORS] = new State(this, false, runBaseDataDetectors, new int[] {RUNREALIZATIONDETECTORS});

    // these two StateSynchronizers wait until the concurrent branches they
    // depend on have completed before the state runs
    s[RUNREALIZATIONDETECTORS] = new State(this, false, runRealizationDetectors, hostNDetectorsReady, new int[] {ASSEMBLEHOST});
    // hostNDownloadComplete blocks this state until DOWNLOADPATCHDB and RUNREALIZATIONDETECTORS
    // have finished. With a forced host or a DB-only build, it waits on DOWNLOADPATCHDB alone.
    s[ASSEMBLEHOST] = new State(this, false, assembleHost, hostNDownloadComplete, new int[] {CREATEINTERPRETER});
    
    // the next state of these is decided at runtime
    s[RUNSEQUENCER] = new State(this, true, runSequencer, downloadOrStartOver);
    // After a download, installOrStartOver moves on to INSTALLPATCHES only if the download result
    // is 2.
    s[DOWNLOADPATCHES] = new State(this, true, downloadPatches, installOrStartOver);
    s[INSTALLPATCHES] = new State(this, true, installPatches, doneOrStartOver);
    
    // the done state is final and has no next state
    s[DONE] = new State(this, false, done);
    
    return s; 
  }
  
  /**
   * Always reports 2 and returns true; model.begin() is not wrapped in a try, so an exception from
   * it leaves this action at 1 and propagates out of run.
   */
  StateAction begin = new StateAction() {
    // Each anonymous action keeps its status in its own field, so the value survives between runs
    // until run sets it to 1 again.
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "begin(): started");
      model.begin();
      
      actionState = 2;
      log.println(this, 7, "begin(): finished");
      return new Boolean(true);
    }
    
    public int actionStatus() {
      return actionState;
    }
  };
  
  /**
   * Returns the host built by the model, and the machine stores it as this state's action result.
   */
  StateAction runTargetInfo = new StateAction() {
    Host host;
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "runTargetInfo(): started");
      
      // With forceHost set the model is not called, and the return value is whatever this action's
      // host field holds from an earlier run, null on a first run.
      if ( ! forceHost ) {
        try {
          host = model.runTargetInfo();
          actionState = 2;
        } catch (Throwable e) {
          // A failure is stored on the state so the machine can report the cause, and status 3
          // marks the state as failed.
          actionState = 3;
          state.setThrowable(e);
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
  
  /**
   * Returns Boolean.TRUE even when it fails, so its action result is never null; the sequencer's
   * check on CREATEINTERPRETER therefore depends on the state result.
   */
  StateAction createInterpreter = new StateAction() {
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "createInterpreter(): started");
      try {
        model.createInterpreter();
        actionState = 2;
      } catch (Throwable e) {
        actionState = 3;
        state.setThrowable(e);
      } finally {
        log.println(this, 7, "createInterpreter(): finished");
      }
      return new Boolean(true);
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * Like createInterpreter it always returns a non-null Boolean, so runRealizationDetectors checks
   * DOWNLOADDETECTORS by its state result.
   */
  StateAction downloadDetectors = new StateAction() {
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "downloadDetectors(): started");
      try {
        model.downloadDetectors();
        actionState = 2;
      } catch (Throwable e) {
        actionState = 3;
        state.setThrowable(e);
      } finally {
        log.println(this, 7, "downloadDetectors(): finished");
      }
      return new Boolean(true);
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * The returned host becomes the DOWNLOADPATCHDB action result; runSequencer and the decoders
   * treat a null result as a database that is not ready.
   */
  StateAction downloadPatchDB = new StateAction() {
    int actionState = 0;
    ReadOnlyHost host;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "downloadPatchDB(): started");
      try {
        // If the model throws, the host field keeps its previous value, which is null on a first
        // run, and that value is returned.
        host = model.downloadPatchDB();
        actionState = 2;
      } catch (Throwable e) {
        actionState = 3;
        state.setThrowable(e);
      } finally {
        log.println(this, 7, "downloadPatchDB(): finished, returning "+host);
      }
      return host;
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * Always returns a non-null Boolean, so runRealizationDetectors must also see state result 2
   * before it treats base data as ready.
   */
  StateAction runBaseDataDetectors = new StateAction() {
    PatchDB patchDB;
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "runBaseDataDetectors(): started");
      
      // With a forced host there is no live host to scan, so the step reports success without
      // calling the model.
      if ( ! forceHost ) {
        try {
          model.runBaseDataDetectors();
          actionState = 2;
        } catch (Throwable e) {
          actionState = 3;
          state.setThrowable(e);
        } finally {
          log.println(this, 7, "runBaseDataDetectors(): finished");
        }
      } else {
        log.println(this, 7, "runBaseDataDetectors(): host forced");
        actionState = 2;
      }
      return new Boolean(true);
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * Builds the realized host only after both detector download and base-data detection are
   * reported done with results; its return value is what assembleHost later reads.
   */
  StateAction runRealizationDetectors = new StateAction() {
    ReadOnlyHost host = null;
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "runRealizationDetectors(): started");
      // A forced host is passed through directly, without looking at the detector states.
      if ( forceHost ) {
        log.println(this, 7, "runRealizationDetectors(): host forced");
        host = forcedHost;
        actionState = 2;
      } else {
        try {
          // Any exception from these lookups or from the model falls into the catch below and
          // yields status 3.
          if ( machine.getStateResult(DOWNLOADDETECTORS) == 2 &&
              machine.getActionResult(DOWNLOADDETECTORS) != null ) {
            if ( machine.getStateResult(RUNBASEDATADETECTORS) == 2 &&
                machine.getActionResult(RUNBASEDATADETECTORS) != null ) {
              host = model.runRealizationDetectors();
            } else {
              // this is an error condition - the base data detectors have not completed
              log.println(this, 4, "runRealizationDetectors(): "
                                              +"Host is not up-to-date");
              actionState = 4;
            }
          } else {
            // this is an error condition - realization detectors must be downloaded or
            // they cannot run
            log.println(this, 4, "runRealizationDetectors(): "
                                          +"Detectors are not downloaded");
            actionState = 4;
          }
          actionState = 2;
        } catch (Throwable e) {
          actionState = 3;
          state.setThrowable(e);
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
   * Passes a host through as its action result, so CREATEINTERPRETER and later states see one
   * host, either the forced one or the realization result; it always ends at status 2.
   */
  StateAction assembleHost = new StateAction() {
    ReadOnlyHost host = null;
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "assembleHost(): started");
      if ( forceHost ) {
        log.println(this, 7, "assembleHost(): host forced");
        host = forcedHost;
      } else {
        // picks up the host built by runRealizationDetectors
        host = (ReadOnlyHost)getActionResult(RUNREALIZATIONDETECTORS);
      }
      actionState = 2;
      log.println(this, 7, "assembleHost(): finished");
      return host;
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * The host returned here is kept on the state, but downloadOrStartOver chooses the next step
   * from the state result alone.
   */
  StateAction runSequencer = new StateAction() {
    ReadOnlyHost host = null;
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "runSequencer(): started");

      try {
        // the sequencer only runs when DOWNLOADPATCHDB, CREATEINTERPRETER and,
        // unless the host is forced, RUNREALIZATIONDETECTORS have succeeded;
        // otherwise the action is marked inappropriate.
        if (    // is DOWNLOADPATCHDB not done or without result?
               (    (machine.getStateResult(DOWNLOADPATCHDB)!=2) 
                 || (machine.getActionResult(DOWNLOADPATCHDB)==null) ) ) {
          actionState = 4;
          log.println(this, 7, "runSequencer(): no DOWNLOADPATCHDB");
        } else if (   // is CREATEINTERPRETER not done or without result?
               ( (machine.getStateResult(CREATEINTERPRETER)!=2) 
                  || (machine.getActionResult(CREATEINTERPRETER)==null) ) ) {
          actionState = 4;
          log.println(this, 7, "runSequencer(): no CREATEINTERPRETER");
        } else if ( forceHost ||
                  !((machine.getStateResult(RUNREALIZATIONDETECTORS)!=2) 
                     || (machine.getActionResult(RUNREALIZATIONDETECTORS)==null)) ) {
          host = model.runSequencer();
          log.println(this, 7, "runSequencer(): finished, "
                                          +"returning "+host);
          actionState = 2;
        } else {
          actionState = 4;
          log.println(this, 7, "runSequencer(): no RUNREALIZATIONDETECTORS");
        }
      } catch (Throwable e) {
        actionState = 3;
        state.setThrowable(e);
      }
      return host;
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * Downloads patches when the user forced a patch list or when the sequencer finished with a
   * non-null result.
   */
  StateAction downloadPatches = new StateAction() {
    ReadOnlyHost host = null;
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "downloadPatches(): started");
      try {
        // Example: forcePatchList false and sequencer result 2 but a null action result gives
        // status 4, and installOrStartOver then rewinds or restarts.
        if ( forcePatchList 
         || ((machine.getStateResult(RUNSEQUENCER)==2) 
             && (machine.getActionResult(RUNSEQUENCER)!=null)) ) {
          host = model.performPatchDownload();
          log.println(this, 7, "downloadPatches(): finished, "
                                        + "returning "+host);
          actionState = 2;
        } else {
          log.println(this, 7, "downloadPatches():"
                                        + " No patch list supplied "
                                        + " and sequencer has not been run.");
          actionState = 4;
        }
      } catch (Throwable e) {
        actionState = 3;
        state.setThrowable(e);
      }
      return host;
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * Mirrors downloadPatches with DOWNLOADPATCHES as the prerequisite, but logs nothing when it
   * declines with status 4.
   */
  StateAction installPatches = new StateAction() {
    ReadOnlyHost theHost = null;
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "installPatches(): started");
      try {
        if ( forcePatchList  
         || ((machine.getStateResult(DOWNLOADPATCHES)==2) 
             && (machine.getActionResult(DOWNLOADPATCHES)!=null)) ) {
          theHost = model.performPatchInstallation();
          log.println(this, 7, "installPatches(): finished, "
                                        + "returning " + theHost);
          actionState = 2;
        } else {
          actionState = 4;
        }
      } catch (Throwable e) {
        actionState = 3;
        state.setThrowable(e);
      }
      return theHost;
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * Final action; it does nothing but mark itself complete and return true.
   */
  StateAction done = new StateAction() {
    int actionState = 0;
    public Object run (StateMachine machine, State state) {
      actionState = 1;
      log.println(this, 7, "done()");
      actionState = 2;
      return new Boolean(true);
    }
    
    public int actionStatus() {
      return actionState;
    }
    
  };
  
  /**
   * Picks the branches that follow target info. The abbreviated-host test comes first, so a host
   * that is both abbreviated and DB-only starts only base-data detection.
   */
  NextStateDecoder baseIfAbbreviated = new NextStateDecoder() {
    public int[] getNextState(StateMachine machine) {
      int[] returnArray;
      if ( model.isAbbreviatedHost() ) {
        returnArray = new int[] {RUNBASEDATADETECTORS};
      } else if ( model.isBuildingDBOnly() ) {
        returnArray = new int[] {DOWNLOADPATCHDB};
      } else {
        // The full case starts all three branches, which are joined later by hostNDetectorsReady
        // and hostNDownloadComplete.
        returnArray = new int[] {RUNBASEDATADETECTORS, DOWNLOADDETECTORS, DOWNLOADPATCHDB};
      }
      // Only the first entry is logged, so the full three-branch case also logs
      // RUNBASEDATADETECTORS, which is 5.
      log.println(this, 7, "baseIfAbbreviated(): returning "+returnArray[0]);
      return returnArray;
    }
  };
  
  /**
   * Maps the sequencer result to the next state: 2 goes on to DOWNLOADPATCHES, 4 rewinds to as
   * late a step as still has valid input, and any other value, or an unknown state number,
   * restarts at BEGIN.
   */
  NextStateDecoder downloadOrStartOver = new NextStateDecoder() {
    int sequencerState;
    
    public int[] getNextState(StateMachine machine) {
      int[] nextStateArray = new int[1];
      
      try {
        if ( (sequencerState = machine.getStateResult(RUNSEQUENCER)) == 2 ) {
          nextStateArray[0] = DOWNLOADPATCHES;
        } else if ( (sequencerState = machine.getStateResult(RUNSEQUENCER)) 
                    == 4 ) {
          // if the host was assembled, start at CREATEINTERPRETER,
          // else start over
          if ( forceHost ) {
            try {
              if ( machine.getStateResult(DOWNLOADPATCHDB) == 2 &&
                   machine.getActionResult(DOWNLOADPATCHDB) != null ) {
                nextStateArray[0] = CREATEINTERPRETER;
              } else {
                nextStateArray[0] = DOWNLOADPATCHDB;
              }
            } catch (NoResultException e) {
              // A missing action result is treated the same as a patch DB that was not downloaded.
              nextStateArray[0] = DOWNLOADPATCHDB;
              log.printStackTrace(this, 2, e);
            }
          } else if ( machine.getStateResult(ASSEMBLEHOST) == 2 ) {
            nextStateArray[0] = CREATEINTERPRETER;
          } else {
            nextStateArray[0] = BEGIN;
          }
        } else {
          // if runSequencer was neither successful nor inappropriate,
          // start over
          log.println(this, 3, "downloadOrStartOver(): "
                                           +"runSequencer was neither complete "
                                           +"nor inappropriate.");
          nextStateArray[0] = BEGIN;
        }
      } catch (NoSuchStateException e) {
        nextStateArray[0] = BEGIN;
        log.printStackTrace(this, 2, e);
      }
      
      log.println(this, 7, "downloadOrStartOver(): returning "+
                                    nextStateArray[0]);
      return nextStateArray;
    }
  };
  
  /**
   * Same decision shape as downloadOrStartOver, keyed on DOWNLOADPATCHES, except that the unforced
   * case with result 4 always restarts at BEGIN without checking ASSEMBLEHOST.
   */
  NextStateDecoder installOrStartOver = new NextStateDecoder() {
    int downloadResult;
    
    public int[] getNextState(StateMachine machine) {
      int[] nextStateArray = new int[1];
      
      try {
        if ( (downloadResult = machine.getStateResult(DOWNLOADPATCHES)) == 2 ) {
          nextStateArray[0] = INSTALLPATCHES;
        } else if ( (downloadResult = machine.getStateResult(DOWNLOADPATCHES)) 
                    == 4 ) {
          // A forced host cannot be rebuilt by BEGIN's path, so the run reuses the patch DB if it
          // has a result and otherwise downloads it again.
          if ( forceHost ) {
            try {
              if ( machine.getStateResult(DOWNLOADPATCHDB) == 2 &&
                   machine.getActionResult(DOWNLOADPATCHDB) != null ) {
                nextStateArray[0] = CREATEINTERPRETER;
              } else {
                nextStateArray[0] = DOWNLOADPATCHDB;
              }
            } catch (NoResultException e) {
              nextStateArray[0] = DOWNLOADPATCHDB;
              log.printStackTrace(this, 2, e);
            }
          } else {
            nextStateArray[0] = BEGIN;
          }
        } else {
          // if downloadPatches was neither successful nor inappropriate,
          // start over
          log.println(this, 3, "installOrStartOver(): "
                                           +"downloadPatches was neither complete "
                                           +"nor inappropriate.");
          nextStateArray[0] = BEGIN;
        }
      } catch (NoSuchStateException e) {
        nextStateArray[0] = BEGIN;
        log.printStackTrace(this, 2, e);
      }
      
      
      log.println(this, 7, "installOrStartOver(): returning "+
                                    nextStateArray[0]);
      return nextStateArray;
    }
  };
  
  /**
   * Ends the run at DONE only when installation reports 2; result 4 follows the same rewind rules
   * as installOrStartOver, and other results restart at BEGIN.
   */
  NextStateDecoder doneOrStartOver = new NextStateDecoder() {
    int installResult;
    
    public int[] getNextState(StateMachine machine) {
      int[] nextStateArray = new int[1];
      
      try {
        if ( (installResult = machine.getStateResult(INSTALLPATCHES)) == 2 ) {
          nextStateArray[0] = DONE;
        } else if ( (installResult = machine.getStateResult(INSTALLPATCHES)) 
                    == 4 ) {
          if ( forceHost ) {
            try {
              if ( machine.getStateResult(DOWNLOADPATCHDB) == 2 &&
                   machine.getActionResult(DOWNLOADPATCHDB) != null ) {
                nextStateArray[0] = CREATEINTERPRETER;
              } else {
                nextStateArray[0] = DOWNLOADPATCHDB;
              }
            } catch (NoResultException e) {
              nextStateArray[0] = DOWNLOADPATCHDB;
              log.printStackTrace(this, 2, e);
            }
          } else {
            nextStateArray[0] = BEGIN;
          }
        } else {
          // if installPatches was neither successful nor inappropriate,
          // start over
          log.println(this, 3, "doneOrStartOver(): "
                                           +"installPatches was neither complete "
                                           +"nor inappropriate.");
          nextStateArray[0] = BEGIN;
        }
      } catch (NoSuchStateException e) {
        nextStateArray[0] = BEGIN;
        log.printStackTrace(this, 2, e);
      }
      
      
      log.println(this, 7, "doneOrStartOver(): returning "+
                                    nextStateArray[0]);
      return nextStateArray;
    }
  };
  
  /**
   * after this state synchronizer completes, both RUNBASEDATADETECTORS and 
   * DOWNLOADDETECTORS have completed.
   */
  StateSynchronizer hostNDetectorsReady = new StateSynchronizer() {
    
    // Blocks the calling thread until both detector branches have finished. It has no time limit:
    // it returns only once both results reach at least 2 or a state lookup throws.
    public void synchronize(StateMachine machine) {
      int realizationState;
      int downloadState;
      int[] localNextStates;
      
      try {
        log.println(this, 7, "hostNDetectorsReady: started");
        // Polls every 150 ms until both states have finished (result 2, 3 or 4).
        do {
          // Results are read before the sleep, so the first check happens at once, but the method
          // still sleeps at least 150 ms each time it is called.
          realizationState = machine.getStateResult(RUNBASEDATADETECTORS);
          downloadState = machine.getStateResult(DOWNLOADDETECTORS);
          
          // wait briefly so as not to tie up the cycles
          try {
            // An interrupt is only logged, and polling goes on.
            Thread.sleep(150);
          } catch (InterruptedException e) {
            log.printStackTrace(this, 2, e);
          }
        } while ( (realizationState < 2) || (downloadState < 2) );
        log.println(this, 7, "hostNDetectorsReady: finished with "
                                        +realizationState+" & "+downloadState);
        
        // When both results reach 2, this also waits until the machine reports both states as all
        // done. This means their actions have finished, not just their results.
        localNextStates = new int[] {RUNBASEDATADETECTORS, DOWNLOADDETECTORS};
        while ( realizationState == 2 && downloadState == 2 && ! machine.allDone(localNextStates) ) {
          // wait briefly so as not to tie up the cycles
          try {
            Thread.sleep(150);
          } catch (InterruptedException e) {
            log.printStackTrace(this, 2, e);
          }
          continue;
        }
      } catch (NoSuchStateException logme) {
        // An unknown state number ends the wait early after logging, so the guarded state runs
        // without the join.
        log.println(this, 3, "hostNDetectorsReady: bad state number");
        log.printStackTrace(this, 2, logme);
      }
    }
  };
  
  /**
   * after this state synchronizer completes, both RUNREALIZATIONDETECTORS or forced host
   * and DOWNLOADPATCHDB have completed.
   */
  StateSynchronizer hostNDownloadComplete = new StateSynchronizer() {
    
    public void synchronize(StateMachine machine) {
      int realizationState;
      int downloadState;
      int[] localNextStates;
      // Computed once when synchronize starts, so a forceHost call made during the wait does not
      // change which branches are awaited.
      boolean skipDetectors = forceHost || model.isBuildingDBOnly();
      
      try {
        log.println(this, 7, "hostNDownloadComplete: started");
        do {
          // A forced host or a DB-only build has no realization branch, so that branch is treated
          // as done (2) and only the patch DB download is awaited.
          realizationState = skipDetectors ? 2 : machine.getStateResult(RUNREALIZATIONDETECTORS);
          // Example: with forceHost true and DOWNLOADPATCHDB at 1, realizationState is fixed at 2
          // and the loop keeps polling until the download reaches 2, 3 or 4.
          downloadState = machine.getStateResult(DOWNLOADPATCHDB);
          
          // wait briefly so as not to tie up the cycles
          try {
            Thread.sleep(150);
          } catch (InterruptedException e) {
            log.printStackTrace(this, 2, e);
          }
        } while ( (realizationState < 2) || (downloadState < 2) );
        log.println(this, 7, "hostNDownloadComplete: finished with "
                                        +realizationState+" & "+downloadState);
        
        // if forced host or DB-only build, ignore RUNREALIZATIONDETECTORS
        if ( skipDetectors ) {
          // Only the patch DB state is passed to allDone, because the skipped realization branch
          // may never run.
          localNextStates = new int[] {DOWNLOADPATCHDB};
        } else {
          localNextStates = new int[] {RUNREALIZATIONDETECTORS, DOWNLOADPATCHDB};
          try {
            // This extra pause is taken only when both branches are awaited, before checking that
            // they are all done.
            Thread.sleep(150);
          } catch (InterruptedException e) {
            log.printStackTrace(this, 2, e);
          }
        }
        
        while ( realizationState == 2 && downloadState == 2 && ! machine.allDone(localNextStates) ) {
          continue;
        }
      } catch (NoSuchStateException logme) {
        log.println(this, 3, "hostNDownloadComplete: bad state number");
        log.printStackTrace(this, 2, logme);
      }
    }
  };
  
  /**
   * show a few results
   */
  public String dumpState() {
    // Reports eight of the twelve states; CREATEINTERPRETER, DOWNLOADPATCHDB,
    // RUNREALIZATIONDETECTORS and ASSEMBLEHOST are left out.
    String display = "";
    // The whole string is built before it is assigned, so a failed lookup returns the empty string
    // rather than a partial dump.
    try {
      display = new String("begin = " + State.stateStateToString(getStateResult(BEGIN)) + "\n"
        + "runTargetInfo = " + State.stateStateToString(getStateResult(RUNTARGETINFO)) + "\n"
        + "downloadDetectors = " + State.stateStateToString(getStateResult(DOWNLOADDETECTORS)) + "\n"
        + "runBaseDataDetectors = " + State.stateStateToString(getStateResult(RUNBASEDATADETECTORS)) + "\n"
        + "runSequencer = " + State.stateStateToString(getStateResult(RUNSEQUENCER)) + "\n"
        + "downloadPatches = " + State.stateStateToString(getStateResult(DOWNLOADPATCHES)) + "\n"
        + "installPatches = " + State.stateStateToString(getStateResult(INSTALLPATCHES)) + "\n"
        + "done = " + State.stateStateToString(getStateResult(DONE)) + "\n");
    } catch (NoSuchStateException logme) {
      log.printStackTrace(this, 2, logme);
    }
    return display;
  }
  
}
