package com.cyvoza.beacons;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte helpers. Hex digits are lowercase.
 */
public final class BeaconUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private BeaconUtils() {
    }

    /**
     * @param hex an even number of lowercase hex digits, e.g. 32 for 16 bytes
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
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
        char[] chars = new char[2 * len];
        for (int i = 0; i < len; i++) {
            int b = bytes[off + i] & 0xff;
            chars[2 * i] = HEX[b >> 4];
            chars[2 * i + 1] = HEX[b & 0x0f];
        }
        return new String(chars);
    }
}
