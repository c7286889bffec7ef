/*
 * Makes location usable from an Activity in three steps: Play services availability, the fine
 * location permission with an optional rationale dialog, and the high-accuracy location settings
 * check. Each step is a Maybe that succeeds to go on, completes empty when the user declines, or
 * errors. Steps that wait on the user park their emitter in a set, which the Activity's forwarded
 * onActivityResult and onRequestPermissionsResult then signal and clear. Only the first waiting
 * subscriber starts the UI, always with request code 1232.
 */
package com.evrovia.allpointsrewards.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.evrovia.allpointsrewards.core.geofence.services.GeofencingJobService
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.Some
import com.evrovia.riiser.R
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function

class LocationAccessRequester(

		val activity: Activity) {

		/**
		 * These hold emitters waiting on a settings resolution, the rationale dialog and the
		 * permission request; an empty set means nothing is pending.
		 */
		private val resolutionCallbacks = mutableSetOf<MaybeEmitter<Unit>>()
		private val permissionRationaleCallbacks = mutableSetOf<MaybeEmitter<Unit>>()
		private val permissionRequestCallbacks = mutableSetOf<MaybeEmitter<Unit>>()

		/**
		 * Any result other than RESULT_OK completes the waiting emitters empty. Clearing the set
		 * lets a later flow start a new resolution.
		 */
		fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
				when (requestCode) {
						1232 -> {
								when (resultCode) {
										Activity.RESULT_OK -> resolutionCallbacks.forEach { it.onSuccess(Unit) }
										else -> resolutionCallbacks.forEach { it.onComplete() }
								}
								resolutionCallbacks.clear()
						}
				}
		}

		fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
				when (requestCode) {
						1232 -> {
								when {
										// An empty grantResults, as after an interrupted request,
										// counts as denial: [GRANTED] succeeds, while [] or
										// [DENIED] completes empty. A grant also schedules
										// geofencing start.
										grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } -> {
												permissionRequestCallbacks.forEach { it.onSuccess(Unit) }
												GeofencingJobService.scheduleStartGeofencing()
										}
										else -> permissionRequestCallbacks.forEach { it.onComplete() }
								}
								permissionRequestCallbacks.clear()
						}
				}
		}

		/**
		 * Each step runs only after the previous one emits Unit; an empty step empties the whole
		 * chain, and errors pass through.
		 */
		@SuppressLint("MissingPermission")
		fun enableLocation(): Maybe<Unit> = ensurePlayServices(activity)
				.flatMap {
						askPermissionFlow()
				}
				.flatMap {
						enableLocationSettingsFlow()
				}

		/**
		 * This calls the Context-based getLocation, so once location is enabled an empty
		 * lastLocation result becomes a LocationUnavailableException error.
		 */
		@SuppressLint("MissingPermission")
		fun getLocation(accuracy: Float? = null, timeoutInSeconds: Long? = null): Maybe<Location> = enableLocation()
				.flatMap {
						getLocation(activity, accuracy, timeoutInSeconds).toMaybe()
				}

		/**
		 * Returns empty only when enableLocation does; once location is enabled, an empty
		 * lastLocation result becomes None rather than an empty Maybe.
		 */
		fun getLocationResult(accuracy: Float? = null, timeoutInSeconds: Long? = null) = enableLocation()
				.flatMap {
						activity.lastLocation(accuracy, timeoutInSeconds)
								.map<Option<Location>> { Some<Location>(it) }
								.defaultIfEmpty(None)
				}

		/**
		 * Stage one passes on when permission is held or no rationale is due; otherwise it shows a
		 * non-cancelable rationale dialog where OK proceeds and Cancel completes empty. Stage two
		 * calls requestPermissions even when permission is already granted and finishes via
		 * onRequestPermissionsResult.
		 */
		private fun askPermissionFlow(): Maybe<Unit> = Maybe
				.create<Unit> { emitter ->
						if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
								emitter.onSuccess(Unit)
						} else {
								if (permissionRationaleCallbacks.isEmpty()) {
										AlertDialog.Builder(activity)
												.setTitle(activity.getString(R.string.location_permissions))
												.setMessage(activity.getString(R.string.default_location_permissions_rationale))
												.setPositiveButton(activity.getString(R.string.ok), { _, _ ->
														permissionRationaleCallbacks.forEach { it.onSuccess(Unit) }
														permissionRationaleCallbacks.clear()
												})
												.setNegativeButton(activity.getString(R.string.cancel), { _, _ ->
														permissionRationaleCallbacks.forEach { it.onComplete() }
														permissionRationaleCallbacks.clear()
												})
												.setCancelable(false)
												.show()
								}
								// The dialog's buttons fire on the main thread after this block
								// returns, so the emitter is in the set before any click.
								permissionRationaleCallbacks.add(emitter)
						}
				}
				.subscribeOn(AndroidSchedulers.mainThread())
				.flatMap {
						Maybe
								.create<Unit> { emitter ->
										if (permissionRequestCallbacks.isEmpty()) {
												ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1232)
										}
										permissionRequestCallbacks.add(emitter)
								}
								.subscribeOn(AndroidSchedulers.mainThread())
				}

		/**
		 * Succeeds when the settings already satisfy a high-accuracy request. A
		 * ResolvableApiException starts the system resolution dialog once and waits for
		 * onActivityResult; any other failure stays an error.
		 */
		private fun enableLocationSettingsFlow(): Maybe<Unit> = Single
				.create<LocationSettingsResponse> { emitter ->
						LocationServices.getSettingsClient(activity).checkLocationSettings(LocationSettingsRequest.Builder().addLocationRequest(LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)).setAlwaysShow(true).build())
								.also { settingsResponseTask ->
										settingsResponseTask.addOnCompleteListener {
												if (settingsResponseTask.isSuccessful) {
														emitter.onSuccess(settingsResponseTask.result)
												} else {
														emitter.onError(settingsResponseTask.exception!!)
												}
										}
								}
				}.subscribeOn(AndroidSchedulers.mainThread())
				.map { }
				.toMaybe()
				.onErrorResumeNext(Function<Throwable, MaybeSource<out Unit>> { error ->
						when (error) {
								is ResolvableApiException -> {
										Maybe
												.create<Unit> { emitter ->
														if (resolutionCallbacks.isEmpty()) {
																error.startResolutionForResult(activity, 1232)
														}
														resolutionCallbacks.add(emitter)
												}
												.subscribeOn(AndroidSchedulers.mainThread())
								}
								else -> Maybe.error<Unit>(error)
						}
				})
}
