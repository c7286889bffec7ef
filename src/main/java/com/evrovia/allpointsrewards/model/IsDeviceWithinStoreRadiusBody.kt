package com.evrovia.allpointsrewards.model

/**
 * Body of IsDeviceWithinStoreRadius for a check-in at a place.
 */
data class IsDeviceWithinStoreRadiusBody(
        val PlaceType: String,
        val PlaceId: String,
        val CurrentLatitude: String,
        val CurrentLongitude: String,
        val Accuracy: String,
        val PlaceLatitude: String,
        val PlaceLongitude: String,
        val DeviceId: String,
        val UserKey: String
)
