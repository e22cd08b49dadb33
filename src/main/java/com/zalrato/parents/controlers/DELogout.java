/*
 * Calls the logout method of the login service, and only when the server answers OK does it wipe
 * the stored login and the JWT. clearLoginParameters is static, so other code can clear the same
 * state without a server call.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.content.Context;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

/** Ends the session on the server and forgets the stored login. */
public class DELogout extends DEServiceCaller {

    public DELogout(Activity activity) {
        super(activity, "loginEmailService", "logout");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
    }

    public static void clearLoginParameters(Context context) {
        DELogin.clear(context);
        // The JWT is overwritten with an empty string rather than removed.
        DEConnectionManager.setJWT(context, "");
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // On a failed answer the local login stays, so the user remains signed in on this device.
        if (response.isResponseOk())
            clearLoginParameters(activity);
    }
}
