/*
 * Local stand-in for Google Analytics' Tracker. The real SDK would send hits to a public Google
 * host; this one keeps every hit it is sent in memory (getHits()) and logs it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    /** Parameters set with set(), sent with every later hit (e.g. "&cd", the screen name). */
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();
    private Thread.UncaughtExceptionHandler exceptionReporter;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        synchronized (params) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
    }

    /** Merges the set() parameters with the hit's own (the hit's win), records and logs it. */
    public void send(Map<String, String> hit) {
        final Map<String, String> merged;
        synchronized (params) {
            merged = new HashMap<>(params);
        }
        merged.putAll(hit);
        merged.put("&tid", trackingId);
        synchronized (hits) {
            hits.add(merged);
        }
        Log.i(TAG, "hit " + merged);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /**
     * Installs a default uncaught-exception handler that sends an exception hit and then hands the
     * exception to the handler that was installed before.
     */
    public synchronized void enableExceptionReporting(boolean enable) {
        // Passing false does nothing here, whereas the real Tracker puts back the handler that was
        // installed before.
        if (enable && exceptionReporter == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            exceptionReporter = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Map<String, String> hit = new HashMap<>();
                    hit.put("&t", "exception");
                    hit.put("&exd", e.getClass().getSimpleName() + " (@" + thread.getName() + ")");
                    hit.put("&exf", "1");
                    send(hit);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
            Log.i(TAG, "Uncaught exceptions will be reported to Google Analytics");
        }
    }

    /** Nothing is collected here, so there is nothing to turn on. */
    public void enableAdvertisingIdCollection(boolean enable) {
    }
}
