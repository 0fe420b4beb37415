/*
 * Provides the shared parts of the service's advertising notification, and subclasses implement
 * buildNotification from them. createBuilder makes sure the low-importance channel exists and
 * returns a builder on it. setupBuilder adds the fixed title, the ongoing flag and three
 * broadcasts to Receiver. applyCount adds the number of beacons advertising.
 */
package com.cyvoza.beacons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The ongoing notification of BleService, with the Pause all and Stop all actions and a content
 * intent, all aimed at {@link Receiver}.
 */
public abstract class BeaconNotificationBase {
    private static final String CHANNEL_ID = "com.cyvoza.beacons.ADVERTISING";

    protected Context context;

    protected BeaconNotificationBase(Context context) {
        this.context = context;
    }

    /**
     * @param advertisingCount the number of beacons advertising
     */
    public abstract Notification buildNotification(NotificationManager nm, int advertisingCount);

    protected NotificationCompat.Builder createBuilder(NotificationManager nm, int advertisingCount) {
        // Channels exist only from Android 8.0, and creating the same channel id again does not
        // add a second channel, so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Advertising beacons",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // On older versions NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    private PendingIntent receiverIntent(int requestCode, String action) {
        // Each broadcast has its own request code and action, so the three PendingIntents stay
        // distinct; flags 0 reuses an existing matching PendingIntent.
        return PendingIntent.getBroadcast(context, requestCode, new Intent(action).setClass(context, Receiver.class), 0);
    }

    /**
     * Adds the title, the Pause all and Stop all actions and the content intent.
     */
    protected NotificationCompat.Builder setupBuilder(NotificationCompat.Builder builder) {
        return builder
                .setContentTitle("Beacons advertising")
                .setOngoing(true)
                .setContentIntent(receiverIntent(0, "com.cyvoza.beacons.ACTION_NOTIF_CONTENT"))
                .addAction(android.R.drawable.ic_media_pause, "Pause all", receiverIntent(1, "com.cyvoza.beacons.ACTION_PAUSE_ALL"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop all", receiverIntent(2, "com.cyvoza.beacons.ACTION_STOP_ALL"));
    }

    /**
     * Writes the number of advertising beacons in the text.
     */
    protected void applyCount(NotificationCompat.Builder builder, int advertisingCount) {
        // Example: 1 gives "1 beacon is advertising" and 3 gives "3 beacons are advertising"; the
        // count also goes to setNumber.
        builder.setContentText(1 == advertisingCount ? "1 beacon is advertising" : advertisingCount + " beacons are advertising")
                .setNumber(advertisingCount);
    }
}
