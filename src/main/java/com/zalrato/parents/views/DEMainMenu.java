/*
 * Runs the parents' main menu screen: it loads the menu state from a service, shows it as five
 * main tiles plus a sliding pane of shortcuts, and opens the other screens from them. A
 * DEMenuUpdatesLoader fills one DEMenuUpdates object that most of the screen reads. That object is
 * seeded from preferences or the saved-instance bundle, then refreshed on create, resume, push
 * messages and returns from child screens. Service callbacks are told apart by the caller's type.
 * When a menu fetch finishes, the screen applies the theme, shows the popup whose conditions match
 * first (one per finish) and brings trip tracking in line with the server. Location status arrives
 * as a broadcast, goes to the DEObservableIntent singleton and comes back through update(). On
 * each resume the screen also checks permissions, the network and the Play Store version.
 */
package com.zalrato.parents.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.models.School;
import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DEObservableIntent;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DECheckpointAppVersionLoader;
import com.zalrato.parents.controlers.DEGeoLocationStartTrip;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.controlers.DELogout;
import com.zalrato.parents.controlers.DEMenuUpdatesLoader;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.controlers.DEServiceGenericParents;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.location.DELocation;
import com.zalrato.parents.messaging.DEMessagingService;
import com.zalrato.parents.messaging.DEMessagingUtil;
import com.zalrato.parents.messaging.DEPushCallback;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for service calls, push messages, every click on a tile or shortcut, and
 * location status changes. All of these share mMenu and its DEMenuUpdates.
 */
public class DEMainMenu extends AppCompatActivity
        implements DEServiceCaller.ServiceCallback, DEPushCallback, View.OnClickListener, Observer{

    /**
     * Created once in doInitControls and cannot be cancelled by the user. Only a starting logout
     * shows it; finishing or cancelling any service call dismisses it.
     */
    private ProgressDialog pd;

    /**
     * The DEMenuUpdates that the white-label setup, shortcuts and popups read lives in this
     * loader. The service callbacks swap in the caller instance, so it always holds the latest
     * result. It must exist before doInitControls runs, which is why onCreate calls
     * doInitFragments first.
     */
    private DEMenuUpdatesLoader mMenu;
    private DELogout mLogout;
    /**
     * Built again on every doInitFragments. loginSchool reads its DELogin so that the
     * switch-school response fills the same login object.
     */
    private DELoginValidate mLoginValidate;
    /**
     * Executed by doNavigationResume when the server reports a trip that is not active on this
     * device. Its finish callback starts location tracking.
     */
    private DEGeoLocationStartTrip mGeoLocationStartTrip;
    private DEListInputDataComponent listInputDataSchool;

    /**
     * Filled by the response of getSchoolsForRegisterCode. onCreate creates the list before that
     * request, so setSchoolsMultipleLogin, which runs from onResume and after every service
     * finish, always sees a list.
     */
    private List<School> schools;

    ReviewManager reviewManager;

    /**
     * Forwards each location broadcast to the DEObservableIntent singleton, which calls update()
     * on this screen. It is registered in onResume and unregistered in onPause, so broadcasts sent
     * while the screen is paused never reach update().
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DEObservableIntent.getInstance().setIntent(intent);
        }
    };

    /**
     * Request code for every screen opened from onClick. onActivityResult handles only this code,
     * so a return from the consent form (REQUEST_MENU_CONSENT) only sets isReturning and rebuilds
     * the loaders.
     */
    private static final int REQUEST_MENU_DETAIL 	= 10;

    private static final int REQUEST_MENU_CONSENT	= 20;
    /**
     * Result extra that, when true, makes onActivityResult clear the register code and go to email
     * login. This screen also puts it in its own result after a successful logout.
     */
    public static final String KEY_RESET_REGISTER_CODE = "key.reset.register.code";

    /**
     * Set to true when a child screen returns and to false in onCreate. The rate dialog is only
     * considered while it is true, so it never shows on a cold start.
     */
    private boolean isReturning = false;
    /**
     * Static, so other screens can read which menu buildMainMenuIntent chose last. It is false
     * only when the native menu (this class) was picked.
     */
    public static boolean isUI5Menu = true;
    /**
     * Set to true once the responsible or independent-student consent alert has been shown. The
     * next dependent-student check then clears it and shows nothing.
     */
    private boolean isConsentViewShown = false;
    /**
     * Set to true only when a mandatory survey popup is shown, and never set back to false here.
     * From then on, each menu finish on this instance skips the consent check, the other popups,
     * trip sync and token refresh.
     */
    private boolean hasMandatorySurveys = false;
    /**
     * True while the contact-data update dialog is waiting for OK. During that time
     * onServiceFinish returns before the consent check, so no other popup is stacked on top of it.
     */
    private boolean isDialogShown = false;
    /**
     * Makes sure the forced health check-in screen opens at most once for this screen instance,
     * even though the flag comes back on every menu refresh.
     */
    private boolean wasCheckinForced = false;

    /**
     * Time in milliseconds of the last mandatory survey popup. Refreshes less than 5000 ms later
     * show none. Example: shown at t=0, skipped at t=3000, shown again at t=6000.
     */
    private long lastPopupTime = 0;

    /**
     * Set to 1 while the consent alert is open and back to 0 when its OK is tapped. This stops
     * repeated menu refreshes from stacking copies of the alert.
     */
    private int popCount = 0;

    /**
     * These keys store the DEDate text of the last survey and payment popup. Each popup shows
     * again only when today's text differs from the stored one.
     */
    private static final String LAST_SURVEY_MESSAGE_TAG = "lastSurveyMessage";
    private static final String LAST_PAYMENT_MESSAGE_TAG = "lastPaymentMessage";
    private static final String LAST_LOGIN_MESSAGE_TAG = "lastLoginMessage";

    /**
     * Holds the shortcut panel. It is closed on every resume and pause and opened by the
     * imageExtras tile.
     */
    SlidingPaneLayout paneLayout;

    /**
     * Sets the target activity on the caller's intent but does not start it. A saved theme
     * containing "elegant" together with the default white label, or any non-empty white-label
     * theme (which is then saved), goes to DEEmbedUI5 with initialView "main". Only an empty
     * white-label theme outside the first case gives the native DEMainMenu, with isUI5Menu set to
     * false.
     */
    public static void buildMainMenuIntent(Activity activity, Intent intent) {
        String theme = DELogin.getLayoutTheme(activity);
        isUI5Menu = true;
        if (theme.contains("elegant") && DEWhiteLabelFactory.isDefault()) {
            intent.setClass(activity, DEEmbedUI5.class);
            intent.putExtra("initialView", "main");
        } else {
            theme = DEWhiteLabelFactory.getWhiteLabel().getTheme();
            if (!theme.isEmpty()) {
                DELogin.setLayoutTheme(activity, theme);
                intent.setClass(activity, DEEmbedUI5.class);
                intent.putExtra("initialView", "main");
            }
            else {
                isUI5Menu = false;
                intent.setClass(activity, DEMainMenu.class);
            }
        }
    }

    /**
     * Order matters here: the theme has to be set before super.onCreate and setContentView to
     * apply. doInitFragments must create mMenu before doInitControls reads its menu updates.
     * doLoadSavedInstance then either fetches the menu or restores it from the bundle. Any
     * exception is reported and shown as an error dialog instead of crashing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            // Only the "infantil" and "fundamental" build flavors switch to the light menu style,
            // and only when the saved layout theme is exactly "clean".
            if ((BuildConfig.FLAVOR.equals("infantil") || BuildConfig.FLAVOR.equals("fundamental")) && DELogin.getLayoutTheme(this).equals("clean")) {
                setTheme(R.style.mainMenu_Light_Theme);
            }

            super.onCreate(savedInstanceState);

            setContentView(R.layout.view_menu_slider);

            // The singleton outlives the activity; onDestroy removes this observer again.
            DEObservableIntent.getInstance().addObserver(this);

            DEFileManager.setContext(this);

            doInitFragments();
            doInitControls();
            doLoadSavedInstance(savedInstanceState);

            this.schools = new ArrayList<>();
            this.getSchoolsForRegisterCode();

            reviewManager = ReviewManagerFactory.create(this);

            isReturning = false;

            DEMessagingUtil.checkPlayServicesAvailability(this);
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    /**
     * Requested together, so in onRequestPermissionsResult the first grant result is the read
     * permission, not the write one.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String[] PERMISSION_NOTIFICATION = {
            Manifest.permission.POST_NOTIFICATIONS,
    };

    /**
     * A value that can be neither GRANTED nor DENIED, meaning "not asked yet in this instance".
     * Only while a status holds this value can a new permission dialog be launched.
     */
    private static final int PERMISSION_UNKNOWN 			= Integer.MAX_VALUE;
    private static final int REQUEST_WRITE_SD_PERMISSION 	= 132;
    private static final int REQUEST_POST_NOTIFICATION 	    = 133;

    int storagePermissionStatus 		= PERMISSION_UNKNOWN;
    int notificationPermissionStatus 	= PERMISSION_UNKNOWN;

    /**
     * Returns true only when it has just opened the system permission dialog. Below Android 13 the
     * permission needs no runtime grant, so it is recorded as granted.
     */
    private boolean doCheckNotificationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (notificationPermissionStatus == PERMISSION_UNKNOWN
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSION_NOTIFICATION, REQUEST_POST_NOTIFICATION );
                return true;
            } else {
                // Reached when the status is already known or the permission is held. Either way
                // the status becomes GRANTED, so this instance never asks again.
                notificationPermissionStatus = PackageManager.PERMISSION_GRANTED;
            }
        }else{
            notificationPermissionStatus = PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Keeps DEFileManager.writeEnabled in step with the storage grant and returns true only when
     * it opens a permission dialog. On Android 10 and later writing is always enabled with no
     * request. Earlier versions ask once per instance, then reuse the recorded result.
     */
    private boolean doCheckStoragePermission(){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            DEFileManager.writeEnabled = true;
        } else {
            if (storagePermissionStatus == PERMISSION_UNKNOWN) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    DEFileManager.writeEnabled = false;
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_WRITE_SD_PERMISSION);
                    return true;
                }else{
                    DEFileManager.writeEnabled = true;
                }
            } else {
                DEFileManager.writeEnabled = storagePermissionStatus == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * An empty grant array (an interrupted request) counts as a denial. For storage, the write
     * flag checks the write permission directly because grantResults[0] belongs to the read
     * permission listed first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if ( requestCode == REQUEST_WRITE_SD_PERMISSION){
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ){
                storagePermissionStatus = PackageManager.PERMISSION_GRANTED;
                DEFileManager.writeEnabled = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }else {
                storagePermissionStatus = PackageManager.PERMISSION_DENIED;
                DEFileManager.writeEnabled = false;
            }
        } else if (requestCode == REQUEST_POST_NOTIFICATION ){
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ){
                notificationPermissionStatus = PackageManager.PERMISSION_GRANTED;
            }else {
                Toast.makeText(this, R.string.notifications_disabled, Toast.LENGTH_SHORT).show();
                notificationPermissionStatus = PackageManager.PERMISSION_DENIED;
            }
        }
    }

    /**
     * The storage check runs first and the notification check only when no storage dialog opened.
     * This keeps one permission dialog at a time; closing that dialog resumes the screen, and the
     * next resume asks for the other. The menu is refetched, the location receiver registered and
     * the school rows and shortcuts refreshed on every resume.
     */
    @Override
    protected void onResume() {
        try {

            paneLayout.closePane();

            DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, mMenu.getMenuUpdates());

            //-- keep current receiver
            DEMessagingService.currentReceiver = this;

            // Rebuilds the login validator and creates any loader that is still null. mMenu and
            // mGeoLocationStartTrip must exist before the calls below use them.
            doInitFragments();
            if ( ! doCheckStoragePermission() ){
                doCheckNotificationPermission();
            }
            notificationDisplay.cancelNotifications(this);
            mButtonClicked = false;
            // Fetches the menu again; its result arrives in onServiceFinish, which drives the
            // popups and trip sync.
            mMenu.doExecute();
            IntentFilter filter = new IntentFilter();
            filter.addAction(DELocation.ACTION);
            // Not exported, so only broadcasts from inside this app reach the receiver.
            registerReceiver(this.receiver, filter, RECEIVER_NOT_EXPORTED);

            this.setSchoolsMultipleLogin();
            this.initShortcutMenu();

            this.verifyNetwork();

            // A static value of 0 means the checkpoint version has not been loaded in this process
            // yet. In that case it is loaded first and the store check runs from the listener;
            // otherwise the check runs at once.
            if( DECheckpointAppVersionLoader.checkpointAppVersionCode == 0){

                DECheckpointAppVersionLoader appVersionLoader = new DECheckpointAppVersionLoader(this);
                appVersionLoader.setVersionCodeListener(new DECheckpointAppVersionLoader.VersionCodeListener() {
                    @Override
                    public void onVersionCodeLoaded(int value, Context context) {
                        checkVersionUpdates(context);
                    }
                });
                appVersionLoader.doExecute();
            }else{
                checkVersionUpdates(this);
            }
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onResume", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
        super.onResume();
    }

    /**
     * Only clears the messaging receiver if it still points at this instance, so a newer menu that
     * has already registered is left alone. Any exception here is ignored so that super.onPause is
     * always reached.
     */
    @Override
    protected void onPause() {
        try {

            paneLayout.closePane();
            //-- reset current receiver
            if ( DEMessagingService.currentReceiver == this ){
                DEMessagingService.currentReceiver = null;
            }
            if ( receiver != null ){
                this.unregisterReceiver(this.receiver);
            }
        }catch (Exception e){

        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The singleton outlives this screen; a finished or recreated menu stops observing it.
        DEObservableIntent.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Runs the refresh on the UI thread because the loader's results update views. A failure
     * inside the runnable is dropped so that one bad push does not show an error dialog.
     */
    @Override
    public void onPushNotification(RemoteMessage message) {
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mMenu.doExecute();
                    }catch (Exception e){

                    }
                }
            });

        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onPushNotification", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    /**
     * Stores the current menu as a JSON string under "menuUpdates", the key doLoadSavedInstance
     * reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            doPostSavedInstance(outState);
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onSaveInstanceState", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    /**
     * Blocks double taps: the first click sets it and later clicks return at once. It is cleared
     * when a click yields no intent, when a detail screen returns, and on every resume.
     */
    private boolean mButtonClicked = false;

    /**
     * Turns a tapped view into an intent and starts it with REQUEST_MENU_DETAIL. The five main
     * tiles and the documents entry ask the white label for their intent. Timeline shortcuts pass
     * a fixed numeric filter, or an array of them, to getFilteredTimeline. Cases that act in place
     * (opening the pane, switching school) leave the intent null, which clears the tap guard.
     */
    @Override
    public void onClick(View v) {
        try {

            if ( mButtonClicked ){
                return;
            }
            mButtonClicked = true;

            Intent intent = null;
            switch (v.getId()){

                case R.id.menuTopLeft:
                case R.id.menuTopRight:

                case R.id.menuCenter:

                case R.id.menuBottomLeft:
                case R.id.menuBottomRight:

                    // All five tiles share one branch; the white label decides by view id and may
                    // return null, which is handled below.
                    intent = DEWhiteLabelFactory.getWhiteLabel().handleMainMenuClick(this, v.getId(), mMenu.getMenuUpdates());

                    break;

                case R.id.profile:
                    intent = new Intent(this, DEEmbedUI5.class);
                    intent.putExtra("initialView", "dataMaintain");
                    break;

                case R.id.cars_shortcut:
                    intent = new Intent(this, DECarListView.class);
                    break;

                case R.id.shortcut_photo_album:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 4);
                    break;

                case R.id.shortcut_meal:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 7);
                    break;

                case R.id.shortcut_diary:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 2);
                    break;

                case R.id.shortcut_surveys:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 6);
                    break;

                case R.id.shortcut_financial:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 3);
                    break;

                case R.id.shortcut_test_results:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 14);
                    break;

                case R.id.shortcut_test_contents:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 15);
                    break;

                case R.id.shortcut_pdf:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 13);
                    break;

                case R.id.shortcut_texts:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 1);
                    break;

                case R.id.shortcut_access:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 9);
                    break;

                case R.id.shortcut_school_news:
                    //-- photo gallery, pdfs and texts
                    int[] filters = {4, 13, 1};
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), filters);
                    break;

                case R.id.imageExtras:
                    paneLayout.openPane();
                    break;

                // The four rows map to list indexes 0 to 3; setSchoolsMultipleLogin hides the rows
                // beyond the school count.
                case R.id.shortcut_change_login_1:
                    loginSchool(0);
                    break;
                case R.id.shortcut_change_login_2:
                    loginSchool(1);
                    break;
                case R.id.shortcut_change_login_3:
                    loginSchool(2);
                    break;
                case R.id.shortcut_change_login_4:
                    loginSchool(3);
                    break;

                case R.id.documents:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getDocumentsIntent(this);
                    break;

                case R.id.shortcut_reportcard:
                    intent = new Intent(this, DEEmbedUI5.class);
                    intent.putExtra("initialView", "reportCard");
                    break;

                case R.id.shortcut_class:
                    intent = new Intent(this, DEEmbedUI5.class);
                    intent.putExtra("initialView", "studentTasks");
                    break;

                case R.id.shortcut_classdiary_events:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 12);
                    break;

                case R.id.shortcut_arriving:
                    intent = new Intent(this, DEArrivingView.class);
                    break;

                // Passes the current menu's medicine flags, guideline title, media URL and file
                // name as extras, so the health screen needs no fetch of its own to show them.
                case R.id.shortcut_medicines:
                    intent = new Intent(this, DEHealthMenuView.class);
                    intent.putExtra("enable.checkin", mMenu.getMenuUpdates().isCheckinEnabled());
                    intent.putExtra("enable.maintain", mMenu.getMenuUpdates().isEnableMaintainMedicines());
                    intent.putExtra("guidelines.enable", mMenu.getMenuUpdates().isEnableMedicineGuidelines());
                    intent.putExtra("guidelines.title", mMenu.getMenuUpdates().getMedicineGuidelinesTitle());
                    intent.putExtra("guidelines.mediaUrl", mMenu.getMenuUpdates().getMedicineGuidelinesUrl());
                    intent.putExtra("guidelines.fileName", mMenu.getMenuUpdates().getMedicineGuidelinesFileName());
                    break;

                case R.id.shortcut_presenceJustification:
                    intent = new Intent(this, DEEmbedUI5.class);
                    intent.putExtra("initialView", "presenceJustification");
                    break;

                case R.id.shortcut_classroom:
                    intent = DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(this, mMenu.getMenuUpdates(), 10);
                    break;

                case R.id.shortcut_market:
                    intent = new Intent(this, DEMarketView.class);
                    break;

                case R.id.settings:
                    intent = new Intent(this, DEPreferenceView.class);
                    break;

                case R.id.shortcut_cameras:
                    intent = new Intent(this, DECamerasView.class);
                    break;
            }
            // A null intent means nothing was opened, so the tap guard is released or every later
            // tap would be ignored.
            if ( intent == null ){
                mButtonClicked = false;
                return;
            }
            startActivityForResult(intent, REQUEST_MENU_DETAIL);
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onClick", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    /**
     * A return from any child screen marks isReturning, which lets the rate dialog be considered,
     * and rebuilds the loaders. For detail screens, a result with KEY_RESET_REGISTER_CODE clears
     * the register code and moves to email login; any other result refetches the menu. An
     * "arrivalMessage" extra then picks the banner text.
     */
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            isReturning = true;

            doInitFragments();

            if ( requestCode == REQUEST_MENU_DETAIL ){

                mButtonClicked = false;

                if ( (resultCode == RESULT_OK) && (data != null) && (data.getExtras() != null)
                        && data.getExtras().getBoolean(KEY_RESET_REGISTER_CODE, false) ){

                    DEUserPreferences.setRegisterCode(this, "");

                    Intent intent = new Intent(this, DELoginEmailView.class);
                    startActivity(intent);
                    // The email login screen is started before finish, so the user lands there and
                    // not on a blank stack.
                    finish();

                }else{
                    mMenu.doExecute();
                }

                DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, mMenu.getMenuUpdates());

                // A missing extra reads as "ARRIVAL_DEACTIVATED", so no banner shows.
                // "ARRIVAL_ACTIVATED" shows the on-the-way text.
                if(( resultCode == RESULT_OK) && (data != null) && (data.getExtras() != null)
                        && data.getExtras().getString("arrivalMessage", "ARRIVAL_DEACTIVATED").equals("ARRIVAL_ACTIVATED")){

                    //animation
                    Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
                    ((TextView)findViewById(R.id.arrivingNotificationTitle)).setText(R.string.menu_arriving_main);
                    ((TextView)findViewById(R.id.arrivingNotificationDescription)).setText(R.string.menu_arriving_sub_ontheway);
                    findViewById(R.id.arrivingNotification).setVisibility(View.VISIBLE);
                    findViewById(R.id.arrivingNotification).startAnimation(slide);
                    // getAnimation returns the slide just started, and the listener hides the
                    // banner again when it ends.
                    findViewById(R.id.arrivingNotification).getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.arrivingNotification).setVisibility(View.GONE);
                        }
                    });
                }

                // "ANNOUNCE_ARRIVAL" shows the same banner with the announce text instead.
                if(( resultCode == RESULT_OK) && (data != null) && (data.getExtras() != null)
                        && data.getExtras().getString("arrivalMessage", "ARRIVAL_DEACTIVATED").equals("ANNOUNCE_ARRIVAL")){

                    //animation
                    Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
                    ((TextView)findViewById(R.id.arrivingNotificationTitle)).setText(R.string.menu_arriving_main);
                    ((TextView)findViewById(R.id.arrivingNotificationDescription)).setText(R.string.msg_arriving_at_school_announce_description);
                    findViewById(R.id.arrivingNotification).setVisibility(View.VISIBLE);
                    findViewById(R.id.arrivingNotification).startAnimation(slide);
                    findViewById(R.id.arrivingNotification).getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.arrivingNotification).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onActivityResult", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storing the starting caller keeps later reads of mMenu and mGeoLocationStartTrip pointing at
     * the instance that is running. Only a logout shows the progress dialog, with the logging-out
     * message.
     */
    @Override
    public void onServiceStart(DEServiceCaller caller) {
        try {

            if (caller instanceof DEMenuUpdatesLoader) {
                mMenu = (DEMenuUpdatesLoader) caller;
            } else if ( caller instanceof  DEGeoLocationStartTrip ){
                mGeoLocationStartTrip = (DEGeoLocationStartTrip)caller;
            } else if ( caller instanceof  DELogout ) {
                pd.setMessage(getString(R.string.msg_logging_out));
                if ( ! pd.isShowing() ) {
                    pd.show();
                }
            }
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onServiceStart", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    /**
     * Dismisses the progress dialog for any caller and keeps the cancelled loader instance as the
     * current one, as onServiceStart does.
     */
    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        try {
            if ( pd.isShowing() ){
                pd.dismiss();
            }
            if (caller instanceof DEMenuUpdatesLoader) {
                mMenu = (DEMenuUpdatesLoader) caller;
            } else if ( caller instanceof  DEGeoLocationStartTrip ){
                mGeoLocationStartTrip = (DEGeoLocationStartTrip)caller;
            }
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onServiceCancel", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    /**
     * Builds the rate-app dialog with three choices stored in the "reviewPopUpOption" preference.
     * Yes stores "never" at once, whatever the review does, then asks for the in-app review flow
     * and falls back to the store page if that request fails. Later stores "later" and resets the
     * counter to 0, so the dialog returns on the 50th counted return. Never just stores "never".
     */
    private Dialog getReviewDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.view_review_app);
        dialog.setTitle(R.string.review_popup_title);
        ((DEButton) dialog.findViewById(R.id.reviewYes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DEUserPreferences.setString(DEMainMenu.this,"reviewPopUpOption","never");
                dialog.dismiss();

                DEMainMenu.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                // Launched on this activity, as the in-app review API needs it.
                                // Its completion gives no outcome, so the listener is empty.
                                Task<Void> reviewFlow = reviewManager.launchReviewFlow(DEMainMenu.this, reviewInfo);
                                reviewFlow.addOnCompleteListener(task2 -> {
                                    // The flow has finished. The API does not indicate whether the user
                                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                                    // matter the result, we continue our app flow.
                                });
                            } else {
                                // open the store page on error
                                openPlayStore(DEMainMenu.this);
                            }
                        });
                    }
                });
            }
        });
        ((DEButton) dialog.findViewById(R.id.reviewNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DEUserPreferences.setString(DEMainMenu.this,"reviewPopUpOption","later");
                DEUserPreferences.setInt(DEMainMenu.this,"reviewPopUpCount",0);
                dialog.dismiss();
            }
        });
        ((DEButton) dialog.findViewById(R.id.reviewNever)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DEUserPreferences.setString(DEMainMenu.this,"reviewPopUpOption","never");
                dialog.dismiss();
            }
        });
        // Also runs after each button, because dismiss triggers it, but by then the option is set.
        // Only closing without a choice, by back or outside tap, enters the branch.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                String result = DEUserPreferences.getString(DEMainMenu.this,"reviewPopUpOption");
                if ( result == null || result.isEmpty()){
                    DEUserPreferences.setString(DEMainMenu.this,"reviewPopUpOption","later");
                    //Fechado sem escolha: volta a ser exibido apos poucas execucoes.
                    DEUserPreferences.setInt(DEMainMenu.this,"reviewPopUpCount",48);
                }
            }
        });

        return dialog;
    }

    /**
     * Runs only when the menu enables reviews and a child screen has just returned. With no stored
     * option the dialog shows at once. "later" adds one per call and stores the count until it
     * reaches 50. At 50 it shows the dialog without storing, so if that dialog is closed without a
     * choice the stored 49 brings it back on the next call. "never" stops it for good.
     */
    private void checkAndShowRateDialog(DEMenuUpdates menu){
        if ( menu.isReviewEnabled() && isReturning ) {
            String reviewPopOption = DEUserPreferences.getString(this,"reviewPopUpOption");
            if ( reviewPopOption == null || reviewPopOption.isEmpty()){
                getReviewDialog().show();
            }else{
                if ( reviewPopOption.equals("later") ){
                    //Prefs: Rate Dialog
                    int reviewPopUpCount = DEUserPreferences.getInt(this,"reviewPopUpCount");
                    reviewPopUpCount++;
                    //Exibe a cada 50 execuções.
                    if ( reviewPopUpCount >= 50 ){
                        getReviewDialog().show();
                    }else{
                        DEUserPreferences.setInt(this,"reviewPopUpCount",reviewPopUpCount);
                    }
                }
            }
        }
    }

    /**
     * Non-cancelable, so only OK closes it. OK opens the consent form under REQUEST_MENU_CONSENT
     * and resets popCount, so a later refresh can show the alert again.
     */
    private void showMessageBoxAcceptConsent(){

        if( this.popCount == 1){
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(this.getString(R.string.login_student_consent_title));

        alertDialog.setCancelable(false);

        alertDialog.setMessage(this.getString(R.string.consent_necessary_message));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,this.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //Go to consent form view
                        Intent intent = new Intent(DEMainMenu.this, DEEmbedUI5.class);
                        intent.putExtra("initialView", "consentForm");
                        DEMainMenu.this.startActivityForResult(intent, REQUEST_MENU_CONSENT);

                        DEMainMenu.this.popCount = 0;
                    }
                });

        alertDialog.show();
        // Set after show so the guard above blocks any new alert while this one is open.
        popCount = 1;
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.requestFocus();
    }

    /**
     * diff is the number of days the student has left. With zero or fewer days the block message
     * shows and OK only closes it. Otherwise the count is put into the message with "dias" or
     * "dia". Example from checkAcceptedConsentForm: 5 days since first view gives 2 and "2 dias",
     * 6 gives "1 dia", 7 or more gives the block message.
     */
    private void showMessageBoxConsentFormForStudent(Integer diff){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(this.getString(R.string.login_student_consent_title));

        alertDialog.setCancelable(false);

        if( diff <= 0 ) {
            alertDialog.setMessage(this.getString(R.string.login_student_message_consent_block));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing, just close the message
                        }
                    });
        }else {
            if(diff > 1) {
                alertDialog.setMessage(this.getString(R.string.login_student_message_consent, diff.toString() + " dias"));
            }else{
                alertDialog.setMessage(this.getString(R.string.login_student_message_consent, diff.toString() + " dia"));
            }
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        // OK on the days-left message sends false to the consent service for this
                        // register code.
                        setConsentFormStateByUser(false);
                        }
                    });
        }

        alertDialog.show();
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.requestFocus();
    }

    /**
     * Sends the register code and the given state to the consent-form service. A successful reply
     * needs no handling. An error keeps the base class handling and adds a short toast.
     */
    protected void setConsentFormStateByUser(Boolean state){

        new DEServiceGenericParents(this){
            //region -- Required methods
            public void fillServiceParameters() throws JSONException {

                this.serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/consentForm/consentFormService.php";
                this.serviceClassName = "consentFormService";
                this.serviceMethodName = "setConsentFormStateByUser";

                serviceParameters.put("registerCode", DEUserPreferences.getRegisterCode(this.activity));
                serviceParameters.put("accepted", state);

            }

            public void onResponseOk(JSONObject responseParameters) throws Exception {

            }
            //endregion

            //region -- Others
            @Override
            public void onResponseError(DEServiceError serviceError) {
                super.onResponseError(serviceError);
                String error = DEMainMenu.this.getString(R.string.login_student_message_consent_error_01);
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
            //endregion
        }.doExecute();
    }

    /**
     * Returns true when a consent dialog was shown, which makes onServiceFinish skip the other
     * popups for this refresh. The dependent-student case warns with 7 minus the days since first
     * view, unless isConsentViewShown is set; then it clears the flag and returns false. The other
     * two rejected states show the accept alert and set the flag. Approved and unknown states
     * return false.
     */
    private boolean checkAcceptedConsentForm(String consentState, Integer diff){

        switch (consentState){
            case "STUDENT_DEPENDENT_REJECTED":

                if(!this.isConsentViewShown) {
                    showMessageBoxConsentFormForStudent(7 - diff);
                    return true;
                }else{
                    this.isConsentViewShown = false;
                    return false;
                }

            case "RESPONSIBLE_REJECTED":
            case "STUDENT_INDEPENDENT_REJECTED":

                showMessageBoxAcceptConsent();
                this.isConsentViewShown = true;
                return true;

            case "STUDENT_APPROVED":
            default:
                return false;
        }

    }

    /**
     * Called when any service call ends; which branch runs depends on the caller's type. Image
     * downloads save the school image. Menu loads run the theme check, popups, white-label setup
     * and trip sync. Logouts reset local data or show the error. Trip starts begin location
     * tracking. The school rows are refreshed at the end even after an exception.
     */
    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            if ( pd.isShowing() ) {
                pd.dismiss();
            }
            if ( caller instanceof DEServiceCallerURLImageGet ){
                if ( caller.getServiceResponse().isResponseOk() ){
                    DESchoolImageHelper.saveImage(((DEServiceCallerURLImageGet)caller).getImage());
                    //-- adjust to latest image available
                    if ( mMenu != null && mMenu.getMenuUpdates() != null ){
                        DEDatabaseParents database = new DEDatabaseParents(this);
                        database.setImageNo(mMenu.getMenuUpdates().getIdSchoolImage());
                    }
                }
            }
            if ( caller instanceof  DEMenuUpdatesLoader ){
                if ( ! caller.getServiceResponse().isResponseOk() ){
                    String code = caller.getServiceResponse().getServiceError().getCode();
                    // On these error codes the app goes back to the initial screen. finish only
                    // schedules the close, so the rest of this branch still runs against the
                    // current menu data.
                    if ( code.equals("ER401")
                            || code.equals("ER41")
                            || code.equals("ER71")
                            || code.equals("ER72")
                            || code.equals("ER91") ){
                        Intent intent = new Intent(this,DEInitialView.class);
                        startActivity(intent);
                        finish();
                    }
                }
                mMenu = (DEMenuUpdatesLoader)caller;

                DEMenuUpdates menu = mMenu.getMenuUpdates();

                //Verifying layout theme to set theme. If any, restart main view with correct theme
                String savedTheme = DELogin.getLayoutTheme(this);
                // When the server theme differs from the saved one, the new theme is saved and the
                // screen restarts through buildMainMenuIntent. The early return keeps popups from
                // opening on the screen being closed. Example: saved "clean" and server "elegant"
                // (default white label) restarts into DEEmbedUI5.
                if (!menu.getLayoutTheme().equals(savedTheme)){
                    DELogin.setLayoutTheme(this, menu.getLayoutTheme());
                    Intent intent = new Intent();
                    buildMainMenuIntent(this, intent);
                    finish();
                    startActivity(intent);
                    return;
                }

                // Shows at most one popup per refresh, for the first entry whose isMandatory is 1,
                // with title and text chosen by its "type". Entries missing those keys throw
                // JSONException, which ends the loop without a popup. The 5000 ms throttle keeps
                // quick refreshes from repeating it.
                if(menu.getPendingSurveys() != null && menu.getPendingSurveys().length() > 0) {
                    try {
                        for (int i = 0; i < menu.getPendingSurveys().length(); i++) {
                            JSONObject pendingSurvey = menu.getPendingSurveys().getJSONObject(i);
                            if (pendingSurvey != null && pendingSurvey.getInt("isMandatory") == 1) {

                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastPopupTime >= 5000) {
                                    String message;
                                    String title;
                                    switch (pendingSurvey.getString("type")) {
                                        case "survey":
                                            title = this.getResources().getString(R.string.survey_mandatory_popup_title);
                                            message = this.getResources().getString(R.string.survey_mandatory_popup_text);
                                            break;
                                        case "authorization":
                                            title = this.getResources().getString(R.string.authorization_mandatory_popup_title);
                                            message = this.getResources().getString(R.string.authorization_mandatory_popup_text);
                                            break;
                                        default:
                                            title = this.getResources().getString(R.string.undefined_survey_type_mandatory_popup_title);
                                            message = this.getResources().getString(R.string.undefined_survey_type_mandatory_popup_text);
                                            break;
                                    }

                                    this.hasMandatorySurveys = true;
                                    DEMainMenu activity = this;
                                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                                    alertDialog.setTitle(title);
                                    alertDialog.setMessage(message);
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.do_answer),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Opens the timeline with filter 6 and the
                                                    // "FILTER_PENDING_SURVEYS" tag, using the menu
                                                    // captured when this popup was built.
                                                    DEMainMenu.this.startActivity(DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(activity, menu, 6, "FILTER_PENDING_SURVEYS"));
                                                }
                                            });
                                    alertDialog.show();
                                    lastPopupTime = currentTime;
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //custom
                DEWhiteLabelFactory.getWhiteLabel().setupMainMenu(this, menu);
                DEWhiteLabelFactory.getWhiteLabel().setupShortcutMenu(this, menu);

                DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, menu);

                // At most one popup per refresh, checked in this order: consent, contact-data
                // update, forced check-in, payment alert, pending surveys, then custom popups or
                // the rate dialog. Trip sync and token refresh still run after the consent case,
                // but not when an earlier data-update dialog is still open.
                if(!hasMandatorySurveys) {

                    if (isDialogShown) {
                        return;
                    }

                    // check if the student must be consent to go to the school
                    if (!this.checkAcceptedConsentForm(menu.getConsentFormUserState(), menu.getConsentFormDaysOfFirstView())) {

                        // A non-cancelable dialog; OK opens data maintenance for either update
                        // type and allows the dialog to come back on a later refresh.
                        if (menu.isContactDataUpdateRequired() && !isDialogShown) {
                            isDialogShown = true;
                            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                            alertDialog.setTitle(menu.getRequestDataUpdateTitle());
                            alertDialog.setMessage(menu.getRequestDataUpdateText());
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (menu.getDataUpdateType().equals("student")){
                                                Intent intent = new Intent(DEMainMenu.this, DEEmbedUI5.class);
                                                intent.putExtra("initialView", "dataMaintain");
                                                startActivity(intent);
                                            }else {
                                                Intent intent = new Intent(DEMainMenu.this, DEEmbedUI5.class);
                                                intent.putExtra("initialView", "dataMaintain");
                                                startActivity(intent);
                                            }
                                            isDialogShown = false;
                                        }
                            });
                            alertDialog.show();
                            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            okButton.requestFocus();

                        } else if (menu.isCheckinForced() && !wasCheckinForced) {
                            wasCheckinForced = true;

                            Intent intent = new Intent(this, DEHealthCheckin.class);
                            intent.putExtra("force.checkin", true);
                            startActivity(intent);

                        } else if (menu.isPaymentAlert()) {
                            // Shown at most once per DEDate text: the text is stored before the
                            // dialog opens, so later refreshes on the same day skip it. The pay
                            // button, which opens the payment URL, is only added when that URL is
                            // not empty; otherwise the dialog can only be cancelled.
                            String lastMessage = DEUserPreferences.getString(this, LAST_PAYMENT_MESSAGE_TAG);
                            String currentMessage = (new DEDate()).toString();
                            if (!currentMessage.equals(lastMessage)) {
                                DEUserPreferences.setString(this, LAST_PAYMENT_MESSAGE_TAG, currentMessage);
                                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                                alertDialog.setTitle(this.getResources().getString(R.string.payment_alert_title));
                                alertDialog.setMessage(this.getResources().getString(R.string.payment_alert_text));
                                alertDialog.setCancelable(true);
                                if (!menu.getPaymentURL().isEmpty()) {
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.invoice_pay),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menu.getPaymentURL()));
                                                    DEMainMenu.this.startActivity(intent);
                                                }
                                            });
                                }
                                alertDialog.show();
                            }
                        } else if (menu.getPendingSurveys() != null && menu.getPendingSurveys().length() > 0) {
                            String lastMessage = DEUserPreferences.getString(this, LAST_SURVEY_MESSAGE_TAG);
                            String currentMessage = (new DEDate()).toString();
                            if (!currentMessage.equals(lastMessage)) {
                                DEUserPreferences.setString(this, LAST_SURVEY_MESSAGE_TAG, currentMessage);
                                DEMainMenu activity = this;
                                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                                alertDialog.setTitle(this.getResources().getString(R.string.survey_popup_title));
                                alertDialog.setMessage(this.getResources().getString(R.string.survey_popup_text));
                                alertDialog.setCancelable(true);
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.do_answer),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                DEMainMenu.this.startActivity(DEWhiteLabelFactory.getWhiteLabel().getFilteredTimeline(activity, menu, 6));
                                            }
                                        });
                                alertDialog.show();
                            }
                        } else {
                            // When the white label's showCustomPopups returns false, the rate
                            // dialog is considered instead.
                            if (!DEWhiteLabelFactory.getWhiteLabel().showCustomPopups(this, menu)) {
                                checkAndShowRateDialog(menu);
                            }
                        }
                    }

                    // Syncs local trip state with the server after any popup has been queued.
                    doNavigationResume(menu);

                    if (menu.isTokenExpired()) {
                        // Asks for a new messaging token when the server reports the current one
                        // as expired.
                        DEMessagingUtil.generateToken(this, null);
                    }

                    DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, menu);
                }

            } else if ( caller instanceof DELogout ) {
                // A failed logout keeps the user here with the mapped error message. A successful
                // one deletes the school image, resets the stored image and school, and sets a
                // result carrying KEY_RESET_REGISTER_CODE for the screen below. It then finishes
                // and opens email login.
                DELogout logout = (DELogout)caller;
                pd.dismiss();
                if ( ! logout.getServiceResponse().isResponseOk() ){
                    //-- show error
                    DEWindowHelper.showDialogAlert(this,logout.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }else{
                    //-- reset
                    DESchoolImageHelper.deleteImage();
                    DEDatabaseParents database = new DEDatabaseParents(this);
                    database.doResetImage();
                    database.doResetSchool();

                    Intent intent = new Intent();
                    intent.putExtra(KEY_RESET_REGISTER_CODE, true);
                    setResult(RESULT_OK, intent);
                    finish();
                    intent = new Intent(this, DELoginEmailView.class);
                    startActivity(intent);
                }
            } else if ( caller instanceof  DEGeoLocationStartTrip ){
                // The server has accepted the trip start, so location tracking begins and the
                // notification area is refreshed.
                mGeoLocationStartTrip = (DEGeoLocationStartTrip)caller;

                new DELocation(this,this).start();

                DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, mMenu.getMenuUpdates());
            }
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }

        // Outside the try so the school rows follow the current list even when a branch above
        // failed.
        this.setSchoolsMultipleLogin();
    }

    /**
     * Hands the stored register code to the email register screen and closes the menu.
     */
    private void goLoginEmail(){
        String registerCode = DEUserPreferences.getRegisterCode(this);
        Intent intent = new Intent();
        intent.setClass(this, DELoginEmailRegisterView.class);
        intent.putExtra("registerCode", registerCode);
        startActivity(intent);
        finish();
    }

    /**
     * Makes the view a square whose side is the parent size times the percentage, truncated to
     * whole pixels. Example: 1080 × 0.3 gives 324 by 324.
     */
    private static void setLayoutSize( View v, int parent, double percentage ){
        int width = (int)((double)parent * percentage);
        ViewGroup.LayoutParams layout = v.getLayoutParams();
        layout.width 	= width;
        layout.height 	= width;
        v.setLayoutParams(layout);
    }

    /**
     * Brings the local trip state in line with the server's. Active on both sides keeps
     * location running. Active only on the server stores the trip id and asks the server to start it, and
     * location begins when that call finishes. Active only locally clears the id to 0 and stops
     * location.
     */
    private void doNavigationResume(DEMenuUpdates menu) throws Exception{

        if ( menu.isActiveTrip() ){
            if ( DELogin.isTripActive(this) ){
                //start location service
                new DELocation(this,this).start();
            }else{
                DELogin.setTripId(this, menu.getIdTrip());
                // Needs a non-null start-trip loader, which doInitFragments creates. Tracking
                // starts in onServiceFinish once this call completes.
                mGeoLocationStartTrip.doExecute();
            }
        }else {
            if ( DELogin.isTripActive(this)) {
                DELogin.setTripId(this, 0);
                //stop service
                new DELocation(this, this).end();
            }
        }
    }

    /**
     * Needs mMenu to exist, because the white-label setup reads its menu updates. The main tiles
     * are sized from the shorter screen side in pixels. Example: 360 × 640 dp at density 3 gives
     * 1080 × 1920 px, so the size is 1080. The inset listeners turn three spacer views into
     * status-bar and navigation-bar offsets for the edge-to-edge layout.
     */
    private void doInitControls() throws Exception{
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        
        paneLayout = (SlidingPaneLayout) findViewById(R.id.menu_panel);

        int width = getResources().getConfiguration().screenWidthDp;
        int height = getResources().getConfiguration().screenHeightDp;
        width = dpToPx(width);
        height = dpToPx(height);
        initMainMenu(width > height ? height : width);
        initShortcutMenu();

        //custom
        DEWhiteLabelFactory.getWhiteLabel().setupMainMenu(this, mMenu.getMenuUpdates());
        DEWhiteLabelFactory.getWhiteLabel().setupShortcutMenu(this, mMenu.getMenuUpdates());
        DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, mMenu.getMenuUpdates());

        DETransparentNavigation.setTransparentNavigation(this);

        ViewCompat.setOnApplyWindowInsetsListener((LinearLayout) findViewById(R.id.extras_top_offset), (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemInsets.top, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            // Makes the top spacer as tall as the status bar plus 2 dp; the shortcuts spacer below
            // adds 1 dp.
            params.height = systemInsets.top + dpToPx(2);
            v.setLayoutParams(params);

            return insets;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.shortcuts_top_offset), (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemInsets.top, 0, 0);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = systemInsets.top + dpToPx(1);
            v.setLayoutParams(params);

            return insets;
        });

        // Makes the bottom spacer as tall as the bottom system bar, so the last shortcuts are not
        // covered by navigation.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.shortcuts_bottom_offset), (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams params = v.getLayoutParams();

            params.height = systemInsets.bottom;
            v.setLayoutParams(params);

            return insets;
        });
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel for positive input. Example: 2 dp at
     * density 2.625 gives 5.25 + 0.5 = 5.75, which becomes 5.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * Runs on create, on resume and on each return. The login validator is always new. The other
     * three are only created when null, so a loader that a service callback swapped in is kept. A
     * new menu loader is filled from the "MENU_UPDATES" preference when that string is not empty,
     * so the screen has data before the first fetch completes.
     */
    private void doInitFragments() throws Exception{
        mLoginValidate = new DELoginValidate(this);
        if ( mLogout == null ){
            mLogout = new DELogout(this);
        }
        if ( mMenu == null ){
            mMenu = new DEMenuUpdatesLoader(this);
            String menu = DEUserPreferences.getString(this,"MENU_UPDATES");
            if(!menu.isEmpty()){
                mMenu.getMenuUpdates().load(new JSONObject(menu));
            }
        }
        if ( mGeoLocationStartTrip == null ){
            mGeoLocationStartTrip = new DEGeoLocationStartTrip(this);
        }
    }

    private void doPostSavedInstance(Bundle outState) throws Exception {
        outState.putString("menuUpdates",
                mMenu.getMenuUpdates().save().toString());
    }

    /**
     * A fresh start fetches the menu; onResume fetches it again, so two fetches start on a cold
     * launch. A restore rebuilds the menu from the "menuUpdates" JSON saved by doPostSavedInstance
     * without calling the service.
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception{
        //region.Restore Menu Updates
        if ( savedInstanceState == null ){
            mMenu.doExecute();
        }else {
            mMenu.getMenuUpdates().load(
                    new JSONObject(savedInstanceState.getString("menuUpdates")));

            DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, mMenu.getMenuUpdates());
        }
        //endregion
    }

    /**
     * Receives the location broadcasts that the receiver passes to the singleton; other actions
     * are ignored. A missing status extra reads as 0. A started status refreshes the menu and
     * shows the arriving banner. An ended status clears the trip id. The two provider statuses
     * show toasts. An error parses the "error" extra as a service error and shows its message.
     * After any status the notification area is refreshed.
     */
    public void update(Observable observable, Object data) {
        try {
            if ( observable instanceof DEObservableIntent ){
                Intent intent = (Intent)data;
                if ( intent.getAction().equals(DELocation.ACTION) ){

                    switch(intent.getIntExtra("status", 0)){
                        case DELocation.STATUS_STARTED :
                            mMenu.doExecute();

                            //animation
                            Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
                            ((TextView)findViewById(R.id.arrivingNotificationTitle)).setText(R.string.menu_arriving_main);
                            ((TextView)findViewById(R.id.arrivingNotificationDescription)).setText(R.string.msg_arriving_at_school_announce_description);
                            findViewById(R.id.arrivingNotification).setVisibility(View.VISIBLE);
                            findViewById(R.id.arrivingNotification).startAnimation(slide);
                            findViewById(R.id.arrivingNotification).getAnimation().setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationRepeat(Animation animation) {}
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    findViewById(R.id.arrivingNotification).setVisibility(View.GONE);
                                }
                            });
                            break;
                        case DELocation.STATUS_ENDED :
                            DELogin.setTripId(this,0);
                            break;
                        case DELocation.STATUS_NO_PROVIDER :
                            Toast.makeText(this,getString(R.string.msg_gps_provider_not_available),Toast.LENGTH_SHORT).show();
                            break;
                        case DELocation.STATUS_NOT_ALLOWED :
                            Toast.makeText(this,getString(R.string.msg_gps_authorization),Toast.LENGTH_SHORT).show();
                            break;
                        case DELocation.STATUS_ERROR :
                            DEServiceError serviceError = new DEServiceError(new JSONObject(intent.getStringExtra("error")));
                            Toast.makeText(this,serviceError.getMappedErrorMessage(this),Toast.LENGTH_SHORT).show();
                            // For these two codes the saved gate or car is replaced with an empty
                            // one, the trip id set to 0 and location stopped; other error codes
                            // only show the toast.
                            if ( serviceError.getCode().equals("ER61") ){
                                DELogin.setDefaultGate(this, new DEGateData());
                                DELogin.setTripId(this,0);
                                //stop service
                                new DELocation(this, this).end();
                            }else if ( serviceError.getCode().equals("ER56") ){
                                DELogin.setDefaultCar(this, new DECarData());
                                DELogin.setTripId(this,0);
                                //stop service
                                new DELocation(this, this).end();
                            }
                            break;
                    }

                    DEWhiteLabelFactory.getWhiteLabel().handleMainMenuNotificationUpdate(this, mMenu.getMenuUpdates());

                }
            }
        }catch (Exception e){
            new DEBug(getClass().getSimpleName(),"update", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
    }

    /**
     * size is the shorter screen side in pixels. Each tile image side is that size times the white
     * label's percentage for that tile.
     */
    private void initMainMenu(int size){
        findViewById(R.id.menuCenter).setOnClickListener(this);
        findViewById(R.id.menuTopLeft).setOnClickListener(this);
        findViewById(R.id.menuTopRight).setOnClickListener(this);
        findViewById(R.id.menuBottomLeft).setOnClickListener(this);
        findViewById(R.id.menuBottomRight).setOnClickListener(this);
        findViewById(R.id.imageExtras).setOnClickListener(this);

        setLayoutSize(findViewById(R.id.imageCenter), size, DEWhiteLabelFactory.getWhiteLabel().getMainMenuCenterImageSizePercentage(this));
        setLayoutSize(findViewById(R.id.imageTopLeft), size, DEWhiteLabelFactory.getWhiteLabel().getMainMenuTopLeftImageSizePercentage(this));
        setLayoutSize(findViewById(R.id.imageTopRight), size, DEWhiteLabelFactory.getWhiteLabel().getMainMenuTopRightImageSizePercentage(this));
        setLayoutSize(findViewById(R.id.imageBottomLeft), size, DEWhiteLabelFactory.getWhiteLabel().getMainMenuBottomLeftImageSizePercentage(this));
        setLayoutSize(findViewById(R.id.imageBottomRight), size, DEWhiteLabelFactory.getWhiteLabel().getMainMenuBottomRightImageSizePercentage(this));
    }

    /**
     * Runs from doInitControls and on each resume, so row visibility follows the latest menu
     * flags. Presence justification needs the class diary as well as its own flag. The arriving
     * shortcut only gets a click listener when enabled, and its visibility is not set here.
     * Classroom, cameras and market always get listeners but are shown or hidden by their flags.
     */
    private void initShortcutMenu(){
        findViewById(R.id.shortcut_change_login_1).setOnClickListener(this);
        findViewById(R.id.shortcut_change_login_2).setOnClickListener(this);
        findViewById(R.id.shortcut_change_login_3).setOnClickListener(this);
        findViewById(R.id.shortcut_change_login_4).setOnClickListener(this);

        if ( mMenu.getMenuUpdates().isClassDiaryEnabled() ){
            findViewById(R.id.shortcut_class).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_class_separator).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_class).setOnClickListener(this);
            if ( mMenu.getMenuUpdates().isJustifyPresenceEnabled() ){
                findViewById(R.id.shortcut_presenceJustification).setVisibility(View.VISIBLE);
                findViewById(R.id.shortcut_presence_justification_separator).setVisibility(View.VISIBLE);
                findViewById(R.id.shortcut_presenceJustification).setOnClickListener(this);
            }else{
                findViewById(R.id.shortcut_presenceJustification).setVisibility(View.GONE);
                findViewById(R.id.shortcut_presence_justification_separator).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.shortcut_class).setVisibility(View.GONE);
            findViewById(R.id.shortcut_class_separator).setVisibility(View.GONE);
            findViewById(R.id.shortcut_presenceJustification).setVisibility(View.GONE);
            findViewById(R.id.shortcut_presence_justification_separator).setVisibility(View.GONE);
        }

        if ( mMenu.getMenuUpdates().isArrivingAtSchoolEnabled() ){
            findViewById(R.id.shortcut_arriving).setOnClickListener(this);
        }

        if ( mMenu.getMenuUpdates().isClassDiaryEnabled() ){
            findViewById(R.id.shortcut_classdiary_events).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_classdiary_events_separator).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_classdiary_events).setOnClickListener(this);
        }else{
            findViewById(R.id.shortcut_classdiary_events).setVisibility(View.GONE);
            findViewById(R.id.shortcut_classdiary_events_separator).setVisibility(View.GONE);
        }

        if ( mMenu.getMenuUpdates().isReportCardEnabled() ){
            findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_reportcard).setOnClickListener(this);
        }else{
            findViewById(R.id.shortcut_reportcard).setVisibility(View.GONE);
            findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.GONE);
        }

        findViewById(R.id.shortcut_medicines).setOnClickListener(this);

        findViewById(R.id.shortcut_classroom).setOnClickListener(this);
        if ( ! mMenu.getMenuUpdates().isGoogleClassroomEnabled() ){
            findViewById(R.id.shortcut_classroom).setVisibility(View.GONE);
            findViewById(R.id.shortcut_classroom_separator).setVisibility(View.GONE);
        }else{
            findViewById(R.id.shortcut_classroom).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_classroom_separator).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.shortcut_cameras).setOnClickListener(this);
        if ( ! mMenu.getMenuUpdates().isCamerasEnabled() ){
            findViewById(R.id.shortcut_cameras).setVisibility(View.GONE);
            findViewById(R.id.shortcut_cameras_separator).setVisibility(View.GONE);
        }else{
            findViewById(R.id.shortcut_cameras).setVisibility(View.VISIBLE);
            findViewById(R.id.shortcut_cameras_separator).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.shortcut_pdf).setOnClickListener(this);
        findViewById(R.id.shortcut_test_results).setOnClickListener(this);
        findViewById(R.id.shortcut_test_contents).setOnClickListener(this);
        findViewById(R.id.shortcut_access).setOnClickListener(this);
        findViewById(R.id.shortcut_photo_album).setOnClickListener(this);
        findViewById(R.id.shortcut_meal).setOnClickListener(this);
        findViewById(R.id.shortcut_diary).setOnClickListener(this);
        findViewById(R.id.documents).setOnClickListener(this);
        findViewById(R.id.shortcut_surveys).setOnClickListener(this);
        findViewById(R.id.shortcut_financial).setOnClickListener(this);
        findViewById(R.id.shortcut_texts).setOnClickListener(this);
        findViewById(R.id.shortcut_school_news).setOnClickListener(this);
        findViewById(R.id.profile).setOnClickListener(this);
        findViewById(R.id.cars_shortcut).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        findViewById(R.id.shortcut_market).setOnClickListener(this);
        if ( ! mMenu.getMenuUpdates().isMktEnabled() ){
            findViewById(R.id.shortcut_market).setVisibility(View.GONE);
        }else{
            findViewById(R.id.shortcut_market).setVisibility(View.VISIBLE);
        }
    }

    /**
     * One school hides all four switch rows, the separator and the title. Two to four schools
     * label that many rows and hide the unused ones. Zero or more than four leaves the layout as
     * it is. Rows hidden here are never shown again by this method.
     */
    public void setSchoolsMultipleLogin(){
        TextView schoolText1 = (TextView) findViewById(R.id.shortcut_change_login_text_1);
        TextView schoolText2 = (TextView) findViewById(R.id.shortcut_change_login_text_2);
        TextView schoolText3 = (TextView) findViewById(R.id.shortcut_change_login_text_3);
        TextView schoolText4 = (TextView) findViewById(R.id.shortcut_change_login_text_4);

        switch (schools.size()){
            case 1:
                findViewById(R.id.shortcut_change_login_1).setVisibility(View.GONE);
                findViewById(R.id.shortcut_change_login_2).setVisibility(View.GONE);
                findViewById(R.id.shortcut_change_login_3).setVisibility(View.GONE);
                findViewById(R.id.shortcut_change_login_4).setVisibility(View.GONE);
                findViewById(R.id.shortcut_school_separator).setVisibility(View.GONE);
                findViewById(R.id.shortcut_title_login).setVisibility(View.GONE);
                break;
            case 2:
                schoolText1.setText(schools.get(0).getName());
                schoolText2.setText(schools.get(1).getName());
                findViewById(R.id.shortcut_change_login_3).setVisibility(View.GONE);
                findViewById(R.id.shortcut_change_login_4).setVisibility(View.GONE);
                break;
            case 3:
                schoolText1.setText(schools.get(0).getName());
                schoolText2.setText(schools.get(1).getName());
                schoolText3.setText(schools.get(2).getName());
                findViewById(R.id.shortcut_change_login_4).setVisibility(View.GONE);
                break;
            case 4:
                schoolText1.setText(schools.get(0).getName());
                schoolText2.setText(schools.get(1).getName());
                schoolText3.setText(schools.get(2).getName());
                schoolText4.setText(schools.get(3).getName());
                break;
        }
    }

    /**
     * Asks the login service for every school linked to the stored register code. Each returned
     * entry is appended to the list, which is not cleared first, so it is called once from
     * onCreate. The rows are then refreshed and the list is saved to preferences. A missing
     * network gets its own toast; any other error shows the incorrect-token message.
     */
    public void getSchoolsForRegisterCode(){

        new DEServiceGenericParents(this){
            @Override
            public void onResponseOk(JSONObject responseParameters) throws Exception {
                if ( responseParameters.has("data") ){
                    JSONArray data = responseParameters.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONSafe school = new JSONSafe(data.getJSONObject(i));
                        DEMainMenu.this.schools.add(new School(school.getString("name"), school.getString("registerCode"), school.getString("schemaName")));
                    }
                    DEMainMenu.this.setSchoolsMultipleLogin();
                    DEUserPreferences.setSchools(activity, DEMainMenu.this.schools);
                }
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                this.serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                this.serviceClassName = "loginEmailService";
                this.serviceMethodName = "getSchoolsFromRegisterCode";

                serviceParameters.put("registerCode", DEUserPreferences.getRegisterCode(this.activity));
            }

            @Override
            public void onResponseError(DEServiceError serviceError) {
                super.onResponseError(serviceError);
                if ( serviceError.getCode().equals(DEServiceCaller.ERROR_NO_INTERNET) ){
                    Toast.makeText(activity, R.string.msg_err_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(activity, R.string.login_email_msg_incorrect_token, Toast.LENGTH_SHORT).show();
            }
        }.doExecute();
    }

    /**
     * Changes the local login to the chosen school before calling the service: defaults are reset
     * and the register code and school name are stored, also in the database. The switch-school
     * call then runs with that school's schema name. On success, flags from the reply's "data"
     * object are copied into DELogin and the confirmation is posted. The screen then restarts from
     * DEInitialView so everything reloads for the new school.
     */
    public void loginSchool(int index){
        DELogin.resetDefaults(this);
        DEUserPreferences.setRegisterCode(this, schools.get(index).getRegisterCode());
        DEUserPreferences.setSchoolName(this, schools.get(index).getName());
        new DEDatabaseParents(this).setSchoolName(schools.get(index).getName());
        String schemaName = schools.get(index).getSchemaName();

        new DEServiceGenericParents(this){
            @Override
            public void fillServiceParameters() throws JSONException {
                this.serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                this.serviceClassName = "loginEmailService";
                this.serviceMethodName = "switchSchool";

                // A fresh parameter object, so the request carries only schemaName.
                serviceParameters = new JSONObject();
                serviceParameters.put("schemaName", schemaName);
            }

            @Override
            public void onServiceFinished(DEServiceResponse response, JSONObject responseParameters) throws Exception {
                super.onServiceFinished(response, responseParameters);
                DELogin login = DEMainMenu.this.mLoginValidate.getLogin();
                login.setServiceResponse(response);
                if ( response.isResponseOk() ){
                    JSONSafe data = new JSONSafe(responseParameters.getJSONObject("data"));
                    if ( data.has("registerCode") ){
                        login.setRegisterCode(data.getString("registerCode"));
                    }
                    // The register code returned by the service goes only on the login object; the
                    // stored one becomes the literal "deprecated".
                    setRegisterCode("deprecated");
                    DEUserPreferences.setRegisterCode(activity, "deprecated");
                    DEUserPreferences.setNoCommit(activity, false);
                    DELogin.setSplashTextEnabled(activity, data.getBoolean("isSplashTextEnabled"));
                    DELogin.setTimelineEnabled(activity, data.getBoolean("isTimelineEnabled"));
                    DELogin.setArrivingEnabled(activity, data.getBoolean("isArrivingAtSchoolEnabled"));
                    DELogin.setFinancialMuralFeed(activity, data.getBoolean("financialMuralFeed"));
                    DELogin.setIsMultipleLogin(activity, data.getBoolean("isMultipleLogin"));
                    DELogin.setSchemaName(activity, data.getString("schemaName"));
                    DELogin.setIdSchemaMapping(activity, data.getInt("idSchema"));
                    login.setConfirmation(new DEConfirmation(data));
                    login.getConfirmation().doPost(activity);

                    Intent intent = new Intent();
                    intent.setClass(DEMainMenu.this, DEInitialView.class);
                    DEMainMenu.this.startActivity(intent);
                    DEMainMenu.this.finish();
                }
            }

            // Left empty because onServiceFinished above handles both success and failure.
            @Override
            public void onResponseOk(JSONObject responseParameters) throws Exception {

            }
        }.doExecute();
    }

    /**
     * Shows the deprecated-device alert and subtitle separated by a blank line; its button only
     * closes the dialog.
     */
    private void deprecatedPopMessage(){
        DEWindowHelper.showDialogAlert(this,
                TextUtils.concat(getString(R.string.deprecated_device_alert), "\n\n", getString(R.string.deprecated_device_alert_subtitle)).toString(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Runs on every resume. When offline, the no-internet dialog offers two actions: the first
     * listener starts a new instance of this screen, the second closes it.
     */
    private void verifyNetwork(){
        Intent reloadIntent = new Intent(this, DEMainMenu.class);
        if ( ! isNetworkAvailable() ){
            DEWindowHelper.showDialogNoInternet(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DEMainMenu.this.startActivity(reloadIntent);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DEMainMenu.this.finish();
                }
            });
        }
    }

    /**
     * No active network, or one that is not connected, counts as offline.
     */
    private Boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads the checkpoint version code on the calling thread, then runs the store query on one
     * background thread.
     */
    public void checkVersionUpdates(Context context){
        int checkpointVersionCode = new DECheckpointAppVersionLoader(this).getCheckPointAppVersionCode();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                getPlayStoreVersion(checkpointVersionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Its thread ends once the query has started.
        executor.shutdown();
    }

    /**
     * Only a store version that is available as a flexible update is passed to compareVersions.
     * Play task listeners run on the main thread by default, so the popup can open from there.
     * Failures are only logged.
     */
    private void getPlayStoreVersion(int checkpointVersionCode){
        try {
            AppUpdateManagerFactory.create(getApplicationContext()).getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        if ( info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) ){
                            compareVersions(info.availableVersionCode(), checkpointVersionCode);
                        }
                    })
                    .addOnFailureListener(error -> Log.e("PlayStore version: ", error.toString()));
        } catch (Exception e) {
            Log.e("PlayStore version: ", e.toString());
        }
    }

    /**
     * Example: checkpoint 4400 with store 4410 shows the popup. Store 4390 does not. A checkpoint
     * at or below the installed version code never does, whatever the store has.
     */
    public void compareVersions(int storeVersionCode, int checkpointVersionCode){
        // ask for an update when the checkpoint is newer than this version and the store already offers it
        if ( storeVersionCode >= checkpointVersionCode && BuildConfig.VERSION_CODE < checkpointVersionCode ){
            showAppVersionPopUp(this);
        }
    }

    /**
     * A single-button alert whose button opens this app's store page.
     */
    public void showAppVersionPopUp(Context context){
        DEWindowHelper.showDialogAlert(this,
                TextUtils.concat(getString(R.string.update_required_title), "\n\n", getString(R.string.update_required_title_subtitle)).toString(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPlayStore(context);
                    }
                });
    }

    /**
     * Tries the store app's market link for this package first. If no app can handle it, the same
     * page opens as a web link.
     */
    private static void openPlayStore(Context context){
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
