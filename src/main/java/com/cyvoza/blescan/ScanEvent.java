/*
 * Pools scan result holders so each advertisement can reuse an object; obtain and recycle
 * synchronize on the class so the shared list can be used from several threads.
 */
package com.cyvoza.blescan;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

final class ScanEvent {
    private static final List<ScanEvent> pool = new ArrayList<>();
    BluetoothDevice device;
    long timestamp;
    byte rssi;
    byte[] scanRecord;

    private ScanEvent(BluetoothDevice device, int rssi, byte[] record) {
        init(device, rssi, record);
    }

    public static synchronized ScanEvent obtain(BluetoothDevice device, int rssi, byte[] record) {
        return pool.size() > 0 ? pool.remove(0).init(device, rssi, record) :
            new ScanEvent(device, rssi, record);
    }

    public static synchronized void recycle(ScanEvent event) {
        pool.add(event);
    }

    private ScanEvent init(BluetoothDevice device, int rssi, byte[] record) {
        this.device = device;
        // RSSI is stored as a byte, so values in -128..127, such as -70, keep their value.
        this.rssi = (byte) rssi;
        scanRecord = record;
        timestamp = SystemClock.elapsedRealtime();
        return this;
    }
}
