package com.cyvoza.ext;

import com.google.a.a.f.m;

/**
 * Null arrays and strings are skipped when building advertise data; a row with no stored string
 * gives all-null, all-false defaults.
 */
public class BeaconConfig {
    /*
     * convenience representation of an AdvertiseData structure
     */
    public static final class DataConfig {
        @m(a = "m") public ManufacturerDataConfig[] manufacturerDatas;
        @m(a = "d") public ServiceDataConfig[] serviceDatas;
        @m(a = "s") public String serviceUUID;
        @m(a = "n") public boolean includeDeviceName;
        @m(a = "t") public boolean includeTxPower;
    }

    public static final class ManufacturerDataConfig {
        @m(a = "i") public int id;
        public byte[] bytes;
    }

    public static final class ServiceDataConfig {
        @m(a = "i") public long serviceId;
        public byte[] bytes;
    }

    @m(a = "n") public String localName;
    @m(a = "c") public boolean connectable;
    @m(a = "d") public DataConfig data;
    @m(a = "s") public DataConfig scanResponse;
}
