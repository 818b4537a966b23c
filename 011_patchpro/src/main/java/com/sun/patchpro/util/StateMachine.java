package com.sun.patchpro.util;

import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchProProperties;

import java.util.Enumeration;
import java.util.Stack;

/**
 * The default implementation of a StateMachine:
 * <ul>
 * <li>runs each State in its own thread
 * <li>resolves next state dependencies
 * <li>reports failed States
 * </ul>
 * <p>Subclasses supply the state table by overriding buildStateTable().
 */

public abstract class StateMachine implements NextStateListener,
					      FailedStateListener {
    //------------------------------------------------------------
    // Private data
    //------------------------------------------------------------
    public PatchProLog log;
    private LocalizedMessages msgcat;
    private PatchProProperties properties;

    // Flag indicating whether the stateTable has been built.
    private boolean stateTableIsValid = false;

    // Variable which stores the number of the last state in the state
    // table that will be processed in this thread of control started
    // by start(f, g).
    private int intermediateEndState = -1;

    private int currentStateNo = -1;
    private Enumeration nextStateEnumeration = null;
	
    //------------------------------------------------------------
    // Protected data
    //------------------------------------------------------------
    protected State[] stateTable = null;
    /**
     * Filled by State threads through the synchronized callbacks and drained by the start loop; as
     * stacks, the newest event is handled first.
     */
    private Stack nextStateEvents = new Stack();
    private Stack failedStateEvents = new Stack();
    /**
     * Also used as the lock for the success step; that lock object changes as soon as the array is
     * reassigned inside it.
     */
    protected int[] nextStateArray;
    private boolean running = false;

    //------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------
    public StateMachine() {
	properties = PatchProProperties.getInstance();
	msgcat = new LocalizedMessages(properties.getLocale());
	log = PatchProLog.getInstance();
        try {
            // A logger setup failure is only logged; the machine still works with the default
            // logger.
            String logLoc = properties.getProperty("patchpro.log.file",
                                                   "system");
            log.setLogger(new ApplicationLog(logLoc));
        } catch (Exception e) {
            log.printStackTrace(this, 3, e);        
        }
    }

    //------------------------------------------------------------
    // buildStateTable()
    //
    // Subclasses override this to supply the state table. It is
    // called once, the first time the state machine is initialized
    // or started.
    //------------------------------------------------------------
    protected State[] buildStateTable() throws MalformedStateException {
        return new State[0];
    }

    //------------------------------------------------------------
    // initialize()
    //
    // Sometimes a task may need to be rewound. The StateMachine needs
    // to re-establish its state before try again.
    //
    // Note: only call initialize() when the state machine is not running.
    //------------------------------------------------------------
    public void initialize() throws MalformedStateException {

	// The table is built once per instance, and later calls only reset each State.
	if (!stateTableIsValid) {
	    stateTable = buildStateTable(); // throws Exception;
	    stateTableIsValid = true;
	}

	for (int i=0; i < stateTable.length; i++) {
	    stateTable[i].initialize();
	}
    }

    //------------------------------------------------------------
    // State Machine Entry
    //------------------------------------------------------------
    // This will initialize the state table and run the state machine
    // from state 0, following the next states until a terminal
    // state completes.
    //
    // This method will throw a MalformedStateException if state 0
    // does not exist and an InvalidStartingStateException if it is
    // not an entry point.
    //------------------------------------------------------------

    /**
     * Sets the controller RUNNING state to true or throws an exception.
     *
     */
    private synchronized void setRunning()
	    throws InvalidStartingStateException {
	// Only one top-level start may run at a time; a second one fails instead of waiting.
	if (running) {
	    log.println(this, 7,
		    "setRunning(): Failed. Already running.");
	    (new Exception()).printStackTrace();
	    throw new InvalidStartingStateException(
		    "StateMachine.start(): " +
		    "No start is possible. Machine is running.");
	} else {
	    running = true;
	    log.println(this, 7,
			"setRunning()");
	}
    }

    private synchronized void setDone() {
	running = false;
	log.println(this, 7,
		    "setDone()");
    }

    public void start() throws InvalidStartingStateException,
			       MalformedStateException, FailedStateException {
	// Claims the machine before the table is built, so a concurrent start fails fast.
	setRunning();

	try {
	    if (!stateTableIsValid) {
		stateTable = buildStateTable();
		stateTableIsValid = true;
	    }

	    initialize(); 

	    // Runs as nested so the inner start does not claim the running flag a second time.
	    start(true, 0);
	} finally {
	    setDone();
	}
    }

    //------------------------------------------------------------
    // Start step-wise
    //------------------------------------------------------------
    // This will cause the state machine to run from the specified
    // start state, following the next states until the
    // end state specified in the method call has completed
    // or a terminal state is reached.
    //
    // This method will throw a MalformedStateException if the
    // intermediate end point does not exist.
    //------------------------------------------------------------
    public void start(int startState, int endState)
	   throws InvalidStartingStateException,
		  MalformedStateException,
		  FailedStateException {
	start(false, startState, endState);
    }

    private void start(boolean nested, int startState, int endState)
	    throws InvalidStartingStateException,
	           MalformedStateException,
	           FailedStateException {

	if (!nested) {
	    setRunning();
	}

	if (!stateTableIsValid) {
	    try {
		stateTable = buildStateTable();
	    } catch (MalformedStateException e) {
		if (!nested) {
		    setDone();
		}
		throw e;
	    }
	    stateTableIsValid = true;
	}

	// Only the upper bound is checked; a negative endState just never matches and the run goes on
	// to a terminal State.
	if(endState >= stateTable.length) {
	    if (!nested) {
		setDone();
	    }
	    throw new MalformedStateException(
                "StateMachine.start(): " +
                "Specified end state is not in the state table.");
	}

	intermediateEndState = endState;
	try {
	    start(true, startState);
	} finally {
	    intermediateEndState = -1;
	    // Clears the flag even when nested, which ends this run before start() does; callers then
	    // see the machine as free.
	    setDone();
	}
    }

    //------------------------------------------------------------
    // Start from a specific state
    //------------------------------------------------------------
    // This will cause the state machine to run from the specified
    // start state, following the next states until a
    // terminal state completes.
    //
    // This method will throw a MalformedStateException if the
    // start state does not exist in the state table, and will throw
    // an InvalidStartingStateException if the state specified
    // is not an entry point.
    //------------------------------------------------------------
    public void start(int startState)
	    throws InvalidStartingStateException,
	           MalformedStateException,
	           FailedStateException {
	start(false, startState);
    }

    private void start(boolean nested, int startState)
	throws InvalidStartingStateException,
	       MalformedStateException,
	       FailedStateException {

        boolean entryPoint = false;
	// The State whose next states were read last; it is marked
	// as processed once those next states have been started.
	State currentState = null;
        State nextState = null;
        boolean endReached = false;

	try {
	    if (!nested) {
		setRunning();
	    }

	    log.println(this, 7,
			"start(...) w/ start state = " + startState
			+ " and end state = " + intermediateEndState + ".");	

	    // Note that these lines are repeated here in the event
	    // that start() is used instead of start(f, g).
	    if (!stateTableIsValid) {
		stateTable = buildStateTable();
		stateTableIsValid = true;
	    }

	    // This extra step is taken to avoid an array-out-of-bounds
	    // exception arising from an invalid startState
	    try {
		// Turns an out-of-range index, including a negative one, into MalformedStateException.
		entryPoint = stateTable[startState].isEntryPoint();
	    } catch (Exception e) {
		throw new MalformedStateException(
		   "StateMachine.start(): " +
		   "Specified start state is not in the state table.");
	    }

	    if (!entryPoint) {
		throw new InvalidStartingStateException(
			  "StateMachine.start(): " +
			  "Invalid starting state.");
	    }

	    nextStateEvents.clear();
	    failedStateEvents.clear();
	    nextStateArray = new int[1];
	    nextStateArray[0] = startState;

	    try {
		while(!endReached) {

		    for (int i = 0; i < nextStateArray.length; i++) {

			currentStateNo = nextStateArray[i];
			// An out-of-range next-state number throws ArrayIndexOutOfBoundsException here, which
			// the Error handler below does not catch.
			State startingState = stateTable[currentStateNo];

			log.println(this, 7,
			    "Starting " + currentStateNo + " with state state "
			    + startingState.getStateState());

			if (startingState.reserveState()) {
			    // The listeners must be attached before the thread starts, or a quick State could
			    // fire its event with no one listening.
			    startingState.addNextStateListener(this);
			    startingState.addFailedStateListener(this);
			    startingState.setStateNumber(currentStateNo);

			    new Thread(startingState).start();
			    log.println(this, 7,
					"StateMachine: Started state " +
					currentStateNo);

			} else {

			    // Entering an unsynchronized State that is
			    // currently running is illegal.
			    if (!startingState.isSynchronized()) {
				log.println(this, 4,
				    "StateMachine.run: State " +
				    startingState.getStateNumber() +
				    " was invoked a second time but it" +
				    " is not synchronized.");
				throw new FailedStateException(
			   "Reentering unsynchronized state " +
			    startingState.getStateNumber());
			    } else {
				log.println(this, 7,
				    "StateMachine.run: State " +
				    startingState.getStateNumber() +
				    " is synchronized.");
			    }
			} // End of else
		    } // End of for

		    nextStateArray = new int[0];

		    //------------------------------------------------
		    // Give the State threads started above time to
		    // run before the events they produced are checked.
		    //------------------------------------------------
		    try {
			// Events are checked only once per 150 ms pass; each pass handles at most one success
			// event, so a slower State is picked up in a later pass.
			Thread.sleep(150);
		    } catch(InterruptedException InterruptedException) {}

		    if (currentState != null) {
			// Marks the State read in the previous pass as processed only now, after its next
			// states were started in the for loop above.
			currentState.setNextStateProcessed(true);
			currentState = null;
		    }

		    // Error state
		    if (!failedStateEvents.empty()) {
			FailedStateEvent fsEvent =
			    (FailedStateEvent)failedStateEvents.pop();
			Exception error = null;
			State state = (State)fsEvent.getSource();
			String errorSource =
			    "Problem detected at the state " +
			    state.getStateNumber() + ".";
			try {
			    try {
				error = state.getException();
				errorSource = error.getMessage();
				// print a stack trace for debugging 
				log.printStackTrace(this, 4, error);
				if (error instanceof FailedStateException) {
				    Throwable initiator =
					((FailedStateException)error).getInitiator();
				    errorSource = errorSource + "; caused by: "
					+ initiator.getMessage();
				}
			    } catch (NoProblemException nope) {
				// Only reached when the State recorded no Exception, so the Error message is used
				// instead.
				errorSource = state.getError().getMessage();
			    }
			    log.println(this, 4,
				"StateMachine.run: State " +
				state.getStateNumber() +
				" failed throwing " + errorSource);
			} catch (NoProblemException nope) {
			    log.println(this, 4,
				"StateMachine.run: State " +
				state.getStateNumber() +
				" failed throwing an exception" +
				" but no exception was found.");
			} catch (Throwable t) {
			    // The failure is still reported below.
			}

                        String localizedMsg =
                            ErrorReporter.getErrorMsg(properties, error);
                        // A known error mapped by ErrorReporter is shown as is; otherwise a
                        // generic message points to the log.
                        if (localizedMsg != null) {
                            throw new FailedStateException(localizedMsg);
                        }

                        String logFile = properties.getProperty(
                            "patchpro.log.file", "system");
                        // "system" and an empty value both mean the system log, shown under a
                        // readable name.
                        if (logFile.equals("system") || logFile.equals("")) {
                            logFile = "System log file";
                        }
                        errorSource =
                            "Problem detected. Refer to the log " + "(Location: " +
                            logFile + ") for detailed information about the problem.";

                        String args[] = { logFile };
                        errorSource =
                            msgcat.getMessage("statemachineproblem",
                                args, errorSource);

			throw new FailedStateException(errorSource);
		    }

		    //Success case.
		    synchronized (nextStateArray) {
			nextStateArray = new int[0];

			if (!nextStateEvents.empty()) {
			    NextStateEvent nsEvent =
				(NextStateEvent)nextStateEvents.pop();
			    nextState = (State)nsEvent.getSource();

			    // Always true here because the loop stops once endReached is set; the else branch
			    // is kept for safety.
			    if (!endReached) {
				// This is a singular check area again
				// due to next state mechanism
				// differences
				if ((nextState.isTerminal()) 
				    || ((nextState.getStateNumber()
					 == intermediateEndState) &&
					(nextState.getStateState()
					 == State.COMPLETED))) {
				    endReached = true;
				    log.println(this, 7,
						"reached the end state.");
				}

				try {
				    log.println(this, 7,
					 "reading state " +
					 nextState.getStateNumber());
				    if (!nextState.isTerminal()) {
					log.println(this, 7,
						"State " +
						nextState.getStateNumber() +
						    " is not terminal.");
					// Reassigning the array here is why the synchronized block's lock object is
					// not the array left afterwards.
					nextStateArray =
				            nextState.getNextState();

					currentState = nextState;

					log.println(this, 7,
					    "nextStates = ");
					for (int ii = 0;
					    ii < nextStateArray.length;
					    ii++) {
					    log.println(this, 7,
						"  " + nextStateArray[ii]);
					}

				    } else {
					log.println(this, 7,
						"State " +
						nextState.getStateNumber() +
						" is terminal.");
					nextStateArray = new int[0];
				    }

				} catch (NoSuchStateException nssee) {
				    log.printStackTrace(this, 4,
							nssee);
				    log.println(this, 4,
						"StateMachine.run: State " + 
						nextState.getStateNumber() +
						" indicated a next state but" + 
						" could not produce one.");
				    // An empty array with endReached false makes the loop poll again until another
				    // event arrives.
				    nextStateArray = new int[0];
				}

			    } else { // endReached is true (terminal state done)
				log.println(this, 4,
				    "StateMachine.run: State " + 
				    nextState.getStateNumber() +
				    " indicated a next state but the" + 
				    " terminal state has completed." );
				nextStateArray = new int[0];
			    }
			} //end if
		    }
		} // end while

		log.println(this, 7,
			    "StateMachine is officially done.");

	    } catch (Error e) {
		String errmsg =
		    new String("StateMachine.start(): " +
			       e.getMessage());
		log.printStackTrace(this, 4, e);
		throw new FailedStateException(errmsg);
	    }
	} finally {
	    if (!nested) {
		setDone();
	    }
	}
    } // End of start()

    //------------------------------------------------------------
    // getActionResult(stateNo)
    //------------------------------------------------------------
    // Returns the action result of the given state.
    //------------------------------------------------------------
    public Object getActionResult(int stateNo) throws NoSuchStateException,
                                                      NoResultException {
	// Only the upper bound is checked; a negative number throws ArrayIndexOutOfBoundsException.
	if (stateNo >= stateTable.length) {
	    throw new NoSuchStateException("No such state.");
	}

	return stateTable[stateNo].getActionResult();
    }

    //------------------------------------------------------------
    // isNextStateProcessed(stateNo)
    //------------------------------------------------------------
    // Tells whether the next states of the given state have been
    // started.
    //------------------------------------------------------------
    public boolean isNextStateProcessed(int stateNo)
                                        throws NoSuchStateException {

	if (stateNo >= stateTable.length) {
	    throw new NoSuchStateException("No such state.");
	}

	return stateTable[stateNo].isNextStateProcessed();
    }

    /**
     * A number outside the table is logged and treated as done, so it never blocks the result.
     */
    public synchronized boolean allDone(int[] stateNumbers) {
	for (int i = 0; i < stateNumbers.length; i++) {
	    try {
		if (!isNextStateProcessed(stateNumbers[i])) {
		    return false;
		}
	    } catch (NoSuchStateException nsse) {
		log.println(this, 4,
			    "StateMachine.allDone: State " +
			    stateNumbers[i] +
			    " doesn't exist.");
	    }
	}
	return true;
    }

    //------------------------------------------------------------
    // getStateResult(stateNo)
    //------------------------------------------------------------
    // Returns the state state of the given state.
    //------------------------------------------------------------
    public int getStateResult(int stateNo) throws NoSuchStateException {
	if (stateNo >= stateTable.length) {
	    throw new NoSuchStateException("No such state.");
	}

	return stateTable[stateNo].getStateState();
    }

    //------------------------------------------------------------
    // Event processing
    //------------------------------------------------------------

    public synchronized void processNextState(NextStateEvent e) {
	nextStateEvents.push(e);
	((State)e.getSource()).removeFailedStateListener(this);
	((State)e.getSource()).removeNextStateListener(this);
    }

    public synchronized void processFailedState(FailedStateEvent e) {
	failedStateEvents.push(e);
	((State)e.getSource()).removeFailedStateListener(this);
	((State)e.getSource()).removeNextStateListener(this);
    }
} // End of class StateMachine
