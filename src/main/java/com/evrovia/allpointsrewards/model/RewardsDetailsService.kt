/*
 * Retrofit interface that fetches one reward's details as an RxJava Single, putting the id into
 * the relative path.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path

interface RewardsDetailsService {

    @GET("rewards/{id}/details")
    fun getRewardsDetails(@Path("id") id: String): Single<RewardsDetails>
}
