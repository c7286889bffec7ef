package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.FindStoresResponse
import com.evrovia.allpointsrewards.model.Store
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Maps a stores response to its stores, or to a [ZiplineError] when the response carries an error id.
 */
object StoresFromResponse : Function<FindStoresResponse, Single<List<Store>>> {
    /**
     * Any non-zero error id fails, negative ones included. A null store list becomes an empty
     * list, so the success path never emits null.
     */
    override fun apply(response: FindStoresResponse): Single<List<Store>> =
            if (response.Error.ID != 0) {
                Single.error(ZipLineError(response.Error.Message))
            } else {
                Single.just(response.Stores ?: emptyList())
            }
}
