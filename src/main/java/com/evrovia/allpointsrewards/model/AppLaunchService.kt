package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface AppLaunchService {
    /**
     * The absolute URL overrides the Retrofit base URL. A null retailer id leaves that header out;
     * the other ten are non-null and always sent. The body is encoded by the instance's converter.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.allpointsportal.com/ComponentsService.svc/AppLaunch")
    fun postAppLaunch(
        @Header("X-Application-Retailer-Id") retailerId: String?,
        @Header("X-Device-Name") deviceName: String,
        @Header("X-Application-Version") applicationVersion: String,
        @Header("X-Device-Density") deviceDensity: String,
        @Header("X-Device-OS") deviceOs: String,
        @Header("X-Device-Display") deviceDisplay: String,
        @Header("X-Device-Time") deviceTime: String,
        @Header("X-Device-Product") deviceProduct: String,
        @Header("X-Device-Manufacturer") deviceManufacturer: String,
        @Header("X-Device-Model") deviceModel: String,
        @Header("X-Device-Brand") deviceBrand: String,
        @Body dashboardInformation: DashboardInformationBody
    ): Single<SplashScreen>
}
