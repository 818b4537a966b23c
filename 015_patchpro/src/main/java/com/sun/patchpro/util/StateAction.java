package com.sun.patchpro.util;

/**
 * The work a State performs when it runs.
 */
public interface StateAction {

    /**
     * Performs the action.
     * @return the action's result
     */
    public Object run(StateMachine machine, State state);

    /**
     * @return the status of the action, one of the State status values
     */
    public int actionStatus();
}
