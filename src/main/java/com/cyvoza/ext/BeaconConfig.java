/*
 * A beacon configuration that maps to JSON through google-api-client @Key names. It holds a local
 * name, a connectable flag, and advertisement and scan-response contents. ConfigBeacon turns the
 * two DataConfig parts into AdvertiseData, and GenericBeaconStore stores the whole object as JSON.
 */
package com.cyvoza.ext;

import com.google.api.client.util.Key;

public class BeaconConfig {
    /*
     * convenience representation of an AdvertiseData structure
     */
    public static final class DataConfig {
        /**
         * A null array adds nothing. Each entry becomes one addManufacturerData call.
         */
        @Key("m") public ManufacturerDataConfig[] manufacturerDatas;
        @Key("d") public ServiceDataConfig[] serviceDatas;
        @Key("s") public String serviceUUID;
        @Key("n") public boolean includeDeviceName;
        @Key("t") public boolean includeTxPower;
    }

    public static final class ManufacturerDataConfig {
        @Key("i") public int id;
        @Key("b") public byte[] bytes;
    }

    public static final class ServiceDataConfig {
        /**
         * Turned into a ParcelUuid by Advertiser.toParcelUuid when the advertisement is built.
         */
        @Key("i") public long serviceId;
        @Key("b") public byte[] bytes;
    }

    @Key("n") public String localName;
    @Key("c") public boolean connectable;
    @Key("d") public DataConfig data;
    /**
     * When null, no scan response is built.
     */
    @Key("s") public DataConfig scanResponse;
}
