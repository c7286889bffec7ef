/*
 * Stores and reads back geofence data in the app's default shared preferences, under keys taken
 * from string resources. The places sync status is saved by its enum name, and a GeofenceSpec is
 * saved as JSON text that loadGeofence parses back.
 */
package com.evrovia.allpointsrewards.core.geofence.model

import android.content.Context
import android.support.v7.preference.PreferenceManager
import com.google.gson.JsonSyntaxException
import com.evrovia.allpointsrewards.core.geofence.services.PlacesStatus
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.riiser.R

/*
 * Saves the places sync status to the default preferences.
 */
fun Context.saveStatus(placesStatus: PlacesStatus) = PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putString(getString(R.string.pref_places_status_key), placesStatus.name)
        .apply()

fun Context.saveGeofence(geofence: GeofenceSpec) = PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putString(getString(R.string.pref_db_geofence), geofence.toJson())
        .apply()

/**
 * A missing, empty or blank stored value returns null before any parsing is tried.
 */
fun loadGeofence(context: Context): GeofenceSpec? {
    val jsonText = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.pref_db_geofence), "")
            .nullIfBlank()
            ?: return null

    // Only a JsonSyntaxException is turned into null here; a parsed spec is returned as is.
    return try {
        gsonInstance.fromJson(jsonText, GeofenceSpec::class.java)
    } catch (e: JsonSyntaxException) {
        // The stored value is not valid JSON
        null
    }
}
