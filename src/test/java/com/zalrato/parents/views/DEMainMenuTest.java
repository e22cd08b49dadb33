/*
 * Robolectric tests for the parents' main menu, run against gateway answers taken from menu.json.
 * Most tests store a register code, build the menu with open or openDefault, wait for a condition,
 * and then check badges, tiles, popups, started intents and the calls the gateway recorded. Clicks
 * that start screens go through tap or next, which consume the started intent so the following
 * check sees the next one. The menu and controller fields hold the screen under test, and the
 * static white-label flavours and any location trip are shared across tests, so the @After method
 * resets them.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DEObservableIntent;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;
import com.zalrato.parents.location.DELocation;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;
import com.zalrato.parents.whitelabel.DEWhiteLabelRedeDaltro;

import gateway.GatewayStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DEMainMenuTest {

    /**
     * Answers come from menu.json; tests read gateway.stub.calls(service, method) to see the
     * parameters, cookie and register code that each request carried.
     */
    @Rule
    public GatewayRule gateway = new GatewayRule("menu.json");

    /**
     * Set by both open and openDefault; helpers such as tap and next act on whichever menu was
     * opened last.
     */
    private DEMainMenu menu;
    /**
     * Only openDefault sets this, so the tests that pause, resume or recreate the activity must
     * open the menu through openDefault.
     */
    private ActivityController<DEMainMenu> controller;

    /**
     * Runs after every test because the fields and trip state below are static or app-wide and
     * would otherwise carry into the next test in the same run.
     */
    @After
    public void restoreFlavoursAndTrip() {
        // Ends any trip that a test started through DELocation, for example the one the TRIP
        // register code brings up.
        new DELocation(RuntimeEnvironment.getApplication(), null).end();
        // Tests set a flavour to "geracao" to get that white label's behaviour; these lines put
        // back the names the factory normally compares against.
        DEWhiteLabelFactory.FLAVOR_REDEDALTRO = "rededaltro";
        DEWhiteLabelFactory.FLAVOR_FUNDAMENTAL = "fundamental";
    }

    /**
     * Builds the menu directly, without the start screen, so no intent extras are passed; callers
     * give () -> true when their next helper (alertTitled or next) does its own waiting.
     */
    private DEMainMenu open(String registerCode, BooleanSupplier loaded) {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), registerCode);
        // The permission is granted before setup() because the menu is created inside setup().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        menu = Robolectric.buildActivity(DEMainMenu.class).setup().get();
        waitUntil(loaded);
        return menu;
    }

    /** As the app opens it: the start screen loads the menu data, then opens the main menu. */
    private DEMainMenu openDefault() {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), "FAM1");
        DEInitialView start = Robolectric.buildActivity(DEInitialView.class).setup().get();
        // The start screen finishes its menu load and then starts the menu; this waits for that
        // start instead of sleeping.
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The menu is built from the exact intent the start screen produced, so whatever it passes
        // reaches the menu as it would in the app.
        controller = Robolectric.buildActivity(DEMainMenu.class, shadowOf(start).getNextStartedActivity()).setup();
        menu = controller.get();
        // These two views are the ones the tests rely on to show that the menu data from menu.json
        // has been applied.
        waitUntil(() -> menu.findViewById(R.id.notificationCenter).getVisibility() == View.VISIBLE
                && menu.findViewById(R.id.shortcut_change_login_3).getVisibility() == View.GONE);
        return menu;
    }

    /**
     * Clicks the view and takes the activity it started; that intent is handed back with result
     * code 0 (Activity.RESULT_CANCELED) and no data, so the menu runs its on-return code before
     * the test continues.
     */
    private Intent tap(int id) {
        menu.findViewById(id).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        shadowOf(menu).receiveResult(intent, 0, null);
        return intent;
    }

    /** The newest showing alert with that title: another screen's answer may show its own alert after it. */
    private static AlertDialog showingAlert(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end of the shown list so the newest matching alert wins; String.valueOf
        // turns a null title into "null", which no real title equals.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle())))
                return (AlertDialog) shown.get(i);
        return null;
    }

    /**
     * Waits until such an alert is showing, then looks it up again to return it; title is a string
     * resource id.
     */
    private AlertDialog alertTitled(int title) {
        waitUntil(() -> showingAlert(menu.getString(title)) != null);
        return showingAlert(menu.getString(title));
    }

    /**
     * peek is used for waiting and get for taking, so each call consumes one started intent and
     * the next call waits for a new one.
     */
    private Intent next() {
        waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void showsTilesBadgesShortcutsAndSchools() {
        // The expected badge counts, visible shortcuts and school name all come from menu.json.
        openDefault();
        assertEquals("3", ((TextView) menu.findViewById(R.id.notificationCenter)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.notificationTopLeft).getVisibility());
        assertEquals("2", ((TextView) menu.findViewById(R.id.notificationBottomRight)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.shortcut_reportcard).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.shortcut_cameras).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.shortcut_market).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.shortcut_presenceJustification).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.customShortcut1).getVisibility());
        assertEquals("Escola Geração Norte", ((TextView) menu.findViewById(R.id.shortcut_change_login_text_2)).getText().toString());
    }

    /** Robolectric draws no frames, and the pane slides a step on each one. */
    private void drawFrames() {
        // A 1x1 bitmap is enough: only the draw pass matters, since it is what advances the pane.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 50 frames with 20 ms of clock each lets the slide run for one simulated second.
        for (int i = 0; i < 50; i++) {
            menu.getWindow().getDecorView().draw(canvas);
            shadowOf(menu.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void theTilesFillTheScreenAndTheExtrasButtonRevealsTheShortcuts() {
        openDefault();
        ViewGroup panel = menu.findViewById(R.id.menu_panel);
        // The panel's first child is the shortcut pane and its second child is the tile area.
        View shortcuts = panel.getChildAt(0), tiles = panel.getChildAt(1);
        assertEquals(0, tiles.getLeft());
        assertEquals(panel.getWidth(), tiles.getWidth());
        assertEquals(48, menu.findViewById(R.id.imageExtras).getHeight());
        menu.findViewById(R.id.imageExtras).performClick();
        drawFrames();
        // Once opened, the tiles have moved right by exactly the shortcut pane's width.
        assertEquals(shortcuts.getRight(), tiles.getLeft());
        tap(R.id.settings);
        // Coming back from the settings screen through pause and resume must slide the tiles back
        // to the left edge.
        controller.pause().resume();
        drawFrames();
        assertEquals(0, tiles.getLeft());
    }

    @Test
    public void tilesAndShortcutsOpenTheirScreens() {
        openDefault();
        assertEquals(DETimelineView.class.getName(), tap(R.id.menuCenter).getComponent().getClassName());
        Intent messages = tap(R.id.menuTopLeft);
        assertEquals(DENotificationContactListView.class.getName(), messages.getComponent().getClassName());
        assertTrue(messages.getBooleanExtra("enable.send", false));
        assertEquals(DECalendarViewNew.class.getName(), tap(R.id.menuTopRight).getComponent().getClassName());
        assertEquals("reportCard", tap(R.id.menuBottomLeft).getStringExtra("initialView"));
        assertEquals(DEDocumentsView.class.getName(), tap(R.id.menuBottomRight).getComponent().getClassName());
        assertEquals("dataMaintain", tap(R.id.profile).getStringExtra("initialView"));
        assertEquals("studentTasks", tap(R.id.shortcut_class).getStringExtra("initialView"));
        assertEquals("4,13,1", tap(R.id.shortcut_school_news).getStringExtra("filter.posts"));
        assertEquals("7", tap(R.id.shortcut_meal).getStringExtra("filter.posts"));
        // The meal shortcut is tapped a second time here only to read a different extra from a
        // fresh intent.
        assertTrue(tap(R.id.shortcut_meal).getBooleanExtra("enable.publish", false));
        Intent health = tap(R.id.shortcut_medicines);
        assertEquals(DEHealthMenuView.class.getName(), health.getComponent().getClassName());
        assertTrue(health.getBooleanExtra("enable.checkin", false));
        // The two arrays are parallel: the shortcut at index i must open the screen class at the
        // same index, so any change goes into both at the same position.
        int[] shortcuts = {R.id.cars_shortcut, R.id.shortcut_arriving, R.id.settings, R.id.shortcut_cameras, R.id.shortcut_market, R.id.documents};
        Class<?>[] screens = {DECarListView.class, DEArrivingView.class, DEPreferenceView.class, DECamerasView.class, DEMarketView.class, DEDocumentsView.class};
        for (int i = 0; i < shortcuts.length; i++)
            assertEquals(screens[i].getName(), tap(shortcuts[i]).getComponent().getClassName());
    }

    @Test
    public void switchingSchoolStoresTheNewSessionAndRestarts() {
        // The session is stored before opening so the switchSchool request carries it as the
        // DEPARENTS_JWT cookie.
        DEConnectionManager.setJWT(RuntimeEnvironment.getApplication(), "geracao-session");
        openDefault();
        menu.findViewById(R.id.shortcut_change_login_2).performClick();
        Intent restart = next();
        assertEquals(DEInitialView.class.getName(), restart.getComponent().getClassName());
        GatewayStub.Call switchSchool = gateway.stub.calls("loginEmailService", "switchSchool").get(0);
        assertEquals("norte", switchSchool.parameters.get("schemaName"));
        assertEquals("DEPARENTS_JWT=geracao-session", switchSchool.cookie);
        // After the switch the menu stores the register code "deprecated", starts the start screen
        // and finishes itself.
        assertEquals("deprecated", DEUserPreferences.getRegisterCode(menu));
        assertTrue(menu.isFinishing());

        // The count is taken before the restart, so the call at index loads is the first menu load
        // made after the switch; its cookie shows the session from the switchSchool answer.
        int loads = gateway.stub.calls("menuService", "getMenuUpdates").size();
        Robolectric.buildActivity(DEInitialView.class, restart).setup();
        waitUntil(() -> gateway.stub.calls("menuService", "getMenuUpdates").size() > loads);
        GatewayStub.Call afterSwitch = gateway.stub.calls("menuService", "getMenuUpdates").get(loads);
        assertEquals("deprecated", afterSwitch.registerCode);
        assertEquals("DEPARENTS_JWT=norte-session", afterSwitch.cookie);
    }

    @Test
    public void mandatorySurveyConsentAndContactPopups() {
        // Each open call builds a fresh menu with another register code; the alert helpers wait
        // for the popup, so no load condition is needed.
        open("SURVEY", () -> true);
        alertTitled(R.string.survey_mandatory_popup_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent surveys = next();
        assertEquals("6", surveys.getStringExtra("filter.posts"));
        // The timeline is built from the intent the survey popup started, to check that filter "6"
        // reaches the server as FILTER_PENDING_SURVEYS.
        Robolectric.buildActivity(DETimelineView.class, surveys).setup();
        waitUntil(() -> !gateway.stub.calls("timelineService", "getPosts").isEmpty());
        assertEquals("FILTER_PENDING_SURVEYS", gateway.stub.calls("timelineService", "getPosts").get(0).parameters.get("filterMode"));

        open("CONSENT", () -> true);
        alertTitled(R.string.login_student_consent_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("consentForm", next().getStringExtra("initialView"));

        open("COUNTDOWN", () -> true);
        AlertDialog countdown = alertTitled(R.string.login_student_consent_title);
        // With the COUNTDOWN code the consent popup shows the days left; its positive button sends
        // accepted = false to the server.
        assertTrue(shadowOf(countdown).getMessage().toString().contains("2 dias"));
        countdown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !gateway.stub.calls("consentFormService", "setConsentFormStateByUser").isEmpty());
        assertEquals(false, gateway.stub.calls("consentFormService", "setConsentFormStateByUser").get(0).parameters.get("accepted"));

        // This popup's title is the literal "Dados" rather than a string resource, so the wait
        // goes through showingAlert directly.
        open("CONTACT", () -> showingAlert("Dados") != null);
        showingAlert("Dados").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("dataMaintain", next().getStringExtra("initialView"));
    }

    @Test
    public void checkinPaymentAndSurveyPopupsKeepTheirPace() throws Exception {
        // For CHECKIN the menu starts the forced check-in screen by itself, so the wait is for a
        // started activity.
        open("CHECKIN", () -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent checkin = next();
        assertEquals(DEHealthCheckin.class.getName(), checkin.getComponent().getClassName());
        assertTrue(checkin.getBooleanExtra("force.checkin", false));

        open("PAYMENT", () -> true);
        alertTitled(R.string.payment_alert_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://pagamento.example/boleto", next().getDataString());
        // Opening PAYMENT a second time, after at least six menu loads in this test, must not
        // bring the payment alert back; settle lets pending work finish before the check.
        open("PAYMENT", () -> gateway.stub.calls("menuService", "getMenuUpdates").size() >= 6);
        GatewayRule.settle();
        assertNotEquals(menu.getString(R.string.payment_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        open("POLL", () -> true);
        alertTitled(R.string.survey_popup_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("6", next().getStringExtra("filter.posts"));
        // Answering the survey popup stores today's date under lastSurveyMessage.
        assertEquals(new DEDate().toString(), DEUserPreferences.getString(menu, "lastSurveyMessage"));
    }

    @Test
    public void reviewPromptAfterReturningFromAScreen() {
        // The wait is for a second menu load before the test taps settings.
        open("REVIEW", () -> gateway.stub.calls("menuService", "getMenuUpdates").size() >= 2);
        tap(R.id.settings);
        // The wait is for the prompt dialog that contains the reviewNo and reviewNever buttons.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.reviewNo) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.reviewNo).performClick();
        // Choosing reviewNo stores "later" and restarts the counter at 0.
        assertEquals("later", DEUserPreferences.getString(menu, "reviewPopUpOption"));
        assertEquals(0, DEUserPreferences.getInt(menu, "reviewPopUpCount"));

        Dialog later = ShadowDialog.getLatestDialog();
        // Worked case: with the counter at 48, one return raises it to 49 and shows no new prompt
        // (the latest dialog is still the old one); the following return shows a new prompt.
        DEUserPreferences.setInt(menu, "reviewPopUpCount", 48);
        tap(R.id.settings);
        waitUntil(() -> DEUserPreferences.getInt(menu, "reviewPopUpCount") == 49);
        assertEquals(later, ShadowDialog.getLatestDialog());
        tap(R.id.settings);
        waitUntil(() -> ShadowDialog.getLatestDialog() != later);
        ShadowDialog.getLatestDialog().findViewById(R.id.reviewNever).performClick();
        assertEquals("never", DEUserPreferences.getString(menu, "reviewPopUpOption"));
    }

    @Test
    public void returningFromLogoutOrArrivingScreens() {
        openDefault();
        menu.findViewById(R.id.shortcut_arriving).performClick();
        // Result code -1 is Activity.RESULT_OK; the arrivalMessage extra sets the arriving tile's
        // text to "on the way".
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), -1, new Intent().putExtra("arrivalMessage", "ARRIVAL_ACTIVATED"));
        assertEquals(menu.getString(R.string.menu_arriving_sub_ontheway), ((TextView) menu.findViewById(R.id.arrivingNotificationDescription)).getText().toString());

        menu.findViewById(R.id.settings).performClick();
        // Returning from settings with KEY_RESET_REGISTER_CODE clears the register code, starts
        // the e-mail login and finishes the menu.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), -1, new Intent().putExtra(DEMainMenu.KEY_RESET_REGISTER_CODE, true));
        assertEquals(DELoginEmailView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", DEUserPreferences.getRegisterCode(menu));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void anInvalidSessionGoesBackToTheStart() {
        // For EXPIRED the menu starts the start screen by itself, so the wait is for a started
        // activity.
        open("EXPIRED", () -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(DEInitialView.class.getName(), next().getComponent().getClassName());
    }

    private void broadcast(int status, String error) {
        // The package is set so the broadcast reaches the app's own receivers for
        // DELocation.ACTION.
        Intent intent = new Intent(DELocation.ACTION).setPackage(menu.getPackageName()).putExtra("status", status);
        if (error != null)
            intent.putExtra("error", error);
        menu.sendBroadcast(intent);
        // Idling the main looper runs the receivers before returning, so assertions made right
        // after a broadcast see their effect.
        shadowOf(menu.getMainLooper()).idle();
    }

    @Test
    public void tripEventsAndAnActiveTripOnTheServer() throws Exception {
        openDefault();
        // Statuses as these steps show: 3 ends the trip, 5 gives the GPS-unavailable toast, 99
        // with an error ends the trip, and 2 sets the arriving text and reloads the menu. The trip
        // id is set again before 99 because 3 cleared it.
        DELogin.setTripId(menu, 5);
        broadcast(3, null);
        assertFalse(DELogin.isTripActive(menu));
        broadcast(5, null);
        assertEquals(menu.getString(R.string.msg_gps_provider_not_available), ShadowToast.getTextOfLatestToast());
        DELogin.setTripId(menu, 5);
        broadcast(99, new JSONObject().put("code", "ER61").put("message", "Portão").toString());
        assertFalse(DELogin.isTripActive(menu));
        int loads = gateway.stub.calls("menuService", "getMenuUpdates").size();
        broadcast(2, null);
        assertEquals(menu.getString(R.string.msg_arriving_at_school_announce_description), ((TextView) menu.findViewById(R.id.arrivingNotificationDescription)).getText().toString());
        waitUntil(() -> gateway.stub.calls("menuService", "getMenuUpdates").size() > loads);

        // With the TRIP code the server reports trip 77, and the menu starts it; location
        // permission is not granted in this test, so the GPS authorization toast follows.
        open("TRIP", () -> !gateway.stub.calls("tripService", "startTrip").isEmpty());
        assertEquals(77L, gateway.stub.calls("tripService", "startTrip").get(0).parameters.get("idTrip"));
        waitUntil(() -> menu.getString(R.string.msg_gps_authorization).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anActiveTripIsFollowedAndAnnouncedOnce() {
        // Fine location and an enabled GPS provider let the trip actually start, unlike the
        // previous test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open("TRIP", () -> menu.getString(R.string.msg_arriving_at_school_announce_description)
                .equals(((TextView) menu.findViewById(R.id.arrivingNotificationDescription)).getText().toString()));
        GatewayRule.settle();
        // Only one STATUS_STARTED broadcast may have been sent, even after settle lets later loads
        // run.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.getIntExtra("status", 0) == DELocation.STATUS_STARTED).count());
    }

    @Test
    public void aPushReloadsTheMenu() {
        openDefault();
        int loads = gateway.stub.calls("menuService", "getMenuUpdates").size();
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // The push goes through the receiver the messaging service currently holds; it must reload
        // the menu without registering another broadcast receiver.
        DEMessagingService.currentReceiver.onPushNotification(new RemoteMessage(new Bundle()));
        waitUntil(() -> gateway.stub.calls("menuService", "getMenuUpdates").size() > loads);
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void aRecreatedMenuNoLongerObservesLocationEvents() {
        openDefault();
        int observers = DEObservableIntent.getInstance().countObservers();
        // After recreate the observer count is the same, so the destroyed menu stopped observing
        // when the new one began.
        controller.recreate();
        assertEquals(observers, DEObservableIntent.getInstance().countObservers());
    }

    @Test
    public void redeDaltroLabel() {
        // "geracao" makes the factory pick the RedeDaltro label, which changes the bottom-right
        // tile, the shortcuts and its badge.
        DEWhiteLabelFactory.FLAVOR_REDEDALTRO = "geracao";
        openDefault();
        assertEquals(menu.getString(R.string.documents), ((TextView) menu.findViewById(R.id.titleBottomRight)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.shortcut_texts).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.customShortcut1).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.notificationBottomRight).getVisibility());
        Intent channel = tap(R.id.menuBottomRight);
        // On this label the bottom-right tile opens the channel named "Documentação" instead of
        // the plain documents screen.
        assertEquals("Documentação", channel.getStringExtra("openChannelByName"));
        menu.findViewById(R.id.customShortcut1).performClick();
        Intent badge = next();
        assertEquals(DETextDocumentView.class.getName(), badge.getComponent().getClassName());
        assertEquals("Carteirinha digital", badge.getStringExtra("textContent"));
        menu.findViewById(R.id.customShortcut2).performClick();
        assertEquals("https://escola.example/grade", next().getDataString());
        menu.findViewById(R.id.customShortcut4).performClick();
        assertEquals("application/pdf", next().getType());
    }

    @Test
    public void redeDaltroInvoiceReminderOncePerDay() throws Exception {
        DEWhiteLabelFactory.FLAVOR_REDEDALTRO = "geracao";
        openDefault();
        // Index i is the message expected when the due date is i days after today; the last entry,
        // 0, means no popup four days out.
        int[] messages = {R.string.payment_due_today, R.string.payment_due_tomorrow, R.string.payment_due_2_day, R.string.payment_due_3_day, 0};
        DEDate due = new DEDate();
        for (int message : messages) {
            DEMenuUpdates updates = new DEMenuUpdates();
            updates.load(new JSONObject().put("isFinancialResponsible", true).put("nextDueDate", due.toString()));
            // The stored last message and the dialog list are cleared at every step so the
            // once-per-day guard does not hide the next popup.
            DEUserPreferences.setString(menu, DEWhiteLabelRedeDaltro.LAST_INVOICE_MESSAGE, "");
            ShadowAlertDialog.reset();
            assertEquals(message != 0, DEWhiteLabelFactory.getWhiteLabel().showCustomPopups(menu, updates));
            if (message != 0)
                assertEquals(menu.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            due.doNextDay();
        }
        // Menu updates without due data must show no custom popup.
        assertFalse(DEWhiteLabelFactory.getWhiteLabel().showCustomPopups(menu, new DEMenuUpdates()));
    }

    @Test
    public void fundamentalLabelSizesTheCenterImage() {
        // "geracao" as the Fundamental flavour gives that label's layout and documents intent.
        DEWhiteLabelFactory.FLAVOR_FUNDAMENTAL = "geracao";
        openDefault();
        View center = menu.findViewById(R.id.imageCenter);
        View corner = menu.findViewById(R.id.imageTopLeft);
        // The centre image must be about 0.45/0.25 = 1.8 times as wide as a corner image, within
        // 0.02.
        assertEquals(0.45 / 0.25, (double) center.getLayoutParams().width / corner.getLayoutParams().width, 0.02);
        assertNotNull(DEWhiteLabelFactory.getWhiteLabel().getDocumentsIntent(menu));
    }
}
