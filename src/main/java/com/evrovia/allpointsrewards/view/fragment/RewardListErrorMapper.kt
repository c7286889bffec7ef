/*
 * Wraps the RewardListResponse extension getOniErrorSingle as an RxJava Function, so
 * RewardListFragment can pass it to Single.flatMap right after parsing a response.
 */
package com.evrovia.allpointsrewards.view.fragment

import com.evrovia.allpointsrewards.model.RewardListResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingle

import io.reactivex.Single
import io.reactivex.functions.Function

object RewardListErrorMapper : Function<RewardListResponse, Single<RewardListResponse>> {
    override fun apply(it: RewardListResponse): Single<RewardListResponse> {
        return it.getOniErrorSingle()
    }

}
