/*
 * Gives the application a beacon API manager whose nested ResultCallback logs a failed call as a
 * warning under the ApiManager tag.
 */
package com.cyvoza.api;

import android.util.Log;

import com.cyvoza.MainApp;
import com.cyvoza.beacons.BeaconCallback;

/**
 * The application's side of the beacon API, made once by MainApp. Its callback is
 * {@link ResultCallback}.
 */
public final class ApiManager {
    public ApiManager(MainApp app) {
    }

    /**
     * ApiManager's callback for the results of ApiClient.
     */
    public static final class ResultCallback implements BeaconCallback<Object> {
        public ResultCallback(ApiManager manager) {
        }

        @Override
        public void onComplete(Object result, Throwable t) {
            // A null throwable means the call succeeded, and the result itself is not used here.
            if (null != t) {
                Log.w("ApiManager", "API call failed", t);
            }
        }
    }
}
