/*
 * Derives the rotating Eddystone-EID from identityKey and the Unix time in seconds each time a
 * frame is requested. computeEid does the two AES steps, and buildFrame puts the frame type and
 * ranging power in front of the result. getScheduledRefreshTime gives the next rotation boundary,
 * so the frame can be rebuilt when the EID changes. The Editor stages key and exponent changes,
 * and bindColumns and readColumns keep both in the bytes and num1 columns.
 */
package com.cyvoza.beacons;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvoza.beacons.ble.Advertiser;
import com.cyvoza.beacons.ble.EidAdvertiser;
import com.cyvoza.beacons.model.EddystoneBeacon;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Eddystone-EID beacon: frame 0x30, tx power, 8-byte ephemeral identifier, which changes every
 * 2^rotationExponent seconds.
 * <p>
 * The beacon's time counter is the Unix time in seconds. As the Eddystone-EID specification
 * computes it:
 * <ul>
 * <li>temporary key = AES-128-ECB(identity key, 11 zero bytes, 0xFF, 2 zero bytes, the two high
 * bytes of the 32-bit time counter);</li>
 * <li>EID = the first 8 bytes of AES-128-ECB(temporary key, 11 zero bytes, the exponent, the time
 * counter with its low exponent bits cleared as 4 bytes big-endian).</li>
 * </ul>
 */
public class EidBeacon extends EddystoneBeacon {
    /** 16-byte AES-128 identity key shared with the resolver. */
    public byte[] identityKey;
    /** The EID changes every 2^rotationExponent seconds; 0 to 15. */
    public int rotationExponent;

    public EidBeacon(byte[] identityKey, int rotationExponent, int advertiseMode, int txPowerLevel, String name) {
        super(advertiseMode, txPowerLevel, name);
        this.identityKey = identityKey;
        this.rotationExponent = rotationExponent;
    }

    /**
     * Staged values left null keep the current ones; the exponent is boxed so that 0 can still be
     * set.
     */
    public class Editor extends Beacon.Editor {
        private byte[] newKey;
        private Integer newExponent;

        public Editor setIdentityKey(byte[] identityKey) {
            newKey = identityKey;
            return this;
        }

        public Editor setRotationExponent(int rotationExponent) {
            newExponent = rotationExponent;
            return this;
        }

        @Override
        protected void onApply() {
            if (null != newKey) {
                identityKey = newKey;
            }
            if (null != newExponent) {
                rotationExponent = newExponent;
            }
        }
    }

    @Override
    public Editor edit() {
        return new Editor();
    }

    /**
     * @return the time counter now: Unix time in seconds
     */
    public static int getTimeCounter() {
        // The cast keeps 32 bits, and computeEid uses unsigned shifts, so counters beyond 2^31
        // still split into the right bytes.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * @param timeCounter the beacon time in seconds
     * @return the 8-byte ephemeral identifier for that time
     */
    public static byte[] computeEid(byte[] identityKey, int rotationExponent, int timeCounter) {
        byte[] block = new byte[16];
        block[11] = (byte) 0xFF;
        block[14] = (byte) (timeCounter >>> 24);
        block[15] = (byte) (timeCounter >>> 16);
        // The temporary key depends only on the high 16 bits of the counter, so it changes every
        // 65,536 seconds.
        byte[] temporaryKey = BeaconUtils.aes(Cipher.ENCRYPT_MODE, identityKey, block);

        // Clears the low exponent bits. For example, exponent 10 and time 1,000,000 (0x000F4240)
        // give 999,424 (0x000F4000), so every second of one 1024-second period yields the same
        // EID.
        int quantized = timeCounter >>> rotationExponent << rotationExponent;
        block = new byte[16];
        block[11] = (byte) rotationExponent;
        block[12] = (byte) (quantized >>> 24);
        block[13] = (byte) (quantized >>> 16);
        block[14] = (byte) (quantized >>> 8);
        block[15] = (byte) quantized;
        // Keeps the first 8 of the 16 encrypted bytes.
        return Arrays.copyOf(BeaconUtils.aes(Cipher.ENCRYPT_MODE, temporaryKey, block), 8);
    }

    /**
     * @return the EID frame of a key at a time: 0x30, the tx power byte of txPowerLevel, the EID
     */
    static byte[] buildFrame(byte[] identityKey, int rotationExponent, int timeCounter, int txPowerLevel) {
        byte[] frame = new byte[10];
        frame[0] = 0x30;
        frame[1] = getRangingPower(txPowerLevel);
        // The EID fills frame bytes 2 to 9.
        System.arraycopy(computeEid(identityKey, rotationExponent, timeCounter), 0, frame, 2, 8);
        return frame;
    }

    @Override
    public byte[] getFrame() {
        // Reads the clock on every call, so a call after a rotation boundary returns the new EID.
        return buildFrame(identityKey, rotationExponent, getTimeCounter(), txPowerLevel);
    }

    @Override
    public Advertiser createAdvertiser(BleService service) {
        // EidAdvertiser receives the frame computed for the current time.
        return new EidAdvertiser(this, getFrame());
    }

    /**
     * @return the end of the current rotation period, in epoch milliseconds
     */
    @Override
    public long getScheduledRefreshTime() {
        // For example, exponent 10 and now 1,000,000 s give (976 + 1) * 1024 = 1,000,448 s,
        // returned as 1,000,448,000 ms; a time exactly on a boundary yields the following one.
        long period = 1L << rotationExponent;
        long now = System.currentTimeMillis() / 1000;
        return (now / period + 1) * period * 1000;
    }

    @Override
    public int getKind() {
        return 4;
    }

    @Override
    protected void bindColumns(SQLiteStatement statement) {
        // The identity key is stored as-is in the bytes column.
        statement.bindBlob(SqlUtil.COL_BYTES, identityKey);
        statement.bindLong(SqlUtil.COL_NUM1, rotationExponent);
    }

    @Override
    protected void readColumns(Cursor cursor) {
        identityKey = cursor.getBlob(SqlUtil.COL_BYTES);
        rotationExponent = cursor.getInt(SqlUtil.COL_NUM1);
    }
}
