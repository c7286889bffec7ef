package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Centre of the searched city, where the map of the results is placed.
 */
data class CityCenter(
        @SerializedName("Latitude") val latitude: Double,
        @SerializedName("Longitude") val longitude: Double
)
