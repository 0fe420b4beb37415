package com.cyvoza;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.cyvoza.api.ApiClient;
import com.cyvoza.api.ApiManager;
import com.cyvoza.api.ApiManager$1;
import com.cyvoza.beacons.Beacon;

import java.io.File;

/**
 * Static analytics handles are null until onCreate has run.
 */
public class MainApp extends Application {
    public static c_2 analytics;
    public static g tracker;
    private ApiManager api = null;

    public static void openUrl(final Context context, final String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_cant_launch_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires tracker to be set by onCreate. Unlike sendScreenView, there is no null check here
     * or in trackBeaconStopped.
     */
    public static void trackBeaconPaused(final Beacon beacon) {
        tracker.a(new d.a_2("Beacons", "Pause")
            .a("Kind " + beacon.getKind())
            .a());
    }

    public static void trackBeaconStopped(final Beacon beacon) {
        tracker.a(new d.a_2("Beacons", "Stop")
            .a("Kind " + beacon.getKind())
            .a());
    }

    public static void sendScreenView(final String screenName) {
        if (tracker != null) {
            tracker.a("&cd", screenName);
            tracker.a(new d.d_2().a());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (api == null) {
            api = new ApiManager(this);
        }
        // The API callback is set again on every onCreate, pointing at the single ApiManager
        // instance.
        ApiClient.setCallback(new ApiManager$1(api));

        // Moves the database from the name "store" to "com.cyvoza.beacons" if the old file exists.
        // A failed rename is only logged, and startup continues.
        final File oldDb = getDatabasePath("store");

        if (oldDb.exists() && !oldDb.renameTo(getDatabasePath("com.cyvoza.beacons"))) {
            Log.e("MainApp", "DB rename failed");
        }

        analytics = c_2.a(this);
        tracker = analytics.a("UA-XXXXXXXX-1");

        // report uncaught exceptions to analytics
        synchronized (tracker) {
            if (tracker.d == null) {
                final Context appContext = tracker.e.a;
                final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                tracker.d = new com.google.android.gms.analytics.b_2(tracker, defaultHandler, appContext);
                Thread.setDefaultUncaughtExceptionHandler(tracker.d);
                tracker.b("Uncaught exceptions will be reported to Google Analytics");
            }
        }
        tracker.a = true;
    }
}
