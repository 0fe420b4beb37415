/*
 * Routes app broadcasts by action. Two actions push a fixed state to every beacon BeaconManager
 * lists, and one is ignored. The alarm action forwards its extras to BleService under a wake lock.
 */
package com.cyvoza.beacons;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class Receiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Broadcasts without an action are dropped, since switching on a null string would throw a
        // NullPointerException.
        if (action == null) {
            return;
        }
        switch (action) {
        case "com.cyvoza.beacons.ACTION_PAUSE_ALL":
            for (Beacon beacon : BeaconManager.getBeacons()) {
                beacon.setState(1, true);
            }
            break;

        case "com.cyvoza.beacons.ACTION_STOP_ALL":
            for (Beacon beacon : BeaconManager.getBeacons()) {
                beacon.setState(2, true);
            }
            break;

        case "com.cyvoza.beacons.ACTION_NOTIF_CONTENT":
            // nothing to do
            break;

        case "com.cyvoza.beacons.ACTION_ALARM":
            // startWakefulService keeps the device awake until the service releases this intent's
            // wake lock, and putExtras carries the alarm's extras across.
            startWakefulService(context, new Intent(context, BleService.class).putExtras(intent));
            break;
        }
    }
}
