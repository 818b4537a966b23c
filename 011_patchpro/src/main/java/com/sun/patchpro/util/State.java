package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One node of a StateMachine: run() executes its StateAction on its own thread, then reports
 * either a NextStateEvent or a FailedStateEvent to its listeners, never both.
 */
public class State implements Runnable {
    //--------------------------------
    // State states
    //--------------------------------
    public static final int INITIALIZED = 0;
    public static final int RUNNING = 1;
    public static final int COMPLETED = 2;
    public static final int FAILED = 3;
    // For special cases where a state is not applicable
    public static final int INAPPROPRIATE = 4;

    /**
     * Not a stateState value this class ever assigns; it is left for callers that need a "no
     * state" marker.
     */
    public static final int NOSTATE = -1;

    //--------------------------------
    // Class specific private data
    //--------------------------------
    private boolean entryPoint = false;
    private boolean terminal = false;
    private Vector nextStateListeners = new Vector();
    private Vector failedStateListeners = new Vector();
    private Exception stateException = null;
    private Error stateError = null;
    private Object actionResult;
    private int stateState;
    private StateMachine machine;
    private int stateNumber;
    private boolean nextStateProcessed = false;
    private StateSynchronizer synchronizer;
    private NextStateDecoder nextStateDecoder;
    private int[] nextState = new int[0];
    private StateAction action;
    private PatchProLog log = PatchProLog.getInstance();

    /**
     * Constructor used by all other constructors.
     *
     * @param machine the StateMachine that manages this state
     *
     * @param entryPoint boolean value indicating whether or not this
     * state is an entry point into the state machine that it belongs to
     *
     * @param action the StateAction that this State will run
     *
     * @param synchronizer a StateSynchronizer
     *
     * @param nextStateDecoder a NextStateDecoder
     *
     * @param nextState an array of all the possible next states
     *
     */
    protected State(StateMachine machine, boolean entryPoint,
		    StateAction action, StateSynchronizer synchronizer,
		    NextStateDecoder nextStateDecoder, int[] nextState)
	throws MalformedStateException {

	this.machine = machine;
	this.entryPoint = entryPoint;
	this.action = action;
	this.synchronizer = synchronizer;
	this.nextStateDecoder = nextStateDecoder;
	// May be null for decoder-driven and terminal states; getNextState() treats a null array as
	// having no next state.
	this.nextState = nextState;
	// Runs before initialize(), so a State with both a fixed next-state array and a decoder is
	// never constructed.
	verifyState(); // will throw an exception if state is malformed
	initialize();
    }

    /**
     * Non-synchronized constructor.
     *
     * Typically used to describe non-synchronized states that specify
     * the next state(s).
     *
     * @param machine the StateMachine that manages this state
     *
     * @param entryPoint boolean value indicating whether or not this
     * state is an entry point into the state machine that it belongs to
     *
     * @param action the StateAction that this State will run
     *
     * @param nextState an array of all the possible next states
     *
     */
    public State(StateMachine machine, boolean entryPoint,
		 StateAction action, int[] nextState)
	throws MalformedStateException {

	this(machine, entryPoint, action, null, null, nextState);
    }

    /**
     * Non-synchronized constructor.
     *
     * Typically used to describe non-synchronized states that
     * determine the next state at run time.
     *
     * @param machine the StateMachine that manages this state
     *
     * @param entryPoint boolean value indicating whether or not this
     * state is an entry point into the state machine that it belongs to
     *
     * @param action the StateAction that this State will run
     *
     * @param nextStateDecoder a NextStateDecoder
     *
     */
    public State(StateMachine machine, boolean entryPoint,
		 StateAction action, NextStateDecoder nextStateDecoder)
	throws MalformedStateException {

	this(machine, entryPoint, action, null, nextStateDecoder, null);
    }

    /**
     * Constructor for synchronized states with a fixed next state.
     *
     * @param machine the StateMachine that manages this state
     *
     * @param entryPoint boolean value indicating whether or not this
     * state is an entry point into the state machine that it belongs to
     *
     * @param action the StateAction that this State will run
     *
     * @param synchronizer a StateSynchronizer
     *
     * @param nextState an array of all the possible next states
     *
     */
    public State(StateMachine machine, boolean entryPoint,
		 StateAction action, StateSynchronizer synchronizer,
		 int[] nextState)
	throws MalformedStateException {

	this(machine, entryPoint, action, synchronizer, null, nextState);
    }

    /**
     * Constructor for synchronized states with a dynamic next state.
     *
     * @param machine the StateMachine that manages this state
     *
     * @param entryPoint boolean value indicating whether or not this
     * state is an entry point into the state machine that it belongs to
     *
     * @param action the StateAction that this State will run
     *
     * @param synchronizer a StateSynchronizer
     *
     * @param nextStateDecoder a NextStateDecoder
     *
     */
    public State(StateMachine machine, boolean entryPoint,
		 StateAction action, StateSynchronizer synchronizer,
		 NextStateDecoder nextStateDecoder)
	throws MalformedStateException {

	this(machine, entryPoint, action, synchronizer, nextStateDecoder, null);
    }

    /**
     * Constructor for terminal states.
     *
     * @param machine the StateMachine that manages this state
     *
     * @param entryPoint boolean value indicating whether or not this
     * state is an entry point into the state machine that it belongs to
     *
     * @param action the StateAction that this State will run
     *
     */
    public State(StateMachine machine, boolean entryPoint, StateAction action)
	throws MalformedStateException {

	this(machine, entryPoint, action, null, null, null);
	// Set after the delegated constructor has finished, so verifyState() and initialize() never
	// see a terminal State; nextState stays null.
	terminal = true;
    }

    //--------------------------------
    // Utility methods
    //--------------------------------
    // Check for a valid state
    private void verifyState() throws MalformedStateException {

	// A State must not try to specify both a fixed and dynamic
	// next state.  We check here for that error condition.
	if ((nextState != null) && (nextState.length > 0) &&
	    (nextStateDecoder != null)) {
	    throw new MalformedStateException("State.verifyState: " +
		"Both static and dynamic next state not permitted.");
	}

    }

    // Initialize or re-initialize a state
    public void initialize() {
	actionResult = null;
	// A State rerun after FAILED or COMPLETED returns to INITIALIZED here, so reserveState() can
	// take it again.
	setStateState(INITIALIZED);
	stateException = null;
	stateError = null;
	// Cleared on every reset so allDone() does not report a previous run's next states as started.
	nextStateProcessed = false;
	log.println(this, 7, "State: initialized.");
    }

    // The state machine calls this method when it starts a State.
    // This sets the state number (==index into stateTable)
    // for that state.
    public void setStateNumber(int stateNumber) {
	this.stateNumber = stateNumber;
	log.println(this, 7,
		    "State: State number is " + stateNumber);
    }

    // Tells the State that it doesn't have to wait until a NextStateEvent
    // is processed anymore.
    public synchronized void setNextStateProcessed(boolean value) {
	nextStateProcessed = value;
    }

    public boolean isNextStateProcessed() {
	return nextStateProcessed;
    }

    public int getStateNumber() {
	return stateNumber;
    }

    public void run() {
	log.println(this, 7, "State: run() begins");
	// The machine has normally already set RUNNING through reserveState(); setting it again keeps
	// a direct run() call consistent.
	setStateState(RUNNING);
	try {
	    if (isSynchronized()) {
		log.println(this, 7,
			    "State: beginning synchronizer");
		synchronizer.synchronize(machine);
	    }
	    log.println(this, 7, "State: beginning action");
	    actionResult = action.run(machine, this);
	    // The action, not the return value, decides the outcome; a StateAction returning normally
	    // can still report FAILED.
	    setStateState(action.actionStatus());
	    if (stateState == FAILED) {
		// Builds the failure exception from the recorded Error first, then the recorded Exception,
		// then a bare message; NoProblemException signals that the slot is empty.
		try {
		    log.println(this, 7, "State " +
				stateNumber + " did not complete with " +
				getError().getMessage());
		    // Thrown only to reach the outer catch, which stores it as stateException and
		    // dispatches the failure event.
		    throw new FailedStateException(
			 "State " + stateNumber + " did not complete.",
			 getError());
		} catch (NoProblemException e) {
		    // do not de-reference 'e' here
		    try {
			log.println(this, 7, "State " +
				stateNumber + " did not complete with " +
				getException().getMessage());
			throw new FailedStateException(
			 "State " + stateNumber + " did not complete.",
			 getException());
		    } catch (NoProblemException ee) {
			log.println(this, 7,
				    "State " +
				    stateNumber + " did not complete.");
			throw new FailedStateException(
			 "State " + stateNumber + " did not complete."); 
		    }
		}
	    }
	    // A decoder-driven State picks its next states only after a successful action, so the
	    // decoder can use its results.
	    if (!hasFixedNextState()) {
		// Replaces whatever array was there; the decoder's result may be null, in which case
		// getNextState() throws.
		nextState = nextStateDecoder.getNextState(machine);
	    }
	    dispatchNextState(new NextStateEvent(this));
	} catch (Exception e) {
	    // Assigned directly, overwriting an Exception the action stored through setException().
	    stateException = e;
	    setStateState(FAILED);
	    dispatchFailedState(new FailedStateEvent(this));
	} catch (Error err) {
	    stateError = err;
	    setStateState(FAILED);
	    dispatchFailedState(new FailedStateEvent(this));
	}
    }

    public boolean isEntryPoint() {
	return entryPoint;
    }

    public boolean isTerminal() {
	return terminal;
    }

    public boolean isSynchronized() {
	if (synchronizer == null) {
	    return false;
	} else {
	    return true;
	}
    }

    public boolean hasFixedNextState() {
	if (nextStateDecoder == null) {
	    return true;
	} else {
	    return false;
	}
    }

    // Called by an application when the State fails to complete.
    // The first Exception is saved, subsequent Exceptions are ignored.
    public synchronized void setException(Exception e) {
	if (stateException == null) {
	    stateException = e;
	}
    }

    // Called by an application to retrieve the first Exception.
    public synchronized Exception getException() throws NoProblemException {
	if (stateException == null) {
	    throw new NoProblemException("State did not fail: no Exception " +
					 "found.");
	}
	return stateException;
    }

    // Called by an application when the State fails to complete.
    // The first Error is saved, subsequent Errors are ignored.
    public synchronized void setError(Error e) {
	if (stateError == null) {
	    stateError = e;
	}
    }

    // Called by an application to retrieve the first Error.
    public synchronized Error getError() throws NoProblemException {
	if (stateError == null) {
	    throw new NoProblemException("State did not fail: no Error found.");
        }
	return stateError;
    }

    public Object getActionResult() throws NoResultException {
	// A result exists only after COMPLETED; a set but unfinished result still raises
	// NoResultException.
	if (getStateState() == COMPLETED) {
	    return actionResult;
	}
	throw new NoResultException("State.getActionResult(): No valid result.");
    }

    public void setActionResult(Object result) {
	actionResult = result;
    }

    public void setStateState(int stateState) {
	this.stateState = stateState;
    }

    public int getStateState() {
	return stateState;
    }

    // A wrapper for setStateState to signal that a State is being reserved.
    // Note a reason for reserving a State - this allows us to catch attempts
    // to enter an unsynchronized State that may currently be running.
    public synchronized boolean reserveState() {
	// A COMPLETED or FAILED State can be reserved again, so a cycle back to a finished State
	// reruns it.
	if (stateState == RUNNING) {
	    log.println(this, 7,
			"State: State cannot be reserved.");
	    return false;
	} else {
	    setStateState(RUNNING);
	    log.println(this, 7, "State: State is reserved.");
	}
	return true;
    }

    public int[] getNextState() throws NoSuchStateException {
	// FAILED and INAPPROPRIATE also count as finished, so a failed State can still report next
	// states here.
	if (((getStateState() != COMPLETED) &&
	     (getStateState() != FAILED)    &&
	     (getStateState() != INAPPROPRIATE)) || 
	    (nextState == null)) {
	    throw new NoSuchStateException(
		 "State.getNextState(): No valid next state.");
	}
	return nextState;
    }

    //***************************************************************
    // Coordination methods
    //---------------------------------------------------------------
    // Also, used for event handling
    //---------------------------------------------------------------

    public void addNextStateListener(NextStateListener listener) {
	synchronized (nextStateListeners) {
	    nextStateListeners.addElement(listener);
	}
    }

    public void removeNextStateListener(NextStateListener listener) {
	synchronized (nextStateListeners) {
	    nextStateListeners.removeElement(listener);
	}
    }

    public void addFailedStateListener(FailedStateListener listener) {
	synchronized (failedStateListeners) {
	    failedStateListeners.addElement(listener);
	}
    }

    public void removeFailedStateListener(FailedStateListener listener) {
	synchronized (failedStateListeners) {
	    failedStateListeners.removeElement(listener);
	}
    }

    /**
     * Iterates the live Vector without holding its lock; listeners that remove themselves during
     * the callback, as StateMachine does, can make later ones be skipped.
     */
    private void dispatchNextState(NextStateEvent event) {
	Enumeration listeners = nextStateListeners.elements();

	while (listeners.hasMoreElements()) {
	    NextStateListener nextStateListener =
		(NextStateListener)listeners.nextElement();
	    nextStateListener.processNextState(event);
	}
    }

    private void dispatchFailedState(FailedStateEvent event) {
	Enumeration listeners = failedStateListeners.elements();

	while (listeners.hasMoreElements()) {
	    FailedStateListener failedStateListener =
		(FailedStateListener)listeners.nextElement();
	    failedStateListener.processFailedState(event);
	}
    }

    // Debugging methods
    // Convert a state state to a readable string.
    public static final String stateStateToString(int stateState) {
	String stateStateStr;

	switch (stateState) {
	case INITIALIZED:
	    stateStateStr = new String("initialized");
	    break;
	case RUNNING:
	    stateStateStr = new String("running");
	    break;
	case COMPLETED:
	    stateStateStr = new String("completed");
	    break;
	case FAILED:
	    stateStateStr = new String("failed");
	    break;
	default:
	    stateStateStr = new String("not valid");
	    break;
	}

	return stateStateStr;
    }

    // Dump the State
    // This should only be used when StateMachine is not in a transient
    // state - synchronized methods are not used.
    public void dumpState() {
	System.out.println("State is = " + this);
	System.out.println("State number is = " + stateNumber);
	System.out.println("State is entry point = " + entryPoint);
	System.out.println("State is synchronized = " + isSynchronized());
	System.out.println("State is terminal = " + terminal);
	System.out.println("State has fixed next state = " + hasFixedNextState());
	System.out.println("State state is = " + stateState + "(" +
			   stateStateToString(stateState) + ")");
	// A decoder-driven State is skipped because its next states are not known until it has run.
	if (hasFixedNextState() && !terminal) {
	    System.out.print(" Next states: ");
	    for (int j = 0; j < nextState.length; j++) {
		System.out.print(nextState[j] + " ");
	    }
	}
	System.out.print("\n\n");

    } // End of void dumpState()
} // End of class State
