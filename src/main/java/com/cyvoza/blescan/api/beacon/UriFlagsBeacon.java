package com.cyvoza.blescan.api.beacon;

import com.cyvoza.blescan.api.Beacon;

/**
 * A UriBeacon, with its flags byte. Its payload is {@link #getPayloadText()}.
 */
public interface UriFlagsBeacon extends Beacon {
}
