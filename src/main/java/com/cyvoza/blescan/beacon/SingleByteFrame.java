/*
 * Extends IBeaconFrame with one extra byte, read at dataOffset+21 only when the frame is long
 * enough. The payload text is just that byte and the type is 3. UUID, major, minor, range and
 * distance all come from the superclasses, and the extra byte is parcelled after their fields.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.api.beacon.ByteBeacon;

@SuppressLint("ParcelCreator")
public class SingleByteFrame extends IBeaconFrame implements ByteBeacon {
    private byte value = 0;

    public SingleByteFrame(Parcel in) {
        super(in);
        // Read last, because writeToParcel writes this byte after all the superclass fields.
        value = in.readByte();
    }

    public SingleByteFrame(BeaconData frame) {
        super(frame);

        // the extra byte sits right after the iBeacon payload, if present
        if (frame.dataOffset + 21 < frame.data.length)
            value = frame.data[frame.dataOffset + 21];
    }

    @Override
    public final void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);

        // Copies the byte unconditionally and raises no change bit for it.
        value = ((SingleByteFrame)fromBeacon).value;
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        // A frame too short to hold the byte leaves the previous value in place instead of
        // resetting it to 0.
        if (frame.dataOffset+21 < frame.data.length &&
                value != frame.data[frame.dataOffset+21]) {
            value = frame.data[frame.dataOffset+21];
            flags |= 0x20;
        }
    }

    @Override
    public final String getPayloadText() {
        // A Byte formatted with %02x prints as unsigned, so -1 shows as "ff".
        return String.format("%02x", value);
    }

    @Override
    public final int getType() {
        return 3;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(value);
    }
}
