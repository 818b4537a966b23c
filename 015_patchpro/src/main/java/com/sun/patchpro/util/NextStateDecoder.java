package com.sun.patchpro.util;

/**
 * Chooses the next states of a State at run time.
 */
public interface NextStateDecoder {

    /**
     * @return the numbers of the states to run next
     */
    public int[] getNextState(StateMachine machine);
}
