package com.sun.patchpro.util;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The interactions of one interactive detector, in the order they are shown,
 * with a cursor: a renderer walks them with {@link #hasMoreInteractions} and
 * {@link #nextInteraction}, and the detector calls {@link #reset} before reading
 * the answers.
 */
public class InteractionSet {

    private Vector interactions = new Vector();
    private int next = 0;

    /** How the detector wants the set presented: 0 a confirmation page, 1 a selection. */
    private int presentationType;

    /**
     * @param presentationType how the set is meant to be presented
     */
    public InteractionSet(int presentationType) {
        this.presentationType = presentationType;
    }

    /**
     * Adds an interaction at the end of the set.
     */
    public void addInteraction(Interaction interaction) {
        interactions.addElement(interaction);
    }

    /**
     * @return whether {@link #nextInteraction} has one more to give
     */
    public boolean hasMoreInteractions() {
        return next < interactions.size();
    }

    /**
     * @return the interaction at the cursor, moving the cursor on
     * @exception NoSuchElementException when all have been given
     */
    public Interaction nextInteraction() throws NoSuchElementException {
        if (!hasMoreInteractions()) {
            throw new NoSuchElementException("No more interactions in this set.");
        }
        return (Interaction) interactions.elementAt(next++);
    }

    /**
     * Moves the cursor back to the first interaction.
     */
    public void reset() {
        next = 0;
    }
}
