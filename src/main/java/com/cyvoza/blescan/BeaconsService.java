package com.cyvoza.blescan;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * A BLE service that finds advertisements in range.
 */

public class BeaconsService extends Service implements Runnable {
	/**
	 * Handler used to execute runnables in the service's looper thread.
	 */
	volatile Handler handler = null;

	private Thread thread = null;
	private static boolean bleAvailable;
	private static boolean bleChecked;
	/**
	 * Connection created when the service is started through startService().
	 */
	ServiceConnector connector = null;

	/**
	 * Binder handed out to bound clients.
	 */
	public ServiceClients serviceClients = null;

	public BeaconsService() {
		ByteUtils.debug();
	}

	/**
	 * Starts the looper thread at most once, then polls every 10 ms until run() has set handler.
	 * An interrupt ends the wait early, and handler may then still be null.
	 */
	private void startLooperThread() {
		if (null == thread) {
			ByteUtils.debug();
			thread = new Thread(this);
			thread.start();

			// block this thread until the child thread has prepared the message queue
			while (null == handler) {
				try {
					ByteUtils.debug();
					Thread.sleep(10);
				} catch (InterruptedException e) {
					ByteUtils.debug();
					break;
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	static void checkBle(Context context) {
		// BLE needs API 18 and the LE system feature. The result is kept in static fields, so
		// later isBleUnavailable calls skip the PackageManager query.
		bleAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		bleChecked = true;
	}

	private static boolean isBleUnavailable(Context context) {
		if (!bleChecked)
			checkBle(context);
		return !bleAvailable;
	}

	/**
	 * (overrides Service for debugging)
	 */
	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		ByteUtils.debug();
		super.dump(fd, writer, args);
	}

	/**
	 * Only intents without an action are bound; the looper thread and ServiceClients are created on first bind.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		if (isBleUnavailable(this))
			return null;

		String action = intent.getAction();
		if (null == action) {
			if (null == serviceClients) {
				ByteUtils.debug();
				startLooperThread();
				// The looper thread is started first, so handler is normally set by the time
				// ServiceClients is constructed. Later binds reuse the same one.
				serviceClients = new ServiceClients(this);
			}

			ByteUtils.debug();
			return serviceClients.replyMessenger.getBinder();
		}

		ByteUtils.debug();
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ByteUtils.debug();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		ByteUtils.debug();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		ByteUtils.debug();
		ByteUtils.debug();
		if (serviceClients != null) {
			serviceClients.stopScanning();
			serviceClients = null;
		}

		if (connector != null) {
			connector.close();
			connector = null;
		}

		if (null != handler) {
			// Looper.myLooper() returns the looper of the calling thread, so the quit is posted to
			// run on the service's own looper thread. quitSafely still delivers messages that are
			// already due.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quitSafely();
				}
			});
		}

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		ByteUtils.debug();
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		ByteUtils.debug();
		super.onRebind(intent);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ByteUtils.debug();
		if (null == intent) {
			ByteUtils.debug();
		}


		if (isBleUnavailable(this)) {
			ByteUtils.debug();
		} else {
			// Repeated start commands reuse the existing connector instead of binding again.
			if (null == connector) {
				ByteUtils.debug();
				connector = new ServiceConnector(this);
				if (!connector.bind()) {
					ByteUtils.error("Could not bind to any BeaconsService");
				}
			} else {
				ByteUtils.debug();
			}

			startLooperThread();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ByteUtils.debug();
		super.onTaskRemoved(rootIntent);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		ByteUtils.debug();
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		ByteUtils.debug();
		if (null != serviceClients) {
			ByteUtils.logInfo();
			serviceClients.stopScanning();
		}
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void run() {
		// Runs until the looper quits. It then clears handler and thread so that a later start
		// creates a fresh thread, and broadcasts that the loop has ended.
		Looper.prepare();
		handler = new Handler();
		Looper.loop();
		handler = null;
		thread = null;
		ByteUtils.debug();
		sendBroadcast(new Intent("io.onebeacon.ACTION_SVC_ENDED"));
	}
}
