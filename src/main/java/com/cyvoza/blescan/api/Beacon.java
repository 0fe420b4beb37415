/*
 * Read-only view of one scanned beacon, the type that BeaconListener events carry. The interfaces
 * in api.beacon and api.frame extend it with the fields of each frame kind, and RangedBeacon adds
 * range and distance. Because it is Parcelable, an instance can be sent inside a Message.
 */
package com.cyvoza.blescan.api;

import android.os.Parcelable;

/**
 * A beacon found by a scan. Instances are handed to {@link BeaconListener}s and can be sent in a
 * Message, hence Parcelable.
 */
public interface Beacon extends Parcelable {
	/**
	 * @return an identifier unique within the scanning process
	 */
	int getId();

	/**
	 * @return the MAC address, as {@code BluetoothDevice.getAddress()} gives it
	 */
	String getAddress();

	/**
	 * @param sinceBoot
	 * 		true for elapsed realtime, false for wall-clock time
	 * @return when the beacon was last seen, in milliseconds
	 */
	long getLastSeen(boolean sinceBoot);

	/**
	 * @return the advertised name, or null
	 */
	String getName();

	/**
	 * @return the number of recent samples the average RSSI is computed from
	 */
	int getSampleCount();

	/**
	 * The mean of the recent RSSI samples, whose number getSampleCount gives.
	 */
	float getAverageRssi();

	/**
	 * @return the manufacturer data without the length and type bytes, or null
	 */
	byte[] getManufacturerData();

	/**
	 * @return the company id: the first two manufacturer data bytes, little-endian; 0 if none
	 */
	int getManufacturerId();

	/**
	 * @return the payload as text, or null
	 */
	String getPayloadText();

	/**
	 * @return the frame type
	 */
	int getType();
}
