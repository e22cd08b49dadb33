/*
 * Builds the request for the notification service's getMessages call from the contact and the
 * after/before bounds, then parses the answer into a fresh DENotification of contacts and
 * messages. getInputServiceParameter sends the bounds and puts both back to 0, so bounds set
 * before one execution shape only that request. setFromContact must be called before execution,
 * because building the parameters reads the contact.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessageContacts;
import com.zalrato.parents.models.DENotificationMessages;

import org.json.JSONObject;

/**
 * Loads a page of a conversation: the newest messages, or those after or before an id, matching
 * the contact's search term, with the people who wrote them. The bounds serve one call only.
 */
public class DENotificationMessageLoader extends DEServiceCaller {

    /** One loaded page. */
    public class DENotification {
        private final DENotificationMessages messages = new DENotificationMessages();
        /**
         * DENotification is an inner class, so this reaches the enclosing loader's activity; a
         * page can only be created through a loader instance.
         */
        private final DENotificationMessageContacts contacts = new DENotificationMessageContacts(activity);

        public DENotificationMessages getMessages() {
            return messages;
        }

        public DENotificationMessageContacts getContacts() {
            return contacts;
        }
    }

    /**
     * Must be set before execution; getInputServiceParameter reads its id, responsible flag and
     * search term without a null check.
     */
    private DENotificationContact fromContact;
    /**
     * A null set here is passed to JSONObject.put(String, Object), which removes the key, so the
     * request then goes without messagesAfter.
     */
    private Long messagesAfter = 0L;
    private Long messagesBefore = 0L;
    /**
     * Starts as an empty page, so getNotification never returns null, even before the first
     * answer.
     */
    private DENotification notification = new DENotification();

    public DENotificationMessageLoader(Activity activity) {
        super(activity, "notificationService", "getMessages");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/notificationService.php";
    }

    public void setFromContact(DENotificationContact fromContact) {
        this.fromContact = fromContact;
    }

    public void setMessagesAfter(Long messagesAfter) {
        this.messagesAfter = messagesAfter;
    }

    public void setMessagesBefore(Long messagesBefore) {
        this.messagesBefore = messagesBefore;
    }

    /** The messages older than the oldest loaded one and newer than answeredId - 1. */
    public void setMessagesAfterAnswered(Long oldestLoadedId, long after) {
        // Both bounds are set in one call so the next request asks for the window between them:
        // with 120 as the oldest loaded id and a reply target of 100, pass (120, 99).
        this.messagesBefore = oldestLoadedId;
        this.messagesAfter = after;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idContact", fromContact.getIdContact())
                .put("isResponsible", fromContact.isResponsible())
                .put("messagesAfter", messagesAfter)
                .put("messagesBefore", messagesBefore)
                .put("searchTerm", fromContact.getSearchTerm());
        // Resetting after building means a later execution with no new bounds asks for the newest
        // page again instead of repeating this window.
        messagesAfter = 0L;
        messagesBefore = 0L;
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // Replaced before the status check, so a failed answer leaves an empty page rather than
        // the previous one; references taken earlier keep the old page.
        notification = new DENotification();
        if (response.isResponseOk()) {
            // getJSONObject throws when "data" is missing, so an ok answer without it ends the
            // parse with an empty page.
            JSONObject data = json.getJSONObject("data");
            notification.contacts.load(data.getJSONArray("contacts"));
            notification.messages.load(data.getJSONArray("messages"));
        }
    }

    public DENotification getNotification() {
        return notification;
    }
}
