package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call whose address, class, method and parameters the subclass fills in
 * fillServiceParameters; an ok answer goes to onResponseOk, an error to onResponseError.
 */
public abstract class DEServiceGenericParents extends DEServiceCaller {

    public DEServiceGenericParents(Activity activity) {
        super(activity, null, null);
    }

    public abstract void fillServiceParameters() throws JSONException;

    public abstract void onResponseOk(JSONObject json) throws Exception;

    public void onResponseError(DEServiceError error) {
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        fillServiceParameters();
        return serviceParameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (response.isResponseOk())
            onResponseOk(json);
        else
            onResponseError(response.getServiceError());
    }
}
