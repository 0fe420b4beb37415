/*
 * Lists the beacons BeaconManager reports as inactive in a RecyclerView. A fresh cursor is swapped
 * in on resume, after each toggle or confirmed delete, and whenever a local BleService broadcast
 * carries change type 1, 2 or 3. After each refresh exactly one of the list and its empty-state
 * view is visible. The adapter's item actions call back into this fragment, which owns the cursor
 * and closes it when it is replaced or when the fragment is destroyed.
 */
package com.cyvoza.config;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.adapter.BeaconCursorAdapter;
import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BleService;

public final class InactiveItemsFragment extends BaseFragment
        implements BeaconCursorAdapter.ItemActions {
    /**
     * Latest cursor from refreshList. It is also the adapter's cursor, and onDestroy closes it.
     */
    private Cursor cursor = null;
    private BeaconCursorAdapter adapter;

    private View noItemsContainer;
    private RecyclerView list;

    private AlertDialog deleteDialog;

    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Intents without a type extra read as 0 and, like any value outside 1 to 3, leave the
            // list unchanged.
            switch (intent.getIntExtra("type", 0)) {
            case 1:
            case 2:
                refreshList();
                break;

            case 3:
                refreshList();
                break;
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_inactive_items, container, false);
    }

    @Override
    public final com.cyvoza.BeaconActions getApp() {
        return actions;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noItemsContainer = view.findViewById(R.id.noItemsContainer);

        list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter and views must exist before onResume, because refreshList dereferences
        // adapter, noItemsContainer and list.
        adapter = new BeaconCursorAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made while the fragment was stopped and
        // changeReceiver was unregistered.
        refreshList();
    }

    @Override
    public final void showDetails(Beacon beacon) {
        actions.editBeacon(beacon);
    }

    @Override
    public final void remove(final Beacon beacon) {
        // The dialog is kept in a field so onDestroyView() can dismiss it. Only the most recent dialog is
        // tracked.
        deleteDialog = new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(R.string.remove_item)
                .setMessage(R.string.remove_item_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The list is refreshed right after the delete, so the removed row
                        // disappears without waiting for a broadcast.
                        beacon.delete();
                        refreshList();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    @Override
    public final void toggle(Beacon beacon) {
        beacon.toggle();
        // Refreshing here updates the list at once instead of waiting for a change broadcast.
        refreshList();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // This registration is paired with the unregistration in onStop(). Keep them matched, or change
        // broadcasts are received twice or keep arriving after onStop().
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeReceiver,
                new IntentFilter(BleService.ACTION_BEACONS));
    }

    @Override
    public final void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dismissing the dialog here keeps it from outliving the view it was shown over.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Only the cursor held in the field is closed here, because refreshList already closed
        // every cursor it replaced.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the tracker is null no screen view is sent. "&cd" is the Analytics screen-name
        // field, so the hit is recorded under "Inactive items".
        if (isVisibleToUser && MainApp.tracker != null) {
            MainApp.tracker.set("&cd", "Inactive items");
            MainApp.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    private void refreshList() {
        // Every refresh queries a new cursor, so each call must close the one it replaces.
        cursor = BeaconManager.getInactiveBeacons();

        // swap in the new cursor, closing the previous one
        Cursor oldCursor = adapter.cursor;
        adapter.cursor = cursor;
        if (oldCursor != null) {
            oldCursor.close();
        }

        adapter.notifyDataSetChanged();
        // getItemCount is read after the swap, so it reflects the new cursor's rows.
        if (adapter.getItemCount() == 0) {
            noItemsContainer.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noItemsContainer.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }
}
