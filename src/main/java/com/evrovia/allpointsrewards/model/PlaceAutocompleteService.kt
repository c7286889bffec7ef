package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface PlaceAutocompleteService {
    /**
     * Locations whose names start with the typed text; the absolute URL overrides the base URL.
     */
    @GET("https://maps.googleapis.com/maps/api/place/autocomplete/json")
    fun getPredictions(@Query("input") input: String, @Query("key") key: String): Single<PlaceAutocompleteData>
}
