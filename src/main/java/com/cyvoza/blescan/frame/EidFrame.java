/*
 * Keeps an 8-byte eid read at dataOffset, on top of the ProximityBeacon fields. It is refreshed in
 * place by updateFrom, which sets 0x20 in flags on any mismatch. It is parcelled last, after the
 * superclass fields.
 */
package com.cyvoza.blescan.frame;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.frame.HasEid;
import com.cyvoza.blescan.beacon.ProximityBeacon;

@SuppressLint("ParcelCreator")
public class EidFrame extends ProximityBeacon implements HasEid {
	/**
	 * Stays all zero if the first BeaconData has fewer than 8 bytes after its offset.
	 */
	private byte[] eid;

	public EidFrame(Parcel source) {
		super(source);
		eid = source.createByteArray();
	}

    public EidFrame(BeaconData beacon) {
        super(beacon);
        eid = new byte[8];

        if (beacon.data.length - beacon.dataOffset >= eid.length) {
            System.arraycopy(beacon.data, beacon.dataOffset, eid, 0, eid.length);
        }
    }

	@Override
	public final void copyFrom(Beacon fromBeacon) {
		super.copyFrom(fromBeacon);
		// Clones the array every time, unlike DataFrame, so a later updateFrom on either frame
		// never changes the other.
		eid = ((EidFrame) fromBeacon).eid.clone();
	}
	
    @Override
    public final void updateFrom(BeaconData beacon) {
        super.updateFrom(beacon);

        if (!ByteUtils.matchesAt(beacon.data, beacon.dataOffset, eid)) {
            // With too few bytes the old eid is kept, but the frame is still flagged below.
            if (beacon.data.length - beacon.dataOffset >= eid.length) {
                System.arraycopy(beacon.data, beacon.dataOffset, eid, 0, eid.length);
            }
            flags |= 0x20;
        }
    }

    @Override
    public final String getPayloadText() {
        return ByteUtils.toHex(eid, ' ');
    }

    @Override
    public final int getType() {
        return 11;
    }

    @Override
	public String toString() {
		return String.format("eid=%s %s", getPayloadText(), super.toString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByteArray(eid);
	}
}
