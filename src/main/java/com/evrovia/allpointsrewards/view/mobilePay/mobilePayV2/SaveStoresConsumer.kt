package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.FindStoresResponse
import com.evrovia.allpointsrewards.model.saveZiplineStores
import io.reactivex.functions.BiConsumer

/**
 * Saves the stores of a successful response; errors are ignored.
 */
internal object SaveStoresConsumer : BiConsumer<FindStoresResponse, Throwable> {
    /**
     * RxJava passes exactly one non-null argument, so an error leaves response null and nothing is
     * saved. Null stores are skipped too.
     */
    override fun accept(response: FindStoresResponse?, e: Throwable?) {
        response?.Stores?.saveZiplineStores()
    }
}
