/*
 * Keeps a 10-byte namespace, taken from six bytes past the payload start of each frame, on top of
 * ProximityBeacon's range and distance state. The constructor copies the namespace once.
 * updateFrom compares the same window and overwrites the array in place, setting 0x20 when the
 * bytes differ. copyFrom clones the source array only when the contents differ. Parcel data
 * follows the superclass fields.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.beacon.NamespaceBeacon;

import java.util.Arrays;

@SuppressLint("ParcelCreator")
public class NamespaceFrame extends ProximityBeacon implements NamespaceBeacon {
    private byte[] namespace = null;

    public NamespaceFrame(Parcel in) {
        super(in);
        namespace = in.createByteArray();
    }

    public NamespaceFrame(BeaconData frame) {
        super(frame);

        namespace = new byte[10];
        // Takes bytes dataOffset+6 through dataOffset+15, so frame.data must hold at least 16
        // bytes from dataOffset.
        System.arraycopy(frame.data, frame.dataOffset + 6, namespace, 0, namespace.length);
    }

    @Override
    public final void copyFrom(Beacon fromBeacon){
        super.copyFrom(fromBeacon);

        NamespaceFrame src = (NamespaceFrame)fromBeacon;
        if (!Arrays.equals(namespace, src.namespace))
            namespace = src.namespace.clone();
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        // Uses the same window as the constructor, so the comparison lines up byte for byte.
        int offset = frame.dataOffset + 6;
        if (!ByteUtils.matchesAt(frame.data, offset, namespace)) {
            System.arraycopy(frame.data, offset, namespace, 0, namespace.length);
            flags |= 0x20;
        }
    }

    @Override
    public final String getPayloadText() {
        return ByteUtils.toHex(namespace, ' ');
    }

    @Override
    public final int getType() {
        return 4;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(namespace);
    }
}
