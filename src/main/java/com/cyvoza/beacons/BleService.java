/*
 * Runs the advertising side of the beacons. onStartCommand begins a run for each beacon that
 * BeaconManager lists as enabled; begin and advertise set activeState and hand the beacon to
 * startBeacon, which puts a new Advertiser on the system LE advertiser. instance and running are
 * static so BeaconManager can reach the live service and its runs. update() runs after every
 * change and recomputes the foreground notification, the single refresh alarm, and whether the
 * service should stop. A Bluetooth state receiver parks runs as activeState 2 when the radio goes
 * off and advertises them again when it comes back on.
 */
package com.cyvoza.beacons;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.cyvoza.BLEAdvertiserNotificationProvider;
import com.cyvoza.beacons.ble.Advertiser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Advertises every enabled beacon through the BluetoothLeAdvertiser while it runs, keeps the
 * ongoing notification, and wakes up by alarm when a beacon's payload must be refreshed.
 * <p>
 * Reports on ACTION_BEACONS, through LocalBroadcastManager: type 2 a beacon started advertising
 * ("kind"), 4 advertising failed ("code", the AdvertiseCallback error), 5 this device cannot
 * advertise, 6 an error text ("error"). Types 1 and 3 (list changes) come from BeaconManager.
 */
public class BleService extends Service {
    public static final String ACTION_BEACONS = "com.cyvoza.beacons.ACTION_BEACONS";
    private static final String ACTION_ALARM = "com.cyvoza.beacons.ACTION_ALARM";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, or null. */
    static BleService instance = null;
    /** The beacons whose run was started, whether they advertise or not (Bluetooth off). */
    private static final Set<Beacon> running = new LinkedHashSet<>();

    private NotificationManager notificationManager;
    private BLEAdvertiserNotificationProvider notificationProvider;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:
                    for (Beacon beacon : new ArrayList<>(running)) {
                        // Only beacons parked by Bluetooth off (2) are advertised again; runs that
                        // were stopped are no longer in the set.
                        if (2 == beacon.activeState) {
                            advertise(beacon);
                        }
                    }
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    // The advertisers are stopped but the beacons stay in running, so STATE_ON can
                    // resume them.
                    for (Beacon beacon : running) {
                        if (null != beacon.advertiser) {
                            beacon.advertiser.stop();
                        }
                        beacon.activeState = 2;
                    }
                    break;

                default:
                    // Other adapter states, such as turning on, change nothing and announce
                    // nothing.
                    return;
            }
            update();
            BeaconManager.announce(3);
        }
    };

    /**
     * Sends an error text (ACTION_BEACONS type 6) about a beacon that did not start.
     */
    public static void reportError(Beacon beacon, String error) {
        // Marks the beacon as not advertising, so the next update() leaves it out of the
        // notification count.
        beacon.activeState = 0;
        BeaconManager.broadcast(new Intent(ACTION_BEACONS).putExtra("type", 6).putExtra("error", error));
    }

    /** Forgets the service and its runs of another Application object (tests). */
    static void forget() {
        instance = null;
        running.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationProvider = new BLEAdvertiserNotificationProvider(this);
        // Unregistered in onDestroy; until then the receiver sees every adapter state change.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Starts every enabled beacon that does not run yet; a start by the alarm (Receiver passes
     * the alarm's "alarm" extra on) also refreshes the payloads that change.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the alarm may have started the process
        BeaconManager.initialize(this);

        for (Beacon beacon : BeaconManager.getBeacons()) {
            // Paused beacons (state 1) stay listed but are not run, and beacons already running
            // are not begun again, so repeated starts change nothing for them.
            if (0 == beacon.state && !running.contains(beacon)) {
                begin(beacon);
            }
        }

        if (null != intent && intent.getBooleanExtra("alarm", false)) {
            for (Beacon beacon : new ArrayList<>(running)) {
                // Only beacons that are advertising and whose payload changes get a new
                // advertiser, built for the current period.
                if (1 == beacon.activeState && 0 != beacon.getScheduledRefreshTime()) {
                    startBeacon(beacon);
                }
            }
        }
        // This also sets the next alarm from the refreshed times.
        update();

        if (null != intent) {
            // Releases the wake lock held by a wakeful start of this intent; for any other intent
            // it does nothing.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        // Sticky: if the process is killed, the service is recreated with a null intent, which is
        // why intent is checked for null.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        stopRuns();
        cancelAlarm();
        stopForeground(true);
        // A newer instance may already hold the field, so only this service's own reference is
        // cleared.
        if (this == instance) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return null == manager ? null : manager.getAdapter();
    }

    /**
     * Advertises a beacon on the LE advertiser, replacing its previous advertiser. Sends type 5
     * if this device cannot advertise.
     */
    public void startBeacon(Beacon beacon) {
        final BluetoothAdapter adapter = getAdapter();
        // Without multiple-advertisement support the LE advertiser is not requested at all, and
        // the beacon is reported as unable to advertise (type 5).
        final BluetoothLeAdvertiser leAdvertiser = null == adapter || !adapter.isMultipleAdvertisementSupported()
                ? null : adapter.getBluetoothLeAdvertiser();
        if (null == leAdvertiser) {
            beacon.activeState = 0;
            BeaconManager.announce(5);
            return;
        }

        if (null != beacon.advertiser) {
            // The old advertiser is stopped first, so each beacon has only one advertisement
            // active.
            beacon.advertiser.stop();
        }
        Advertiser advertiser = beacon.createAdvertiser(this);
        beacon.advertiser = advertiser;
        try {
            advertiser.start(this, leAdvertiser);
        } catch (IllegalStateException e) {
            // Bluetooth went off meanwhile; the state receiver restarts it when it is on again
            advertiser.status = 0;
            beacon.activeState = 2;
        }
    }

    /** Starts a run: resets the beacon's run state and advertises it if Bluetooth is on. */
    private void begin(Beacon beacon) {
        // The previous run's advertiser is stopped before the run state is reset.
        if (null != beacon.advertiser) {
            beacon.advertiser.stop();
        }
        running.add(beacon);
        // The run state is made once per beacon instance and only reset on later runs.
        if (null == beacon.beaconState) {
            beacon.beaconState = beacon.createState();
        }
        beacon.beaconState.reset();
        advertise(beacon);
    }

    private void advertise(Beacon beacon) {
        final BluetoothAdapter adapter = getAdapter();
        // With Bluetooth off the run is kept but parked as 2, and the state receiver advertises it
        // when the adapter turns on.
        if (null == adapter || !adapter.isEnabled()) {
            beacon.activeState = 2;
            return;
        }
        // Set before starting, so startBeacon can lower it to 0 or 2 if the start fails.
        beacon.activeState = 1;
        beacon.startAdvertising(this);
    }

    void startRun(Beacon beacon) {
        begin(beacon);
        update();
    }

    void stopRun(Beacon beacon) {
        // For a beacon that is not running nothing happens, and update() is not called.
        if (running.remove(beacon)) {
            if (null != beacon.advertiser) {
                beacon.advertiser.stop();
            }
            beacon.activeState = 0;
            update();
        }
    }

    /** Advertises a running beacon again, with its edited values. */
    void restart(Beacon beacon) {
        // Parked or failed runs are left alone here.
        if (running.contains(beacon) && 1 == beacon.activeState) {
            startBeacon(beacon);
            update();
        }
    }

    /** Stops every run, the notification, the alarm and the service. */
    void stopAll() {
        stopRuns();
        // With running now empty, update() drops the notification, cancels the alarm and stops the
        // service.
        update();
    }

    private static void stopRuns() {
        // Static so onDestroy and stopAll share it; the set is cleared afterwards, which leaves it
        // empty for update().
        for (Beacon beacon : running) {
            if (null != beacon.advertiser) {
                beacon.advertiser.stop();
            }
            beacon.activeState = 0;
        }
        running.clear();
    }

    /**
     * Shows the notification while beacons advertise and sets the alarm for the next payload
     * refresh; stops the service when no beacon runs.
     */
    private void update() {
        int advertising = 0;
        long next = 0;
        for (Beacon beacon : running) {
            // Counts only beacons that are actually advertising. Parked runs (2) keep the service
            // alive but neither count nor schedule a refresh.
            if (1 == beacon.activeState && null != beacon.advertiser) {
                advertising++;
                long time = beacon.getScheduledRefreshTime();
                // Keeps the earliest non-zero time. Example: refresh times 16 000 and 12 000 give
                // an alarm at 12 000, and if all are 0 no alarm is set.
                if (0 != time && (0 == next || time < next)) {
                    next = time;
                }
            }
        }

        if (0 != advertising) {
            startForeground(NOTIFICATION_ID, notificationProvider.buildNotification(notificationManager, advertising));
        } else {
            stopForeground(true);
        }

        if (0 != next) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat, set() may be deferred, so setExact keeps the refresh on the period
                // boundary. RTC_WAKEUP matches the epoch times of getScheduledRefreshTime.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, next, getAlarmIntent());
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, next, getAlarmIntent());
            }
        } else {
            cancelAlarm();
        }

        if (running.isEmpty()) {
            // A service with runs parked by Bluetooth off keeps running, so it can resume them
            // later.
            stopSelf();
        }
    }

    private PendingIntent getAlarmIntent() {
        // The request code, action and class are the same every time, so a new alarm replaces the
        // previous one and cancelAlarm finds it. The "alarm" extra tells onStartCommand to refresh
        // the payloads.
        return PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_ALARM).setClass(this, Receiver.class).putExtra("alarm", true), 0);
    }

    private void cancelAlarm() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(getAlarmIntent());
    }
}
