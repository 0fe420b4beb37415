/*
 * Builds an unencrypted Eddystone-TLM frame from telemetry cached in the public fields. Each
 * createAdvertiser call first runs refresh, which reads the sticky battery broadcast and derives
 * uptime and PDU count from the beacon's start time. getFrame then packs those cached values
 * big-endian. getScheduledRefreshTime counts the next refresh from the last createAdvertiser call,
 * and only refreshInterval is persisted.
 */
package com.cyvoza.beacons;

import android.bluetooth.le.AdvertiseSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.cyvoza.beacons.ble.Advertiser;
import com.cyvoza.beacons.model.EddystoneBeacon;

/**
 * Eddystone-TLM beacon with this device's telemetry: unencrypted frame 0x20 version 0 with the
 * battery voltage, the temperature, the advertising PDU count and the time since the beacon
 * started. The values are read again every refreshInterval seconds.
 */
public class DeviceTlmBeacon extends EddystoneBeacon {
    /** Seconds between two refreshes of the telemetry. */
    public int refreshInterval = 10;
    /** Battery voltage in mV, from the battery broadcast. */
    public int batteryVoltage;
    /** Battery temperature in tenths of a degree Celsius, from the battery broadcast. */
    public int temperature;
    /** Advertising PDUs sent since the beacon started, estimated from its advertising interval. */
    public long pduCount;
    /** Milliseconds since the beacon started. */
    public long uptime;

    /** Epoch ms of the last refresh, 0 before the first. */
    private long refreshedAt;

    /**
     * Always uses balanced advertising mode and medium tx power.
     */
    public DeviceTlmBeacon(String name) {
        super(AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, name);
    }

    /**
     * Reads the battery values from the sticky ACTION_BATTERY_CHANGED broadcast and updates the
     * counters of the current run.
     */
    private void refresh(BleService service) {
        // With a null receiver nothing is registered: the call only returns the last sticky
        // battery intent, or null if none has been sent yet, and missing extras read as 0.
        Intent battery = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null != battery) {
            batteryVoltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        }
        // Without a running beacon state, uptime and pduCount keep their previous values.
        if (null != beaconState) {
            uptime = SystemClock.elapsedRealtime() - beaconState.startTime;
            // Integer division by whatever getAdvertiseInterval gives for the mode, so this is an
            // estimate and not a count of packets actually sent.
            pduCount = uptime / getAdvertiseInterval(advertiseMode);
        }
        refreshedAt = System.currentTimeMillis();
    }

    @Override
    public byte[] getFrame() {
        // temperature as signed 8.8 fixed point
        int temp = temperature * 256 / 10;
        // uptime in units of 0.1 s
        long tenths = uptime / 100;

        // The 14 bytes are type 0x20, version 0, a 16-bit voltage, a 16-bit temperature, a 32-bit
        // PDU count and a 32-bit uptime, all big-endian; the casts keep only the low bits of each
        // value.
        return new byte[]{
                0x20, 0x00,
                (byte) (batteryVoltage >> 8), (byte) batteryVoltage,
                (byte) (temp >> 8), (byte) temp,
                (byte) (pduCount >> 24), (byte) (pduCount >> 16), (byte) (pduCount >> 8), (byte) pduCount,
                (byte) (tenths >> 24), (byte) (tenths >> 16), (byte) (tenths >> 8), (byte) tenths
        };
    }

    @Override
    public Advertiser createAdvertiser(BleService service) {
        // Refreshing here gives every new advertiser current telemetry before the base class
        // builds it.
        refresh(service);
        return super.createAdvertiser(service);
    }

    @Override
    public long getScheduledRefreshTime() {
        // Returns 0 until the first refresh; otherwise, for example, refreshedAt 1,000,000 with
        // interval 10 gives 1,010,000.
        return 0 == refreshedAt ? 0 : refreshedAt + 1000L * refreshInterval;
    }

    @Override
    public int getKind() {
        return 5;
    }

    @Override
    protected void bindColumns(SQLiteStatement statement) {
        // Only the interval is stored, and the telemetry is read again once the beacon runs.
        statement.bindLong(SqlUtil.COL_NUM1, refreshInterval);
    }

    @Override
    protected void readColumns(Cursor cursor) {
        refreshInterval = cursor.getInt(SqlUtil.COL_NUM1);
    }
}
