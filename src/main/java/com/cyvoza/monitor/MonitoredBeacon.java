package com.cyvoza.monitor;

import com.cyvoza.blescan.core.BleBeacon;

public class MonitoredBeacon {
	public final BleBeacon key;
	/**
	 * Starts at -1 (all bits set), so hasFlags(4) is true for any nonzero mask until flags are
	 * reset.
	 */
	int flags = -1;
	private boolean selected = false;

    public MonitoredBeacon(BleBeacon key) {
        this.key = key;
    }

	public final void addFlags(int flags) {
		this.flags |= flags;
	}

	public final boolean hasFlags(int toMatch) {
		return (toMatch & flags) != 0;
	}

}
