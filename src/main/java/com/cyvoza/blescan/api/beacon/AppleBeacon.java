/*
 * Adds the UUID, major and minor that identify an iBeacon or AltBeacon.
 */
package com.cyvoza.blescan.api.beacon;

import com.cyvoza.blescan.api.RangedBeacon;

import java.util.UUID;

/**
 * An iBeacon or AltBeacon.
 */
public interface AppleBeacon extends RangedBeacon {
	int getMajor();

	int getMinor();

	UUID getUuid();
}
