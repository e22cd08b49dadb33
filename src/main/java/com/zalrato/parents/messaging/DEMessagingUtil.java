/*
 * Checks that Google Play services are usable and registers the device's Firebase push token with
 * the school server. generateToken fetches the token asynchronously and, once it arrives, hands it
 * to sendToken. sendToken posts it with the register code and platform through a
 * DEServiceGenericParents call. The caller's listener then hears the outcome of the token request
 * itself, not of the upload.
 */
package com.zalrato.parents.messaging;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.parents.controlers.DEServiceGenericParents;

import org.json.JSONException;
import org.json.JSONObject;

/** Google Play services and the device's push token. */
public class DEMessagingUtil {

    /** Whether pushes can arrive; when Play services can be fixed, the user is asked to. */
    public static boolean checkPlayServicesAvailability(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        // The error dialog appears only for a failure the user can resolve; the method still
        // returns false in that case, so the caller has to check again after the user acts.
        if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result))
            availability.getErrorDialog(activity, result, 9000).show();
        return result == ConnectionResult.SUCCESS;
    }

    /** Asks Firebase for the push token and gives it to the server; then tells the callback, if any. */
    public static void generateToken(Activity activity, OnCompleteListener<String> callback) {
        try {
            // The try only covers starting the request; the listener runs later, outside it.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful())
                    sendToken(activity, task.getResult());
                // The callback runs on success and on failure alike, after the upload has been
                // started, so it learns nothing about whether the server accepted the token.
                if (callback != null)
                    callback.onComplete(task);
            });
        } catch (Exception e) {
            new DEBug("DEMessagingUtil", "generateToken", e).doReportBug();
        }
    }

    static void sendToken(Activity activity, String token) {
        new DEServiceGenericParents(activity) {
            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/notificationService.php";
                serviceClassName = "notificationService";
                serviceMethodName = "setPushToken";
                // getRegisterCode is inherited from DEServiceGenericParents, since DEMessagingUtil
                // declares none.
                serviceParameters.put("registerCode", getRegisterCode());
                serviceParameters.put("token", token);
                serviceParameters.put("platform", "android");
            }

            // The server's reply is ignored; nothing is stored or reported on success.
            @Override
            public void onResponseOk(JSONObject json) {
            }
        }.doExecute();
    }
}
