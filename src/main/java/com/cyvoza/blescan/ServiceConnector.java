/*
 * Connects this process to BeaconsService over a pair of Messengers. bind starts the binding, and
 * onServiceConnected registers this package and hands the connector to BeaconManager.
 * handleMessage runs on the main thread: it asks for a scan once registered, and it forwards scan
 * state, lost beacons and beacon updates to BeaconManager. close ends everything and clears the
 * references held by BeaconManager and the service, while disconnect only drops the binding and
 * the owner role.
 */
package com.cyvoza.blescan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

/**
 * The client connection to a {@link BeaconsService}, spoken over its Messenger (see
 * {@link ServiceClients#handleMessage(Message)}).
 *
 * <p>Once bound it registers this package (what=1, arg1 = access level, Bundle "package"); when
 * the acknowledgement arrives it asks the service to scan (what=2). In this process the scan
 * results reach {@link BeaconManager} directly through the MessageSource applyLocally calls, as
 * long as the service holds a connector. What the service sends over the Messenger (what=2 scan
 * state, what=3 lost beacon id, what=4 beacon update) is handed to BeaconManager too, with one
 * stable local Beacon per id.</p>
 */
public final class ServiceConnector implements ServiceConnection, Handler.Callback {
	/**
	 * The access level sent on registration. Above 2 a client takes the scan over; at 2 the smaller
	 * package name wins, so registering with the service of this same package changes nothing.
	 */
	static final int ACCESS_LEVEL = 2;

	final Context context;

	/**
	 * Receives the service's messages on the main thread.
	 */
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), this));

	/**
	 * The service's Messenger; null when not connected.
	 */
	private Messenger service = null;

	/**
	 * True from a successful bind until close or disconnect, so unbind runs once per bind.
	 */
	private boolean bound = false;

	/**
	 * False once another client has taken the scan over (see {@link #disconnect()}).
	 */
	private boolean owner = true;

	/**
	 * Beacons sent over the Messenger, by their id.
	 */
	private final SparseArray<Beacon> beacons = new SparseArray<>();

	public ServiceConnector(Context context) {
		this.context = context;
	}

	/**
	 * Binds to this package's BeaconsService with an intent that has no action.
	 *
	 * @return false if the bind did not succeed
	 */
	boolean bind() {
		if (bound)
			return true;

		// A new bind makes this connector the owner again, so the next acknowledgement asks for a
		// scan.
		owner = true;
		try {
			bound = context.bindService(new Intent(context, BeaconsService.class), this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			ByteUtils.warn(e.getMessage());
			bound = false;
		}

		// A failed bind is still unbound, because Android may keep the connection registered after
		// bindService returns false.
		if (!bound)
			unbind();
		return bound;
	}

	private void unbind() {
		try {
			context.unbindService(this);
		} catch (IllegalArgumentException e) {
			// not registered
			ByteUtils.debug();
		}
	}

	/**
	 * Unbinds from the service and clears the references to this connector. Safe to call more than
	 * once.
	 */
	void close() {
		if (bound) {
			bound = false;
			unbind();
		}
		service = null;
		// Cleared so that a later bind starts with no beacons from an old session.
		beacons.clear();

		BeaconManager manager = BeaconManager.getInstance();
		// Each reference is cleared only if it still points at this connector, so a newer
		// connector stays in place.
		if (this == manager.connector)
			manager.connector = null;
		// A later start command of the service then binds a new connector.
		if (context instanceof BeaconsService && this == ((BeaconsService) context).connector)
			((BeaconsService) context).connector = null;
	}

	/**
	 * Gives up this process's scan-owner role: another client has taken the scan over, and the
	 * service stops its own scanning. This connector no longer asks for scans until it is bound
	 * again.
	 */
	void disconnect() {
		owner = false;
		if (bound) {
			bound = false;
			unbind();
		}
		// Unlike close, this keeps the beacons map and the references held by BeaconManager and
		// the service.
		service = null;
	}

	/**
	 * Hands a scan state to the state listeners of BeaconManager's sessions.
	 *
	 * @param state
	 * 		1 when a scan starts, 0 when it stops
	 * @param adapterOff
	 * 		1 when the stop came from the adapter turning off
	 */
	static void apply(int state, int adapterOff) {
		Handler handler = BeaconManager.getInstance().handler;
		// Posts what=2, with the state and the flag as arg1 and arg2. When BeaconManager has no
		// handler, the state is dropped.
		if (null != handler)
			Message.obtain(handler, 2, state, adapterOff).sendToTarget();
	}

	private boolean send(Message message) {
		if (null == service)
			return false;
		// replyTo lets the service answer on this connector's main-thread handler.
		message.replyTo = replyTo;
		try {
			service.send(message);
			return true;
		} catch (RemoteException e) {
			ByteUtils.warn(e.getMessage());
			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (null == binder) {
			ByteUtils.warn("BeaconsService gave no binder");
			return;
		}

		service = new Messenger(binder);
		// Set before registering, so the connector is in place when the acknowledgement arrives.
		BeaconManager.getInstance().setConnector(this);

		// register; scanning is requested when the acknowledgement arrives
		Message message = Message.obtain(null, 1, ACCESS_LEVEL, 0);
		Bundle data = new Bundle();
		data.putString("package", context.getPackageName());
		message.setData(data);
		send(message);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The service process is gone; the system binds again when it restarts.
		service = null;
		// Ids start again after a service restart, so the old map no longer applies.
		beacons.clear();
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			// The acknowledgement starts a scan only while owner is set, which disconnect clears
			// and bind sets again.
			case 1:
				/* Registered: start scanning */
				if (owner)
					send(Message.obtain(null, 2));
				break;

			case 2:
				/* Scan state */
				apply(message.arg1, message.arg2);
				break;

			case 3: {
				/* Lost beacon */
				Beacon beacon = beacons.get(message.arg1);
				if (null != beacon) {
					beacons.remove(message.arg1);
					// A lost beacon is dispatched with Integer.MIN_VALUE where an update passes
					// its arg1.
					BeaconManager.getInstance().dispatchBeacon(beacon, Integer.MIN_VALUE);
				}
				break;
			}

			case 4:
				/* Beacon update */
				if (message.obj instanceof Beacon) {
					Beacon update = (Beacon) message.obj;
					Beacon beacon = beacons.get(update.getId());
					// a restarted service counts ids from 1 again, maybe for another kind of beacon
					if (null == beacon || beacon.getClass() != update.getClass())
						beacons.put(update.getId(), beacon = update);
					else if (beacon != update) {
						// For the same id and class, the update is copied into the kept object
						// after its flags are cleared. The instance already handed to
						// BeaconManager therefore stays the one dispatched. Nothing is copied when
						// the service sent that very object.
						beacon.clearFlags();
						beacon.copyFrom(update);
					}
					BeaconManager.getInstance().dispatchBeacon(beacon, message.arg1);
				}
				break;
		}
		// Every message counts as handled, including unknown what values.
		return true;
	}
}
