/*
 * Retrofit interface that sends an EventsPostBody as JSON to events/dynamic, with the customer id
 * in the X-LoginId header. The Single emits the raw Response, so callers judge success by its
 * status.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface EventsService {

    @Headers("Content-Type: application/json")
    @POST("events/dynamic")
    fun postEvents(@Header("X-LoginId") customerId: String,
                       @Body body: EventsPostBody): Single<Response<Void?>>

}
