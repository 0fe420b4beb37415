/*
 * Implements a rotating-token beacon whose payload depends on the time. getCurrentPeriod turns
 * wall-clock time, shifted by the server offset, into a period number, and the refresh time, the
 * token and the advertised EID frame all derive from that number. BleService reads
 * getScheduledRefreshTime to set its alarm, and when the alarm fires it rebuilds the advertiser
 * through createAdvertiser. The fields map to the generic data, bytes, num1, time1 and time2
 * columns through bindColumns and readColumns.
 */
package com.cyvoza.beacons;

import android.bluetooth.le.AdvertiseSettings;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvoza.beacons.ble.Advertiser;
import com.cyvoza.beacons.ble.EidAdvertiser;

/**
 * A transient beacon: it advertises a token that changes every period of 2^periodExponent
 * seconds, counted from startTime. The token of a period is the Eddystone-EID of the beacon's key
 * for that time, sent in an EID frame.
 */
public class BeaconItem extends Beacon {
    /** "Now" in epoch ms, as of the last refresh of a transient beacon or of the list. */
    public static long currentTime = System.currentTimeMillis();

    public String title;
    /** Epoch ms at which the beacon's time counter is 0. */
    public long startTime;
    /** Milliseconds added to the beacon's clock (the server's clock minus this device's). */
    public long timeOffset;
    /** A token lasts 2^periodExponent seconds. */
    public int periodExponent;
    /** Seconds a token lasts: 2^periodExponent. */
    public int duration;

    private byte[] key;

    /**
     * @param key 16-byte key the tokens are computed from
     */
    public BeaconItem(String title, byte[] key, long startTime, int periodExponent, long timeOffset) {
        super(AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, title, (byte) 0);
        this.title = title;
        this.key = key;
        this.startTime = startTime;
        this.periodExponent = periodExponent;
        // Example: periodExponent 3 gives 8-second tokens; exponents from 0 to 30 keep the int
        // positive.
        this.duration = 1 << periodExponent;
        this.timeOffset = timeOffset;
    }

    /**
     * @return the number of the current period; also takes the time as {@link #currentTime}
     */
    public int getCurrentPeriod() {
        currentTime = System.currentTimeMillis();
        // Elapsed whole seconds on the server's clock are shifted right by the exponent. Example:
        // with startTime 0, timeOffset 0, now at 10 000 ms and exponent 3, 10 s >> 3 gives period
        // 1.
        return (int) ((currentTime - startTime + timeOffset) / 1000 >> periodExponent);
    }

    /**
     * @return ms from startTime to the start of the current period
     */
    public long getPeriodOffset() {
        // Continuing the example, period 1 << 3 is 8 s, which gives 8000 ms. timeOffset is
        // subtracted to turn the server-clock boundary back into this device's clock.
        return 1000L * ((long) getCurrentPeriod() << periodExponent) - timeOffset;
    }

    /**
     * @return the token of a period as 16 hex digits
     */
    public String getToken(int period) {
        // period << periodExponent is the time counter in seconds at the start of that period, and
        // only the first 8 bytes of the computed EID are shown.
        return BeaconUtils.toHexString(EidBeacon.computeEid(key, periodExponent, period << periodExponent), 0, 8);
    }

    @Override
    public long getScheduledRefreshTime() {
        // This is the next period boundary on this device's clock. In the example above, 0 + 8000
        // + 8000 gives 16 000 ms, when period 2 begins.
        return startTime + getPeriodOffset() + 1000L * duration;
    }

    @Override
    public Advertiser createAdvertiser(BleService service) {
        // The frame is built from the start of the period rather than the exact time, so every
        // rebuild within one period advertises the same token.
        int timeCounter = getCurrentPeriod() << periodExponent;
        return new EidAdvertiser(this, EidBeacon.buildFrame(key, periodExponent, timeCounter, txPowerLevel));
    }

    @Override
    public int getKind() {
        return 65537;
    }

    @Override
    protected void bindColumns(SQLiteStatement statement) {
        SqlUtil.bindNullableString(statement, SqlUtil.COL_DATA, title);
        statement.bindBlob(SqlUtil.COL_BYTES, key);
        statement.bindLong(SqlUtil.COL_NUM1, periodExponent);
        statement.bindLong(SqlUtil.COL_TIME1, startTime);
        statement.bindLong(SqlUtil.COL_TIME2, timeOffset);
    }

    @Override
    protected void readColumns(Cursor cursor) {
        title = cursor.getString(SqlUtil.COL_DATA);
        key = cursor.getBlob(SqlUtil.COL_BYTES);
        periodExponent = cursor.getInt(SqlUtil.COL_NUM1);
        // duration is not stored, so it is derived again from the exponent.
        duration = 1 << periodExponent;
        startTime = cursor.getLong(SqlUtil.COL_TIME1);
        timeOffset = cursor.getLong(SqlUtil.COL_TIME2);
    }
}
