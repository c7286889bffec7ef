/*
 * Exposes the places table through Android's ContentResolver, backed by PlacesDbHelper. A static
 * UriMatcher maps .../places to PLACES and .../places/<number> to PLACE. PLACES supports query,
 * insert, bulk insert, update and delete, while PLACE only supports query and getType, and
 * unmatched URIs throw UnsupportedOperationException. Writes call notifyChange on the request URI,
 * though delete and update only do so when rows changed. query registers its cursor on that URI,
 * so observers reload. onCreate must run first, because it creates dbHelper.
 */
package com.evrovia.allpointsrewards.core.geofence.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Serves the single places table under the com.evrovia.riiser authority.
 */
public class PlacesProvider extends ContentProvider {

    /**
     * Created in onCreate and closed in shutdown. Every data method depends on it.
     */
    private PlacesDbHelper dbHelper;

    /**
     * PLACES and PLACE are compile-time constants, so they already hold their values when this
     * initializer runs above them.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    static final int PLACES = 100;
    static final int PLACE = 101;
    /**
     * Used only by queryPlace. Its table is set once in the static block below.
     */
    private static final SQLiteQueryBuilder queryBuilder;
    static {
        queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(PlacesContract.PlaceColumns.TABLE_NAME);
    }

    /**
     * URIs built from {@link PlacesContract#PlaceColumns#PLACES_CONTENT_URI}
     */
    public static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.evrovia.riiser";

        matcher.addURI(authority, PlacesContract.PlaceColumns.TABLE_NAME, PLACES);
        // # matches only numeric segments, so .../places/abc matches nothing.
        matcher.addURI(authority, PlacesContract.PlaceColumns.TABLE_NAME + "/#", PLACE);

        return matcher;
    }

    /**
     * All rows go in one transaction, so they commit together and observers get one notification.
     * A row whose insert returns -1 is left out of the count but does not roll back the rest, e.g.
     * 3 values with one failure returns 2. The notification fires even when nothing was inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int inserted = 0;
        switch (match) {
            case PLACES:
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert(PlacesContract.PlaceColumns.TABLE_NAME, null, value);
                        if (_id != -1) {
                            inserted++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Context context = getContext();
                if (context != null) {
                    context.getContentResolver().notifyChange(uri, null);
                }
                return inserted;

            default:
                // The framework default calls insert once per value, and insert throws for any URI
                // that is not PLACES.
                return super.bulkInsert(uri, values);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        // A selection of "1" still deletes every row but makes SQLite report how many were
        // removed, which a null where clause does not.
        final String _selection = selection == null ? "1" : selection;
        switch (match) {
            case PLACES:
                final int affected =  db.delete(PlacesContract.PlaceColumns.TABLE_NAME, _selection, selectionArgs);
                if (affected != 0) {
                    Context context = getContext();
                    if (context != null) {
                        context.getContentResolver().notifyChange(uri, null);
                    }
                }
                return affected;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case PLACES:
                return PlacesContract.PlaceColumns.CONTENT_TYPE;
            case PLACE:
                return PlacesContract.PlaceColumns.CONTENT_ITEM_TYPE;
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        switch (match) {
            case PLACES:
                /* Try to insert row */
                long _id = db.insert(PlacesContract.PlaceColumns.TABLE_NAME, null, values);
                // insert returns -1 on failure. On success, the returned item URI is built from
                // that row id, which is the _ID column, not place_id.
                if (_id > 0) {
                    Uri newUri = PlacesContract.PlaceColumns.buildPlaceUri(_id);
                    if (getContext() != null) {
                        getContext()
                                .getContentResolver()
                                .notifyChange(uri, null);
                    }
                    return newUri;
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper. The database file is opened lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new PlacesDbHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor retCursor;
        switch (uriMatcher.match(uri)) {
            case PLACES:
                retCursor = dbHelper.getReadableDatabase().query(
                        PlacesContract.PlaceColumns.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case PLACE:
                retCursor = queryPlace(uri, projection, sortOrder);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Context context = getContext();
        if (context != null) {
            // Lets this cursor's observers hear about later notifyChange calls for this URI, such
            // as the one made after an insert on .../places.
            retCursor.setNotificationUri(context.getContentResolver(),uri);
        }
        return retCursor;
    }

    /**
     * Filters on the place_id column, not on _ID. Example: .../places/17 runs WHERE
     * places.place_id = ? with "17" bound as the argument. An id of 0 is rejected before any query
     * runs.
     */
    private Cursor queryPlace(Uri uri, String[] projection, String sortOrder) {
        long id = PlacesContract.PlaceColumns.getPlaceId(uri);
        if (id == 0)  throw new UnsupportedOperationException("Place ID must not be null or 0");
        return queryBuilder.query(dbHelper.getReadableDatabase(),
                projection,
                PlacesContract.PlaceColumns.TABLE_NAME + ".place_id" + " = ? ",
                new String[]{Long.toString(id)},
                null,
                null,
                sortOrder
        );
    }

    /**
     * Only the whole-table URI is accepted, so callers pick rows through selection. Observers are
     * notified only when at least one row changed.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case PLACES:
                /* Try to update row */
                final int affected = db.update(PlacesContract.PlaceColumns.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                if (affected != 0) {
                    Context context = getContext();
                    if (context != null) {
                        context.getContentResolver()
                                .notifyChange(uri, null);
                    }
                }
                return affected;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public void shutdown() {
        // Closes the helper's database before the framework shutdown, which is meant for cleanup
        // in unit tests.
        dbHelper.close();
        super.shutdown();
    }

}
