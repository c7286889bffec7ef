/*
 * Retrofit interface for the places web service: each method POSTs its body as JSON and returns an
 * RxJava Single that emits one decoded response or an error.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface PlacesService {
    /**
     * Absolute URLs here bypass any base URL the Retrofit instance was built with.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/PlacesService.svc/GetMasterCategories")
    fun getMasterCategories(@Body body: GetPlacesMasterCategoriesBody): Single<MasterCategoriesResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/PlacesService.svc/GetPlaceDetails")
    fun getPlaceDetails(@Body body: GetPlaceDetailsBody): Single<PlaceDetailsResponse>

    /**
     * Deal and reward lookups both decode into PlacesResponse, so callers can handle their results
     * alike.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/PlacesService.svc/GetPlacesByDealId")
    fun getPlacesByDealId(@Body body: GetPlacesByDealIdBody): Single<PlacesResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/PlacesService.svc/GetPlacesByRewardId")
    fun getPlacesByRewardId(@Body body: GetPlacesByRewardIdBody): Single<PlacesResponse>
}
