package com.sun.patchpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The state machine under PatchProStateMachine: states run in the order of their next states,
 * side by side where several follow one, a synchronized state waits for its inputs, and a failed
 * state ends the run with the message that points to the log.
 */
public class StateMachineTest {

    /**
     * a and b run side by side, so the list is shared between threads.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    /** An action that records its name and ends with the given state result. */
    private StateAction action(final String name, final int status) {
        return new StateAction() {
            public Object run(StateMachine machine, State state) {
                ran.add(name);
                if (status == State.FAILED) {
                    state.setException(new Exception(name + " failed"));
                }
                return name;
            }
            public int actionStatus() {
                return status;
            }
        };
    }

    /**
     * begin, then a and b side by side, then join, then done; like hostNDetectorsReady, join
     * waits until a and b have completed and the machine has started the states after both.
     */
    private StateMachine machine(final int statusOfBegin) {
        // Next-state numbers are positions in this array: 1 and 2 are a and b, 3 is join, 4 is
        // done.
        return new StateMachine() {
            protected State[] buildStateTable() throws MalformedStateException {
                StateSynchronizer bothDone = new StateSynchronizer() {
                    public void synchronize(StateMachine m) {
                        try {
                            // join is released only when both a and b have COMPLETED and allDone
                            // reports them both.
                            while (m.getStateResult(1) != State.COMPLETED || m.getStateResult(2) != State.COMPLETED
                                   || !m.allDone(new int[] {1, 2})) {
                                Thread.sleep(20);
                            }
                        } catch (Exception e) {
                            throw new Error(e);
                        }
                    }
                };
                return new State[] {
                    new State(this, true, action("begin", statusOfBegin), new int[] {1, 2}),
                    new State(this, false, action("a", State.COMPLETED), new int[] {3}),
                    new State(this, false, action("b", State.COMPLETED), new int[] {3}),
                    new State(this, false, action("join", State.COMPLETED), bothDone, new int[] {4}),
                    new State(this, false, action("done", State.COMPLETED)) };
            }
        };
    }

    @Test
    public void statesRunInTheOrderOfTheirNextStates() throws Exception {
        machine(State.COMPLETED).start();
        // Five entries means join ran once, although both a and b name it as their next state.
        assertEquals(5, ran.size());
        assertEquals("begin", ran.get(0));
        // The order of a and b is not fixed; each only has to come before join.
        assertTrue(ran.toString(), ran.indexOf("join") > ran.indexOf("a") && ran.indexOf("join") > ran.indexOf("b"));
        assertEquals("done", ran.get(4));
    }

    @Test
    public void failedStateEndsTheRunWithTheLogMessage() throws Exception {
        try {
            // begin fails, so neither a nor b is started.
            machine(State.FAILED).start();
            fail("no FailedStateException; ran " + ran);
        } catch (FailedStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Problem detected. Refer to the log"));
        }
        assertEquals(Collections.singletonList("begin"), ran);
    }

    @Test
    public void aMachineStartsAgainAfterItsTableFailedToBuild() throws Exception {
        // A one-element array serves as a flag the anonymous class can change.
        final boolean[] malformed = { true };
        StateMachine m = new StateMachine() {
            protected State[] buildStateTable() throws MalformedStateException {
                // Only the first build of the table fails. start builds the table again on each
                // call, so a second start can succeed.
                if (malformed[0]) {
                    malformed[0] = false;
                    throw new MalformedStateException("no table");
                }
                return new State[] {
                    new State(this, true, action("begin", State.COMPLETED), new int[] {1}),
                    new State(this, false, action("done", State.COMPLETED)) };
            }
        };
        try {
            m.start();
            fail("the table was built");
        } catch (MalformedStateException e) {
        }
        m.start();
        // The failed start ran no state, so the list holds the second run's states only.
        assertEquals(java.util.Arrays.asList("begin", "done"), ran);
    }
}
