/*
 * Handles geofence transition intents from Play services location for the database geofence.
 * Events that fail to parse, report an error or come from a mock provider are only logged and
 * ignored. An exit transition schedules a one-off DatabaseSyncJobService sync so the places table
 * is rebuilt around the device's newer location. An entry transition is only logged.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.app.IntentService
import android.content.Intent
import android.util.Log

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.evrovia.riiser.R

class GeofenceDBTransitionsIntentService : IntentService(GeofenceDbTransitionsServiceName.TAG) {
    override fun onHandleIntent(intent: Intent?) {
        Log.d(GeofenceDbTransitionsServiceName.TAG, "Geo: onHandleIntent()")

        // Both a null event and an event with an error fall to the else branch and are only
        // logged.
        GeofencingEvent.fromIntent(intent)
                .let { geoEvent ->
                    if (geoEvent != null && !geoEvent.hasError()) {
                        geoEvent.triggeringLocation.let {
                            /*
                                 * Do not record location data if it is from a mock location provider.
                                 * This will prevent giving someone non-earned points by faking their location.
                                 */
                            if (it.isFromMockProvider) {
                                Log.d(GeofenceDbTransitionsServiceName.TAG, "Geo: onHandleIntent(); isFromMockProvider")
                                // Returning here skips the transition handling entirely, so a
                                // mocked exit never schedules a sync.
                                return
                            }
                        }

                        when (geoEvent.geofenceTransition) {
                            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                                Log.d(GeofenceDbTransitionsServiceName.TAG, "Geo: onHandleIntentDB(); entering Region")
                            }

                            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                                Log.d(GeofenceDbTransitionsServiceName.TAG, "Geo: onHandleIntent(); DB exited Region")

                                // Scheduling again replaces any one-off sync that is still
                                // pending, so repeated exits leave one pending sync.
                                DatabaseSyncJobService.scheduleOneOffSync()
                            }

                            else -> Log.d(GeofenceDbTransitionsServiceName.TAG, "Geo: onHandleIntentDB(); ${getString(R.string.geofence_transition_invalid, geoEvent.geofenceTransition)}")
                        }
                    } else {
                        Log.d(GeofenceDbTransitionsServiceName.TAG, "Geo: onHandleIntent(); Geofence Error")
                    }
                }
    }
}
