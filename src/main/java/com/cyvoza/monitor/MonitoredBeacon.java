package com.cyvoza.monitor;

import com.cyvoza.blescan.api.Beacon;

public class MonitoredBeacon {
	public final Beacon key;
	/**
	 * Starts at -1 (all bits set), so hasFlag(4) is true for any nonzero mask until flags are
	 * reset.
	 */
	int flags = -1;
	private boolean selected = false;

    public MonitoredBeacon(Beacon key) {
        this.key = key;
    }

	public final void addFlags(int flags) {
		this.flags |= flags;
	}

	public final boolean hasFlag(int toMatch) {
		return (toMatch & flags) != 0;
	}

}
