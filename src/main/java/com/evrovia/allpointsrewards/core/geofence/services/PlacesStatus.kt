/*
 * Stored places status; only OK lets geofencing reuse the stored places.
 */
package com.evrovia.allpointsrewards.core.geofence.services

enum class PlacesStatus {
	OK,
	UNKNOWN
}
