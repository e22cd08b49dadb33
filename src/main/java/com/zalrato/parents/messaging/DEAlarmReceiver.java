package com.zalrato.parents.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrato.common.notificationDisplay.notificationDisplay;

/** A reminder the school scheduled (DEMenuUpdates.setAndroidAlarms) is due: it is shown as a notification. */
public class DEAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        notificationDisplay.showNotification(context, intent.getStringExtra("title"), intent.getStringExtra("text"));
    }
}
