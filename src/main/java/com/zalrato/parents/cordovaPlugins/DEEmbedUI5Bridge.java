/*
 * Lets the web page shown in the DEEmbedUI5 activity drive native Android behaviour through
 * Cordova. On initialize it copies the activity's domain URL into DEConnectionManager, loads the
 * JWT and writes a JWT cookie value into the page's localStorage. execute maps action names to
 * private handlers, which start or finish activities, call backend services, or answer through the
 * Cordova callback. handleMainMenuData stores the menu state, may download the school image,
 * decides whether to show the review popup, and then reconciles trip tracking through
 * doNavigationResume. The geoLocationStartTrip field is shared between initialize,
 * doNavigationResume and onServiceFinish.
 */
package com.zalrato.parents.cordovaPlugins;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DEButton;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEGeoLocationStartTrip;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.controlers.DEServiceGenericParents;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.location.DELocation;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEArrivingView;
import com.zalrato.parents.views.DECalendarViewNew;
import com.zalrato.parents.views.DECamerasView;
import com.zalrato.parents.views.DEDocumentsView;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DELoginEmailView;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DEMarketView;
import com.zalrato.parents.views.DEMedicineListView;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DEPreferenceView;
import com.zalrato.parents.views.DETimelineView;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the service callback interface so service callers can report to the plugin; of its
 * three methods only onServiceFinish does any work.
 */
public class DEEmbedUI5Bridge extends CordovaPlugin implements DEServiceCaller.ServiceCallback {
    /**
     * Created once in initialize and run by doNavigationResume to start a trip; onServiceFinish
     * replaces it with the finished caller it receives.
     */
    private DEGeoLocationStartTrip geoLocationStartTrip;

    /**
     * The context is cast to DEEmbedUI5, so this plugin can only be hosted by that activity; any
     * other host fails here with a ClassCastException.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        DEEmbedUI5 activity = (DEEmbedUI5) webView.getContext();
        // Assigned through the class name, so the domain URL is shared by every user of
        // DEConnectionManager, not kept per plugin instance.
        DEConnectionManager.WEB_VIEW_ADDRESS = activity.getDomainUrl();
        DEConnectionManager.retrieveJWT(activity);
        updateLocalStorageJWTFromCookies(webView);
        // The null check keeps an existing start-trip caller if initialize runs again on the same
        // plugin instance.
        if (geoLocationStartTrip == null) {
            geoLocationStartTrip = new DEGeoLocationStartTrip(activity);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "openMarketPlace":
                openMarketPlace();
                break;
            case "goBack":
                goBack();
                break;
            case "openUrl":
                openUrl((String) args.get(0));
                break;
            case "goToAcceptConsentForm":
                goToAcceptConsentForm();
                break;
            case "goToLogOut":
                goToLogOut();
                break;
            case "switchToSchool":
                switchToSchool((JSONObject) args.get(0));
                break;
            case "goToNativeView":
                // The second argument is optional; when it is absent, null is passed and
                // goToNativeView skips loading menu data and the theme check.
                goToNativeView(args.get(0).toString(), args.length() > 1 ? (JSONObject) args.get(1) : null);
                break;
            case "handleMainMenuData":
                handleMainMenuData((JSONObject) args.get(0));
                break;
            case "registerNotificationReceiver":
                // The callback is kept open by the handler so the activity can push later results
                // through it.
                registerNotificationReceiver(callbackContext);
                break;
            case "openNotificationChannelByName":
                openNotificationChannelByName(args.get(0).toString());
                break;
            case "getLoginData":
                getLoginData(callbackContext);
                break;
            case "getSafeArea":
                getSafeArea(callbackContext);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Starts the marketplace on top of the current activity, which is not finished, so back
     * returns to the web view.
     */
    private void openMarketPlace() {
        Activity activity = (Activity) webView.getContext();
        Intent intent = new Intent(activity, DEMarketView.class);
        activity.startActivity(intent);
    }

    /**
     * Sends the chosen schemaName to the switchSchool method of the login email service; on a
     * successful reply it stores the new school's flags, posts a confirmation and restarts the
     * main menu. A missing schemaName or any other exception is swallowed, so the page gets no
     * sign that nothing happened.
     */
    private void switchToSchool(JSONObject jsonParameters) {
        Activity activity = (Activity) webView.getContext();
        try {
            String schemaName = jsonParameters.getString("schemaName");
            DEServiceGenericParents switchSchoolService = new DEServiceGenericParents(activity) {
                @Override
                public void fillServiceParameters() throws JSONException {
                    serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                    serviceClassName = "loginEmailService";
                    serviceMethodName = "switchSchool";
                    serviceParameters = new JSONObject();
                    serviceParameters.put("schemaName", schemaName);
                }


                @Override
                public void onServiceFinished(DEServiceResponse response, JSONObject jsonData) throws Exception {
                    // The parent's handling runs first, before this override reads the response.
                    super.onServiceFinished(response, jsonData);
                    DELogin login = new DELogin();
                    login.setServiceResponse(response);

                    // On a failed response nothing else happens here beyond the parent's handling;
                    // the current activity stays open.
                    if (response.isResponseOk()) {
                        JSONSafe jsonDataDE = new JSONSafe(jsonData.getJSONObject("data"));
                        if (jsonDataDE.has("registerCode")) {
                            login.setRegisterCode(jsonDataDE.getString("registerCode"));
                        }

                        setRegisterCode("deprecated");
                        DEUserPreferences.setRegisterCode(activity, "deprecated");
                        DEUserPreferences.setNoCommit(activity, false);

                        // Each flag from the reply's data object is stored through DELogin against
                        // the activity, so later screens read the values of the school just
                        // switched to.
                        DELogin.setSplashTextEnabled(activity, jsonDataDE.getBoolean("isSplashTextEnabled"));
                        DELogin.setTimelineEnabled(activity, jsonDataDE.getBoolean("isTimelineEnabled"));
                        DELogin.setArrivingEnabled(activity, jsonDataDE.getBoolean("isArrivingAtSchoolEnabled"));
                        DELogin.setFinancialMuralFeed(activity, jsonDataDE.getBoolean("financialMuralFeed"));
                        DELogin.setIsMultipleLogin(activity, jsonDataDE.getBoolean("isMultipleLogin"));
                        DELogin.setSchemaName(activity, jsonDataDE.getString("schemaName"));
                        DELogin.setIdSchemaMapping(activity, jsonDataDE.getInt("idSchema"));

                        // The confirmation is built from the same data object and posted before
                        // the main menu is started.
                        login.setConfirmation(new DEConfirmation(jsonDataDE));
                        login.getConfirmation().doPost(activity);

                        // The main menu is started and this activity finished, so the new school's
                        // menu replaces the web view in the task.
                        Intent intent = new Intent();
                        DEMainMenu.buildMainMenuIntent(activity, intent);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }


                // Left empty because all handling of a successful reply happens in
                // onServiceFinished above.
                @Override
                public void onResponseOk(JSONObject jsonData) throws Exception {

                }
            };
            // Only starts the call; the stored flags and navigation happen later in
            // onServiceFinished.
            switchSchoolService.doExecute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the contact list with fixed send flags instead of the menu-derived ones used by
     * goToNativeView, and finishes the web view so back does not return to it.
     */
    private void openNotificationChannelByName(String channelName) {
        DEEmbedUI5 context = (DEEmbedUI5) webView.getContext();
        Intent intent = new Intent(context, DENotificationContactListView.class);
        intent.putExtra("isStudentLogin", false);
        intent.putExtra("enable.send", true);
        intent.putExtra("enable.send.audio", true);
        intent.putExtra("notification.send.student", true);
        intent.putExtra("openChannelByName", channelName);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * Hands the callback to the activity and answers at once with an empty OK; keepCallback tells
     * Cordova not to discard the callback, so the activity can send more results through it later.
     */
    private void registerNotificationReceiver(CallbackContext callbackContext) {
        DEEmbedUI5 context = (DEEmbedUI5) webView.getContext();
        context.setNotificationCallBackContext(callbackContext);
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * onBackPressed is posted to the UI thread because it touches the activity's views and back
     * stack.
     */
    private void goBack() {
        final Activity activity = (Activity) webView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Builds the three-button review dialog. Each button writes reviewPopUpOption before
     * dismissing, so the dismiss listener only acts when the dialog is closed without a button.
     * Yes asks Google Play for the in-app review flow and falls back to the store page if that
     * request fails.
     */
    private Dialog getReviewDialog() {
        Activity activity = (Activity) webView.getContext();
        ReviewManager manager = ReviewManagerFactory.create(activity);

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.view_review_app);
        dialog.setTitle(R.string.review_popup_title);

        DEButton yesButton = dialog.findViewById(R.id.reviewYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "never" is written before the review flow is requested, so the popup does not
                // return whatever the outcome of that flow.
                DEUserPreferences.setString(activity, "reviewPopUpOption", "never");
                dialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                ReviewInfo reviewInfo = task.getResult();
                                Task<Void> playTask = manager.launchReviewFlow(activity, reviewInfo);
                                // The listener is empty, so whether the user actually left a
                                // review is never recorded.
                                playTask.addOnCompleteListener(task1 -> {
                                });
                            } else {
                                String url = "market://details?id=" + activity.getPackageName();
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        });
                    }
                });

            }
        });
        DEButton noButton = dialog.findViewById(R.id.reviewNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "later" with the count reset to 0 makes handleMainMenuData wait the full number
                // of menu loads before showing the popup again.
                DEUserPreferences.setString(activity, "reviewPopUpOption", "later");
                DEUserPreferences.setInt(activity, "reviewPopUpCount", 0);
                dialog.dismiss();
            }
        });
        DEButton neverButton = dialog.findViewById(R.id.reviewNever);
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DEUserPreferences.setString(activity, "reviewPopUpOption", "never");
                dialog.dismiss();
            }
        });

        // Runs after every dismissal, including those from the buttons; because each button writes
        // the option first, the empty check below is true only when the dialog was closed with
        // back or a touch outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String option = DEUserPreferences.getString(activity, "reviewPopUpOption");
                // An empty or missing option means the dialog was shown for the first time and
                // closed with no choice; 48 is below the threshold of 50 in handleMainMenuData, so
                // the count reaches 49 on the next load and 50 on the one after.
                if (option == null || option.isEmpty()) {
                    DEUserPreferences.setString(activity, "reviewPopUpOption", "later");
                    DEUserPreferences.setInt(activity, "reviewPopUpCount", 48); // Popup is shown again on the second next menu load
                }

            }
        });

        return dialog;
    }

    /**
     * Any URI the page sends is handed to the system with ACTION_VIEW, which picks the handling
     * app by scheme.
     */
    private void openUrl(String url) {
        Activity activity = (Activity) webView.getContext();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Reconciles the server's trip flag with the locally stored one. Server active and local
     * active: location updates are started again. Server active and local inactive: the server's
     * trip id is stored and the start-trip service is run. Server inactive and local active: the
     * trip id is set to 0 and location updates are ended. Both inactive: nothing is done.
     */
    private void doNavigationResume(DEMenuUpdates updates) throws Exception {
        Activity context = (Activity) webView.getContext();
        if (updates.isActiveTrip()) {
            Boolean isTripActive = DELogin.isTripActive(context);

            if (isTripActive) {
                DELocation deLocation = new DELocation(context, context);
                deLocation.start();
            } else {
                DELogin.setTripId(context, updates.getIdTrip());
                // Starting location updates after this call is handled in onServiceFinish when it
                // receives a DEGeoLocationStartTrip.
                geoLocationStartTrip.doExecute();
            }
        } else {
            if (DELogin.isTripActive(context)) {
                DELogin.setTripId(context, 0);
                DELocation deLocation = new DELocation(context, context);
                deLocation.end();
            }
        }
    }

    /**
     * Null data is ignored. Every step runs inside one try, so any exception, such as a missing
     * isPopupShown key, which makes getBoolean throw, is printed and the remaining steps,
     * including doNavigationResume, are skipped.
     */
    private void handleMainMenuData(JSONObject data) throws JSONException {
        if (null != data) {
            try {
                Activity activity = (Activity) webView.getContext();
                DEMenuUpdates menuUpdates = new DEMenuUpdates();
                menuUpdates.load(data);

                DEDatabaseParents db = new DEDatabaseParents(activity);

                // The image is fetched again when the stored image number differs from the menu's
                // or the image file is gone, but only if the menu provides a media URL; the new
                // number is stored as soon as doExecute returns.
                if (!db.getImageNo().equals(menuUpdates.getIdSchoolImage()) || !DESchoolImageHelper.imageFileExists()) {
                    if (!menuUpdates.getSchoolMediaURL().isEmpty()) {
                        DEImage image = new DEImage();
                        image.setIdMedia(1);
                        DEServiceCallerURLImageGet deServiceCallerGetImage = new DEServiceCallerURLImageGet(activity, image, menuUpdates.getSchoolMediaURL());
                        deServiceCallerGetImage.doExecute();
                        db.setImageNo(menuUpdates.getIdSchoolImage());
                    }
                }

                // Stored as JSON text under MENU_UPDATES; getLoginData later returns this string
                // to the page as dataMaintain.
                DEUserPreferences.setString(activity, "MENU_UPDATES", menuUpdates.save().toString());
                menuUpdates.setAndroidAlarms(webView.getContext());
                // The review popup is considered only when the page reports that no popup was
                // shown and the menu data has review enabled.
                Boolean isPopupShown = data.getBoolean("isPopupShown");
                if (!isPopupShown && menuUpdates.isReviewEnabled()) {
                    String option = DEUserPreferences.getString(activity, "reviewPopUpOption");
                    // Cordova calls execute off the UI thread, so the popup is built and shown on it.
                    if (option == null || option.isEmpty()) {
                        activity.runOnUiThread(() -> {
                            Dialog dialog = getReviewDialog();
                            dialog.show();
                        });
                    } else {
                        // Only "later" advances the counter; "never" or any other stored value
                        // leaves the popup off for good.
                        if (option.equals("later")) {
                            int counter = DEUserPreferences.getInt(activity, "reviewPopUpCount");
                            counter += 1;
                            // The counter starts again from 0 when the dialog is shown, so closing
                            // it with back, like the "No" button, waits the full count. Starting
                            // from 0, the popup returns on the 50th menu load.
                            if (counter >= 50) { // number of menu loads before the popup is shown again
                                DEUserPreferences.setInt(activity, "reviewPopUpCount", 0);
                                activity.runOnUiThread(() -> {
                                    Dialog dialog = getReviewDialog();
                                    dialog.show();
                                });
                            } else {
                                DEUserPreferences.setInt(activity, "reviewPopUpCount", counter);
                            }
                        }
                    }
                }
                // Runs last, after the menu data has been stored and the popup handled.
                doNavigationResume(menuUpdates);

            } catch (Exception error) {
                error.printStackTrace();
            }

        }
    }

    /**
     * Opens the native screen named by the page. When parameters are given they are loaded into
     * menu data, the layout theme is stored, and a theme without "elegant" restarts the main menu
     * and finishes this activity; the switch still runs afterwards and may start another screen.
     * Without parameters the extras come from an unloaded DEMenuUpdates. An unknown name leaves
     * the intent null, so no screen is started.
     */
    private void goToNativeView(String nativeView, JSONObject parameters) throws JSONException {
        Activity activity = (Activity) webView.getContext();
        Intent it = null;
        int requestCode = 0;

        DEMenuUpdates menuUpdates = new DEMenuUpdates();
        if (parameters != null) {
            menuUpdates.load(parameters);
            String layoutTheme = menuUpdates.getLayoutTheme();
            DELogin.setLayoutTheme(activity, layoutTheme);

            // A null theme is stored but causes no redirect to the main menu.
            if (layoutTheme != null && !layoutTheme.contains("elegant")) {
                Intent intent = new Intent();
                DEMainMenu.buildMainMenuIntent(activity, intent);
                activity.finish();
                activity.startActivity(intent);
            }
        }

        switch (nativeView) {
            // The web view is finished so the initial view replaces it instead of stacking on top
            // of it.
            case "initialView":
                it = new Intent(activity, DEInitialView.class);
                activity.finish();
                break;
            case "mural":
                it = new Intent(activity, DETimelineView.class);
                it.putExtra("enable.publish", menuUpdates.isEnablePublishTimeline());

                if (parameters != null) {
                    // The post filter is passed only when the page sent filterPostTypes.
                    if (parameters.has("filterPostTypes")) {
                        it.putExtra("filter.posts", parameters.getString("filterPostTypes"));
                    }
                }
                break;
            case "cameras":
                it = new Intent(activity, DECamerasView.class);
                break;
            case "notifications":
                it = new Intent(activity, DENotificationContactListView.class);
                it.putExtra("isStudentLogin", menuUpdates.isStudentLogin());
                it.putExtra("enable.send", menuUpdates.isEnableSendNotification());
                it.putExtra("enable.send.audio", menuUpdates.isEnableSendAudio());
                it.putExtra("notification.send.student", menuUpdates.isEnableNotificationSendStudent());
                break;
            case "settings":
                it = new Intent(activity, DEPreferenceView.class);
                break;
            case "medicines":
                it = new Intent(activity, DEMedicineListView.class);
                it.putExtra("enable.maintain", menuUpdates.isEnableMaintainMedicines());
                it.putExtra("guidelines.enable", menuUpdates.isEnableMedicineGuidelines());
                it.putExtra("guidelines.title", menuUpdates.getMedicineGuidelinesTitle());
                it.putExtra("guidelines.mediaUrl", menuUpdates.getMedicineGuidelinesUrl());
                it.putExtra("guidelines.fileName", menuUpdates.getMedicineGuidelinesFileName());
                break;
            case "documents":
                it = new Intent(activity, DEDocumentsView.class);
                break;
            case "arriving":
                it = new Intent(activity, DEArrivingView.class);
                // A request code above 0 makes the screen start for a result, which comes back to
                // the host activity with code 10; arriving is the only case that sets one.
                requestCode = 10;
                break;
            case "calendar":
            case "NewCalendarMobile":
                it = new Intent(activity, DECalendarViewNew.class);
                break;
            case "loginEmail":
                it = new Intent(activity, DELoginEmailView.class);
                // Logging in again by email first deletes the stored school image and resets the
                // school data in the database.
                DESchoolImageHelper.deleteImage();

                DEDatabaseParents db = new DEDatabaseParents(activity);

                db.doResetImage();
                db.doResetSchool();

                it.putExtra(DEMainMenu.KEY_RESET_REGISTER_CODE, true);
                // The same intent, carrying the reset-register-code flag, is both set as this
                // activity's result and started below as the login screen.
                activity.setResult(Activity.RESULT_OK, it);
                // Clears the stored user preferences through DEUserPreferences.clear before
                // finishing.
                DEUserPreferences.clear(activity);
                activity.finish();
                break;
        }

        if (it != null) {
            if (requestCode > 0) {
                activity.startActivityForResult(it, requestCode);
            } else {
                activity.startActivity(it);
            }
        }
    }

    /**
     * finishAffinity closes this activity and every activity below it in the task that shares its
     * affinity.
     */
    private void goToLogOut() {
        Activity activity = (Activity) webView.getContext();
        activity.finishAffinity();
    }

    /**
     * Returns RESULT_OK with no data to the activity that started this one, and finishes.
     */
    private void goToAcceptConsentForm() {
        Activity activity = (Activity) webView.getContext();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }


    /**
     * Answers the page with the register code, gateway address, layout theme, menu type, stored
     * menu data and the school list. The tab filters depend on the build flavor: FLAVOR_REDEDALTRO
     * hides the inbox and content tabs, while every other flavor shows all four.
     */
    private void getLoginData(CallbackContext callbackContext) throws JSONException {
        JSONObject jsonDataLogin = new JSONObject();
        Context context = webView.getContext();

        jsonDataLogin.put("registerCode", DEUserPreferences.getRegisterCode(context));
        jsonDataLogin.put("gatewayAddress", DEConnectionManager.getBaseGatewayAddress());

        JSONObject tabFilters = new JSONObject();
        if (BuildConfig.FLAVOR.equals(DEWhiteLabelFactory.FLAVOR_REDEDALTRO)) {
            tabFilters.put("showInbox", false);
            tabFilters.put("showActivity", true);
            tabFilters.put("showContent", false);
            tabFilters.put("showClassroom", true);
        } else {
            tabFilters.put("showInbox", true);
            tabFilters.put("showActivity", true);
            tabFilters.put("showContent", true);
            tabFilters.put("showClassroom", true);
        }

        jsonDataLogin.put("layoutTheme", DELogin.getLayoutTheme(context));
        jsonDataLogin.put("isUI5Menu", DEMainMenu.isUI5Menu);
        jsonDataLogin.put("studentTasksTabFilters", tabFilters);
        // dataMaintain is the JSON text saved by handleMainMenuData, not a parsed object, so the
        // page has to parse it itself.
        jsonDataLogin.put("dataMaintain", DEUserPreferences.getString(this.webView.getContext(), "MENU_UPDATES"));

        JSONArray schools = DEUserPreferences.getSchools(context);
        jsonDataLogin.put("schools", schools);

        callbackContext.success(jsonDataLogin);
    }

    // Executes JavaScript in the given web view on the UI thread
    public void executeJavaScript(String jsCode, CordovaWebView webView) {
        // The plugin's own web view is used only to reach the activity; the script runs in the
        // view passed in, and a null view makes the call do nothing.
        Activity activity = (Activity) this.webView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != webView) {
                    webView.getEngine().evaluateJavascript(jsCode, null);
                }
            }
        });
    }

    /**
     * Looks up the cookies stored for the gateway address and copies the first DEPARENTS_JWT value
     * into localStorage. When there is no cookie or no such entry, localStorage is left as it was.
     */
    private void updateLocalStorageJWTFromCookies(CordovaWebView webView) {
        String baseUrl = DEConnectionManager.getBaseGatewayAddress();
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        String cookies = cookieManager.getCookie(baseUrl);
        String jwt = null;
        if (cookies != null) {
            // CookieManager returns all cookies for the URL as one string of name=value pairs
            // joined by "; ".
            String[] cookieArray = cookies.split("; ");
            for (String cookie : cookieArray) {
                if (cookie.startsWith("DEPARENTS_JWT=")) {
                    jwt = cookie.substring("DEPARENTS_JWT=".length());
                    break;
                }
            }
        }
        if (jwt != null) {
            // JSONObject.quote turns the value into a quoted, escaped JavaScript string, so quotes
            // or backslashes in the token cannot break the script.
            String script = "localStorage.setItem('DEPARENTS_JWT', " + JSONObject.quote(jwt) + ");";
            executeJavaScript(script, webView);
        }
    }

    /**
     * Reports the status bar and navigation bar heights in density-independent units. For example,
     * a status bar of 72 px at density 3.0 gives 72 / 3.0 = 24. Any exception is swallowed, so the
     * page's callback then gets no answer.
     */
    private void getSafeArea(CallbackContext callbackContext) {
        try {
            DEEmbedUI5 activity=(DEEmbedUI5)webView.getContext();
            Window window = activity.getWindow();
            View decorView = window.getDecorView();

            int statusBarHeight = 0;
            // getIdentifier returns 0 when the platform has no such dimension, which leaves that
            // height at 0.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                final float scale = activity.getResources().getDisplayMetrics().density;
                statusBarHeight =
                        (int) (activity.getResources().getDimensionPixelSize(resourceId)
                              / scale);
            }
            int bottomNavHeight = 0;
            resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                final float scale = activity.getResources().getDisplayMetrics().density;
                bottomNavHeight = (int) (activity.getResources().getDimensionPixelSize(resourceId) / scale);
            }
            JSONObject data = new JSONObject();
            data.put("safeAreaTop", statusBarHeight);
            data.put("safeAreaBottom", bottomNavHeight);
            callbackContext.success(data);
        } catch (Exception ex) { }
    }

    // Implementation of DEServiceCaller.ServiceCallback interface methods
    @Override
    public void onServiceStart(DEServiceCaller serviceCaller) {
    }

    /**
     * Acts only when the finished caller is a DEGeoLocationStartTrip: it keeps that caller in the
     * field and starts location updates; a failure to start is rethrown unchecked, so it reaches
     * the caller.
     */
    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller) {
    if (serviceCaller instanceof DEGeoLocationStartTrip) {
            DEEmbedUI5 activity = (DEEmbedUI5) webView.getContext();
            geoLocationStartTrip = (DEGeoLocationStartTrip) serviceCaller;
            try {
                // Initialize location updates
                DELocation deLocation = new DELocation(activity, activity);
                deLocation.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Cancellation is ignored; no state is changed when a service is cancelled.
     */
    @Override
    public void onServiceCancel(DEServiceCaller serviceCaller) {
    }
}
