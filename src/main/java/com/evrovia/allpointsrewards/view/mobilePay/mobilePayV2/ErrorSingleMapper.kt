package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import io.reactivex.Single

/**
 * Turns an error message into a failed [Single].
 */
object ErrorSingleMapper : (String) -> Single<MobilePayParams> {
    /**
     * The error is wrapped in a plain Exception and delivered on subscribe, not thrown here.
     */
    override fun invoke(it: String) = errorSingle(it)
}

private fun errorSingle(it: String) = Single.error<MobilePayParams>(Exception(it))
