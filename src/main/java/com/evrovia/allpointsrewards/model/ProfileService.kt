/*
 * Retrofit interface that posts a ProfilePostBody to an absolute URL and emits one ProfileData or
 * an error.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface ProfileService{
    @POST("https://ws.rewards-service.example/ConsumerService.svc/GetProfileDetails")
    fun postProfile(@Body body: ProfilePostBody): Single<ProfileData>

}
