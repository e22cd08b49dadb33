/*
 * Sends setMessagesRead with the contact's id and responsible flag and the message id up to which
 * the channel was read; the answer is ignored. setContact must be called first. Unlike the message
 * loader, the id is not reset after a request, so executing the same instance again confirms the
 * same id.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationContact;

import org.json.JSONObject;

/** Tells the server the messages of a channel were read up to a message id. */
public class DENotificationReadConfirmation extends DEServiceCaller {

    private DENotificationContact contact;
    /**
     * Defaults to 0 when never set; a null passed to the setter reaches JSONObject.put(String,
     * Object), which drops the "idNotification" key.
     */
    private Long idNotification = 0L;

    public DENotificationReadConfirmation(Activity activity) {
        super(activity, "notificationService", "setMessagesRead");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/notificationService.php";
    }

    public void setContact(DENotificationContact contact) {
        this.contact = contact;
    }

    public void setIdNotification(Long idNotification) {
        this.idNotification = idNotification;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idContact", contact.getIdContact())
                .put("isResponsible", contact.isResponsible())
                .put("idNotification", idNotification);
    }

    /**
     * Nothing is read from the answer and no state changes.
     */
    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
