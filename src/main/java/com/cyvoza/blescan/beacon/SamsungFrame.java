/*
 * Stores the payload bytes of a frame reported as type 6. The constructor copies dataLength bytes
 * starting at dataOffset. updateFrom compares the same span and overwrites the array in place,
 * setting 0x20 when the bytes differ. copyFrom clones the source array only when the contents
 * differ. Parcel data is the superclass fields followed by the byte array.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.beacon.SamsungBeacon;

import java.util.Arrays;

@SuppressLint("ParcelCreator")
public class SamsungFrame extends Beacon implements SamsungBeacon {
    private byte[] payload = null;

    public final static byte[] PREFIX = { (byte)0x42, (byte)0x04, (byte)0x01, (byte)0x80, (byte)0x00 };

    public SamsungFrame(Parcel in) {
        super(in);
        payload = in.createByteArray();
    }

    public SamsungFrame(BeaconData frame) {
        super(frame);

        // Sized once from the first frame. Every later update copies exactly this many bytes.
        payload = new byte[frame.dataLength];
        System.arraycopy(frame.data, frame.dataOffset, payload, 0, payload.length);
    }

    @Override
    public final void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);

        SamsungFrame src = (SamsungFrame)fromBeacon;
        // Equal contents keep the existing array, which avoids an allocation.
        if (!Arrays.equals(payload, src.payload))
            payload = src.payload.clone();
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        int offset = frame.dataOffset;
        // Later frames must have at least payload.length bytes after dataOffset, or the copy
        // throws.
        if (!ByteUtils.matchesAt(frame.data, offset, payload)) {
            System.arraycopy(frame.data, offset, payload, 0, payload.length);
            flags |= 0x20;
        }
    }

    @Override
    public final String getPayloadText() {
        // Hex bytes separated by single spaces.
        return ByteUtils.toHex(payload, ' ');
    }

    @Override
    public final int getType() {
        return 6;
    }

    @Override
    public String toString() {
        // Only the tag and the superclass text appear here; the payload is available through
        // getPayloadText.
        return String.format("[Samsung] %s", super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(payload);
    }
}
