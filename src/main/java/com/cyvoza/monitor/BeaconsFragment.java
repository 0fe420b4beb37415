/*
 * Fragment that shows the monitoring service's beacons in a RecyclerView backed by a SortedList.
 * It binds to the service in onResume and unbinds and stops it in onPause. While bound it applies
 * the service's new, seen and lost buffers in onBeaconsChanged and replaces the whole list on
 * binding. The options menu reads the scanner state for its on/off switch and its pause/resume
 * item. MonitorConnection, created in onCreate, carries the bound service reference that most
 * methods dereference.
 */
package com.cyvoza.monitor;

import android.app.AlertDialog;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoza.MainApp;
import com.cyvoza.MonitorConnection;
import com.cyvoza.R;
import com.cyvoza.blescan.BeaconManager;
import com.cyvoza.monitor.viewholder.BeaconViewHolder;

import java.util.Collection;

public class BeaconsFragment extends Fragment implements MonitorConnection.MonitorListener {
    
    private BeaconAdapter adapter = null;
    /**
     * Ordered by BeaconSortCallback, which also forwards position changes to the adapter.
     */
    private SortedList<MonitoredBeacon> beacons;
    private RecyclerView recyclerView = null;
    private AlertDialog dialog = null;

    MonitorConnection monitorConnection = null;

    private final class BeaconHolder extends RecyclerView.ViewHolder {
		final BeaconViewHolder viewHolder;

		BeaconHolder(BeaconViewHolder viewHolder) {
			super(viewHolder.view);
			this.viewHolder = viewHolder;
		}
	}
    
    private final class BeaconAdapter extends RecyclerView.Adapter {

		private BeaconAdapter() {
		}

        @Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new BeaconHolder(BeaconViewHolder.createViewHolder(inflater, viewType, parent));
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			BeaconHolder h = (BeaconHolder) holder;
			MonitoredBeacon mb = beacons.get(position);
			h.viewHolder.bind(mb);
			// Flags are reset after each bind, so the next seen event ORs its bits into zero and
			// the next bind shows only bits added since this one.
			mb.flags = 0;
		}

		@Override
		public final int getItemCount() {
			return beacons.size();
		}

		@Override
		public final int getItemViewType(int position) {
			// The view type is the beacon key's type, which createViewHolder uses to pick a
			// layout.
			return beacons.get(position).key.getType();
		}

        @Override
        public final long getItemId(int position) {
            return beacons.get(position).key.getId();
        }
    }

    private void addBeacons(Collection<MonitoredBeacon> items) {
        for (MonitoredBeacon beacon : items) {
            beacons.add(beacon);
        }

		// Jumps back to the top after every batch. This dereferences recyclerView, so it needs a
		// created view.
		recyclerView.scrollToPosition(0);
    }

    private void replaceBeacons(Collection<MonitoredBeacon> items) {
		// Clearing first means any beacon the service no longer lists disappears.
		beacons.clear();

		addBeacons(items);
	}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_beacons, container, false);
    }

    @Override
    public final void onBeaconsChanged() {
        // Takes the service's buffers as a hand-off. They are applied in the order new, seen, lost
        // and then emptied, so each change is applied only once.
        BeaconMonService service = monitorConnection.service;
        Collection<MonitoredBeacon> newBeacons = service.newBeacons,
                seenBeacons = service.seenBeacons, lostBeacons = service.lostBeacons;

        if (newBeacons.size() > 0)
            addBeacons(newBeacons);

        if (seenBeacons.size() > 0) {
            for (MonitoredBeacon mb : seenBeacons) {
                // look up the current position, also within the old data while a batch is pending
                int index = beacons.indexOf(mb);
                if (index != -1) {
                    // Re-binds the row so its flags show. A beacon that is not in the list is
                    // skipped.
                    beacons.updateItemAt(index, mb);
                }
            }
        }

        if (lostBeacons.size() > 0) {
            for (MonitoredBeacon mb : lostBeacons) {
                // Removal follows the updates, so a beacon that was both seen and lost ends up
                // gone.
                beacons.remove(mb);
            }
        }

		service.newBeacons.clear();
		service.seenBeacons.clear();
		service.lostBeacons.clear();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        BeaconMonService service;
        MenuItem item = menu.findItem(R.id.action_toggle_monitoring);
        // scanner state: 0 when never started or disposed, 1 when active, 2 when paused
        int state = (service = monitorConnection.service) == null ? 0
                : service.scanner == null ? 0 : service.scanner.getState();

        MonitorToggleProvider provider = (MonitorToggleProvider) MenuItemCompat.getActionProvider(item);
        boolean monitoring = 0 != state;
        // The switch exists only once the action view has been inflated, so checked also stores
        // the value for later inflation.
        if (provider.toggleSwitch != null)
            provider.toggleSwitch.setChecked(monitoring);
        provider.checked = monitoring;

        item = menu.findItem(R.id.action_pause_monitor);
        item.setVisible(0 != state);
        item.setTitle(1 == state ? "Pause" : "Resume");
        item.setIcon(1 == state ? R.drawable.ic_pause_white_24dp
                : R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.beacons_frag, menu);

        MenuItem item = menu.findItem(R.id.action_toggle_monitoring);
        MenuItemCompat.setActionProvider(item, new MonitorToggleProvider(this));
    }

    @Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
		RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();

		if (anim instanceof SimpleItemAnimator)
			((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);

        // The adapter and SortedList are created once per fragment instance and survive view
        // re-creation, so a rebuilt view keeps its items.
        if (adapter == null) {
            adapter = new BeaconAdapter();
			beacons = new SortedList<>(MonitoredBeacon.class, new BeaconSortCallback(this, adapter));
        }

        recyclerView.setAdapter(adapter);

        // If the service was already bound before this view existed, the list is filled from it
        // now.
        if (monitorConnection.service != null)
			replaceBeacons(monitorConnection.service.beacons);
	}

    @Override
    public final void onServiceBound(BeaconMonService service) {
        // Refreshes the menu so the switch and the pause item show the scanner state of the newly
        // bound service.
        getActivity().invalidateOptionsMenu();

        replaceBeacons(service.beacons);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        monitorConnection = new MonitorConnection(this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pause_monitor:
                BeaconMonService service;

                // Requires a bound service with a scanner. State 1 stops the scanner and any other
                // state starts it.
                if (1 == (service = monitorConnection.service).scanner.getState())
                    service.scanner.stop();
                else
                    service.scanner.start(service);

                // Announces the new scanner state after stopping or starting.
                service.sendBroadcast(new Intent("com.cyvoza.ACTION_MONITOR_STATE"));
                return true;
            case R.id.action_toggle_monitoring:
                // Reached only while bound, because this dereferences the service.
                monitorConnection.service.toggleMonitoring();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
	public final void onMonitorStateChanged() {
		getActivity().invalidateOptionsMenu();
	}

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Screen-view reporting only happens when the page becomes visible.
            MainApp.sendScreenView("Nearby Beacons");
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (dialog != null) {
            // Dismissed with the view so the dialog doesn't outlive the window.
            dialog.dismiss();
            dialog = null;
        }

        recyclerView = null;
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service when needed; onPause() unbinds, stops it and
     * resets the scan mode.
     */
    @Override
    public final void onResume() {
        super.onResume();

        MonitorConnection connection = monitorConnection;
        Context context = connection.listener.getContext();
        context.bindService(new Intent(context, BeaconMonService.class), connection, Context.BIND_AUTO_CREATE);
        // Scanning uses low-latency mode while this screen is active, and onPause sets low power
        // again.
        BeaconManager.getInstance().mode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        ((FloatingActionButton)getActivity().findViewById(R.id.fab)).hide();
    }

    @Override
    public final void onPause() {
        super.onPause();

        BeaconManager.getInstance().mode = ScanSettings.SCAN_MODE_LOW_POWER;

        MonitorConnection connection = monitorConnection;
        Context context = connection.listener.getContext();

        if (connection.receiver != null) {
            // Unregistered and nulled so a second onPause doesn't unregister it again.
            context.unregisterReceiver(connection.receiver);
            connection.receiver = null;
        }

        // Bound in onResume(), also when the connection has not come yet.
        context.unbindService(connection);
        // Nulled so that menu code and later callbacks treat the service as unbound.
        connection.service = null;

        // After unbinding, stopping the started service lets the system destroy it when no other
        // client is bound. Its onDestroy then disposes the scanner and clears the lists.
        context.stopService(new Intent(context, BeaconMonService.class));

        ((FloatingActionButton)getActivity().findViewById(R.id.fab)).show();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Dropped with the fragment, so methods that dereference it must not run after onDestroy.
        monitorConnection = null;
    }
}
