/*
 * Holds a 13-byte telemetry payload read at dataOffset and decodes big-endian fields from bytes 1
 * to 12. Voltage comes from bytes 1–2, temperature from 3–4, PDU count from 5–8 and uptime from
 * 9–12. updateFrom rewrites the bytes in place and sets 0x20 in flags when they differ. Every
 * getter reads the current array, so values follow the latest update.
 */
package com.cyvoza.blescan.frame;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.cyvoza.blescan.Beacon;
import com.cyvoza.blescan.BeaconData;
import com.cyvoza.blescan.ByteUtils;
import com.cyvoza.blescan.api.frame.HasTelemetry;

import java.util.Arrays;

@SuppressLint("ParcelCreator")
public class TelemetryFrame extends Beacon implements HasTelemetry {
    private byte[] payload;

    public TelemetryFrame(Parcel source) {
        super(source);
        payload = source.createByteArray();
    }

    public TelemetryFrame(BeaconData beacon) {
        super(beacon);
        // If fewer than 13 bytes follow the offset, it stays all zero and every getter returns 0.
        payload = new byte[13];

        if (beacon.data.length - beacon.dataOffset >= payload.length) {
            System.arraycopy(beacon.data, beacon.dataOffset, payload, 0, payload.length);
        }
    }

    @Override
    public final void copyFrom(Beacon fromBeacon) {
        super.copyFrom(fromBeacon);
        final TelemetryFrame source = (TelemetryFrame) fromBeacon;
        if ( !Arrays.equals(payload, source.payload)) {
            payload = source.payload.clone();
        }
    }

    @Override
    public final void updateFrom(BeaconData beacon) {
        super.updateFrom(beacon);

        final int dataOffset = beacon.dataOffset;
        if ( !ByteUtils.matchesAt(beacon.data, dataOffset, payload)) {
            if (beacon.data.length - beacon.dataOffset >= payload.length) {
                System.arraycopy(beacon.data, dataOffset, payload, 0, payload.length);
            }
            flags |= 0x20;
        }
    }

    @Override
    public final int getVoltage() {
        // Unsigned 16-bit value. For example, bytes 0x0B 0xB8 give 3000.
        return ((payload[1] & 0xff) << 8) | (payload[2] & 0xff);
    }

    @Override
    public final long getUptime() {
        // The cast to long keeps a top byte of 0x80 or more positive. For example, 0x80 0 0 0
        // gives 2147483648, not a negative int.
        return ((long) (payload[9] & 0xff) << 24) |
                ((payload[10] & 0xff) << 16) |
                ((payload[11] & 0xff) << 8) |
                (payload[12] & 0xff);
    }

    @Override
    public final String getPayloadText() {
        return ByteUtils.toHex(payload, payload.length);
    }

    @Override
    public final int getType() {
        return 7;
    }

    @Override
    public final float getTemperature() {
        // Byte 3 is not masked, so it sign-extends and the value is signed 8.8 fixed point. For
        // example, 0x17 0x80 gives 6016/256 = 23.5, and 0xFF 0x80 gives -128/256 = -0.5.
        return (payload[3] << 8 | (payload[4] & 0xff)) / 256f;
    }

    @Override
    public final long getPduCount() {
        // Same unsigned 32-bit decode as getUptime, using bytes 5–8.
        return ((long) (payload[5] & 0xff) << 24) |
                ((payload[6] & 0xff) << 16) |
                ((payload[7] & 0xff) << 8) |
                (payload[8] & 0xff);
    }

    @Override
    public String toString() {
        return String.format("voltage='%s' temp='%s', pduCount=%s, uptime=%s, {%s}",
                getVoltage(), getTemperature(), getPduCount(), getUptime(), super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(payload);
    }
}
