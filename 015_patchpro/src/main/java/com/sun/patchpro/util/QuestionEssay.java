package com.sun.patchpro.util;

/**
 * A question answered with free text. The answer is null until it is set.
 */
public class QuestionEssay extends Question {

    private String answer = null;

    public QuestionEssay(String question) {
        super(question);
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
