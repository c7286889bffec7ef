/*
 * Declares Retrofit endpoints for checking store radius, checking in at a place and finding nearby
 * places. Each method posts its body as JSON to an absolute URL, which Retrofit uses instead of
 * any base URL. Each returns a Single that emits one parsed response or an error.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface CheckInService {
    @Headers(value = arrayOf("Content-Type: application/json"))
    @POST(value = "https://api.service.example/ComponentsService.svc/IsDeviceWithinStoreRadius")
    fun isDeviceWithinStoreRadius(
            @Body body: IsDeviceWithinStoreRadiusBody
    ): Single<DealClaimability>

    /**
     * The serialized body also includes the inherited CheckIn fields, such as the device model and
     * retailer id.
     */
    @Headers(value = arrayOf("Content-Type: application/json"))
    @POST(value = "https://api.service.example/PlacesService.svc/CheckInPlace")
    fun checkInPlace(
            @Body body: CheckInPlaceBody
    ): Single<CheckInPlaceResponse>

    @Headers(value = arrayOf("Content-Type: application/json"))
    @POST(value = "https://api.service.example/PlacesService.svc/PlacesNearBy")
    fun placesNearBy(
            @Body body: PlacesNearByBody
    ): Single<PlacesNearByResponse>
}
