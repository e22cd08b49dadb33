package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call made for the logged-in responsible: the subclass fills the address, class, method and
 * parameters, and the responsible's register code is added. Only an ok answer is handed on.
 */
public abstract class DEServiceGenericResponsible extends DEServiceCaller {

    public DEServiceGenericResponsible(Activity activity) {
        super(activity, null, null);
    }

    public abstract void fillServiceParameters() throws JSONException;

    public abstract void onResponseOk(JSONObject json) throws Exception;

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        fillServiceParameters();
        if (!serviceParameters.has("registerCode"))
            serviceParameters.put("registerCode", getRegisterCode());
        return serviceParameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (response.isResponseOk())
            onResponseOk(json);
    }
}
