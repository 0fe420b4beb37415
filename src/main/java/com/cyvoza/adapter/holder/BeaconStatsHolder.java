package com.cyvoza.adapter.holder;

import android.view.View;

import com.cyvoza.R;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BeaconItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class BeaconStatsHolder extends BeaconPayloadHolder {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy MMM d, HH:mm:ss", Locale.US);

    BeaconStatsHolder(View itemView) {
        super(itemView);

        itemView.findViewById(R.id.btnViewStats).setOnClickListener(this);
        itemView.findViewById(R.id.btnCheck).setOnClickListener(this);
    }

    @Override
    public final void bind(Beacon beacon) {
        super.bind(beacon);

        payloadText.setClickable(false);

        BeaconItem transientBeacon = (BeaconItem) beacon;
        // This is milliseconds since startTime, shifted by timeOffset, then truncated to whole
        // seconds.
        long millis = BeaconItem.currentTime - transientBeacon.startTime + transientBeacon.timeOffset;
        int elapsedSeconds = (int) (millis / 1000);

        // round down to a multiple of 2^periodExponent, moving on by one duration once three quarters have passed
        int periodStart = elapsedSeconds >>> transientBeacon.periodExponent << transientBeacon.periodExponent;
        // With periodExponent 10, duration 1024 and elapsedSeconds 2000: periodStart is 1024. The gap of
        // 976 is at least 768, so periodStart becomes 2048 and Expires is startTime plus 2304 s.
        if (elapsedSeconds - periodStart >= 3 * transientBeacon.duration / 4)
            periodStart += transientBeacon.duration;

        // a quarter of the duration after that point
        millis = transientBeacon.startTime + 1000 * (periodStart + transientBeacon.duration / 4);

        // Updates shows the scheduled refresh time; Expires shows the value computed above.
        payloadText.setText(String.format(Locale.US, "%s\nDuration: ~ %d seconds\nUpdates: %s\nExpires: %s",
                transientBeacon.title,
                transientBeacon.duration,
                timeFormat.format(new Date(transientBeacon.getScheduledRefreshTime())),
                timeFormat.format(new Date(millis))));
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCheck:
                // the check button has no action
                break;

            case R.id.btnViewStats:
                // The listener must be set, and the beacon must be a BeaconItem.
                listener.getApp().openBeaconConsole((BeaconItem) beacon);
                break;

            default:
                super.onClick(view);
        }
    }
}
