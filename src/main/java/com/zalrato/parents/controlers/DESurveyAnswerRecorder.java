/*
 * Sends saveAnswers with the survey's id and its answers JSON; an ok answer marks the survey as
 * answered. A failed answer leaves that flag unchanged, so the survey stays open for another try.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DESurveyDocument;

import org.json.JSONObject;

/** Sends the answers held in the survey; once saved, the survey is answered and closed. */
public class DESurveyAnswerRecorder extends DEServiceCaller {

    /**
     * Fixed at construction, so each survey needs its own recorder.
     */
    private final DESurveyDocument survey;

    public DESurveyAnswerRecorder(Activity activity, DESurveyDocument survey) {
        super(activity, "surveyService", "saveAnswers");
        this.survey = survey;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/surveyService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idSurveyDocument", survey.getIdSurveyDocument())
                .put("answers", survey.getAnswersJSON());
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (response.isResponseOk())
            survey.setAnswerPosted(true);
    }
}
