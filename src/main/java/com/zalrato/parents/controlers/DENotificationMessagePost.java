/*
 * Sends a text to the destination contact through postMessage, with the id of the message it
 * answers, and ignores the answer. setDestinationContact must be called before execution, because
 * the parameters read its id and responsible flag.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationContact;

import org.json.JSONObject;

/** Sends a text message to a channel, optionally as the reply to a message (answered id, 0 = none). */
public class DENotificationMessagePost extends DEServiceCaller {

    private DENotificationContact destinationContact;
    /**
     * Starts as "", so an execution before setMessage sends an empty text, not a missing key.
     */
    private String message = "";
    /**
     * 0 means the message answers none.
     */
    private long idNotificationMessageAnswered;

    public DENotificationMessagePost(Activity activity) {
        super(activity, "notificationService", "postMessage");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/notificationService.php";
    }

    public void setDestinationContact(DENotificationContact destinationContact) {
        this.destinationContact = destinationContact;
    }

    public void setMessage(String message) {
        // Passing 0 clears any answered id left by an earlier two-argument call, so a plain
        // message never goes as a stale reply.
        setMessage(message, 0);
    }

    public void setMessage(String message, long idNotificationMessageAnswered) {
        this.message = message;
        this.idNotificationMessageAnswered = idNotificationMessageAnswered;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idContact", destinationContact.getIdContact())
                .put("isResponsible", destinationContact.isResponsible())
                .put("message", message)
                .put("idNotificationMessageAnswered", idNotificationMessageAnswered);
    }

    /**
     * The answer is not read; nothing here changes on success or failure.
     */
    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
