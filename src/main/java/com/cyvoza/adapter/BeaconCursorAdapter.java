/*
 * Shows beacon rows read from a database cursor in a RecyclerView, choosing a holder class and
 * layout for each beacon type code. The adapter keeps one shared cursor, and getItemViewType,
 * getItemId and onBindViewHolder each move it to their own position before reading, since none can
 * rely on a position set by another. Every holder builds a Beacon from the current row and fills
 * the header, mode and power labels, and subclasses add payload text for their type on top. Clicks
 * on a row or on its two buttons are passed to the ItemActions given at construction.
 */
package com.cyvoza.adapter;

import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoza.BeaconActions;
import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.SqlUtil;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BeaconItem;
import com.cyvoza.beacons.DeviceTlmBeacon;
import com.cyvoza.beacons.EidBeacon;
import com.cyvoza.beacons.IBeacon;
import com.cyvoza.beacons.UidBeacon;
import com.cyvoza.beacons.UrlBeacon;
import com.cyvoza.ext.legacy.UnsupportedBeacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An adapter displaying existing beacons.
 */
public final class BeaconCursorAdapter extends RecyclerView.Adapter {
    /**
     * Listener class for item actions
     */
    public interface ItemActions {
        /**
         * Gives access to the app-level actions; only the transient holder uses it, to open a
         * beacon's console.
         */
        BeaconActions getApp();

        /**
         * Called from the first button, which shows a delete icon.
         */
        void remove(Beacon beacon);

        /**
         * Called from the second button, which shows a play icon.
         */
        void toggle(Beacon beacon);

        /**
         * Called when the row itself is tapped outside the buttons and any clickable payload.
         */
        void showDetails(Beacon beacon);
    }

    /**
     * Receives every click from all holders; set once in the constructor.
     */
    private ItemActions actions;
    /**
     * Shared by all transient rows; it prints month, day and time but no year.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MMM d, HH:mm:ss", Locale.US);
    /**
     * Assigned from outside, and while null the list reports zero rows. The other callbacks read
     * it without a null check, so it must be set before rows are requested.
     */
    public Cursor cursor = null;

    // the viewHolder
    public class BeaconHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The beacon from the latest bind, used by onClick; it stays null until bind runs.
         */
        Beacon beacon;
        TextView headerText;
        TextView advertiseModeText;
        TextView txPowerText;
        private final Resources resources;

        /**
         * The layout is shared with the editable list, so the status text and both seek bars are
         * hidden here and only read-only labels remain.
         */
        public BeaconHolder(View itemView) {
            super(itemView);

            // hide elements
            itemView.findViewById(R.id.txtStatus).setVisibility(View.GONE);
            itemView.findViewById(R.id.seekBarTxPower).setVisibility(View.GONE);
            itemView.findViewById(R.id.seekBarAdvMode).setVisibility(View.GONE);

            advertiseModeText = itemView.findViewById(R.id.txtAdvertiseMode);
            txPowerText = itemView.findViewById(R.id.txtTxPower);
            headerText = itemView.findViewById(R.id.txtHeader);

            // The second button gets a play icon and triggers toggle, the first a delete icon and
            // triggers remove, both through onClick below.
            View button = itemView.findViewById(R.id.btnActionSecond);
            button.setOnClickListener(this);
            button.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);

            button = itemView.findViewById(R.id.btnActionFirst);
            button.setOnClickListener(this);
            button.setBackgroundResource(R.drawable.ic_delete_black_24dp);

            // Tapping anywhere else on the row opens the details.
            itemView.setOnClickListener(this);
            resources = itemView.getContext().getResources();
        }

        public void bind(Beacon beacon) {
            this.beacon = beacon;

            String name = beacon.getName();
            // Null or empty names fall back to a fixed label.
            if (name == null || name.length() == 0)
                name = "Untitled beacon";

            headerText.setText(name);
            // advertiseMode and txPowerLevel are used directly as indexes into string arrays, so
            // each must lie within its array or this throws.
            advertiseModeText.setText(resources.getTextArray(R.array.advertiseModes)[beacon.advertiseMode]);
            txPowerText.setText(resources.getTextArray(R.array.advertiseTxLevels)[beacon.txPowerLevel]);
        }

        @Override
        public void onClick(View view) {
            // Row taps are handled first because the switch below has no case for the row view.
            if (view == itemView) {
                actions.showDetails(beacon);
                return;
            }

            // Ids other than the two buttons are ignored.
            switch (view.getId()) {
                case R.id.btnActionSecond:
                    actions.toggle(beacon);
                    return;
                case R.id.btnActionFirst:
                    actions.remove(beacon);
            }
        }
    }

    /**
     * Adds a payload line for Eddystone-style types, and a tap on it opens the shown text as a
     * URL.
     */
    private class PayloadHolder extends BeaconHolder {
        TextView payloadText;

        PayloadHolder(View itemView) {
            super(itemView);

            payloadText = itemView.findViewById(R.id.txtPayload);
            // setOnClickListener makes the view clickable, and bind then resets clickability for
            // each beacon, so only rows with a usable URL respond.
            payloadText.setOnClickListener(this);
        }

        @Override
        public void bind(Beacon beacon) {
            super.bind(beacon);

            CharSequence text = null;

            // The type code drives both the cast and the text, so a beacon whose class does not
            // match its code throws ClassCastException.
            final int type = beacon.getType();
            final boolean clickable = beacon instanceof UrlBeacon;
            payloadText.setClickable(clickable);
            // URL beacons get the physical-web icon, all others the Eddystone icon.
            headerText.setCompoundDrawablesRelativeWithIntrinsicBounds(clickable ? R.drawable.ic_physical_web_24dp
                    : R.drawable.ic_eddystone_24dp, 0, 0, 0);

            switch (type) {
                case 1:      // URL
                case 65536:  // redirect
                    // Redirect rows take this branch too, so a redirect beacon must be a UrlBeacon
                    // as well as the UnsupportedBeacon that CyvozaBeaconHolder casts to.
                    UrlBeacon urlBeacon = (UrlBeacon) beacon;

                    text = urlBeacon.url;
                    // A null or empty URL turns clicks off again and shows a placeholder instead.
                    payloadText.setClickable(text != null && text.length() > 0);

                    if (text == null)
                        text = "<no URL>";
                    else if (text.length() == 0)
                        text = "<empty URL>";
                    break;

                case 2:      // UID
                    UidBeacon uidBeacon = (UidBeacon) beacon;

                    String html;

                    // The uid is printed in hex, the bold part from offset 0 and the instance part
                    // from offset 10. When namespaceSource is set it is shown above them, labelled
                    // as hashed.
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
                    EidBeacon eid = (EidBeacon) beacon;

                    // The identity key is printed as two hex lines of eight bytes each, from
                    // offsets 0 and 8. The period is 2 to the power of the exponent, so exponent
                    // 10 shows as 1024 seconds.
                    html = String.format(Locale.US,
                            "<font color=\"#008000\">%s<br>%s<br>Exponent: %d<br>(%d seconds)</font>",
                            BeaconUtils.toHexString(eid.identityKey, 0, 8),
                            BeaconUtils.toHexString(eid.identityKey, 8, 8),
                            eid.rotationExponent, 1 << eid.rotationExponent);
                    text = Html.fromHtml(html);
                    break;

                case 5:      // TLM
                    DeviceTlmBeacon dev = (DeviceTlmBeacon) beacon;

                    text = "Telemetry update interval: " + dev.refreshInterval;
                    break;
            }

            // For any type without a case above, text stays null, and TextView shows that as
            // empty.
            payloadText.setText(text);
        }

        @Override
        public void onClick(View view) {
            // This runs for payloadText only when bind left it clickable, which needs a non-empty
            // URL.
            if (view == payloadText)
                MainApp.openUrl(view.getContext(), payloadText.getText().toString());
            else
                super.onClick(view);
        }
    }

    /**
     * Redirect rows show the URL payload from PayloadHolder plus a "Redirect to" line built from
     * the beacon's label.
     */
    private final class CyvozaBeaconHolder extends PayloadHolder {
        TextView urlText;

        CyvozaBeaconHolder(View itemView) {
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

    /**
     * Transient rows replace the payload with the token for the current period and add buttons for
     * the stats console and a check.
     */
    private final class TransientBeaconHolder extends PayloadHolder {
        TransientBeaconHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.btnViewStats).setOnClickListener(this);
            itemView.findViewById(R.id.btnCheck).setOnClickListener(this);
        }

        @Override
        public final void bind(Beacon beacon) {
            super.bind(beacon);

            // The payload shows a token, not a URL, so clicks on it are turned off even if the
            // parent bind enabled them.
            payloadText.setClickable(false);

            BeaconItem transientBeacon = (BeaconItem) beacon;
            long periodOffset = transientBeacon.getPeriodOffset();

            // The token is looked up for the beacon's current period, and the time shown is
            // startTime plus the period offset.
            String payload = transientBeacon.getToken(transientBeacon.getCurrentPeriod());
            payloadText.setText(String.format(Locale.US, "Token: %s\n[for %s]\nDuration: ~ %d seconds",
                    payload,
                    timeFormat.format(new Date(transientBeacon.startTime + periodOffset)),
                    transientBeacon.duration));
        }

        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnCheck:
                    // the check button has no action
                    break;

                case R.id.btnViewStats:
                    // The cast matches the one bind already required, so it holds for any beacon
                    // bound here.
                    actions.getApp().openBeaconConsole((BeaconItem) beacon);
                    break;

                default:
                    // Other views, including the row and the two action buttons, fall back to the
                    // parent handlers.
                    super.onClick(view);
            }
        }
    }

    /**
     * iBeacon rows show the UUID, major and minor values under the shared header.
     */
    private final class IBeaconHolder extends BeaconHolder {
        TextView uuidText;
        TextView majorText;
        TextView minorText;

        IBeaconHolder(View itemView) {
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
            // Major and minor are shown as decimal text.
            majorText.setText(String.valueOf(iBeacon.major));
            minorText.setText(String.valueOf(iBeacon.minor));
        }
    }

    /**
     * Creates a new BeaconCursorAdapter
     */
    public BeaconCursorAdapter(ItemActions actions) {
        this.actions = actions;

        // Stable ids let RecyclerView match rows to database ids when the cursor changes, so
        // getItemId must give the same id for the same beacon.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public final long getItemId(int position) {
        // Returns the row's beacon id, or -1 (RecyclerView.NO_ID) when the position lies outside
        // the cursor.
        return cursor.moveToPosition(position) ? SqlUtil.getBeaconId(cursor): -1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The four Eddystone-style types share one payload holder. Unknown types get the base
        // holder on the same layout, with no payload text.
        switch (viewType) {
            case 1:      // URL
            case 2:      // UID
            case 4:      // EID
            case 5:      // TLM
                return new PayloadHolder(inflater.inflate(R.layout.item_eddystone_active, parent, false));

            case 3:      // iBeacon
                return new IBeaconHolder(inflater.inflate(R.layout.item_ibeacon_active, parent, false));

            case 65536:  // redirect
                return new CyvozaBeaconHolder(inflater.inflate(R.layout.item_cyvoza_active, parent, false));

            case 65537:  // transient
                return new TransientBeaconHolder(inflater.inflate(R.layout.item_transient_beacon, parent, false));

            default:
                return new BeaconHolder(inflater.inflate(R.layout.item_eddystone_active, parent, false));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BeaconHolder item = (BeaconHolder) holder;

        // The position must be set right before reading, because getItemViewType and getItemId
        // move the same cursor.
        cursor.moveToPosition(position);
        item.bind(Beacon.fromCursor(cursor));
    }

    @Override
    public final int getItemViewType(int position) {
        cursor.moveToPosition(position);

        // The stored type code becomes the view type, so onCreateViewHolder receives that same
        // code.
        return SqlUtil.getBeaconType(cursor);
    }
}
