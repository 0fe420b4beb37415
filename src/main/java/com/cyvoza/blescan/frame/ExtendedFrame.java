/*
 * A UriFrame that differs only in reporting type 10, so all parsing, updating and parcelling come
 * from UriFrame.
 */
package com.cyvoza.blescan.frame;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.api.frame.HasExtended;
import com.cyvoza.blescan.beacon.UriFrame;

@SuppressLint("ParcelCreator")
public class ExtendedFrame extends UriFrame implements HasExtended {
    public ExtendedFrame(Parcel source) {
        super(source);
    }

    public ExtendedFrame(BeaconData beacon) {
        super(beacon);
    }

    @Override
    public final int getType() {
        return 10;
    }
}
