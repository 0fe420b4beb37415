/*
 * Listener that is handed a single string value.
 */
package com.cyvoza.beacons;

public interface ValueListener {
	void onValue(String value);
}
