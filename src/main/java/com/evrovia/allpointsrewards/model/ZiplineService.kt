/*
 * Retrofit declarations of the mobile pay calls, covering finding stores, authorizing a session,
 * starting a pump, and cancelling or reading the results of a transaction. Each call posts its
 * request object as a JSON body and returns a Single that emits the parsed answer once or fails.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Mobile pay calls; the paths are relative to the api client's base URL.
 */
interface ZiplineService {
    @Headers("Content-Type: application/json")
    @POST("ZiplineService.svc/FindStores")
    fun findStores(@Body body: FindStores): Single<FindStoresResponse>

    /**
     * Its answer is what saveZiplineInstance keeps, so that receipts can later ask for that
     * session's results.
     */
    @Headers("Content-Type: application/json")
    @POST("ZiplineService.svc/GetAuthToken")
    fun getAuthToken(@Body body: AuthToken): Single<AuthTokenResponse>

    @Headers("Content-Type: application/json")
    @POST("ZiplineService.svc/ActivateStorePump")
    fun activateStorePump(@Body body: ActivateStorePump): Single<ActivateStorePumpResponse>

    @Headers("Content-Type: application/json")
    @POST("ZiplineService.svc/CancelCardTransaction")
    fun cancelCardTransaction(@Body body: CancelCardTransaction): Single<CancelCardTransactionResponse>

    @Headers("Content-Type: application/json")
    @POST("ZiplineService.svc/GetTransactionResults")
    fun getTransactionResults(@Body body: TransactionResults): Single<TransactionResultsResponse>
}
