/*
 * Keeps the whole frame buffer, for frames with no dedicated decoder, and reports whatever
 * frameType the frame carried. The parcel stores only the bytes and not the type, so whoever calls
 * the Parcel constructor must supply the type. updateFrom replaces the array with a fresh clone
 * whenever the bytes differ.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;

@SuppressLint("ParcelCreator")
public final class RawFrame extends Beacon {
    private final int type;
    private byte[] rawData;

    public RawFrame(Parcel in, int type) {
        super(in);
        this.type = type;
        rawData = in.createByteArray();
    }

    public RawFrame(BeaconData frame) {
        super(frame);
        type = frame.frameType;
        // Clones all of frame.data from index 0; dataOffset is not applied here.
        rawData = frame.data.clone();
    }

    @Override
    public final void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);
        // Shares the source's array. updateFrom replaces the array rather than writing into it, so
        // the shared array is never modified by this class.
        rawData = ((RawFrame) fromBeacon).rawData;
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        // Replacing the array with a clone, rather than copying into it, lets the length change
        // from one frame to the next.
        if (!ByteUtils.matchesAt(rawData, 0, frame.data)) {
            rawData = frame.data.clone();
            flags |= 0x20;
        }
    }

    @Override
    public final  String getPayloadText() {
        return ByteUtils.toHex(rawData, 0, rawData.length, ' ');
    }

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(rawData);
    }
}
