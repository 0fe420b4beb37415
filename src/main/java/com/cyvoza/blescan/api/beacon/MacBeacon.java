package com.cyvoza.blescan.api.beacon;

import com.cyvoza.blescan.api.Beacon;

/**
 * A beacon whose payload is a MAC address (Apple type 0x0c0e). Its payload is {@link #getPayloadText()}.
 */
public interface MacBeacon extends Beacon {
}
