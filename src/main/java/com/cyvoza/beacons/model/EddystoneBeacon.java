/*
 * Base of the Eddystone beacons. Each subclass supplies its current frame, and this class wraps
 * that frame as service data of 0xFEAA. It also maps Android's tx power levels and advertise modes
 * to the frame power bytes and intervals that the configuration service reports.
 */
package com.cyvoza.beacons.model;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BleService;
import com.cyvoza.beacons.ble.Advertiser;

/**
 * An Eddystone beacon: one frame advertised as service data of the Eddystone service 0xFEAA
 * (URL 0x10, UID 0x00, TLM 0x20, EID 0x30).
 */
public abstract class EddystoneBeacon extends Beacon {
    /**
     * 0xFEAA over the Bluetooth base UUID, which is 0000FEAA-0000-1000-8000-00805F9B34FB.
     */
    public static final ParcelUuid EDDYSTONE_SERVICE_UUID = Advertiser.toParcelUuid(0xFEAA);

    /**
     * Calibrated power at 0 m in dBm for each AdvertiseSettings.ADVERTISE_TX_POWER_* level (the
     * radiated power of that level). The scanner subtracts 41 dB for 1 m.
     */
    private static final byte[] RANGING_POWER = {-21, -15, -7, 1};
    /** Advertising interval in ms of each AdvertiseSettings.ADVERTISE_MODE_*. */
    private static final int[] ADVERTISE_INTERVAL = {1000, 250, 100};

    protected EddystoneBeacon(int advertiseMode, int txPowerLevel, String name) {
        super(advertiseMode, txPowerLevel, name, (byte) 0);
    }

    /**
     * @return the service data this beacon advertises now: frame type byte first
     */
    public abstract byte[] getFrame();

    /**
     * @return the frames' tx power byte (power at 0 m) for txPowerLevel
     */
    public static byte getRangingPower(int txPowerLevel) {
        // Indexed by ADVERTISE_TX_POWER_ULTRA_LOW 0 through HIGH 3. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return RANGING_POWER[txPowerLevel];
    }

    /**
     * @return the advertising interval in ms of advertiseMode
     */
    public static int getAdvertiseInterval(int advertiseMode) {
        // Indexed by mode: LOW_POWER 0 gives 1000 ms, BALANCED 1 gives 250 ms and LOW_LATENCY 2
        // gives 100 ms.
        return ADVERTISE_INTERVAL[advertiseMode];
    }

    /**
     * @return the advertisement of one Eddystone frame: the 16-bit service UUID list and the
     * service data
     */
    public static AdvertiseData buildAdvertiseData(byte[] frame) {
        return new AdvertiseData.Builder()
                .addServiceUuid(EDDYSTONE_SERVICE_UUID)
                .addServiceData(EDDYSTONE_SERVICE_UUID, frame)
                .build();
    }

    @Override
    public Advertiser createAdvertiser(BleService service) {
        // getFrame is called once here, so the run keeps advertising the frame as it was when the
        // advertiser was made.
        return new Advertiser(this, buildAdvertiseData(getFrame()), null);
    }
}
