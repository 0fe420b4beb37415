package com.cyvoza.blescan.api.frame;

import com.cyvoza.blescan.api.Beacon;

/**
 * An Eddystone-URL frame. Its payload is {@link #getPayloadText()}.
 */
public interface HasExtended extends Beacon {
}
