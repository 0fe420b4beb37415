/*
 * Binds a URIBeacon or Eddystone row and lets the user clone it. After the distance and base
 * bindings, flag 32 shows the payload text as the URL and flag 8 sets the title. onClick creates a
 * UrlBeacon from the payload of currentItem, so it needs an earlier bind.
 */
package com.cyvoza.monitor.viewholder;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoza.R;
import com.cyvoza.beacons.UrlBeacon;
import com.cyvoza.blescan.api.Beacon;
import com.cyvoza.monitor.MonitoredBeacon;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class UriBeaconViewHolder extends DistanceViewHolder implements View.OnClickListener {
    private final TextView urlText;

    public UriBeaconViewHolder(View view) {
        super(view);
        urlText = view.findViewById(R.id.txtURL);

        view.findViewById(R.id.btnClone).setOnClickListener(this);
    }

    @Override
    public void bind(MonitoredBeacon monitoredBeacon) {
        super.bind(monitoredBeacon);

        Beacon item = monitoredBeacon.key;
        if (monitoredBeacon.hasFlag(32)) {
            String url = item.getPayloadText();

            // A null payload and an empty one get distinct placeholders, so the URL line never
            // goes blank.
            if (null == url)
                url = "<no URL>";
            else if (0 == url.length())
                url = "<empty URL>";

            urlText.setText(url);
        }

        // beacon type
        if (monitoredBeacon.hasFlag(8))
            titleText.setText(String.format("%s @%s",
                    10 == item.getType() ? "Eddystone" : "URIBeacon",
                    item.getAddress()));
    }

    @Override
    public void onClick(View v) {
        Beacon item = currentItem.key;

        // The clone takes the payload text as its URL and is named with the current date and time.
        new UrlBeacon(item.getPayloadText(),
                String.format("Clone [%s]", SimpleDateFormat.getDateTimeInstance().format(new Date())))
                .create();
        Toast.makeText(v.getContext(), "Beacon created", Toast.LENGTH_SHORT).show();
    }
}
