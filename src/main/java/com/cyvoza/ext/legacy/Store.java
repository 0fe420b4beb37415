/*
 * Loads legacy beacon rows as UnsupportedBeacon objects so that old stored data still reads back.
 * The write side does nothing: bindStatement and close are empty and prepareUpdate returns null.
 * This store and the beacon it builds report the same kind, 65536.
 */
package com.cyvoza.ext.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cyvoza.beacons.SqlUtil;
import com.cyvoza.beacons.Beacon;

/**
 * Store to maintain backwards compatibility with old beacons.
 */
public class Store implements SqlUtil.BeaconStore {

    @Override
    public final Beacon fromCursor(Cursor cursor) {
        // Columns are read by position, label at index 1 and URL at index 5, so the query's column
        // order must match.
        String label = cursor.getString(1);
        String url = cursor.getString(5);

        return new UnsupportedBeacon(label, url);
    }

    @Override
    public final void bindStatement(Beacon beacon, SQLiteStatement stmt) {
        // do nothing
    }

    @Override
    public final SQLiteStatement prepareUpdate(Beacon beacon, SQLiteDatabase db, int n) {
        // do nothing
        return null;
    }

    @Override
    public final void close() {
        // do nothing
    }

    @Override
    public final int getKind() {
        return 65536;
    }
}
