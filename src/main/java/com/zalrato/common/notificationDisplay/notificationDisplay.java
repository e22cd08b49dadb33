/*
 * Posts notifications on one channel, each under a new id so they stack instead of replacing each
 * other, and can remove all of them at once. Each notification is cancelled when tapped.
 */
package com.zalrato.common.notificationDisplay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zalrato.parents.R;

/** Shows the app's notifications (a push that no open screen took) and clears them. */
public class notificationDisplay {

    static final String CHANNEL_ID = "notifications";
    /**
     * Counts up from 1 within each process; because it is static and never reset, ids start over
     * only when the process restarts.
     */
    private static int nextId = 1;

    /** Tapping the notification opens the app at its start screen. */
    public static void showNotification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists is allowed, so this runs on every call.
        // NotificationChannel needs API 26 or later.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // When the package has no launch intent, the notification is still shown but tapping it
        // opens nothing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        // Posts under the current id, then increments it, so the first notification uses 1.
        manager.notify(nextId++, builder.build());
    }

    public static void cancelNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
