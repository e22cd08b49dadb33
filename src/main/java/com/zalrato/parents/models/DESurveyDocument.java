/*
 * Holds one survey parsed from a JSON object, with its questions, and turns the family's answers
 * back into JSON. load fills the fields and builds each DESurveyQuestion with a reference back to
 * this document, so each question can ask it whether answering is still allowed. validate and
 * getAnswersJSON then walk that same question list in the order the server sent it. The attachment
 * image is keyed by the document id, so load must run before putInImageView.
 */
package com.zalrato.parents.models;

import android.content.Context;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A survey or authorization the family answers in the timeline, with an optional PDF attached. */
public class DESurveyDocument {

    private long idSurveyDocument;
    private String type = "";
    private String title = "";
    private String description = "";
    private String attachmentURL = "";
    private String attachmentThumbnailURL = "";
    private String dueDate = "";
    private boolean answerPosted;
    private final ArrayList<DESurveyQuestion> questions = new ArrayList<>();
    /**
     * Its prefix and media id are set only in load; until then the image is not tied to this
     * survey.
     */
    private final DEImage attachmentImage = new DEImage();

    public void load(JSONObject json) throws JSONException {
        JSONSafe safe = new JSONSafe(json);
        // Read with optLong on the raw object rather than through JSONSafe, so a missing id gives
        // 0.
        idSurveyDocument = json.optLong("idSurveyDocument");
        type = safe.getString("type");
        title = safe.getString("title");
        description = safe.getString("description");
        attachmentURL = safe.getString("attachmentURL");
        attachmentThumbnailURL = safe.getString("attachmentThumbnailURL");
        dueDate = safe.getString("dueDate");
        answerPosted = safe.getBoolean("isAnswerPosted");
        attachmentImage.setPrefix("DESurveyAttachment");
        attachmentImage.setIdMedia(idSurveyDocument);
        // Questions are appended to the existing list in array order, and the list is not cleared
        // first.
        JSONArray list = safe.getJSONArray("questions");
        for (int i = 0; i < list.length(); i++) {
            DESurveyQuestion question = new DESurveyQuestion(this);
            question.load(list.getJSONObject(i));
            questions.add(question);
        }
    }

    public long getIdSurveyDocument() {
        return idSurveyDocument;
    }

    /** "survey" or "authorization". */
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAttachmentURL() {
        return attachmentURL;
    }

    public void putInImageView(ImageView imageView) {
        DEPost.putImage(attachmentImage, imageView, attachmentThumbnailURL);
    }

    public ArrayList<DESurveyQuestion> getQuestions() {
        return questions;
    }

    public boolean isAnswerPosted() {
        return answerPosted;
    }

    public void setAnswerPosted(boolean answerPosted) {
        this.answerPosted = answerPosted;
    }

    /** Past its last day (dueDate, when there is one). */
    public boolean isOverdue() {
        // An empty dueDate is never overdue; otherwise the string forms of the due date and of
        // today are compared lexicographically, and overdue means the due date sorts strictly
        // before, so equal strings are not overdue.
        return !dueDate.isEmpty() && new DEDate(dueDate).toString().compareTo(new DEDate().toString()) < 0;
    }

    /**
     * Checks in priority order: a posted answer wins even past the due date, then overdue, then
     * the due date shown with DEDate's format, and pending only when there is no due date.
     */
    public String getStatusText(Context context) {
        if (answerPosted)
            return context.getString(R.string.survey_status_answered);
        if (isOverdue())
            return context.getString(R.string.survey_status_overdue);
        if (!dueDate.isEmpty())
            return context.getString(R.string.survey_status_until, new DEDate(dueDate).getDateFormat());
        return context.getString(R.string.survey_status_pending);
    }

    /** True when every required question has an answer. */
    public boolean validate() {
        // An empty question list validates as true, and optional questions are never checked.
        for (DESurveyQuestion question : questions) {
            if (question.isRequired() && !question.isAnswered())
                return false;
        }
        return true;
    }

    /** [{idSurveyQuestion, idSurveyOption}] for option questions, [{idSurveyQuestion, answer}] for the others. */
    public JSONArray getAnswersJSON() throws JSONException {
        JSONArray answers = new JSONArray();
        for (DESurveyQuestion question : questions) {
            // Each question yields one object, answered or not, so the array has as many entries
            // as there are questions.
            JSONObject answer = new JSONObject().put("idSurveyQuestion", question.getIdSurveyQuestion());
            if (question.isOption()) {
                for (DESurveyOption option : question.getOptions()) {
                    // If several options are selected, as the loaded flags may allow, put
                    // overwrites and the last in list order is sent; with none selected the object
                    // holds only idSurveyQuestion.
                    if (option.getSelected())
                        answer.put("idSurveyOption", option.getIdSurveyOption());
                }
            } else {
                // The text is sent untrimmed, while isAnswered judges the trimmed text.
                answer.put("answer", question.getAnswer().getAnswer());
            }
            answers.put(answer);
        }
        return answers;
    }
}
