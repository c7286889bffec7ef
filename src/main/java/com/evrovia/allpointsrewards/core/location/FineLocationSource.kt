/*
 * Streams fused location fixes from Google Play services into an RxJava observable. Each
 * subscription makes its own request. subscribe checks the fine-location permission, then
 * registers a callback that forwards the last fix of each result and completes once location
 * becomes unavailable. Disposal removes that callback. The object keeps no state, so every
 * subscriber gets its own client and callback.
 */
package com.evrovia.allpointsrewards.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.app.ActivityCompat
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import java.util.concurrent.TimeUnit

internal object FineLocationSource : ObservableOnSubscribe<Location> {
    @SuppressLint("MissingPermission", "NewApi")
    override fun subscribe(observableEmitter: ObservableEmitter<Location>) {
        val context = AllPointRewardsApplication.getInstance()
        when {
            // Without permission, the thrown exception reaches the subscriber as onError through
            // Observable.create, and no request is registered.
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> throw Exception("location permission denied")
            else -> {
                val client = LocationServices.getFusedLocationProviderClient(context)
                val callback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        observableEmitter.onNext(locationResult.lastLocation!!)
                    }

                    override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                        if (!locationAvailability.isLocationAvailable) {
                            client.removeLocationUpdates(this)
                            // Completing lets the reduce in lastLocation emit the best fix
                            // collected so far instead of waiting for its timeout.
                            observableEmitter.onComplete()
                        }
                    }
                }
                // Stop location updates when the subscriber disposes.
                observableEmitter.setCancellable(object : Cancellable {
                    override fun cancel() {
                        client.removeLocationUpdates(callback)
                    }
                })

                // Asks for high-accuracy fixes every second, accepting them as often as every 200
                // ms. The null looper delivers callbacks on the subscribing thread, which is why
                // lastLocation subscribes on the main thread.
                client.requestLocationUpdates(LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(TimeUnit.SECONDS.toMillis(1))
                        .setFastestInterval(200),
                        callback,
                        null)
            }
        }
    }
}
