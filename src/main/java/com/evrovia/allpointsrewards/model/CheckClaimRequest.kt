package com.evrovia.allpointsrewards.model

import com.google.gson.annotations.SerializedName

/**
 * Body of IsDeviceWithinStoreRadius for a deal or reward claim (the entity and the device's fix).
 */
class CheckClaimRequest {
    @SerializedName("DeviceLatitude") var deviceLatitude: Double = 0.0
    @SerializedName("DeviceLongitude") var deviceLongitude: Double = 0.0
    @SerializedName("PlaceLatitude") var placeLatitude: Double = 0.0
    @SerializedName("PlaceLongitude") var placeLongitude: Double = 0.0
    @SerializedName("GPSAccuracyInFeet") var gpsAccuracyInFeet: String = ""
    @SerializedName("EntityID") var entityID: String = ""
    @SerializedName("EntityType") var entityType: String = ""
    @SerializedName("DeviceId") var deviceId: String = ""
    @SerializedName("LoginId") var loginId: String? = null
}
