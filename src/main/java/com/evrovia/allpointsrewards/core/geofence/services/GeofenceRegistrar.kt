/*
 * Re-registers geofences with the Play services geofencing client from two sources: rows from the
 * places content provider and the one geofence from loadGeofence. Each run removes the previous
 * run's geofences through the PendingIntent stored in placesPendingIntent or masterPendingIntent.
 * It then adds the new set and stores that set's PendingIntent for the next run.
 * addGeofencesRunner runs the work under LOCK, while addGeofences calls it directly.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.evrovia.allpointsrewards.core.geofence.data.PlacesContract
import com.evrovia.allpointsrewards.core.geofence.model.loadGeofence
import com.evrovia.allpointsrewards.core.geofence.model.GeofenceSpec
import com.evrovia.allpointsrewards.functional.conditional.whenTrue

object GeofenceRegistrar {

		/**
		 * These exist only in memory and start as null, so the first run in a process removes
		 * nothing.
		 */
		private var placesPendingIntent: PendingIntent? = null
		private var masterPendingIntent: PendingIntent? = null

		private val LOCK = Object()

		private val PLACES_PROJECTION = arrayOf(
				"places._id",
				"place_id",
				"coord_lat",
				"coord_long",
				"place_radius")

		val addGeofencesRunner: (Context) -> Unit = { context ->
				synchronized(LOCK) {
						addGeofencesInternal(context)
				}
		}

		// Blocking
		fun addGeofences(context: Context) {
				addGeofencesInternal(context)
		}

		@SuppressLint("MissingPermission")
		private fun addGeofencesInternal(context: Context) {
				Log.d("AddGeofencesService", "Geo: addGeofences()")
				// Without fine location permission the run returns before touching the client, so
				// earlier registrations and stored intents stay as they are.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return
				}
				val geofencingClient = LocationServices.getGeofencingClient(context)
				val cursor = context.contentResolver.query(PlacesContract.PlaceColumns.getContentUri(), PLACES_PROJECTION, null, null, null)
				val previousPlacesIntent = placesPendingIntent
				if (previousPlacesIntent != null) {
						geofencingClient.removeGeofences(previousPlacesIntent)
				}
				Log.d("AddGeofencesService", "Geo: addGeofences(); Removed previous places geofences")
				// This branch runs only when the query returned rows; otherwise the cursor is
				// closed and the field is set to null.
				placesPendingIntent = whenTrue((cursor?.count ?: 0) > 0)?.let {
						// Intents with different components give distinct PendingIntents, so
						// request code 0 here and in the master branch do not collide.
						// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and updates
						// its extras.
						val pendingIntent = PendingIntent.getService(context, 0, Intent(context, GeofencePlaceTransitionsIntentService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
						val geofenceRequestBuilder = GeofencingRequest.Builder()
						var i = 0
						// Columns follow PLACES_PROJECTION; at most 99 place geofences are registered
						while (i < 99 && cursor.moveToNext()) {
								// Column 0 is queried but not read; place_id, coord_lat,
								// coord_long and place_radius come from columns 1 to 4. With 150
								// rows, 99 geofences are added and the rest are skipped.
								geofenceRequestBuilder.addGeofence(GeofenceSpec(cursor.getLong(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getFloat(4), Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).toGeofence())
								i++
						}
						cursor.close()
						geofencingClient.addGeofences(geofenceRequestBuilder.build(), pendingIntent)
						Log.d("AddGeofencesService", "Geo: addGeofences(); Added place geofences")
						pendingIntent
				} ?: run { cursor?.close(); null }
				val previousMasterIntent = masterPendingIntent
				if (previousMasterIntent != null) {
						geofencingClient.removeGeofences(previousMasterIntent)
				}
				Log.d("AddGeofencesService", "Geo: addGeofences(); Removed previous master geofence")
				val masterGeofence = loadGeofence(context)
				// A null from loadGeofence leaves masterPendingIntent null and registers no master
				// geofence.
				masterPendingIntent = masterGeofence?.let { geofence ->
						val pendingIntent = PendingIntent.getService(context, 0, Intent(context, GeofenceDBTransitionsIntentService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
						val geofenceRequestBuilder = GeofencingRequest.Builder()
						geofenceRequestBuilder.addGeofence(geofence.toGeofence())
						geofencingClient.addGeofences(geofenceRequestBuilder.build(), pendingIntent)
						Log.d("AddGeofencesService", "Geo: addGeofences(); Added master geofence")
						pendingIntent
				}
		}
}
