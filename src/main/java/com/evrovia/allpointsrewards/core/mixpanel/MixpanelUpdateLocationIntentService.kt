/*
 * Reverse-geocodes a Location delivered in an intent and publishes the place to Mixpanel when an
 * address is found. The place always goes out as super properties attached to later events. It
 * also goes out as GPS profile properties when the user is logged in, people data is synced and
 * more than six hours have passed since the last profile write. Both timestamps live in default
 * SharedPreferences. markSynced sets both together, and MixpanelService calls it with 0 at
 * sign-out.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.preference.PreferenceManager
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.view.getParcelableExtra
import com.evrovia.allpointsrewards.view.logException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

class MixpanelUpdateLocationIntentService : IntentService(MixpanelUpdateLocationIntentService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            // A missing location extra returns from onHandleIntent itself, because the return sits
            // inside an inline let.
            val location: Location = getParcelableExtra(it, "com.evrovia.riiser.LOCATION_DATA_EXTRA") ?: return
            // Locale.US fixes the language of the returned names, and at most one address is
            // requested.
            val geocoder = Geocoder(this, Locale.US)
            try {
                val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                addresses.firstOrNull()?.let { address ->
                    AppPreferences.setCountryCode(this, address.countryCode)
                    AppPreferences.setCountryCodeRetrievalTime(this, location.time)

                    // States found in abbreviations are stored in their short form; any other
                    // value keeps the full adminArea.
                    getMixpanel().registerSuperPropertiesMap(
                        mapOf(
                            Pair(MixpanelKeys.zipcode, address.postalCode),
                            Pair(MixpanelKeys.city, address.locality),
                            Pair(MixpanelKeys.state, abbreviations[address.adminArea] ?: address.adminArea),
                            Pair(MixpanelKeys.country, address.countryName)
                        )
                    )

                    // Expiry is measured from the last time the GPS profile properties were sent,
                    // or from the last markSynced.
                    if (AppPreferences.isLoggedIn(this) && isPeopleDataSynced() && isSyncExpired(this)) {
                        // Skipped until isSyncExpired passes; with lastSync 0, as left by
                        // sign-out, any current time counts as expired. After sending, the time is
                        // saved so the next profile write waits six hours.
                        getMixpanel().people.setMap(
                            mapOf(
                                Pair(ProfileProperties.gpsZipcode, address.postalCode),
                                Pair(ProfileProperties.gpsCity, address.locality),
                                Pair(ProfileProperties.gpsState, abbreviations[address.adminArea] ?: address.adminArea),
                                Pair(ProfileProperties.gpsCountry, address.countryName)
                            )
                        )
                        saveSyncTime(this, System.currentTimeMillis())
                    }
                }
                // Recorded whenever geocoding returns without throwing, even when no address came
                // back.
                saveSuperSyncTime(this, System.currentTimeMillis())
            } catch (exception: Throwable) {
                // An IOException, which Geocoder throws when the network or lookup service is
                // unavailable, ends the call quietly; any other error is logged.
                if (exception is IOException) return
                exception.logException()
            }
        }
    }

    companion object {
        /**
         * Sets both timestamps at once; the default value marks now as synced, so GPS profile
         * properties then wait six hours.
         */
        fun markSynced(context: Context, timestamp: Long = System.currentTimeMillis()) {
            saveSyncTime(context, timestamp)
            saveSuperSyncTime(context, timestamp)
        }

        @SuppressLint("ApplySharedPref")
        private fun saveSyncTime(context: Context, timestamp: Long) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("ReverseGeocodingSynced", timestamp)
                .commit()

        /**
         * Expired once more than 21,600,000 ms have passed, so a write at 10:00 stays fresh until
         * just after 16:00; a missing key reads as 0 and is expired at once.
         */
        private fun isSyncExpired(context: Context): Boolean {
            val lastSync = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("ReverseGeocodingSynced", 0L)
            return (System.currentTimeMillis() - lastSync) > TimeUnit.HOURS.toMillis(6)
        }

        @SuppressLint("ApplySharedPref")
        private fun saveSuperSyncTime(context: Context, timestamp: Long) =
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("ReverseGeocodingSyncedSuper", timestamp)
                .commit()
    }
}
