/*
 * Declares a Retrofit endpoint that posts a delete-notification request and emits the server's
 * reply as an RxJava Single. Callers pass the device description as separate headers and the
 * notification id inside the body. Retrofit builds the implementation from these annotations.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/*
* Send delete message back to the server to delete notifications from server.
*/
interface DeleteNotificationService {

    /**
     * The absolute URL overrides the base URL of the Retrofit instance. Only the retailer id
     * header is nullable, and Retrofit leaves out a header whose value is null.
     */
    @Headers("Content-Type: application/json")
    @POST("https://ws.service.example/ComponentsService.svc/DeleteNotification")
    fun postDeleteNotification(

            @Header("X-Application-Retailer-Id") appRetailerId: String?,
            @Header("X-Device-Name") deviceName: String,
            @Header("X-Application-Version") appVersion: String,
            @Header("X-Device-Density") deviceDensity: String,
            @Header("X-Device-OS") deviceOS: String,
            @Header("X-Device-Display") deviceDisplay: String,
            @Header("X-Device-Time") deviceTime: String,
            @Header("X-Device-Product") deviceProduct: String,
            @Header("X-Device-Manufacturer") deviceManufacturer: String,
            @Header("X-Device-Model") deviceModel: String,
            @Header("X-Device-Brand") deviceBrand: String,
            @Body DeleteNotificationBody: DeleteNotificationPostBody
    ): Single<DeleteNotification>
}
