package com.sun.patchpro.util;

/**
 * Delays a State's action until the conditions it waits for are met.
 */
public interface StateSynchronizer {

    /**
     * Blocks until the State may run its action.
     */
    public void synchronize(StateMachine machine);
}
