/*
 * Holds a single static callback for beacon API results; setCallback replaces whatever was set
 * before, and the class cannot be instantiated.
 */
package com.cyvoza.api;

import com.cyvoza.beacons.BeaconCallback;

/**
 * Client of the beacon API. It keeps the callback its results are given to; nothing in the app
 * sends a request yet.
 */
public final class ApiClient {
    private static BeaconCallback<Object> callback = null;

    private ApiClient() {
    }

    public static void setCallback(BeaconCallback<Object> callback) {
        ApiClient.callback = callback;
    }
}
