/*
 * Declares three Retrofit JSON POST calls to the deals service, for favorite deals, featured deals
 * and setting a deal favorite, each returning its typed reply through an RxJava Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface DealFavoritesService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/DealsService.svc/GetFavoriteDeals")
    fun getFavoriteDeals(
        @Body body: GetFavoriteDealsBody?
    ): Single<FavoriteDealsResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/DealsService.svc/GetFeaturedDeals")
    fun getFeaturedDeals(
        @Body body: GetFeaturedDealsBody?
    ): Single<FeaturedDealsResponse>

    /**
     * Posts a SetFavoriteBody and decodes the reply as SetFavorite.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/DealsService.svc/SetDealFavorite")
    fun setDealFavorite(
        @Body body: SetFavoriteBody?
    ): Single<SetFavorite>
}
