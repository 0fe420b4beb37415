package com.cyvoza.blescan.api.frame;

import com.cyvoza.blescan.api.Beacon;

/**
 * An encrypted Eddystone-TLM frame. Its payload is {@link #getPayloadText()}.
 */
public interface HasData extends Beacon {
}
