package com.cyvoza.blescan;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cyvoza.blescan.api.BeaconListener;
import com.cyvoza.blescan.api.ScanStateListener;
import com.cyvoza.blescan.api.Scanner;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The singleton BeaconManager instance is returned by {@link #getInstance()}. Scan results are delivered on the main thread to the
 * listeners of each active {@link ScanSession}.</p>
 *
 * <p>The {@link BeaconsService} is started when the first session is started with {@link ScanSession#start(Context)} and stopped when
 * the last session is disposed.</p>
 *
 */
public final class BeaconManager implements Handler.Callback {
	/**
	 * Handler used to notify the listeners on the main thread.
	 */
	Handler handler;

	/**
	 * Connection to the service; null when not connected.
	 */
	public ServiceConnector connector = null;

	/**
	 * Set once {@link #init(Context)} has run.
	 */
	static boolean initialized = false;

	/**
	 * Singleton BeaconManager instance
	 */
	private static BeaconManager instance = null;

	/**
	 * A list of currently active scanning sessions.
	 */
	List<ScanSession> sessions = new ArrayList<>();

	Context appContext = null;		// used to start and stop BeaconsService

	public int mode = ScanSettings.SCAN_MODE_LOW_POWER;

	private byte[] packageKey;	// nothing to do with beacon keys

	private BeaconManager() {
	}

	/**
	 * Returns the singleton BeaconManager instance, initializing it if necessary.
	 * @return The singleton instance.
	 */
	public static BeaconManager getInstance() {
		if (null == instance)
			instance = new BeaconManager();
		return instance;
	}

	/**
	 * Initializes the BeaconManager singleton and checks for BLE availability.
	 *
	 * @param context
	 * 		A Context whose application context is kept until the last session is disposed.
	 */
	final void init(Context context) {
		if (initialized)
			return;

		// The handler uses the looper of the thread calling init. handleMessage and every listener
		// run on that thread.
		handler = new Handler(this);

		appContext = context.getApplicationContext();
		BeaconsService.checkBle(context);
		packageKey = ByteUtils.packageKey(context, context.getPackageName());

		initialized = true;
	}

	public final void dispatchBeacon(com.cyvoza.blescan.api.Beacon beacon, int event) {
		// Message 1 carries the event in arg1 and the beacon in obj, and is handed to the
		// handler's thread.
		Message.obtain(handler, 1, event, 0, beacon).sendToTarget();
	}

	/**
	 * A connector that arrives before any session has initialized the manager triggers init from
	 * the connector's context.
	 */
	final void setConnector(ServiceConnector connector) {
		this.connector = connector;
		if (null == appContext && null != connector) {
			ByteUtils.debug();
			init(connector.context);
		}
	}

	@Override
	public final boolean handleMessage(Message message) {
		switch (message.what) {
			case 1:
				// The loop runs backwards, so a listener that stops or disposes its own session,
				// removing it from the list, causes no skipped entry or index error.
				for (int i = sessions.size() - 1; i >= 0; i--) {
					ScanSession session = sessions.get(i);
					if (null != session.beaconListener)
						session.beaconListener.onBeaconEvent((com.cyvoza.blescan.api.Beacon) message.obj, message.arg1);
				}
				break;

			// Message 2 passes a scan state in arg1 to each state listener.
			case 2:
				for (int i = sessions.size() - 1; i >= 0; i--) {
					ScanSession session = sessions.get(i);
					if (null != session.stateListener)
						session.stateListener.onStateChanged(message.arg1);
				}
				break;

			default:
				return true;
		}
		return true;
	}

	/**
	 * A scanning session. Call {@link ScanSession#start(Context)} to activate it, {@link ScanSession#stop()} to stop it, and
	 * {@link ScanSession#dispose()} to release it; the service is stopped when the last session is disposed.
	 *
	 */
	public final class ScanSession implements Scanner {
		/**
		 * The internal state of this session: 0 for none (disposed), 1 for started, 2 for stopped.
		 */
		private int state = 0;

		/**
		 * The local BeaconListener instance receiving scanned Beacons on the main thread.
		 */
		BeaconListener beaconListener = null;

		/**
		 * The local listener receiving state updates on the main thread.
		 */
		ScanStateListener stateListener = null;

		@Override
		public final Scanner start(final Context context) {
			// Starting an already active session does nothing. The service is started only when a
			// context is given and no connector exists yet.
			if (!sessions.contains(this)) {
				state = 1;
				sessions.add(this);
				BeaconManager manager = BeaconManager.this;
				if (null != context && null == manager.connector) {
					manager.init(context);
					Intent intent = new Intent(manager.appContext, BeaconsService.class);
					intent.putExtra("flags", 0);
					manager.appContext.startService(intent);
				}
			}

			return this;
		}

		@Override
		public final Scanner setBeaconListener(BeaconListener listener) {
			beaconListener = listener;
			return this;
		}

		@Override
		public final Scanner setStateListener(ScanStateListener listener) {
			stateListener = listener;
			return this;
		}

		/**
		 * Stops this session without release of resources.
		 */
		@Override
		public final void stop() {
			// The session leaves the list but the service keeps running. It can be started again.
			state = 2;
			sessions.remove(this);
		}

		@Override
		public final void dispose() {
			state = 0;
			sessions.remove(this);

			// Only disposing the last session closes the connector and stops the service. Clearing
			// appContext and initialized makes the next start run init again.
			if (0 == sessions.size()) {
				BeaconManager manager = BeaconManager.this;
				if (null != manager.connector) {
					manager.connector.close();
					manager.connector = null;
				}

				if (null != manager.appContext) {
					manager.appContext.stopService(new Intent(manager.appContext, BeaconsService.class));
					manager.appContext = null;

					initialized = false;
				}
			}
		}

		@Override
		public final int getState() {
			return state;
		}
	}
}
