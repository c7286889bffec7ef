/*
 * Non-null location, accuracy, device and login strings, sent as a CheckIn subtype.
 */
package com.evrovia.allpointsrewards.model

data class PlacesNearByBody(val Latitude: String, val Longitude: String,
                            val GPSAccuracyInFeet: String, val DeviceId: String,
                            val LoginId: String) : CheckIn()
