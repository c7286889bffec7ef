package com.evrovia.allpointsrewards.model

/**
 * Sent as one query value, "latitude,longitude".
 */
data class LatLng(val latitude: Double, val longitude: Double) {
    override fun toString() = "$latitude,$longitude"
}
