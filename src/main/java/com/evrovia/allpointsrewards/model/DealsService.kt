/*
 * Declares Retrofit JSON POST calls for deals by category, master categories and deals by place,
 * each decoded into its own response type and delivered once through an RxJava Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface DealsService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/DealsService.svc/GetDealsByCategory")
    fun getDealsByCategory(
        @Body body: GetDealsByCategoryBody?
    ): Single<DealsByCategoryResponse>

    /**
     * Takes GetDealsByCategoryBody as its request, so both category calls share one body type
     * while this reply is decoded as MasterCategoriesResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/DealsService.svc/GetMasterCategories")
    fun getMasterCategories(
        @Body body: GetDealsByCategoryBody?
    ): Single<MasterCategoriesResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/DealsService.svc/GetDealsByPlaceID")
    fun getDealsByPlaceId(
        @Body body: GetDealsByPlaceIdBody?
    ): Single<DealsResponse>
}
