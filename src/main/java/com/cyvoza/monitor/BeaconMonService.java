/*
 * Bound service that runs one beacon scan session and keeps the set of beacons currently in range.
 * Scanner callbacks arrive in onBeaconEvent, which updates a newest-first list and a lookup map.
 * It records each change in the new, seen or lost set and then broadcasts ACTION_BEACONS_CHANGED,
 * and a bound client reads and empties those sets. onStartCommand must run before scanning,
 * because it creates the scanner that toggleMonitoring uses and the handler that onBeaconEvent
 * uses.
 */
package com.cyvoza.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvoza.blescan.BeaconManager;
import com.cyvoza.blescan.api.Beacon;
import com.cyvoza.blescan.api.BeaconListener;
import com.cyvoza.blescan.api.ScanStateListener;
import com.cyvoza.blescan.api.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconMonService extends Service implements Handler.Callback, BeaconListener, ScanStateListener {

	/**
	 * Returns this very instance, so a client in the same process calls methods and reads fields
	 * directly.
	 */
	private final LocalBinder binder = new LocalBinder();

    /**
     * Newest first, because each new beacon is inserted at index 0.
     */
    List<MonitoredBeacon> beacons = new ArrayList<>();

    /**
     * Change buffers that fill up between client reads. They are cleared only by a consumer, by
     * toggleMonitoring or by onDestroy, so changes pile up until a client takes them.
     */
    Set<MonitoredBeacon> seenBeacons = new HashSet<>(), lostBeacons = new HashSet<>(), newBeacons = new HashSet<>();
	/**
	 * Maps the scanner's Beacon to its wrapper so that repeated events update one MonitoredBeacon.
	 * Entries are added and removed together with the list.
	 */
	private Map<Beacon, MonitoredBeacon> beaconMap = new HashMap<>();
    private Set<Beacon> pendingKeys = new HashSet<>();
    public boolean cleanupEnabled = true;
    private boolean started = false;
    /**
     * Each newly found beacon pushes the pending update message back by this many milliseconds.
     */
    private static final int HANDLER_MSG_ID_UPDATE = 1, BEACON_UPDATE_MSEC = 5000;
    Scanner scanner = null;
    private Handler handler;

	public final class LocalBinder extends Binder {
		public BeaconMonService getService() {
			return BeaconMonService.this;
		}
	}

	private void broadcastAction(String action) {
		sendBroadcast(new Intent(action));
	}

    /**
     * Needs a scanner, so onStartCommand must have run first.
     */
    public final void toggleMonitoring() {
        // scanner state 0 means never started or disposed
        if (scanner.getState() == 0)
            scanner.start(this);
        else {
            scanner.dispose();
            // Moving every listed beacon into lostBeacons lets the client remove them from its
            // view, while the other buffers and lookups are simply emptied.
            lostBeacons.addAll(beacons);
            beacons.clear();
            beaconMap.clear();
            pendingKeys.clear();
            newBeacons.clear();
            seenBeacons.clear();
            sendBroadcast(new Intent("com.cyvoza.ACTION_BEACONS_CHANGED"));
        }

        // Sent on both start and stop, after any beacon change broadcast.
        sendBroadcast(new Intent("com.cyvoza.ACTION_MONITOR_STATE"));
    }

    @Override
    public final void onStateChanged(int state) {
        // Any nonzero state, not just 1, is reported as started.
        broadcastAction(0 == state ? "com.cyvoza.ACTION_BEACON_SCAN_FINISHED"
                : "com.cyvoza.ACTION_BEACON_SCAN_STARTED");
    }

    @Override
    public final void onBeaconEvent(Beacon beacon, int adStartPos) {
        boolean newBeacon = false;

        // Integer.MIN_VALUE marks a lost beacon. A lost event for a beacon that isn't in the map
        // changes nothing, but the broadcast below is still sent.
        if (Integer.MIN_VALUE == adStartPos) {
            // drop the beacon from the list
            MonitoredBeacon mb = beaconMap.get(beacon);

            if (mb != null) {
                beacons.remove(mb);
                lostBeacons.add(mb);
                beaconMap.remove(beacon);
                pendingKeys.remove(beacon);
            }
        }
        else {
            // Not yet known
            if (!beaconMap.containsKey(beacon)) {
                MonitoredBeacon mb = new MonitoredBeacon(beacon);
                beacons.add(0, mb);
                beaconMap.put(beacon, mb);
                newBeacons.add(mb);

                if (cleanupEnabled) {
                    // Removing before resending debounces the message: beacons found at 0 s and 3
                    // s leave a single message due at 8 s.
                    pendingKeys.add(beacon);
                    // drop any pending update
                    handler.removeMessages(HANDLER_MSG_ID_UPDATE);
                    // schedule an update
                    handler.sendEmptyMessageDelayed(HANDLER_MSG_ID_UPDATE, BEACON_UPDATE_MSEC);
                }

                newBeacon = true;
            }

            // A beacon added by this same event goes only into newBeacons. From its second event
            // on, its adStartPos bits are OR'd into its flags and it is marked seen.
            if (!newBeacon) {
                MonitoredBeacon mb = beaconMap.get(beacon);
                mb.addFlags(adStartPos);
                seenBeacons.add(mb);
            }
        }

        sendBroadcast(new Intent("com.cyvoza.ACTION_BEACONS_CHANGED"));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No case is matched, and every message is reported as handled by returning true.
        switch (msg.what) {
            default:
                break;
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (scanner != null) {
			scanner.dispose();
			scanner = null;
		}

        // Everything is reset to its initial values so that the next start command builds a fresh
        // session.
        cleanupEnabled = true;
        beacons.clear();
        beaconMap.clear();
        pendingKeys.clear();
        newBeacons.clear();
        seenBeacons.clear();
        lostBeacons.clear();
        // Clearing started makes the next onStartCommand create a new scanner and handler.
        started = false;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands can arrive many times, and this guard keeps setup to once per service
        // lifetime.
        if (!started) {
            if (scanner == null) {
                scanner = BeaconManager.getInstance().new ScanSession().setBeaconListener(this).setStateListener(this);
            }

            started = true;
            // Created on the thread running onStartCommand, the service's main thread, with this
            // service handling the messages.
            handler = new Handler(this);
        }

		return super.onStartCommand(intent, flags, startId);
	}
}
