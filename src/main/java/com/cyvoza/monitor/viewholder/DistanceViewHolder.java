/*
 * Adds distance, range and measured-power fields on top of the base row binding, for beacons whose
 * key is a RangedBeacon. Subclasses call super.bind so that these fields and the base fields
 * refresh before their own.
 */
package com.cyvoza.monitor.viewholder;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.cyvoza.R;
import com.cyvoza.blescan.api.RangedBeacon;
import com.cyvoza.monitor.MonitoredBeacon;

/**
 * A ViewHolder for Beacons with distance calculation.
 */
abstract class DistanceViewHolder extends BeaconViewHolder {
    private final TextView detailText;
    private final TextView measuredPowerText;
    private final TextView distanceText;

    public DistanceViewHolder(View view) {
        super(view);
        detailText = view.findViewById(android.R.id.text2);
        measuredPowerText = view.findViewById(R.id.txtMeasuredPower);
        distanceText = view.findViewById(R.id.txtDistance);
    }

    @Override
    public void bind(MonitoredBeacon monitoredBeacon) {
        super.bind(monitoredBeacon);

        //noinspection TypeMayBeWeakened
        RangedBeacon item = (RangedBeacon) monitoredBeacon.key;

        // A negative distance hides the field and leaves its old text; otherwise the distance is
        // shown to one decimal, so 1.04 becomes "1.0 m".
        if (monitoredBeacon.hasFlag(128)) {
            float distance = item.getDistance();
            // hide when not available
            distanceText.setVisibility(distance < 0 ? View.GONE : View.VISIBLE);

            if (distance >= 0)
                distanceText.setText(String.format("%.1f m", distance));
        }

        // With no samples the row reads "Not recently seen" instead of the range name.
        if (monitoredBeacon.hasFlag(64))
            detailText.setText(
                    0 == item.getSampleCount() ? "Not recently seen" :
                            monitoredBeacon.hasFlag(64) ? item.getRangeName() : "");

        // Power is printed as an integer inside bold HTML.
        if (monitoredBeacon.hasFlag(256))
            measuredPowerText.setText(Html.fromHtml(String.format("Measured Power: <b>%d dB</b>", item.getPower())));
    }
}
