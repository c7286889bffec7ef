// Stand-in for the Play services settings client: checks the platform providers, else fails with a resolution to the location settings screen.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean any = gps || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest locationRequest : request.requests) {
            if (!(locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : any)) {
                Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Resolving this opens the system location settings screen, not the in-app dialog
                // that Play services shows.
                return Tasks.forException(new ResolvableApiException(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE)));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
