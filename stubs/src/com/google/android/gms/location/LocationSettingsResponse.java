// Stand-in for Play services LocationSettingsResponse: the answer that the settings are met.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
