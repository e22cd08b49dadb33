/*
 * Sends the start of a trip to the trip service script under the gateway base address. The trip is
 * named by the id DELogin holds for the activity, and the answer is not used.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

/** Tells the server that the trip just stored has started. */
public class DEGeoLocationStartTrip extends DEServiceCaller {

    public DEGeoLocationStartTrip(Activity activity) {
        super(activity, "tripService", "startTrip");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/tripService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // The trip id is read when the parameters are built, not at construction, so a trip stored
        // after this object was made is still the one sent.
        return new JSONObject().put("registerCode", getRegisterCode()).put("idTrip", DELogin.getTripId(activity));
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
