/*
 * Builds the notification shown while beacons are advertising. The base class creates a builder
 * from the manager and the advertising count, and the count is applied to it. This class then adds
 * a tap action that reopens MainActivity, the small and large icons, and low priority. The
 * large-icon bitmap is decoded on the first build and reused by later ones.
 */
package com.cyvoza;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.cyvoza.beacons.BeaconNotificationBase;

public class BLEAdvertiserNotificationProvider extends BeaconNotificationBase
{
    /**
     * Stays null until the first buildNotification, then holds the decoded launcher bitmap so that
     * later count updates skip decoding.
     */
    private Bitmap icon = null;

    public BLEAdvertiserNotificationProvider(Context context)
    {
        super(context);
    }

    @Override
    public final Notification buildNotification(NotificationManager nm, int advertisingCount)
    {
        NotificationCompat.Builder builder = createBuilder(nm, advertisingCount);
        setupBuilder(builder);
        applyCount(builder, advertisingCount);

        final Intent onTap = new Intent(context, MainActivity.class);
        // Together these flags bring an existing MainActivity to the top, rather than stacking a
        // new instance on each tap.
        onTap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (null == icon) {
            this.icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_2);
        }

        builder.setContentIntent(PendingIntent.getActivity(context, 0, onTap, 0));
        builder.setSmallIcon(R.drawable.ic_main_24dp);
        builder.setLargeIcon(icon);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        return builder.build();
    }
}
