package com.cyvoza.blescan.api.beacon;

import com.cyvoza.blescan.api.Beacon;

/**
 * A beacon carrying a 10-byte namespace (Apple type 0x0203). Its payload is {@link #getPayloadText()}.
 */
public interface NamespaceBeacon extends Beacon {
}
