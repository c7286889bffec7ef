/*
 * Provides top-level location helpers: a Play services check that succeeds or completes empty, and
 * a one-shot read of the fused provider's last known location wrapped in Option. It also provides
 * a Context-based getLocation that turns an empty lastLocation result into
 * LocationUnavailableException.
 */
package com.evrovia.allpointsrewards.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.app.ActivityCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.toOption
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers

fun ensurePlayServices(activity: Activity): Maybe<Unit> = checkPlayServices(activity)

private fun checkPlayServices(activity: Activity): Maybe<Unit> = Maybe
		.create<Unit> { emitter ->
				val googleApiAvailability = GoogleApiAvailability.getInstance()
				val checkStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(activity)
				if (checkStatusCode == ConnectionResult.SUCCESS) {
						emitter.onSuccess(Unit)
				} else {
						// A user-resolvable error shows the Play services dialog, and cancelling
						// that dialog completes empty. An error the user cannot fix completes
						// empty at once.
						val isUserResolvableError = googleApiAvailability.isUserResolvableError(checkStatusCode)
						if (isUserResolvableError) {
								googleApiAvailability.getErrorDialog(activity, checkStatusCode, 1232, DialogInterface.OnCancelListener { emitter.onComplete() }).show()
						} else {
								emitter.onComplete()
						}
				}
		}
		.subscribeOn(AndroidSchedulers.mainThread())

/**
 * Missing fine location permission throws inside create, which RxJava delivers as a
 * LocationPermissionException error. A successful task's result, which can be null when no fix is
 * cached, goes through toOption.
 */
@SuppressLint("MissingPermission")
fun getLocationSingle(context: Context): Single<Option<Location>> = Single
		.create<Option<Location>> { emitter ->
				when (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
						PackageManager.PERMISSION_GRANTED -> Unit
						else -> throw LocationPermissionException()
				}
				val locationClient = LocationServices.getFusedLocationProviderClient(context)
				val locationTask = locationClient.lastLocation
				locationTask.addOnCompleteListener {
						if (locationTask.isSuccessful) {
								emitter.onSuccess(locationTask.result.toOption())
						} else {
								emitter.onError(locationTask.exception!!)
						}
				}
		}
		.subscribeOn(AndroidSchedulers.mainThread())

/**
 * An empty lastLocation result is replaced by a Single that fails with
 * LocationUnavailableException, so subscribers get either a location or an error.
 */
@SuppressLint("MissingPermission")
fun getLocation(context: Context, accuracy: Float? = null, timeoutInSeconds: Long? = null): Single<Location> = context.lastLocation(accuracy, timeoutInSeconds)
		.switchIfEmpty(SingleSource<Location> {
				it.onError(LocationUnavailableException())
		})
