/*
 * Exercises the places content provider through a ContentResolver: bulk insert, a query of all
 * rows and of one place id, an update of at_location, and delete. The place helper fills every
 * column with fixed values except the id and name.
 */
package com.evrovia.allpointsrewards.core.geofence.data;

import static com.evrovia.allpointsrewards.core.geofence.data.PlacesContract.PlaceColumns.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The places that the geofence sync stores, through the provider that the manifest registers.
@RunWith(RobolectricTestRunner.class)
public class PlacesProviderTest {

    private static ContentValues place(long id, String name) {
        ContentValues v = new ContentValues();
        v.put(COL_PLACE_ID, id);
        v.put(COL_PLACE_NAME, name);
        v.put(COL_PLACE_RADIUS, 100);
        v.put(COL_LAT, 40.0);
        v.put(COL_LONG, -75.0);
        v.put(COL_AT_LOCATION, 0);
        return v;
    }

    private static int count(Cursor c) {
        // Closes the cursor even when getCount throws, so each cursor passed to count is used up.
        try { return c.getCount(); } finally { c.close(); }
    }

    @Test
    public void syncReplacesByPlaceIdAndMarksAtLocation() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // bulkInsert reports all three rows, but the second row with id 7 replaces the first. The
        // table then holds two rows: 7 named New, and 8.
        assertEquals(3, resolver.bulkInsert(PLACES_CONTENT_URI,
                new ContentValues[]{place(7, "Old"), place(8, "Other"), place(7, "New")}));
        assertEquals(2, count(resolver.query(PLACES_CONTENT_URI, null, null, null, null)));

        // buildPlaceUri(7) addresses a single place by its place id.
        Cursor one = resolver.query(buildPlaceUri(7), null, null, null, null);
        one.moveToFirst();
        assertEquals("New", one.getString(one.getColumnIndexOrThrow(COL_PLACE_NAME)));
        one.close();

        ContentValues at = new ContentValues();
        at.put(COL_AT_LOCATION, 1);
        // The update selects by place id with the argument 8 and reports one changed row.
        assertEquals(1, resolver.update(PLACES_CONTENT_URI, at, COL_PLACE_ID + " = ?", new String[]{"8"}));
        assertEquals(1, count(resolver.query(PLACES_CONTENT_URI, null, COL_AT_LOCATION + " = 1", null, null)));

        // Deleting with no selection removes every row and returns their count, 2.
        assertEquals(2, resolver.delete(PLACES_CONTENT_URI, null, null));
        assertEquals(0, count(resolver.query(PLACES_CONTENT_URI, null, null, null, null)));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void placeZeroIsRejected() {
        // A single-place URI with id 0 is not accepted, and the query throws
        // UnsupportedOperationException.
        RuntimeEnvironment.getApplication().getContentResolver().query(buildPlaceUri(0), null, null, null, null);
    }
}
