/*
 * Keeps a local table of nearby places, and the geofence around them, in step with the places
 * service by running as JobDispatcher jobs. The companion schedules a recurring job or an
 * immediate one-off job. onStartJob subscribes to the chain from createSyncSingle: check
 * geofencing is allowed, get the last location, fetch and parse places on the IO scheduler, then
 * save the geofence, replace the places table, record status and time, and register geofences.
 * Running subscriptions are kept in DatabaseSyncJobRegistry.jobs by tag, so each tag has at most
 * one sync. Both result paths and onStopJob remove that entry.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.net.Uri
import android.support.v7.preference.PreferenceManager
import android.util.Log

import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.evrovia.allpointsrewards.core.geofence.data.PlacesContract
import com.evrovia.allpointsrewards.core.geofence.model.GeofenceSpec
import com.evrovia.allpointsrewards.core.geofence.model.saveGeofence
import com.evrovia.allpointsrewards.core.geofence.model.saveStatus
import com.evrovia.allpointsrewards.core.location.lastLocation
import com.evrovia.allpointsrewards.core.units.RadiusConverter
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.view.fetchUrl
import com.evrovia.allpointsrewards.view.getGeofenceBlockReason
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logException

import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Vector
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException

class DatabaseSyncJobService : JobService() {
    companion object JobSchedulerCompanion {
        /**
         * Runs roughly daily: the job may start 24 to 48 hours after the last run, but only on an
         * unmetered network while charging. Lifetime.FOREVER keeps it scheduled across reboots,
         * and setReplaceCurrent replaces any job already scheduled with the Recurring tag.
         */
        fun scheduleRecurringSync() {
            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: scheduleRecurringSync()")

            AllPointRewardsApplication.getInstance().run {
                jobDispatcher.mustSchedule(jobDispatcher.newJobBuilder()
                        .setService(DatabaseSyncJobService::class.java)
                        .setTag(DatabaseSyncJobTag.Recurring.name)
                        .setRecurring(true)
                        .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                        .setLifetime(Lifetime.FOREVER)
                        .setTrigger(Trigger.executionWindow(TimeUnit.HOURS.toSeconds(24).toInt(), TimeUnit.HOURS.toSeconds(48).toInt()))
                        .setReplaceCurrent(true)
                        .setConstraints(Constraint.ON_UNMETERED_NETWORK, Constraint.DEVICE_CHARGING)
                        .build())
            }
        }

        /**
         * A 0 to 0 second window asks for the job to run as soon as any network is available.
         * Scheduling again under the OneOff tag replaces a pending one-off job rather than adding
         * a second.
         */
        fun scheduleOneOffSync() {
            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: scheduleOneOffSync()")

            AllPointRewardsApplication.getInstance().run {
                jobDispatcher.mustSchedule(jobDispatcher.newJobBuilder()
                        .setService(DatabaseSyncJobService::class.java)
                        .setTag(DatabaseSyncJobTag.OneOff.name)
                        .setTrigger(Trigger.executionWindow(TimeUnit.MINUTES.toSeconds(0).toInt(), TimeUnit.MINUTES.toSeconds(0).toInt()))
                        .setReplaceCurrent(true)
                        .setConstraints(Constraint.ON_ANY_NETWORK)
                        .build())
            }


        }
    }

    /*
         * Called by the OS when the job is due to run. Starts the sync unless one is
         * already running for the job's tag.
         *
         * @return true to signal work is not yet done.
         */
    override fun onStartJob(jobParameters: JobParameters): Boolean = Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStartJob(); ${jobParameters.tag}")
            .let {
                // An unrecognised tag gives null and makes the method return false, meaning no
                // work was started. A parsed tag always returns true, whether a sync was already
                // registered for it or a new one was started.
                DatabaseSyncJobRegistry.parseTag(jobParameters.tag)
                        ?.let { jobTag ->
                            DatabaseSyncJobRegistry.jobs[jobTag]
                                    ?: createSyncSingle()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe({
                                                // Remove from our static registry
                                                Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStartJob(); finished successfully $jobTag")
                                                // Freeing the tag's slot lets the next start with
                                                // the same tag build a fresh sync instead of reusing
                                                // this finished subscription.
                                                DatabaseSyncJobRegistry.jobs.remove(jobTag)

                                                // Signify to android that we're all done here
                                                jobFinished(jobParameters, false)
                                            }, { error ->
                                                Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStartJob(); $error")

                                                // Remove from our static registry
                                                DatabaseSyncJobRegistry.jobs.remove(jobTag)

                                                // Only the recurring job asks to be rescheduled
                                                val requiresReschedule = when (jobTag) {
                                                    DatabaseSyncJobTag.Recurring -> true
                                                    DatabaseSyncJobTag.OneOff -> false
                                                }

                                                // Let Android know that we're done
                                                jobFinished(jobParameters, requiresReschedule)

                                                // Geofencing being unavailable is not logged as an exception
                                                if (error !is CannotGeofenceException) {
                                                    // Every other failure, such as a thrown fetch or
                                                    // parse error, is reported through logException.
                                                    logException(error)
                                                }
                                            })
                                            .also { DatabaseSyncJobRegistry.jobs[jobTag] = it }
                        }
                        ?.let { true }
                        ?: false
            }


    /*
     * Called by the OS if the job is cancelled. Disposes the sync running for the job's tag.
     *
     * @return true if a sync was running.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean = Log.d(DatabaseSyncJobRegistry.TAG, "Geo: onStopJob(); ${jobParameters.tag}")
            .let {
                // Disposing the subscription stops its callbacks, so jobFinished is not called for
                // a cancelled sync. For JobDispatcher, returning true from onStopJob asks for the
                // job to be retried. False is returned when the tag is unknown or no sync is
                // registered for it.
                DatabaseSyncJobRegistry.parseTag(jobParameters.tag)
                        ?.let { jobTag ->
                            DatabaseSyncJobRegistry.jobs[jobTag]?.also {
                                DatabaseSyncJobRegistry.jobs.remove(jobTag)
                                it.dispose()
                            }
                        }
                        ?.let {
                            // We're all done here...
                            true
                        }
                        ?: false
            }

    /*
     * Fetches the places near the last location, stores them and the geofence around them,
     * then registers the geofences.
     */
    private fun createSyncSingle() = Single.create(SingleOnSubscribe<Unit> { emitter ->
        Log.d(DatabaseSyncJobRegistry.TAG, "Geo: databaseSync()")

        // A non-null block reason ends the chain at once with CannotGeofenceException, which the
        // error handler passes to jobFinished without logging it as an exception.
        getGeofenceBlockReason()?.let { emitter.onError(CannotGeofenceException(it)) }
                ?: emitter.onSuccess(Unit)
    }).flatMap {
        // From here the work needs a location fix. Later steps run on the IO scheduler because
        // they make a network request and write to the content provider.
        lastLocation(null, null)
                .toSingle()
    }.observeOn(Schedulers.io())
            .doOnSuccess { location ->

                val placesJson = fetchPlacesFromHost(location)
                        ?: throw Exception("getPlacesFromHost($location) is null")

                // Each null below becomes a thrown exception inside doOnSuccess. Rx passes it to
                // the subscriber's error path, so no later save step runs.
                val placesArray = parseJsonArray(placesJson)
                        ?: throw Exception("getJsonArrayFromString is null")

                val places = placesArray.toContentValues()
                        ?: throw Exception("contentValuesFromJson is null")

                // Computed from the full array, not just the 99 stored rows.
                val farthestDistance = placesArray.farthestDistance()
                        ?: throw Exception("getFarthestDistance is null")

                // The geofence is centred on the location used for the request, and its fourth
                // argument is the farthest distance reduced by 350. It is saved before the places
                // table is touched.
                GeofenceSpec(1, location.latitude, location.longitude, farthestDistance - 350f, -1L, 3)
                        .let { geofence ->
                            saveGeofence(geofence)
                            geofence
                        }
                        .let {
                            // Replacing the table, setting the OK status, saving the sync time and
                            // registering geofences all happen only after the geofence has been
                            // saved.
                            replaceStoredPlaces(this, places)
                            saveStatus(PlacesStatus.OK)

                            Log.d(DatabaseSyncJobRegistry.TAG, "Geo: databaseSync(); Sync Complete. ${places.size} Inserted")

                            // Saved as epoch milliseconds under a fixed key rather than a string
                            // resource.
                            PreferenceManager.getDefaultSharedPreferences(this)
                                    .edit()
                                    .putLong("GeofenceDatabaseSyncedTime", System.currentTimeMillis())
                                    .apply()

                            // Registers geofences only after the new places have been written to
                            // the table.
                            GeofenceRegistrar.addGeofencesRunner(this)
                        }
            }.toCompletable()

    /**
     * Create a Url and Fetch the JSON for the nearby places from the places service.
     * @param location The last location of the device.
     * @return null when an error occurs, otherwise the JSON
     */
    private fun fetchPlacesFromHost(location: Location): String? {
        // The request asks for at most 100 places near the device within a radius of 100.0,
        // filtered by the retailer name.
        val placesUri = Uri.parse("https://api2.places.example/").buildUpon()
                .appendPath("places")
                .appendPath("nearby")
                .appendQueryParameter("latitude", location.latitude.toString())
                .appendQueryParameter("longitude", location.longitude.toString())
                .appendQueryParameter("retailerId", getRetailerName())
                .appendQueryParameter("radius", 100.0.toString())
                .appendQueryParameter("limit", 100.toString())
                .build()

        // fetchUrl returns an either value. Only a Right carries the response body; any other
        // result becomes null, which the sync treats as a failure.
        return fetchUrl(placesUri).let { placesJson ->
            if (placesJson is Right) placesJson.right else null
        }
    }

    /*
     * Converts the JSON from the Places service to a JSONArray. Returns null if an error occurs
     */
    private fun parseJsonArray(placesJson: String): JSONArray? =
            try {
                JSONArray(placesJson)
            } catch (e: JSONException) {
                // Malformed JSON is logged and returns null, so the sync fails instead of storing
                // partial data.
                Log.d(DatabaseSyncJobRegistry.TAG, "Geo: getJsonArrayFromString(); ${e.message}")
                e.printStackTrace()
                null
            }

    /**
     * The content values of at most the first 99 places in the array.
     */
    private fun JSONArray.toContentValues(): Vector<ContentValues>? =
            try {
                // The capacity is the full array length, but at most 99 entries are added.
                val placeContentValues = Vector<ContentValues>(length())
                // With 150 places, indices 0 to 98 are read, giving 99 rows. With 40 places, all
                // 40 are read. A missing or mistyped field in any entry throws JSONException and
                // makes the whole result null.
                for (i in 0 until Math.min(length(), 99)) {
                    getJSONObject(i).let { currentObject ->
                        // Get the JSON values for the fields
                        val id = currentObject.getLong("id")
                        val name = currentObject.getString("name")
                        val lat = currentObject.getDouble("latitude")
                        val lng = currentObject.getDouble("longitude")
                        // The place's radius from the service is converted with RadiusConverter
                        // before it is stored as a float.
                        val radius = RadiusConverter.toRadius(currentObject.getDouble("radius"))
                                .toFloat()

                        // Places attributes
                        ContentValues().also { currentCV ->
                            currentCV.put("place_id", id)
                            currentCV.put("place_name", name)
                            currentCV.put("coord_lat", lat)
                            currentCV.put("coord_long", lng)
                            currentCV.put("place_radius", radius)
                            // Each new row starts with at_location set to 0.
                            currentCV.put("at_location", 0)
                        }.let { placeContentValues.add(it) }
                    }
                }

                placeContentValues
            } catch (e: JSONException) {
                Log.d(DatabaseSyncJobRegistry.TAG, "Geo: contentValuesFromJson(); ${e.message}")
                e.printStackTrace()
                null
            }

    /**
     * Passing null for both selection arguments deletes every row, so the table holds only the
     * latest sync's places.
     */
    private fun replaceStoredPlaces(context: Context, values: Vector<ContentValues>) {
        // Delete old places data
        context.contentResolver.delete(PlacesContract.PlaceColumns.PLACES_CONTENT_URI, null, null)

        // Total number of values
        values.size.let {
            values.toTypedArray().run {
                // When the list is empty the insert is skipped, and the table stays empty after
                // the delete.
                if (it > 0) {
                    context.contentResolver.bulkInsert(PlacesContract.PlaceColumns.PLACES_CONTENT_URI, this)
                }
            }
        }
    }

    // Distance of the 99th place, or of 100 when no more than 99 places were returned
    private fun JSONArray.farthestDistance(): Float? =
            try {
                // With 99 places or fewer the value is fixed at RadiusConverter.toRadius(100.0),
                // whatever distances the places have.
                if (length() <= 99) {
                    RadiusConverter.toRadius(100.0).toFloat()
                } else {
                    // Index 98 is the 99th place, the last one toContentValues stores. With 120
                    // places, its distance field sets the geofence size.
                    RadiusConverter.toRadius(getJSONObject(98).getDouble("distance"))
                            .toFloat()
                }


            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
}
