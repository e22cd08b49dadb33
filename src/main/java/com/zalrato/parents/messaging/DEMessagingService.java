package com.zalrato.parents.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.parents.R;

import java.util.Map;

/**
 * Receives the school's pushes. The screen in front (currentReceiver) gets them; with none, the
 * push is shown as a notification. Data: "command" (COMMAND_NOTIFICATION for a new message),
 * "title" and "body".
 */
public class DEMessagingService extends FirebaseMessagingService {

    public static final int COMMAND_NOTIFICATION = 1;

    public static DEPushCallback currentReceiver;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            DEPushCallback receiver = currentReceiver;
            if (receiver != null) {
                receiver.onPushNotification(remoteMessage);
                return;
            }
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String body = data.get("body");
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
                body = remoteMessage.getNotification().getBody();
            }
            notificationDisplay.showNotification(this, title != null ? title : getString(R.string.app_name), body);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onMessageReceived", e).doReportBug();
        }
    }
}
