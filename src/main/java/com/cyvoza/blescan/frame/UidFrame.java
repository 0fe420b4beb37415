/*
 * Keeps a 16-byte uid read at dataOffset and splits it into a namespace and an instance. The
 * namespace is the hex of bytes 0–9. The instance is a 48-bit big-endian number from bytes 10–15.
 * updateFrom rewrites the uid in place and sets 0x20 in flags on a mismatch, and the uid is
 * parcelled after the superclass fields.
 */
package com.cyvoza.blescan.frame;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.frame.EddystoneUidBeacon;
import com.cyvoza.blescan.beacon.ProximityBeacon;

@SuppressLint("ParcelCreator")
public class UidFrame extends ProximityBeacon implements EddystoneUidBeacon {
	private byte[] uid;

	public UidFrame(Parcel source) {
		super(source);
		uid = source.createByteArray();
	}

    public UidFrame(BeaconData beacon) {
        super(beacon);
        uid = new byte[16];

        if (beacon.data.length - beacon.dataOffset >= uid.length) {
            System.arraycopy(beacon.data, beacon.dataOffset, uid, 0, uid.length);
        }
    }

	@Override
	public final void copyFrom(Beacon fromBeacon) {
		super.copyFrom(fromBeacon);
		// Always clones, so the two frames never share one array.
		uid = ((UidFrame) fromBeacon).uid.clone();
	}

    @Override
    public final void updateFrom(BeaconData beacon) {
        super.updateFrom(beacon);

        if ( !ByteUtils.matchesAt(beacon.data, beacon.dataOffset, uid)) {
            if (beacon.data.length - beacon.dataOffset >= uid.length) {
                System.arraycopy(beacon.data, beacon.dataOffset, uid, 0, uid.length);
            }
            flags |= 0x20;
        }
    }
	
	@Override
	public final byte[] getUid() {
		// Returns the frame's own array, which later updateFrom calls overwrite in place.
		return uid;
	}

	@Override
	public final String getPayloadText() {
		return ByteUtils.toHex(uid, 0, uid.length, ' ');
	}

    @Override
    public final int getType() {
        return 9;
    }

	@Override
	public final long getInstance() {
        // The casts to long on bytes 10–12 stop them from overflowing an int shift. For example,
        // bytes 10–15 of 00 00 00 00 01 02 give 258.
        return ((long) (uid[10] & 0xff) << 40) |
                ((long) (uid[11] & 0xff) << 32) |
                ((long) (uid[12] & 0xff) << 24) |
                ((uid[13] & 0xff) << 16) |
                ((uid[14] & 0xff) << 8) | (uid[15] & 0xff);
	}

	@Override
	public final String getNamespace() {
		// Passes 10, the number of namespace bytes that come before the instance bytes 10–15.
		return ByteUtils.toHex(uid, 10);
	}

	@Override
	public String toString() {
		// Uses %12x because 48 bits make 12 hex digits. Smaller instances are padded with spaces,
		// not zeros.
		return String.format("namespace=%s instance=%s %s", getNamespace(), String.format("%12x", getInstance()), super.toString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByteArray(uid);
	}
}
