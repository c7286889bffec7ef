/*
 * Retrofit interface with one POST that sends a consumer feedback body as JSON and emits the
 * decoded ConsumerFeedbackData once through a Single.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface PostConsumerFeedbackService {

    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/ComponentsService.svc/SendConsumerFeedback")
    fun postFeedbackClaim(@Body body: ConsumerFeedbackPostBody): Single<ConsumerFeedbackData>

}
