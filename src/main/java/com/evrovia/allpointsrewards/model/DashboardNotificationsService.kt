/*
 * Declares a Retrofit call that posts a GetDashboardNotificationsPostBody as JSON and returns the
 * parsed DashboardNotifications through an RxJava Single, which emits one result or an error.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface DashboardNotificationsService {
    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/ComponentsService.svc/GetDashBoardNotifications")
    fun postDashboardNotifications(
        @Header("X-Application-Retailer-Id") retailerId: String?,
        @Header("X-Device-Name") deviceName: String?,
        @Header("X-Application-Version") appVersion: String?,
        @Header("X-Device-Density") deviceDensity: String?,
        @Header("X-Device-OS") deviceOS: String?,
        @Header("X-Device-Display") deviceDisplay: String?,
        @Header("X-Device-Time") deviceTime: String?,
        @Header("X-Device-Product") deviceProduct: String?,
        @Header("X-Device-Manufacturer") deviceManufacturer: String?,
        @Header("X-Device-Model") deviceModel: String?,
        @Header("X-Device-Brand") deviceBrand: String?,
        @Body body: GetDashboardNotificationsPostBody?
    )
            : Single<DashboardNotifications>
}
