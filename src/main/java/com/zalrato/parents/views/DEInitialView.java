/*
 * Chooses the first screen from the stored register code and from how the menu-data request ends.
 * onCreate either opens the login at once or starts a DEMenuUpdatesLoader with this activity as
 * its callback. The callbacks compare the caller with that loader to pick the login or the main
 * menu, and a school image download reported here is saved along with its number. Each exit path
 * starts the next screen and finishes this one, so going back does not return here.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEMenuUpdatesLoader;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.database.DEDatabaseParents;

import java.util.Arrays;

/**
 * The app's start. Without a stored register code it opens the login; with one it checks the
 * session by loading the menu data, then opens the main screen, or the login when the session is
 * no longer valid.
 */
public class DEInitialView extends Activity implements DEServiceCaller.ServiceCallback {

    /**
     * Error codes on which the stored register code is cleared and the login opens; any other
     * failure still opens the main screen.
     */
    private static final String[] INVALID_SESSION = {"ER401", "ER41", "ER71", "ER72", "ER91"};

    /**
     * Kept so the callbacks can recognise the loader's own results, and read for the school image
     * number.
     */
    private DEMenuUpdatesLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.view_initial);
            DEFileManager.setContext(this);
            // An empty stored register code sends the user straight to the login without any
            // request.
            if (DEUserPreferences.getRegisterCode(this).isEmpty()) {
                openLogin();
            } else {
                loader = new DEMenuUpdatesLoader(this);
                loader.doExecute();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void openLogin() {
        startActivity(new Intent(this, DELoginEmailView.class));
        finish();
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        // A cancelled menu load is handled like a failure without a listed code, so the main
        // screen opens.
        if (caller == loader)
            openMainMenu();
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            // A failed image download falls through to the loader check, matches nothing there and
            // is ignored.
            if (caller instanceof DEServiceCallerURLImageGet && caller.getServiceResponse().isResponseOk()) {
                DESchoolImageHelper.saveImage(((DEServiceCallerURLImageGet) caller).getImage());
                // Stores the loaded menu's school image id in the database next to the saved
                // image, which relies on the loader's menu updates being loaded.
                new DEDatabaseParents(this).setImageNo(loader.getMenuUpdates().getIdSchoolImage());
            } else if (caller == loader) {
                // For example, a failure with code ER41 clears the register code and opens the
                // login, while a failure whose code is not in the list opens the main menu.
                if (!caller.getServiceResponse().isResponseOk()
                        && Arrays.asList(INVALID_SESSION).contains(caller.getServiceResponse().getServiceError().getCode())) {
                    DEUserPreferences.setRegisterCode(this, "");
                    openLogin();
                } else {
                    // without the server the main screen still opens, with the menu last stored
                    openMainMenu();
                }
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void openMainMenu() {
        Intent intent = new Intent();
        DEMainMenu.buildMainMenuIntent(this, intent);
        startActivity(intent);
        finish();
    }
}
