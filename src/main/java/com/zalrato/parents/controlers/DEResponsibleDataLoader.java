/*
 * Calls getResponsible and loads the answer's data into the one DEResponsible created with the
 * loader. getResponsible returns that same object before and after the answer; a failed answer
 * leaves it in its initial state.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEResponsible;

import org.json.JSONObject;

/** Loads the logged-in responsible's registration data. */
public class DEResponsibleDataLoader extends DEServiceCaller {

    private final DEResponsible responsible = new DEResponsible();

    public DEResponsibleDataLoader(Activity activity) {
        super(activity, "responsible", "getResponsible");
    }

    public DEResponsible getResponsible() {
        return responsible;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // Only an ok answer is loaded.
        if (response.isResponseOk())
            responsible.load(json.getJSONObject("data"));
    }
}
