package com.zalrato.parents.models;

/** The typed answer of a question. */
public class DESurveyAnswer {

    private String answer = "";

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
