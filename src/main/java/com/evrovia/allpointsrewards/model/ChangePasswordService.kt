package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Backend REST API for changing the password; the Authorization header carries the old credentials.
 */
interface ChangePasswordService {
    @PUT("consumers/{guid}/password")
    @Headers("Content-Type: application/json")
    fun putPassword(@Header("Authorization") auth: String, @Path("guid") retailId: String,
                    @Body body: ChangePassword): Single<String>
}
