package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;

import java.util.Enumeration;
import java.util.Stack;

/**
 *      The StateMachine class implements state machines. State machines
 *      execute a series of states as specified in a static state table
 *      that is implemented in the classes that inherit from the StateMachine)
 *      superclass. The classes that inherit from the StateMachine superclass
 *      are those that define specific processes; each state machine executes
 *      states build by classes that inherit from the StateThread superclass. 
 *            
 */
public abstract class StateMachine implements NextStateListener, FailedStateListener {
    public PatchProLog      log;                    // Calls from subclasses also.
    private PatchProProperties  properties;
    private LocalizedMessages   msgcat;             // Calls from subclasses also.
    private boolean         stateTableIsValid = false;
    private int             intermediateEndState = -1;
    private int             currentStateNo = -1;
    private Enumeration    nextStateEnumeration = null;
    protected int[]         nextStateArray;
    protected State[]       stateTable = null;
    private Stack           nextStateEvents = new Stack();
    private Stack           failedStateEvents = new Stack();
    private boolean running = false;

    /**
     *  Sets up logging and the localized message catalog.
     */
    public StateMachine() {
        log = PatchProLog.getInstance();
        properties = PatchProProperties.getInstance();
        msgcat = new LocalizedMessages(properties.getLocale());
    }

    /**
     *  The buildStatdTable() method is implemented by subclasses of the
     *  StateMachine class.
     *
     *  @return     The array for the subclass state table.
     */
    protected State[] buildStateTable() {
        // Subclasses override this to supply their state table.
        return new State[0];
    }

    /**
     *  The classes that inherit from the StateMachine superclass are those
     *  that define specific processes.  Thus, there is a state table per
     *  inheriting class (i.e., this superclass is abstract since you
     *  can't instantiate it per se and it is unique to some particular class.
     *  This method creates the state table if never created before and
     *  initializes each of its states.
     */
    public void initialize() {
        if (stateTableIsValid != true) {
            stateTable = buildStateTable();
            stateTableIsValid = true;
        }
        for (int i=0; i<stateTable.length; i++)
            stateTable[i].initialize();
    }

    private synchronized void setRunning() {
        if (this.running) {
            log.println(this, 7, "setRunning(): Failed. Already running.");
            Exception e = new Exception();
            e.printStackTrace();
            throw new InvalidStartingStateException("StateMachine.start(): No start is " +
                "possible. Machine is running.");
        }
        else {
            this.running = true;
            log.println(this, 7, "setRunning()");
        }
    }

    private synchronized void setDone() {
        this.running = false;
        log.println(this, 7, "setDone()");
    }

    /**
     *  Runs the state machine at its first state.
     */
    public void start() throws PatchProException {
        // setRunning comes first so a second concurrent start fails before the shared state table
        // or the end-state field are touched.
        this.setRunning();
        if (stateTableIsValid != true) {
            stateTable = buildStateTable();
            stateTableIsValid = true;
        }
        // initialize resets every state before each full run, so results from an earlier run are
        // discarded.
        initialize();
        try {
            start(true, 0);
        }
        finally {
            setDone();
        }
    }

    /**
     *  Runs the state machine beginning at the state specified in the
     *  startState parameter and ending at the state specified in the
     *  endState parameter. In other words, if a three state machine has
     *  states labeled 0, 1, and 2, calling start(1,1) will run the
     *  machine, starting and ending at state 1.
     *
     *  @param      startState Pointer to the start state of the state machine.
     *  @param      endState Pointer to the end state of the state machine.
     */
    public void start(int startState, int endState) throws PatchProException {
        start(false, startState, endState);
    }

    /**
     * The nested flag tells whether the caller has already called setRunning; only the outermost
     * entry marks the machine running, so the inner start must not mark it again or it would throw
     * as already running.
     */
    private void start(boolean nested, int startState, int endState) throws PatchProException {
        if (nested == false) {
            this.setRunning();
        }
        if (stateTableIsValid != true) {
            stateTable = buildStateTable();
            stateTableIsValid = true;
        }
        // An end state past the table is rejected before any state runs; an end state of -1 is
        // accepted here and means no intermediate end, so only a terminal state stops the loop.
        if (endState >= stateTable.length) {
            if (nested == false)
                setDone();
            throw new MalformedStateException("StateMachine.start(): Specified end " +
                "state is not in the state table.");
        }
        else
            intermediateEndState = endState;
        try {
            start(true, startState);
        }
        finally {
            // Resetting to -1 in the finally block keeps a later start(int) call from stopping at
            // a stale end state after an earlier bounded run.
            intermediateEndState = -1;
            setDone();
        }
    }

    /**
     *  After the initialization of the state machine, this method specifies 
     *  that the state numbered by the startState parameter is the first state
     *  and runs that first state.
     *
     *  @param      startState The start state of the state machine.
     */
    public void start(int startState) throws PatchProException {
        start(false, startState);
    }

    /**
     * One pass of the loop launches every state queued in nextStateArray on its own thread,
     * sleeps, then handles at most one failure and one completion event, so at most one completion
     * is consumed per cycle.
     */
    private void start(boolean nested, int startState) throws PatchProException {
        if (nested == false) {
            this.setRunning();
        }
        try {
            boolean isEntryPoint;
            log.println(this, 7, "start(...) w/ start state = " +
                startState + " and end state = " +
                intermediateEndState + ".");
            boolean finished = false;
            State lastState = null;
            if (stateTableIsValid != true) {
                stateTable = buildStateTable();
                stateTableIsValid = true;
            }
            try {
                // An index outside the table throws inside this try and is reported as a malformed
                // state rather than as an array index error.
                isEntryPoint = stateTable[startState].isEntryPoint();
            }
            catch (Exception e) {
                throw new MalformedStateException("StateMachine.start(): Specified " +
                        "start state is not in the state table.");
            }
            if (isEntryPoint) {
                nextStateArray = new int[] {startState};
                this.nextStateEvents.clear();
                this.failedStateEvents.clear();
            }
            else {
                throw new InvalidStartingStateException("StateMachine.start(): "
                        + "Invalid starting state.");
        }
        try {
            while (!finished) {
                /*
                 *      Take care of threads that have just been produced due to
                 *      the encountered state.
                 */
                for (int i=0; i<nextStateArray.length; i++) {
                    currentStateNo = nextStateArray[i]; 
                    State currentState = this.stateTable[currentStateNo];
                    log.println(this, 7, "Starting " + 
                            currentStateNo + " with state state " +
                            currentState.getStateState());
                    // A state that cannot be reserved is already running or has run; re-entering
                    // is allowed only for synchronized states and is otherwise fatal to the whole
                    // run.
                    if (currentState.reserveState()) {
                        // Listeners are attached before the thread starts so that a state
                        // finishing at once still reaches processNextState or processFailedState.
                        currentState.addNextStateListener(this);
                        currentState.addFailedStateListener(this);
                        currentState.setStateNumber(currentStateNo);
                        (new Thread(currentState)).start();
                        log.println(this, 7, "StateMachine: Started state " +
                                currentStateNo);
                    }
                    else {
                        if (currentState.isSynchronized()) {
                            log.println(this, 7, "StateMachine.run: State " +
                                    currentState.getStateNumber() + " is " +
                                    "synchronized.");
                        }
                        else {
                            log.println(this, 4, "StateMachine.run: State " + 
                                    currentState.getStateNumber() + " was " +
                                    "invoked a second time but it" +
                                    " is not synchronized.");
                            throw new FailedStateException("Reentering unsynchronized " +
                                    "state " + currentState.getStateNumber());
                        }
                    }
                }
                // Cleared so that the states just launched are not started again on the next cycle
                // if no completion event arrives.
                nextStateArray = new int[0];
                /* 
                 *      A near-catastrophic consequence of no "sleep" is that
                 *      input is checked rapidly, to the exclusion of output
                 *      (the progress bars and the progress messages scroll). 
                 *      This is especially degrading when the MessageThread
                 *      is trying to display and get user input (such as in
                 *      a dialog box).
                 */
                try {
                    Thread.sleep(150); 
                }
                catch (InterruptedException ie){}
                /*
                 *      If a state is done, set its nextStateProcessed
                 *      variable to TRUE. The nextStateProcessed variable
                 *      lets the rest of the system know that the state,
                 *      state thread, input process, and output process
                 *      are all finished. This update is delayed one cycle
                 *      deliberately in order to accomodate threads that
                 *      might still be caught in mid the IO maintenance 
                 *      stage.
                 */
                if (lastState != null) {
                    // The previous cycle's state is marked processed only now, one cycle late, so
                    // its I/O threads have had a full sleep interval to finish.
                    lastState.setNextStateProcessed(true);
                    lastState = null;
                }
                // A failure stops the whole machine: runtime exceptions, errors and
                // PatchProExceptions are rethrown as they are, and any other throwable is wrapped
                // with its text in a FailedStateException.
                if (!failedStateEvents.empty()) {
                    FailedStateEvent fse = (FailedStateEvent) failedStateEvents.pop();
                    State failedState = (State) fse.getSource();
                    Throwable t = failedState.getThrowable();
                    if (t instanceof RuntimeException)
                        throw (RuntimeException) t;
                    else if (t instanceof Error)
                        throw (Error) t;
                    else if (t instanceof PatchProException)
                        throw (PatchProException) t;
                    else {
                        String excp = t.toString();
                        throw new FailedStateException(msgcat.getMessage("statebadthrowable",
                                    new String[] {excp}, "State failed with unexpected " +
                                    "Throwable " + excp + ".  Refer to the log file for " +
                                    "more details."), t);
                    }
                }
                // The lock object is the current array, which is replaced on the next line, so
                // this block does not exclude a second run holding the old array.
                synchronized (this.nextStateArray) {
                    this.nextStateArray = new int[0];
                    if (!this.nextStateEvents.empty()) {
                        // Events are popped from a stack, so when several states finish in one
                        // cycle the most recent is handled first and the others wait for later
                        // cycles.
                        NextStateEvent nse = (NextStateEvent) this.nextStateEvents.pop();
                        State thisState = (State) nse.getSource();
                        if (!finished) {
                            // State state 2 means the state is done.
                            if (thisState.isTerminal() ||
                                (thisState.getStateNumber() == intermediateEndState &&
                                thisState.getStateState() == 2)) {
                                finished = true;
                                log.println(this, 7, "reached the end state.");
                            }
                            try {
                                log.println(this, 7, "reading state " + thisState.getStateNumber());
                                if (thisState.isTerminal() == false) {
                                    log.println(this, 7, "State " + thisState.getStateNumber() + " is not terminal.");
                                    nextStateArray = thisState.getNextState();
                                    lastState = thisState;
                                    log.println(this, 7, "nextStates = ");
                                    for (int i=0; i<nextStateArray.length; i++) {
                                        log.println(this, 7, "  " + nextStateArray[i]);
                                    }
                                }
                                else {
                                    log.println(this, 7, "State " + thisState.getStateNumber() + " is terminal.");
                                    nextStateArray = new int[0];
                                }
                            }
                            catch (NoSuchStateException nsse) {
                                log.printStackTrace(this, 4, nsse);
                                log.println(this, 4, "StateMachine.run: State " +
                                        thisState.getStateNumber() + " indicated a " +
                                        "next state but could not produce one.");
                                nextStateArray = new int[0]; 
                            }
                        }
                        else {
                            log.println(this, 4, "StateMachine.run: State " + 
                                        thisState.getStateNumber() + " indicated a " +
                                        "next state but the terminal state has " +
                                        "completed.");
                                nextStateArray = new int[0];
                        }
                    }
                }
            }
            log.println(this, 7, "StateMachine is officially done.");
        }
        catch (Error e) {
            String mesg = new String("StateMachine.start(): " + e.getMessage());
            log.printStackTrace(this, 4, e);
            throw new FailedStateException(mesg);
        }
        }
        finally {
            // Only the entry that set the running flag clears it, so a nested call leaves the
            // outer call's flag in place.
            if (nested == false)
                setDone();
        }
    }

    /**
     *      After the termination of a process, a client might want to obtain
     *      the results that the machine returns.  This method gets the
     *      results.
     *
     *  @param      stateNo Pointer to the state of interest.
     *  @return     An Object that represents the results of the specified state.
     */
    public Object getActionResult(int stateNo) {
        // Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException
        // instead of NoSuchStateException.
        if (stateNo >= stateTable.length)
            throw new NoSuchStateException("No such state.");
        return stateTable[stateNo].getActionResult();
    }

    /**
     *      After an Input/Output Process finishes, the state is in a
     *      state called nextStateProcessed.  Processing the data that 
     *      was input continues on the next cycle.  This is so all the
     *      threads have terminated before moving on.  In a state machine
     *      that is ran more than once, a client needs to know when the
     *      current state of the machine is in nextStateProcessing - 
     *      which then indicates that the IO has finished.
     *
     *  @param      stateNo Pointer to the state of interest.
     *  @return     The value of nextStateProcessing for specified state.
     */
    public boolean isNextStateProcessed(int stateNo) throws NoSuchStateException {
        if (stateNo >= stateTable.length) {
            throw new NoSuchStateException("No such state.");
        }
        return stateTable[stateNo].isNextStateProcessed();
    }

    /**
     *      If a client uses nextStateProcessed and there are a lot of 
     *      states to check, it might be easier to use allDone().
     *
     *  @param      stateNos An array that contains pointers to states.
     *  @return     Flag - true if all the states in the array are done.
     */
    public synchronized boolean allDone(int[] stateNos) {
        // Unknown state numbers are logged and skipped, so an array holding only unknown states,
        // or an empty array, returns true.
        boolean done = true;
        for (int i=0; i<stateNos.length; i++) {
            try {
                if (!isNextStateProcessed(stateNos[i]))
                    return false;
            }
            catch (NoSuchStateException nsse) {
                log.println(this, 4, "StateMachine.allDone: " + 
                        "State " + stateNos[i] + " doesn't exist.");
            }
        }
        return done;
    }
    
    /**
     *      After the termination of a process, a client might want to check
     *      the state state.  This gets flags: DONE, FAILED, SYNCHRONIZING,
     *      and PENDING. 
     *
     *  @param      stateNo Pointer to the state of interest.
     *  @return     The value of stateState for the specified state.
     */
    public int getStateResult(int stateNo) throws NoSuchStateException {
        if (stateNo >= stateTable.length) {
            throw new NoSuchStateException("No such state.");
        }
        return stateTable[stateNo].getStateState();
    }

    /**
     *      Produced when a State finishes and wants the StateMachine to 
     *      retrieve its data.
     *
     *  @param      nse Object to contain the event details (in this case,
     *              the name of the State and the data generated).
     */
    public synchronized void processNextState(NextStateEvent nse) {
        // Both listeners are removed so one state reports at most once per launch; the main loop
        // adds them again if the state is reserved again.
        this.nextStateEvents.push(nse);
        ((State) nse.getSource()).removeFailedStateListener(this);
        ((State) nse.getSource()).removeNextStateListener(this);
    }

    /**
     *      Produced when a State (or State Thread) throws a throwable and
     *      the StateMachine needs to be informed. When an event of this
     *      type occurs, the StateMachine will throw the underlying 
     *      Throwable to its caller.
     *
     *  @param      fse Object to contain the event details (in this case,
     *              the name of the State and the Throwable received).
     */
    public synchronized void processFailedState(FailedStateEvent fse) {
        this.failedStateEvents.push(fse);
        ((State) fse.getSource()).removeFailedStateListener(this);
        ((State) fse.getSource()).removeNextStateListener(this);
    }
}
