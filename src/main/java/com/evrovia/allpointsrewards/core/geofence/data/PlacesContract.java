/*
 * Defines the content URIs, table and column names and MIME types that PlacesDbHelper uses for the
 * schema and PlacesProvider uses for matching and getType. The authority here must equal the one
 * registered in PlacesProvider's UriMatcher.
 */
package com.evrovia.allpointsrewards.core.geofence.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class PlacesContract {

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://com.evrovia.riiser");

    public static final class PlaceColumns implements BaseColumns {

        /** Table name */
        static final String TABLE_NAME = "places";

        public static final Uri PLACES_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /** Place ID */
        public static final String COL_PLACE_ID = "place_id";

        /** Place Name */
        public static final String COL_PLACE_NAME = "place_name";

        /** Place radius */
        public static final String COL_PLACE_RADIUS = "place_radius";

        /** Latitude */
        public static final String COL_LAT = "coord_lat";

        /* Longitude */
        public static final String COL_LONG = "coord_long";

        /* Whether the user is at the location */
        public static final String COL_AT_LOCATION = "at_location";

        /** MIME type for lists of places */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.evrovia.riiser/" + PlaceColumns.TABLE_NAME;

        /** MIME type for individual places */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.evrovia.riiser/" + PlaceColumns.TABLE_NAME;

        public static Uri getContentUri() {
            return PLACES_CONTENT_URI;
        }

        public static long getPlaceId(Uri uri) {
            return  Long.parseLong(uri.getPathSegments().get(1));

        }

        public static Uri buildPlaceUri(long id) {
            return ContentUris.withAppendedId(PLACES_CONTENT_URI, id);
        }
    }
}
