/*
 * Posts a deal details request to an absolute URL that overrides the Retrofit base URL.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface GetChildDealDetailsService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.deals-api.example/DealsService.svc/GetChildDealDetails")
    fun childDealDetailsRequest(@Body body: DealsDetailsRequestBody): Single<DealDetailsResponse>
}
