package com.cyvoza.blescan.api;

/**
 * A beacon that advertises its measured power, so that its distance can be estimated.
 */
public interface RangedBeacon extends Beacon {
	/**
	 * @return "Unknown", "Immediate", "Near" or "Far"
	 */
	String getRangeName();

	/**
	 * @return 0 unknown, 1 immediate, 2 near, 3 far
	 */
	byte getRange();

	/**
	 * @return the estimated distance in meters, negative when unknown
	 */
	float getDistance();

	/**
	 * @return the measured power, in dBm
	 */
	byte getPower();
}
