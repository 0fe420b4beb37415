/*
 * Shows an in-memory list of beacons, each row made by the holder factory in BeaconViewHolder and
 * wrapped so RecyclerView can recycle it. The wrapper registers itself as the inner holder's
 * listener and forwards every event to the adapter's listener. After a start or a pause it also
 * redraws its row so the new state shows.
 */
package com.cyvoza.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyvoza.BeaconActions;
import com.cyvoza.adapter.holder.BeaconViewHolder;
import com.cyvoza.beacons.Beacon;

import java.util.List;

/**
 * An adapter displaying a list of {@link Beacon}.
 */
public final class BeaconListAdapter extends RecyclerView.Adapter {
    /**
     * Set from outside, and null counts as an empty list. The other callbacks index it directly,
     * so it must be set before rows are requested.
     */
    public List<Beacon> beacons = null;
    BeaconViewHolder.BeaconListener listener;

    /**
     * The viewHolder class
     */
    public final class BeaconItemHolder extends RecyclerView.ViewHolder implements BeaconViewHolder.BeaconListener {
        /**
         * BeaconViewHolder is not a RecyclerView.ViewHolder, so this wrapper carries it and reuses
         * its itemView.
         */
        BeaconViewHolder holder;

        public BeaconItemHolder(BeaconViewHolder holder) {
            super(holder.itemView);
            this.holder = holder;
            holder.listener = this;
        }

        @Override
        public final void remove(Beacon beacon) {
            listener.remove(beacon);
        }

        @Override
        public final void pause(Beacon beacon) {
            listener.pause(beacon);
            // getAdapterPosition gives the row's current place, so the rebind shows the state the
            // listener just changed.
            notifyItemChanged(getAdapterPosition());
        }

        @Override
        public final void start(Beacon beacon) {
            listener.start(beacon);
            notifyItemChanged(getAdapterPosition());
        }

        @Override
        public final void showDetails(Beacon beacon) {
            listener.showDetails(beacon);
        }

        @Override
        public final BeaconActions getApp() {
            return listener.getApp();
        }
    }

    /**
     * Creates a new BeaconListAdapter
     * @param listener The listener interface for events in items from list.
     */
    public BeaconListAdapter(BeaconViewHolder.BeaconListener listener) {
        this.listener = listener;

        // Stable ids come from each beacon's id field.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return beacons == null ? 0: beacons.size();
    }

    @Override
    public final long getItemId(int position) {
        return beacons.get(position).id;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BeaconItemHolder(BeaconViewHolder.createHolder(parent, viewType,
                LayoutInflater.from(parent.getContext())));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BeaconItemHolder item = (BeaconItemHolder) holder;

        Beacon beacon = beacons.get(position);
        item.holder.bind(beacon);
    }

    @Override
    public final int getItemViewType(int position) {
        // The beacon's type code is the view type passed to createHolder.
        return beacons.get(position).getType();
    }
}
