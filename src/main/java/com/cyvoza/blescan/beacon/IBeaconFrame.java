/*
 * Reads an iBeacon-style layout out of the inherited data array: a 16-byte UUID at offsets 4 to
 * 19, then a big-endian major at 20 to 21 and a minor at 22 to 23. Both constructors defer to
 * ProximityBeacon, which supplies range and distance tracking. This class only reads fixed offsets
 * out of data and keeps no state of its own except the cached UUID.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.beacon.AppleBeacon;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("ParcelCreator")
public class IBeaconFrame extends ProximityBeacon implements AppleBeacon {
    private UUID uuid = null;

    public IBeaconFrame(Parcel in) {
        super(in);
    }

    public IBeaconFrame(BeaconData frame){
        super(frame);
    }

    public static String hexSlice(byte[] array, int start) {
        // Returns 20 bytes as hex starting at start, the same span that getShortKey takes from
        // offset 4.
        return ByteUtils.toHex(array, start, 20);
    }

    @Override
    public final int getMajor() {
        // Two bytes read big-endian, for example 0x01 0x2C gives 300. Masking each byte with 0xFF
        // stops bytes above 0x7F from sign-extending into negative values.
        return ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
    }

    @Override
    protected final String getShortKey() {
        // Twenty bytes from offset 4 cover the UUID, major and minor together.
        return ByteUtils.toHex(data, 4, 20);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public final int getMinor() {
        return ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);
    }

    @Override
    public final UUID getUuid() {
        // Built on the first call and then cached. It is never rebuilt, so it reflects data as it
        // stood at that first call.
        if (uuid == null) {
            // read UUID from payload
            ByteBuffer bb = ByteBuffer.wrap(data, 4, 16);
            // ByteBuffer defaults to big-endian, so this reads bytes 4 to 11 and the next call
            // reads bytes 12 to 19.
            long mostBits = bb.getLong();
            long leastBits = bb.getLong();
            uuid = new UUID(mostBits, leastBits);
        }

        return uuid;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "major=%d, minor=%d, uuid='%s', %s",
                getMajor(), getMinor(), getUuid(), super.toString());
    }
}
