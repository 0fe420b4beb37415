/*
 * Holds the views of one advertised-beacon row: header, status, mode and power labels, two seek
 * bars and two action buttons. createHolder picks a subclass and layout from the beacon's type
 * code, and bind copies the beacon's state into the views. Clicks and seek bar moves go to the
 * BeaconListener in the public listener field, which must be set before the user can interact.
 * Seek bar moves also edit the bound beacon directly. The class is not a RecyclerView.ViewHolder
 * itself, so the list adapter wraps it.
 */
package com.cyvoza.adapter.holder;

import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvoza.BeaconActions;
import com.cyvoza.R;
import com.cyvoza.beacons.ble.Advertiser;
import com.cyvoza.beacons.Beacon;

/**
 * The viewHolder class for an item in the Advertised list.
 */
public class BeaconViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public View itemView;
    /**
     * Read by the click and seek bar handlers; it stays null until the first bind.
     */
    public Beacon beacon;

    TextView headerText;
    private Button actionButton;
    private TextView statusText;

    private TextView modeText;
    private TextView txPowerText;
    private SeekBar txPowerSeekBar;
    private SeekBar modeSeekBar;

    private final Resources resources;

    public interface BeaconListener {
        void remove(Beacon beacon);

        void pause(Beacon beacon);

        void start(Beacon beacon);

        void showDetails(Beacon beacon);

        BeaconActions getApp();
    }

    /**
     * Set by the owner after construction, and every click path calls it without a null check.
     */
    public BeaconListener listener;

    /**
     * Factory method
     */
    public static BeaconViewHolder createHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        // The four Eddystone-style types share the payload holder, and unknown types get this base
        // class on the Eddystone layout.
        switch (viewType) {
            case 1:      // URL
            case 2:      // UID
            case 4:      // EID
            case 5:      // TLM
                return new BeaconPayloadHolder(inflater.inflate(R.layout.item_eddystone_active, parent, false));

            case 3:      // iBeacon
                return new IBeaconViewHolder(inflater.inflate(R.layout.item_ibeacon_active, parent, false));

            case 65536:  // redirect
                return new RedirectHolder(inflater.inflate(R.layout.item_cyvoza_active, parent, false));

            case 65537:  // transient
                return new BeaconStatsHolder(inflater.inflate(R.layout.item_transient_beacon, parent, false));

            default:
                return new BeaconViewHolder(inflater.inflate(R.layout.item_eddystone_active, parent, false));
        }
    }

    /**
     * Package-private, so instances come only from createHolder or from subclasses.
     */
    BeaconViewHolder(View itemView) {
        this.itemView = itemView;

        statusText = itemView.findViewById(R.id.txtStatus);
        actionButton = itemView.findViewById(R.id.btnActionSecond);

        modeText = itemView.findViewById(R.id.txtAdvertiseMode);
        txPowerText = itemView.findViewById(R.id.txtTxPower);
        headerText = itemView.findViewById(R.id.txtHeader);

        actionButton.setOnClickListener(this);
        itemView.findViewById(R.id.btnActionFirst).setOnClickListener(this);

        itemView.setOnClickListener(this);

        txPowerSeekBar = itemView.findViewById(R.id.seekBarTxPower);
        txPowerSeekBar.setOnSeekBarChangeListener(this);

        modeSeekBar = itemView.findViewById(R.id.seekBarAdvMode);
        modeSeekBar.setOnSeekBarChangeListener(this);

        resources = itemView.getContext().getResources();
    }

    public void bind(Beacon beacon) {
        this.beacon = beacon;

        // set values in seeker bars
        txPowerSeekBar.setProgress(beacon.txPowerLevel);
        modeSeekBar.setProgress(beacon.advertiseMode);

        String status = null;
        // Any activeState other than 0, 1 or 2 leaves status null, which clears the text.
        switch (beacon.activeState) {
            case 1:
                status = "On";
                break;
            case 2:
                status = "BT off";
                break;
            case 0:
                status = "Paused";
                break;
        }

        statusText.setText(status);

        // Both levels are used as indexes into string arrays and must be in range.
        modeText.setText(resources.getTextArray(R.array.advertiseModes)[beacon.advertiseMode]);
        txPowerText.setText(resources.getTextArray(R.array.advertiseTxLevels)[beacon.txPowerLevel]);

        CharSequence name = beacon.getName();
        // Empty or missing names show a red italic placeholder.
        if (name == null || name.length() == 0)
            name = Html.fromHtml("<font color=\"#ff0000\"><i>No name</i></font>");
        headerText.setText(name);

        Advertiser advertiser = beacon.advertiser;
        // Advertiser status 1 shows the pause icon and any other status the play icon. With no
        // advertiser the button keeps the background it already had.
        if (advertiser != null)
            actionButton.setBackgroundResource(advertiser.status == 1
                    ? R.drawable.ic_pause_circle_filled_black_24dp
                    : R.drawable.ic_play_circle_filled_black_24dp);
    }

    @Override
    public void onClick(View view) {
        if (view == itemView) {
            listener.showDetails(beacon);
            return;
        }

        switch (view.getId()) {
            case R.id.btnActionSecond:
                // Pause or start is chosen by activeState, not by the advertiser status used for
                // the icon.
                if (beacon.activeState == 1)
                    listener.pause(beacon);
                else {
                    listener.start(beacon);
                }
                break;

            case R.id.btnActionFirst:
                listener.remove(beacon);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls made in bind report fromUser as false, so this return keeps binding
        // from writing values back into the beacon.
        if (!fromUser)
            return;

        // Any seek bar other than the power bar is treated as the mode bar.
        if (seekBar.getId() == R.id.seekBarTxPower) {
            beacon.edit()
                    .setAdvertiseTxPowerLevel(progress)
                    .apply();

            // The label is read back from the beacon after apply, not taken from progress.
            txPowerText.setText(resources.getTextArray(R.array.advertiseTxLevels)[beacon.txPowerLevel]);
        } else {
            beacon.edit()
                    .setAdvertiseMode(progress)
                    .apply();

            modeText.setText(resources.getTextArray(R.array.advertiseModes)[beacon.advertiseMode]);
        }
    }

    /**
     * Both tracking callbacks are required by the listener interface and do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
