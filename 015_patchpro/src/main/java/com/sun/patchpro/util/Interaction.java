package com.sun.patchpro.util;

/**
 * One item that an interactive detector shows the user: a plain message that
 * asks for nothing. The question kinds extend it.
 *
 * @see InteractionSet
 * @see Question
 */
public class Interaction {

    private String message;

    /**
     * @param message the text shown to the user
     */
    public Interaction(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return whether this interaction waits for an answer; false for a plain message
     */
    public boolean isAQuestion() {
        return false;
    }

    public String toString() {
        return message;
    }
}
