/*
 * Holds GeofencePlaceTransitionsIntentService's simple class name for use as a tag.
 */
package com.evrovia.allpointsrewards.core.geofence.services

object GeofencePlaceTransitionsServiceName {
		val TAG = GeofencePlaceTransitionsIntentService::class.java.simpleName
}
