/*
 * Each call returns an RxJava Single that emits the parsed reply once or fails. All three calls
 * send the same Authorization and X-LoginId headers and put the consumer guid in the path.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Backend REST API for the user's reward cards. Retrofit leaves out a null header or query value.
 */
interface CardsService {
    /**
     * cardType defaults to null, so Kotlin callers can leave it out and no cardType query is sent;
     * entries of the list may be null.
     */
    @GET("consumers/{guid}/cards")
    @Headers("Content-Type: application/json")
    fun getCards(@Header("Authorization") authorization: String?, @Header("X-LoginId") userKey: String?,
                 @Path("guid") guid: String?, @Query("retailer") retailer: String?,
                 @Query("cardType") cardType: String? = null): Single<List<CardData?>>

    /**
     * Sends CardsPostBody as the JSON body and emits the card the backend creates.
     */
    @POST("consumers/{guid}/cards")
    @Headers("Content-Type: application/json")
    fun postCards(@Header("Authorization") authorization: String?, @Header("X-LoginId") userKey: String?,
                  @Path("guid") guid: String?, @Body body: CardsPostBody): Single<CardData>

    /**
     * The card is named in the path by its rawNumber, and the reply body is read as a plain
     * String.
     */
    @DELETE("consumers/{guid}/cards/{rawNumber}")
    fun deleteCard(@Header("Authorization") authorization: String?, @Header("X-LoginId") userKey: String?,
                   @Path("guid") guid: String?, @Path("rawNumber") rawNumber: String?,
                   @Query("cardType") cardType: String?): Single<String>
}
