package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.database.DEDatabaseParents;
import com.zalrato.parents.models.DEMenuUpdates;

import org.json.JSONObject;

/**
 * Loads the main menu's data and keeps it under "MENU_UPDATES". When the school image changed, or
 * its file is gone, the new one is downloaded; the download reports to the Activity. An invalid
 * session answers ER401, ER41, ER71, ER72 or ER91.
 */
public class DEMenuUpdatesLoader extends DEServiceCaller {

    private final DEMenuUpdates menuUpdates = new DEMenuUpdates();

    public DEMenuUpdatesLoader(Activity activity) {
        super(activity, "menuService", "getMenuUpdates");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/menuService.php";
    }

    public DEMenuUpdates getMenuUpdates() {
        return menuUpdates;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (!response.isResponseOk())
            return;
        menuUpdates.load(json.getJSONObject("data"));
        DEUserPreferences.setString(activity, "MENU_UPDATES", menuUpdates.save().toString());
        DEDatabaseParents database = new DEDatabaseParents(activity);
        if ((!database.getImageNo().equals(menuUpdates.getIdSchoolImage()) || !DESchoolImageHelper.imageFileExists())
                && !menuUpdates.getSchoolMediaURL().isEmpty()) {
            DEImage image = new DEImage();
            image.setIdMedia(1);
            new DEServiceCallerURLImageGet(activity, image, menuUpdates.getSchoolMediaURL()).doExecute();
        }
    }
}
