/*
 * Runs a Cordova web view and relays native events into the page. While resumed, it registers
 * itself as the messaging service's current receiver. The data of each push, and an arrival
 * message returned by a started screen, is wrapped as a kept plug-in result on the callback the
 * page registered; without that callback nothing is sent. Service callers report back here: a
 * downloaded school image is saved, and a started trip is handed to the bridge plug-in.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.parents.controlers.DEGeoLocationStartTrip;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.cordovaPlugins.DEEmbedUI5Bridge;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEPushCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Hosts the school's UI5 pages: the page named by the extra "initialView" (main, dataMaintain,
 * reportCard, studentTasks, presenceJustification, consentForm, sophiaFinancial), under the web
 * address getDomainUrl. The pages reach native screens through DEEmbedUI5Bridge; pushes and the
 * arriving screen's answer reach the page through the callback it registered.
 */
public class DEEmbedUI5 extends CordovaActivity implements DEPushCallback, DEServiceCaller.ServiceCallback {

    /**
     * Set by the page through setNotificationCallBackContext and null until then; sendToPage drops
     * messages while it is null.
     */
    private CallbackContext notificationCallBackContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Gives DEFileManager this activity as its context before any page runs.
            DEFileManager.setContext(this);
            String initialView = getIntent().getStringExtra("initialView");
            // A missing extra opens the main page; for example initialView "reportCard" loads
            // getDomainUrl() + "index.html#/reportCard".
            loadUrl(getDomainUrl() + "index.html#/" + (initialView != null ? initialView : "main"));
        } catch (Exception e) {
            // Errors here are only reported; no dialog is shown.
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
        }
    }

    /** Where the UI5 pages are served: beside the gateway's services. */
    public String getDomainUrl() {
        return DEConnectionManager.getBaseGatewayAddress() + "ui5/";
    }

    public void setNotificationCallBackContext(CallbackContext notificationCallBackContext) {
        this.notificationCallBackContext = notificationCallBackContext;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the resumed screen receives pushes through onPushNotification.
        DEMessagingService.currentReceiver = this;
    }

    @Override
    protected void onPause() {
        // The receiver is cleared only if it still points here, so a screen that resumed in
        // between keeps its registration.
        if (DEMessagingService.currentReceiver == this)
            DEMessagingService.currentReceiver = null;
        super.onPause();
    }

    @Override
    public void onPushNotification(RemoteMessage message) {
        // Every data key of the push becomes a property of the JSON sent to the page.
        sendToPage(new JSONObject(message.getData()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Forwards only an OK result for request code 10 that carries an arrivalMessage extra,
            // as DEArrivingView returns; any other result is ignored.
            if (requestCode == 10 && resultCode == RESULT_OK && intent != null && intent.hasExtra("arrivalMessage"))
                sendToPage(new JSONObject().put("arrivalMessage", intent.getStringExtra("arrivalMessage")));
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onActivityResult", e).doReportBug();
        }
    }

    private void sendToPage(JSONObject message) {
        if (notificationCallBackContext == null)
            return;
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        // Keeping the callback lets the same page callback receive later messages instead of
        // ending after its first result.
        result.setKeepCallback(true);
        notificationCallBackContext.sendPluginResult(result);
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
    }

    /** The school image the plug-in downloads is stored; a started trip goes back to the plug-in. */
    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        // A failed image download is neither stored nor forwarded, and caller types other than
        // these two are ignored; the bridge is found by the plug-in name "DEEmbedUI5Bridge" and
        // cast to it.
        if (caller instanceof DEServiceCallerURLImageGet && caller.getServiceResponse().isResponseOk())
            DESchoolImageHelper.saveImage(((DEServiceCallerURLImageGet) caller).getImage());
        else if (caller instanceof DEGeoLocationStartTrip)
            ((DEEmbedUI5Bridge) appView.getPluginManager().getPlugin("DEEmbedUI5Bridge")).onServiceFinish(caller);
    }
}
