/*
 * Wraps one BLE advertising run of a Beacon and serves as that run's own AdvertiseCallback. The
 * caller builds it with ready advertisement data and optional scan-response data, then calls start
 * with a BluetoothLeAdvertiser and later stop. The status field becomes 2 on start, then 1 or 3
 * when the stack answers, and 0 on stop. Success and failure are broadcast through BeaconManager,
 * and any answer that arrives once status is 0 is dropped.
 */
package com.cyvoza.beacons.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.BleService;

import java.util.UUID;

/**
 * One advertising run of a beacon on the BluetoothLeAdvertiser: it is also the run's callback,
 * and reports the outcome on ACTION_BEACONS (type 2 started with "kind", type 4 failed with the
 * AdvertiseCallback error as "code").
 */
public class Advertiser extends AdvertiseCallback {
    /** Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB, as two halves. */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /** 0 stopped, 1 advertising, 2 starting, 3 failed. */
    public int status;

    protected final Beacon beacon;
    private final AdvertiseData advertiseData;
    private final AdvertiseData scanResponse;

    private BluetoothLeAdvertiser leAdvertiser;

    /**
     * @param scanResponse the scan response, or null for none
     */
    public Advertiser(Beacon beacon, AdvertiseData advertiseData, AdvertiseData scanResponse) {
        this.beacon = beacon;
        this.advertiseData = advertiseData;
        this.scanResponse = scanResponse;
    }

    /**
     * @param id a 16- or 32-bit Bluetooth service id
     * @return the service UUID of that id over the Bluetooth base UUID
     */
    public static ParcelUuid toParcelUuid(long id) {
        // Only the low 32 bits of id are used, and they fill the top half of the most significant
        // word, over the base's 0x1000: 0xFEAA gives 0000FEAA-0000-1000-8000-00805F9B34FB.
        return new ParcelUuid(new UUID(BASE_UUID_MSB | (id & 0xFFFFFFFFL) << 32, BASE_UUID_LSB));
    }

    /**
     * Starts advertising with the beacon's mode, tx power level and connectable flag.
     */
    public void start(Context context, BluetoothLeAdvertiser leAdvertiser) {
        // Kept so that stop() cancels this run on the same advertiser it was started on.
        this.leAdvertiser = leAdvertiser;

        // The timeout of 0 sets no time limit, so the run lasts until stop() or until Bluetooth
        // goes off.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(beacon.advertiseMode)
                .setTxPowerLevel(beacon.txPowerLevel)
                .setConnectable(beacon.isConnectable())
                .setTimeout(0)
                .build();

        // Set before the start call so that an answer from the stack finds a non-zero status and
        // is not dropped as a late one.
        status = 2;
        // The overload without a scan response is used when none was given.
        if (null == scanResponse) {
            leAdvertiser.startAdvertising(settings, advertiseData, this);
        } else {
            leAdvertiser.startAdvertising(settings, advertiseData, scanResponse, this);
        }
    }

    public void stop() {
        if (null != leAdvertiser) {
            try {
                leAdvertiser.stopAdvertising(this);
            } catch (IllegalStateException e) {
                // Bluetooth is already off, which ended the advertising
            }
            // Cleared so that a second stop() makes no second stopAdvertising call.
            leAdvertiser = null;
        }
        // Zero makes any later onStartSuccess or onStartFailure of this run return at once.
        status = 0;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        // an answer that comes after stop() changes nothing
        if (0 == status) {
            return;
        }
        status = 1;
        BeaconManager.broadcast(new Intent(BleService.ACTION_BEACONS).putExtra("type", 2)
                .putExtra("kind", beacon.getKind()));
    }

    @Override
    public void onStartFailure(int errorCode) {
        if (0 == status) {
            return;
        }
        status = 3;
        BeaconManager.broadcast(new Intent(BleService.ACTION_BEACONS).putExtra("type", 4).putExtra("code", errorCode));
    }
}
