/*
 * Binds an Eddystone UID row and lets the user clone it. After the distance and base bindings,
 * flag 32 fills the namespace and instance in hex and URL-safe Base64, and flag 8 sets the title.
 * onClick rebuilds a UidBeacon from the UID bytes of currentItem, so it needs an earlier bind.
 */
package com.cyvoza.monitor.viewholder;

import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoza.R;
import com.cyvoza.beacons.UidBeacon;
import com.cyvoza.blescan.api.frame.EddystoneUidBeacon;
import com.cyvoza.monitor.MonitoredBeacon;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("SpellCheckingInspection")
public final class EddystoneUidViewHolder extends DistanceViewHolder implements View.OnClickListener {
    private final TextView namespaceText;
    private final TextView instanceText;

    public EddystoneUidViewHolder(View view) {
        super(view);
        namespaceText = view.findViewById(R.id.txtNamespace);
        instanceText = view.findViewById(R.id.txtInstance);

        view.findViewById(R.id.btnClone).setOnClickListener(this);
    }

    @Override
    public void bind(MonitoredBeacon monitoredBeacon) {
        super.bind(monitoredBeacon);

        if (monitoredBeacon.hasFlag(32)) {
            EddystoneUidBeacon item = (EddystoneUidBeacon) monitoredBeacon.key;

            // Bytes 0 to 9 of the UID are the namespace; ten bytes encode to 14 Base64 characters
            // with padding and line wrapping turned off.
            namespaceText.setText(String.format("Hex: %s\nBase64: %s",
                    item.getNamespace(),
                    Base64.encodeToString(item.getUid(), 0, 10, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
            ));

            // The instance is bytes 10 to 15; %012x pads the hex to 12 digits, two per byte, and
            // six bytes give 8 Base64 characters.
            instanceText.setText(String.format("Hex: %012x\nNumber: %d\nBase64: %s",
                    item.getInstance(),
                    item.getInstance(),
                    Base64.encodeToString(item.getUid(), 10, 6, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
            ));
        }

        // beacon type
        if (monitoredBeacon.hasFlag(8))
            titleText.setText(String.format("Eddystone @%s", monitoredBeacon.key.getAddress()));
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onClick(View v) {
        EddystoneUidBeacon item = (EddystoneUidBeacon) currentItem.key;

        // The whole UID array is passed on, with a name stamped with the current date and time in
        // the default locale format.
        new UidBeacon(item.getUid(),
                String.format("Clone [%s]", SimpleDateFormat.getDateTimeInstance().format(new Date())))
                .create();
        Toast.makeText(v.getContext(), "Beacon created", Toast.LENGTH_SHORT).show();
    }
}
