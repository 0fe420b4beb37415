/*
 * Collects static byte helpers and the two crypto primitives the beacon code needs: hex to bytes
 * and back, SHA-1, and one raw AES block.
 */
package com.cyvoza.beacons;

import com.cyvoza.blescan.ByteUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers. Hex digits are lowercase.
 */
public final class BeaconUtils {
    private BeaconUtils() {
    }

    /**
     * @param hex an even number of lowercase hex digits, e.g. 32 for 16 bytes
     */
    public static byte[] hexToBytes(String hex) {
        // With an odd length the last digit is dropped. Example: "0aff" gives two bytes, 0x0a and
        // 0xff, which is -1 as a Java byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt with radix 16 also accepts uppercase digits, and a pair that is not hex
            // throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return the SHA-1 hash, or null if the platform has none
     */
    public static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * @return the hex digits of the first len bytes
     */
    public static String toHexString(byte[] bytes, int len) {
        return toHexString(bytes, 0, len);
    }

    /**
     * @return the hex digits of len bytes from off
     */
    public static String toHexString(byte[] bytes, int off, int len) {
        return ByteUtils.toHex(bytes, off, len);
    }

    /**
     * @param mode Cipher.ENCRYPT_MODE or DECRYPT_MODE
     * @return one 16-byte block through AES-128-ECB with the first 16 bytes of the key
     */
    public static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            // ECB without padding: the block must be a multiple of 16 bytes, or doFinal throws and
            // the error is rethrown as IllegalStateException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // The key may be longer and only bytes 0 to 15 are used; a shorter key makes
            // SecretKeySpec throw IllegalArgumentException.
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
