/*
 * Creates and versions the SQLite file places.db, which holds the one places table described by
 * PlacesContract. The schema is at version 1. Any version change drops the table and builds it
 * again, so all stored places are lost.
 */
package com.evrovia.allpointsrewards.core.geofence.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlacesDbHelper extends SQLiteOpenHelper {
    public PlacesDbHelper(Context context) {
        super(context, "places.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of ON CONFLICT REPLACE, inserting an existing place_id deletes the old row and
        // adds the new one. The new row receives a new _ID.
        final String _CREATE_TABLE =
                "CREATE TABLE " + PlacesContract.PlaceColumns.TABLE_NAME + " (" +
                        PlacesContract.PlaceColumns._ID + " INTEGER PRIMARY KEY," +
                        PlacesContract.PlaceColumns.COL_PLACE_ID + " INTEGER UNIQUE NOT NULL, " +
                        PlacesContract.PlaceColumns.COL_PLACE_NAME + " TEXT NOT NULL, " +
                        PlacesContract.PlaceColumns.COL_PLACE_RADIUS + " INTEGER NOT NULL, " +
                        PlacesContract.PlaceColumns.COL_LAT + " REAL NOT NULL, " +
                        PlacesContract.PlaceColumns.COL_LONG + " REAL NOT NULL, " +
                        PlacesContract.PlaceColumns.COL_AT_LOCATION + " REAL NOT NULL, " +

                        // Set PlaceProvider to replace rows which have conflicting Place ID
                        "UNIQUE (" + PlacesContract.PlaceColumns.COL_PLACE_ID + ") ON CONFLICT REPLACE );";

        db.execSQL(_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* Destroy and recreate the table */
        db.execSQL("DROP TABLE IF EXISTS " + PlacesContract.PlaceColumns.TABLE_NAME);
        onCreate(db);

    }
}
