package com.evrovia.allpointsrewards.core.geofence.services

/**
 * Custom exception. A subclass of [Exception].
 */
class CannotGeofenceException constructor(message: String): Exception(message) {
}
