package com.sun.patchpro.util;

/**
 * A question answered by picking one of several choices. The answer is kept as
 * one int per choice, 0 for not picked; {@link QuestionList} allows several.
 */
public class QuestionMultiChoice extends Question {

    /** The choices, in the order they are shown. */
    protected String[] choices;

    /** One entry per choice: 0 when not picked, non-zero when picked. */
    protected int[] selections;

    private int defaultSelection;

    /**
     * @param question the question shown to the user
     * @param choices the choices, in the order they are shown
     * @param defaultSelection index of the choice picked beforehand, or -1 for none
     */
    public QuestionMultiChoice(String question, String[] choices, int defaultSelection) {
        super(question);
        this.choices = choices;
        this.defaultSelection = defaultSelection;
        initializeSelections();
    }

    public String[] getChoices() {
        return choices;
    }

    /**
     * Goes back to the default answer: nothing picked except the default choice,
     * if there is one.
     */
    public void initializeSelections() {
        selections = new int[choices.length];
        if (defaultSelection >= 0 && defaultSelection < choices.length) {
            selections[defaultSelection] = 1;
        }
    }

    /**
     * Picks the choice at <code>index</code> (0-based) in place of the one picked
     * before.
     *
     * @exception ArrayIndexOutOfBoundsException if there is no such choice
     */
    public void setSelection(int index) throws ArrayIndexOutOfBoundsException {
        if (index < 0 || index >= selections.length) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        for (int i = 0; i < selections.length; i++) {
            selections[i] = 0;
        }
        selections[index] = 1;
    }

    /**
     * @return the entry of choice <code>index</code>, 0 when not picked
     * @exception ArrayIndexOutOfBoundsException if there is no such choice
     */
    public int getSelection(int index) throws ArrayIndexOutOfBoundsException {
        return selections[index];
    }

    /**
     * @return one entry per choice, 0 when not picked
     */
    public int[] getSelections() {
        return selections;
    }

    /**
     * @return how many choices are picked
     */
    public int getTotalSelections() {
        int total = 0;
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] != 0) {
                total++;
            }
        }
        return total;
    }
}
