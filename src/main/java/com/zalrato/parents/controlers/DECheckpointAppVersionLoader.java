/*
 * Asks the settings service, as the public caller, for the current checkpoint app version and
 * turns the returned version string into an integer code. getInputServiceParameter supplies the
 * request body and onServiceFinished handles the reply. On success it stores the result in static
 * fields shared by every instance, then passes the code to the registered listener, so
 * setVersionCodeListener must be called before a successful reply is handled.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.content.Context;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.BuildConfig;

import org.json.JSONObject;

public class DECheckpointAppVersionLoader extends DEServiceCaller {

    public interface VersionCodeListener {
        void onVersionCodeLoaded(int versionCode, Context cx);
    }


    /**
     * Static, so the latest loaded value is visible through getCheckPointAppVersionCode on any
     * instance; it stays 0 until a reply succeeds.
     */
    public static int checkpointAppVersionCode;
    public static String checkpointAppVersion;

    private VersionCodeListener listener;

    public DECheckpointAppVersionLoader(Activity activity) {
        super(activity, "settingsService", "getCheckpointAppVersion");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/settingsService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        setRegisterCode("public");
        JSONObject result = new JSONObject();
        result.put("platform", "android");
        // True only when the application id contains "br.".
        result.put("isSmartSchoolApp", BuildConfig.APPLICATION_ID.contains("br."));

        return result;
    }

    public void setVersionCodeListener(VersionCodeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (response.isResponseOk()) {
            JSONObject data = json.getJSONObject("data");
            checkpointAppVersion = data.getString("appVersion");
            // Dots are stripped before parsing, so "4.3.14" becomes 4314; a version holding
            // anything other than digits and dots makes parseInt throw.
            checkpointAppVersionCode = Integer.parseInt(checkpointAppVersion.replace(".", ""));
            listener.onVersionCodeLoaded(checkpointAppVersionCode, this.activity);
        }
    }

    public int getCheckPointAppVersionCode()
    {
        return DECheckpointAppVersionLoader.checkpointAppVersionCode;
    }

}
