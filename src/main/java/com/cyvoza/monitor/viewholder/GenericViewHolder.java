/*
 * Binds rows for every beacon type the factory has no dedicated holder for. After the base binding
 * it switches on the key's type. Types 6, 12, 11 and 8 each get a fixed data label and title
 * prefix. Any other type shows its payload, prefixed with the company ID when manufacturer data is
 * present, under a title made of the bare address. In each branch flag 32 gates the data text and
 * flag 8 gates the title.
 */
package com.cyvoza.monitor.viewholder;

import android.view.View;
import android.widget.TextView;

import com.cyvoza.R;
import com.cyvoza.blescan.api.Beacon;
import com.cyvoza.monitor.MonitoredBeacon;

import java.util.Locale;

@SuppressWarnings("SpellCheckingInspection")
public final class GenericViewHolder extends BeaconViewHolder {
    private final TextView dataText;

    public GenericViewHolder(View view) {
        super(view);
        // The data line reuses the view with id txtURL in the generic layout.
        dataText = view.findViewById(R.id.txtURL);
    }

    @Override
    public void bind(MonitoredBeacon monitoredBeacon) {
        super.bind(monitoredBeacon);

        switch (monitoredBeacon.key.getType()) {
            case 6:
                if (monitoredBeacon.hasFlag(32))
                    dataText.setText(String.format("Custom data: %s", monitoredBeacon.key.getPayloadText()));

                if (monitoredBeacon.hasFlag(8))
                    titleText.setText(String.format("Samsung @%s", monitoredBeacon.key.getAddress()));
                break;

            case 12:
                if (monitoredBeacon.hasFlag(32))
                    dataText.setText(String.format("Data: %s", monitoredBeacon.key.getPayloadText()));

                if (monitoredBeacon.hasFlag(8))
                    titleText.setText(String.format("Apple @%s", monitoredBeacon.key.getAddress()));
                break;

            case 11:
                if (monitoredBeacon.hasFlag(32))
                    dataText.setText(String.format("Eddystone Ephemeral ID: %s", monitoredBeacon.key.getPayloadText()));

                if (monitoredBeacon.hasFlag(8))
                    titleText.setText(String.format("EID @%s", monitoredBeacon.key.getAddress()));
                break;

            case 8:
                if (monitoredBeacon.hasFlag(32))
                    dataText.setText(String.format("Data: %s", monitoredBeacon.key.getPayloadText()));

                if (monitoredBeacon.hasFlag(8))
                    titleText.setText(String.format("Encrypted TLM @%s", monitoredBeacon.key.getAddress()));
                break;

            default:
                if (monitoredBeacon.hasFlag(32)) {
                    //noinspection TypeMayBeWeakened
                    Beacon item = monitoredBeacon.key;
                    String text;

                    // %02x pads to at least two hex digits, so ID 0x4c prints as "4c" and 0x118
                    // keeps all three digits; Locale.US is given for this line only.
                    if (null != item.getManufacturerData())
                        text = String.format(Locale.US, "Company ID: %02x Data: %s", item.getManufacturerId(), item.getPayloadText());
                    else
                        text = String.format("Data: %s", item.getPayloadText());

                    dataText.setText(text);
                }

                // Unknown types get no prefix, only the address.
                if (monitoredBeacon.hasFlag(8))
                    titleText.setText(monitoredBeacon.key.getAddress());
                break;
        }
    }
}
