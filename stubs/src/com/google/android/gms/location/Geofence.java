// Stand-in for Play services Geofence: a circular region with the transitions to report.
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        /**
         * Builds with no checks, unlike the library, whose build() throws IllegalArgumentException
         * when the request id, transition types, circular region or expiration duration was never
         * set. Here the expiration defaults to NEVER_EXPIRE.
         */
        public Geofence build() {
            long expiresAt = expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expirationDuration;
            return new Fence(requestId, transitionTypes, latitude, longitude, radius, expiresAt);
        }
    }
}

final class Fence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expiresAt;
    Boolean inside;

    Fence(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expiresAt) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiresAt = expiresAt;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
