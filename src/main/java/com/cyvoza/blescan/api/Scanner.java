/*
 * One scanning session with three states: start moves it to 1, stop moves it to 2, from which
 * start can resume, and dispose returns it to 0. The listener setters return a Scanner, so calls
 * can be chained.
 */
package com.cyvoza.blescan.api;

import android.content.Context;

/**
 * A scanning session.
 */
public interface Scanner {
	/**
	 * Starts the session (state 1), starting the scan service if needed.
	 */
	Scanner start(Context context);

	Scanner setBeaconListener(BeaconListener listener);

	Scanner setStateListener(ScanStateListener listener);

	/**
	 * Stops the session; it can be started again (state 2).
	 */
	void stop();

	/**
	 * Releases the session (state 0); the last one released stops the scan service.
	 */
	void dispose();

	/**
	 * @return 0 for none (never started or disposed), 1 for started, 2 for stopped
	 */
	int getState();
}
