package com.sun.patchpro.util;

/**
 * An interaction that asks the user for an answer. The subclasses say which kind
 * of answer, and the renderers pick their view from it.
 */
public abstract class Question extends Interaction {

    /**
     * @param question the question shown to the user
     */
    protected Question(String question) {
        super(question);
    }

    public boolean isAQuestion() {
        return true;
    }

    /**
     * @return whether the answer is yes or no ({@link QuestionTrueFalse})
     */
    public boolean isAQuestionTrueFalse() {
        return false;
    }

    /**
     * @return whether the answer is any number of the choices ({@link QuestionList})
     */
    public boolean isAQuestionList() {
        return false;
    }
}
