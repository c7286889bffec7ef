/*
 * Holds GeofenceDBTransitionsIntentService's simple class name for use as a tag.
 */
package com.evrovia.allpointsrewards.core.geofence.services

object GeofenceDbTransitionsServiceName {
		val TAG = GeofenceDBTransitionsIntentService::class.java.simpleName
}
