/*
 * Follows geofencing end to end. After login and a granted location permission, the places near
 * the device are synced into the places provider, which places() reads back as place id to
 * at_location. Moving into a place's fence flags that place and produces a recorded
 * SendNotification response. Moving far outside the master fence replaces the stored places with
 * those around the new location.
 */
package com.evrovia.allpointsrewards.core.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import com.evrovia.allpointsrewards.AppTest;
import com.evrovia.allpointsrewards.core.Traffic;
import com.evrovia.allpointsrewards.core.geofence.data.PlacesContract;
import com.evrovia.allpointsrewards.core.geofence.model.GeofencePrefsKt;
import com.evrovia.allpointsrewards.core.geofence.model.GeofenceSpec;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GeofencingTest extends AppTest {
    /** Stored places: place id to at_location. */
    private static Map<Long, Integer> places() {
        // A TreeMap keeps ids in ascending order, so toString gives stable text such as {101=0,
        // 102=0}.
        Map<Long, Integer> m = new TreeMap<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PlacesContract.PlaceColumns.PLACES_CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) m.put(c.getLong(c.getColumnIndex("place_id")), c.getInt(c.getColumnIndex("at_location")));
        }
        return m;
    }

    @Test
    public void grantSyncsPlacesAndEnteringAFenceAsksForANotificationAndLeavingTheMasterResyncs() throws Exception {
        // Created before launch so the geofence calls made later go through the recording client.
        Traffic traffic = new Traffic();
        device.launch();
        for (String a : new String[]{"tap Next", "tap Next", "tap Get Started", "tap Log In", "type input_email jane.doe@example.com",
                "type input_password Passw0rd!", "tap sign_in_button", "location 41.8950 -87.6250", "tap Check In", "allow", "wait 3"}) device.act(a);
        Context app = RuntimeEnvironment.getApplication();
        // All four places near the first location are stored, and none is marked as entered yet.
        assertEquals("{101=0, 102=0, 103=0, 104=0}", places().toString());
        GeofenceSpec master = GeofencePrefsKt.loadGeofence(app);
        // The master fence is centred on the location set before the grant, within 1e-6 degrees.
        assertEquals(41.8950, master.getLatitude(), 1e-6);

        device.act("location 41.8853 -87.6167");
        device.act("wait 2");
        // At the Lakeshore coordinates, place 101 is marked as entered with at_location 1.
        assertEquals(1, (int) places().get(101L));
        // The first recorded SendNotification response must mention DebounceSeconds.
        assertTrue(traffic.to("SendNotification").get(0).contains("DebounceSeconds"));
        // Back leaves the screen on top, so the dashboard's notification list can show the
        // geofence entry.
        device.act("back");
        device.act("wait 2");
        assertTrue(device.texts().contains("[notificationTitleTV] You are near Evrovia Fuel Lakeshore"));

        device.act("location 39.8011 -89.6437");
        device.act("wait 3");
        // Leaving the master fence resyncs around the new location. This drops the four old places
        // and stores only 105, already marked as entered.
        assertEquals("{105=1}", places().toString());
    }
}
