/*
 * Application object that sets up process-wide state at startup: the API manager and its callback
 * on ApiClient, the renamed database file and a static analytics tracker. Its static helpers open
 * URLs and send analytics events and screen views through that tracker, which other classes read
 * after onCreate has set it.
 */
package com.cyvoza;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvoza.api.ApiClient;
import com.cyvoza.api.ApiManager;
import com.cyvoza.beacons.Beacon;

import java.io.File;

public class MainApp extends Application {
    public static GoogleAnalytics analytics;
    /**
     * Set once in onCreate; callers such as MainActivity and sendScreenView check it for null
     * before use.
     */
    public static Tracker tracker;
    private ApiManager api = null;

    public static void openUrl(final Context context, final String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        } catch (final ActivityNotFoundException e) {
            // When no installed app handles the URL, a short toast is shown instead of letting the
            // exception propagate.
            Toast.makeText(context, R.string.error_cant_launch_url, Toast.LENGTH_SHORT).show();
        }
    }

    public static void trackBeaconPaused(final Beacon beacon) {
        tracker.send(new HitBuilders.EventBuilder("Beacons", "Pause")
            .setLabel("Kind " + beacon.getKind())
            .build());
    }

    public static void trackBeaconStopped(final Beacon beacon) {
        tracker.send(new HitBuilders.EventBuilder("Beacons", "Stop")
            .setLabel("Kind " + beacon.getKind())
            .build());
    }

    public static void sendScreenView(final String screenName) {
        if (tracker != null) {
            // Sets the screen name field on the tracker, so this hit and later ones carry it until
            // it is changed.
            tracker.set("&cd", screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once, then wrapped in a ResultCallback that is registered with ApiClient.
        if (api == null) {
            api = new ApiManager(this);
        }
        ApiClient.setCallback(new ApiManager.ResultCallback(api));

        // Moves the database from the name "store" to "com.cyvoza.beacons" if the old file exists.
        // A failed rename is only logged, and startup continues.
        final File oldDb = getDatabasePath("store");

        if (oldDb.exists() && !oldDb.renameTo(getDatabasePath("com.cyvoza.beacons"))) {
            Log.e("MainApp", "DB rename failed");
        }

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("UA-XXXXXXXX-1");

        // report uncaught exceptions to analytics
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
    }
}
