// Stand-in for the Play services fused location client: hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> LISTENERS = Collections.synchronizedMap(new HashMap<>());
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The active providers (every one but the passive provider). */
    static List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>(manager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    static Location newest(LocationManager manager) {
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    private boolean available() {
        for (String provider : providers(manager)) if (manager.isProviderEnabled(provider)) return true;
        return false;
    }

    public Task<Location> getLastLocation() {
        try {
            // Takes the newest fix by time over all providers, passive included, or null when none
            // has one. The library gives the fused provider's fix instead.
            return Tasks.forResult(newest(manager));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.myLooper();
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(available()));
            }

            @Override public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(available()));
            }
        };
        try {
            removeLocationUpdates(callback);
            // Only the request's interval is passed on, with no minimum distance, so the request's
            // other settings have no effect here, unlike the fused provider.
            for (String provider : providers(manager)) manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, target);
            LISTENERS.put(callback, listener);
        } catch (RuntimeException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        boolean available = available();
        new Handler(target).post(() -> callback.onLocationAvailability(new LocationAvailability(available)));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
