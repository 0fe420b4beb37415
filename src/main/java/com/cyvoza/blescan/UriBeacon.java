/*
 * Walks a raw advertising record one length-prefixed structure at a time and builds a UriBeacon
 * from the first service data structure whose 16-bit UUID is 0xFED8. It keeps that structure's TX
 * power byte and the URI that BeaconData.decodeUrl makes from the remaining bytes. The flags byte
 * at t + 3 is passed over and not kept.
 */
package com.cyvoza.blescan;

/**
 * A UriBeacon advertisement: the service data structure of 16-bit UUID 0xFED8 in a raw scan
 * record. The structure holds its length, the type 0x16, the UUID (little-endian), a flags byte,
 * the TX power at 0 m and the encoded URI: a scheme byte followed by the URI bytes, with the same
 * expansion codes as Eddystone-URL.
 */
public final class UriBeacon {
	/**
	 * The 16-bit service UUID of UriBeacon.
	 */
	private static final int SERVICE_UUID = 0xfed8;

	/**
	 * The TX power byte, as advertised.
	 */
	public final byte txPower;

	/**
	 * The decoded URI, or null when it is empty or cannot be decoded.
	 */
	public final String url;

	private UriBeacon(byte txPower, String url) {
		this.txPower = txPower;
		this.url = url;
	}

	/**
	 * Finds the first UriBeacon service data structure in a raw scan record.
	 *
	 * @param scanRecord
	 * 		The advertising data: a sequence of length, type, data structures.
	 * @return the parsed beacon, or null when the record has no complete 0xFED8 service data
	 * structure with flags and TX power
	 */
	public static UriBeacon parse(byte[] scanRecord) {
		if (null == scanRecord)
			return null;

		int idx = 0;
		while (idx < scanRecord.length) {
			int length = scanRecord[idx] & 0xff;
			// A zero length byte ends the walk, as padding does. A structure that runs past the
			// array also ends it, so a truncated record gives null and never reads out of bounds.
			if (0 == length || idx + 1 + length > scanRecord.length)
				break;

			// t is the position of the type byte; the structure ends at t + length
			int t = idx + 1;
			// The UUID is stored low byte first: bytes D8 FE give 0xD8 | 0xFE << 8 = 0xFED8. The
			// length >= 5 check is evaluated first, so the UUID bytes and t + 4 stay inside the
			// structure.
			if (0x16 == (scanRecord[t] & 0xff) && length >= 5 &&
					SERVICE_UUID == ((scanRecord[t + 1] & 0xff) | (scanRecord[t + 2] & 0xff) << 8)) {
				// The length counts the type byte as well. With length 5 there are only the type,
				// two UUID bytes, the flags and the TX power, so url is null. With length 12 the
				// URI is the 7 bytes from t + 5.
				String url = length > 5 ? BeaconData.decodeUrl(scanRecord, t + 5, length - 5) : null;
				return new UriBeacon(scanRecord[t + 4], url);
			}
			idx = t + length;
		}
		return null;
	}
}
