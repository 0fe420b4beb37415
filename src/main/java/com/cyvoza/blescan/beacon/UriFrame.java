/*
 * Abstract base that holds the URL string already decoded into BeaconData.url, alongside
 * ProximityBeacon's range and distance. Subclasses supply getType and any extra fields.
 * getPayloadText returns the stored string unchanged. updateFrom raises 0x20 whenever the string
 * differs.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;

@SuppressLint("ParcelCreator")
public abstract class UriFrame extends ProximityBeacon {
    private String uri;

    public UriFrame(Parcel in) {
        super(in);
        uri = in.readString();
    }

    public UriFrame(BeaconData frame) {
        super(frame);
        uri = frame.url;
    }

    @Override
    public void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);

        uri = ((UriFrame)fromBeacon).uri;
    }

    @Override
    public void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        String uri = frame.url;

        // While the stored value is null, every update reassigns it and sets 0x20, even when the
        // incoming url is also null.
        if (this.uri == null || !this.uri.equals(uri)) {
            this.uri = uri;
            flags |= 0x20;
        }
    }

    @Override
    public final String getPayloadText() {
        return uri;
    }

    @Override
    public String toString() {
        return String.format("URI='%s' %s", uri, super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeString accepts null and readString returns it, so a null uri survives the parcel
        // round trip.
        dest.writeString(uri);
    }
}
