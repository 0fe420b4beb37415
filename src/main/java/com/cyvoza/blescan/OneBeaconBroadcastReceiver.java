/*
 * Starts BeaconsService once the device finishes booting, leaving the service untouched for every
 * other broadcast.
 */
package com.cyvoza.blescan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the {@link BeaconsService} on {@link Intent#ACTION_BOOT_COMPLETED}.
 */

public class OneBeaconBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ByteUtils.logInfo();
		// Calling equals on the constant means a null action simply fails the test.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			context.startService(new Intent(context, BeaconsService.class));
		}
	}
}
