package com.sun.patchpro.util;

/**
 * A question answered by picking any number of the choices, for example the
 * devices attached to a host.
 */
public class QuestionList extends QuestionMultiChoice {

    /**
     * A list with nothing picked beforehand.
     */
    public QuestionList(String question, String[] choices) {
        this(question, choices, -1);
    }

    /**
     * @param defaultSelection index of the choice picked beforehand, or -1 for none
     */
    public QuestionList(String question, String[] choices, int defaultSelection) {
        super(question, choices, defaultSelection);
    }

    public boolean isAQuestionList() {
        return true;
    }

    /**
     * Picks the choice at <code>index</code> (0-based) in addition to those
     * picked before.
     *
     * @exception ArrayIndexOutOfBoundsException if there is no such choice
     */
    public void setSelection(int index) throws ArrayIndexOutOfBoundsException {
        selections[index] = 1;
    }
}
