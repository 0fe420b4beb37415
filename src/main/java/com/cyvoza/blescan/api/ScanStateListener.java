package com.cyvoza.blescan.api;

/**
 * Receives the scan state.
 */
public interface ScanStateListener {
	/**
	 * @param state
	 * 		1 when scanning, 0 when stopped
	 */
	void onStateChanged(int state);
}
