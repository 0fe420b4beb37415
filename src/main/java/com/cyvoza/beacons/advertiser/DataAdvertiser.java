/*
 * Starts advertising prepared data. When a local name is given, it first renames the Bluetooth
 * adapter, because the device name in the advertisement is the adapter's name. The base Advertiser
 * holds the beacon, the data and the scan response.
 */
package com.cyvoza.beacons.advertiser;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.ble.Advertiser;

/**
 * Advertises given AdvertiseData; a local name becomes the Bluetooth adapter's name, which is what
 * the device name flag of the data sends.
 */
public class DataAdvertiser extends Advertiser {
    private final String localName;

    /**
     * @param scanResponse the scan response, or null for none
     * @param localName    the device name to advertise, or null to keep the adapter's
     */
    public DataAdvertiser(Beacon beacon, AdvertiseData data, AdvertiseData scanResponse, String localName) {
        super(beacon, data, scanResponse);
        this.localName = localName;
    }

    @Override
    public void start(Context context, BluetoothLeAdvertiser leAdvertiser) {
        // The rename comes before super.start, so the new name is in place when advertising
        // begins.
        if (null != localName) {
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().setName(localName);
        }
        super.start(context, leAdvertiser);
    }
}
