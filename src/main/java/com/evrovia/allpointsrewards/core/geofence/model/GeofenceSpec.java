/*
 * Holds the unchanging values for one geofence and turns them into a Play services Geofence.
 * toGeofence writes the numeric request id as its decimal string, e.g. 42 becomes "42". It builds
 * a circular region of radius metres around the latitude and longitude.
 */
package com.evrovia.allpointsrewards.core.geofence.model;

import com.google.android.gms.location.Geofence;

public class GeofenceSpec {
    private final long requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    /**
     * Milliseconds until the geofence expires, or Geofence.NEVER_EXPIRE.
     */
    private final long expirationDuration;
    /**
     * Bit flags from Geofence such as GEOFENCE_TRANSITION_ENTER, which can be combined with |.
     */
    private final int transitionTypes;

    public GeofenceSpec(long requestId, double latitude, double longitude, float radius, long expirationDuration, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(Long.toString(requestId))
                .setTransitionTypes(transitionTypes)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }
}
