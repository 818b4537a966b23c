package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A State object is a Runnable class that provides a consistent represention 
 *  of the failure or success of the associated action. This class by itself
 * provides no functionality other than providing a model and a just isolated
 * pieces of a finite state model. The script and
 * the invidual parts of a step (install, download, and so on) use this class
 * also. 
 *
 * A State object goes through several stages
 * in its lifecycle:
 * <ol>
 * <li> The object begins in the initialized state. It can be
 * reserved with <code>reserveState()</code> before it is run.
 * <li> After a call to <code>run()</code>, 
 * if present, the class <code>StateSynchronizer</code> is run, 
 * then the <code>StateAction</code>, and 
 * then, if nothing has gone wrong, each listener receives a
 * <code>processNextState()</code> event.
 * <li> If a <code>Throwable</code> 
 * is thrown at any time during the <code>run()</code>, 
 * then each listener receives a 
 * <code>processFailedState()</code> event and the State undergoes
 * a state transition to reflect this. The actual Throwable 
 * is stored locally to the object and made available to other objects.
 * The State stops processing at this point.
 * <li> This class dispatches the appropriate next State.

 * </ol>
 *
 *
 */

public class State implements Runnable {

	/**
	 * In this state, the State is ready to be run.
	 */
	public static final int INITIALIZED = 0;

	/**
	 * In this state, the State has been run and is waiting for a result.
	 */
	public static final int RUNNING = 1;

	/**
	 * This indicates that the State has completed normally and has a
	 * valid result.
	 */
	public static final int COMPLETED = 2;

	/**
	 * This indicates that the State has failed and may have
	 * a valid result.
	 */
	public static final int FAILED = 3;

	/**
	 * This indicates that the State we are transitioning to is inappropriate
	 * and can't be run.
	 */
	public static final int INAPPROPRIATE = 4;

	/**
	 * This indicates that there is no State.
	 */
	public static final int NOSTATE = -1;

	/**
	 * Indicate whether or not the State is an entry point.
	 * True if this State represents an entry point into the statemachine.
	 * Should be final.
	 */
	private boolean entryPoint = false;

	/**
	 * Is termination State?
	 */
	private boolean terminal = false;

	/**
	 * This is a list of listeners that attend to State transition success
	 */
	private Vector nextStateListeners = new Vector();

	/**
	 * This is a listener that attends to a failed State transition
	 */
	private Vector failedStateListeners = new Vector();

	/* The throwable that this State generates. */
	private Throwable stateThrowable = null;

	/* Result of the State. */
	private Object actionResult;

	/* The current State State . */
	private int stateState;

	/** For calling the action event back. */
	private StateMachine machine;

	/** State number. */
	private int stateNumber;

	/** Has the next State been processed yet? */
	private boolean nextStateProcessed = false;

	/** For setting synchronizations as we run. */
	private StateSynchronizer synchronizer;
 
	/** The next State objects decoder. */
	private NextStateDecoder nextStateDecoder;

	/**
	 * The proposed next_state, if there is no non-deterministic decoder.
	 */
	private int[] nextState = new int[0];

	private StateAction action;
	private PatchProLog log = PatchProLog.getInstance();


	/**
	 * This constructor is not meant to be public.
	 * A program calling this class should use
	 * one of the public constructors.
	 * The public constructor chain ends here.
	 *
	 * Once the constructor has been called, verify that the states
	 * work and then initialize the state.
	 *
	 * @param isEntry true if this State is an
	 * entry point in the scenario, false otherwise.
	 * @param sa the State action that this State performs.
	 * @param sync the wait object that this State waits for.
   	 * @param decoder the next state decoder that creates the next
	 * State is the next state depends on properties of this state
	 * (nondeterminstic). Set this to null if you use the next state array
	 * below.
	 * @param next_state an array of ints that indicates the next state.
	 * Set this to null if you use a decoder above.
	 * Either decoder or next_state should be set to null.
	 */
	protected State(StateMachine machine, boolean isEntry, StateAction sa,
	   StateSynchronizer sync, NextStateDecoder decoder, int[] next_state) {

		this.machine = machine;
		this.entryPoint = isEntry;
		this.action = sa;
		this.synchronizer = sync;
		this.nextStateDecoder = decoder;
		this.nextState = next_state;
		// The check runs before initialize, so a misconfigured state fails at construction, before
		// any listener can attach.
		verifyState();
		initialize();
	}

 	public State(StateMachine machine, boolean isEntry, StateAction sa,   
	   int[] next_state) {
		this(machine, isEntry, sa, null, null, next_state);
	}

	public State(StateMachine machine, boolean isEntry, StateAction sa,   
	   NextStateDecoder decoder) {  
		this(machine, isEntry, sa, null, decoder, null);
	}
 
	public State(StateMachine machine, boolean isEntry, StateAction sa,  
	   StateSynchronizer sync, int[] next_state) {
		this(machine, isEntry, sa, sync, null, next_state);
	}

 	public State(StateMachine machine, boolean isEntry, StateAction sa,  
	   StateSynchronizer sync, NextStateDecoder decoder) {
		this(machine, isEntry, sa, sync, decoder, null);
	}


	public State(StateMachine machine, boolean isEntry, StateAction sa) {
		this(machine, isEntry, sa, null, null, null);
		// The terminal constructor has neither a next-state array nor a decoder; hasFixedNextState
		// is true and nextState is null.
		this.terminal = true;
	}


	/**
	 * Send out a MalformedStateException if the State tries both
	 * a fixed and a decoded path.
	 */
	private void verifyState() {
		
		// A non-empty array together with a decoder is rejected; an empty array with a decoder is
		// allowed.
		if ((nextState != null) && (nextState.length > 0) && (nextStateDecoder != null)) {
			throw (new MalformedStateException("State.verifyState: " +
			  "Both static and dynamic next state not permitted."));
		}
	}	

	/**
	 * Sets the initial values of the state objects fields.
	 */
	public void initialize() {
		actionResult = null;
		setStateState(INITIALIZED);
		stateThrowable = null;
		nextStateProcessed = false;
		log.println(this,7,"State: initialized.");
	}

	/**
	 * Stores the number (sort of a name) of this State.
	 * this should be done only by the statemachine,
	 * when the State is being added to the statemachine
	 * @param number the number of this State.
	 */
	public void setStateNumber(int number) {
			this.stateNumber = number;
			log.println(this,7,"State: State number is "+number);
	}

	/**
	 * Used by the StateMachine class to indicate to this class
	 * that the next state that the State returned has been processed.
	 */
	synchronized public void setNextStateProcessed(boolean myBoolean) {
		this.nextStateProcessed = myBoolean;
	}

	/**
	 * See <code>setNextStateProcessed</code>.
	 */
	public boolean isNextStateProcessed() {
		return (this.nextStateProcessed);
	}


	/**
	 * Gets the number (sort of a name) of this State.
	 * @return the State number
	 */
	public int getStateNumber() {
			return (stateNumber);
	}


	/**
	* This is the Runnable that triggers this logic.
	* Wait if there is a synchronizer, then
	* run the actions. Sadly, no method exists to verify
	* that the actions returned had no errors. One would have
	* to test that the return class was appropriate (Boolean)
	* and its value (false?). If an action wanted to signal a problem,
	* it would have to throw an exception that ended up in throwable.
	*/
	public void run() {

		log.println(this,7,"State: run() begins");
			// This overwrites RUNNING set by reserveState; run() itself does not check the
			// reservation.
			setStateState(RUNNING);
			try {
				if (isSynchronized()) {
					log.println(this,7,
					"State: beginning synchronizer");
					synchronizer.synchronize(machine);
				}
				log.println(this,7,"State: beginning action");
				// The action's own status becomes the state; a completed action must report
				// COMPLETED for getActionResult to return its result.
				actionResult = action.run(machine, this);
				setStateState(action.actionStatus());

				// A FAILED status is turned into an exception so it takes the same path as a
				// thrown error to the failure listeners.
				if (getStateState() == FAILED) {
				log.println(this,7,"State "+stateNumber+	
				       " did not complete with "+getThrowable().getMessage());
					throw (new FailedStateException(
					  "State "+stateNumber+" did not complete.", getThrowable()));
				}

				if (!hasFixedNextState()) {
					// The decoder runs only after a successful action, so it can base its choice
					// on the machine's updated state.
					nextState = nextStateDecoder.getNextState(machine);
				}

			// If no error was picked up by processing, go and process the next
			// state.
				dispatchNextState(new NextStateEvent(this));
			}
			  catch (Throwable stateThr) {
				/* Pass through all errors (including mistaken ones) to whoever is at
				* the other end of the State machine listening.
				* If there is no listener, the thread quietly terminates.
				*/
				setThrowable(stateThr);
				setStateState(FAILED);
				dispatchFailedState(new FailedStateEvent(this));
			}
	}

	/**
	 * Is this State an entry point for the State machine?
	 * @return "true" if entry point
	 */
	public boolean isEntryPoint() {
		return (entryPoint);
	}

	/**
	 * Is this a terminal State?
	 * @return "true" if terminal
	 */
	public boolean isTerminal() {
		return (terminal);
	}

	/**
	 * Does this State synchronize?
	 * @return "true" if synchronized
	 */
	public boolean isSynchronized() {
		if (synchronizer ==  null) {
			return (false);
		} else {
			return true;
		}
	}

	/**
	 * Does this State have a fixed next State?
	 */
	public boolean hasFixedNextState() {
		if (nextStateDecoder == null) {
			return (true);
		} else {
			return false;
		}
	}


	/**
	 * Records the reason for the error.
	 * If it is already not null (set), as when there has been
	 * more than one error, it does not
	 * set the value thereafter.
	 * @param t the throwable object
	 */
	synchronized public void setThrowable(Throwable t) {
		// Only the first error is kept; later calls are ignored until initialize clears it.
		if (stateThrowable == null) {
			stateThrowable = t;
		}
	}


	/**
	* Retrieves the value of throwable. If there is no throwable, returns a
	* NoProblemException.
	* @return the Throwable
	*/
	synchronized public Throwable getThrowable() {
		if (stateThrowable != null) {
			return(stateThrowable);
		} else {
			return (new NoProblemException(
				"State.getThrowable(): State did not encounter a problem."));
		}

	}


	/**
	 * This gets the action returned due to the synchronizer and
	 * action operating.
	 * @return result Object with the results
	 * @throws NoResultException if the State has not completed
	 */
	public Object getActionResult() {
		// Results are handed out only after COMPLETED; a failed run's result is hidden behind
		// NoResultException.
		if (getStateState() == COMPLETED) {
			return(actionResult);
		} else {
			throw (new NoResultException(
				"State.getActionResult(): No valid result."));
		}
	}


	/******************************************************
	State State
	******************************************************/
	/**
	 * This sets the State state. Only the State or the StateMachine
	 * should be allowed to set the State state.
	 * @param ss the new int describing the State state
	 */
	private void setStateState(int ss) {
		this.stateState = ss;
	}


	/**
	 * Retrieve the current State state.
	 * @return the current State state
	 */
	public int getStateState() {
			return (this.stateState);
	}


	/**
	 * Reserve the State if it has not run before. See
	 * if it has already been reserved. If it has been reserved,
	 * in all likelihood it should not be run.
	 * @return false if the state has already been reserved
	 * for run and should not be rerun; true otherwise
	 */
	synchronized public boolean reserveState() {
		// Only RUNNING blocks a reservation; COMPLETED or FAILED states can be reserved and run
		// again.
		if (this.stateState == RUNNING) {
			log.println(this,7,"State: State cannot be reserved.");
			return false;
		} else {
			setStateState(RUNNING);
			log.println(this,7,"State: State is reserved.");
			return true;
		}
	}

	/**
	 * Retrieve the next State numbers. When called from
	 * a listener, these will be the next States.
	 * @throws NoSuchStateException if the State has not completed, failed
	 * or been found inappropriate, or if there is no next state.
	 * @return the next State numbers
	 */
	public int[] getNextState() throws NoSuchStateException{
		// A terminal state has a null nextState, so this always throws for it.
		if (((getStateState() == COMPLETED) || (getStateState() == FAILED) ||
		  (getStateState() == INAPPROPRIATE)) && (nextState != null)) {
			return (nextState);
		} else {
			throw (new NoSuchStateException("State.getNextState(): No valid next state."));
		}
	}



	/**
	 * The listener attends to the results (your next state (set)).
	 * This is usually implemented as an inner class by the
	 * object creating the State.
	 * @param l the listener
	 */
  	public void addNextStateListener(NextStateListener l) {
  			synchronized (this.nextStateListeners) {
  				nextStateListeners.addElement(l);
  			}
   	}

  	public void removeNextStateListener(NextStateListener l) {
  			synchronized (this.nextStateListeners) {
  				nextStateListeners.removeElement(l);
  			}
   	}


	public void addFailedStateListener(FailedStateListener l) {
		synchronized (this.failedStateListeners) {
				failedStateListeners.addElement(l);
		}
	}

	public void removeFailedStateListener(FailedStateListener l) {
		synchronized (this.failedStateListeners) {
				failedStateListeners.removeElement(l);
		}
	}



	private void dispatchNextState(NextStateEvent o) {
		// Vector.elements is not fail-fast, and listeners changed during dispatch may be skipped
		// or seen twice; this loop takes no lock on the list.
		Enumeration e = nextStateListeners.elements();

			while (e.hasMoreElements()) {
				NextStateListener l = (NextStateListener) e.nextElement();
				l.processNextState(o);
			}
	}

	private void dispatchFailedState(FailedStateEvent o) {
		Enumeration e = failedStateListeners.elements();

			while (e.hasMoreElements()) {
				FailedStateListener l = (FailedStateListener) e.nextElement();
				l.processFailedState(o);
			}
	}
 
	/**
	 * This provides a crude (and short) string describing
	 * what state the state machine is in.
	 * @return a string describing the State
	 */
	static public final String stateStateToString(int stateState) {

		String localString;

		switch (stateState) {
			case INITIALIZED:
				localString = new String("initialized");
				break;
			case RUNNING:
				localString = new String("running");
				break;
			case COMPLETED:
				localString = new String("completed");
				break;
			case FAILED:
				localString = new String("failed");
				break;

			// INAPPROPRIATE has no case and is reported as "not valid".
			default:
				localString = new String("not valid");
				break;
		}

		return (localString);
	}



	/**
	 * This dumps the State to the console.
	 */
	public void dumpState() {

		System.out.println("State is = " + this);
		System.out.println("State number is = " + this.stateNumber);
		System.out.println("State is entry point = " + this.entryPoint);
		System.out.println("State is synchronized = " + isSynchronized());
		System.out.println("State is terminal = " + this.terminal);
		System.out.println("State has fixed next state = " + this.hasFixedNextState());
		System.out.println("State state is = " + this.stateState + "(" +
			stateStateToString(this.stateState) + ")");

		if (this.hasFixedNextState()) {
			if (terminal != true) {
				System.out.print(" Next states: ");
				// A decoder state reports a fixed next state of false and prints none; a null
				// array with terminal false would throw here.
				for (int i = 0; i < this.nextState.length; i++) {
					System.out.print(this.nextState[i] + " ");
				}
			}
		}

		System.out.print("\n\n");

	}
}
