package com.cyvoza.blescan.api.beacon;

import com.cyvoza.blescan.api.Beacon;

/**
 * A Samsung beacon. Its payload is {@link #getPayloadText()}.
 */
public interface SamsungBeacon extends Beacon {
}
