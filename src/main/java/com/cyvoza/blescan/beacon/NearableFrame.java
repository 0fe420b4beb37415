/*
 * Decodes a sensor-style payload copied from the frame at construction and refreshed in place by
 * updateFrom, which raises 0x20 when the bytes differ. Every getter decodes from fixed indices: 10
 * to 11 for temperature, 11 to 12 for battery and the motion bit, 13 to 15 for acceleration, 16 to
 * 17 for motion durations and 18 for transmit power. toString calls all of these getters, so the
 * payload must reach at least index 18. Range and distance come from ProximityBeacon.
 */
package com.cyvoza.blescan.beacon;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.beacon.NearableBeacon;

@SuppressLint("ParcelCreator")
public class NearableFrame extends ProximityBeacon implements NearableBeacon {
    private byte[] payload = null;

    /**
     * Indexed by the top two bits of a duration byte. Index 4 is reached only through the week
     * rule in formatDuration.
     */
    private static final String[] UNIT_SUFFIXES = { "s", "m", "h", "d", "w" };
    /**
     * getTxPower indexes this table with level-1, so level must stay between 1 and 8.
     */
    private static final int[] TX_POWER_LEVELS = {
            -30,
            -20,
            -16,
            -12,
            -8,
            -4,
            0,
            4
    };

    public NearableFrame(Parcel in) {
        super(in);
        payload = in.createByteArray();
    }

    public NearableFrame(BeaconData frame){
        super(frame);

        // The length is fixed by the first frame, and updateFrom later copies exactly this many
        // bytes.
        payload = new byte[frame.dataLength];
        System.arraycopy(frame.data, frame.dataOffset, payload, 0, payload.length);
    }

    public static String hexSlice(byte[] array, int start) {
        // Returns 8 bytes as hex starting at start, the same span getShortKey takes from index 0.
        return ByteUtils.toHex(array, start, 8);
    }

    // low 6 bits hold the value, top 2 bits the unit (values >= 32 in the last unit mean weeks)
    private static String formatDuration(byte encoded) {
        // Example: 0x45 gives val 5 and scale 1, so "5m". 0xC5 gives "5d". 0xE5 gives val 37 and
        // scale 3, which rolls over to scale 4 and val 5, so "5w".
        int val = encoded & 0x3f;
        int scale = (encoded & 0xff) >>> 6;
        if (scale == 3 && val >= 32) {
            scale = 4;
            val -= 32;
        }

        return String.format("%d%s", val, UNIT_SUFFIXES[scale]);
    }

    @Override
    public final void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);

        // Clones unconditionally, unlike the sibling frames, which clone only when the contents
        // differ.
        payload = ((NearableFrame)fromBeacon).payload.clone();
    }

    @Override
    public final void updateFrom(BeaconData frame) {
        super.updateFrom(frame);

        int offset = frame.dataOffset;
        if (!ByteUtils.matchesAt(frame.data, offset, payload)) {
            System.arraycopy(frame.data, offset, payload, 0, payload.length);
            flags |= 0x20;
        }
    }

    @Override
    public final String getNearableId() {
        return ByteUtils.toHex(payload, 8);
    }

    @Override
    protected final String getShortKey() {
        return ByteUtils.toHex(payload, 0, 8);
    }

    @Override
    public final int getAccelX() {
        // A signed byte scaled by 1000/64, with integer division truncating toward zero: 64 gives
        // 1000, -32 gives -500, and 1 gives 15.
        return payload[13] * 1000 / 64;
    }

    @Override
    public final int getAccelY() {
        return payload[14] * 1000 / 64;
    }

    @Override
    public final String getPayloadText() {
        // Prints five bytes from index 8, then byte 18 as two hex digits.
        return String.format("0-4: %s 10: %02x", ByteUtils.toHex(payload, 8, 5, ' '), payload[18]);
    }

    @Override
    public final String getCurrentMotionDuration() {
        return formatDuration(payload[16]);
    }

    @Override
    public final String getPreviousMotionDuration() {
        return formatDuration(payload[17]);
    }

    @Override
    public final int getType() {
        return 5;
    }

    @Override
    public final int getAccelZ() {
        return payload[15] * 1000 / 64;
    }

    @Override
    public final int getBatteryLevel() {
        double battery;
        // Bit 7 of byte 12 forces the value to 0, which makes the method return 3.
        if ((payload[12] & 0x80) != 0) {
            battery = 0;
        } else {
            // Reads bytes 11 (low) and 12 (high) as a little-endian value, shifts right by 4 and
            // keeps 10 bits, then scales to the 0 to 3.6 range rounded to three decimals. Example:
            // byte 12 = 0x3F and byte 11 = 0xF0 give 0x3FF0, shifted to 1023, which scales to 3.6
            // and returns 2.
            battery = (((payload[12] & 0xFF) << 8) + (payload[11] & 0xFF)) >>> 4 & 0x3FF;
            battery = Math.round((battery * 3.5999999999999996 / 1023d) * 1000) / 1000d;
        }

        // Thresholds: 2.95 and above returns 2, 2.7 and above returns 1, anything else above 0
        // returns 0, and exactly 0 returns 3.
        if (battery >= 2.95)
            return 2;
        else if (battery >= 2.7)
            return 1;
        else if (battery > 0)
            return 0;

        return 3;
    }

    @Override
    public final boolean isMoving() {
        // Bit 6 of byte 12, the same byte whose bit 7 blanks the battery reading.
        return (payload[12] & 0x40) == 0x40;
    }

    @Override
    public final int getTxPower() {
        int level;
        // Uses the low nibble of byte 18. Values 6 and 8 to 15 fall to the default level 4, which
        // gives -12. Example: nibble 3 maps to level 7, which reads TX_POWER_LEVELS[6] = 0.
        switch (payload[18] & 0x0f) {
            case 0:
                level = 1;
                break;
            case 1:
                level = 2;
                break;
            case 2:
                level = 3;
                break;
            case 3:
                level = 7;
                break;
            case 4:
                level = 5;
                break;
            case 5:
                level = 6;
                break;
            case 7:
                level = 8;
                break;
            default:
                level = 4;
        }

        return TX_POWER_LEVELS[level-1];
    }

    @Override
    public final float getTemperature() {
        // Takes 12 bits, little-endian, from bytes 11 and 10, then shifts them left by 4 so bit 15
        // becomes the sign. Example: 0x190 becomes 0x1900, and 6400/256 = 25.0. For a negative
        // reading, 0xFF0 becomes 0xFF00, and (0x7F00 - 32768)/256 = -1.0.
        int raw = ((((payload[11] & 0xFF) << 8) + (payload[10] & 0xFF)) & 0xFFF) << 4;
        double res;
        // ceil for positive values and floor for negative values, applied after scaling by 1000,
        // round away from zero to three decimals.
        if ((raw & 0x00008000) == 0)
            // positive
            res = Math.ceil(((double)(raw & 0xffff) / 256d) * 1000);
        else
            // negative
            res = Math.floor(((double)((raw & 0x00007FFF) - 32768) / 256d) * 1000);

        return (float)(res/1000d);
    }

    @Override
    public String toString() {
        return String.format("nearable=%s temp=%s crtMD=%s prevMD=%s acc=[%s, %s, %s] %s",
                getNearableId(), getTemperature(),
                getCurrentMotionDuration(), getPreviousMotionDuration(), getAccelX(), getAccelY(), getAccelZ(),
                super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(payload);
    }
}
