/*
 * Shared base of the message posts. The subclass chooses the service method and sets message, and
 * setDestination chooses the channel. getInputServiceParameter builds the common fields, and the
 * file and image posts add their own content to them. On success onServiceFinished writes the
 * server's ids and media URL into the same message object, which the image post reads after
 * calling super.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessage;

import org.json.JSONObject;

/**
 * A picture, video, audio or file message sent to a channel; each kind adds its content to the
 * parameters. On success the message takes the server's id and media.
 */
public abstract class DENotificationMediaPost extends DEServiceCaller {

    /**
     * Protected so that subclasses can set it, either in their constructor or through their own
     * setter; it must be set before the request is built.
     */
    protected DENotificationMessage message;
    /**
     * Must be set before the request is built, since getInputServiceParameter dereferences it.
     */
    private DENotificationContact destination;

    protected DENotificationMediaPost(Activity activity, String serviceMethodName) {
        super(activity, "notificationService", serviceMethodName);
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/notificationService.php";
    }

    public void setDestination(DENotificationContact destination) {
        this.destination = destination;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // JSONObject.put returns the same object, so subclasses can keep chaining put on the
        // result.
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idContact", destination.getIdContact())
                .put("isResponsible", destination.isResponsible())
                .put("mimeType", message.getMimeType())
                .put("idNotificationMessageAnswered", message.getIdNotificationMessageAnswered());
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (!response.isResponseOk())
            return;
        JSONObject data = json.getJSONObject("data");
        message.setIdMessage(data.getLong("idMessage"));
        // idMedia and mediaURL use opt, so an answer without them still succeeds, giving 0 and an
        // empty string. idMessage uses getLong and throws when it is missing.
        message.setIdMedia(data.optLong("idMedia"));
        message.setMediaURL(data.optString("mediaURL"));
    }
}
