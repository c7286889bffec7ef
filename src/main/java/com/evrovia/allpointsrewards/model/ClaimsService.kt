/*
 * Retrofit interface with two POST endpoints that create claims: one for a deal and one for an
 * item in a reward catalog. Each call sends the login id in the X-LoginId header, sends a
 * ClaimsPostBody as JSON, and fills ids into the path. Each call returns a Single of ClaimData.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ClaimsService {
    @POST("deals/{dealId}/claims")
    @Headers("Content-Type: application/json")
    fun postDealClaim(@Header("X-LoginId") xLoginId: String?,
                      @Body postBody: ClaimsPostBody, @Path("dealId") dealId: String?):
            Single<ClaimData>

    /**
     * Retrofit substitutes both path values into the URL and rejects a null path value when the
     * call is made.
     */
    @POST("rewards/{rewardId}/items/{catalogId}/claims")
    @Headers("Content-Type: application/json")
    fun postCatalogRewardClaim(@Header("X-LoginId") xLoginId: String?,
                               @Body postBody: ClaimsPostBody,
                               @Path("rewardId") rewardId: String?,
                               @Path("catalogId") catalogId: String?): Single<ClaimData>
}
