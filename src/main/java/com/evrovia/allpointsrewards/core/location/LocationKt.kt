package com.evrovia.allpointsrewards.core.location

import android.content.Context
import android.location.Location
import com.evrovia.riiser.BuildConfig
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.view.observableUtil.postProfile
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Returns the cached user guid, or sends the current location with the profile
 * and caches the guid that comes back.
 */
internal fun LocationAccessRequester.askLocation(): Maybe<String> {
    // A stored guid ends the flow here, so no location is requested and no profile is posted.
    val cachedGuid = AppPreferences.getUserGuid(activity)
    if (cachedGuid != null) return Maybe.just(cachedGuid)

    return getLocationResult()
            .flatMap { location -> activity.postProfile(location.getOrNull()).toMaybe() }
            .flatMap { profile ->
                val guid = profile.Guid
                // A null or blank guid is not cached and the Maybe completes empty, so the next
                // call tries again.
                if (guid != null && !guid.isBlank()) {
                    AppPreferences.setUserGuid(activity, guid)
                    Maybe.just(guid)
                }
                else {
                    Maybe.empty<String>()
                }
            }
}

/**
 * Returns the last known location if it is less than two minutes old and acceptable.
 * Otherwise listens for location updates for timeoutSeconds (6 by default)
 * and emits the most accurate acceptable fix received.
 */
internal fun Context.lastLocation(maxAccuracy: Float? = null, timeoutSeconds: Long? = null): Maybe<Location> =
        getLocationSingle(this)
                .flatMapMaybe { lastLocationOption ->
                    lastLocationOption.getOrNull()?.let {
                        // Age is measured from the fix's own timestamp. A fix 90 s old passes; one
                        // 150 s old falls through to live updates.
                        if ((System.currentTimeMillis() - it.time) < TimeUnit.MINUTES.toMillis(2)
                                && isAcceptableFix(it, maxAccuracy)) {
                            Maybe.just(it)
                        }
                        else Maybe.empty<Location>()
                    }
                            ?: Maybe.empty<Location>()
                }
                .switchIfEmpty(
                        Observable.create(FineLocationSource)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .takeUntil(Observable.just(Unit).delay(timeoutSeconds ?: 6L, TimeUnit.SECONDS)) // stop listening after the timeout
                                .filter { isAcceptableFix(it, maxAccuracy) }
                                .reduce(LocationAccuracySelector)
                )

// Rejects mock fixes in release builds and fixes less accurate than maxAccuracy (120 m by default).
private fun isAcceptableFix(location: Location, maxAccuracy: Float?): Boolean {
    // Mock fixes pass only in non-release builds. Accuracy is a radius in meters and the bound is
    // inclusive: with the default, 120 m passes and 121 m fails.
    val good = location.takeIf { BuildConfig.BUILD_TYPE != "release" || !it.isFromMockProvider }
            ?.takeIf { it.accuracy <= (maxAccuracy ?: 120f) }
    return good != null
}
