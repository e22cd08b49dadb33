/*
 * Holds one choice of an option question and keeps the choice single by clearing its siblings
 * through the owning question's option list.
 */
package com.zalrato.parents.models;

/** One option of a question; choosing it clears the others. */
public class DESurveyOption {

    private final DESurveyQuestion question;
    private final long idSurveyOption;
    private final String option;
    private final int sortField;
    private boolean selected;

    DESurveyOption(DESurveyQuestion question, long idSurveyOption, String option, int sortField, boolean selected) {
        this.question = question;
        this.idSurveyOption = idSurveyOption;
        this.option = option;
        this.sortField = sortField;
        this.selected = selected;
    }

    public long getIdSurveyOption() {
        return idSurveyOption;
    }

    public String getOption() {
        return option;
    }

    public int getSortField() {
        return sortField;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Walks every option of the owning question and sets selected to true only on this same
     * instance, so only this option stays selected.
     */
    public void selectMe() {
        for (DESurveyOption other : question.getOptions())
            other.selected = other == this;
    }
}
