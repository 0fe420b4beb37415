/*
 * Keeps a copy of a frame's payload bytes as a MAC-style identifier and refreshes it as later
 * frames for the same beacon arrive. The array is sized from the first frame's dataLength and
 * reused afterwards. updateFrom overwrites the array in place and raises change bit 0x20 only when
 * the bytes differ. The parcel layout is the superclass fields followed by the byte array.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.beacon.MacBeacon;

import java.util.Arrays;

@SuppressLint("ParcelCreator")
public class MacFrame extends Beacon implements MacBeacon {
    private byte[] mac = null;

    public MacFrame(Parcel in) {
        super(in);
        // Must be read after super(in), because writeToParcel writes the array after the
        // superclass fields.
        mac = in.createByteArray();
    }

    public MacFrame(BeaconData frame) {
        super(frame);

        mac = new byte[frame.dataLength];
        System.arraycopy(frame.data, frame.dataOffset, mac, 0, mac.length);
    }

    @Override
    public final void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);

        MacFrame src = (MacFrame)fromBeacon;
        // Clones only when the contents differ, so an equal payload keeps its current array.
        if (!Arrays.equals(mac, src.mac))
            mac = src.mac.clone();
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        int offset = frame.dataOffset;
        // Copies mac.length bytes, so every later frame needs at least as many bytes after
        // dataOffset as the first frame had.
        if (!ByteUtils.matchesAt(frame.data, offset, mac)) {
            System.arraycopy(frame.data, offset, mac, 0, mac.length);
            flags |= 0x20;
        }
    }

    @Override
    public final String getPayloadText() {
        // Hex bytes joined with single spaces.
        return ByteUtils.toHex(mac, ' ');
    }

    @Override
    public final int getType() {
        return 12;
    }

    @Override
    public String toString() {
        return String.format("[Mac %s] %s", getPayloadText(), super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(mac);
    }
}
