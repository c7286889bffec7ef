package com.evrovia.allpointsrewards.core.config2

/**
 * Store search radii. The configured radius is in miles; device accuracy is in metres.
 */
object DefaultRadiusResolver {
    private const val DEFAULT_RADIUS_MILES = 0.25f
    private const val METERS_PER_MILE = 1609.344f

    /**
     * The configured radius in metres, the default radius when it is not positive: 0.5 gives 804.672.
     */
    fun resolve(radius: Float): Float = (if (radius > 0f) radius else DEFAULT_RADIUS_MILES) * METERS_PER_MILE

    /**
     * The device's accuracy in miles, added to the search range so a poor fix still finds the stores.
     */
    fun radiusForAccuracy(accuracy: Float): Double = accuracy.toDouble() / METERS_PER_MILE
}
