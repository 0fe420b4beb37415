/*
 * Base of the main screens. It holds the host activity as BeaconActions for the span between
 * onAttach and onDetach, and routes the framework's onCreateView to a two-argument form that drops
 * the saved state.
 */
package com.cyvoza.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoza.BeaconActions;

/**
 * A screen of MainActivity: it gets the activity's {@link BeaconActions} on attach, and makes its
 * view in the two-argument onCreateView.
 */
public abstract class BaseFragment extends Fragment {
    /** The host activity's actions, set between onAttach and onDetach. */
    protected BeaconActions actions = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, which implements BeaconActions.
        actions = (BeaconActions) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so actions is null before attach and after detach; subclasses must
        // use it only while the fragment is attached.
        actions = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final, so subclasses build their views only through the two-argument form and never
        // receive savedInstanceState.
        return onCreateView(inflater, container);
    }

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);
}
