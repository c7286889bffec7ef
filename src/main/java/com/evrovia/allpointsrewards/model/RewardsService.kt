/*
 * Declares two Retrofit JSON POST calls to the rewards web service. Each sends a request body
 * object and returns an RxJava Single of its response. The absolute URLs override any Retrofit
 * base URL.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface RewardsService {
    @Headers("Content-Type: application/json")
    @POST("https://ws.service-host.example/RewardsService.svc/GetRewardListByPlaceId")
    fun getRewardListByPlaceId(@Body getRewardListByPlaceIdBody: GetRewardListByPlaceIdBody)
            : Single<RewardListResponse>

    @Headers("Content-Type: application/json")
    @POST("https://ws.service-host.example/RewardsService.svc/GetRewards")
    fun getRewards(@Body getRewardsBody: GetRewardsBody)
            : Single<MyRewardResponse>
}
