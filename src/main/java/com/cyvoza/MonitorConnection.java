/*
 * Binds a listener to the in-process BeaconMonService and forwards the service's broadcasts to it.
 * On connection it takes the service from the local binder, registers one broadcast receiver for
 * beacon and monitor actions, starts the service and hands it to the listener. The service field
 * is null until the connection is made and becomes null again after a disconnection.
 */
package com.cyvoza;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyvoza.monitor.BeaconMonService;

public final class MonitorConnection implements ServiceConnection {
    public final MonitorListener listener;
    public BeaconMonService service = null;
    public BroadcastReceiver receiver = null;

    public interface MonitorListener {
        Context getContext();
        void onServiceBound(final BeaconMonService beaconService);
        void onBeaconsChanged();
        void onMonitorStateChanged();
    }

    public MonitorConnection(final MonitorListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onServiceConnected(final ComponentName cn, final IBinder service) {
        // The cast works only for a binder returned by BeaconMonService in the same process.
        this.service = ((BeaconMonService.LocalBinder) service).getService();
        final Context ctx = listener.getContext();

        // The receiver is created and registered only once per connection object, so a reconnect
        // does not register a duplicate.
        if (null == receiver) {
            receiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context ctx, final Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    final String action = intent.getAction();

                    if (null == action) {
                        return;
                    }

                    switch (action) {
                        case "com.cyvoza.ACTION_BEACONS_CHANGED":
                            listener.onBeaconsChanged();
                            break;

                        case "com.cyvoza.ACTION_BEACON_SCAN_STARTED":
                        case "com.cyvoza.ACTION_BEACON_SCAN_FINISHED":
                            // Scan start and finish broadcasts are received but produce no
                            // listener callback.
                            break;

                        case "com.cyvoza.ACTION_MONITOR_STATE":
                            listener.onMonitorStateChanged();
                            break;
                    }
                }
            };

            final IntentFilter filter = new IntentFilter("com.cyvoza.ACTION_BEACON_SCAN_STARTED");
            filter.addAction("com.cyvoza.ACTION_BEACON_SCAN_FINISHED");
            filter.addAction("com.cyvoza.ACTION_BEACONS_CHANGED");
            filter.addAction("com.cyvoza.ACTION_MONITOR_STATE");
            ctx.registerReceiver(receiver, filter);
        }
        // Starting the service in addition to binding keeps it running after an unbind, under
        // Android's started-service rules.
        ctx.startService(new Intent(ctx, BeaconMonService.class));

        listener.onServiceBound(this.service);

        this.service.cleanupEnabled = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
        // Only the service reference is cleared; the receiver stays registered with the context.
        service = null;
    }
}
