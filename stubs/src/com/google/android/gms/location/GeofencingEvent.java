// Stand-in for Play services GeofencingEvent: reads back the transition that GeofencingClient put on the PendingIntent's Intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        location = intent.getParcelableExtra(EXTRA_LOCATION);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        // Each id becomes a new geofence carrying only that id and this event's transition, while
        // the Play services event returns the full geofences that were registered.
        if (ids != null) for (String id : ids) geofences.add(new Fence(id, transition, 0, 0, 0, Long.MAX_VALUE));
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
