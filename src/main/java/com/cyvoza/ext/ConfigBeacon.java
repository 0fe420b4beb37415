/*
 * Advertises whatever a BeaconConfig describes. createAdvertiser builds the main AdvertiseData and
 * an optional scan response from the config's DataConfig parts. It hands them, with the local
 * name, to a DataAdvertiser. isConnectable reads the connectable flag straight from the config.
 * GenericBeaconStore saves and restores the config field as JSON, which is how these beacons
 * survive a restart.
 */
package com.cyvoza.ext;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import com.cyvoza.beacons.BleService;
import com.cyvoza.beacons.ble.Advertiser;
import com.cyvoza.beacons.advertiser.DataAdvertiser;
import com.cyvoza.beacons.Beacon;

/*
 * Beacon that advertises AdvertiseData built from a BeaconConfig.
 */

public final class ConfigBeacon extends Beacon {
    /**
     * Package-private so that GenericBeaconStore can serialize it.
     */
    BeaconConfig config;

    public ConfigBeacon(BeaconConfig config) {
        super((byte) 0);
        this.config = config;
    }

    /**
     * Null arrays and a null serviceUUID are skipped. ParcelUuid.fromString throws
     * IllegalArgumentException on a malformed UUID string.
     */
    private static AdvertiseData buildAdvertiseData(BeaconConfig.DataConfig dataConfig) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();

        if (dataConfig.manufacturerDatas != null) {
            for(BeaconConfig.ManufacturerDataConfig manufacturerData : dataConfig.manufacturerDatas) {
                builder.addManufacturerData(manufacturerData.id, manufacturerData.bytes);
            }
        }
        if (dataConfig.serviceDatas != null) {
            for(BeaconConfig.ServiceDataConfig serviceData : dataConfig.serviceDatas) {
                builder.addServiceData(Advertiser.toParcelUuid(serviceData.serviceId), serviceData.bytes);
            }
        }
        if (dataConfig.serviceUUID != null) {
            builder.addServiceUuid(ParcelUuid.fromString(dataConfig.serviceUUID));
        }

        return builder
                .setIncludeDeviceName(dataConfig.includeDeviceName)
                .setIncludeTxPowerLevel(dataConfig.includeTxPower)
                .build();
    }

    @Override
    public final  Advertiser createAdvertiser(BleService service) {
        AdvertiseData advertiseData = null;
        AdvertiseData responseData = null;
        if (config != null) {
            // A config with no data still gets an empty advertisement, so only the scan response
            // can be null here.
            advertiseData = config.data != null ? buildAdvertiseData(config.data) : new AdvertiseData.Builder().build();
            if (config.scanResponse != null)
                responseData = buildAdvertiseData(config.scanResponse);
        }

        return new DataAdvertiser(this, advertiseData, responseData, config.localName);
    }

    @Override
    public final void startAdvertising(BleService service) {
        // Starting is left to the service, which is passed this beacon.
        service.startBeacon(this);
    }

    @Override
    public final boolean isConnectable() {
        return config.connectable;
    }

    @Override
    public final int getKind() {
        // Same 131072 kind as GenericBeaconStore reports.
        return 131072;
    }

    @Override
    public final BeaconState createState() {
        return new ConfigBeaconState();
    }

    /**
     * Adds no state of its own. reset only runs the base reset.
     */
    public final class ConfigBeaconState extends Beacon.BeaconState {
        public ConfigBeaconState() {
            super();
        }

        @Override
        public final void reset() {
            super.reset();
        }
    }
}
