/*
 * Validates the iBeacon fields, a 128-bit UUID and 16-bit major and minor numbers, and saves them.
 * save checks each field in order, showing an error on the first bad one and focusing it, then
 * either creates and starts a new IBeacon or edits the loaded one before finishing the activity.
 * populate fills the three fields back from an existing beacon after the base class has filled
 * name, mode and power.
 */
package com.cyvoza.config;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.IBeacon;

/**
 * A fragment that handles configuration of new iBeacon.
 */
public final class IBeaconFragment extends BeaconConfigFragment {
	private EditText uuidInput, majorInput, minorInput;
	private TextInputLayout uuidLayout, majorLayout, minorLayout;

	@Override
	protected final void save() {
		String id = uuidInput.getText().toString().toLowerCase()
				.replaceAll("[^0-9a-f]+", "");
		// Non-hex characters were stripped after lowercasing, so a dashed UUID such as
		// A1B2C3D4-... counts only its 32 hex digits.
		if (!id.matches("[0-9a-f]{32}")) {
			uuidLayout.setError("Invalid UUID");
			uuidInput.requestFocus();
			return;
		}
		uuidLayout.setError(null);

		String s = majorInput.getText().toString();
		// Empty text maps to -1 so it fails the range check like a negative number.
		int major = (0 == s.length()) ? -1 : Integer.parseInt(s);
		// Major and minor are 16-bit values, so 0 to 65535; for example 70000 is rejected.
		if (major < 0 || major > 0xFFFF) {
			majorLayout.setError("Enter a value from 0 to 65535");
			majorInput.requestFocus();
			return;
		}
		majorLayout.setError(null);

		s = minorInput.getText().toString();
		int minor = (0 == s.length()) ? -1 : Integer.parseInt(s);
		if (minor < 0 || minor > 0xFFFF) {
			minorLayout.setError("Enter a value from 0 to 65535");
			minorInput.requestFocus();
			return;
		}

		int advertiseMode = modeSpinner.getSelectedItemPosition();
		int powerLevel = txPowerSpinner.getSelectedItemPosition();
		String name = nameInput.getText().toString();

		// The 32 hex digits become the 16-byte UUID.
		byte[] idBytes = BeaconUtils.hexToBytes(id);

		// A null beacon means the screen was opened to create one.
		if (null == beacon) {
			IBeacon b = new IBeacon(idBytes, major, minor, advertiseMode, powerLevel, name, (byte) 0);
			b.start();

			if (null != MainApp.tracker) {
				MainApp.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Beacons", "Create")
						.setLabel("ibeacon").build());
			}
		} else {
			((IBeacon) beacon).edit().setValues(idBytes, major, minor).setAdvertiseMode(advertiseMode)
					.setAdvertiseTxPowerLevel(powerLevel).setName(name).apply();
		}
		activity.finishWithResult();
	}

	@Override
	protected String getTitle() {
		return "iBeacon";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_ibeacon, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		uuidLayout = (TextInputLayout) view.findViewById(R.id.editUuidLayout);
		uuidInput = (EditText) view.findViewById(R.id.editUuid);
		majorLayout = (TextInputLayout) view.findViewById(R.id.editMajorLayout);
		majorInput = (EditText) view.findViewById(R.id.editMajor);
		minorLayout = (TextInputLayout) view.findViewById(R.id.editMinorLayout);
		minorInput = (EditText) view.findViewById(R.id.editMinor);
	}

	@Override
	protected final void populate() {
		super.populate();

		if (null != beacon) {
			// The cast assumes the base class loaded an IBeacon.
			IBeacon b = (IBeacon) beacon;

			uuidInput.setText(b.getUuid());
			majorInput.setText(String.valueOf(b.major));
			minorInput.setText(String.valueOf(b.minor));
		}
	}
}
