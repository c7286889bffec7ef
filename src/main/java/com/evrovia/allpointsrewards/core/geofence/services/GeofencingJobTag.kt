package com.evrovia.allpointsrewards.core.geofence.services

/**
 * Each constant's name is the job tag that scheduleStartGeofencing2 sets and onStartJob parses
 * back.
 */
enum class GeofencingJobTag {
	Start
}
