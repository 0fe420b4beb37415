/*
 * Advertises an iBeacon as Apple manufacturer-specific data built from proximityUuid, major, minor
 * and the tx power level. createAdvertiser lays out the 23 data bytes and wraps them in a plain
 * Advertiser with no scan response. The Editor replaces UUID, major and minor together, and
 * bindColumns and readColumns map them to the bytes, num1 and num2 columns.
 */
package com.cyvoza.beacons;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvoza.beacons.ble.Advertiser;
import com.cyvoza.beacons.model.EddystoneBeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * iBeacon: Apple manufacturer data (company 0x004C) 02 15, proximity UUID, major, minor and the
 * measured power at 1 m.
 */
public class IBeacon extends Beacon {
    /** Apple's company identifier. */
    private static final int MANUFACTURER_ID = 0x004C;

    /** The 16 bytes of the proximity UUID. */
    public byte[] proximityUuid;
    public int major;
    public int minor;

    public IBeacon(byte[] uuid, int major, int minor, String name) {
        // Defaults are balanced mode, medium tx power and flags 0.
        this(uuid, major, minor, AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM,
                name, (byte) 0);
    }

    public IBeacon(byte[] uuid, int major, int minor, int advertiseMode, int txPowerLevel, String name, byte flags) {
        super(advertiseMode, txPowerLevel, name, flags);
        this.proximityUuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public class Editor extends Beacon.Editor {
        private byte[] newUuid;
        private int newMajor, newMinor;

        public Editor setValues(byte[] uuid, int major, int minor) {
            newUuid = uuid;
            newMajor = major;
            newMinor = minor;
            return this;
        }

        @Override
        protected void onApply() {
            // Major and minor are applied only together with a non-null UUID, so a setValues call
            // must always carry the UUID.
            if (null != newUuid) {
                proximityUuid = newUuid;
                major = newMajor;
                minor = newMinor;
            }
        }
    }

    @Override
    public Editor edit() {
        return new Editor();
    }

    /**
     * @return the proximity UUID in its usual text form, e.g. "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
     */
    public String getUuid() {
        // ByteBuffer reads big-endian, so bytes 0 to 7 form the most significant half; fewer than
        // 16 bytes throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(proximityUuid);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public Advertiser createAdvertiser(BleService service) {
        // 0x02 is the iBeacon type and 0x15 = 21 is the length of what follows: 16 UUID bytes, 2
        // major, 2 minor and 1 power byte. The power reuses Eddystone's getRangingPower, so a
        // ranging power of -20 would be sent as -61.
        byte[] data = new byte[23];
        data[0] = 0x02;
        data[1] = 0x15;
        System.arraycopy(proximityUuid, 0, data, 2, 16);
        // Big-endian, keeping only the low 16 bits of major and minor.
        data[18] = (byte) (major >> 8);
        data[19] = (byte) major;
        data[20] = (byte) (minor >> 8);
        data[21] = (byte) minor;
        // measured power at 1 m: the radiated power minus 41 dB
        data[22] = (byte) (EddystoneBeacon.getRangingPower(txPowerLevel) - 41);

        return new Advertiser(this, new AdvertiseData.Builder().addManufacturerData(MANUFACTURER_ID, data).build(), null);
    }

    @Override
    protected void bindColumns(SQLiteStatement statement) {
        // The UUID bytes go in the bytes column, not in the text uuid column.
        statement.bindBlob(SqlUtil.COL_BYTES, proximityUuid);
        statement.bindLong(SqlUtil.COL_NUM1, major);
        statement.bindLong(SqlUtil.COL_NUM2, minor);
    }

    @Override
    protected void readColumns(Cursor cursor) {
        proximityUuid = cursor.getBlob(SqlUtil.COL_BYTES);
        major = cursor.getInt(SqlUtil.COL_NUM1);
        minor = cursor.getInt(SqlUtil.COL_NUM2);
    }
}
