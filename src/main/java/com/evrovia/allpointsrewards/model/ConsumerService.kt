/*
 * Declares Retrofit endpoints for consumer accounts. Each one posts a ConsumerRequest as the body
 * to an absolute URL, which takes the place of any base URL. Each returns an RxJava Single that
 * emits the parsed response once or an error, and the request is made only when the Single is
 * subscribed.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface ConsumerService {

    @POST("https://ws.rewards-portal.example/ConsumerService.svc/ConsumerDetails")
    fun getConsumerDetails(@Body request: ConsumerRequest): Single<ConsumerDetailResponse>

    @POST("https://ws.rewards-portal.example/ConsumerService.svc/CheckLogin")
    fun checkLogin(@Body request: ConsumerRequest): Single<CheckLoginResponse>


    @POST("https://ws.rewards-portal.example/ConsumerService.svc/CreateConsumer")
    fun postConsumer(@Body request: ConsumerRequest): Single<CreateConsumerResponse>

    /**
     * Update and forgot-password both reply with the plain ConsumerResponse status.
     */
    @POST("https://ws.rewards-portal.example/ConsumerService.svc/ConsumerUpdate")
    fun updateConsumer(@Body request: ConsumerRequest): Single<ConsumerResponse>

    @POST("https://ws.rewards-portal.example/ConsumerService.svc/ForgotPassword")
    fun requestPassword(@Body request: ConsumerRequest): Single<ConsumerResponse>

    @POST("https://ws.rewards-portal.example/ConsumerService.svc/GetProfileDetails")
    fun getProfile(@Body request: ConsumerRequest): Single<ProfileDetailResponse>
}
