package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface CatalogRewardsService {
    /**
     * Relative path resolved against the Retrofit base URL, like the claims POST of the same reward.
     */
    @GET("rewards/{rewardId}")
    fun getRewards(@Header("X-LoginId") userKey: String?, @Path("rewardId") rewardId: String,
                   @Query("latitude") latitude: String, @Query("longitude") longitude: String,
                   @Query("accuracy") accuracy: String): Single<CatalogRewardsResponse>
}
