package com.zalrato.parents.messaging;

import com.google.firebase.messaging.RemoteMessage;

/** A screen that takes the pushes while it is in front (DEMessagingService.currentReceiver). */
public interface DEPushCallback {
    void onPushNotification(RemoteMessage remoteMessage);
}
