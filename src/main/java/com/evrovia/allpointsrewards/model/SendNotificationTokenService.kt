/*
 * Retrofit call that POSTs a SendNotificationTokenBody as JSON to an absolute endpoint and emits
 * the parsed SendNotificationTokenResponse once through an RxJava Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

// @formatter:off
internal interface SendNotificationTokenService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.service-host.example/ComponentsService.svc/SendNotificationToken")
    fun postSendNotificationToken(
            @Body sendNotificationTokenBody: SendNotificationTokenBody): Single<SendNotificationTokenResponse>
}
// @formatter:on
