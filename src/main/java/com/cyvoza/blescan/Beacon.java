package com.cyvoza.blescan;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.Formatter;
import java.util.Locale;

/**
 * Base class for beacons found during a scanning session.
 */
public abstract class Beacon implements com.cyvoza.blescan.api.Beacon {
	/**
	 * A static counter used to assign an identifier to each new Beacon instance.
	 */
	private static int idCounter = 0;

	public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
		@Override
		public Beacon createFromParcel(Parcel parcel) {
			return BeaconFactory.fromParcel(parcel);
		}

		@Override
		public Beacon[] newArray(int size) {
			return new Beacon[size];
		}
	};

	/**
	 * Shared StringBuilder used for key formatting.
	 */
	private static final StringBuilder sharedBuilder = new StringBuilder(20);

	/**
	 * Shared formatter used for key formatting.
	 */
	private static final Formatter sharedFormatter = new Formatter(sharedBuilder);

	/**
	 * The beacon address.
	 */
	private String address;

	final int beaconId;

	/**
	 * The beacon average computed RSSI.
	 */
	private float averageRssi;

	/**
	 * The elapsed realtime when this beacon was last seen.
	 */
	private long lastSeen = 0;

	/**
	 * The beacon advertised name.
	 */
	private String name;

	/**
	 * Manufacturer data, without the length and type bytes.
	 */
	protected byte[] data = null;

	/**
	 * The number of recent samples used for averageRssi.
	 */
	private int samples = 0;

	protected int flags = 0;

	public Beacon(BeaconData beaconData) {
		// Ids come from a static counter starting at 1. The Parcel constructor keeps the id it
		// reads instead.
		beaconId = ++idCounter;
		setName(beaconData.name);
		setAddress(beaconData.address);

		// The byte two before manufacturerOffset is the structure length, which counts the type
		// byte, hence the -1. For example, a length byte of 26 gives 25 data bytes, clamped to
		// what the array holds and never below 0. With an offset below 2, data stays null.
		if (2 <= beaconData.manufacturerOffset) {
			// skip 2-bytes length+manufacturer type
			int length = (beaconData.data[beaconData.manufacturerOffset - 2] & 0xff) - 1;
			int available = beaconData.data.length - beaconData.manufacturerOffset;
			length = Math.max(0, Math.min(length, available));
			data = new byte[length];
			System.arraycopy(beaconData.data, beaconData.manufacturerOffset,
					data, 0, data.length);
		}
	}

	/**
	 * Converts an address into a hex key string.
	 *
	 * @param address
	 * 		The MAC address.
	 * @return the key string
	 */
	public static String toKey(String address) {
		return ByteUtils.toHex(ByteUtils.addressToBytes(address), 0, 6);
	}

	/**
	 * Prefixes an identifier-key string with a beacon type.
	 *
	 * @param registeredId
	 * 		A beacon type identifier.
	 * @param shortKey
	 * 		An identifier-key string.
	 * @return the formatted key string
	 */
	public static String formatKey(int registeredId, String shortKey) {
		// Formatter appends to sharedBuilder, so the builder is emptied before each call.
		sharedBuilder.setLength(0);

		return sharedFormatter.format("%d:%s", registeredId, shortKey).toString();
	}

	/**
	 * Fields are read in the order writeToParcel writes them. The leading type byte has already
	 * been consumed by BeaconFactory.fromParcel.
	 */
	public Beacon(Parcel parcel) {
		beaconId = parcel.readInt();
		address = ByteUtils.bytesToAddress(parcel.createByteArray());
		samples = parcel.readInt();
		lastSeen = parcel.readLong();
		averageRssi = parcel.readFloat();
		byte applied = parcel.readByte();
		// Bit 1 marks a name and bit 2 marks data. Fields whose bit is absent stay null.
		if (1 == (applied & 1))
			name = parcel.readString();

		if (2 == (applied & 2))
			data = parcel.createByteArray();
	}

	@Override
	public final int getId() {
		return beaconId;
	}

	@Override
	public final String getAddress() {
		return address;
	}

	@Override
	public final long getLastSeen(boolean sinceBoot) {
		// Converts elapsed realtime to wall-clock time by subtracting the beacon's age. For
		// example, lastSeen 1000 with elapsedRealtime 4000 gives the time 3000 ms ago.
		return sinceBoot ? lastSeen : System.currentTimeMillis() - (SystemClock.elapsedRealtime() - lastSeen);
	}

	@Override
	public final String getName() {
		return name;
	}

	private void setName(String name) {
		// The name flag is set only for a non-null name that differs. A null name never clears the
		// stored one.
		if (null == this.name && name != null || name != null && !name.equals(this.name)) {
			this.name = name;
			flags |= ON_BEACON_NAME;
		}
	}

	@Override
	public final int getSampleCount() {
		return samples;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public final float getAverageRssi() {
		return averageRssi;
	}

	public final int getFlags() {
		return flags;
	}

	@Override
	public final byte[] getManufacturerData() {
		return data;
	}

	@Override
	public final int getManufacturerId() {
		// Reads the first two data bytes little-endian: 0x4C, 0x00 gives 0x004C. Fewer than two
		// bytes give 0.
		return null == data || data.length < 2 ? 0 : (data[0] & 0xff | ((data[1] & 0xff) << 8));
	}

	public final String getKey() {
		return formatKey(getType(), getShortKey());
	}

	public boolean supportsDistance() {
		return false;
	}

	/**
	 * Update flag set when the average RSSI has changed.
	 */
	static final int ON_BEACON_RSSI = 1;

	/**
	 * Update flag set when the sample count has changed.
	 */
	static final int ON_BEACON_SAMPLES = 2;

	/**
	 * Update flag set when the last seen time has been updated.
	 */
	static final int ON_BEACON_TIME = 4;

	/**
	 * Update flag set when the address has changed.
	 */
	static final int ON_BEACON_ADDRESS = 8;

	/**
	 * Update flag set when the Beacon name has changed.
	 */
	static final int ON_BEACON_NAME = 0x10;

	/**
	 * Resets the update flags for this local Beacon instance.
	 */
	public final void clearFlags() {
		flags = 0;
	}

	protected String getShortKey() {
		return toKey(address);
	}

	@Override
	public String getPayloadText() {
		return null;
	}

	public void copyFrom(Beacon beacon) {
		setAddress(beacon.address);

		setAverageRssi(beacon.averageRssi);
		setLastSeen(beacon.lastSeen);
		setSamples(beacon.samples);
		setName(beacon.name);
	}

	public void updateFrom(BeaconData advert) {
		// Flags are cleared first, so afterwards they report only what this advert changed.
		flags = 0;
		setAddress(advert.address);
		setName(advert.name);
	}

	/**
	 * Returns a formatted string containing the values of certain local fields.
	 *
	 * @return The formatted string.
	 */
	@Override
	public String toString() {
		return String.format(Locale.US, "flags=%02x, type=%d, key='%s', data=%s, name='%s', id=%d, address=%s, samples=%d, lastSeen=%d," +
						" averageRssi=%.2f",
				flags, getType(), getKey(), getPayloadText(), name, beaconId, address, samples, lastSeen, averageRssi);
	}

	private void setAddress(String address) {
		// The address must be non-null, since equals is called on it.
		if (!address.equals(this.address)) {
			this.address = address;
			flags |= ON_BEACON_ADDRESS;
		}
	}

	protected final void setAverageRssi(float averageRssi) {
		if (this.averageRssi != averageRssi) {
			this.averageRssi = averageRssi;
			flags |= ON_BEACON_RSSI;
		}
	}

	protected void setSamples(int samples) {
		if (this.samples != samples) {
			this.samples = samples;
			flags |= ON_BEACON_SAMPLES;
		}
	}

	final void setLastSeen(long lastSeen) {
		// Unlike the other setters, the time flag is set even when the value is unchanged.
		this.lastSeen = lastSeen;
		flags |= ON_BEACON_TIME;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written first as a single byte, so only types from -128 to 127 read back as
		// the same key.
		dest.writeByte((byte) getType());
		dest.writeInt(beaconId);
		dest.writeByteArray(ByteUtils.addressToBytes(address));
		dest.writeInt(samples);
		dest.writeLong(lastSeen);
		dest.writeFloat(averageRssi);
		byte applied = 0;
		if (null != name)
			applied |= 1;

		if (null != data)
			applied |= 2;

		dest.writeByte(applied);
		if (null != name)
			dest.writeString(name);

		if (null != data)
			dest.writeByteArray(data);
	}
}
