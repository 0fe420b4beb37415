/*
 * Adds one flags byte, taken from the first payload byte, to UriFrame's URL tracking and reports
 * type 2. The byte is kept in uriFlags, separate from the inherited change-bit field flags. A
 * change to it raises the same 0x20 bit that a URL change does.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.api.beacon.UriFlagsBeacon;

@SuppressLint("ParcelCreator")
public class UriFlagsFrame extends UriFrame implements UriFlagsBeacon {
    private byte uriFlags;

    public UriFlagsFrame(Parcel in) {
        super(in);
        uriFlags = in.readByte();
    }

    public UriFlagsFrame(BeaconData frame) {
        super(frame);

        // Reads the first payload byte, while the URL itself comes from frame.url.
        uriFlags = frame.data[frame.dataOffset];
    }

    @Override
    public final void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);

        uriFlags = ((UriFlagsFrame)fromBeacon).uriFlags;
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        // Compared after super.updateFrom, so both the URL and the flags byte are refreshed on a
        // single update.
        if (frame.data[frame.dataOffset] != uriFlags) {
            uriFlags = frame.data[frame.dataOffset];
            flags |= 0x20;
        }
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public String toString() {
        // %02x prints a negative byte as unsigned, so 0x80 shows as "80".
        return String.format("flags=%02x %s", uriFlags, super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after UriFrame's string, matching the order in which the Parcel constructor
        // reads.
        dest.writeByte(uriFlags);
    }
}
