/*
 * Advertises a given Eddystone-EID frame through the base Advertiser, without a scan response, and
 * keeps that same frame array in data for display.
 */
package com.cyvoza.beacons.ble;

import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.model.EddystoneBeacon;

/**
 * Advertises one Eddystone-EID frame and keeps it to be shown.
 */
public class EidAdvertiser extends Advertiser {
    /** The frame: 0x30, tx power, 8-byte EID. */
    public final byte[] data;

    public EidAdvertiser(Beacon beacon, byte[] data) {
        super(beacon, EddystoneBeacon.buildAdvertiseData(data), null);
        this.data = data;
    }
}
