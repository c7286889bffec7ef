package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.TransactionResultsResponse
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Passes the response on when its error id is 0, otherwise fails with a [ZiplineError].
 */
object TransactionResultMapper: Function<TransactionResultsResponse, Single<TransactionResultsResponse>> {
    /**
     * A null error object also fails, because null is not 0. The resulting ZiplineError then gets
     * a null message.
     */
    override fun apply(response: TransactionResultsResponse) =
        if (response.error?.ID == 0) {
            Single.just(response)
        } else {
            Single.error<TransactionResultsResponse>(ZipLineError(response.error?.Message ?: ""))
        }

}
