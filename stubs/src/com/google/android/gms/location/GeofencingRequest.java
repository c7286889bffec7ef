// Stand-in for Play services GeofencingRequest: the geofences to register together.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        /**
         * An empty list is accepted here, unlike Play services, which throws when no geofence has
         * been added.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(geofences);
        }
    }
}
