/*
 * Shared base for frames that carry a measured range, distance and power. Each setter raises a
 * change bit in the inherited flags only when its value actually changes: 0x40 for range, 0x80 for
 * distance and 0x100 for power. setRange also stamps the time and remembers the previous range.
 * The parcel layout is the superclass fields, then a packed range byte, power, timestamp and
 * distance; the Parcel constructor reads them back in that same order.
 */
package com.cyvoza.blescan.beacon;

import android.os.Parcel;
import android.os.SystemClock;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.api.RangedBeacon;

import java.util.Comparator;

public abstract class ProximityBeacon extends Beacon implements RangedBeacon {
    /**
     * Indexed directly by range, so range must stay between 0 and 3.
     */
    private static final String[] RANGE_NAMES = { "Unknown", "Immediate", "Near", "Far" };

    /**
     * Sorts any non-zero range before range 0. Differing non-zero ranges sort ascending, and equal
     * ranges sort by ascending distance. Example: ranges 2 and 0 give -1, so lhs comes first.
     * Ranges 3 and 1 give 2, so rhs comes first.
     */
    private static final Comparator<RangedBeacon> ORDER_COMPARATOR = new Comparator<RangedBeacon>() {
        @Override
        public final int compare(RangedBeacon lhs, RangedBeacon rhs) {
            if (lhs.getRange() != rhs.getRange()) {
                if (lhs.getRange() != 0) {
                    if (rhs.getRange() == 0)
                        return -1;      // take lhs first
                    else
                        // sort by range
                        return (lhs.getRange() - rhs.getRange());
                }

                return 1;   // take rhs first
            }
            else
                if (lhs.getDistance() - rhs.getDistance() < 0)
                    return -1;  // take lhs first
                else if (lhs.getDistance() == rhs.getDistance())
                    return 0;

            return 1;   // take rhs first
        }
    };

    public byte power = 0;

    public byte range = 0;
    /**
     * Previous range, updated only by setRange and copyFrom.
     */
    private byte oldRange = 0;
    /**
     * Stays -1 until a distance is set, and setSamples(0) restores it to -1.
     */
    public float distance = -1f;
    /**
     * elapsedRealtime milliseconds at the last range change, or 0 if the range has never changed.
     */
    private long timestamp = 0;

    public ProximityBeacon(Parcel in) {
        super(in);

        // The low two bits hold range and bits 4 to 5 hold oldRange, matching writeToParcel.
        // Values outside 0 to 3 do not survive the round trip.
        byte packedRanges = in.readByte();
        this.range = (byte)(packedRanges & 0x03);
        oldRange = (byte)((packedRanges >> 4) & 0x03);

        power = in.readByte();
        timestamp = in.readLong();
        distance = in.readFloat();
    }

    public ProximityBeacon(BeaconData frame) {
        super(frame);
    }

    @Override
    protected final void setSamples(int size) {
        super.setSamples(size);

        // An empty sample window resets range, distance and RSSI through the setters, so change
        // bits are raised only for values that were not already at their reset state.
        if (size == 0) {
            setRange((byte) 0);
            setDistance(-1f);
            setAverageRssi(0f);
        }
    }

    @Override
    public void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);

        ProximityBeacon srcBeacon = (ProximityBeacon)fromBeacon;
        setDistance(srcBeacon.distance);
        setPower(srcBeacon.power);
        // Assigns range directly instead of calling setRange, so timestamp and oldRange come from
        // the source rather than from the current clock.
        if (range != srcBeacon.range) {
            range = srcBeacon.range;
            flags |= 0x40;
        }
        oldRange = srcBeacon.oldRange;
        timestamp = srcBeacon.timestamp;
    }

    public final boolean setRange(byte range) {
        if (this.range != range) {
            // elapsedRealtime counts from boot and is unaffected by wall-clock changes.
            timestamp = SystemClock.elapsedRealtime();
            oldRange = this.range;
            this.range = range;
            flags |= 0x40;
            return true;
        }
        return false;
    }

    public final void setPower(byte power) {
        if (this.power != power) {
            this.power = power;
            flags |= 0x100;
        }
    }

    public final boolean setDistance(float distance) {
        if (this.distance != distance) {
            this.distance = distance;
            flags |= 0x80;
            return true;
        }

        return false;
    }

    @Override
    public final boolean supportsDistance() {
        return true;
    }

    @Override
    public final String getRangeName() {
        return RANGE_NAMES[range];
    }

    @Override
    public final byte getRange() {
        return range;
    }

    @Override
    public final float getDistance() {
        return distance;
    }

    @Override
    public final byte getPower() {
        return power;
    }

    @Override
    public String toString() {
        return String.format("range=%d oldRange=%d mPower=%d dist=%.2f [%s]",
                range, oldRange, power, distance, super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        super.writeToParcel(dest, flags);

        dest.writeByte((byte)(range | (oldRange << 4)));
        dest.writeByte(power);
        dest.writeLong(timestamp);
        dest.writeFloat(distance);
    }

}
