/*
 * Records on the server that the user opened one document. getInputServiceParameter builds the
 * request from the register code and the document's id, and onServiceFinished keeps nothing from
 * the answer.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEDocument;

import org.json.JSONObject;

/** Tells the server that the user opened a document. */
public class DEDocumentRecordView extends DEServiceCaller {

    private final DEDocument document;

    public DEDocumentRecordView(Activity activity, DEDocument document) {
        super(activity, "responsible", "recordDocumentView");
        this.document = document;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();
        result.put("registerCode", getRegisterCode());
        result.put("idDocument", document.getIdDocument());
        return result;
    }

    /**
     * Empty, so no local state changes on a success or a failure.
     */
    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
