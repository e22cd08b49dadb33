/*
 * Tests DEEmbedUI5, a Cordova activity that hosts the web UI, and its plug-in "DEEmbedUI5Bridge",
 * against the stub gateway loaded from "menu.json". open starts the activity with an "initialView"
 * extra and reaches its CordovaWebView through CordovaActivity's private appView field. call
 * invokes the bridge plug-in with JSON arguments and collects every PluginResult into results, and
 * answer parses the latest one. Each open adds its web view to pages so the @After hook can stop
 * every load. The tests cover the loaded URL and session cookie, data the page asks for, pushes,
 * native navigation, menu-data handling and simple actions.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.models.DELogin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DEEmbedUI5Test {

    @Rule
    public GatewayRule gateway = new GatewayRule("menu.json");

    private DEEmbedUI5 page;
    private CordovaWebView webView;
    /**
     * Results from every call pile up in order, and answer reads only the last one, so each check
     * must directly follow the call it is about.
     */
    private final List<PluginResult> results = new ArrayList<>();
    /**
     * Several tests open more than one page, so each web view is kept here for stopLoading to
     * reach.
     */
    private final List<CordovaWebView> pages = new ArrayList<>();

    /** No page loads here: each load's twenty-second timeout would show its error in a later test. */
    @After
    public void stopLoading() {
        shadowOf(Looper.getMainLooper()).idle();
        pages.forEach(CordovaWebView::stopLoading);
    }

    private DEEmbedUI5 open(String initialView) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEEmbedUI5.class).putExtra("initialView", initialView);
        ActivityController<DEEmbedUI5> controller = Robolectric.buildActivity(DEEmbedUI5.class, intent).setup();
        page = controller.get();
        // appView is declared on CordovaActivity rather than on DEEmbedUI5, so reflection looks it
        // up on that class and opens it with setAccessible.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(page);
        pages.add(webView);
        return page;
    }

    /** Calls the plug-in as the page does, and answers what it sent back. */
    private boolean call(String action, Object... args) throws Exception {
        CordovaPlugin bridge = webView.getPluginManager().getPlugin("DEEmbedUI5Bridge");
        // Overriding sendPluginResult keeps each result in results instead of handing it to the
        // web view, which keepCallback results depend on too.
        CallbackContext callback = new CallbackContext("test", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // The varargs become the JSON argument array the plug-in reads, and execute's boolean is
        // returned as it is, which the unknownAction check relies on.
        boolean known = bridge.execute(action, new JSONArray(args), callback);
        // Idling runs work the plug-in posted to the main thread, such as starting activities,
        // before the test inspects the outcome.
        shadowOf(page.getMainLooper()).idle();
        return known;
    }

    private JSONObject answer() throws Exception {
        // Each result carries its payload as a JSON string in getMessage, and it is parsed here
        // into an object.
        return new JSONObject(results.get(results.size() - 1).getMessage());
    }

    private String loadedUrl() {
        return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
    }

    @Test
    public void opensThePageOfItsInitialViewWithTheSession() throws Exception {
        DEConnectionManager.setJWT(RuntimeEnvironment.getApplication(), "jwt-123");
        // Every listed view must load ui5/index.html with the view name as its hash route; for
        // example "main" gives the base address plus "ui5/index.html#/main".
        for (String view : new String[]{"main", "dataMaintain", "reportCard", "studentTasks", "presenceJustification", "consentForm", "sophiaFinancial"}) {
            open(view);
            assertEquals(gateway.stub.baseAddress() + "ui5/index.html#/" + view, loadedUrl());
        }
        // page holds the last activity opened, and its domain URL must equal the static
        // WEB_VIEW_ADDRESS.
        assertEquals(page.getDomainUrl(), DEConnectionManager.WEB_VIEW_ADDRESS);
        // The JWT set before opening must reach the page as the cookie DEPARENTS_JWT for the
        // gateway's address.
        assertTrue(CookieManager.getInstance().getCookie(gateway.stub.baseAddress()).contains("DEPARENTS_JWT=jwt-123"));
    }

    @Test
    public void loginDataAndSafeArea() throws Exception {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), "FAM1");
        // The stored MENU_UPDATES JSON is expected back unchanged under "dataMaintain".
        DEUserPreferences.setString(RuntimeEnvironment.getApplication(), "MENU_UPDATES", "{\"isReviewEnabled\":true}");
        DELogin.setLayoutTheme(RuntimeEnvironment.getApplication(), "elegant");
        open("main");
        call("getLoginData");
        JSONObject data = answer();
        assertEquals("FAM1", data.getString("registerCode"));
        assertEquals(gateway.stub.baseAddress(), data.getString("gatewayAddress"));
        assertEquals("elegant", data.getString("layoutTheme"));
        // showInbox comes back true even though this test sets no filter preference.
        assertTrue(data.getJSONObject("studentTasksTabFilters").getBoolean("showInbox"));
        assertEquals("{\"isReviewEnabled\":true}", data.getString("dataMaintain"));
        // The fixture gives no schools, so the array is empty.
        assertEquals(0, data.getJSONArray("schools").length());

        call("getSafeArea");
        JSONObject area = answer();
        // Only the presence of both keys is checked, not their values.
        assertTrue(area.has("safeAreaTop") && area.has("safeAreaBottom"));
    }

    @Test
    public void pushesReachThePageThroughItsReceiver() throws Exception {
        open("main");
        call("registerNotificationReceiver");
        Bundle push = new Bundle();
        push.putString("command", "1");
        // The push goes straight to the receiver the page registered, and its data bundle reaches
        // the page unchanged.
        DEMessagingService.currentReceiver.onPushNotification(new RemoteMessage(push));
        assertEquals("1", answer().getString("command"));
        // keepCallback is set so the same callback stays open for later pushes.
        assertTrue(results.get(results.size() - 1).getKeepCallback());
    }

    @Test
    public void goToNativeViewOpensEachScreen() throws Exception {
        open("main");
        String[] views = {"mural", "cameras", "notifications", "settings", "medicines", "documents", "calendar"};
        Class<?>[] screens = {DETimelineView.class, DECamerasView.class, DENotificationContactListView.class, DEPreferenceView.class,
                DEMedicineListView.class, DEDocumentsView.class, DECalendarViewNew.class};
        for (int i = 0; i < views.length; i++) {
            call("goToNativeView", views[i]);
            // Each view name maps to the screen class at the same index; getNextStartedActivity
            // also removes the intent, so the next loop pass sees the next one.
            assertEquals(screens[i].getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
        // A second argument carries options: filterPostTypes and enablePublishTimeline turn into
        // the extras "filter.posts" and "enable.publish".
        call("goToNativeView", "mural", new JSONObject("{\"layoutTheme\":\"elegant\",\"enablePublishTimeline\":true,\"filterPostTypes\":\"4,13\"}"));
        Intent mural = shadowOf(page).getNextStartedActivity();
        assertEquals("4,13", mural.getStringExtra("filter.posts"));
        assertTrue(mural.getBooleanExtra("enable.publish", false));
        call("goToNativeView", "arriving");
        // "arriving" is started for a result, with request code 10.
        assertEquals(10, shadowOf(page).getNextStartedActivityForResult().requestCode);

        DEUserPreferences.setRegisterCode(page, "FAM1");
        // loginEmail clears the stored register code to empty, opens the login screen and finishes
        // this page.
        call("goToNativeView", "loginEmail");
        assertEquals(DELoginEmailView.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", DEUserPreferences.getRegisterCode(page));
        assertTrue(page.isFinishing());
    }

    @Test
    public void mainMenuDataIsStoredTheSchoolImageFetchedAndTheTripSynced() throws Exception {
        open("main");
        String base = gateway.stub.baseAddress();
        call("handleMainMenuData", new JSONObject("{\"isPopupShown\":false,\"isReviewEnabled\":true,\"idSchoolImage\":4,"
                + "\"schoolMediaURL\":\"" + base + "files/foto2.jpg\",\"isActiveTrip\":true,\"idTrip\":31}"));
        // The menu data is already stored under MENU_UPDATES when call returns, so it is checked
        // without waiting.
        assertTrue(DEUserPreferences.getString(page, "MENU_UPDATES").contains("\"idTrip\":31"));
        // The school image download and the startTrip call happen later, so the wait covers both
        // of them.
        waitUntil(() -> gateway.stub.calls().stream().anyMatch(c -> c.path.endsWith("foto2.jpg")) && !gateway.stub.calls("tripService", "startTrip").isEmpty());
        assertEquals(31L, gateway.stub.calls("tripService", "startTrip").get(0).parameters.get("idTrip"));
        // With review enabled and the popup not yet shown, a dialog is expected to be showing.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchSchoolChannelsAndSimpleActions() throws Exception {
        open("main");
        // Switching school sends schemaName to switchSchool, and once that is done the main menu
        // is opened again, which is why the test waits.
        call("switchToSchool", new JSONObject("{\"schemaName\":\"norte\"}"));
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(DEMainMenu.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("norte", gateway.stub.calls("loginEmailService", "switchSchool").get(0).parameters.get("schemaName"));

        // Reopening gives a fresh page and web view, so the calls that follow go to them.
        open("main");
        call("openNotificationChannelByName", "Documentação");
        assertEquals("Documentação", shadowOf(page).getNextStartedActivity().getStringExtra("openChannelByName"));
        call("openMarketPlace");
        assertEquals(DEMarketView.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        call("openUrl", "https://escola.example");
        assertEquals("https://escola.example", shadowOf(page).getNextStartedActivity().getDataString());
        // An action the plug-in does not know makes execute return false.
        assertFalse(call("unknownAction"));

        open("consentForm");
        call("goToAcceptConsentForm");
        // -1 is Activity.RESULT_OK: accepting the consent form sets that result and finishes the
        // page.
        assertEquals(-1, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        open("main");
        call("goToLogOut");
        assertTrue(page.isFinishing());
    }

    @Test
    public void mainMenuDataFromCordovasThreadShowsTheReviewPopupAndSyncsTheTrip() throws Exception {
        open("main");
        CordovaPlugin bridge = webView.getPluginManager().getPlugin("DEEmbedUI5Bridge");
        JSONArray args = new JSONArray().put(new JSONObject("{\"isPopupShown\":false,\"isReviewEnabled\":true,\"isActiveTrip\":true,\"idTrip\":32}"));
        // The plug-in is run on a thread other than the main one, with no callback, and the dialog
        // and trip call must still happen.
        Thread cordova = new Thread(() -> {
            try {
                bridge.execute("handleMainMenuData", args, null);
            } catch (Exception e) {
                // Rethrown unchecked because the lambda cannot throw checked exceptions; it
                // surfaces on the worker thread, so the test then fails at the wait rather than
                // here.
                throw new IllegalStateException(e);
            }
        });
        cordova.start();
        // join makes sure execute has returned before the test waits on its effects.
        cordova.join();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !gateway.stub.calls("tripService", "startTrip").isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(32L, gateway.stub.calls("tripService", "startTrip").get(0).parameters.get("idTrip"));
    }
}
