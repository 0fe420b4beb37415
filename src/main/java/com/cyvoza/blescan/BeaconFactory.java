/*
 * Builds Beacon subclasses by frame type, either from a parsed advertisement (BeaconData) or from
 * a Parcel. The static block registers each type once, looking up a BeaconData constructor and a
 * Parcel constructor by reflection into two maps keyed by the same type number. fromParcel reads
 * the leading type byte that Beacon.writeToParcel writes first, then hands the rest of the parcel
 * to the matching constructor. fromScanRecord keys on the data's frameType. Any type with no entry
 * falls back to RawFrame.
 */
package com.cyvoza.blescan;

import android.os.Parcel;

import com.cyvoza.blescan.beacon.IBeaconFrame;
import com.cyvoza.blescan.beacon.MacFrame;
import com.cyvoza.blescan.beacon.NamespaceFrame;
import com.cyvoza.blescan.beacon.NearableFrame;
import com.cyvoza.blescan.beacon.RawFrame;
import com.cyvoza.blescan.beacon.SamsungFrame;
import com.cyvoza.blescan.beacon.SingleByteFrame;
import com.cyvoza.blescan.beacon.UriFlagsFrame;
import com.cyvoza.blescan.frame.DataFrame;
import com.cyvoza.blescan.frame.EidFrame;
import com.cyvoza.blescan.frame.ExtendedFrame;
import com.cyvoza.blescan.frame.TelemetryFrame;
import com.cyvoza.blescan.frame.UidFrame;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

final class BeaconFactory {
	private static Map<Integer, Constructor<? extends Beacon>> advertConstructors = new HashMap<>(10);

	private static Map<Integer, Constructor<? extends Beacon>> parcelConstructors = new HashMap<>(10);

	static Beacon fromParcel(Parcel parcel) {
		byte type = parcel.readByte();
		Constructor<? extends Beacon> cons = parcelConstructors.get((int) type);
		// The type byte is already consumed here, so a registered Parcel constructor starts
		// reading at the beacon id; RawFrame receives the type separately.
		return cons != null ? newBeacon(cons, parcel) : new RawFrame(parcel, type);
	}

	static Beacon fromScanRecord(BeaconData rawData) {
		Constructor<? extends Beacon> constructor = advertConstructors.get(rawData.frameType);
		return constructor != null ? newBeacon(constructor, rawData) : new RawFrame(rawData);
	}

	static {
		BeaconFactory.register(1, IBeaconFrame.class);
		BeaconFactory.register(2, UriFlagsFrame.class);
		BeaconFactory.register(3, SingleByteFrame.class);
		BeaconFactory.register(4, NamespaceFrame.class);
		BeaconFactory.register(5, NearableFrame.class);
		BeaconFactory.register(6, SamsungFrame.class);
		BeaconFactory.register(7, TelemetryFrame.class);
		BeaconFactory.register(8, DataFrame.class);
		BeaconFactory.register(9, UidFrame.class);
		BeaconFactory.register(11, EidFrame.class);
		BeaconFactory.register(10, ExtendedFrame.class);
		BeaconFactory.register(12, MacFrame.class);
	}

	private static Beacon newBeacon(Constructor<? extends Beacon> constructor, Object ... args) {
		try {
			// Any reflective failure, including an exception thrown inside the constructor, yields
			// null here, so both factory methods can return null.
			return constructor.newInstance(args);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static void register(int type, Class<? extends Beacon> clazz) {
		try {
			// If the BeaconData constructor is missing, getConstructor throws before either put,
			// so the type lands in neither map.
			advertConstructors.put(type, clazz.getConstructor(BeaconData.class));
			parcelConstructors.put(type, clazz.getConstructor(Parcel.class));
		} catch (NoSuchMethodException e) {
			// should not happen
		}
	}
}
