/*
 * Hides two scanning APIs behind start and stop, and both report through the legacy
 * LeScanCallback. On Lollipop and later, the BluetoothLeScanner API runs with the requested mode.
 * Below that, a handler-driven cycle of startLeScan and stopLeScan windows imitates the scan
 * modes. BluetoothScanner calls start and stop on its scan looper.
 */
package com.cyvoza.blescan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.List;

abstract class LeScanner {
    protected final BluetoothAdapter.LeScanCallback callback;

    protected LeScanner(BluetoothAdapter.LeScanCallback _callback) {
        callback = _callback;
    }

    static LeScanner create(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new LollipopScanner(adapter, callback);
        else
            return new LegacyScanner(adapter, callback);
    }

    abstract void start(int scanMode);

    abstract void stop(boolean disabling);

    /**
     * Runs a duty cycle on its handler. What 1 opens a window and queues what 2 with arg1 1 after
     * scanTime; that message closes the window and queues what 1 after pauseTime. A what 2 with
     * arg1 0 closes the window without queuing anything, which ends the cycle.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static final class LegacyScanner extends LeScanner implements Handler.Callback {
        private int scanTime, pauseTime;
        private boolean started = false;

        /**
         * new Handler(this) binds to the looper of the constructing thread, here the scan looper,
         * because create is called from BluetoothScanner.handleMessage.
         */
        private final Handler handler = new Handler(this);
        private boolean scanning = false;
        private final BluetoothAdapter adapter;

        protected LegacyScanner(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
            super(callback);
            this.adapter = adapter;
        }

        @Override
        public final void start(int scanMode) {
            // The started guard makes repeated starts no-ops until stop; balanced mode, for
            // example, gives a 5 s scan every 10 s. Any other mode keeps the previous times, 0 on
            // the first start, so windows then follow each other without delay.
            if (!started) {
                started = true;
                switch (scanMode) {
                    case ScanSettings.SCAN_MODE_LOW_POWER:
                        scanTime = 2000;
                        pauseTime = 8000;
                        break;
                    case ScanSettings.SCAN_MODE_BALANCED:
                        scanTime = 5000;
                        pauseTime = 5000;
                        break;
                    case ScanSettings.SCAN_MODE_LOW_LATENCY:
                        scanTime = 10000;
                        pauseTime = 0;
                        break;
                }
                Message.obtain(handler, 1).sendToTarget();
            }
        }

        @Override
        public final void stop(boolean doKill) {
            if (!started)
                return;

            // Clearing both messages breaks the cycle, and a final what 2 with arg1 0 closes an
            // open window. With doKill, used when the adapter is turning off, no stopLeScan is
            // issued.
            handler.removeMessages(1);
            handler.removeMessages(2);
            if (!doKill)
                Message.obtain(handler, 2).sendToTarget();
            started = false;
        }

        @Override
        public final boolean handleMessage(Message msg) {
            long delay;
            Message message;
            switch (msg.what) {
                case 1:
                    /* Scan window starts */
                    ByteUtils.logTrace();
                    // scanning records whether the window really started, so stopLeScan is only
                    // issued for a window that did.
                    scanning = adapter.startLeScan(null, callback);
                    message = Message.obtain(null, 2, 1, 0);
                    delay = scanTime;
                    break;
                case 2:
                    /* Scan window ends, pause before the next one if requested */
                    if (scanning) {
                        ByteUtils.logTrace();
                        scanning = false;
                        adapter.stopLeScan(callback);
                    }
                    if (msg.arg1 == 1) {
                        message = Message.obtain(null, 1);
                        delay = pauseTime;
                        break;
                    }
                // Reached by fall-through when arg1 is not 1, so nothing is rescheduled.
                default:
                    return true;
            }
            handler.sendMessageDelayed(message, delay);

            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final class LollipopScanner extends LeScanner {
        private final BluetoothLeScanner scanner;
        private ScanCallback scanCallback;
        private int scanMode;
        private ScanSettings settings = null;

        protected LollipopScanner(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback _callback) {
            super(_callback);
            // getBluetoothLeScanner may return null, for example while Bluetooth is off;
            // scanCallback then stays null and start and stop do nothing.
            scanner = adapter.getBluetoothLeScanner();
            if (null != scanner)
                scanCallback = new ScanCallback() {

                    @Override
                    public final void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public final void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }

                    @Override
                    public final void onScanResult(int callbackType, ScanResult result) {
                        // Adapts each result to the legacy callback and skips results that have no
                        // record.
                        ScanRecord record = result.getScanRecord();
                        if (null != record)
                            callback.onLeScan(result.getDevice(), result.getRssi(), record.getBytes());
                    }
                };
        }

        @Override
        public final void start(int scanMode) {
            if (null == scanner)
                return;

            this.scanMode = scanMode;
            // A report delay of 0 asks for each result as it arrives rather than in batches; no
            // filters are passed, so every advertiser is reported.
            settings = new ScanSettings.Builder().setScanMode(scanMode).setReportDelay(0).build();
            scanner.startScan(null, settings, scanCallback);
        }

        @Override
        public final void stop(boolean doKill) {
            // Pending results are flushed before stopping so they still reach the callback; with
            // doKill both calls are skipped.
            if (!doKill && null != scanner) {
                scanner.flushPendingScanResults(scanCallback);
                scanner.stopScan(scanCallback);
            }
        }
    }
}
