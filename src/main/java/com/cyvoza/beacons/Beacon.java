/*
 * Models one advertisable beacon: its common settings, its stored and displayed states, and the
 * per-run state and advertiser that BleService uses. The lifecycle calls (start, create, toggle,
 * setState, delete) and Editor.apply all forward to BeaconManager, which keeps the database and
 * the enabled list in step and drives BleService. fromCursor turns a row back into a beacon: a
 * kind's store builds it, or a subclass instance reads its own columns, and then the common
 * columns are read. Subclasses supply the kind and a fresh Advertiser for each run.
 */
package com.cyvoza.beacons;

import android.bluetooth.le.AdvertiseSettings;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;

import com.cyvoza.beacons.ble.Advertiser;

import java.util.UUID;

/**
 * A beacon of this device: stored in the database, listed, and advertised by {@link BleService}.
 * <p>
 * Three states are kept apart: {@link #setState} takes the stored state (0 enabled, 1 paused,
 * 2 stopped), {@link #activeState} is what the enabled list shows (0 paused, 1 on, 2 Bluetooth
 * off) and {@link Advertiser#status} is what the radio reports (1 while advertising).
 */
public abstract class Beacon {
    /** Row id in the database; 0 until the beacon is stored. */
    public long id;
    /** In-memory identity, stored with the row. This is not the iBeacon proximity UUID. */
    public UUID uuid = UUID.randomUUID();
    /** One of AdvertiseSettings.ADVERTISE_MODE_*, 0 to 2, also the spinner position. */
    public int advertiseMode;
    /** One of AdvertiseSettings.ADVERTISE_TX_POWER_*, 0 to 3, also the spinner position. */
    public int txPowerLevel;
    /** What the enabled list shows: 0 paused, 1 on, 2 Bluetooth off. */
    public int activeState;
    /** The advertiser of the current run, or null before the first start. */
    public Advertiser advertiser;

    /** Stored state: 0 enabled, 1 paused, 2 stopped. */
    int state;
    /**
     * May be null; it is stored through bindNullableString, so a null name is kept as NULL.
     */
    protected String name;
    protected byte flags;
    /** Per-run state, made by createState() at the first start and reset at every start. */
    protected BeaconState beaconState;

    /**
     * Used by subclasses that take only flags: mode and power start at the platform's balanced and
     * medium constants, and the name starts as null.
     */
    protected Beacon(byte flags) {
        this(AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, null, flags);
    }

    protected Beacon(int advertiseMode, int txPowerLevel, String name, byte flags) {
        this.advertiseMode = advertiseMode;
        this.txPowerLevel = txPowerLevel;
        this.name = name;
        this.flags = flags;
    }

    /**
     * State of one advertising run; reset when the beacon starts (not when its payload is only
     * refreshed).
     */
    public class BeaconState {
        /** SystemClock.elapsedRealtime() at the start of the run. */
        public long startTime;

        public BeaconState() {
        }

        public void reset() {
            startTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Changes several values at once: the setters only collect them, apply() writes them to the
     * beacon, saves it and restarts its advertiser if it is running.
     */
    public class Editor {
        /**
         * Boxed so that null means the setter was not called, and apply() then leaves the field as
         * it is.
         */
        private Integer mode, txPower;
        private String newName;
        /**
         * A separate flag because null is a valid name, so newName alone cannot tell an unset name
         * from a cleared one.
         */
        private boolean nameSet;

        public Editor setAdvertiseMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Editor setAdvertiseTxPowerLevel(int txPowerLevel) {
            this.txPower = txPowerLevel;
            return this;
        }

        public Editor setName(String name) {
            newName = name;
            nameSet = true;
            return this;
        }

        /** Subclass editors write their own values here. */
        protected void onApply() {
        }

        public void apply() {
            if (null != mode) {
                advertiseMode = mode;
            }
            if (null != txPower) {
                txPowerLevel = txPower;
            }
            if (nameSet) {
                name = newName;
            }
            // Subclass values are written before the save, so BeaconManager.update stores them and
            // advertises them too.
            onApply();
            BeaconManager.update(Beacon.this);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The stored kind: UID 1, iBeacon 2, URL 3, EID 4, TLM 5, legacy 65536, transient 65537,
     * config 131072.
     */
    public abstract int getKind();

    /**
     * The list view type: URL 1, UID 2, iBeacon 3, EID 4, TLM 5; other kinds are their own type.
     */
    public int getType() {
        // Example: an iBeacon has kind 2 and list type 3, while a legacy beacon keeps 65536 as
        // both.
        return typeOfKind(getKind());
    }

    /**
     * Only kinds 1, 2 and 3 are renumbered; EID (4) and TLM (5) already match their type.
     */
    static int typeOfKind(int kind) {
        switch (kind) {
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 1;
            default:
                return kind;
        }
    }

    /**
     * @return epoch milliseconds at which the advertised payload must be refreshed, or 0 if it
     * never changes
     */
    public long getScheduledRefreshTime() {
        // A base beacon never changes its payload, so BleService sets no alarm for it and skips it
        // on an alarm refresh.
        return 0;
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * Stores the beacon if it is new, enables it and starts advertising it.
     */
    public void start() {
        BeaconManager.start(this);
    }

    /**
     * Stores a new beacon without advertising it, so it appears under Stopped.
     */
    public void create() {
        BeaconManager.create(this);
    }

    /**
     * A stopped or paused beacon starts again; an enabled one is stopped.
     */
    public void toggle() {
        // setState(2, true) moves an enabled beacon to the stopped list and saves it. Any other
        // state goes through start(), which also stores a beacon whose id is still 0.
        if (0 == state) {
            setState(2, true);
        } else {
            start();
        }
    }

    public void delete() {
        BeaconManager.delete(this);
    }

    /**
     * @param state 1 pauses (the beacon stays listed as enabled), 2 stops (it moves to the
     *              stopped list), 0 enables it again
     * @param save  whether the new state is written to the database and announced
     */
    public void setState(int state, boolean save) {
        BeaconManager.setState(this, state, save);
    }

    /**
     * Makes a new beacon from the current row; kinds with a store are read by it.
     *
     * @return the beacon, or null if the row's kind is unknown or its store could not read it
     */
    public static Beacon fromCursor(Cursor cursor) {
        // Every row carries its kind. A kind with a registered store is built entirely by that
        // store; any other kind gets an instance of its class and readColumns fills its own
        // fields.
        final int kind = cursor.getInt(SqlUtil.COL_KIND);
        final SqlUtil.BeaconStore store = SqlUtil.getStore(kind);
        final Beacon beacon;

        if (null != store) {
            beacon = store.fromCursor(cursor);
        } else {
            switch (kind) {
                case 1:
                    beacon = new UidBeacon(null, null);
                    break;
                case 2:
                    beacon = new IBeacon(new byte[16], 0, 0, null);
                    break;
                case 3:
                    beacon = new UrlBeacon(null, null);
                    break;
                case 4:
                    beacon = new EidBeacon(new byte[16], 0, 0, 0, null);
                    break;
                case 5:
                    beacon = new DeviceTlmBeacon(null);
                    break;
                case 65537:
                    // For BeaconItem, readColumns replaces every one of these arguments (title,
                    // key, exponent, start time, offset) and recomputes duration.
                    beacon = new BeaconItem(null, new byte[16], 0, 0, 0);
                    break;
                default:
                    beacon = null;
                    break;
            }
            if (null != beacon) {
                beacon.readColumns(cursor);
            }
        }

        // The common columns are read last on both paths, so they win over anything the store or a
        // constructor set. For example, the stored name replaces the title that was passed to
        // BeaconItem's constructor.
        if (null != beacon) {
            beacon.id = cursor.getLong(SqlUtil.COL_ID);
            beacon.state = cursor.getInt(SqlUtil.COL_STATE);
            beacon.name = cursor.getString(SqlUtil.COL_NAME);
            final String uuid = cursor.getString(SqlUtil.COL_UUID);
            // A row without a uuid keeps the random identity made at construction.
            if (null != uuid) {
                beacon.uuid = UUID.fromString(uuid);
            }
            beacon.advertiseMode = cursor.getInt(SqlUtil.COL_MODE);
            beacon.txPowerLevel = cursor.getInt(SqlUtil.COL_TX_POWER);
            // Flags are stored as an integer and cut back to a byte here. bindBeacon writes the
            // byte sign-extended, so -1 is stored as -1 and read back as (byte) -1.
            beacon.flags = (byte) cursor.getInt(SqlUtil.COL_FLAGS);
        }
        return beacon;
    }

    /**
     * Binds the columns of a kind without store (data, url, bytes, num1, num2, time1, time2) to
     * the parameters of the same numbers. Unbound ones are stored as NULL.
     */
    protected void bindColumns(SQLiteStatement statement) {
    }

    /**
     * Reads what {@link #bindColumns} wrote.
     */
    protected void readColumns(Cursor cursor) {
    }

    /**
     * Builds the advertiser of one run. Called by BleService each time the beacon (re)starts.
     */
    public abstract Advertiser createAdvertiser(BleService service);

    public void startAdvertising(BleService service) {
        // The default hands the beacon back to BleService.startBeacon, which builds a new
        // advertiser through createAdvertiser.
        service.startBeacon(this);
    }

    public boolean isConnectable() {
        return false;
    }

    /**
     * BleService calls this once per beacon instance; a subclass can return a subclass of
     * BeaconState to keep more per-run values.
     */
    public BeaconState createState() {
        return new BeaconState();
    }
}
