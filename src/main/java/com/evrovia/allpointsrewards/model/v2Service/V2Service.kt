/*
 * Retrofit declarations of the REST places calls. Both name absolute URLs, so Retrofit ignores the
 * client's base URL for them.
 */
package com.evrovia.allpointsrewards.model.v2Service

import com.evrovia.allpointsrewards.model.LatLng
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The REST places service: places near a point, and the deals of a place.
 */
interface V2Service {
    @GET("https://api2.places.example/places/nearby")
    fun getPlaces(
        @Query("retailerId") retailerId: Int,
        @Query("location") latLng: LatLng,
        @Query("radius") radius: Float,
        @Query("limit") max: Int
    ): Single<List<Place>>

    /**
     * retailerId and placeId are put into the path. categoryId and dealStatus go into the query
     * string.
     */
    @GET("https://api2.places.example/retailers/{retailerId}/places/{placeId}/deals")
    fun getDeals(
        @Path("retailerId") retailerId: Int,
        @Path("placeId") placeId: String,
        @Query("categoryId") categoryId: String,
        @Query("dealStatus") dealStatus: String
    ): Single<List<Deal>>
}
