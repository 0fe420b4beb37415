package com.cyvoza.blescan;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * An internal helper class computing the average RSSI, and the distance where supported, of a {@link Beacon} from recent samples.
 *
 */

public final class DistanceEstimator {
	/**
	 * Timeout in milliseconds, defaults to 5 seconds.
	 */
	public static long timeoutMs = 5000;

	public static long lastReportMs = 0;

	/**
	 * Calibration offset added to the RSSI in the distance computation.
	 */
	public static int calibration = 0;

	/**
	 * The Beacon object associated with this estimator.
	 */
	final Beacon beacon;

	/**
	 * This constant represents an environment-specific propagation constant, required for RSSI to distance conversion.
	 */
	protected float pathLoss = 24;

	/**
	 * The time of the last update.
	 */
	long currentTime = 0;

	/**
	 * Callback notified by {@link #reset()}.
	 */
	protected Callback callback = null;

	/**
	 * Sample RSSI measurements stored in this list.
	 */
	List<ScanEvent> samples = new ArrayList<>();

	/**
	 * Samples older than this are removed from the samples list.
	 */
	private static final int WINDOW_LENGTH_MS = 25000;

	/**
	 * Only samples newer than this are used for the RSSI and distance computations.
	 */
	private static final int RX_TIMEOUT_MS = 9000;

	/**
	 * Receives beacons whose samples were reset.
	 */
	interface Callback {

		/**
		 * Called when the samples of a beacon were reset.
		 *
		 * @param beacon
		 * 		The Beacon receiving this callback.
		 */
		void onBeacon(Beacon beacon);
	}

	/**
	 * Creates a new DistanceEstimator instance and associates it with the provided Beacon instance.
	 *
	 * @param beacon
	 * 		The Beacon this DistanceEstimator will read and update.
	 * @param callback
	 * 		The callback invoked by {@link #reset()}.
	 */
	DistanceEstimator(Beacon beacon, Callback callback) {
		this.beacon = beacon;
		this.callback = callback;
	}

	/**
	 * Drops old samples, recomputes the average RSSI from the recent ones and, if the beacon supports it, its distance and range.
	 *
	 * @return false if no samples are left, true otherwise
	 */
	public final boolean update() {
		// Sample timestamps are compared against this elapsed-realtime value.
		currentTime = SystemClock.elapsedRealtime();

		// remove all samples older than WINDOW_LENGTH_MS
		long limit = currentTime - WINDOW_LENGTH_MS;
		// Samples are taken to be oldest first, so removal stops at the first sample inside the
		// window.
		while (!samples.isEmpty() && samples.get(0).timestamp <= limit)
			ScanEvent.recycle(samples.remove(0));

		// An empty window zeroes the beacon's sample count and reports false.
		if (samples.isEmpty()) {
			beacon.setSamples(0);
			return false;
		}

		// only count samples newer than RX_TIMEOUT_MS in the RSSI average
		int signalCount = 0;
		int signalStrength = 0;
		long oldestMsg = currentTime - RX_TIMEOUT_MS;

		for (int i = 0; i < samples.size(); i++) {
			ScanEvent evt = samples.get(i);
			if (evt.timestamp > oldestMsg) {
				signalCount++;
				signalStrength += evt.rssi;
			}
		}

		beacon.setSamples(signalCount);
		if (signalCount > 0) {
			// compute real RSSI average
			float l = (float) signalStrength / signalCount;
			beacon.setAverageRssi(l);

			// compute distance if the beacon is also ProximityBeacon
			if (beacon.supportsDistance()) {
				com.cyvoza.blescan.beacon.ProximityBeacon proximityBeacon = (com.cyvoza.blescan.beacon.ProximityBeacon) beacon;

				// distance = 10^((rssi - power + calibration) / -pathLoss). With power -59, rssi
				// -71, calibration 0 and pathLoss 24: 10^0.5 ≈ 3.16, which falls in range 2.
				proximityBeacon.setDistance((float) Math.pow(10, (l - proximityBeacon.power + calibration) / (-pathLoss)));

				l = proximityBeacon.distance;
				byte lastRange = proximityBeacon.range;
				// a negative distance leaves the range unchanged
				if (!(l < 0)) {
					byte newRange = 3;
					if (l < 0.5)
						newRange = 1;
					else if (l < 1)
						newRange = (byte) (lastRange == 1 ? 1 : 2);
					else if (l < 5)
						newRange = 2;
					else if (l < 10)
						newRange = (byte) (lastRange > 2 ? 3 : 2);

					proximityBeacon.setRange(newRange);
				}
			}
		}

		return true;
	}

	/**
	 * Resets the sample count of the beacon and notifies the callback.
	 */
	public final void reset() {
		// The callback must be non-null here.
		beacon.setSamples(0);
		callback.onBeacon(beacon);
	}
}
