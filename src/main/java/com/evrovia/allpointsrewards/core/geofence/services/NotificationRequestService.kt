/*
 * Sends a location-triggered notification request to a remote service and honours a back-off set
 * by the server. requestNotification packs its arguments into intent extras and starts the service
 * only for a logged-in user. onHandleIntent unpacks them on the IntentService worker thread and
 * calls sendNotification, which skips the POST while the stored drop-until time lies in the
 * future. A parsed response with DebounceSeconds moves that time forward; network or parse
 * failures leave it unchanged.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.preference.PreferenceManager
import android.util.Log
import com.google.gson.JsonSyntaxException
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.model.NotificationResponse
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.allpointsrewards.view.logMessage
import com.evrovia.allpointsrewards.view.postRequest
import com.evrovia.allpointsrewards.view.toJson
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.riiser.R
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.RequestBody

class NotificationRequestService : IntentService(NotificationRequestService::class.java.simpleName) {

	override fun onHandleIntent(intent: Intent?) {
		// A null intent or any other action is ignored without logging.
		when {
			intent == null -> {
			}
			intent.action != action_sendNotification -> {
			}
			else -> {
				val loginId = intent.getStringExtra(extra_loginId)
				// Missing numeric extras fall back to 0, while a missing app version makes the !!
				// below throw.
				val placeId = intent.getIntExtra(extra_placeId, 0)
				val lat = intent.getDoubleExtra(extra_latitude, 0.0)
				val lng = intent.getDoubleExtra(extra_longitude, 0.0)
				val appRetailerId = intent.getStringExtra(extra_appRetailerId)
				val appVersion = intent.getStringExtra(extra_AppVersion)!!
				sendNotification(
					loginId,
					placeId,
					lat,
					lng,
					appRetailerId,
					appVersion,
					intent.getStringExtra(extra_deviceToken)
				)
			}
		}
	}

	private fun sendNotification(
		loginId: String?,
		placeId: Int,
		lat: Double,
		lng: Double,
		appRetailerId: String?,
		appVersion: String,
		deviceToken: String?
	) {
		Log.d(NotificationRequestServiceName.TAG, "Geo: sendNotification()")

		val app = PreferenceManager.getDefaultSharedPreferences(
			this
		)
		// This is the time in epoch milliseconds before which requests are dropped; the 0 default
		// lets the first request through.
		val dropUntil = app.getLong(
			getString(R.string.pref_drop_send_notification_until), 0L
		)
		if (System.currentTimeMillis() < dropUntil) {
			Log.d(NotificationRequestServiceName.TAG, "Geo: sendNotification(); debounced")
			return
		}

		val requestUri = Uri.parse("https://api.loyalty-service.example/")
			.buildUpon()
			.appendPath("ComponentsService.svc")
			.appendPath("SendNotification")
			.build()
		// The map is serialised by toJson, and null login, retailer or token values are handed to
		// it as they are.
		val requestBody = RequestBody.create(
			MediaType.get("application/json; charset=utf-8"),
			mapOf(
				"AuthKey" to "YOUR_AUTH_KEY",
				"LoginId" to loginId,
				"PlaceId" to placeId,
				"Latitude" to lat,
				"Longitude" to lng,
				"AppRetailerId" to appRetailerId,
				"OSType" to getString(R.string.OS),
				"AppVersion" to appVersion,
				"DeviceToken" to deviceToken
			).toJson()
		)
		// postRequest blocks this worker thread. Its Left carries a Throwable and its Right
		// carries the response body.
		val requestResponse = postRequest(requestUri, requestBody)
		when (requestResponse) {
			is Left -> {
				val e = requestResponse.left
				Log.d(NotificationRequestServiceName.TAG, "Geo: sendNotification(); error occurred")
				// A failed request only prints the trace, so the debounce time stays as it was and
				// the next entry tries again.
				e.printStackTrace()
			}
			is Right -> {
				val body = requestResponse.right
				try {
					gsonInstance.fromJson(body, NotificationResponse::class.java)
				} catch (e: JsonSyntaxException) {
					e.printStackTrace()
					logMessage("uri: {$requestUri} requestBody: {$requestBody} body: {$body}")
					logException(e)
					// Returning null skips the debounce update after the request and body have
					// been logged.
					null
				}?.let {
					// Example: DebounceSeconds 600 stores now + 600000 ms, so entries in the next
					// ten minutes send nothing.
					it.DebounceSeconds?.let {
						val secondsToMilliseconds: (Long) -> Long = { seconds -> TimeUnit.SECONDS.toMillis(seconds) }
						app.edit()
							.putLong(
								getString(R.string.pref_drop_send_notification_until),
								System.currentTimeMillis() + secondsToMilliseconds(it.toLong())
							)
							.apply()
						Log.d(NotificationRequestServiceName.TAG, "Geo: sendNotification(); set debounce to ${it.toLong()} seconds")
					}
				}
			}
		}
	}

	companion object {

		private const val action_sendNotification = "com.evrovia.allpointsrewards.core.geofence.services.action.sendNotification"

		private const val extra_loginId = "com.evrovia.allpointsrewards.core.geofence.services.extra.loginId"
		private const val extra_placeId = "com.evrovia.allpointsrewards.core.geofence.services.extra.placeId"
		private const val extra_latitude = "com.evrovia.allpointsrewards.core.geofence.services.extra.latitude"
		private const val extra_longitude = "com.evrovia.allpointsrewards.core.geofence.services.extra.longitude"
		private const val extra_appRetailerId = "com.evrovia.allpointsrewards.core.geofence.services.extra.appRetailerId"
		private const val extra_AppVersion = "com.evrovia.allpointsrewards.core.geofence.services.extra.AppVersion"
		private const val extra_deviceToken = "com.evrovia.allpointsrewards.core.geofence.services.extra.deviceToken"

		fun requestNotification(context: Context, loginId: String?, placeId: Int, lat: Double, lng: Double, appRetailerId: String?, appVersion: String, deviceToken: String?) {
			// When no one is logged in, nothing is started and no intent reaches onHandleIntent.
			if (AppPreferences.isLoggedIn(context)) {
				context.startService(
					Intent(context, NotificationRequestService::class.java)
						.setAction(action_sendNotification)
						.putExtra(extra_loginId, loginId)
						.putExtra(extra_placeId, placeId)
						.putExtra(extra_latitude, lat)
						.putExtra(extra_longitude, lng)
						.putExtra(extra_appRetailerId, appRetailerId)
						.putExtra(extra_AppVersion, appVersion)
						.putExtra(extra_deviceToken, deviceToken)
				)
			}
		}
	}
}
