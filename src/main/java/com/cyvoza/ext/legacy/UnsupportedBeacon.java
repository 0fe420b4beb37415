/*
 * Wraps a legacy beacon's label and URL so it can still be listed, while any attempt to advertise
 * it only reports an error.
 */
package com.cyvoza.ext.legacy;

import com.cyvoza.beacons.BleService;
import com.cyvoza.beacons.UrlBeacon;

public final class UnsupportedBeacon extends UrlBeacon {

	public String label;

	UnsupportedBeacon(String label, String url) {
		super(url);
		this.label = label;
	}

	@Override
	public final void startAdvertising(BleService service) {
		BleService.reportError(this, "Beacon type no longer supported");
	}

    @Override
    public final int getKind() {
        return 65536;
    }
}
