/*
 * Both calls target the same consumers/{guid}/notificationsettings path, with the guid argument
 * filled into the path and the authorization string sent as a header on each call. Reading returns
 * an RxJava Single that emits the settings list. Writing sends a list of the same AlertSettings
 * type as a JSON body and returns a Completable that signals only success or failure. So a fetched
 * list can be edited and sent back.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Backend REST API for notification settings; this is defined using Retrofit annotations.
 */
interface SettingsService {
    /**
     * The return value is a Single that emits the settings list once.
     */
    @GET("consumers/{guid}/notificationsettings")
    @Headers("Content-Type: application/json")
    fun getAlertSettings(@Header("Authorization") authorization: String?, @Path("guid") guid: String?): Single<List<AlertSettings?>?>?

    @PUT("consumers/{guid}/notificationsettings")
    @Headers("Content-Type: application/json")
    fun putAlertSettings(@Header("Authorization") authorization: String?, @Path("guid") guid: String?, @Body settings: List<AlertSettings?>?): Completable
}
