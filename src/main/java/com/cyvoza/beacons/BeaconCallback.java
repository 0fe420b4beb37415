/*
 * Callback that receives either a result or a failure once an operation completes.
 */
package com.cyvoza.beacons;

public interface BeaconCallback<T> {
	void onComplete(T result, Throwable t);
}
