package com.cyvoza.blescan.api.frame;

import com.cyvoza.blescan.api.Beacon;

/**
 * An Eddystone-TLM frame (unencrypted).
 */
public interface HasTelemetry extends Beacon {
	/**
	 * @return the battery voltage, in mV
	 */
	int getVoltage();

	/**
	 * @return the time since power-up, in 0.1 s
	 */
	long getUptime();

	/**
	 * @return the temperature, in degrees Celsius
	 */
	float getTemperature();

	/**
	 * @return the number of advertising frames sent since power-up
	 */
	long getPduCount();
}
