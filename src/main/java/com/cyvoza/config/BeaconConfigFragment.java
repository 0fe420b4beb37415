package com.cyvoza.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyvoza.ConfigActivity;
import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.BeaconManager;
import com.cyvoza.beacons.Beacon;

import java.util.UUID;

/**
 * Abstract fragment for beacon creation and edition. To be used with {@link ConfigActivity} hosting activity. <p>
 * Subclasses must implement {@link #save()} to persist configuration when the user hits <em>done</em> floating
 * button, and {@link #getTitle()} to provide a title string.
 */
public abstract class BeaconConfigFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
	/** The beacon being edited, or null when a new beacon is being created. */
	protected Beacon beacon;
	/** The hosting activity. */
	protected ConfigActivity activity = null;
	/** Optional beacon name input */
	protected EditText nameInput = null;
	/**
	 * Selected positions are stored directly as advertiseMode and txPowerLevel, so item order in
	 * the spinners must match those values.
	 */
	protected Spinner modeSpinner, txPowerSpinner;
	protected FloatingActionButton fab;

	private AlertDialog dialog = null;

	protected abstract void save();

	/**
	 * @return beacon type title, used in the analytics screen name
	 */
	protected abstract String getTitle();

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ConfigActivity; any other activity makes this cast throw
		// ClassCastException.
		this.activity = (ConfigActivity) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		modeSpinner = (Spinner) view.findViewById(R.id.spinnerMode);
		txPowerSpinner = (Spinner) view.findViewById(R.id.spinnerTxPowerLevel);
		nameInput = (EditText) view.findViewById(R.id.editName);

		fab = (FloatingActionButton) view.findViewById(R.id.fab);
		fab.hide();
		fab.setOnClickListener(this);
	}

	protected final void showError(String text) {
		dialog = new AlertDialog.Builder(getActivity()).setMessage(text).setTitle("Error")
			.setPositiveButton("OK", null).setCancelable(false).show();
	}

	/**
	 * Default handler for populating fragment UI from existing beacon.
	 */
	protected void populate() {
		// The beacon is looked up once and cached on the activity, so later calls see the same
		// instance. A nonzero "id" extra wins; otherwise the "uuid" extra is used.
		if (null == activity.beacon) {
			long id = activity.getIntent().getLongExtra("id", 0);

			activity.beacon = (0 != id) ? BeaconManager.findById(id) :
				BeaconManager.findByUuid((UUID) activity.getIntent().getSerializableExtra("uuid"));
		}
		beacon = activity.beacon;

		// Null means a new beacon, and the inputs keep their defaults.
		if (null != beacon) {
			// Layouts without these widgets leave the fields null, hence the checks.
			if (null != modeSpinner) {
				modeSpinner.setSelection(beacon.advertiseMode);
			}
			if (null != txPowerSpinner) {
				txPowerSpinner.setSelection(beacon.txPowerLevel);
			}
			if (null != nameInput) {
				nameInput.setText(beacon.getName());
			}
		}

		// populate dereferences fab, so onViewCreated must have run first.
		fab.show();
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		populate();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dismissed here so the dialog does not outlive the view.
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
		fab = null;
		nameInput = null;
		txPowerSpinner = null;
		modeSpinner = null;
	}

	/**
	 * Subclasses should override this method if they accept clicks to widgets. Note that all clicks from R.id.fab
	 * are handled here anyway. Subclasses should ensure they call super.onClick() before handling their own clicks.
	 *
	 * @param view the clicked view
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fab:
			save();
			break;
		default:
			break;
		}
	}

	@Override
	public final void onDetach() {
		super.onDetach();

		activity = null;
	}

	@Override
	public final void onResume() {
		super.onResume();

		if (null != MainApp.tracker) {
			// For example "Config iBeacon" when editing, "Create iBeacon" for a new one.
			String s = (null == beacon) ? "Create " : "Config ";
			MainApp.tracker.set("&cd", s + getTitle());
			MainApp.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		}
	}
}
