/*
 * Stores ConfigBeacon rows of kind 131072 as the config's JSON in a single string column.
 * prepareUpdate and bindStatement bind that JSON into statements. fromCursor parses it back into a
 * new ConfigBeacon. One update statement is created on first use and reused until close releases
 * it.
 */
package com.cyvoza.ext;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.cyvoza.beacons.SqlUtil;
import com.cyvoza.beacons.Beacon;

import java.io.IOException;

public class GenericBeaconStore implements SqlUtil.BeaconStore {
    private SQLiteStatement statement = null;
    private AndroidJsonFactory serializer = new AndroidJsonFactory();

    /**
     * Returns null if serialization fails. That stores a null column, which fromCursor later reads
     * back as an empty BeaconConfig.
     */
    private String serialize(ConfigBeacon beacon) {
        try {
            return serializer.toString(beacon.config);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final int getKind() {
        return 131072;
    }

    @Override
    public final SQLiteStatement prepareUpdate(Beacon beacon, SQLiteDatabase db, int num) {
        ConfigBeacon configBeacon = (ConfigBeacon) beacon;

        // Only update number 0 exists for this kind, so any other num gets null.
        if (num == 0) {
            // Created once, against the database from the first call, and rebound on every later
            // call.
            if (statement == null)
                statement = SqlUtil.createStatement(db, 0);

            // Parameter 2 here, while bindStatement uses parameter 1. SQLite parameter indexes
            // start at 1.
            SqlUtil.bindNullableString(statement, 2, serialize(configBeacon));
            return statement;
        }
        return null;
    }

    @Override
    public final Beacon fromCursor(Cursor cursor) {
        BeaconConfig config;
        String json = cursor.getString(1);
        if (json != null) {
            try {
                config = (BeaconConfig) serializer.createJsonParser(json).parse(BeaconConfig.class, false);
            } catch (IOException e) {
                // A row whose JSON will not parse gives a null beacon instead of an exception.
                return null;
            }
        } else {
            // An empty config has null data, so createAdvertiser falls back to an empty
            // AdvertiseData.
            config = new BeaconConfig();
        }

        return new ConfigBeacon(config);
    }

    @Override
    public final void bindStatement(Beacon beacon, SQLiteStatement stmt) {
        SqlUtil.bindNullableString(stmt, 1, serialize((ConfigBeacon) beacon));
    }

    @Override
    public final void close() {
        if (statement != null) {
            statement.close();
            // Cleared so that the next prepareUpdate creates a fresh statement.
            statement = null;
        }
    }
}
