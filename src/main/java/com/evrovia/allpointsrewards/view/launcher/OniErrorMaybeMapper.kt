/*
 * Turns a parsed RewardSummaryResponse into a Maybe through the response's getOniErrorSingle, so
 * that it can be passed straight to Maybe.flatMap as the last step of the reward summary fetch.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.RewardSummaryResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle

import io.reactivex.Maybe
import io.reactivex.functions.Function

object OniErrorMaybeMapper : Function<RewardSummaryResponse, Maybe<RewardSummaryResponse>> {

    private fun toOniErrorMaybe(it: RewardSummaryResponse): Maybe<RewardSummaryResponse> =
        it.getOniErrorSingle().toMaybe()

    override fun apply(it: RewardSummaryResponse): Maybe<RewardSummaryResponse> =
        toOniErrorMaybe(it)
}
