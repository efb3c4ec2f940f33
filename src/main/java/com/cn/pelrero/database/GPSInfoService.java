/*
 * Stores rides as rows of text columns through a private SQLiteOpenHelper. insert adds one row and
 * findAll reads every row back into GPSInfo objects in column order. Each call opens the database
 * and closes the helper before it returns, so no connection is held between calls.
 */
package com.cn.pelrero.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The ride store, one table in the app's SQLite database. */
public class GPSInfoService {
    private final DBOpenHelper helper;

    public GPSInfoService(Context context) {
        helper = new DBOpenHelper(context);
    }

    public void insert(GPSInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Bound arguments store each field, such as the JSON track, exactly as given, with no
        // quoting needed.
        db.execSQL("INSERT INTO gpsinfo (location, timeInterval, distance, time, topSpeed, avgSpeed)"
                        + " VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{info.location, info.timeInterval, info.distance, info.time, info.topSpeed,
                        info.avgSpeed});
        helper.close();
    }

    /** Every stored ride, newest first. */
    public List<GPSInfo> findAll() {
        List<GPSInfo> list = new ArrayList<>();
        // AUTOINCREMENT ids grow with each insert, so descending id puts the latest insert first;
        // columns are read by position in the order of this SELECT.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT location, timeInterval, distance,"
                + " time, topSpeed, avgSpeed FROM gpsinfo ORDER BY id DESC", null);
        // An empty table gives an empty list.
        while (cursor.moveToNext()) {
            list.add(new GPSInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5)));
        }
        cursor.close();
        helper.close();
        return list;
    }

    private static class DBOpenHelper extends SQLiteOpenHelper {
        DBOpenHelper(Context context) {
            // Version 1: onCreate runs only when gps.db does not exist yet; with no later version,
            // onUpgrade has nothing to do.
            super(context, "gps.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE gpsinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, location TEXT,"
                    + " timeInterval TEXT, distance TEXT, time TEXT, topSpeed TEXT, avgSpeed TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
