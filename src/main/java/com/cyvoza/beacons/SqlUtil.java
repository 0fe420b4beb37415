/*
 * Keeps all beacons in one SQLite table whose columns are shared by every kind, with each kind
 * putting its own fields in the generic data, bytes, num and time columns. Statements come from a
 * numbered table whose parameter numbers equal the column indexes, so beacon classes bind their
 * fields by the COL_ constants. Kinds with a registered BeaconStore write their own data through
 * statement 0 and the store's extra statements. The other kinds go through UPDATE_ALL, and the
 * store map is filled once in the static initializer.
 */
package com.cyvoza.beacons;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.cyvoza.ext.GenericBeaconStore;
import com.cyvoza.ext.legacy.Store;

import java.util.HashMap;
import java.util.Map;

/**
 * The beacon database "com.cyvoza.beacons": one table, one row per beacon. Every value goes in
 * as a bound parameter.
 * <p>
 * A column's index in a row is also the number of its parameter in the statements below (_id is
 * column 0 and never a parameter, except as the last one of the updates).
 */
public final class SqlUtil {
    static final String DB_NAME = "com.cyvoza.beacons";
    private static final int DB_VERSION = 1;

    static final int COL_ID = 0;
    /** A store's own data (legacy label, config JSON); UID domain or transient title otherwise. */
    static final int COL_DATA = 1;
    static final int COL_KIND = 2;
    /** 0 enabled, 1 paused, 2 stopped. */
    static final int COL_STATE = 3;
    static final int COL_NAME = 4;
    /** URL of URL and legacy beacons. */
    static final int COL_URL = 5;
    static final int COL_UUID = 6;
    static final int COL_MODE = 7;
    static final int COL_TX_POWER = 8;
    static final int COL_FLAGS = 9;
    /** UID, iBeacon proximity UUID, EID identity key or transient key. */
    static final int COL_BYTES = 10;
    /** iBeacon major, EID exponent, TLM refresh interval or transient period exponent. */
    static final int COL_NUM1 = 11;
    /** iBeacon minor. */
    static final int COL_NUM2 = 12;
    /** Transient start time. */
    static final int COL_TIME1 = 13;
    /** Transient time offset. */
    static final int COL_TIME2 = 14;

    /**
     * The order must match the COL_ constants, because cursors from the SELECTs are read by those
     * indexes.
     */
    private static final String COLUMNS = "_id, data, kind, state, name, url, uuid, mode, txpower, flags, "
            + "bytes, num1, num2, time1, time2";

    /**
     * Sorting by _id keeps insertion order, because AUTOINCREMENT ids only grow.
     */
    static final String SELECT_BY_STATE = "SELECT " + COLUMNS + " FROM beacons WHERE state = ? ORDER BY _id";
    /**
     * For example, state 2 lists every beacon that is not stopped.
     */
    static final String SELECT_NOT_STATE = "SELECT " + COLUMNS + " FROM beacons WHERE state != ? ORDER BY _id";
    static final String SELECT_BY_ID = "SELECT " + COLUMNS + " FROM beacons WHERE _id = ?";
    static final String SELECT_BY_UUID = "SELECT " + COLUMNS + " FROM beacons WHERE uuid = ?";

    /** Statement 0 is a store's update of its data; the others are numbered below. */
    static final int INSERT = 1, UPDATE_ALL = 2, UPDATE_COMMON = 3, UPDATE_STATE = 4, DELETE = 5;

    /**
     * Positions must match the statement numbers, so entries cannot be reordered. The updates take
     * the row id as ?15 so that ?1 to ?14 keep the column numbering, while statements 0, 4 and 5
     * use ?1 for the row id.
     */
    private static final String[] STATEMENTS = {
            // 0: a store's data of row ?1
            "UPDATE beacons SET data = ?2 WHERE _id = ?1",
            // 1: a new row
            "INSERT INTO beacons (data, kind, state, name, url, uuid, mode, txpower, flags, bytes, num1, num2, "
                    + "time1, time2) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14)",
            // 2: every column of row ?15, for kinds without a store
            "UPDATE beacons SET data = ?1, kind = ?2, state = ?3, name = ?4, url = ?5, uuid = ?6, mode = ?7, "
                    + "txpower = ?8, flags = ?9, bytes = ?10, num1 = ?11, num2 = ?12, time1 = ?13, time2 = ?14 "
                    + "WHERE _id = ?15",
            // 3: the columns common to all kinds of row ?15; a store updates its own
            "UPDATE beacons SET kind = ?2, state = ?3, name = ?4, uuid = ?6, mode = ?7, txpower = ?8, flags = ?9 "
                    + "WHERE _id = ?15",
            // 4: the state of row ?1
            "UPDATE beacons SET state = ?2 WHERE _id = ?1",
            // 5: row ?1
            "DELETE FROM beacons WHERE _id = ?1",
    };

    /**
     * Stores the beacons of some kinds themselves, by kind.
     */
    public interface BeaconStore {
        /**
         * @return the beacon of the current row, or null if it cannot be read
         */
        Beacon fromCursor(Cursor cursor);

        /**
         * Binds the store's data to parameter 1 of a statement the caller executes.
         */
        void bindStatement(Beacon beacon, SQLiteStatement stmt);

        /**
         * @return extra statement number n, with parameter 1 left for the caller to bind to the
         * row id, or null when there are no more
         */
        SQLiteStatement prepareUpdate(Beacon beacon, SQLiteDatabase db, int n);

        /**
         * Frees the statements it keeps.
         */
        void close();

        /**
         * @return the kind of beacon it stores
         */
        int getKind();
    }

    /**
     * Keyed by kind and written only during static initialization, which the JVM runs once before
     * any use of the class.
     */
    private static final Map<Integer, BeaconStore> stores = new HashMap<>();

    static {
        register(new Store());
        register(new GenericBeaconStore());
    }

    private static void register(BeaconStore store) {
        // A later store with the same kind replaces the earlier one.
        stores.put(store.getKind(), store);
    }

    private SqlUtil() {
    }

    /**
     * Creates the table on creation, on every open and on upgrade; IF NOT EXISTS makes repeated
     * calls harmless, and existing columns are never altered.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // a database renamed from an older version may lack the table
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            createTable(db);
        }

        private static void createTable(SQLiteDatabase db) {
            // data is TEXT while bytes is BLOB, and state, mode, txpower and flags default to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS beacons (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, "
                    + "kind INTEGER NOT NULL, state INTEGER NOT NULL DEFAULT 0, name TEXT, url TEXT, uuid TEXT, "
                    + "mode INTEGER NOT NULL DEFAULT 0, txpower INTEGER NOT NULL DEFAULT 0, "
                    + "flags INTEGER NOT NULL DEFAULT 0, bytes BLOB, num1 INTEGER, num2 INTEGER, time1 INTEGER, "
                    + "time2 INTEGER)");
        }
    }

    static SQLiteDatabase open(Context context) {
        // Makes a new helper per call; getWritableDatabase creates the file if it is missing and
        // runs the callbacks above.
        return new Helper(context).getWritableDatabase();
    }

    /**
     * @return the store of a kind, or null if the beacon classes store it themselves
     */
    static BeaconStore getStore(int kind) {
        // Returns null for every kind without a registered store.
        return stores.get(kind);
    }

    static void closeStores() {
        // The stores stay in the map after being closed.
        for (BeaconStore store : stores.values()) {
            store.close();
        }
    }

    public static long getBeaconId(Cursor cursor) {
        return cursor.getLong(COL_ID);
    }

    /**
     * @return the list view type of the current row (see {@link Beacon#getType()})
     */
    public static int getBeaconType(Cursor cursor) {
        return Beacon.typeOfKind(cursor.getInt(COL_KIND));
    }

    /**
     * @return a new statement of number n (0 is a store's update of its data, parameters ?1 row id
     * and ?2 data)
     */
    public static SQLiteStatement createStatement(SQLiteDatabase db, int n) {
        // Compiles a fresh statement on each call, and the caller owns it; an n outside 0 to 5
        // throws ArrayIndexOutOfBoundsException.
        return db.compileStatement(STATEMENTS[n]);
    }

    public static void bindNullableString(SQLiteStatement statement, int index, String value) {
        // SQLiteStatement.bindString rejects null with IllegalArgumentException, so a null is
        // bound as SQL NULL instead.
        if (null == value) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
