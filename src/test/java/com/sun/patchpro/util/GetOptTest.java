package com.sun.patchpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * GetOpt refuses a letter not in the option string, a missing mandatory argument and an
 * argument given to a letter that takes none; an optional argument may be left out.
 */
public class GetOptTest {

    /**
     * Here ':' after d marks a mandatory argument. c may be given without one, as the last case
     * below shows.
     */
    private static final String OPTIONS = "abc;d:ef";

    @Test
    public void optionErrors() throws Exception {
        assertError(new String[] { "-z" }, "Illegal Option -- z", 1);
        // d is the last word, so nothing follows it. The message differs from the next case, and
        // the index points past the end.
        assertError(new String[] { "-a", "-d" }, "Option requires an argument:d", 2);
        // The word after d starts with '-', so it is not taken as the argument.
        assertError(new String[] { "-d", "-a" }, "Option -- d requires an argument", 1);
        assertError(new String[] { "-ab" }, "Option -- a does not take an argument", 0);

        GetOpt go = new GetOpt(new String[] { "-c", "-dx", "file" }, OPTIONS);
        assertEquals('c', go.getNextOption());
        assertNull(go.getOptionArg());
        assertEquals('d', go.getNextOption());
        assertEquals("x", go.getOptionArg());
        // "file" is the first word that is not an option, so parsing stops at index 2.
        assertEquals(-1, go.getNextOption());
        assertEquals(2, go.getNextOptionIndex());
    }

    /** Reads options until GetOpt throws, and checks its message and where it stopped. */
    private static void assertError(String[] args, String message, int optind) {
        GetOpt go = new GetOpt(args, OPTIONS);
        try {
            while (go.getNextOption() != -1) {
            }
            fail("no error for " + String.join(" ", args));
        } catch (GetOptException e) {
            assertEquals(message, e.getMessage());
            assertEquals(optind, go.getNextOptionIndex());
        }
    }
}
