package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.api.beacon.UriFlagsBeacon;

@SuppressLint("ParcelCreator")
public class UriFlagsFrame extends UriFrame implements UriFlagsBeacon {
    private byte flags2;

    public UriFlagsFrame(Parcel in) {
        super(in);
        flags2 = in.readByte();
    }

    public UriFlagsFrame(BeaconData frame) {
        super(frame);

        flags2 = frame.data[frame.dataOffset];
    }

    @Override
    public final void copyFrom(Beacon out) {
        super.copyFrom(out);

        flags2 = ((UriFlagsFrame)out).flags2;
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        if (frame.data[frame.dataOffset] != flags2) {
            flags2 = frame.data[frame.dataOffset];
            flags |= 0x20;
        }
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public String toString() {
        return String.format("flags=%02x %s", flags2, super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(flags2);
    }
}
