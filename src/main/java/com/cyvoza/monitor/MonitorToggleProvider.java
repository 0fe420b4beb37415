/*
 * Action provider that puts an on/off Switch in the monitoring menu item. The fragment writes
 * checked from the scanner state in onPrepareOptionsMenu, so a Switch inflated later starts in the
 * matching position. Every check change calls the bound service's toggleMonitoring without reading
 * isChecked.
 */
package com.cyvoza.monitor;

import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.cyvoza.R;

public final class MonitorToggleProvider extends ActionProvider implements CompoundButton.OnCheckedChangeListener {

    Switch toggleSwitch;
    boolean checked = false;

    private final BeaconsFragment fragment;

    public MonitorToggleProvider(BeaconsFragment fragment) {
        super(fragment.getContext());

        this.fragment = fragment;
    }

    @Override
    public final View onCreateActionView() {
        // Returns no view, so only the MenuItem overload supplies the Switch.
        return null;
    }

    @Override
    public final View onCreateActionView(MenuItem menuItem) {
        toggleSwitch = (Switch)LayoutInflater.from(fragment.getContext()).inflate(R.layout.toolbar_switch, null, false);
        toggleSwitch.setChecked(checked);
        toggleSwitch.setOnCheckedChangeListener(this);

        return toggleSwitch;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Any change flips monitoring, whether it comes from the user or from a setChecked call,
        // and it requires a bound service.
        fragment.monitorConnection.service.toggleMonitoring();
    }
}
