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

/**
 * Lists stopped beacons from a cursor and handles the adapter's per-item actions. Every handled
 * change reloads the whole list.
 */
public final class InactiveItemsFragment extends BaseFragment
        implements BeaconCursorAdapter.BeaconActions {
    private Cursor cursor = null;
    private BeaconCursorAdapter adapter;

    private View noItemsContainer;
    private RecyclerView list;

    private AlertDialog deleteDialog;

    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Types 1, 2 and 3 all reload the list. Any other type is ignored, including a missing
            // extra, which reads as 0.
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
    public final com.cyvoza.BeaconActions getActions() {
        return actions;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noItemsContainer = view.findViewById(R.id.noItemsContainer);

        list = (RecyclerView) view.findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(h());
        list.setLayoutManager(layoutManager);

        a.a.a.a.a.f.a(list);
        adapter = new BeaconCursorAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    public final void u() {
        super.u();
        refreshList();
    }

    @Override
    public final void showDetails(Beacon beacon) {
        actions.showDetails(beacon);
    }

    @Override
    public final void remove(final Beacon beacon) {
        // The dialog is kept in a field so f() can dismiss it. Only the most recent dialog is
        // tracked.
        deleteDialog = new AlertDialog.Builder(h())
                .setCancelable(true)
                .setTitle(R.string.remove_item)
                .setMessage(R.string.remove_item_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Deletion happens only on the positive button. Cancel, back or an outside
                        // tap leave the beacon untouched.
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
        refreshList();
    }

    @Override
    public final void d() {
        super.d();
        // This registration is paired with the unregistration in e(). Keep them matched, or change
        // broadcasts are received twice or keep arriving after e().
        LocalBroadcastManager.getInstance(h()).registerReceiver(changeReceiver,
                new IntentFilter("com.cyvoza.beacons.ACTION_BEACONS"));
    }

    @Override
    public final void e() {
        super.e();
        LocalBroadcastManager.getInstance(h()).unregisterReceiver(changeReceiver);
    }

    @Override
    public final void f() {
        super.f();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public final void w() {
        super.w();
        // This is the cursor last handed to the adapter by refreshList, so closing it also closes
        // the adapter's current cursor.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public final void b(boolean isVisibleToUser) {
        super.b(isVisibleToUser);
        if (isVisibleToUser && MainApp.tracker != null) {
            MainApp.tracker.a("&cd", "Inactive items");
            MainApp.tracker.a(new com.google.android.gms.analytics.d.d_2().a());
        }
    }

    private void refreshList() {
        // Every refresh runs a new query, and the field ends up pointing at the same cursor the
        // adapter holds.
        cursor = BeaconManager.getInactiveBeacons();

        // swap in the new cursor, closing the previous one
        Cursor oldCursor = adapter.cursor;
        adapter.cursor = cursor;
        if (oldCursor != null) {
            oldCursor.close();
        }

        adapter.d_3.b();
        // Exactly one of the placeholder and the list is visible. An empty result shows only the
        // placeholder.
        if (adapter.a() == 0) {
            noItemsContainer.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            noItemsContainer.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }
}
