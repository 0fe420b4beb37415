package com.cyvoza.monitor.viewholder;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoza.R;
import com.cyvoza.blescan.api.Beacon;
import com.cyvoza.monitor.MonitoredBeacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base holder. bind redraws each section only when its flag bit is set on the MonitoredBeacon, so
 * unchanged fields keep their previous text between binds.
 */
public abstract class BeaconViewHolder {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US);

    /**
     * The view instance being held
     */
    public final View view;

    /**
     * The title of the beacon
     */
    protected final TextView titleText;

    /**
     * Optional image view. Will be set alpha value based on whether the beacon is seen recently or not.
     */
    protected final ImageView imageView;

    private final TextView subtitleText;
    private final TextView rssiText;
    private final TextView lastUpdateText;
    private final TextView samplesText;
    MonitoredBeacon currentItem = null;

    /**
     * Constructs a new ViewHolder.
     *
     * @param view View with the layout to manage.
     */
    public BeaconViewHolder(View view) {
        this.view = view;
        titleText = view.findViewById(R.id.txtTitle);
        subtitleText = view.findViewById(android.R.id.text1);
        rssiText = view.findViewById(R.id.txtRssi);
        lastUpdateText = view.findViewById(R.id.txtLastUpdate);
        samplesText = view.findViewById(R.id.txtSamples);
        imageView = view.findViewById(R.id.image);

        // Below Lollipop the clone button is hidden, if the layout has one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View clone = view.findViewById(R.id.btnClone);
            if (null != clone)
                clone.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a new ViewHolder depending on the type passed
     *
     * @param inflater  LayoutInflater
     * @param type      beacon type
     * @param parent    parent ViewGroup
     * @return          a created ViewHolder instance
     */
    public static BeaconViewHolder createViewHolder(LayoutInflater inflater, int type, ViewGroup parent) {
        View view;

        // Types not listed fall back to the generic layout. Types 1 and 3 share one holder, as do
        // 2 and 10.
        switch (type) {
            case 1:
            case 3:
                view = inflater.inflate(R.layout.list_item_apple_beacon, parent, false);
                return new AppleBeaconViewHolder(view);

            case 2:
            case 10:
                view = inflater.inflate(R.layout.list_item_uri_beacon, parent, false);
                return new UriBeaconViewHolder(view);

            case 9:
                view = inflater.inflate(R.layout.list_item_eddystone_uid, parent, false);
                return new EddystoneUidViewHolder(view);

            case 5:
                view = inflater.inflate(R.layout.list_item_nearable, parent, false);
                return new NearableViewHolder(view);

            case 7:
                view = inflater.inflate(R.layout.list_item_eddystone_tm, parent, false);
                return new TelemetryViewHolder(view);

            default:
                view = inflater.inflate(R.layout.list_item_generic_beacon, parent, false);
                return new GenericViewHolder(view);
        }
    }

    /**
     * Binds data from a MonitoredBeacon instance into the ViewHolder
     *
     * @param monitoredBeacon Monitored Beacon instance to use
     */
    public void bind(MonitoredBeacon monitoredBeacon) {
        //noinspection TypeMayBeWeakened
        Beacon item = monitoredBeacon.key;

        // A holder reused for a different beacon sets every flag bit so all sections redraw.
        // Rebinding the same beacon redraws only the flagged sections.
        if (monitoredBeacon != currentItem) {
            currentItem = monitoredBeacon;

            // update all display
            monitoredBeacon.addFlags(0xffffffff);
        }

        // update view alpha based on last seen
        if (null != imageView && monitoredBeacon.hasFlag(2))
            imageView.setAlpha(item.getSampleCount() > 0 ? 1 : .33f);

        // A null name leaves the subtitle's existing text in place.
        if (monitoredBeacon.hasFlag(16)) {
            String name = item.getName();
            if (null != name)
                subtitleText.setText(name);
        }

        // RSSI hides when the beacon has no samples, but its text is still updated.
        if (monitoredBeacon.hasFlag(1)) {
            rssiText.setVisibility(0 != item.getSampleCount() ? View.VISIBLE : View.GONE);
            rssiText.setText(String.format("%.1f dB", item.getAverageRssi()));
        }

        // The last-seen time uses a fixed US pattern, so month names stay English whatever the
        // device locale.
        if (monitoredBeacon.hasFlag(4))
            lastUpdateText.setText(Html.fromHtml(String.format("Last alive on <b>%s</b>",
                    timeFormat.format(new Date(item.getLastSeen(false))))));

        if (monitoredBeacon.hasFlag(2))
            samplesText.setText(String.format("%s samples", item.getSampleCount()));
    }
}
