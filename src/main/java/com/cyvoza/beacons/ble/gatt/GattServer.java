/*
 * Runs one Eddystone configuration session. start opens a BluetoothGattServer, adds an
 * EddystoneGattService seeded with the given beacon, and advertises that beacon's frame as
 * connectable, with the service UUID in the scan response. A static field guarded by the class
 * lock lets only one instance serve per process, and close releases it for good. The GATT
 * callbacks admit one client and pass its reads and writes to the service under the instance lock.
 * When that client disconnects, the beacon it configured goes to the Callback.
 */
package com.cyvoza.beacons.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.ValueListener;
import com.cyvoza.beacons.model.EddystoneBeacon;

import java.util.Arrays;

/**
 * Runs the Eddystone Configuration GATT Service and advertises the device as a connectable
 * Eddystone beacon while it runs. One client at a time; when a client that configured the slot
 * disconnects, the beacon it configured goes to the Callback.
 */
public class GattServer {
    public interface Callback {
        /** Called from the Bluetooth thread when a client leaves; beacon is null if it configured nothing. */
        void onConfigurationEnded(EddystoneBeacon beacon);
    }

    /** The server being served in this process, if any. */
    private static GattServer running;

    public ValueListener logListener;
    /**
     * Once true, start returns false and close does nothing, so an instance serves at most once.
     */
    public boolean closed;
    public EddystoneGattService service;
    /** The underlying server, null until started. */
    public BluetoothGattServer gattServer;

    private final Callback callback;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothDevice client;

    public GattServer(Callback callback) {
        this.callback = callback;
    }

    /**
     * Serves the service, starting with the given beacon in its slot. False if Bluetooth is off or
     * the service is served already.
     */
    public boolean start(EddystoneBeacon initial) {
        Context context = BeaconManager.getContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null == manager ? null : manager.getAdapter();
        synchronized (GattServer.class) {
            // The checks and the claim on running happen under one class lock, so two starts in
            // this process cannot both open a server. A second start returns false until the first
            // instance closes.
            if (closed || null == adapter || !adapter.isEnabled() || null != running) return false;
            gattServer = manager.openGattServer(context, gattCallback);
            if (null == gattServer) return false;
            running = this;
        }

        service = new EddystoneGattService(initial);
        // If addService fails, close releases running again.
        if (!gattServer.addService(service.gattService)) {
            log("Could not add the GATT service");
            close();
            return false;
        }

        advertiser = adapter.getBluetoothLeAdvertiser();
        // Without an LE advertiser the service is still served but not advertised, and start still
        // returns true.
        if (null != advertiser) {
            // The advertising uses the initial beacon's mode and power, with no timeout set. The
            // advertisement holds the initial frame, and the scan response holds the configuration
            // service UUID.
            advertiser.startAdvertising(new AdvertiseSettings.Builder()
                    .setAdvertiseMode(initial.advertiseMode)
                    .setTxPowerLevel(initial.txPowerLevel)
                    .setConnectable(true)
                    .build(),
                EddystoneBeacon.buildAdvertiseData(initial.getFrame()),
                new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(EddystoneGattService.SERVICE_UUID))
                    .build(),
                advertiseCallback);
        }
        log("GATT server started");
        return true;
    }

    public void close() {
        synchronized (GattServer.class) {
            if (closed) return;
            closed = true;
            // Only the instance that claimed running clears it, so closing an instance that never
            // started leaves another's claim in place.
            if (running == this) running = null;
        }
        // Advertising stops before the server closes.
        if (null != advertiser) advertiser.stopAdvertising(advertiseCallback);
        if (null != gattServer) gattServer.close();
        log("GATT server closed");
    }

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            // Only failures are logged.
            log("Connectable advertising failed, error " + errorCode);
        }
    };

    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            EddystoneBeacon beacon = null;
            synchronized (GattServer.this) {
                if (BluetoothProfile.STATE_CONNECTED == newState) {
                    // A second device is disconnected while there is a client. The same device
                    // connecting again becomes the client anew, which resets its challenge and
                    // configured flag.
                    if (null != client && !client.equals(device)) {
                        // one client at a time
                        gattServer.cancelConnection(device);
                        // Returns without calling the Callback, because no session has ended.
                        return;
                    }
                    client = device;
                    service.onConnected();
                    log("Connected: " + device.getAddress());
                    return;
                }
                // Other states, and disconnects of refused devices, are ignored.
                if (BluetoothProfile.STATE_DISCONNECTED != newState || !device.equals(client)) return;
                client = null;
                log("Disconnected: " + device.getAddress());
                if (service.configured) {
                    // This runs only after a successful slot, interval or power write. A cleared
                    // slot still gives a null beacon here.
                    beacon = service.createBeacon();
                    byte[] frame = null == beacon ? new byte[0] : beacon.getFrame();
                    log("Configured frame: " + BeaconUtils.toHexString(frame, 0, frame.length));
                }
                // Runs after createBeacon. It relocks unless the client chose UNLOCKED_NO_RELOCK.
                service.onDisconnected();
            }
            // Called outside the lock for every client disconnect, with null when nothing was
            // configured or the slot was empty.
            callback.onConfigurationEnded(beacon);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            byte[] value;
            synchronized (GattServer.this) {
                // Devices other than the current client read nothing.
                value = device.equals(client) ? service.read(characteristic.getUuid()) : null;
            }
            // Long reads get the rest of the value from the offset. An offset equal to the length
            // gives an empty value: a 14-byte EID frame read at offset 14 succeeds empty, while 15
            // is refused.
            if (null == value) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, offset, null);
            } else if (offset > value.length) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
            } else {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    Arrays.copyOfRange(value, offset, value.length));
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            if (null == value) value = new byte[0];
            int status;
            synchronized (GattServer.this) {
                if (!device.equals(client)) {
                    status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                } else if (preparedWrite || 0 != offset) {
                    // Prepared writes and writes at an offset are refused, so each value must
                    // arrive whole in one request.
                    status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                } else {
                    status = service.write(characteristic.getUuid(), value);
                }
            }
            log(name(characteristic) + " <- " + BeaconUtils.toHexString(value, 0, value.length)
                + (BluetoothGatt.GATT_SUCCESS == status ? "" : ", refused (" + status + ")"));
            if (responseNeeded) {
                // A successful write echoes the value back, and a refused write sends no data.
                gattServer.sendResponse(device, requestId, status, offset,
                    BluetoothGatt.GATT_SUCCESS == status ? value : null);
            }
        }
    };

    private static String name(BluetoothGattCharacteristic characteristic) {
        String[] names = {"Service", "Capabilities", "Active slot", "Advertising interval", "Radio Tx power",
            "Advertised Tx power", "Lock state", "Unlock", "Public ECDH key", "EID identity key", "Slot data"};
        // uuid() puts the characteristic number in bits 32 to 39 of the most significant half, so
        // a3c87509 gives 9, which is "EID identity key". Numbers past the table fall back to the
        // UUID text.
        int n = (int) (characteristic.getUuid().getMostSignificantBits() >> 32 & 0xFF);
        return n < names.length ? names[n] : characteristic.getUuid().toString();
    }

    private void log(String message) {
        if (null != logListener) logListener.onValue(message);
    }
}
