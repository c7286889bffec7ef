package com.evrovia.allpointsrewards.core.geofence.services

/**
 * Each constant's name is the job tag that scheduleStartGeofencing sets and onStartJob parses
 * back.
 */
enum class GeofencingJobTag {
	Start
}
