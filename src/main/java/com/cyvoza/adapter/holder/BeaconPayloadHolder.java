/*
 * Adds a payload line to the base beacon row for URL, UID, EID, telemetry and redirect beacons,
 * and is the parent of the redirect and transient stats holders. bind first lets the base class
 * fill the header, status and controls. It then picks the payload text by the beacon's type code
 * and casts the beacon to the matching class. A tap on the payload opens its text as a URL, and
 * every other click goes to the base handler.
 */
package com.cyvoza.adapter.holder;

import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.ble.Advertiser;
import com.cyvoza.beacons.ble.EidAdvertiser;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.DeviceTlmBeacon;
import com.cyvoza.beacons.UidBeacon;
import com.cyvoza.beacons.UrlBeacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BeaconPayloadHolder extends BeaconViewHolder {
    /**
     * Prints time of day only, for when the current EID stops being valid.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public TextView payloadText;

    public BeaconPayloadHolder(View itemView) {
        super(itemView);

        payloadText = itemView.findViewById(R.id.txtPayload);
        payloadText.setOnClickListener(this);
    }

    @Override
    public void bind(Beacon beacon) {
        super.bind(beacon);

        CharSequence text = null;

        final int type = beacon.getType();
        // The constructor's setOnClickListener made the view clickable, so clickability is reset
        // from the class on every bind and narrowed below for empty URLs.
        final boolean clickable = beacon instanceof UrlBeacon;
        payloadText.setClickable(clickable);
        headerText.setCompoundDrawablesRelativeWithIntrinsicBounds(clickable ? R.drawable.ic_physical_web_24dp
                : R.drawable.ic_eddystone_24dp, 0, 0, 0);

        switch (type) {
            case 1:      // URL
            case 65536:  // redirect
                UrlBeacon urlBeacon = (UrlBeacon) beacon;

                text = urlBeacon.url;
                payloadText.setClickable(text != null && text.length() > 0);

                if (text == null)
                    text = "<no URL>";
                else if (text.length() == 0)
                    text = "<empty URL>";
                break;

            case 2:      // UID
                UidBeacon uidBeacon = (UidBeacon) beacon;

                String html;

                // The uid is printed in hex from offsets 0 and 10. When namespaceSource is set it
                // is shown labelled as hashed.
                if (uidBeacon.namespaceSource != null)
                    html = String.format("<i>Hash of</i> <b>%s</b><br><b>%s</b><br>Instance %s",
                            uidBeacon.namespaceSource,
                            BeaconUtils.toHexString(uidBeacon.uid, 0, 10),
                            BeaconUtils.toHexString(uidBeacon.uid, 10, 6));
                else
                    html = String.format("<b>%s</b><br>Instance %s",
                            BeaconUtils.toHexString(uidBeacon.uid, 0, 10),
                            BeaconUtils.toHexString(uidBeacon.uid, 10, 6));

                text = Html.fromHtml(html);
                break;

            case 4:      // EID
                Advertiser advertiser = beacon.advertiser;
                if (advertiser != null) {
                    // An EID beacon's advertiser must be an EidAdvertiser, or this cast throws.
                    EidAdvertiser eidAdvertiser = (EidAdvertiser) advertiser;
                    // The first two bytes of the advertised frame are skipped. The rest is shown
                    // in hex and as URL-safe Base64 with no padding and no line breaks.
                    byte[] frame = eidAdvertiser.data;
                    int off = 2;

                    // The refresh time scheduled for the beacon is shown as the time the current
                    // value stays valid.
                    String exp = timeFormat.format(new Date(beacon.getScheduledRefreshTime()));

                    html = String.format("EID <font color=\"#008000\"><b>%s</b></font><br/>" +
                                    "base64: <b>%s</b><br>Valid until %s",
                            BeaconUtils.toHexString(frame, off, frame.length - off),
                            Base64.encodeToString(frame, off, frame.length - off, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                            exp
                    );

                    text = Html.fromHtml(html);
                } else
                    text = "No EID yet";
                break;

            case 5:      // TLM
                DeviceTlmBeacon dev = (DeviceTlmBeacon) beacon;

                // Temperature is divided by ten and uptime by a thousand, so values 235 and 12345
                // show as 23.5 ℃ and 12.3 s.
                text = String.format(Locale.US,
                        "Telemetry interval: %d\nBattery: %d mV, %.1f ℃\n%d PDUs, uptime %.1f s",
                        dev.refreshInterval,
                        dev.batteryVoltage,
                        dev.temperature / 10.0,
                        dev.pduCount,
                        dev.uptime / 1000.0);
                break;
        }

        // Types without a case keep null text, which TextView shows as empty.
        payloadText.setText(text);
    }

    @Override
    public void onClick(View view) {
        // This runs for payloadText only when bind left it clickable, which needs a non-empty URL.
        if (view == payloadText)
            MainApp.openUrl(view.getContext(), payloadText.getText().toString());
        else
            super.onClick(view);
    }
}
