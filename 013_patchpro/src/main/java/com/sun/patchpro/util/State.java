package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the base state in the state
 * machine framework.
 * 
 * <p> A state consists of a static set of next states, the identification of the
 * StateAction to be performed, and optionally a StateSynchronizer that
 * delays running the StateAction until certain conditions are met, and a
 * NextStateDecoder that select the next state dynamically at runtime.
 * 
 * <p> Subclasses of State may change the behaviour of this class.
 * 
 * <p> Note: By default, the StateAction is executed in the same thread as
 * caller of the run method.
 *
 * @see StateMachine
 * @see StateAction
 * @see StateSynchronizer
 * @see NextStateDecoder
*/
public class State implements Runnable {

    /**
     * Values of stateState. NOSTATE is not a value the code here ever sets.
     */
    public static final int INITIALIZED = 0;
    public static final int RUNNING = 1;
    public static final int COMPLETED = 2;
    public static final int FAILED = 3;
    public static final int INAPPROPRIATE = 4;
    public static final int NOSTATE = -1;

    private boolean          entryPoint = false;
    private boolean          terminal = false;

    private Vector           nextStateListeners = new Vector();
    private Vector           failedStateListeners = new Vector();

    private Exception        stateException = null;
    private Error            stateError = null;
    private Object           actionResult;
    private int              stateState;
    private StateMachine     machine;
    private int              stateNumber;
    private boolean	     nextStateProcessed = false;
    private StateSynchronizer    synchronizer;

    private NextStateDecoder nextStateDecoder;
    /**
     * Constructors overwrite this default and may leave it null, as terminal and decoder-driven
     * states do.
     */
    private int[]            nextState = new int[0];
    private StateAction      action;

    private PatchProLog log = PatchProLog.getInstance();

    /**
     * Create a State with a given StateAction unconditionally associated
     * StateSynchronizer, a NextStateDecoder that determines the next
     * state dynamically, and a static set of next states.
     *
     * @param entryPoint <CODE>booolean<CODE> that indicates this is an entry state
     * @param action a State.StateAction instance
     * @param sync   a StateSynchronizer
     * @param nextStateDecoder a NextStateDecoder
     * @param next a static set of next states
     * @exception MalformedStateException if a state is constructed that contains
     * both a static set of next states, and a NectStateDecoder
     */
    protected State(StateMachine machine, boolean entry, StateAction act,
		    StateSynchronizer sync, NextStateDecoder next,
		    int[] nextState)
	throws MalformedStateException {

	// Fields must be assigned before verifyState, because it checks them.
	this.machine = machine;
	entryPoint = entry;
	this.action = act;
	this.synchronizer = sync;
	this.nextStateDecoder = next;
	this.nextState = nextState;
	verifyState();
	initialize();
    }

    /**
     * Create a State with a given StateAction
     * and a static set of next states.
     *
     * @param entryPoint <CODE>booolean<CODE> that indicates this is an entry state
     * @param action a State.StateAction instance
     * @param next a static set of next states
     * @exception MalformedStateException if a state is constructed that contains
     * both a static set of next states, and a NectStateDecoder
     */
    public State(StateMachine machine, boolean entry, StateAction act, int[] next)
	throws MalformedStateException {

	this(machine, entry, act, (StateSynchronizer)null, (NextStateDecoder)null, next);
    }

    /**
     * Create a State with a given StateAction and
     * a NextStateDecoder that determines the next
     * state dynamically.
     *
     * @param entryPoint <CODE>booolean<CODE> that indicates this is an entry state
     * @param action a State.StateAction instance
     * @param next   a NextStateDecoder
     * @exception MalformedStateException if a state is constructed that contains
     * both a static set of next states, and a NectStateDecoder
     */
    public State(StateMachine machine, boolean entry, StateAction act, NextStateDecoder next)
	throws MalformedStateException {

	this(machine, entry, act, (StateSynchronizer)null, next, (int[])null);
    }

    /**
     * Create a State with a given StateAction, a static set of next
     * states, and a StateSynchronizer that delays execution of the
     * StateAction until a certain condition is met.
     *
     * @param entryPoint <CODE>booolean<CODE> that indicates this is an entry state
     * @param action a State.StateAction instance
     * @param sync   a StateSynchronizer
     * @param next a static set of next states
     * @exception MalformedStateException if a state is constructed that contains
     * both a static set of next states, and a NectStateDecoder
     */
    public State(StateMachine machine, boolean entry, StateAction act,
		    StateSynchronizer sync, int[] next)
	throws MalformedStateException {

	this(machine, entry, act, sync, (NextStateDecoder)null, next);
    }

    /**
     * Create a State with a given StateAction, a
     * NextStateDecoder that determines the next
     * state dynamically, and a StateSynchronizer that delays
     * execution of the StateAction until a certain condition is met.
     *
     * @param entryPoint <CODE>booolean<CODE> that indicates this is an entry state
     * @param action a State.StateAction instance
     * @param sync   a StateSynchronizer
     * @param next a NextStateDecoder
     * @exception MalformedStateException if a state is constructed that contains
     * both a static set of next states, and a NectStateDecoder
     */
    public State(StateMachine machine, boolean entry, StateAction act,
		    StateSynchronizer sync, NextStateDecoder next)
	throws MalformedStateException {

	this(machine, entry, act, sync, next, (int[])null);
    }

    /**
     * Create a terminal State with a given StateAction.  A terminal
     * state has no next state.
     *
     * @param entryPoint <CODE>booolean<CODE> that indicates this is an entry state
     * @param action a State.StateAction instance
     * @exception MalformedStateException if a state is constructed that contains
     * both a static set of next states, and a NectStateDecoder
     */
    public State(StateMachine machine, boolean entry, StateAction act)
	throws MalformedStateException {

	this(machine, entry, act, (StateSynchronizer)null, (NextStateDecoder)null, (int[])null);
	// Set after the shared constructor returns, so during verifyState and initialize the state
	// still looks non-terminal.
	terminal = true;
    }

    /**
     * This method verifies the state according to the following rules:
     * <p> The next state can be static or dynamic, but not both.
     */
    private void verifyState() throws MalformedStateException {

	    // A null or empty static list together with a decoder is accepted; only a non-empty list
	    // plus a decoder is rejected.
	    if ((nextState != null) && (nextState.length > 0) && (nextStateDecoder != null)) {
		throw new MalformedStateException("State.verifyState: Both static and dynamic next state not permitted.");
	    }
    }

    /**
     *
     * Reinitialize the state.
     *
     */
    public void initialize() {
	// Clears everything a previous run left behind, so the state can run again.
	actionResult = null;
	setStateState(INITIALIZED);
	stateException = null;
	stateError = null;
	nextStateProcessed = false;
	log.println(this, 7, "State: initialized.");
    }

    /**
     * set the state number
     * @param state number
     */
    public void setStateNumber(int stateNumber) {
	this.stateNumber = stateNumber;
	log.println(this, 7
		    ,"State: State number is " + stateNumber);
    }

    /**
     * set the next state processed flag
     * @param processed true when the next state has been set for this state
     */
    public synchronized void setNextStateProcessed(boolean processed) {
	nextStateProcessed = processed;
    }

    /**
     * get the next state processed flag
     * @return true when the next staste has been set for this state
     */
    public boolean isNextStateProcessed() {
	return nextStateProcessed;
    }

    /**
     * get the state number.
     * @return state number
     */
    public int getStateNumber() {
	return stateNumber;
    }

    /**
     * Start execution of the StateAction associated with this
     * State.
     *
     * <p> If a StateSynchronizer was specified on construction
     * the synchronizer is run before the StateAction, i.e. this method
     * will block unitl the synchronizer has synchronized; otherwise it
     * waits 20 seconds before running the StateAction.
     *
     * @see #run
     */
    public void run() {
	// Flow: optional synchronizer, then the action, then either next-state listeners on success or
	// failed-state listeners on any Exception or Error.
	log.println(State.this, 7,"State: run() begins");
	setStateState(RUNNING);
	try {
	    if (isSynchronized()) {
		log.println(State.this, 7,"State: beginning synchronizer");
		synchronizer.synchronize(machine);
	    }

	    log.println(State.this, 7,"State: beginning action");
	    actionResult = action.run(machine, this);
	    // The action's reported status becomes this state's status, whatever it is, and FAILED is
	    // the only value acted on.
	    setStateState(action.actionStatus());
	    if (stateState == FAILED) {
		// The recorded Error is preferred as the cause, then the recorded Exception, and then no
		// cause. The NoProblemException thrown by each getter moves on to the next choice.
		try {
		    log.println(State.this, 7, "State "+stateNumber+" did not complete with "+getError().getMessage());
		    throw new FailedStateException("State "+stateNumber+" did not complete.",
						   getError());
		} catch (NoProblemException e2) {
		    try {
		    	log.println(State.this, 7, "State "+stateNumber+" did not complete with "+getException().getMessage());
			throw new FailedStateException("State "+stateNumber+" did not complete.",
					       getException());
		    } catch (NoProblemException e3) {
		    	log.println(State.this, 7, "State "+stateNumber+" did not complete.");
			throw new FailedStateException("State "+stateNumber+" did not complete.");
		    }
		}
	    }

	    // Determine next state(s)...
	    if (!hasFixedNextState()){
		// The decoder is asked only after a non-failed action, and its result replaces nextState,
		// which may be null.
		nextState = nextStateDecoder.getNextState(machine);;
	    }

	    // Listeners run synchronously on this thread. An exception thrown by one is caught below
	    // and turns the state FAILED.
	    dispatchNextState(new NextStateEvent(this));

	}
	catch (Exception e) {
	    // This overwrites any exception the action set through setException, so the thrown one
	    // takes its place.
	    stateException = e;
	    setStateState(FAILED);
	    dispatchFailedState(new FailedStateEvent(this));
	}
	catch (Error err) {
	    stateError = err;
	    setStateState(FAILED);
	    dispatchFailedState(new FailedStateEvent(this));
	}
    }

    /**
     * Determine if this is an entry point.
     * @return boolean indicating this is an entry point
     */
    public boolean isEntryPoint() {
	return entryPoint;
    }
    /**
     * Determine if this is a terminal state.
     * @return terminal indicating this is a terminal state
     */
    public boolean isTerminal() {
	return terminal;
    }

    /**
     * Determine if this is a synchronized state.
     * @return synchronized indicating this is a synchronized state
     */
    public boolean isSynchronized() {
	return (synchronizer == null) ? false : true;
    }

    /**
     * Determine if this State has a fixed
     * set of next states, i.e. determined statically
     * at build time.
     *
     * @return boolean indicating a fixed set of next states
     */
    public boolean hasFixedNextState() {
	return (nextStateDecoder == null) ? true : false;
    }

    /**
     * Set the Exception that caused
     * this state to fail.
     * @param fs an Exception
     */
    public synchronized void setException(Exception fs) {
	// Only the first exception is kept; later calls are ignored until initialize clears it.
	if (stateException == null)
	    stateException = fs;
    }

    /**
     * Get the Exception that caused
     * this state to fail.  If no exception was
     * registered, throw NoProblemException.
     * @return the Exception that caused this state to fail
     * @exception NoProblemException
     */
    public synchronized Exception getException() throws NoProblemException {
	if (stateException == null) {

	    throw new NoProblemException("State.getException(): State did not fail.");
	}

	return stateException;
    }

    /**
     * Set the Error that caused
     * this state to fail.
     * @param stateError an Error
     */
    public synchronized void setError(Error stateError) {
	// Only the first Error is kept, the same rule as for exceptions.
	if (this.stateError == null)
	    this.stateError = stateError;
    }

    /**
     * Get the Error that caused
     * this state to fail.  If no error was
     * registered, throw NoProblemException.
     * @return the Error that caused this state to fail
     * @exception NoProblemException
     */
    public synchronized Error getError() throws NoProblemException {
	if (stateError == null) {
	    throw new NoProblemException("State.getError(): State did not fail.");
	}

	return stateError;
    }

    /**
     * Get the result of the action.  An Action may
     * register a Object to be returned when the
     * action finishes sunccessfully.
     * @return an Object instance
     * @exception NoResultException if the Action does not
     * register an object as the result.
     */
    public Object getActionResult() throws NoResultException {
	// A result exists only after COMPLETED, even when setActionResult stored one earlier.
	if (getStateState() != COMPLETED) {

	    throw new NoResultException("State.getActionResult(): No valid result.");
	}

	return actionResult;
    }

    /**
     * Let current Action register an object as the result.
     * @param result the result
     */
    public void setActionResult(Object result) {
	actionResult = result;
    }

    /**
     *
     * Set the state state of this state. The state is always one of INITIALIZED, RUNNING,
     * COMPLETED, FAILED, INAPPROPRIATE.
     *
     * @param state the state state of this state.
     *
     */
    public void setStateState(int state) {
	// This does not synchronize and does not check the range; any int is accepted.
	stateState = state;
    }

    /**
     *
     * Get the state state of this state. The state state is always one of INITIALIZED, RUNNING,
     * COMPLETED, FAILED, INAPPROPRIATE.
     *
     * @return the state state of this state.
     *
     */
    public int getStateState() {
	return stateState;
    }

    /**
     *
     * Reserve this state. If this State is not RUNNING then mark it RUNNING
     * and return true.
     *
     * @return true if this state is reserved, otherwise false.
     *
     */
    public synchronized boolean reserveState() {
	// Check and set happen together under this object's lock, so only one caller can reserve a
	// state that is not running. A COMPLETED or FAILED state can be reserved again.
	if (stateState == RUNNING) {
	    log.println(this, 7 ,"State: State cannot be reserved.");
	    return false;
	} else {
	    setStateState(RUNNING);
	    log.println(this, 7 ,"State: State is reserved.");
	    return true;
	}
    }

    /**
     * Get the next state(s).
     * @return <CODE>int []<CODE> of next states
     * @exception NoSuchStateException if the state has not finished or
     * has no next state
     */
    public int[] getNextState() throws NoSuchStateException {
	// FAILED and INAPPROPRIATE states also yield their next states; a null list throws.
	if (((getStateState() != COMPLETED) && (getStateState() != FAILED) && (getStateState() != INAPPROPRIATE))
	    || (nextState == null)) {
	    throw new NoSuchStateException("State.getNextState(): No valid next state.");
	}

	return nextState;
    }

    /**
     * Add a NextStateListener
     * @param nsl a NextStateListener
     */
    public void addNextStateListener(NextStateListener nsl) {
	synchronized(nextStateListeners) {
	    nextStateListeners.addElement(nsl);
	}
    }

    /**
     * Remove a NextStateListener
     * @param nsl a NextStateListener
     */
    public void removeNextStateListener(NextStateListener nsl) {
	synchronized(nextStateListeners) {
	    nextStateListeners.removeElement(nsl);
	}
    }

    /**
     * Add a FailedStateListener
     * @param fsl a FailedStateListener
     */
    public void addFailedStateListener(FailedStateListener fsl) {
	synchronized(failedStateListeners) {
	    failedStateListeners.addElement(fsl);
	}
    }

    /**
     * Remove a FailedStateListener
     * @param fsl a FailedStateListener
     */
    public void removeFailedStateListener(FailedStateListener fsl) {
	synchronized(failedStateListeners)  {
	    failedStateListeners.removeElement(fsl);
	}
    }

    /**
     * Distribut NextStateEvent
     * @param nse a NextStateEvent
     */
    private void dispatchNextState(NextStateEvent nse) {
	// Vector enumeration is not protected by the listener lock, so changing the listeners while
	// events are sent can skip or repeat a listener.
	Enumeration e = nextStateListeners.elements();
	while (e.hasMoreElements()) {
		NextStateListener nal = (NextStateListener) e.nextElement();
		nal.processNextState(nse);
	}
    }

    /**
     * Distribute FailedStateEvent
     * @param fse a FailedStateEvent
     */
    private void dispatchFailedState(FailedStateEvent fse) {
	Enumeration e = failedStateListeners.elements();
	while (e.hasMoreElements()) {
	    FailedStateListener fal = (FailedStateListener) e.nextElement();
	    fal.processFailedState(fse);
	}
    }

    /**
     *
     * Return the string corresponding to the state state.
     *
     * @return the string corresponding with the state state.
     *
     */
    public static final String stateStateToString(int state) {
	String s;

	// INAPPROPRIATE has no case here and prints as "not valid".
	switch (state) {
	    case INITIALIZED: {
	        s = new String("initialized");
		break;
		}
	    case RUNNING: {
		s = new String("running");
		break;
	    }

	    case COMPLETED:  {
		s = new String("completed");
		break;
	    }
	    case FAILED:  {
		s = new String("failed");
		break;
	    }

	    default: {
		s = new String("not valid");
		break;
	    }
        }
	return s;
    }

    /**
     *
     * Dump the state for debug purposes
     *
     */
    public void dumpState() {

	int i;

	    System.out.println("State is = "+this);
	    System.out.println("State number is = "+stateNumber);

	    System.out.println("State is entry point = "+entryPoint);
	    System.out.println("State is synchronized = "+isSynchronized());
	    System.out.println("State is terminal = "+terminal);
	    System.out.println("State has fixed next state = "+hasFixedNextState());
	    System.out.println("State state is = "+stateState + "("
			       + stateStateToString(stateState) + ")");
	    // A non-terminal state built with the decoder-free constructor and a null list makes this
	    // loop throw NullPointerException.
	    if (hasFixedNextState() && !terminal) {
		System.out.print(" Next states: ");
		        for(i =0; i < nextState.length; i++) {
                    System.out.print (nextState[i]+ " ");
                }
	    }

	System.out.print("\n\n");

    }

}
