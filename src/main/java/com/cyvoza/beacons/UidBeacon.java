/*
 * Advertises an Eddystone-UID frame built from the 16-byte uid and the tx power level. The
 * namespace domain is kept alongside only for storage and editing. The Editor stages a new uid or
 * domain, and bindColumns and readColumns keep the domain in the data column and the uid in the
 * bytes column.
 */
package com.cyvoza.beacons;

import android.bluetooth.le.AdvertiseSettings;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvoza.beacons.model.EddystoneBeacon;

import java.security.SecureRandom;

/**
 * Eddystone-UID beacon: frame 0x00, tx power, 10-byte namespace, 6-byte instance, 2 RFU bytes.
 */
public class UidBeacon extends EddystoneBeacon {
    /** 16 bytes: namespace 0 to 9, instance 10 to 15. */
    public byte[] uid;
    /** The domain whose SHA-1 gives the namespace, or null if the namespace was typed in. */
    public String namespaceSource;

    /**
     * @param uid 16 bytes, or null for a random namespace and instance
     */
    public UidBeacon(byte[] uid, String name) {
        this(uid, null, AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, name);
    }

    /**
     * @param uid    16 bytes, or null for random ones
     * @param domain the domain hashed into the namespace, or null
     */
    public UidBeacon(byte[] uid, String domain, int advertiseMode, int txPowerLevel, String name) {
        super(advertiseMode, txPowerLevel, name);
        // A missing uid gets 16 SecureRandom bytes, so namespace and instance are both random.
        if (null == uid) {
            uid = new byte[16];
            new SecureRandom().nextBytes(uid);
        }
        this.uid = uid;
        this.namespaceSource = domain;
    }

    public class Editor extends Beacon.Editor {
        private byte[] newUid;
        private String newDomain;
        /**
         * Records that setDomain was called, so a null domain can clear namespaceSource; a null
         * uid keeps the current one.
         */
        private boolean domainSet;

        public Editor setUid(byte[] uid) {
            newUid = uid;
            return this;
        }

        public Editor setDomain(String domain) {
            newDomain = domain;
            domainSet = true;
            return this;
        }

        @Override
        protected void onApply() {
            if (null != newUid) {
                uid = newUid;
            }
            if (domainSet) {
                namespaceSource = newDomain;
            }
        }
    }

    @Override
    public Editor edit() {
        return new Editor();
    }

    @Override
    public byte[] getFrame() {
        byte[] frame = new byte[20];
        frame[0] = 0x00;
        frame[1] = getRangingPower(txPowerLevel);
        // uid must hold at least 16 bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(uid, 0, frame, 2, 16);
        // bytes 18 and 19 are reserved and stay 0
        return frame;
    }

    @Override
    public int getKind() {
        return 1;
    }

    @Override
    protected void bindColumns(SQLiteStatement statement) {
        // For this kind the data column, which stores use for their own data, holds the domain; a
        // null domain is bound as SQL NULL.
        SqlUtil.bindNullableString(statement, SqlUtil.COL_DATA, namespaceSource);
        statement.bindBlob(SqlUtil.COL_BYTES, uid);
    }

    @Override
    protected void readColumns(Cursor cursor) {
        namespaceSource = cursor.getString(SqlUtil.COL_DATA);
        uid = cursor.getBlob(SqlUtil.COL_BYTES);
    }
}
