// Stand-in for the Play services geofencing client: keeps the fences, follows the platform LocationManager and sends each PendingIntent its enter/exit events.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<PendingIntent, List<Fence>> FENCES = new LinkedHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static LocationManager manager;
    private static Context appContext;
    private static final LocationListener LISTENER = GeofencingClient::onLocation;

    GeofencingClient(Context context) {
        synchronized (FENCES) {
            appContext = context.getApplicationContext();
            manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Reports success at once, whatever the permissions or state of the location providers, unlike
     * Play services, whose task completes later and can fail.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            for (Geofence geofence : request.geofences) {
                for (List<Fence> fences : FENCES.values()) fences.removeIf(f -> f.requestId.equals(geofence.getRequestId()));
                FENCES.computeIfAbsent(pendingIntent, k -> new ArrayList<>()).add((Fence) geofence);
            }
        }
        MAIN.post(() -> {
            manager.removeUpdates(LISTENER);
            for (String provider : FusedLocationProviderClient.providers(manager)) manager.requestLocationUpdates(provider, 0L, 0f, LISTENER, Looper.getMainLooper());
            Location last = FusedLocationProviderClient.newest(manager);
            if (last != null) onLocation(last);
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            FENCES.remove(pendingIntent);
            if (FENCES.isEmpty()) MAIN.post(() -> manager.removeUpdates(LISTENER));
        }
        return Tasks.forResult(null);
    }

    private static void onLocation(Location location) {
        Map<PendingIntent, ArrayList<String>[]> events = new LinkedHashMap<>();
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        synchronized (FENCES) {
            for (Map.Entry<PendingIntent, List<Fence>> entry : FENCES.entrySet()) {
                @SuppressWarnings("unchecked") ArrayList<String>[] ids = new ArrayList[]{new ArrayList<>(), new ArrayList<>()};
                for (Iterator<Fence> it = entry.getValue().iterator(); it.hasNext(); ) {
                    Fence fence = it.next();
                    // An expired fence is dropped only when the next location arrives; until then
                    // it is still kept and counted in the map.
                    if (now > fence.expiresAt) {
                        it.remove();
                        continue;
                    }
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude, distance);
                    boolean inside = distance[0] <= fence.radius;
                    // A new fence reports only an initial enter, as the default initial trigger does.
                    boolean changed = fence.inside == null ? inside : fence.inside != inside;
                    fence.inside = inside;
                    // Only enter and exit are ever reported here; dwell transitions, which Play
                    // services can send, never arise.
                    int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if (changed && (fence.transitionTypes & transition) != 0) ids[inside ? 0 : 1].add(fence.requestId);
                }
                events.put(entry.getKey(), ids);
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>[]> event : events.entrySet()) {
            for (int i = 0; i < 2; i++) {
                if (event.getValue()[i].isEmpty()) continue;
                Intent intent = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, i == 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, event.getValue()[i])
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    event.getKey().send(appContext, 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    synchronized (FENCES) {
                        FENCES.remove(event.getKey());
                    }
                }
            }
        }
    }
}
