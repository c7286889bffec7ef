/*
 * Turns a reward summary or reward list response into a Single by calling its getOniErrorSingle,
 * for use in Rx flatMap chains.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.RewardSummaryResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import io.reactivex.Single
import io.reactivex.functions.Function

object OniErrorSingleMapper : Function<RewardSummaryResponse, Single<RewardSummaryResponse>> {

    private fun toOniErrorSingle(it: RewardSummaryResponse): Single<RewardSummaryResponse> =
        it.getOniErrorSingle()

    override fun apply(it: RewardSummaryResponse): Single<RewardSummaryResponse> =
        toOniErrorSingle(it)

    /**
     * This overload is outside the Function interface; MyRewardsScreen reaches it through a method
     * reference.
     */
    fun apply(t: RewardListResponse): Single<RewardListResponse> = t.getOniErrorSingle()
}
