/*
 * Shows the configuration screen for a cyvoza beacon. The base class loads any existing beacon and
 * fills the shared name, mode and power fields; populate then copies the beacon's label into the
 * field with id editUrl. save does not read any field; it only finishes the activity with a
 * result.
 */
package com.cyvoza.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvoza.R;
import com.cyvoza.ext.legacy.UnsupportedBeacon;

/**
 * A fragment that handles configuration of new cyvoza beacon.
 */
public final class CyvozaFragment extends BeaconConfigFragment {
	private EditText labelInput;

	@Override
	protected final void save() {
		activity.finishWithResult();
	}

	@Override
	protected String getTitle() {
		return "cyvoza";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_cyvoza, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		labelInput = (EditText) view.findViewById(R.id.editUrl);
	}

	@Override
	protected final void populate() {
		super.populate();

		if (null != beacon) {
			// The cast assumes the beacon loaded by the base class is an UnsupportedBeacon; a
			// beacon of another class would throw ClassCastException here.
			UnsupportedBeacon b = (UnsupportedBeacon) beacon;
			labelInput.setText(b.label);
		}
	}
}
