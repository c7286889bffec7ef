/*
 * POSTs a RewardDetailsRequestBody as JSON and delivers the parsed RewardDetails.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface GetRewardDetailsService {

    /**
     * The full URL replaces any Retrofit base URL, and the Single emits one reply or an error.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.api-host.example/RewardsService.svc/GetRewardDetails")
    fun rewardDetailsRequest(
        @Body body: RewardDetailsRequestBody
    ): Single<RewardDetails>

}
