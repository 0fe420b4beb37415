/*
 * Extends the base row with the UUID, major and minor of an iBeacon. bind requires the beacon to
 * be an IBeacon, or the cast throws.
 */
package com.cyvoza.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.cyvoza.R;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.IBeacon;

public final class IBeaconViewHolder extends BeaconViewHolder {
    public TextView uuidText;
    public TextView majorText;
    public TextView minorText;

    public IBeaconViewHolder(View itemView) {
        super(itemView);

        uuidText = itemView.findViewById(R.id.txtUuid);
        majorText = itemView.findViewById(R.id.txtMajor);
        minorText = itemView.findViewById(R.id.txtMinor);
    }

    @Override
    public final void bind(Beacon beacon) {
        super.bind(beacon);

        IBeacon iBeacon = (IBeacon) beacon;

        uuidText.setText(iBeacon.getUuid());
        // Major and minor appear as decimal text.
        majorText.setText(String.valueOf(iBeacon.major));
        minorText.setText(String.valueOf(iBeacon.minor));
    }
}
