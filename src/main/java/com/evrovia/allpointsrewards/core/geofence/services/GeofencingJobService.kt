/*
 * Runs the JobDispatcher job that decides whether to register place geofences or refresh the
 * stored places. onStartJob subscribes one Rx chain per parsed tag and keeps its Disposable in
 * GeofencingJobRegistry.jobs, so a second start with the same tag reuses the running chain. The
 * success and error consumers remove that entry and call jobFinished, while onStopJob removes and
 * disposes it. Each chain first schedules a one-off database sync, then checks the block reason,
 * the places status and sync age, and the last location against the master geofence.
 * scheduleStartGeofencing queues the job.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import android.content.ContentValues
import android.location.Location
import android.support.v7.preference.PreferenceManager
import android.util.Log
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Trigger
import com.evrovia.allpointsrewards.core.geofence.data.PlacesContract
import com.evrovia.allpointsrewards.core.geofence.model.loadGeofence
import com.evrovia.allpointsrewards.core.location.lastLocation
import com.evrovia.allpointsrewards.view.getGeofenceBlockReason
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.logException
import com.evrovia.riiser.R
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class GeofencingJobService : JobService() {
    
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        Log.d(GeofencingJobRegistry.TAG, "Geo: onStartJob(); ${jobParameters.tag}")

		val stringTag = jobParameters.tag
		val tag = GeofencingJobRegistry.parseTag(stringTag)
        // An unparseable tag yields null and the job reports no work; a tag already in the
        // registry returns its existing Disposable without subscribing again.
        val registeredJob = tag?.let {
	        val job = GeofencingJobRegistry.jobs[it]
			if (job != null) {
				job
			} else {
				// Results are observed on the main thread, so the consumers change the registry on
				// the same thread as onStartJob and onStopJob.
				val disposable = createStartGeofencingSingle().observeOn(AndroidSchedulers.mainThread()).subscribe(
					StartSuccessConsumer(it, this, jobParameters),
					StartErrorConsumer(it, this, jobParameters))
				GeofencingJobRegistry.jobs[it] = disposable
				disposable
			}
        }
        // True tells the dispatcher the work continues until one of the consumers calls
        // jobFinished.
        return registeredJob != null
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
	    Log.d(GeofencingJobRegistry.TAG, "Geo: onStopJob(); ${jobParameters.tag}")

	    val stringTag = jobParameters.tag
	    val tag = GeofencingJobRegistry.parseTag(stringTag)
	    val disposable = tag?.let {
		    val job = GeofencingJobRegistry.jobs[it]
		    if (job != null) {
			    // Removing before disposing lets a later onStartJob subscribe a fresh chain.
			    // Returning true only when a chain was running asks the dispatcher to retry the
			    // job.
			    GeofencingJobRegistry.jobs.remove(it)
			    job.dispose()
			    job
		    } else {
			    null
		    }
	    }
	    return disposable != null
    }

	private fun createStartGeofencingSingle(): Single<Unit> {
		// The sync is queued on every start, even when geofences end up registered.
		return Single.just(Unit)
			.doOnSuccess(SyncTriggerConsumer)
			.flatMap(io.reactivex.functions.Function<Unit, Single<Unit>> { startGeofencing(it) })
	}

	// start geofencing:
	// 	1. if geofencing is blocked, clear the at_location flag of every place and stop
	// 	2. if the places status is OK and the places were synced within the last 24 hours,
	// 		check whether the last location is inside the master geofence
	// 	3. inside: register geofences; outside: replace the stored places
	private fun startGeofencing(
		it: Unit
	): Single<Unit> {
		val geofenceBlockReason = getGeofenceBlockReason()
		var alreadyGeofencedOrCouldNotGeofence =
			if (geofenceBlockReason != null) {
				Log.d(GeofencingJobRegistry.TAG, "Geo: startGeofencing(); Could not start geofencing: $geofenceBlockReason")
				// A null selection updates every row, so no place keeps at_location true while
				// geofencing is blocked.
				contentResolver.update(PlacesContract.PlaceColumns.PLACES_CONTENT_URI, ContentValues().apply { put("at_location", false) }, null, null)
				Single.just(Unit)
			} else {
				null
			}
		if (alreadyGeofencedOrCouldNotGeofence != null) {
			return alreadyGeofencedOrCouldNotGeofence
		}

		// The Boolean means "inside the master geofence": true registers geofences and false
		// schedules a sync. A places status other than OK goes straight to false.
		val needsSync = if (readPlacesStatus() != PlacesStatus.OK) {
			Single.just(false)
		} else {
			val lastSyncTimeMillis =
				PreferenceManager.getDefaultSharedPreferences(this).getLong(
					"GeofenceDatabaseSyncedTime",
					0L
				)
			// A missing sync time defaults to 0, so the age is huge and the places count as stale.
			// toHours truncates, so an age of 24 h 59 min gives 24, which is not above 24 and
			// still counts as fresh.
			val placesTimeDifferenceHours = TimeUnit.MILLISECONDS.toHours(
				System.currentTimeMillis() - lastSyncTimeMillis
			)
			val placesStale = placesTimeDifferenceHours > 24 // TODO: are 24 hours too long?
			if (placesStale) {
				Single.just(false)
			} else {
				Log.d(GeofencingJobRegistry.TAG, "Geo: startGeofencing(); database is not stale")
				// If lastLocation completes without a value, toSingle(true) treats the device as
				// inside and registers geofences.
				lastLocation()
					.flatMap(io.reactivex.functions.Function<Location, Maybe<Boolean>> { checkLocation(it) })
					.toSingle(true)
			}
		}

		alreadyGeofencedOrCouldNotGeofence = needsSync
			.doOnSuccess(object : io.reactivex.functions.Consumer<Boolean> {
				override fun accept(t: Boolean) {
					insideMaster(t)
				}

				fun insideMaster(
					b: Boolean
				) {
					if (b) {
						Log.d(GeofencingJobRegistry.TAG, "Geo: startGeofencing(); location inside master geofence")
						GeofenceRegistrar.addGeofencesRunner.invoke(this@GeofencingJobService)
					} else {
						Log.d(GeofencingJobRegistry.TAG, "Geo: startGeofencing(); location outside master geofence")
						DatabaseSyncJobService.scheduleOneOffSync()
					}
				}
			})
			.map(UnitMapper)
		return alreadyGeofencedOrCouldNotGeofence
	}

	private fun checkLocation(location: Location): Maybe<Boolean> {
		Log.d(GeofencingJobRegistry.TAG, "Geo: startGeofencing(); got location")
		// Mock locations and a missing master geofence both count as outside, which leads to a
		// sync rather than registration.
		val insideMasterGeofence = if (!location.isFromMockProvider) {
			val masterGeofence = loadGeofence(this)
			if (masterGeofence != null) {
				// Example: with a 1000 m radius, a point 700 m from the centre gives 700 < 650,
				// which is false, so it counts as outside.
				val distance = FloatArray(1)
				Location.distanceBetween(
					location.latitude,
					location.longitude,
					masterGeofence.latitude,
					masterGeofence.longitude,
					distance
				)
				// inside only with a 350 m margin to the master geofence's edge
				distance[0] < masterGeofence.radius - 350.0f
			} else {
				false
			}
		} else {
			false
		}
		return Maybe.just(insideMasterGeofence)
	}

	private class StartSuccessConsumer(
		private val tag: GeofencingJobTag,
		private val service: GeofencingJobService,
		private val jobParameters: JobParameters
	) : io.reactivex.functions.Consumer<Unit> {

		override fun accept(t: Unit) {
			onStartSuccess(t)
		}

		internal fun onStartSuccess(
			g: Unit
		) {
			Log.d(GeofencingJobRegistry.TAG, "Geo: onStartJob(); finished successfully ${tag.toString()}")
			// Freeing the registry slot lets the next start subscribe again; false tells the
			// dispatcher not to reschedule.
			GeofencingJobRegistry.jobs.remove(tag)
			service.jobFinished(jobParameters, false)
		}
	}

	private class StartErrorConsumer(
		private val tag: GeofencingJobTag,
		private val service: GeofencingJobService,
		private val jobParameters: JobParameters
	) : io.reactivex.functions.Consumer<Throwable> {

		override fun accept(t: Throwable) {
			onStartError(t)
		}

		internal fun onStartError(
			e: Throwable
		) {
			Log.d(GeofencingJobRegistry.TAG, "Geo: onStartJob(); $e")
			// Errors end the job the same way as success, including an unknown places status
			// thrown from readPlacesStatus inside the flatMap, and are then reported.
			GeofencingJobRegistry.jobs.remove(tag)
			service.jobFinished(jobParameters, false)
			logException(e)
		}
	}

	private object SyncTriggerConsumer : io.reactivex.functions.Consumer<Unit> {

		override fun accept(t: Unit) {
			onSyncTrigger(t)
		}

		internal fun onSyncTrigger(
			g: Unit
		) {
			DatabaseSyncJobService.scheduleOneOffSync()
		}
	}

	private object UnitMapper : io.reactivex.functions.Function<Boolean, Unit> {

		override fun apply(t: Boolean): Unit {
			// Drops the Boolean so that both branches of startGeofencing yield Single<Unit>.
			return ignoreResult(t)
		}

		internal fun ignoreResult(
			it: Boolean
		) {
		}
	}

	private fun readPlacesStatus(): PlacesStatus {
        val sp =
			PreferenceManager.getDefaultSharedPreferences(
            this
        )
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlacesStatus.valueOf(
            sp.getString(
                getString(
                    R.string.pref_places_status_key
                ),
                PlacesStatus.UNKNOWN.name
            )
        )
    }

    companion object {
        
        fun scheduleStartGeofencing() {
            Log.d(GeofencingJobRegistry.TAG, "Geo: scheduleStartGeofencing()")
	        val jobDispatcher = AllPointRewardsApplication.getInstance().jobDispatcher
	        val builder = jobDispatcher.newJobBuilder()
            // The zero-to-zero window asks for the job to run as soon as possible.
            // setReplaceCurrent replaces any pending job with the Start tag, and mustSchedule
            // throws if scheduling fails.
            jobDispatcher.mustSchedule(
                builder.setService(GeofencingJobService::class.java)
                    .setTag(GeofencingJobTag.Start.name)
                    .setTrigger(Trigger.executionWindow(TimeUnit.MINUTES.toSeconds(0).toInt(), TimeUnit.MINUTES.toSeconds(0).toInt()))
                    .setReplaceCurrent(true)
                    .build())
        }
    }
}
