/*
 * Parses one survey question from JSON and reports whether it is answered and whether it may still
 * be edited. It keeps either a typed DESurveyAnswer or a list of DESurveyOption, chosen by
 * questionType, and refers back to its DESurveyDocument for the posted and overdue state.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A question: options to choose from, or a typed answer. */
public class DESurveyQuestion {

    private final DESurveyDocument survey;
    private long idSurveyQuestion;
    private String questionText = "";
    private int sortField;
    private boolean option;
    private boolean required;
    private final ArrayList<DESurveyOption> options = new ArrayList<>();
    private final DESurveyAnswer answer = new DESurveyAnswer();

    DESurveyQuestion(DESurveyDocument survey) {
        this.survey = survey;
    }

    void load(JSONObject json) throws JSONException {
        JSONSafe safe = new JSONSafe(json);
        idSurveyQuestion = json.optLong("idSurveyQuestion");
        questionText = safe.getString("questionText");
        sortField = safe.getInt("sortField");
        // Any questionType other than the exact text "option" makes this a typed-answer question.
        option = safe.getString("questionType").equals("option");
        required = safe.getBoolean("required");
        // A stored answer is loaded even for option questions, although isAnswered and
        // getAnswersJSON never use it for them.
        answer.setAnswer(safe.getString("answer"));
        JSONArray list = safe.getJSONArray("options");
        for (int i = 0; i < list.length(); i++) {
            JSONSafe item = new JSONSafe(list.getJSONObject(i));
            // The id is read from the raw object with optLong, 0 when missing, while the other
            // fields go through JSONSafe; each option gets this question as its owner so selectMe
            // can reach its siblings.
            options.add(new DESurveyOption(this, list.getJSONObject(i).optLong("idSurveyOption"),
                    item.getString("option"), item.getInt("sortField"), item.getBoolean("selected")));
        }
    }

    public long getIdSurveyQuestion() {
        return idSurveyQuestion;
    }

    public String getQuestionText() {
        return questionText;
    }

    public int getSortField() {
        return sortField;
    }

    public boolean isOption() {
        return option;
    }

    public boolean isRequired() {
        return required;
    }

    /** Answerable until the answers are sent or the survey is over. */
    public boolean isEnabled() {
        // Read from the document on every call, so posting the answers or passing the due date
        // disables every question at once.
        return !survey.isAnswerPosted() && !survey.isOverdue();
    }

    public ArrayList<DESurveyOption> getOptions() {
        return options;
    }

    public DESurveyAnswer getAnswer() {
        return answer;
    }

    /**
     * A typed question counts as answered when its text has any non-blank character; an option
     * question counts when at least one option is selected, so an option question with no options
     * is never answered.
     */
    boolean isAnswered() {
        if (!option)
            return !answer.getAnswer().trim().isEmpty();
        for (DESurveyOption item : options) {
            if (item.getSelected())
                return true;
        }
        return false;
    }
}
