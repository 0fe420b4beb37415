package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;

@SuppressLint("ParcelCreator")
public final class RawFrame extends Beacon {
    private final int type;
    private byte[] data4;

    public RawFrame(Parcel in, int type) {
        super(in);
        this.type = type;
        data4 = in.createByteArray();
    }

    public RawFrame(BeaconData frame) {
        super(frame);
        type = frame.frameType;
        data4 = frame.data.clone();
    }

    @Override
    public final void copyFrom(Beacon out) {
        super.copyFrom(out);
        data4 = ((RawFrame) out).data4;
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        if (!ByteUtils.matchesAt(data4, 0, frame.data)) {
            data4 = frame.data.clone();
            flags |= 0x20;
        }
    }

    @Override
    public final  String getPayloadText() {
        return ByteUtils.toHex(data4, 0, data4.length, ' ');
    }

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(data4);
    }
}
