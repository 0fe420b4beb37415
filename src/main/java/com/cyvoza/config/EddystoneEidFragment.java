/*
 * Creates or edits an Eddystone-EID beacon. populate fills the key and exponent fields from an
 * existing EidBeacon, and the random-key button puts a fresh SecureRandom key in the field. save
 * checks the key and then the exponent, and stops at the first bad field with its error shown and
 * its input focused. Valid input either builds and starts a new EidBeacon or applies the edits to
 * the existing one, and then closes the screen with a result. The mode, power and name widgets and
 * the beacon and activity fields are inherited from BeaconConfigFragment.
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
import com.cyvoza.beacons.EidBeacon;

import java.security.SecureRandom;

/**
 * Edits an Eddystone-EID beacon: a 16-byte identity key (32 hex digits) and a rotation exponent
 * from 0 to 15 (the EID changes every 2^exponent seconds).
 */
public final class EddystoneEidFragment extends BeaconConfigFragment implements View.OnClickListener {
	private TextInputLayout keyLayout, exponentLayout;
	private EditText keyInput, exponentInput;
	private SecureRandom random;

	@Override
	protected final void save() {
		// Same cleanup as the UID screen: dashes or spaces between the digits are dropped.
		String key = keyInput.getText().toString().toLowerCase().replaceAll("[^0-9a-f]+", "");
		// After cleanup exactly 32 digits must remain, one pair for each key byte. A key typed as
		// four dash-separated groups of 8 digits passes; 31 or 33 digits fail.
		if (!key.matches("[0-9a-f]{32}")) {
			keyLayout.setError("32 hex characters required");
			keyInput.requestFocus();
			return;
		}
		keyLayout.setError(null);

		String s = exponentInput.getText().toString();
		// An empty field maps to -1 so it fails the range check.
		int exponent = (0 == s.length()) ? -1 : Integer.parseInt(s);
		if (exponent < 0 || exponent > 15) {
			exponentLayout.setError("Enter a value from 0 to 15");
			exponentInput.requestFocus();
			return;
		}
		exponentLayout.setError(null);

		// The spinner positions themselves are stored as the advertise mode and the power level,
		// so the order of the spinner entries defines those values.
		int advertiseMode = modeSpinner.getSelectedItemPosition();
		int powerLevel = txPowerSpinner.getSelectedItemPosition();
		String name = nameInput.getText().toString();

		byte[] identityKey = BeaconUtils.hexToBytes(key);

		// A null beacon means the screen was opened to create one. Otherwise the existing
		// EidBeacon is changed through its editor, with a single apply call at the end.
		if (null == beacon) {
			EidBeacon b = new EidBeacon(identityKey, exponent, advertiseMode, powerLevel, name);
			b.start();

			// The analytics tracker can be null, and then no create event is sent.
			if (null != MainApp.tracker) {
				MainApp.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Beacons", "Create")
						.setLabel("eddystone-eid").build());
			}
		} else {
			((EidBeacon) beacon).edit().setIdentityKey(identityKey).setRotationExponent(exponent)
					.setAdvertiseMode(advertiseMode).setAdvertiseTxPowerLevel(powerLevel).setName(name).apply();
		}
		activity.finishWithResult();
	}

	@Override
	protected String getTitle() {
		return "Eddystone EID";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_eddystone_eid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		keyLayout = (TextInputLayout) view.findViewById(R.id.editIdentityKeyLayout);
		keyInput = (EditText) view.findViewById(R.id.editIdentityKey);
		exponentLayout = (TextInputLayout) view.findViewById(R.id.editRotationExponentLayout);
		exponentInput = (EditText) view.findViewById(R.id.editRotationExponent);

		view.findViewById(R.id.btnRandomKey).setOnClickListener(this);

		random = new SecureRandom();
	}

	@Override
	protected final void populate() {
		super.populate();

		if (null != beacon) {
			EidBeacon b = (EidBeacon) beacon;

			keyInput.setText(BeaconUtils.toHexString(b.identityKey, 0, 16));
			exponentInput.setText(String.valueOf(b.rotationExponent));
		}
	}

	@Override
	public final void onClick(View view) {
		super.onClick(view);

		if (view.getId() == R.id.btnRandomKey) {
			byte[] key = new byte[16];

			random.nextBytes(key);
			// Replacing the text also clears any earlier key error, since the rejected input is
			// gone from the field.
			keyInput.setText(BeaconUtils.toHexString(key, 16));
			keyLayout.setError(null);
		}
	}
}
