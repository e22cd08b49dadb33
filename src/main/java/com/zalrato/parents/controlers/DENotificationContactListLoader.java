/*
 * Fetches the contacts the user can message and parses them into a DENotificationMessageContacts
 * built for the activity.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationMessageContacts;

import org.json.JSONObject;

/** Loads the message channels of the login. */
public class DENotificationContactListLoader extends DEServiceCaller {

    private DENotificationMessageContacts contacts;

    public DENotificationContactListLoader(Activity activity) {
        super(activity, "notificationService", "getContacts");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/notificationService.php";
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // A new holder is made on every answer, failed ones included, so getContacts is not null
        // after any finished call. On a failure the holder is not loaded from the answer.
        contacts = new DENotificationMessageContacts(activity);
        if (response.isResponseOk())
            contacts.load(json.getJSONObject("data").getJSONArray("contacts"));
    }

    /**
     * Null until the first answer has been handled.
     */
    public DENotificationMessageContacts getContacts() {
        return contacts;
    }
}
