/*
 * Exposes an Eddystone-UID identifier both whole and split: the 10 namespace bytes as hex and the
 * 6 instance bytes as a long.
 */
package com.cyvoza.blescan.api.frame;

import com.cyvoza.blescan.api.RangedBeacon;

/**
 * An Eddystone-UID frame.
 */
public interface EddystoneUidBeacon extends RangedBeacon {
	/**
	 * @return the 16-byte UID: 10 bytes of namespace, then 6 bytes of instance
	 */
	byte[] getUid();

	long getInstance();

	/**
	 * @return the namespace, in hex
	 */
	String getNamespace();
}
