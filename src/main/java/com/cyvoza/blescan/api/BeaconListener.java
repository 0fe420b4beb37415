package com.cyvoza.blescan.api;

/**
 * Receives beacon events on the thread of the scanning session's BeaconManager.
 */
public interface BeaconListener {
	/**
	 * @param beacon
	 * 		The beacon, the same instance for each event of one beacon.
	 * @param flags
	 * 		What changed: 1 RSSI, 2 samples, 4 time, 8 address, 0x10 name, 0x20 payload, 0x40 range,
	 * 		0x80 distance, 0x100 power; {@link Integer#MIN_VALUE} when the beacon is lost.
	 */
	void onBeaconEvent(Beacon beacon, int flags);
}
