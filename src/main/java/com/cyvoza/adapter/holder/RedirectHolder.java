/*
 * Shows a redirect beacon as a payload row plus a "Redirect to" line with its label. The beacon
 * must be a UrlBeacon for the parent bind and also an UnsupportedBeacon here.
 */
package com.cyvoza.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.cyvoza.R;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.ext.legacy.UnsupportedBeacon;

final class RedirectHolder extends BeaconPayloadHolder {
    private TextView urlText;

    RedirectHolder(View itemView) {
        super(itemView);

        urlText = itemView.findViewById(R.id.txtLongUrl);
    }

    @Override
    public final void bind(Beacon beacon) {
        super.bind(beacon);

        UnsupportedBeacon rBeacon = (UnsupportedBeacon) beacon;

        urlText.setText(String.format("Redirect to %s", rBeacon.label));
    }
}
