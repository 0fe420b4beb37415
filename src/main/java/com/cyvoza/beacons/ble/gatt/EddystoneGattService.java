/*
 * Holds the one-slot state of an Eddystone configuration GATT service and turns characteristic
 * reads and writes into changes of that state. The constructor seeds the slot from a beacon and
 * builds the BluetoothGattService. GattServer then calls onConnected, read, write and
 * onDisconnected for its single client, and calls createBeacon when that client leaves. Only the
 * lock state and the unlock challenge can be used while locked. Reading UNLOCK yields a random
 * challenge, and writing back that challenge AES-encrypted with unlockKey unlocks the service. The
 * slot keeps the identity key in the clear and sends it only encrypted with unlockKey.
 */
package com.cyvoza.beacons.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseSettings;

import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.DeviceTlmBeacon;
import com.cyvoza.beacons.EidBeacon;
import com.cyvoza.beacons.UidBeacon;
import com.cyvoza.beacons.UrlBeacon;
import com.cyvoza.beacons.model.EddystoneBeacon;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * The state and the characteristics of the Eddystone Configuration GATT Service (one slot), as
 * google/eddystone's configuration-service spec defines them. Values are big-endian.
 */
public class EddystoneGattService {
    public static final UUID SERVICE_UUID = uuid(0x00);
    public static final UUID CAPABILITIES = uuid(0x01);
    public static final UUID ACTIVE_SLOT = uuid(0x02);
    public static final UUID ADV_INTERVAL = uuid(0x03);
    public static final UUID RADIO_TX_POWER = uuid(0x04);
    public static final UUID ADVERTISED_TX_POWER = uuid(0x05);
    public static final UUID LOCK_STATE = uuid(0x06);
    public static final UUID UNLOCK = uuid(0x07);
    public static final UUID EID_IDENTITY_KEY = uuid(0x09);
    public static final UUID ADV_SLOT_DATA = uuid(0x0A);

    /**
     * Frame types as they appear in the first slot byte and in broadcast frames.
     */
    static final byte FRAME_UID = 0x00, FRAME_URL = 0x10, FRAME_TLM = 0x20, FRAME_EID = 0x30;
    static final int LOCKED = 0, UNLOCKED = 1, UNLOCKED_NO_RELOCK = 2;

    private static final SecureRandom random = new SecureRandom();

    public final BluetoothGattService gattService;
    /**
     * Filled with random bytes in the constructor. A 17-byte LOCK_STATE write can replace it.
     */
    public byte[] unlockKey = new byte[16];
    int lockState = LOCKED;

    /**
     * The last challenge handed out by reading UNLOCK. It is null when none is pending, and then
     * every UNLOCK write fails.
     */
    private byte[] challenge;
    /** Slot data as a client writes it: the frame type and the ID bytes, no Tx power; empty if cleared. */
    byte[] slot;
    int txPowerLevel, advertiseMode;
    /**
     * Null until a client writes ADVERTISED_TX_POWER. After that, the written byte replaces the
     * calibrated power in read frames.
     */
    private Byte advertisedTxPower;
    /** Set by a successful write to the slot, its power or its interval. */
    boolean configured;

    EddystoneGattService(EddystoneBeacon initial) {
        slot = getSlot(initial);
        advertiseMode = initial.advertiseMode;
        txPowerLevel = initial.txPowerLevel;
        random.nextBytes(unlockKey);

        // Only CAPABILITIES and EID_IDENTITY_KEY are read-only. Writes to the others still go
        // through write() and its lock check.
        gattService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(CAPABILITIES, false);
        add(ACTIVE_SLOT, true);
        add(ADV_INTERVAL, true);
        add(RADIO_TX_POWER, true);
        add(ADVERTISED_TX_POWER, true);
        add(LOCK_STATE, true);
        add(UNLOCK, true);
        add(EID_IDENTITY_KEY, false);
        add(ADV_SLOT_DATA, true);
    }

    private static UUID uuid(int n) {
        // The characteristic number becomes the last two hex digits of the first UUID group.
        // GattServer.name reads it back from there.
        return UUID.fromString(String.format("a3c875%02x-8ed3-4bdf-8a39-a01bebede295", n));
    }

    private void add(UUID uuid, boolean writable) {
        gattService.addCharacteristic(new BluetoothGattCharacteristic(uuid,
            BluetoothGattCharacteristic.PROPERTY_READ | (writable ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
            BluetoothGattCharacteristic.PERMISSION_READ | (writable ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0)));
    }

    /** A new client starts on slot 0, with a fresh challenge. */
    void onConnected() {
        // With the challenge dropped, a new client must read UNLOCK itself before writing it. With
        // configured cleared, only this client's writes decide whether a beacon is reported when
        // it leaves.
        challenge = null;
        configured = false;
    }

    void onDisconnected() {
        // UNLOCKED_NO_RELOCK survives the disconnect, so the next client finds the service open.
        // Plain UNLOCKED locks again.
        if (UNLOCKED == lockState) lockState = LOCKED;
    }

    /** Returns the value of a characteristic, or null when it may not be read now. */
    byte[] read(UUID uuid) {
        // The lock state and the challenge can be read while locked. Every other characteristic
        // answers null, which GattServer turns into read-not-permitted.
        if (LOCK_STATE.equals(uuid)) return new byte[] {(byte) lockState};
        if (UNLOCK.equals(uuid)) {
            // A challenge is handed out only while locked. Once the service is unlocked, reading
            // UNLOCK is refused.
            if (LOCKED != lockState) return null;
            challenge = new byte[16];
            random.nextBytes(challenge);
            return challenge.clone();
        }
        if (LOCKED == lockState) return null;

        if (CAPABILITIES.equals(uuid)) {
            // version 0, 1 slot, 1 EID slot, global interval and power, frames UID|URL|TLM|EID, powers
            byte[] value = {0, 1, 1, 0, 0, 0x0F, 0, 0, 0, 0};
            // Bytes 6 to 9 list the calibrated powers of levels 0 to 3 in order.
            for (int level = 0; level < 4; level++) value[6 + level] = EddystoneBeacon.getRangingPower(level);
            return value;
        }
        if (ACTIVE_SLOT.equals(uuid)) return new byte[] {0};
        if (ADV_INTERVAL.equals(uuid)) {
            int ms = EddystoneBeacon.getAdvertiseInterval(advertiseMode);
            // The interval is sent big-endian: BALANCED's 250 ms reads as 0x00 0xFA.
            return new byte[] {(byte) (ms >> 8), (byte) ms};
        }
        if (RADIO_TX_POWER.equals(uuid)) return new byte[] {EddystoneBeacon.getRangingPower(txPowerLevel)};
        if (ADVERTISED_TX_POWER.equals(uuid)) return new byte[] {getAdvertisedTxPower()};
        if (EID_IDENTITY_KEY.equals(uuid)) {
            // The key is given only for an EID slot, encrypted with the unlock key. Any other slot
            // answers null, so the read is refused.
            return slot.length > 0 && FRAME_EID == slot[0] ? BeaconUtils.aes(Cipher.ENCRYPT_MODE, unlockKey, getIdentityKey()) : null;
        }
        if (ADV_SLOT_DATA.equals(uuid)) return readSlot();
        return null;
    }

    /** Applies a written value; returns the GATT status to answer with. */
    int write(UUID uuid, byte[] value) {
        if (UNLOCK.equals(uuid)) {
            if (LOCKED != lockState) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            // The challenge is for one use only, whatever the outcome.
            byte[] expected = null == challenge ? null : BeaconUtils.aes(Cipher.ENCRYPT_MODE, unlockKey, challenge);
            challenge = null;
            // A write with no pending challenge, or with a wrong answer, is refused. Either way
            // the challenge is already gone, so a new one must be read.
            if (null == expected || !Arrays.equals(expected, value)) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            lockState = UNLOCKED;
            return BluetoothGatt.GATT_SUCCESS;
        }
        // Every write below this point needs an unlocked state.
        if (LOCKED == lockState) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;

        if (LOCK_STATE.equals(uuid)) {
            // A single byte 0 locks with the current key, and 2 keeps the service open across
            // disconnects. A single byte 1 falls through and is refused.
            if (1 == value.length && (LOCKED == value[0] || UNLOCKED_NO_RELOCK == value[0])) {
                lockState = value[0];
            } else if (17 == value.length && LOCKED == value[0]) {
                // The 17-byte form carries a new key encrypted with the old one. It is decrypted
                // with the current key, and the service locks under the new key.
                unlockKey = BeaconUtils.aes(Cipher.DECRYPT_MODE, unlockKey, Arrays.copyOfRange(value, 1, 17));
                lockState = LOCKED;
            } else {
                return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            }
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (ACTIVE_SLOT.equals(uuid)) {
            // Only slot 0 exists. This branch returns before configured is set, so selecting the
            // slot alone reports nothing on disconnect.
            return 1 == value.length && 0 == value[0] ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        }
        if (ADV_INTERVAL.equals(uuid)) {
            if (2 != value.length) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            // The value is read as unsigned big-endian milliseconds. The thresholds 175 and 625
            // are the midpoints of 100/250 and 250/1000, so 0x01 0x2C (300 ms) picks BALANCED.
            int ms = (value[0] & 0xFF) << 8 | value[1] & 0xFF;
            // the nearest of the three intervals Android offers
            advertiseMode = ms < 175 ? AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                    : ms < 625 ? AdvertiseSettings.ADVERTISE_MODE_BALANCED : AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
        } else if (RADIO_TX_POWER.equals(uuid)) {
            if (1 != value.length) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            // the first supported power at or above the one asked for, else the highest
            int level = 0;
            while (level < 3 && EddystoneBeacon.getRangingPower(level) < value[0]) level++;
            // Asking for -10 passes -21 and -15 and stops at -7, which is level 2. Asking for 5
            // stops at level 3, which reads back as 1.
            txPowerLevel = level;
        } else if (ADVERTISED_TX_POWER.equals(uuid)) {
            if (1 != value.length) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            // Any signed byte is kept as written. It then shows at index 1 of read frames other
            // than TLM.
            advertisedTxPower = value[0];
        } else if (ADV_SLOT_DATA.equals(uuid)) {
            int status = writeSlot(value);
            if (BluetoothGatt.GATT_SUCCESS != status) return status;
        } else {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        // Only successful interval, radio power, advertised power and slot writes reach this line.
        configured = true;
        return BluetoothGatt.GATT_SUCCESS;
    }

    private int writeSlot(byte[] value) {
        int length = value.length;
        // An empty write, or the UID type byte with no ID, clears the slot.
        if (0 == length || 1 == length && FRAME_UID == value[0]) {
            slot = new byte[0];
        } else if (FRAME_UID == value[0] && 17 == length || FRAME_TLM == value[0] && 1 == length) {
            // A UID write needs the type byte plus exactly 16 ID bytes. A TLM write is the type
            // byte alone.
            slot = value.clone();
        } else if (FRAME_URL == value[0] && length <= 19) {
            // A URL slot holds at most the type byte plus 18 encoded bytes, and it must decode to
            // a URL.
            if (null == getUrl(value)) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            slot = value.clone();
        } else if (FRAME_EID == value[0] && 18 == length) {
            // frame type, identity key encrypted with the lock code, exponent 0 to 15
            if (value[17] < 0 || value[17] > 15) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            slot = value.clone();
            // The slot holds the identity key in bytes 1 to 16, decrypted with unlockKey, and the
            // exponent at byte 17 as written.
            System.arraycopy(BeaconUtils.aes(Cipher.DECRYPT_MODE, unlockKey, Arrays.copyOfRange(value, 1, 17)), 0, slot, 1, 16);
        } else if (FRAME_EID == value[0] && 34 == length) {
            // provisioning through ECDH (the 32-byte public key of a resolver) is not supported
            return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        } else {
            return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The broadcast frame of the slot; for EID: type, exponent, 4-byte clock, 8-byte EID. */
    byte[] readSlot() {
        EddystoneBeacon beacon = createBeacon();
        // An empty slot reads as an empty value.
        if (null == beacon) return new byte[0];
        if (beacon instanceof EidBeacon) {
            // The same time counter goes into the clock bytes and into computeEid, so the EID in
            // the frame matches the clock sent with it.
            int time = EidBeacon.getTimeCounter(), exponent = getRotationExponent();
            byte[] frame = {FRAME_EID, (byte) exponent, (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time,
                0, 0, 0, 0, 0, 0, 0, 0};
            System.arraycopy(EidBeacon.computeEid(getIdentityKey(), exponent, time), 0, frame, 6, 8);
            return frame;
        }
        byte[] frame = beacon.getFrame();
        // Index 1 of the other frame types is their Tx power, so a written advertised power shows
        // there. TLM frames keep their own second byte.
        if (FRAME_TLM != frame[0]) frame[1] = getAdvertisedTxPower();
        return frame;
    }

    /** The beacon the slot describes, with the slot's mode and power, or null if the slot is empty. */
    EddystoneBeacon createBeacon() {
        if (0 == slot.length) return null;
        // Only URL, UID, TLM and EID slots can be stored, so the default branch handles EID.
        switch (slot[0]) {
            case FRAME_URL:
                return new UrlBeacon(getUrl(slot), advertiseMode, txPowerLevel, null);
            case FRAME_UID:
                return new UidBeacon(Arrays.copyOfRange(slot, 1, 17), null, advertiseMode, txPowerLevel, null);
            case FRAME_TLM: {
                DeviceTlmBeacon beacon = new DeviceTlmBeacon(null);
                // The TLM beacon takes its mode and power through its fields rather than through
                // its constructor.
                beacon.advertiseMode = advertiseMode;
                beacon.txPowerLevel = txPowerLevel;
                return beacon;
            }
            default:
                return new EidBeacon(getIdentityKey(), getRotationExponent(), advertiseMode, txPowerLevel, null);
        }
    }

    /** The slot data (frame type and ID, as a client writes it) of a beacon. */
    private static byte[] getSlot(EddystoneBeacon beacon) {
        if (beacon instanceof UrlBeacon) {
            String url = ((UrlBeacon) beacon).url;
            byte[] encoded = null == url ? null : UrlBeacon.encodeUrl(url);
            // A null URL, or one that encodes to nothing, leaves the slot empty, so createBeacon
            // returns null for it.
            if (null == encoded || 0 == encoded.length) return new byte[0];
            byte[] slot = new byte[encoded.length + 1];
            slot[0] = FRAME_URL;
            System.arraycopy(encoded, 0, slot, 1, encoded.length);
            return slot;
        }
        if (beacon instanceof UidBeacon) {
            // Byte 0 stays 0, which is FRAME_UID.
            byte[] slot = new byte[17];
            System.arraycopy(((UidBeacon) beacon).uid, 0, slot, 1, 16);
            return slot;
        }
        if (beacon instanceof EidBeacon) {
            byte[] slot = new byte[18];
            slot[0] = FRAME_EID;
            System.arraycopy(((EidBeacon) beacon).identityKey, 0, slot, 1, 16);
            slot[17] = (byte) ((EidBeacon) beacon).rotationExponent;
            return slot;
        }
        // Any other beacon type gives an empty slot.
        return beacon instanceof DeviceTlmBeacon ? new byte[] {FRAME_TLM} : new byte[0];
    }

    private byte[] getIdentityKey() {
        // Only reached for EID slots, where bytes 1 to 16 hold the key in the clear.
        return Arrays.copyOfRange(slot, 1, 17);
    }

    private int getRotationExponent() {
        return slot[17];
    }

    private byte getAdvertisedTxPower() {
        return null == advertisedTxPower ? EddystoneBeacon.getRangingPower(txPowerLevel) : advertisedTxPower;
    }

    /** The URL of a URL slot (frame type, scheme byte, encoded URL), or null if it has none. */
    private static String getUrl(byte[] slot) {
        // A URL slot needs the type byte and at least one more byte, and decoding starts after the
        // type byte.
        return slot.length < 2 ? null : com.cyvoza.blescan.BeaconData.decodeUrl(slot, 1, slot.length - 1);
    }
}
