/*
 * Static byte helpers of the scanner: hex strings, conversion between colon-separated addresses
 * and bytes, a bounded pattern match, a package key, and logging under one tag. Every toHex
 * overload ends in the four-argument one, which clamps the range instead of throwing.
 */
package com.cyvoza.blescan;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;

/**
 * Static byte helpers of the scanner: lowercase hex strings (the beacon map keys are built from
 * them), MAC address conversions, range comparison, and logging.
 */
public final class ByteUtils {
	private static final String TAG = "blescan";

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private ByteUtils() {
	}

	/**
	 * Hex of {@code len} bytes from {@code off}, without separators. A range past the end of the
	 * array is cut at its end.
	 *
	 * @return the lowercase hex string, or null for a null array
	 */
	public static String toHex(byte[] a, int off, int len) {
		return toHex(a, off, len, (char) 0);
	}

	/**
	 * Hex of the first {@code len} bytes, without separators.
	 */
	public static String toHex(byte[] a, int len) {
		return toHex(a, 0, len, (char) 0);
	}

	/**
	 * Hex of all the bytes, with {@code sep} between them.
	 */
	public static String toHex(byte[] a, char sep) {
		return null == a ? null : toHex(a, 0, a.length, sep);
	}

	/**
	 * Hex of {@code len} bytes from {@code off}, with {@code sep} between them; a zero
	 * {@code sep} means no separator.
	 */
	public static String toHex(byte[] a, int off, int len, char sep) {
		if (null == a)
			return null;

		// A negative off starts at 0, and a negative len counts as 0. For example, 4 bytes with
		// off 2 and len 10 give end 4 and the hex of bytes 2 and 3.
		off = Math.max(0, off);
		int end = Math.min(a.length, off + Math.max(0, len));
		// Three chars per byte cover the two digits and one separator.
		StringBuilder sb = new StringBuilder(Math.max(0, end - off) * 3);
		for (int i = off; i < end; i++) {
			if (i > off && 0 != sep)
				sb.append(sep);
			// The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is
			// 0xa.
			sb.append(HEX_DIGITS[(a[i] >> 4) & 0x0f]).append(HEX_DIGITS[a[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Turns an address such as "AA:BB:CC:DD:EE:FF" into its bytes, in string order.
	 *
	 * @return the bytes, or null when the string is null or not hex pairs separated by ':'
	 */
	public static byte[] addressToBytes(String address) {
		if (null == address)
			return null;

		// Limit -1 keeps empty trailing parts, so "AA:" and "" fail the length check. Any count of
		// pairs is accepted, not just six.
		String[] parts = address.split(":", -1);
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			if (2 != parts[i].length())
				return null;
			int hi = Character.digit(parts[i].charAt(0), 16);
			int lo = Character.digit(parts[i].charAt(1), 16);
			if (hi < 0 || lo < 0)
				return null;
			bytes[i] = (byte) (hi << 4 | lo);
		}
		return bytes;
	}

	/**
	 * The inverse of {@link #addressToBytes(String)}, in the format of
	 * {@code BluetoothDevice.getAddress()}: uppercase hex pairs separated by ':'.
	 */
	public static String bytesToAddress(byte[] bytes) {
		String hex = toHex(bytes, ':');
		// Locale.US keeps the uppercase conversion independent of the device language.
		return null == hex ? null : hex.toUpperCase(java.util.Locale.US);
	}

	/**
	 * @return true iff {@code data[off..off+pattern.length)} equals {@code pattern}; false, never
	 * an exception, when the range does not fit in {@code data} or an array is null
	 */
	public static boolean matchesAt(byte[] data, int off, byte[] pattern) {
		// An empty pattern matches at any off from 0 to data.length.
		if (null == data || null == pattern || off < 0 || off + pattern.length > data.length)
			return false;

		for (int i = 0; i < pattern.length; i++) {
			if (data[off + i] != pattern[i])
				return false;
		}
		return true;
	}

	/**
	 * A key identifying a package: here the UTF-8 bytes of its name. BeaconManager only keeps it.
	 */
	public static byte[] packageKey(Context context, String pkg) {
		// The context argument is not used.
		return null == pkg ? null : pkg.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Trace points: the callers pass no message, so there is nothing to log.
	 */
	public static void debug() {
	}

	/**
	 * See {@link #debug()}.
	 */
	public static void logInfo() {
	}

	/**
	 * See {@link #debug()}.
	 */
	public static void logTrace() {
	}

	public static void warn(String message) {
		// String.valueOf logs a null message as "null" instead of throwing.
		Log.w(TAG, String.valueOf(message));
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
