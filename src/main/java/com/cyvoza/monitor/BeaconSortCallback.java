/*
 * Keeps the monitor's sorted MonitoredBeacon rows in descending order of key id and, through
 * SortedListAdapterCallback, passes each insert, move or removal on to the adapter.
 */
package com.cyvoza.monitor;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;

final class BeaconSortCallback extends SortedListAdapterCallback {
    final BeaconsFragment fragment;
    
    BeaconSortCallback(BeaconsFragment fragment, RecyclerView.Adapter adapter) {
        super(adapter);
        
        this.fragment = fragment;
    }

    /**
     * Both checks compare identity, so a row matches only its own MonitoredBeacon.
     */
    @Override
    public final boolean areContentsTheSame(Object o1, Object o2) {
        // A new MonitoredBeacon object for the same beacon therefore counts as a different item,
        // not as an update.
        return o1 == o2;
    }

    @Override
    public final boolean areItemsTheSame(Object o1, Object o2) {
        return o1 == o2;
    }
    
    @Override
    public final int compare(Object o1, Object o2) {
        // Descending by id: ids 7 and 3 give 3 - 7 = -4, so 7 sorts first.
        return ((MonitoredBeacon) o2).key.getId() - ((MonitoredBeacon) o1).key.getId();
    }
}
