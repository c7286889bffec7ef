package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen

import com.evrovia.allpointsrewards.model.CancelCardTransactionResponse
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.ZipLineError

import io.reactivex.Single
import io.reactivex.functions.Function

object ResponseToResultMapper : Function<CancelCardTransactionResponse, Single<CancelCardTransactionResponse>> {
    override fun apply(response: CancelCardTransactionResponse): Single<CancelCardTransactionResponse> {
        // An error ID of 0 means success; the response is then passed on as is.
        if (response.error.ID == 0) {
            return Single.just(response)
        }
        return Single.error(ZipLineError(message = response.error.Message))
    }
}
