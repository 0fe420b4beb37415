/*
 * Turns queued scan events into tracked beacons on the scan looper. Each event's advertising
 * record is walked structure by structure into one reused BeaconData, which gets a frame type
 * code, offsets, transmit power and possibly a short key. That key, combined with the frame type,
 * finds or creates a DistanceEstimator in devices, and the event is added as a sample. Delayed
 * what 2 messages tied to each estimator drive periodic updates, flag broadcasts through the
 * scanner's shared update objects, and removal after five minutes unseen. BluetoothScanner's stop
 * path uses the same looper when it walks devices.
 */
package com.cyvoza.blescan;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.cyvoza.blescan.beacon.NearableFrame;
import com.cyvoza.blescan.beacon.ProximityBeacon;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class ScanResultHandler implements Handler.Callback, DistanceEstimator.Callback {
    private final BluetoothScanner scanner;
    /**
     * Handler for beacon processing on the scan looper.
     */
    Handler handler;
    /**
     * Reused for every event. Fields not reset at the top of handleMessage, such as dataOffset,
     * dataLength and url, keep the previous packet's values unless a branch sets them.
     */
    private final BeaconData parsedData = new BeaconData();

    /**
     * Keyed by Beacon.formatKey(frameType, shortKey); BluetoothScanner also walks it on adapter
     * shutdown.
     */
    Map<String, DistanceEstimator> devices = new HashMap<>();

    public ScanResultHandler(BluetoothScanner scanner, Looper looper) {
        this.scanner = scanner;
        handler = new Handler(looper, this);
    }

    /**
     * Updates the estimator and schedules the next check, or drops the beacon once it
     * has not been seen for too long.
     */
    private void updateDevice(DistanceEstimator estimator, boolean timeout) {
        // Testing hasMessages with the estimator as object keeps one pending check per estimator.
        // A timed-out check clears the flags first, so the onBeacon call at the end broadcasts
        // only if update() sets flags again.
        Beacon beacon = estimator.beacon;
        if (timeout)
            beacon.clearFlags();

        if (estimator.update()) {
            if (!handler.hasMessages(2, estimator))
                handler.sendMessageDelayed(Message.obtain(null, 2, estimator),
                        DistanceEstimator.timeoutMs);
        } else if (SystemClock.elapsedRealtime() - beacon.getLastSeen(true) > 300000L) {
            /* Remove after 5 minutes if not seen */
            scanner.lostBeaconUpdate.beacon = beacon;
            // lostBeaconUpdate is a shared instance, so it is filled and broadcast together on
            // this looper.
            scanner.serviceClients.broadcast(scanner.lostBeaconUpdate);
            devices.remove(beacon.getKey());
        } else if (!handler.hasMessages(2, estimator)) {
            /* Not seen lately: check again until it is seen or the 5 minutes above have passed */
            handler.sendMessageDelayed(Message.obtain(null, 2, estimator),
                    DistanceEstimator.timeoutMs);
        }
        // Runs in every branch, including right after the beacon is removed.
        onBeacon(beacon);
    }

    @Override
    public final void onBeacon(Beacon beacon) {
        // Flags of 0 mean nothing to report, so nothing is sent; the shared beaconUpdate is filled
        // just before broadcasting.
        if (0 != beacon.getFlags()) {
            scanner.beaconUpdate.beacon = beacon;
            scanner.beaconUpdate.flags = beacon.getFlags();
            scanner.serviceClients.broadcast(scanner.beaconUpdate);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                /* New scan result */
                ScanEvent event = (ScanEvent) msg.obj;
                String shortKey = null;
                BeaconData bdata = parsedData;
                byte[] adData = event.scanRecord;

                bdata.address = event.device.getAddress();
                bdata.data = adData;
                bdata.frameType = 0;
                bdata.txPower = 0;
                bdata.flags = 0;
                bdata.manufacturerOffset = 0;
                // Walks AD structures: a length byte, then a type byte and length-1 data bytes.
                // After idx += length, idx points past the structure, the type is at idx-length
                // and the data starts at idx-length+1. For example, 02 01 06 at index 0 gives
                // length 2, idx 3, type adData[1] = 0x01 and flags adData[2] = 0x06.
                for (int idx = 0; idx < adData.length; ) {
                    short length = adData[idx++];
                    // A zero length ends the used part of the packet; length bytes of 0x80 and
                    // above become negative by sign extension and also stop the walk.
                    if (length <= 0)
                        break;
                    idx += length;
                    // A length running past the array stops parsing instead of reading out of
                    // bounds.
                    if (idx > adData.length) {
                        ByteUtils.warn(String.format("Data length outside packet: %s", idx));
                        break;
                    }
                    // Masked so 0xff compares as 255 rather than -1.
                    short type = (short) (adData[idx - length] & 0xff);
                    switch (type) {
                        case 0x01:
                            /* Bluetooth specs flags */
                            if (length >= 2)
                                bdata.flags = adData[idx - length + 1];
                            break;
                        case 0x0a:
                            /* TX power level */
                            if (bdata.txPower == 0 && length >= 2)
                                bdata.txPower = adData[idx - length + 1];
                            break;
                        case 0x16:
                            /* Service data with a 16-bit UUID */
                            if (length < 5)
                                break;
                            // The UUID is little-endian: bytes AA FE give 0xfeaa.
                            int serviceUuid = (adData[idx - length + 1] & 0xff) |
                                    (adData[idx - length + 2] & 0xff) << 8;
                            switch (serviceUuid) {
                                case 0xfeaa:
                                    /* Eddystone frames */
                                    switch (adData[idx - length + 3]) {
                                        case 0x00:
                                            bdata.frameType = 9;
                                            // The byte 3 past the data start minus 41, narrowed
                                            // back to a byte; for example, -20 gives -61.
                                            bdata.txPower = (byte) (adData[idx - length + 4] - 41);
                                            bdata.dataOffset = idx - length + 5;
                                            break;
                                        case 0x10:
                                            if (length < 6)
                                                break;
                                            bdata.frameType = 10;
                                            bdata.txPower = (byte) (adData[idx - length + 4] - 41);
                                            // The URL starts after the power byte and runs to the
                                            // structure's end, length-5 bytes.
                                            bdata.url = BeaconData.decodeUrl(adData, idx - length + 5, length - 5);
                                            break;
                                        // A version other than 0 or 1 keeps the frameType set so
                                        // far, 0 by default.
                                        case 0x20:
                                            /* Telemetry frame, known versions only */
                                            switch (adData[idx - length + 4]) {
                                                case 0:
                                                    bdata.frameType = 7;
                                                    bdata.dataOffset = idx - length + 4;
                                                    break;
                                                case 1:
                                                    bdata.frameType = 8;
                                                    bdata.dataOffset = idx - length + 4;
                                                    break;
                                            }
                                            break;
                                        case 0x30:
                                            bdata.frameType = 11;
                                            bdata.txPower = (byte) (adData[idx - length + 4] - 41);
                                            bdata.dataOffset = idx - length + 5;
                                            break;
                                    }
                                    break;
                                case 0xfed8:
                                    bdata.frameType = 2;
                                    bdata.txPower = (byte) (adData[idx - length + 4] - 41);
                                    bdata.dataOffset = idx - length + 3;
                                    // Cleared here because url is not reset per event;
                                    // UriBeacon.parse reads the whole packet, not just this
                                    // structure.
                                    bdata.url = null;
                                    UriBeacon parsed = UriBeacon.parse(adData);
                                    if (null != parsed) {
                                        if (null != parsed.url)
                                            bdata.url = parsed.url;
                                        ByteUtils.debug();
                                    }
                                    break;
                            }
                            break;
                        case 0xff:
                            /* Manufacturer specific data */
                            if (length < 3)
                                break;
                            // Points at the company ID, which is little-endian: bytes 4C 00 give
                            // 0x004c.
                            bdata.manufacturerOffset = idx - length + 1;
                            int companyId = (adData[bdata.manufacturerOffset] & 0xff) |
                                    (adData[bdata.manufacturerOffset + 1] & 0xff) << 8;
                            switch (companyId) {
                                case 0x004c:
                                    if (length < 5)
                                        break;
                                    // The next two bytes are read big-endian, so 02 15 gives
                                    // 0x0215; appleOffset skips past them.
                                    int appleType = (adData[bdata.manufacturerOffset + 2] & 0xff) << 8 |
                                            adData[bdata.manufacturerOffset + 3] & 0xff;
                                    int appleOffset = bdata.manufacturerOffset + 4;
                                    switch (appleType) {
                                        case 0x0203:
                                            if (length < 11)
                                                break;
                                            bdata.frameType = 4;
                                            bdata.dataOffset = appleOffset;
                                            // The power byte sits 5 bytes into the frame data;
                                            // with length 11 that is idx-1, the structure's last
                                            // byte.
                                            bdata.txPower = bdata.data[appleOffset + 5];
                                            break;
                                        case 0x0c0e:
                                            bdata.frameType = 12;
                                            bdata.dataOffset = appleOffset;
                                            // Counts the bytes from appleOffset to the end of the
                                            // structure.
                                            bdata.dataLength = idx - appleOffset;
                                            break;
                                        case 0xbeac:
                                            // At length 26 the type byte is at idx-26 and
                                            // appleOffset is idx-21, so parseFrame's power read at
                                            // appleOffset+20 lands on idx-1.
                                            if (length >= 26)
                                                shortKey = bdata.parseFrame((short) appleOffset, 3);
                                            break;
                                        case 0x0215:
                                        case 0x0216:
                                            if (length >= 26)
                                                shortKey = bdata.parseFrame((short) appleOffset, 1);
                                            break;
                                    }
                                    break;
                                case 0x0075:
                                    // Counts the bytes after the company ID. The frame is accepted
                                    // only if the sender's address bytes appear at
                                    // manufacturerOffset+7, which ties the payload to the device
                                    // that sent it.
                                    int samsungLength = idx - (bdata.manufacturerOffset + 2);
                                    if (samsungLength >= 11 &&
                                            ByteUtils.matchesAt(bdata.data, bdata.manufacturerOffset + 7,
                                                    ByteUtils.addressToBytes(bdata.address))) {
                                        bdata.frameType = 6;
                                        bdata.dataOffset = bdata.manufacturerOffset + 2;
                                        bdata.dataLength = samsungLength;
                                    }
                                    break;
                                case 0x015d:
                                    int nearableLength = idx - (bdata.manufacturerOffset + 2);
                                    // Needs 20 bytes after the company ID, the first equal to 1.
                                    // That byte is skipped by dataOffset and left out of
                                    // dataLength, and txPower is fixed at -80 because none is read
                                    // from the packet.
                                    if (nearableLength >= 20 && 1 == bdata.data[bdata.manufacturerOffset + 2]) {
                                        bdata.frameType = 5;
                                        bdata.dataOffset = bdata.manufacturerOffset + 3;
                                        bdata.dataLength = nearableLength - 1;
                                        bdata.txPower = -80;
                                        shortKey = NearableFrame.hexSlice(bdata.data, bdata.dataOffset);
                                    } else {
                                        String.format(Locale.US, "Nearable precheck failed, len: %d protocolVersion: %d",
                                                nearableLength, bdata.data[bdata.manufacturerOffset + 2]);
                                        ByteUtils.logTrace();
                                        shortKey = null;
                                    }
                                    break;
                            }
                            break;
                        // ignore:
                        case 0x02:
                        case 0x03:
                        case 0x04:
                        case 0x05:
                        case 0x06:
                        case 0x07:
                        case 0x08:
                        case 0x09:
                            break;
                        default:
                            ByteUtils.logTrace();
                    }
                }

                // Packets that set no short key are tracked by device address. The frame type in
                // the key keeps different frame kinds from one device apart.
                if (shortKey == null)
                    shortKey = Beacon.toKey(bdata.address);
                String key = Beacon.formatKey(bdata.frameType, shortKey);
                DistanceEstimator estimator = devices.get(key);

                bdata.name = event.device.getName();
                boolean isNew = null == estimator;
                if (isNew) {
                    Beacon beacon = BeaconFactory.fromScanRecord(bdata);
                    devices.put(key, estimator = new DistanceEstimator(beacon, this));
                } else
                    estimator.beacon.updateFrom(bdata);

                // The stored sample keeps only timestamp and rssi; the device and record
                // references are dropped first.
                event.device = null;
                event.scanRecord = null;
                estimator.beacon.setLastSeen(event.timestamp);
                // Uses the power from this packet, 0 when none was found.
                if (estimator.beacon.supportsDistance())
                    ((ProximityBeacon) estimator.beacon).setPower(bdata.txPower);
                estimator.samples.add(event);

                if (!isNew) {
                    long reportDiff;
                    // reportDiff is the time left until lastReportMs has passed since
                    // estimator.currentTime. With lastReportMs 1000 and currentTime 400 ms ago it
                    // is 600, so the update is deferred by 600 ms as a what 2 message and runs as
                    // a timed-out check. A lastReportMs of 0 never defers.
                    if (0L == DistanceEstimator.lastReportMs)
                        reportDiff = 0;
                    else
                        reportDiff = DistanceEstimator.lastReportMs - (SystemClock.elapsedRealtime() - estimator.currentTime);

                    if (reportDiff > 0) {
                        // Removing first keeps a single pending check per estimator.
                        handler.removeMessages(2, estimator);
                        handler.sendMessageDelayed(Message.obtain(null, 2, estimator),
                                reportDiff);
                        return true;
                    } else
                        handler.removeMessages(2, estimator);
                }
                updateDevice(estimator, false);

                return true;
            case 2:
                /* Periodic device check */
                updateDevice((DistanceEstimator) msg.obj, true);
                return true;
        }
        return true;
    }
}
