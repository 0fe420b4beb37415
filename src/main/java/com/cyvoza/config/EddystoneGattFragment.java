/*
 * Turns the device into a connectable Eddystone GATT configuration beacon for as long as this
 * screen's views exist. onViewCreated builds a GattServer, routes its log lines through
 * logListener into the on-screen log, and starts it with a URL beacon. On success the 16-byte
 * unlock key is shown as two 8-byte hex lines. When another device finishes configuring, the
 * callback names and starts the resulting beacon and logs that Done may be pressed. save only
 * finishes the activity, because the beacon already comes from the callback, and onDestroyView
 * closes the server.
 */
package com.cyvoza.config;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoza.MainApp;
import com.cyvoza.R;
import com.cyvoza.beacons.BeaconUtils;
import com.cyvoza.beacons.ValueListener;
import com.cyvoza.beacons.ble.gatt.GattServer;
import com.cyvoza.beacons.model.EddystoneBeacon;
import com.cyvoza.beacons.UrlBeacon;

/**
 * A fragment that runs an Eddystone GATT configuration service and shows its log.
 */
public final class EddystoneGattFragment extends BeaconConfigFragment implements View.OnClickListener {
	private GattServer gattServer;
	private NestedScrollView logScroll;
	private Handler handler;
	private TextView logView;

	/**
	 * Posted through handler rather than run inline, so the scroll happens after the appended text
	 * has been laid out.
	 */
	private Runnable scrollToBottom = new Runnable() {
		@Override
		public final void run() {
			logScroll.fullScroll(View.FOCUS_DOWN);
		}
	};

	private ValueListener logListener = new ValueListener() {
		@Override
		public void onValue(final String text) {
			// Hops to the UI thread before touching logView, so callers such as the GATT server
			// need not be on it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logView.append(text + '\n');
					handler.post(scrollToBottom);
				}
			});
		}
	};

	@Override
	protected final void save() {
		// Nothing to persist here: any beacon was already created and started in
		// onConfigurationEnded.
		activity.finishWithResult();
	}

	@Override
	protected String getTitle() {
		return "Eddystone GATT";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_eddystone_gatt, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		handler = new Handler();
		logScroll = (NestedScrollView) view.findViewById(R.id.scrollLog);

		logView = (TextView) view.findViewById(R.id.txtGattLog);
		TextView footer = (TextView) view.findViewById(R.id.txtGattFooter);
		footer.setMovementMethod(LinkMovementMethod.getInstance());
		logView.setMovementMethod(LinkMovementMethod.getInstance());

		gattServer = new GattServer(new GattServer.Callback() {
			@Override
			public void onConfigurationEnded(EddystoneBeacon beacon) {
				// A null beacon means configuration ended without producing one; the end message
				// and the analytics event are still sent.
				if (null != beacon) {
					beacon.edit().setName("New beacon from GATT").apply();
					beacon.start();

					logListener.onValue("Beacon configured!\n");
				}

				logListener.onValue("Configuration ended, you can hit Done\n");

				if (null != MainApp.tracker) {
					MainApp.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Beacons", "Create")
						.setLabel("eddystone-gatt").build());
				}
			}
		});
		gattServer.logListener = logListener;
		// Starting is skipped when the server already reports itself closed; either failure shows
		// the Bluetooth help text instead of the key.
		if (!gattServer.closed && gattServer.start(new UrlBeacon("http://cf.physical-web.org"))) {
			byte[] key = gattServer.service.unlockKey;
			logView.setText(Html.fromHtml(String.format("GATT server is up and running, and the device is now acting as a " +
				"connectable configurable Eddystone beacon!<br>Use another device to register this as a " +
				"<a href=\"https://developers.google.com/beacons/eddystone-eid\">EID</a>, URL, UID or TLM beacon.<br>" +
				"You can long press to select and copy text.<br><br>The <b>Unlock Key</b> is:<br><br><font color=\"#008000\"><b>" +
				"<big><tt>%s<br>%s</tt></big></b></font><br>",
				BeaconUtils.toHexString(key, 0, 8), BeaconUtils.toHexString(key, 8, 8))));
		} else {
			logView.setText("GATT service could not be initialized! Either Bluetooth is not turned on, or another Eddystone-GATT " +
				"service is being served already, maybe by another app.\n\nAfter you enable Bluetooth, please go back and retry invoking the GATT feature.");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the start in onViewCreated, so the GATT service ends with this screen.
		gattServer.close();
	}
}
