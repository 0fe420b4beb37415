package com.cyvoza.api;

import android.util.Log;

import com.cyvoza.beacons.BeaconCallback;

/**
 * ApiManager's callback for the results of ApiClient. This top-level class takes the name javac
 * would give ApiManager's first anonymous class, so ApiManager must have none.
 */
public final class ApiManager$1 implements BeaconCallback<Object> {
    public ApiManager$1(ApiManager manager) {
    }

    @Override
    public void onComplete(Object result, Throwable t) {
        if (null != t) {
            Log.w("ApiManager", "API call failed", t);
        }
    }
}
