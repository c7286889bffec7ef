package com.evrovia.allpointsrewards.core.units

/**
 * The places service sends radii and distances in miles; geofences take metres.
 */
object RadiusConverter {
    fun toRadius(miles: Double): Double = miles * 1609.344
}
