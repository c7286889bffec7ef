/*
 * Handles geofence transition intents. It drops events that carry an error, that come from a mock
 * location, or whose transition is neither enter nor exit. For each triggering geofence it parses
 * the request id as a place id and writes that place's at_location flag through the places content
 * provider. On entry it also asks NotificationRequestService to send a request with the triggering
 * coordinates. Any failure is caught at the end and reported, unless it is an IOException.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.app.IntentService
import android.content.ContentValues
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.evrovia.allpointsrewards.core.geofence.data.PlacesContract
import com.evrovia.allpointsrewards.model.getPushNotificationToken
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getLoggedInUserKey
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.riiser.R
import java.io.IOException

class GeofencePlaceTransitionsIntentService : IntentService(GeofencePlaceTransitionsServiceName.TAG) {

	companion object {
		private val projection = arrayOf(
			"places._id",
			"place_name"
		)
	}

	override fun onHandleIntent(intent: Intent?) {
		Log.d(GeofencePlaceTransitionsServiceName.TAG, "Geo: onHandleIntent()")

		try {
			val geofencingEvent = GeofencingEvent.fromIntent(intent)
			if (geofencingEvent == null || geofencingEvent.hasError()) {
				Log.d(GeofencePlaceTransitionsServiceName.TAG, "Geo: onHandleIntent(); Geofence Error")
				return
			}

			val geofenceTransition = geofencingEvent.geofenceTransition
			val triggerLocation = geofencingEvent.triggeringLocation

			// Events whose triggering location came from a mock provider are ignored, so neither
			// the flag nor a notification request is written for them.
			if (triggerLocation.isFromMockProvider) {
				Log.d(GeofencePlaceTransitionsServiceName.TAG, "Geo: onHandleIntent(); isFromMockProvider")
				return
			}

			if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
				geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
				val error = getString(
					R.string.geofence_transition_invalid,
					geofenceTransition
				)
				Log.d(GeofencePlaceTransitionsServiceName.TAG, "Geo: onHandleIntent(); $error")
				return
			}

			for (triggeringGeofence in geofencingEvent.triggeringGeofences) {
				val placeIdString = triggeringGeofence.requestId
				// The request id must be a decimal place id. A non-numeric id throws
				// NumberFormatException, which skips any remaining geofences and is reported by
				// the catch below.
				val placeId = Integer.parseInt(placeIdString)

				val transitionString = transitionText(geofenceTransition, placeIdString)
				// Enter writes true and exit writes false, so the flag mirrors the last transition
				// seen for that place.
				updateAtLocation(
					placeId,
					geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
				)
				if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
					Log.d(GeofencePlaceTransitionsServiceName.TAG, "Geo: onHandleIntent(); sendNotificationRequest($placeId, $triggerLocation)")
					// The user key falls back to the device id. requestNotification still starts
					// nothing unless AppPreferences reports a login.
					NotificationRequestService.requestNotification(
						this,
						getLoggedInUserKey() ?: deviceIdOf(this),
						placeId,
						triggerLocation.latitude,
						triggerLocation.longitude,
						getRetailerName(),
						"5.8.12",
						getPushNotificationToken()
					)
				}
				Log.d(GeofencePlaceTransitionsServiceName.TAG, "Geo: onHandleIntent(); $transitionString")
			}
		} catch (t: Throwable) {
			// An IOException is swallowed without reporting; every other Throwable goes to
			// logException.
			if (t !is IOException) {
				logException(t)
			}
		}
	}

	private fun updateAtLocation(placeId: Int, atLocation: Boolean) {
		val resolver = contentResolver
		val uri = PlacesContract.PlaceColumns.PLACES_CONTENT_URI
		val values = ContentValues()
		values.put("at_location", atLocation)
		resolver.update(uri, values, "place_id = ?", arrayOf(Integer.toString(placeId)))
	}

	private fun transitionText(transitionType: Int, placeId: String): String {
		return when (transitionType) {
			Geofence.GEOFENCE_TRANSITION_ENTER -> "$placeId Entered"
			Geofence.GEOFENCE_TRANSITION_EXIT -> "$placeId Exited"
			else -> ""
		}
	}
}
