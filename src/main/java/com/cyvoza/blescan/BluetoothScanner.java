/*
 * Drives Bluetooth LE scanning on the looper of the handler passed in. Start (what 1) and stop
 * (what 2) requests are queued to handleMessage. It creates and runs a LeScanner, broadcasts scan
 * state through ServiceClients and, when the adapter goes off, resets all tracked devices. Raw
 * results arrive through onLeScan and are forwarded as pooled ScanEvents to ScanResultHandler,
 * which uses the same looper. A broadcast receiver follows the adapter's power state and queues
 * start or stop messages. The three update objects are single reused instances, filled just before
 * each broadcast.
 */
package com.cyvoza.blescan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BluetoothScanner implements BluetoothAdapter.LeScanCallback, Handler.Callback {
    protected BluetoothAdapter adapter = null;
    /**
     * True if adapter is currently scanning
     */
    private boolean scanning = false;
    /**
     * How long to scan (0 if infinite)
     */
    private int stopDelay = 0;
    private int restartInterval = 5000;
    private boolean restarting = false;

    private ScanStateUpdate scanStateUpdate = new ScanStateUpdate();
    LostBeaconUpdate lostBeaconUpdate = new LostBeaconUpdate();
    BeaconUpdate beaconUpdate = new BeaconUpdate();
    final Handler handler;
    final ServiceClients serviceClients;
    private final ScanResultHandler resultHandler;

    /**
     * Both this handler and the result handler run on scanHandler's looper. The receiver is
     * registered before the first start is queued; ServiceClients.stopScanning unregisters it.
     */
    public BluetoothScanner(ServiceClients client, Handler scanHandler) {
        handler = new Handler(scanHandler.getLooper(), this);

        serviceClients = client;
        resultHandler = new ScanResultHandler(this, scanHandler.getLooper());
        findAdapter();

        /* Register for broadcasts on bluetooth state change */
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        client.service.registerReceiver(stateReceiver, stateFilter);

        /* Start scanning */
        Message.obtain(handler, 1).sendToTarget();
    }

    /**
     * Leaves adapter null when no manager is returned, and handleMessage then ignores start and
     * stop requests.
     */
    private void findAdapter() {
        BluetoothManager manager = (BluetoothManager) serviceClients.service.
                getSystemService(Context.BLUETOOTH_SERVICE);
        if (null != manager)
            adapter = manager.getAdapter();
    }

    private void sendScanState(boolean adapterOff) {
        scanStateUpdate.setState(0, adapterOff ? 1 : 0);
        serviceClients.broadcast(scanStateUpdate);
    }

    /**
     * Drops any queued start or stop so this stop is handled next, and posts it with arg1 0 so no
     * restart follows; adapterOff 1 also discards the scanner and device state.
     */
    public final void requestStop(int adapterOff) {
        handler.removeMessages(2);
        handler.removeMessages(1);
        Message.obtain(handler, 2, 0, adapterOff).sendToTarget();
    }

    /**
     * Restarts scanning when Bluetooth is turned on and stops it when Bluetooth is turning off.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the actual work is handed to the scan looper by
            // messages.
            int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

            if (BluetoothAdapter.STATE_ON == bleState) {
                findAdapter();
                Message.obtain(handler, 1).sendToTarget();
            } else if (BluetoothAdapter.STATE_TURNING_OFF == bleState)
                requestStop(1);
        }
    };

    /**
     * Set once the scanner has been shut down.
     */
    boolean closed = false;

    private LeScanner scanner = null;

    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                /* Start scanning */
                if (scanning || adapter == null) {
                    ByteUtils.logInfo();
                    break;
                }
                if (adapter.isEnabled()) {
                    if (null == scanner)
                        scanner = LeScanner.create(adapter, this);

                    scanner.start(BeaconManager.getInstance().mode);

                    scanning = true;
                    scanStateUpdate.setState(1, 0);
                    serviceClients.broadcast(scanStateUpdate);

                    // With stopDelay at, say, 3000, the stop queued here has arg1 1. The stop path
                    // then re-queues a start after restartInterval, giving 3 s of scanning and
                    // about 5.5 s of pause, counting the 500 ms sleep.
                    if (stopDelay > 0)
                        handler.sendMessageDelayed(Message.obtain(handler, 2, 1, 0),
                                stopDelay);
                }

                break;
            case 2: {
                /* Stop scanning, optionally restarting later */
                final boolean adapterOff = 1 == msg.arg2;

                if (!scanning || adapter == null) {
                    ByteUtils.logInfo();
                } else {
                    scanning = false;

                    if (null != scanner)
                        scanner.stop(adapterOff);

                    /* Curb bouncing between start - stop - start - stop ... */
                    if (!closed) {
                        // The sleep blocks the scan looper, so result processing waits as well. It
                        // is skipped once closed, so shutdown does not wait or broadcast.
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            ByteUtils.warn("stopBluetoothLeScan(): sleep interrupted!");
                        }
                        sendScanState(false);
                    }
                }

                // sendMessageDelayed sets the target, so the message obtained with null still
                // reaches this handler.
                if (msg.arg1 == 1)
                    handler.sendMessageDelayed(Message.obtain(null, 1),
                            restartInterval);
                // Removing what 1 and 2 with no object clears every queued result event and device
                // check. The scanner is rebuilt against the new adapter on the next start after
                // STATE_ON.
                if (adapterOff) {
                    adapter = null;
                    for (DistanceEstimator estimator : resultHandler.devices.values())
                        estimator.reset();
                    resultHandler.handler.removeMessages(2);
                    resultHandler.handler.removeMessages(1);
                    scanner = null;
                    sendScanState(true);
                }
                break;
            }
        }
        return true;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // May be called off the scan looper; the pooled event carries the result to
        // ScanResultHandler, so all parsing happens there.
        Message.obtain(resultHandler.handler, 1, ScanEvent.obtain(device, rssi, scanRecord)).sendToTarget();
    }

    private static final class ScanStateUpdate implements ServiceClients.MessageSource {
        private int scanState, adapterOff;

        private ScanStateUpdate() {
            adapterOff = 0;
        }

        @Override
        public final Message createMessage() {
            // A new Message is built per call because broadcast sends one to each client: what 2,
            // arg1 the scan state (1 running, 0 stopped), arg2 1 when the adapter is off.
            return Message.obtain(null, 2, scanState, adapterOff);
        }

        public final void setState(int state, int adapterOff) {
            scanState = state;
            this.adapterOff = adapterOff;
        }

        @Override
        public final void applyLocally() {
            ServiceConnector.apply(scanState, adapterOff);
        }
    }

    final static class LostBeaconUpdate implements ServiceClients.MessageSource {
        Beacon beacon;

        @Override
        public final Message createMessage() {
            // Carries only the beacon id in arg1; locally the beacon is dispatched with
            // Integer.MIN_VALUE as its flags.
            return Message.obtain(null, 3, beacon.getId(), 0);
        }

        @Override
        public final void applyLocally() {
            BeaconManager.getInstance().dispatchBeacon(beacon, Integer.MIN_VALUE);
        }
    }

    final static class BeaconUpdate implements ServiceClients.MessageSource {
        Beacon beacon;
        int flags;

        @Override
        public final Message createMessage() {
            return Message.obtain(null, 4, flags, 0, beacon);
        }

        @Override
        public final void applyLocally() {
            BeaconManager.getInstance().dispatchBeacon(beacon, flags);
        }
    }
}
