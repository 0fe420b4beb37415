/*
 * Callbacks that list screens use to ask the host to edit, view or create beacons.
 */
package com.cyvoza;

import com.cyvoza.beacons.Beacon;
import com.cyvoza.beacons.BeaconItem;

public interface BeaconActions {
    void editBeacon(final Beacon beacon);
    void openBeaconConsole(final BeaconItem beacon);
    void createBeacon(final int type);
}
