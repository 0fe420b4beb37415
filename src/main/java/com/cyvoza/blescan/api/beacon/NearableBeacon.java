/*
 * Sensor view of an Estimote Nearable on top of range and distance. It gives the identifier,
 * three-axis acceleration, the motion state with its current and previous durations as text, a
 * battery bucket, TX power and temperature. A battery value of 3 means unknown, not a level above
 * 2.
 */
package com.cyvoza.blescan.api.beacon;

import com.cyvoza.blescan.api.RangedBeacon;

/**
 * An Estimote Nearable.
 */
public interface NearableBeacon extends RangedBeacon {
	/**
	 * @return the 8-byte identifier, in hex
	 */
	String getNearableId();

	int getAccelX();

	int getAccelY();

	int getAccelZ();

	/**
	 * @return the duration of the current motion state, such as "12s"
	 */
	String getCurrentMotionDuration();

	/**
	 * @return the duration of the previous motion state
	 */
	String getPreviousMotionDuration();

	/**
	 * @return 2 for at least 2.95 V, 1 for at least 2.7 V, 0 below, 3 unknown
	 */
	int getBatteryLevel();

	boolean isMoving();

	/**
	 * @return the TX power in dBm
	 */
	int getTxPower();

	float getTemperature();
}
