package com.sun.patchpro.util;

/**
 * A question answered with yes (true) or no (false). The answer is false until
 * it is set.
 */
public class QuestionTrueFalse extends Question {

    private boolean answer = false;

    public QuestionTrueFalse(String question) {
        super(question);
    }

    public boolean isAQuestionTrueFalse() {
        return true;
    }

    public boolean getAnswer() {
        return answer;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }
}
