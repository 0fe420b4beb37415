/*
 * Turns url into an Eddystone-URL frame each time one is requested. encodeUrl picks the scheme
 * code, replaces known domain endings with one-byte expansion codes and copies the remaining
 * printable ASCII characters. getFrame places the result after the frame type and ranging power,
 * and a URL that cannot be encoded gives a frame with no URL bytes. The Editor stages a URL
 * change, and only url is stored, in the url column.
 */
package com.cyvoza.beacons;

import android.bluetooth.le.AdvertiseSettings;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvoza.beacons.model.EddystoneBeacon;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL beacon: frame 0x10, tx power, URL scheme code, encoded URL.
 */
public class UrlBeacon extends EddystoneBeacon {
    /** Same tables as the scanner's BeaconData.decodeUrl, in the same order. */
    private static final String[] URL_PREFIXES = {
            "http://www.", "https://www.", "http://", "https://"
    };
    /**
     * The index is the expansion code, and the loop takes the first match, so ".com/" (0) wins
     * over ".com" (7) whenever a slash follows.
     */
    private static final String[] URL_SUFFIXES = {
            ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"
    };

    /** The advertised URL; null or "" advertises a frame without URL. */
    public String url;

    public UrlBeacon(String url) {
        this(url, null);
    }

    public UrlBeacon(String url, String name) {
        this(url, AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, name);
    }

    public UrlBeacon(String url, int advertiseMode, int txPowerLevel, String name) {
        super(advertiseMode, txPowerLevel, name);
        this.url = url;
    }

    public class Editor extends Beacon.Editor {
        private String newUrl;
        /**
         * Lets setUrl(null) clear the URL.
         */
        private boolean urlSet;

        public Editor setUrl(String url) {
            newUrl = url;
            urlSet = true;
            return this;
        }

        @Override
        protected void onApply() {
            if (urlSet) {
                url = newUrl;
            }
        }
    }

    @Override
    public Editor edit() {
        return new Editor();
    }

    /**
     * Encodes a URL the way BeaconData.decodeUrl decodes it: the scheme code, then each character,
     * with the expansion codes 0 to 13 for the domain endings.
     *
     * @return the scheme code and the encoded rest; an empty array for ""; null if the URL has
     * no known scheme or a character that cannot be sent (outside 0x21 to 0x7e)
     */
    public static byte[] encodeUrl(String url) {
        // url must not be null; the empty string yields no scheme byte at all.
        if (0 == url.length()) {
            return new byte[0];
        }

        int scheme = -1;
        for (int i = 0; i < URL_PREFIXES.length; i++) {
            if (url.startsWith(URL_PREFIXES[i])) {
                scheme = i;
                break;
            }
        }
        if (scheme < 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);

        int pos = URL_PREFIXES[scheme].length();
        next:
        while (pos < url.length()) {
            for (int code = 0; code < URL_SUFFIXES.length; code++) {
                // Endings are matched at every position, including inside the path.
                if (url.startsWith(URL_SUFFIXES[code], pos)) {
                    out.write(code);
                    pos += URL_SUFFIXES[code].length();
                    continue next;
                }
            }
            char c = url.charAt(pos++);
            // A space, a control character or any non-ASCII character makes the whole URL
            // unencodable.
            if (c <= 0x20 || c >= 0x7f) {
                return null;
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    @Override
    public byte[] getFrame() {
        // A null, empty or unencodable URL gives the 2-byte frame with only type and power.
        byte[] encoded = null == url ? new byte[0] : encodeUrl(url);
        if (null == encoded) {
            encoded = new byte[0];
        }
        byte[] frame = new byte[2 + encoded.length];
        frame[0] = 0x10;
        frame[1] = getRangingPower(txPowerLevel);
        System.arraycopy(encoded, 0, frame, 2, encoded.length);
        return frame;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    protected void bindColumns(SQLiteStatement statement) {
        SqlUtil.bindNullableString(statement, SqlUtil.COL_URL, url);
    }

    @Override
    protected void readColumns(Cursor cursor) {
        url = cursor.getString(SqlUtil.COL_URL);
    }
}
