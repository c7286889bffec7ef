/*
 * Holds DatabaseSyncJobService's simple name as TAG and a map from each DatabaseSyncJobTag to the
 * Disposable of its running job.
 */
package com.evrovia.allpointsrewards.core.geofence.services

import io.reactivex.disposables.Disposable

internal object DatabaseSyncJobRegistry {

		val TAG = DatabaseSyncJobService::class.java.simpleName

		val jobs = mutableMapOf<DatabaseSyncJobTag, Disposable>()

		fun parseTag(string: String) = parse_(string)

		/**
		 * Enum valueOf needs an exact, case-sensitive constant name; any other string yields null
		 * instead of throwing.
		 */
		private fun parse_(string: String): DatabaseSyncJobTag? = try {
				DatabaseSyncJobTag.valueOf(string)
		} catch (error: IllegalArgumentException) {
				null
		}
}
