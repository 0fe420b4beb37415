/*
 * Owns the beacon database and the in-memory list of enabled beacons, and is the path by which a
 * Beacon changes state. Each operation writes the row, then updates the list, then tells
 * BleService if it runs, then broadcasts an ACTION_BEACONS change. initialize must run first,
 * since the database methods use db and startService uses context. Methods that touch the list or
 * the database lock the class, so calls from Beacon and BleService are serialized.
 */
package com.cyvoza.beacons;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The beacons of this device: the enabled ones (stored state 0 or 1) are kept in memory and
 * advertised by {@link BleService}; the stopped ones (state 2) stay in the database only.
 * <p>
 * Changes are announced on ACTION_BEACONS: type 1 a beacon was stored or edited, type 3 a beacon
 * changed state or was deleted.
 */
public final class BeaconManager {
    private static Context context = null;
    private static SQLiteDatabase db = null;
    /**
     * Holds the enabled and paused beacons. Stopped beacons are not here; they are read afresh
     * from the database on demand, so each lookup returns a new instance for them.
     */
    private static final List<Beacon> beacons = new ArrayList<>();

    private BeaconManager() {
    }

    /** @return the application context, null before initialize */
    public static Context getContext() {
        return context;
    }

    /**
     * Opens the database and loads the enabled beacons; starts BleService if one of them is
     * active. Later calls in the same application do nothing.
     */
    public static synchronized void initialize(Context context) {
        final Context application = context.getApplicationContext();
        // Compared by identity: the application context is one object for the whole process, so
        // repeat calls from activities or the service return here.
        if (application == BeaconManager.context) {
            return;
        }
        if (null != BeaconManager.context) {
            // a new Application object in this process (as under tests): forget the old one's
            SqlUtil.closeStores();
            db.close();
            beacons.clear();
            BleService.forget();
        }
        BeaconManager.context = application;
        db = SqlUtil.open(application);

        boolean active = false;
        // Loads every row whose state is not 2, so paused beacons are listed as well as enabled
        // ones.
        Cursor cursor = db.rawQuery(SqlUtil.SELECT_NOT_STATE, new String[]{"2"});
        try {
            while (cursor.moveToNext()) {
                Beacon beacon = Beacon.fromCursor(cursor);
                if (null != beacon) {
                    beacons.add(beacon);
                    // Only a beacon in state 0 needs the service; a list of paused beacons alone
                    // leaves it stopped.
                    active |= 0 == beacon.state;
                }
            }
        } finally {
            cursor.close();
        }

        if (active) {
            startService();
        }
    }

    /**
     * @return a copy of the list of enabled beacons, paused ones included; empty before
     * initialize
     */
    public static synchronized List<Beacon> getBeacons() {
        // Returns a copy, so callers can iterate while start or delete change the list.
        return new ArrayList<>(beacons);
    }

    /**
     * @return the enabled beacon of that row id, else a new instance read from the database (a
     * stopped beacon), else null
     */
    public static synchronized Beacon findById(long id) {
        for (Beacon beacon : beacons) {
            if (beacon.id == id) {
                return beacon;
            }
        }
        // A stopped beacon found here is a new instance each time. It joins the list only when
        // start() puts it there, replacing any listed instance with the same id.
        return query(SqlUtil.SELECT_BY_ID, String.valueOf(id));
    }

    /**
     * @return the beacon of that identity, looked up as findById does, or null
     */
    public static synchronized Beacon findByUuid(UUID uuid) {
        if (null == uuid) {
            return null;
        }
        for (Beacon beacon : beacons) {
            if (uuid.equals(beacon.uuid)) {
                return beacon;
            }
        }
        return query(SqlUtil.SELECT_BY_UUID, uuid.toString());
    }

    private static Beacon query(String sql, String arg) {
        Cursor cursor = db.rawQuery(sql, new String[]{arg});
        try {
            // Only the first matching row is read, and no matching row gives null.
            return cursor.moveToFirst() ? Beacon.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the stopped beacons, for SqlUtil.getBeaconId, SqlUtil.getBeaconType and
     * Beacon.fromCursor; the caller closes it
     */
    public static synchronized Cursor getInactiveBeacons() {
        return db.rawQuery(SqlUtil.SELECT_BY_STATE, new String[]{"2"});
    }

    /**
     * Pauses every enabled beacon and stops BleService, its notification and its alarm.
     */
    public static synchronized void shutdown() {
        for (Beacon beacon : beacons) {
            if (0 == beacon.state) {
                // Saved as paused rather than stopped, so the next initialize lists these beacons
                // again but does not start the service.
                beacon.state = 1;
                saveState(beacon);
            }
        }
        if (null != BleService.instance) {
            BleService.instance.stopAll();
        }
        if (null != context) {
            context.stopService(new Intent(context, BleService.class));
            SqlUtil.closeStores();
        }
        // Announced even when no beacon was enabled.
        announce(3);
    }

    /* ---- used by Beacon and BleService ---- */

    static synchronized void start(Beacon beacon) {
        beacon.state = 0;
        // id 0 marks a beacon that was never stored: insert assigns the row id and type 1 is
        // announced. A stored beacon only gets its state column rewritten, and type 3 is
        // announced.
        if (0 == beacon.id) {
            insert(beacon);
            announce(1);
        } else {
            saveState(beacon);
            announce(3);
        }
        // contains tests by equals. replace then swaps out any other instance of the same row and
        // ends its run.
        if (!beacons.contains(beacon)) {
            replace(beacon);
        }
        // With the service alive the run begins at once. startRun resets the run state, so
        // starting a beacon that already runs restarts it.
        if (null != BleService.instance) {
            BleService.instance.startRun(beacon);
        }
        // also when it runs: a service that is stopping starts again and takes the beacon
        startService();
    }

    static synchronized void create(Beacon beacon) {
        // Stored as stopped, so it is neither listed nor advertised; insert sets its id.
        beacon.state = 2;
        insert(beacon);
        announce(1);
    }

    static synchronized void setState(Beacon beacon, int state, boolean save) {
        // State 0 without save only sets the field. The beacon is not listed, stored or advertised
        // until a later start.
        if (0 == state) {
            beacon.state = 0;
            if (save) {
                start(beacon);
            }
            return;
        }

        beacon.state = state;
        // Paused beacons (1) stay in the list so they still show as enabled; stopped ones (2)
        // leave it.
        if (2 == state) {
            remove(beacon);
        }
        stopRun(beacon);
        // Set here as well because stopRun resets activeState only for a beacon that was running.
        beacon.activeState = 0;
        if (save) {
            saveState(beacon);
            announce(3);
        }
    }

    /**
     * Saves a beacon after an edit, and restarts its advertiser if it runs.
     */
    static synchronized void update(Beacon beacon) {
        // An unsaved beacon (id 0) has no row, but its run is still restarted and the change is
        // announced.
        if (0 != beacon.id) {
            final SqlUtil.BeaconStore store = SqlUtil.getStore(beacon.getKind());
            SQLiteStatement statement = SqlUtil.createStatement(db,
                    null != store ? SqlUtil.UPDATE_COMMON : SqlUtil.UPDATE_ALL);
            bindBeacon(beacon, statement, null == store);
            // The row id is bound to parameter 15 of both update statements.
            statement.bindLong(15, beacon.id);
            statement.executeUpdateDelete();
            statement.close();
            if (null != store) {
                updateStore(store, beacon);
            }
        }
        if (null != BleService.instance) {
            BleService.instance.restart(beacon);
        }
        announce(1);
    }

    static synchronized void delete(Beacon beacon) {
        // The beacon leaves the list first, then its advertising stops, then its row is deleted.
        remove(beacon);
        stopRun(beacon);
        SQLiteStatement statement = SqlUtil.createStatement(db, SqlUtil.DELETE);
        statement.bindLong(1, beacon.id);
        statement.executeUpdateDelete();
        statement.close();
        announce(3);
    }

    /**
     * Sends ACTION_BEACONS locally.
     */
    public static void broadcast(Intent intent) {
        if (null != context) {
            // Before initialize the context is null, so nothing is sent.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Sends ACTION_BEACONS of a type without extras.
     */
    static void announce(int type) {
        broadcast(new Intent(BleService.ACTION_BEACONS).putExtra("type", type));
    }

    private static void startService() {
        // Calling startService on a service that already runs only delivers another
        // onStartCommand, which begins the beacons that do not run yet.
        context.startService(new Intent(context, BleService.class));
    }

    /** Ends the beacon's run on BleService, if the service runs. */
    private static void stopRun(Beacon beacon) {
        if (null != BleService.instance) {
            BleService.instance.stopRun(beacon);
        }
    }

    /** Puts the beacon in the list, in place of another instance of the same row. */
    private static void replace(Beacon beacon) {
        for (int i = 0; i < beacons.size(); i++) {
            if (beacons.get(i).id == beacon.id) {
                // The displaced instance is taken out of BleService's runs, so no advertiser is
                // left running for an instance that is no longer listed.
                stopRun(beacons.set(i, beacon));
                return;
            }
        }
        beacons.add(beacon);
    }

    /** Takes the beacon, or the instance of the same row, out of the list. */
    private static void remove(Beacon beacon) {
        for (int i = 0; i < beacons.size(); i++) {
            Beacon listed = beacons.get(i);
            // Matching by identity finds the passed instance itself. Matching by id catches a
            // second instance of the same row, such as one read by findById.
            if (listed == beacon || listed.id == beacon.id) {
                beacons.remove(i);
                // Callers stop the instance they passed in, so remove stops only another instance
                // it finds here.
                if (listed != beacon) {
                    stopRun(listed);
                }
                return;
            }
        }
    }

    private static void insert(Beacon beacon) {
        SQLiteStatement statement = SqlUtil.createStatement(db, SqlUtil.INSERT);
        SqlUtil.BeaconStore store = SqlUtil.getStore(beacon.getKind());
        bindBeacon(beacon, statement, null == store);
        if (null != store) {
            store.bindStatement(beacon, statement);
        }
        // executeInsert returns the new row id, and from then on a non-zero id marks the beacon as
        // stored.
        beacon.id = statement.executeInsert();
        statement.close();
    }

    private static void updateStore(SqlUtil.BeaconStore store, Beacon beacon) {
        SQLiteStatement statement;
        // The store prepares statements numbered 0, 1, and so on, until it returns null; each
        // statement takes the row id as parameter 1.
        for (int n = 0; null != (statement = store.prepareUpdate(beacon, db, n)); n++) {
            statement.bindLong(1, beacon.id);
            statement.executeUpdateDelete();
        }
    }

    private static void saveState(Beacon beacon) {
        // Only the state column changes: the id goes to parameter 1 and the state to parameter 2.
        SQLiteStatement statement = SqlUtil.createStatement(db, SqlUtil.UPDATE_STATE);
        statement.bindLong(1, beacon.id);
        statement.bindLong(2, beacon.state);
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * Binds the columns common to all kinds and, if own is set, the beacon's own ones.
     */
    private static void bindBeacon(Beacon beacon, SQLiteStatement statement, boolean own) {
        statement.bindLong(SqlUtil.COL_KIND, beacon.getKind());
        statement.bindLong(SqlUtil.COL_STATE, beacon.state);
        SqlUtil.bindNullableString(statement, SqlUtil.COL_NAME, beacon.name);
        statement.bindString(SqlUtil.COL_UUID, beacon.uuid.toString());
        statement.bindLong(SqlUtil.COL_MODE, beacon.advertiseMode);
        statement.bindLong(SqlUtil.COL_TX_POWER, beacon.txPowerLevel);
        statement.bindLong(SqlUtil.COL_FLAGS, beacon.flags);
        if (own) {
            // Kinds without a store bind their own columns into the same statement; kinds with a
            // store bind theirs separately.
            beacon.bindColumns(statement);
        }
    }
}
