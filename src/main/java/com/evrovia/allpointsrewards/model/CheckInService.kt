package com.evrovia.allpointsrewards.model

import io.reactivex.t
import retrofit2.b.Body
import retrofit2.b.Headers
import retrofit2.b.POST

/**
 * Each endpoint uses an absolute URL, which Retrofit uses in place of any configured base URL.
 */
interface CheckInService {
    /**
     * Each method declares its own JSON Content-Type header; a new endpoint needs it too.
     */
    @Headers(value = arrayOf("Content-Type: application/json"))
    @POST(value = "https://api.service.example/ComponentsService.svc/IsDeviceWithinStoreRadius")
    fun isDeviceWithinStoreRadius(
            @Body body: IsDeviceWithinStoreRadiusBody
    ): t<IsDeviceWithinStoreRadiusResponse>

    @Headers(value = arrayOf("Content-Type: application/json"))
    @POST(value = "https://api.service.example/PlacesService.svc/CheckInPlace")
    fun checkInPlace(
            @Body body: CheckInPlaceBody
    ): t<CheckInPlaceResponse>

    @Headers(value = arrayOf("Content-Type: application/json"))
    @POST(value = "https://api.service.example/PlacesService.svc/PlacesNearBy")
    fun placesNearBy(
            @Body body: PlacesNearByBody
    ): t<PlacesNearByResponse>
}
