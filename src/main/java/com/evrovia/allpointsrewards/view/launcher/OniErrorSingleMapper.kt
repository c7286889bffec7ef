package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Routes each reward response through getOniErrorSingle before the screen's success or error
 * handler sees it.
 */
object OniErrorSingleMapper
    : Function<RewardListResponse, Single<RewardListResponse>> {
    override fun apply(t: RewardListResponse): Single<RewardListResponse> = t.getOniErrorSingle()
}
