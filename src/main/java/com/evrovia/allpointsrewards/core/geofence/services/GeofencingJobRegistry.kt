/*
 * Holds GeofencingJobService's simple name as TAG and a map from GeofencingJobTag to each job's
 * Disposable. parseTag returns null for any string that is not an exact constant name.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import io.reactivex.disposables.Disposable

object GeofencingJobRegistry {

		val TAG = GeofencingJobService::class.java.simpleName

		val jobs = mutableMapOf<GeofencingJobTag, Disposable>()

		fun parseTag(string: String) = parse_(string)

		private fun parse_(string: String): GeofencingJobTag? = try {
				GeofencingJobTag.valueOf(string)
		} catch (error: IllegalArgumentException) {
				null
		}
}
