package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * A place near the device where the user can check in (PlacesNearBy).
 */
data class CheckInPlace(
        @SerializedName("PlaceId") val placeId: String? = null,
        @SerializedName("PlaceName") val placeName: String? = null,
        @SerializedName("Address1") val address1: String? = null,
        @SerializedName("City") val city: String? = null,
        @SerializedName("Distance") val distance: String? = null,
        @SerializedName("ImageName") val imageName: String? = null,
        @SerializedName("FuelBrandIcon") val fuelBrandIcon: String? = null,
        @SerializedName("FuelPrice") val fuelPrice: String? = null,
        @SerializedName("Latitude") val latitude: String? = null,
        @SerializedName("Longitude") val longitude: String? = null
)
