/*
 * Shows the beacons of BeaconManager in a RecyclerView, or an empty-state view when there are
 * none. Row actions become beacon changes: remove sets state 2, pause sets state 1, start calls
 * start, and details open the editor through the host's BeaconActions. The list reloads on every
 * resume and, between onStart and onStop, on every local ACTION_BEACONS broadcast.
 */
package com.cyvoza.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoza.BeaconActions;
import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.adapter.BeaconListAdapter;
import com.cyvoza.adapter.holder.BeaconViewHolder;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BleService;
import com.cyvoza.beacons.BeaconItem;
import com.cyvoza.beacons.BeaconManager;

/**
 * Lists the enabled beacons (paused ones included) and handles their row actions. Every
 * ACTION_BEACONS broadcast reloads the list.
 */
public final class EnabledBeaconsFragment extends BaseFragment implements BeaconViewHolder.BeaconListener {
    private BeaconListAdapter adapter;

    private View noItemsContainer;
    private RecyclerView list;

    /**
     * Registered in onStart and unregistered in onStop, so changes made while the fragment is
     * stopped are missed. The refresh in onResume, which runs after onStart, catches them up.
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_enabled_beacons, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noItemsContainer = view.findViewById(R.id.noItemsContainer);

        list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new BeaconListAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    public final void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeReceiver,
                new IntentFilter(BleService.ACTION_BEACONS));
    }

    @Override
    public final void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * The screen view is sent when the fragment becomes visible to the user rather than on resume,
     * so a fragment that resumes while hidden is not counted.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainApp.sendScreenView("Enabled items");
        }
    }

    @Override
    public final void remove(Beacon beacon) {
        // removing from this list stops the beacon; it moves to the stopped list
        beacon.setState(2, true);
        MainApp.trackBeaconStopped(beacon);
    }

    @Override
    public final void pause(Beacon beacon) {
        beacon.setState(1, true);
        MainApp.trackBeaconPaused(beacon);
    }

    @Override
    public final void start(Beacon beacon) {
        beacon.start();
    }

    @Override
    public final void showDetails(Beacon beacon) {
        // actions is set by BaseFragment only while the fragment is attached.
        actions.editBeacon(beacon);
    }

    @Override
    public final BeaconActions getApp() {
        return actions;
    }

    private void refreshList() {
        // Set before the rebind, so that rows bound by notifyDataSetChanged read the current time.
        BeaconItem.currentTime = System.currentTimeMillis();
        // The adapter's list is replaced whole and fully rebound, with no diffing.
        adapter.beacons = BeaconManager.getBeacons();
        adapter.notifyDataSetChanged();

        // With zero items the empty-state view is shown instead; the list and that view are never
        // visible together.
        if (0 == adapter.getItemCount()) {
            noItemsContainer.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noItemsContainer.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }
}
