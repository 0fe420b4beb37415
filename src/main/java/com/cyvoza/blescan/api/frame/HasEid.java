package com.cyvoza.blescan.api.frame;

import com.cyvoza.blescan.api.Beacon;

/**
 * An Eddystone-EID frame. Its payload is {@link #getPayloadText()}.
 */
public interface HasEid extends Beacon {
}
