package com.cyvoza.blescan.api.beacon;

import com.cyvoza.blescan.api.Beacon;

/**
 * An AltBeacon (beacon code 0xBEAC): an iBeacon-like frame with one extra byte. Its payload is {@link #getPayloadText()}.
 */
public interface ByteBeacon extends Beacon {
}
