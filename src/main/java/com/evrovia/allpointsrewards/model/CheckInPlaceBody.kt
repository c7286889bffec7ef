/*
 * Request body for checking in at a place, carrying coordinates, accuracy and identifiers plus the
 * fields inherited from CheckIn.
 */
package com.evrovia.allpointsrewards.model

data class CheckInPlaceBody(
    val PlaceId: String,
    val Latitude: String,
    val Longitude: String,
    val GPSAccuracyInFeet: String,
    val DeviceId: String,
    val LoginId: String
) : CheckIn()
