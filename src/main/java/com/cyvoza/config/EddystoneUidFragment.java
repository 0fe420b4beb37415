/*
 * Validates and saves an Eddystone-UID beacon made of a 20-hex-digit namespace and a 12-hex-digit
 * instance. The namespace is typed as hex or, with the hash switch on, derived from the SHA-1 of
 * the typed domain, in which case the domain text is kept on the beacon so populate can restore
 * the switch. save either creates and starts a new UidBeacon or edits the loaded one, then
 * finishes the activity. Two buttons fill the namespace or instance with random values.
 */
package com.cyvoza.config;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.UidBeacon;

import java.security.SecureRandom;
import java.util.UUID;

public final class EddystoneUidFragment extends BeaconConfigFragment implements View.OnClickListener {
	private TextInputLayout namespaceLayout = null, instanceLayout = null;
	private EditText namespaceInput, instanceInput;
	private View namespaceButton;
	private Switch modeSwitch;
	private SecureRandom random;

	@Override
	protected final void save() {
		boolean isHashDomain = modeSwitch.isChecked();
		String domain = namespaceInput.getText().toString(), namespace;

		if (isHashDomain) {
			byte[] hash = BeaconUtils.sha1(domain.getBytes());
			if (hash != null)
				namespace = BeaconUtils.toHexString(hash, 10);
			else {
				namespaceLayout.setError("Failed to compute SHA-1 hash");
				return;
			}
		} else {
			namespace = domain.toLowerCase().replaceAll("[^0-9a-f]+", "");
			// The input was lowercased and stripped of non-hex characters, so dashes or spaces are
			// allowed; what is left must be exactly 20 hex digits.
			if (!namespace.matches("[0-9a-f]{20}")) {
				namespaceLayout.setError("20 hex characters required");
				namespaceInput.requestFocus();
				return;
			}
			// A null domain marks a typed namespace, which populate reads back as hash mode off.
			domain = null;
		}
		namespaceLayout.setError(null);

		String instance = instanceInput.getText().toString().toLowerCase()
				.replaceAll("[^0-9a-f]+", "");
		if (!instance.matches("[0-9a-f]{12}")) {
			instanceLayout.setError("12 hex characters required");
			instanceInput.requestFocus();
			return;
		}

		int advertiseMode = modeSpinner.getSelectedItemPosition();
		int powerLevel = txPowerSpinner.getSelectedItemPosition();
		String name = nameInput.getText().toString();
		// 20 plus 12 hex digits give the 32 characters that hexToBytes turns into the 16-byte id.
		String id = namespace + instance;

		byte[] idArray = BeaconUtils.hexToBytes(id);

		if (null == beacon) {
			UidBeacon b = new UidBeacon(idArray, domain, advertiseMode, powerLevel, name);
			b.start();

			if (null != MainApp.tracker) {
				MainApp.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Beacons", "Create")
						.setLabel("eddystone-uid").build());
			}
		} else {
			((UidBeacon) beacon).edit().setUid(idArray).setDomain(domain).setAdvertiseMode(advertiseMode)
					.setAdvertiseTxPowerLevel(powerLevel).setName(name).apply();
		}
		activity.finishWithResult();
	}

	@Override
	protected String getTitle() {
		return "Eddystone UID";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_eddystone_uid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		namespaceLayout = (TextInputLayout) view.findViewById(R.id.editNamespaceLayout);
		namespaceInput = (EditText) view.findViewById(R.id.editNamespace);
		instanceLayout = (TextInputLayout) view.findViewById(R.id.editInstanceLayout);
		instanceInput = (EditText) view.findViewById(R.id.editInstance);

		modeSwitch = (Switch)view.findViewById(R.id.switchHashDomain);
		modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// In hash mode the namespace comes from the domain, so the random namespace button
				// is hidden.
				namespaceButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});

		view.findViewById(R.id.btnRandomInstance).setOnClickListener(this);
		namespaceButton = view.findViewById(R.id.btnRandomNamespace);
		namespaceButton.setOnClickListener(this);

		random = new SecureRandom();
	}

	@Override
	protected final void populate() {
		super.populate();

		if (null != beacon) {
			UidBeacon b = (UidBeacon) beacon;

			// Non-hex characters are removed from the hex form so it splits at 20: the namespace
			// first, the rest as the 12-character instance, the lengths save checks.
			String id = BeaconUtils.toHexString(b.uid, 0, 16)
					.replaceAll("[^0-9a-f]+", "");
			String domain = b.namespaceSource;

			if (null != domain) {
				modeSwitch.setChecked(true);
				namespaceButton.setVisibility(View.GONE);
				namespaceInput.setText(domain);
			} else {
				namespaceInput.setText(id.substring(0, 20));
			}
			instanceInput.setText(id.substring(20));
		}
	}

	@Override
	public final void onClick(View view) {
		// super handles the Done button, which calls save.
		super.onClick(view);

		switch (view.getId()) {
		case R.id.btnRandomInstance: {
			// 6 random bytes give the 12 hex characters save requires for an instance.
			byte[] id = new byte[6];

			random.nextBytes(id);
			instanceInput.setText(BeaconUtils.toHexString(id, 6));

			instanceLayout.setError(null);
			break;
		}

		case R.id.btnRandomNamespace: {
			UUID uuid = UUID.randomUUID();

			Snackbar.make(fab, "Elided " + uuid.toString(), Snackbar.LENGTH_INDEFINITE).show();

			String s = uuid.toString();
			// A UUID string is 8-4-4-4-12 hex groups; this keeps the first 8 digits plus the dash
			// and the last 12 digits, 21 characters in all, and save strips the dash to leave the
			// required 20.
			String namespace = s.substring(0, 8) + s.substring(23);

			namespaceInput.setText(namespace);
			namespaceLayout.setError(null);
			break;
		}
		}
	}
}
