/*
 * Binds an iBeacon or AltBeacon entry into its list row and lets the user clone it. bind runs the
 * distance and base bindings first, then fills major, minor and the uppercase UUID when flag 32 is
 * set, and the title when flag 8 is set. onClick reads currentItem, which only the base bind
 * assigns, so a click needs an earlier bind.
 */
package com.cyvoza.monitor.viewholder;

import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoza.R;
import com.cyvoza.beacons.IBeacon;
import com.cyvoza.blescan.api.beacon.AppleBeacon;
import com.cyvoza.monitor.MonitoredBeacon;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * ViewHolder for both iBeacon and AltBeacon
 */
public final class AppleBeaconViewHolder extends DistanceViewHolder implements View.OnClickListener {
    private final TextView identifiersText;
    private final TextView uuidText;

    public AppleBeaconViewHolder(View view) {
        super(view);
        identifiersText = view.findViewById(R.id.txtIdentifiersFull);
        uuidText = view.findViewById(R.id.txtUUID);

        view.findViewById(R.id.btnClone).setOnClickListener(this);
    }

    @Override
    public void bind(MonitoredBeacon monitoredBeacon) {
        super.bind(monitoredBeacon);

        AppleBeacon item = (AppleBeacon) monitoredBeacon.key;

        if (monitoredBeacon.hasFlag(32)) {
            identifiersText.setText(Html.fromHtml(String.format("Major: <b><tt>%d</tt></b> Minor: <b><tt>%d</tt></b>", item.getMajor(), item.getMinor())));
            uuidText.setText(item.getUuid().toString().toUpperCase());
        }

        // The factory sends types 1 and 3 here; type 1 is titled iBeacon and every other type, 3
        // included, is titled AltBeacon.
        if (monitoredBeacon.hasFlag(8))
            titleText.setText(String.format("%s @%s",
                    1 == item.getType() ? "iBeacon" : "AltBeacon",
                    item.getAddress()));
    }

    @Override
    public void onClick(View v) {
        AppleBeacon beacon = (AppleBeacon) currentItem.key;

        // Bytes 4 to 19 of the manufacturer data are copied, which is 16 bytes, the size of a
        // 128-bit UUID.
        new IBeacon(Arrays.copyOfRange(beacon.getManufacturerData(), 4, 20),
                beacon.getMajor(),
                beacon.getMinor(),
                String.format("Clone [%s]", SimpleDateFormat.getDateTimeInstance().format(new Date())))
                .create();
        Toast.makeText(v.getContext(), "Beacon created", Toast.LENGTH_SHORT).show();
    }
}
