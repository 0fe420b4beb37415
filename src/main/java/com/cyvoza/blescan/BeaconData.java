/*
 * Holds the fields parsed from one advertising packet: the raw bytes, a frame type code, offsets
 * into the bytes, address, flags, name and transmit power. The scan parser overwrites them for
 * each packet. It also decodes compressed URLs and fills the key fields of 26-byte manufacturer
 * frames.
 */
package com.cyvoza.blescan;

import com.cyvoza.blescan.beacon.IBeaconFrame;

public class BeaconData {
    private static final String[] URL_PREFIXES = {
            "http://www.", "https://www.", "http://", "https://"
    };
    private static final String[] URL_SUFFIXES = {
            ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"
    };

    public byte[] data = null;
    public int frameType;
    String address = null;
    byte flags = 0;
    String name = null;

    public int dataOffset = 0;
    int manufacturerOffset = 0;

    public int dataLength = 0;
    public String url = null;
    byte txPower;

    public static String decodeUrl(final byte[] data, int offset, int length) {
        if (null != data) {
            if (offset + length > data.length)
                return null;
            int idx = offset + 1;
            byte b = data[offset];
            if (b >= URL_PREFIXES.length || b < 0)
                return null;
            StringBuilder sb = new StringBuilder(URL_PREFIXES[b]);
            while (--length > 0) {
                b = data[idx++];
                if (b < 0 || 127 == b)
                    return null;
                if (b <= 0x20) { /* 0 to printable char */
                    if (b >= URL_SUFFIXES.length)
                        return null;
                    sb.append(URL_SUFFIXES[b]);
                } else
                    sb.append((char) b);
            }

            return sb.toString();
        }
        return null;
    }

    /**
     * Reads txPower 20 bytes past startOffset and returns the key built by IBeaconFrame.hexSlice
     * from startOffset.
     */
    final String parseFrame(short startOffset, int frameType) {
        this.frameType = frameType;
        dataOffset = startOffset;
        txPower = data[startOffset + 20];

        return IBeaconFrame.hexSlice(data, startOffset);
    }
}
