/*
 * Keeps a 16-byte payload taken from beacon data at dataOffset and keeps it current as the same
 * beacon is seen again. The constructors fill it from a Parcel or from BeaconData. updateFrom
 * overwrites it in place and sets 0x20 in flags whenever the bytes at the offset differ. copyFrom
 * swaps in a clone of the other frame's payload. writeToParcel writes it after the superclass
 * fields, in the order the Parcel constructor reads them back.
 */
package com.cyvoza.blescan.frame;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.frame.HasData;

import java.util.Arrays;

@SuppressLint("ParcelCreator")
public class DataFrame extends Beacon implements HasData {
	/**
	 * Always 16 bytes when built from BeaconData. From a Parcel it has whatever length was
	 * written.
	 */
	private byte[] payload;

	public DataFrame(Parcel source) {
		super(source);
		payload = source.createByteArray();
	}

    public DataFrame(BeaconData beacon) {
        super(beacon);
        payload = new byte[16];

        // A payload with fewer than 16 bytes left leaves the payload all zero rather than partly filled.
        if (beacon.data.length - beacon.dataOffset >= payload.length) {
            System.arraycopy(beacon.data, beacon.dataOffset, payload, 0, payload.length);
        }
    }

	@Override
	public final void copyFrom(Beacon fromBeacon) {
		super.copyFrom(fromBeacon);
		final DataFrame source = (DataFrame) fromBeacon;
		// A copy: updateFrom writes into this frame's own array.
		if ( !Arrays.equals(payload, source.payload)) {
		    payload = source.payload.clone();
		}
	}

    @Override
    public final void updateFrom(BeaconData beacon) {
        super.updateFrom(beacon);

        final int dataOffset = beacon.dataOffset;
        // A mismatch still sets 0x20 when fewer than 16 bytes follow the offset, even though the
        // payload keeps its old bytes.
        if ( !ByteUtils.matchesAt(beacon.data, dataOffset, payload)) {
            if (beacon.data.length - beacon.dataOffset >= payload.length) {
                System.arraycopy(beacon.data, dataOffset, payload, 0, payload.length);
            }
            flags |= 0x20;
        }
    }

    @Override
    public final String getPayloadText() {
        // Hex text of all 16 bytes.
        return ByteUtils.toHex(payload, payload.length);
    }

    @Override
    public final int getType() {
        return 8;
    }

	@Override
	public String toString() {
		return String.format("data='%s' {%s}", getPayloadText(), super.toString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// This must come after super.writeToParcel, because the Parcel constructor reads the
		// superclass fields first.
		dest.writeByteArray(payload);
	}
}
