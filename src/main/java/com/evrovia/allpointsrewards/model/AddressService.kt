/*
 * Retrofit call to the geocoding API; the absolute URL overrides the base URL, null query
 * arguments are omitted, and a Single emits one AddressData or an error.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface AddressService {
    @GET("https://maps.googleapis.com/maps/api/geocode/json")
    fun getAddress(
        @Query("address") address: String? = null,
        @Query("components") components: String? = null,
        @Query("key") key: String
    ): Single<AddressData>
}
